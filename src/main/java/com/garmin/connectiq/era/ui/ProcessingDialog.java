package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.Error;
import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.CrashReport;
import com.garmin.connectiq.era.model.Developer;
import com.garmin.connectiq.era.net.ApiDownloader;
import com.garmin.connectiq.era.net.AppNotFoundException;
import com.garmin.connectiq.era.net.CredentialsHandler;
import com.garmin.connectiq.era.net.Forbidden;
import com.garmin.connectiq.era.net.Server;
import com.garmin.connectiq.era.net.ServerException;
import com.garmin.connectiq.era.net.Unauthorized;
import com.garmin.connectiq.era.net.UnknownErrorException;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.Window;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Small modal dialog shown while a call to the servers runs off the event thread. It closes when
 * the call ends, also when the call ends before the dialog is shown. A failed call shows the
 * message of the matching Error and gives null, or false for the ticket exchange.
 */
public class ProcessingDialog extends JDialog {
    private static final String TITLE = "ERA Viewer";

    private JPanel contentPane;
    private JLabel mMessageLabel;

    private ProcessingDialog(Window owner, String message) {
        super(owner, TITLE, ModalityType.APPLICATION_MODAL);
        $$$setupUI$$$();
        setContentPane(contentPane);
        mMessageLabel.setText(message);
        // The dialog closes itself when the work ends; the user can't close it before that.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    public static boolean processExchangeServiceTicketForToken(JDialog owner, String serviceTicket, String ssoUrl, Server server) {
        Boolean received = process(owner, "Logging in...",
                () -> CredentialsHandler.exchangeServiceTicketForToken(serviceTicket, ssoUrl, server));
        // A refused exchange gives no exception, so its message is shown here.
        if (received != null && !received) {
            showError(owner, Error.UNKOWN_ERROR);
        }
        return received != null && received;
    }

    public static Developer fetchDeveloper(JFrame owner) {
        return process(owner, "Fetching developer...", ApiDownloader::getDeveloper);
    }

    /**
     * The dialog is owned by the frame, or by dialogOwner while there is no frame.
     */
    public static List<App> fetchApps(JFrame owner, Developer developer, JDialog dialogOwner) {
        return process(owner != null ? owner : dialogOwner, "Fetching apps...",
                () -> ApiDownloader.getApps(developer));
    }

    public static List<CrashReport> fetchCrashReports(JFrame owner, App app) {
        return process(owner, "Fetching crash reports...",
                () -> ApiDownloader.downloadCrashReports(app));
    }

    /**
     * Runs the work on a worker thread while the dialog is up, from the event thread or any other.
     */
    private static <T> T process(Window owner, String message, Callable<T> work) {
        final SwingWorker<T, Void>[] worker = new SwingWorker[1];
        Runnable show = () -> {
            ProcessingDialog dialog = new ProcessingDialog(owner, message);
            worker[0] = new SwingWorker<T, Void>() {
                @Override
                protected T doInBackground() throws Exception {
                    return work.call();
                }

                @Override
                protected void done() {
                    dialog.dispose();
                }
            };
            worker[0].execute();
            // done runs later on this thread, so it either closes the dialog shown here or finds
            // it never shown.
            if (!worker[0].isDone()) {
                dialog.setVisible(true);
            }
        };

        try {
            onEventThread(show);
            return worker[0].get();
        } catch (ExecutionException e) {
            showError(owner, errorFor(e.getCause()));
        } catch (Exception e) {
            showError(owner, Error.UNKOWN_ERROR);
        }
        return null;
    }

    /**
     * Maps a failure as the command-line downloader does. Unauthorized also drops the refused
     * login, so the caller asks for a new one.
     */
    private static Error errorFor(Throwable cause) {
        if (cause instanceof AppNotFoundException) {
            return Error.APP_NOT_FOUND;
        } else if (cause instanceof Unauthorized) {
            CredentialsHandler.resetCredentials(true);
            return Error.USER_UNAUTHORIZED;
        } else if (cause instanceof Forbidden) {
            return Error.APP_NOT_AUTHORIZED;
        } else if (cause instanceof ServerException || cause instanceof IOException) {
            return Error.SERVER_ERROR;
        }
        // UnknownErrorException and anything unexpected
        return Error.UNKOWN_ERROR;
    }

    private static void showError(Window owner, Error error) {
        try {
            onEventThread(() -> JOptionPane.showMessageDialog(owner, error.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE));
        } catch (Exception ignored) {
        }
    }

    private static void onEventThread(Runnable runnable) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeAndWait(runnable);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
        mMessageLabel = new JLabel();
        mMessageLabel.setText("Processing...");
        contentPane.add(mMessageLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        contentPane.add(progressBar, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }
}
