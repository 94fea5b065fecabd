package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.net.Server;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Modal dialog showing the SSO login page in an embedded JavaFX WebView. Its result is the service
 * ticket taken from the redirect.
 */
public class LoginWindow extends JDialog {

    private String mTitle = "Connect IQ Login";

    /**
     * Unknown server values fall through to the production URL.
     */
    static String getSsoUrl(Server server) {
        switch (server) {
            case TEST:
                return "https://ssotest.vendor.example/sso/embed";
            case STAGE:
                return "https://ssostg.vendor.example/sso/embed";
            case PRODUCTION:
            default:
                return "https://sso.vendor.example/sso/embed";
        }
    }

    /**
     * Suffix for the window title; empty for production.
     */
    static String getServerName(Server server) {
        switch (server) {
            case TEST:
                return " - TEST";
            case STAGE:
                return " - STAGE";
            case PRODUCTION:
            default:
                return "";
        }
    }

    /**
     * Starts with '?', so it can only be appended to an SSO URL that has no query of its own.
     */
    private static final String OAUTH_PARAMS = "?socialEnabled=true&createAccountShown=true&clientId=YOUR_CLIENT_ID&consentTypeIds=GLOBAL_PRIVACY_POLICY&locationPromptShown=true&reauth=true&rememberMeChecked=false&locale=en&cssUrl=https%3A%2F%2Fdeveloper.vendor.example%2Fdownloads%2Fconnect-iq%2Fsdk-manager-login.css";

    private JPanel contentPane;
    private JPanel mWebViewPanel;

    private final Server mServer;
    /**
     * Stays empty when the dialog is cancelled or closed before the login redirect.
     */
    private String mServiceTicket = "";

    public LoginWindow(JDialog parent, Server server) {
        super(parent);
        $$$setupUI$$$();
        mServer = server;
        mTitle = mTitle + getServerName(server);
        setContentPane(contentPane);
        setTitle(mTitle);
        // Modal, so the caller's setVisible(true) returns only after the dialog is hidden or
        // disposed.
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(parent);

        // Creating a JFXPanel starts the JavaFX runtime. The WebView must then be built on the
        // JavaFX thread, hence runLater.
        final JFXPanel jfxPanel = new JFXPanel();
        // Keeps the runtime up after this dialog is disposed, so a second login window still
        // draws; ERA ends it with Platform.exit.
        Platform.setImplicitExit(false);
        jfxPanel.setSize(600, 400);
        mWebViewPanel.add(jfxPanel);
        // Makes the dialog, and with it the JFXPanel, displayable before the WebView is built.
        // Otherwise JFXPanel.addNotify and new WebView() race through the same JavaFX class
        // initialisers on two threads and can deadlock.
        pack();
        Platform.runLater(() -> {
            WebView webView = new WebView();
            WebEngine webEngine = webView.getEngine();
            String authUrl = CredentialsRequestDialog.getOAuthUrl(mServer) + CredentialsRequestDialog.OAUTH_PARAMS;
            webEngine.load(authUrl);
            webEngine.locationProperty().addListener((obs, oldLocation, newLocation) -> {
                // the login redirects to a location carrying the service ticket
                if (newLocation.contains("ticket")) {
                    // Keeps everything after the first "ticket=", including any later parameters.
                    // For example, "...?ticket=ST-1&x=y" gives "ST-1&x=y". A location containing
                    // "ticket" but not "ticket=" throws here.
                    String serviceTicket = newLocation.split("ticket=")[1];
                    // Hiding the dialog ends the modal wait, so the caller can read the ticket. This
                    // listener runs on the JavaFX thread, so both are done on the Swing event thread.
                    SwingUtilities.invokeLater(() -> {
                        mServiceTicket = serviceTicket;
                        setVisible(false);
                    });
                }
            });
            jfxPanel.setScene(new Scene(webView));
        });

        // call onCancel() when cross is clicked
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onCancel();
            }
        });

        // call onCancel() when the escape key is pressed.
        contentPane.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    public String getSsoUrl() {
        return CredentialsRequestDialog.getOAuthUrl(mServer);
    }

    public String getServiceTicket() {
        return mServiceTicket;
    }

    private void onCancel() {
        // Disposes without setting a ticket, so getServiceTicket still returns the empty string.
        dispose();
    }

    /**
     * Builds the content pane and the panel that hosts the login page.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(1, 1, new Insets(10, 10, 10, 10), -1, -1));
        mWebViewPanel = new JPanel();
        mWebViewPanel.setLayout(new BorderLayout(0, 0));
        mWebViewPanel.setPreferredSize(new Dimension(600, 400));
        contentPane.add(mWebViewPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
