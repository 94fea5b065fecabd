/*
 * Modal dialog that asks for account sign-in against a chosen server environment before a feature
 * can be used. Log In opens a LoginWindow owned by this dialog, takes the service ticket and SSO
 * URL from it, and hands both to ProcessingDialog to exchange for a token; the dialog closes when
 * that exchange succeeds. Cancel and the window's close box share one path that asks for
 * confirmation and, on yes, resets stored credentials and disposes the dialog. Static helpers map
 * a Server to its SSO embed address and to a title suffix.
 */
package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.net.CredentialsHandler;
import com.garmin.connectiq.era.net.Server;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CredentialsRequestDialog extends JDialog {
    /**
     * The string starts with '?', so it forms a whole query and needs a base URL with no query of
     * its own; it fixes settings such as the client ID and an English locale.
     */
    static final String OAUTH_PARAMS = "?socialEnabled=true&createAccountShown=true&clientId=ConnectIqSdkManager&consentTypeIds=GLOBAL_PRIVACY_POLICY&locationPromptShown=true&reauth=true&rememberMeChecked=false&locale=en&cssUrl=https%3A%2F%2Fdeveloper.garmin.com%2Fdownloads%2Fconnect-iq%2Fsdk-manager-login.css";

    /**
     * TEST and STAGE get their own SSO hosts; any other Server value falls through to the
     * production host.
     */
    static String getOAuthUrl(Server server) {
        switch (server) {
            case TEST:
                return "https://ssotest.garmin.com/sso/embed";
            case STAGE:
                return "https://ssostg.garmin.com/sso/embed";
            default:
                return "https://sso.garmin.com/sso/embed";
        }
    }

    /**
     * Suffix for a window title: TITLE plus getServerName(STAGE) gives "ERA Viewer - STAGE", while
     * any other non-test value gives an empty suffix and leaves the title unchanged.
     */
    static String getServerName(Server server) {
        switch (server) {
            case TEST:
                return " - TEST";
            case STAGE:
                return " - STAGE";
            default:
                return "";
        }
    }

    private final String TITLE = "ERA Viewer";
    private JPanel contentPane;
    private JButton mLoginButton;
    private JButton mCancelButton;
    private JLabel mMessageLabel;
    private final Server mServer;

    public CredentialsRequestDialog(Server server) {
        // This must run first because it creates contentPane, the label and both buttons that
        // every later line uses; moving it down would throw NullPointerException.
        $$$setupUI$$$();
        mServer = server;
        setContentPane(contentPane);
        setTitle(TITLE);
        // Being modal, the caller's setVisible(true) blocks until this dialog is hidden or
        // disposed, by a successful sign-in or a confirmed cancel.
        setModal(true);
        setLocationRelativeTo(null);
        setAlwaysOnTop(true);
        // Pressing Enter triggers Log In.
        getRootPane().setDefaultButton(mLoginButton);
        // Closing the window asks as Cancel does; only onCancel disposes the dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // This replaces the placeholder text set during UI setup, and the br tags break the
        // message over four centred lines.
        mMessageLabel.setText("<html><center>Your Garmin Connect <br>Credentials are required to <br>use this feature. Please login <br>to your Connect account.</center></html>");
        mLoginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSignIn();
            }
        });

        mCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });
    }

    private void onSignIn() {
        // The login window is owned by this dialog, and its ticket is read as soon as setVisible
        // returns.
        LoginWindow login = new LoginWindow(this, mServer);
        login.pack();
        login.setVisible(true);

        // An empty ticket means no sign-in took place, so nothing further happens and this dialog
        // stays open for another try or Cancel.
        if (!login.getServiceTicket().isEmpty()) {
            String serviceTicketToken = login.getServiceTicket();
            String ssoUrl = login.getSsoUrl();
            // The ticket and SSO URL are both read before the login window is disposed.
            login.dispose();
            boolean tokenReceived = ProcessingDialog.processExchangeServiceTicketForToken(this, serviceTicketToken, ssoUrl, mServer);
            // A failed exchange leaves this dialog open; success hides and disposes it, which ends
            // the modal wait of whoever showed it.
            if (tokenReceived) {
                setVisible(false);
                dispose();
            }
        }
    }

    private void onCancel() {
        int result = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to exit? This will exit ERA Viewer. Continue?",
                "Reset Settings",
                JOptionPane.YES_NO_OPTION);
        // Only Yes resets credentials and disposes; No, or closing the prompt, keeps this dialog
        // showing.
        if (result == JOptionPane.YES_OPTION) {
            CredentialsHandler.resetCredentials(false);
            this.dispose();
        }
    }

    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        // An outer 1x1 grid with 10-pixel insets holds an inner 2x3 grid: the message spans all
        // three columns of row 0, while Log In and Cancel sit in columns 0 and 1 of row 1.
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 3, new Insets(10, 10, 10, 10), -1, -1));
        contentPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mMessageLabel = new JLabel();
        mMessageLabel.setText("Label");
        panel1.add(mMessageLabel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mLoginButton = new JButton();
        mLoginButton.setLabel("Log In");
        mLoginButton.setText("Log In");
        panel1.add(mLoginButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mCancelButton = new JButton();
        mCancelButton.setText("Cancel");
        panel1.add(mCancelButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
