/*
 * Runs a desktop viewer that lists an app's crash reports and shows one report's details with an
 * editable status. main settles the server and credentials and stores the developer in the static
 * mDeveloper before it builds the window, because the constructor reads mDeveloper to fill the app
 * list. Choosing an app replaces mCrashReports with freshly fetched reports and rebuilds the tree
 * in the order of the selected CrashSorter. Selecting a tree node renders that report into the
 * text pane and writes its status back to AppPreferences. App lists live in AppPreferences:
 * updateDeveloperApps writes them from the fetch, and updateApps reads them back without the
 * hidden ones.
 */
package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.CrashReport;
import com.garmin.connectiq.era.model.Developer;
import com.garmin.connectiq.era.model.DevicesJson;
import com.garmin.connectiq.era.net.CredentialsHandler;
import com.garmin.connectiq.era.net.Server;
import com.garmin.connectiq.era.settings.AppPreferences;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Holds the main panel and the state behind it; one instance is built by main, only after the
 * login and developer fetch have succeeded.
 */
public class ERA {

    private JComboBox mAppNameComboBox;
    private JPanel mMainPanel;
    private JTree mReportTree;

    private JTextPane mDetailsTextPane;
    private JSplitPane mSplitPane;
    private JLabel mAppLabel;
    /**
     * Items are CrashSorter objects, so the selected item supplies the comparator that
     * createCrashTree applies.
     */
    private JComboBox mSortComboBox;
    /**
     * Replaced as a whole by onAppChanged; createCrashTree sorts this list in place, so its order
     * follows the last sort choice.
     */
    private List<CrashReport> mCrashReports;

    /**
     * Stays PRODUCTION until main reads the config file; updateDeveloperApps reuses it when it has
     * to ask for credentials again.
     */
    private static Server mServer = Server.PRODUCTION;
    /**
     * Must be set before the constructor runs, because the constructor and the Reset menu action
     * both read it to fill the app list.
     */
    public static Developer mDeveloper = null;

    public static void main(String[] args) {
        // use the macOS screen menu bar
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // read the server from the config file and ask for credentials if needed
        mServer = CredentialsHandler.getServerFromConfigFile();
        // Asks for a login when consent was revoked for this server or no credentials are stored
        // yet.
        if (CredentialsHandler.isPrivacyConsentRevoked(mServer) ||
                !CredentialsHandler.hasConnectCredentials()) {
            pushCredentialsRequestDialog(mServer);
        }

        // do we have user credentials?
        if (!CredentialsHandler.hasConnectCredentials()) {
            // LoginWindow turns JavaFX implicit exit off, so the runtime has to be ended
            // explicitly before returning.
            Platform.exit();
            return;
        }

        // fetch the developer for the logged-in user
        mDeveloper = ProcessingDialog.fetchDeveloper(null);
        // A null developer ends the program without showing any window.
        if (mDeveloper != null) {
            // create the window and set the content pane to our main panel.
            JFrame frame = new JFrame("ERA");
            // The constructor fills the app list from the static mDeveloper, which was set just
            // above.
            ERA window = new ERA();
            frame.setContentPane(window.mMainPanel);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            // add the menus once the frame is shown
            window.createMenus();
        } else {
            Platform.exit();
        }
    }

    public ERA() {
        // Creates every component the following lines use; calling them before this would throw
        // NullPointerException.
        $$$setupUI$$$();
        mAppLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
        mReportTree.addTreeSelectionListener(event -> updateCrashDetails());

        // Registered before updateApps fills the combo, so selection changes made while items are
        // added reach onAppChanged and load reports for the first app.
        mAppNameComboBox.addActionListener(event -> onAppChanged());

        // setup the list of developers and apps registered in your name for the user preferences
        if (mDeveloper != null) {
            // Order matters: the developer is registered, then its fetched apps are stored, and
            // only then does updateApps read the stored list into the combo.
            AppPreferences.addDeveloper(mDeveloper);
            updateDeveloperApps(mDeveloper);
            updateApps(mDeveloper);
        }
    }

    public static void pushCredentialsRequestDialog(Server server) {
        CredentialsRequestDialog dialog = new CredentialsRequestDialog(server);
        dialog.pack();
        dialog.setVisible(true);
    }

    private void createMenus() {
        // find the window this panel is contained within
        JFrame topFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, mMainPanel);

        JMenuItem manageApps = new JMenuItem("Manage Apps");
        // updateApps runs after setVisible returns and re-reads the stored apps, so apps hidden in
        // the dialog leave the combo.
        manageApps.addActionListener(e -> {
            ManageApps dialog = new ManageApps(topFrame);
            dialog.pack();
            dialog.setVisible(true);
            updateApps(mDeveloper);
        });
        // P together with the platform's menu shortcut modifier, which is Command on macOS and
        // Control elsewhere.
        manageApps.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        JMenuItem reset = new JMenuItem("Reset");
        reset.addActionListener(e -> {
            int result = JOptionPane.showConfirmDialog(topFrame,
                    "This will remove all stored settings in the ERA Viewer. Continue?",
                    "Reset Settings", JOptionPane.YES_NO_OPTION);
            // After clearing, the current developer is registered and its apps fetched again, so
            // the window still has an app list to show.
            if (result == JOptionPane.YES_OPTION) {
                AppPreferences.clear();
                if (mDeveloper != null) {
                    AppPreferences.addDeveloper(mDeveloper);
                    updateDeveloperApps(mDeveloper);
                    updateApps(mDeveloper);
                }
            }
        });

        JMenuItem logout = new JMenuItem("Logout");
        logout.addActionListener(e -> {
            CredentialsHandler.resetCredentials(true);
            topFrame.dispose();
            // Both the frame and the JavaFX runtime are ended, since JavaFX does not stop by
            // itself once implicit exit is off.
            Platform.exit();
        });

        JMenuItem about = new JMenuItem("About");
        about.addActionListener(e -> {
            // open the about dialog
            About dialog = new About(topFrame);
            dialog.pack();
            dialog.setVisible(true);
        });

        // create the menu and add the items we want in it.
        JMenu settingsMenu = new JMenu("Settings");
        settingsMenu.add(manageApps);
        settingsMenu.add(reset);
        settingsMenu.add(logout);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(about);

        // add the menu to the menubar
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(settingsMenu);
        menuBar.add(helpMenu);
        // pack runs again so the frame resizes to take in the new menu bar.
        topFrame.setJMenuBar(menuBar);
        topFrame.pack();
    }

    /**
     * Fetches the apps of a given developer, sorts them by name and stores them
     * in the preferences.
     *
     * @param developer Developer whose app list will be updated
     */
    private void updateDeveloperApps(Developer developer) {
        // Null when called from the constructor, because the panel is not inside a frame yet, so
        // the fetch dialog gets no parent.
        JFrame topFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, mMainPanel);
        List<App> apps = ProcessingDialog.fetchApps(topFrame, developer, null);
        if (apps != null) {
            // Case-insensitive by uppercasing both names: "beta" and "Alpha" compare as "BETA" and
            // "ALPHA", so Alpha comes first.
            Collections.sort(apps, (app1, app2) ->
                    app1.getName().toUpperCase().compareTo(app2.getName().toUpperCase()));
            // A fetched App is never hidden, so the flag stored in Manage Apps is kept.
            for (App stored : AppPreferences.getApps(developer)) {
                // Matches by id across both lists, so each fetched app gets the hidden flag of the
                // stored app with the same id; apps that were not stored before keep their fetched
                // flag.
                for (App app : apps) {
                    if (app.getId().equals(stored.getId())) {
                        app.setHidden(stored.isHidden());
                    }
                }
            }
            AppPreferences.addApps(developer, apps);
        }
        // Checked after the fetch, so if no credentials remain by then the login dialog is shown
        // again for the configured server.
        if (!CredentialsHandler.hasConnectCredentials()) {
            pushCredentialsRequestDialog(mServer);
        }
    }

    /**
     * Rebuilds a flat tree: each report becomes a direct child of the hidden root, in the order of
     * the selected sorter.
     */
    private void createCrashTree() {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
        // Never null, because createUIComponents selects index 0 before any listener can call
        // this.
        CrashSorter sorter = (CrashSorter)mSortComboBox.getSelectedItem();
        mCrashReports.sort(sorter.getComparator());
        for (CrashReport report : mCrashReports) {
            CrashReportTreeNode node = new CrashReportTreeNode(report);
            rootNode.add(node);
        }

        DefaultTreeModel model = (DefaultTreeModel) mReportTree.getModel();

        // Replacing the root rebuilds the whole view and drops the current selection.
        model.setRoot(rootNode);
    }

    public void updateApps(Developer developer) {
        // Emptying the combo clears its selection, which reaches onAppChanged with no app and
        // clears the tree.
        mAppNameComboBox.removeAllItems();
        List<App> apps = AppPreferences.getApps(developer);
        for (App app : apps) {
            // don't include hidden items in the combo box after the manage apps dialog is closed
            // that trigger a call to this update method
            if (!app.isHidden()) {
                mAppNameComboBox.addItem(app);
            }
        }
        mAppNameComboBox.revalidate();
    }

    /**
     * Shows the details of the selected crash report in the details pane and marks it as read.
     */
    private void updateCrashDetails() {
        // Null when nothing is selected, for example after the tree is rebuilt; null and the
        // hidden root fail the instanceof test and leave the pane as it is.
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) mReportTree.getLastSelectedPathComponent();
        if (selectedNode instanceof CrashReportTreeNode) {
            App app = (App) mAppNameComboBox.getSelectedItem();
            CrashReportTreeNode crashReportNode = (CrashReportTreeNode) selectedNode;
            CrashReport report = crashReportNode.getReport();
            // Opening a report marks it read, saves that right away, and nodeChanged redraws only
            // this row with its updated text.
            report.setIsNew(false);
            crashReportNode.updateText();
            AppPreferences.setCrashReportData(app, report);
            ((DefaultTreeModel) mReportTree.getModel()).nodeChanged(crashReportNode);

            // Clearing the text also removes the status combo embedded for the previously selected
            // report.
            mDetailsTextPane.setText("");
            StyledDocument doc = mDetailsTextPane.getStyledDocument();

            SimpleAttributeSet bold = new SimpleAttributeSet();
            StyleConstants.setBold(bold, true);
            try {
                String ITEM_NEW = "New";
                String ITEM_READ = "Read";
                String ITEM_FIXED = "Fixed";
                // A new combo is built for each selection and closes over this report, node and
                // app, so its edits always go to the report it was built for.
                JComboBox<String> statusComboBox = new JComboBox<>();
                statusComboBox.addItem(ITEM_NEW);
                statusComboBox.addItem(ITEM_READ);
                statusComboBox.addItem(ITEM_FIXED);

                // The new flag was already cleared when the report was opened, so at this point
                // the combo starts at Fixed or Read.
                if (report.getIsNew()) {
                    statusComboBox.setSelectedItem(ITEM_NEW);
                } else if (report.getIsCompleted()) {
                    statusComboBox.setSelectedItem(ITEM_FIXED);
                } else {
                    statusComboBox.setSelectedItem(ITEM_READ);
                }
                // Added after the initial selection so that setting it does not fire a save.
                statusComboBox.addActionListener(event -> {
                    // Maps the choice to two flags: New sets only isNew, Fixed sets only
                    // completed, and Read clears both.
                    boolean isNew = false;
                    boolean isFixed = false;
                    String selection = (String)statusComboBox.getSelectedItem();
                    if (selection.equals(ITEM_NEW)) {
                        isNew = true;
                    } else if (selection.equals(ITEM_FIXED)) {
                        isFixed = true;
                    }
                    report.setIsCompleted(isFixed);
                    report.setIsNew(isNew);
                    AppPreferences.setCrashReportData(app, report);
                    crashReportNode.updateText();
                    ((DefaultTreeModel) mReportTree.getModel()).nodeChanged(crashReportNode);
                });

                // The text is empty at this point, so the combo sits at the start of the document
                // and the text below follows it.
                mDetailsTextPane.insertComponent(statusComboBox);

                doc.insertString(doc.getLength(), "\n\n", null );
                doc.insertString(doc.getLength(), "Error Name: ", bold );
                doc.insertString(doc.getLength(), report.getErrorName() + "\n", null );

                doc.insertString(doc.getLength(), "Occurrences: ", bold );
                doc.insertString(doc.getLength(), report.getOccurrenceCount() + "\n", null );

                doc.insertString(doc.getLength(), "First Occurrence: ", bold );
                // Expects an ISO local date-time without offset and shows only its date part; an
                // unparsable string throws DateTimeParseException, which the catch below does not
                // handle.
                doc.insertString(doc.getLength(), LocalDateTime.parse(report.getFirstOccurrence()).toLocalDate() + "\n", null );

                doc.insertString(doc.getLength(), "Last Occurrence: ", bold );
                doc.insertString(doc.getLength(), LocalDateTime.parse(report.getLastOccurrence()).toLocalDate() + "\n", null );

                if (report.getProducts() != null || report.getPartNumbers() != null) {
                    doc.insertString(doc.getLength(), "Devices:\n", bold );
                    // Part numbers win when both lists are present; only the product list adds
                    // firmware, shown as "name: 1.0, 2.0" for a product with two firmware
                    // versions.
                    if (report.getPartNumbers() != null) {
                        for (String partNumber : report.getPartNumbers()) {
                            doc.insertString(doc.getLength(), "    " + DevicesJson.getInstance().getNameForPartNumber(partNumber) + "\n", null );
                        }
                    } else if (report.getProducts() != null) {
                        for (CrashReport.Product product : report.getProducts()) {
                            doc.insertString(doc.getLength(), "    " + DevicesJson.getInstance().getNameForPartNumber(product.getPartNumber()) + ": " + stringFromArray(product.getFirmwareVersions()) + "\n", null );
                        }
                    }
                }

                if (report.getFirmwareVersions() != null) {
                    doc.insertString(doc.getLength(), "Device Firmware Versions: ", bold );
                    doc.insertString(doc.getLength(), stringFromArray(report.getFirmwareVersions()) + "\n", null );
                }

                doc.insertString(doc.getLength(), "App Versions: ", bold );
                doc.insertString(doc.getLength(), stringFromArray(report.getExternalAppVersions()) + "\n", null );

                doc.insertString(doc.getLength(), "Languages: ", bold );
                doc.insertString(doc.getLength(), stringFromArray(report.getLanguageCodes()) + "\n", null );

                doc.insertString(doc.getLength(), "Backtrace:\n", bold );
                // Each frame goes on its own indented line, using its toString text.
                for (CrashReport.Backtrace frame : report.getBacktrace()) {
                    doc.insertString(doc.getLength(), "    " + frame.toString() + "\n", null );
                }
            } catch (BadLocationException ex) {
            }
        }
    }

    private void onAppChanged() {
        // The tree and details are emptied before the fetch, so the previous app's reports never
        // remain on screen while the new ones load.
        mCrashReports = new ArrayList<>();
        createCrashTree();
        mDetailsTextPane.setText("");
        App app = (App)mAppNameComboBox.getSelectedItem();
        // Null while the combo is being emptied by updateApps.
        if (app != null) {
            JFrame topFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, mMainPanel);
            // May be null. In that case the tree stays empty, and mCrashReports stays the empty
            // list until the next app change.
            List<CrashReport> reports = ProcessingDialog.fetchCrashReports(topFrame, app);
            if (reports != null) {
                mCrashReports = reports;
                // Applied before the tree is built, so the tree shows the reports as they are
                // after this call.
                AppPreferences.cleanUpCrashReports(app, mCrashReports);
                createCrashTree();
            }
        }
    }

    /**
     * Joins with ", ": ["a", "b", "c"] gives "a, b, c" and an empty array gives ""; a null array
     * throws NullPointerException in the loop.
     */
    private String stringFromArray(String[] strings) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String string : strings) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(string);
            first = false;
        }
        return builder.toString();
    }

    /**
     * Builds the main panel and lays out its components.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        // Must come first: it creates the tree, text pane and sort combo that are placed into the
        // scroll panes and panels below.
        createUIComponents();
        mMainPanel = new JPanel();
        // Two rows and four columns: row 0 holds the label in column 1 and the app combo in column
        // 2, and row 1 holds the split pane spanning all four columns.
        mMainPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        mMainPanel.setPreferredSize(new Dimension(600, 600));
        mMainPanel.setRequestFocusEnabled(true);
        mAppNameComboBox = new JComboBox<>();
        mAppNameComboBox.setEditable(false);
        DefaultComboBoxModel appModel = new DefaultComboBoxModel<>();
        mAppNameComboBox.setModel(appModel);
        mMainPanel.add(mAppNameComboBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mSplitPane = new JSplitPane();
        // The Dimension passed here is the preferred size of the split pane, 200 by 200.
        mMainPanel.add(mSplitPane, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null, 0, false));

        // right side: crash report details
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mSplitPane.setRightComponent(detailsPanel);
        JScrollPane detailsScrollPane = new JScrollPane();
        detailsPanel.add(detailsScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        detailsScrollPane.setViewportView(mDetailsTextPane);

        // left side: sort selection above the crash report tree
        JPanel treePanel = new JPanel();
        // Row 0 holds the sort controls and row 1 holds the tree, so the sort choice sits above
        // the list.
        treePanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mSplitPane.setLeftComponent(treePanel);
        JScrollPane treeScrollPane = new JScrollPane();
        treePanel.add(treeScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        treeScrollPane.setViewportView(mReportTree);
        JPanel sortPanel = new JPanel();
        sortPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        treePanel.add(sortPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        JLabel sortLabel = new JLabel();
        sortLabel.setText("Sort by");
        sortPanel.add(sortLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sortPanel.add(mSortComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));

        mAppLabel = new JLabel();
        mAppLabel.setAlignmentX(0.0F);
        mAppLabel.setHorizontalAlignment(JLabel.LEADING);
        mAppLabel.setHorizontalTextPosition(JLabel.LEADING);
        mAppLabel.setText("App");
        mMainPanel.add(mAppLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mMainPanel;
    }

    /**
     * Pairs a display name with a comparator; toString supplies the text the sort combo shows.
     */
    private class CrashSorter {

        private final String mName;
        private final Comparator<CrashReport> mComparator;

        CrashSorter(String name, Comparator<CrashReport> comparator) {
            mName = name;
            mComparator = comparator;
        }

        public Comparator<CrashReport> getComparator() {
            return mComparator;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    private void createUIComponents() {
        // Create the crash report tree
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
        mReportTree = new JTree(rootNode);
        // tree is a nesting level under the root
        mReportTree.setRootVisible(false);
        // Adjust the icons used by the tree's renderer
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)mReportTree.getCellRenderer();

        // Report rows are leaves, so they are drawn without an icon.
        renderer.setLeafIcon(null);
        renderer.setClosedIcon(MetalIconFactory.getTreeLeafIcon());

        // Create the crash report details text pane.
        mDetailsTextPane = new JTextPane();
        mDetailsTextPane.setEditable(false);

        mSortComboBox = new JComboBox<>();

        // Orders by the first backtrace frame; a report with frames comes before one without, and
        // two reports without frames compare equal.
        mSortComboBox.addItem(new CrashSorter("File Location", (o1, o2) -> {
            CrashReport.Backtrace[] backtrace1 = o1.getBacktrace();
            CrashReport.Backtrace[] backtrace2 = o2.getBacktrace();
            if (backtrace1.length > 0 && backtrace2.length > 0) {
                return backtrace1[0].compareTo(backtrace2[0]);
            } else if (backtrace1.length > 0) {
                return -1;
            } else {
                return backtrace2.length > 0 ? 1 : 0;
            }
        }));

        // Arguments are swapped for descending order: a report seen 5 times comes before one seen
        // 2 times.
        mSortComboBox.addItem(new CrashSorter("Occurrences", (o1, o2) ->
                Integer.compare(o2.getOccurrenceCount(), o1.getOccurrenceCount())
        ));

        // Plain string comparison, which orders the timestamps chronologically as long as they
        // share one fixed-width format; oldest first.
        mSortComboBox.addItem(new CrashSorter("First Occurrence",
                (o1, o2) -> o1.getFirstOccurrence().compareTo(o2.getFirstOccurrence())
        ));

        // Arguments are swapped, so the most recent last occurrence comes first.
        mSortComboBox.addItem(new CrashSorter("Last Occurrence",
                (o1, o2) -> o2.getLastOccurrence().compareTo(o1.getLastOccurrence())
        ));

        // Sorts each report's version array in place, so the App Versions line in the details pane
        // also shows them sorted. Comparison runs element by element: ["1.2", "1.0"] becomes
        // ["1.0", "1.2"] against ["1.0"]; the first elements are equal, so the longer array sorts
        // after. The comparison is textual, so "10" sorts before "9".
        mSortComboBox.addItem(new CrashSorter("App Version", (o1, o2) -> {
            String[] versions1 = o1.getExternalAppVersions();
            String[] versions2 = o2.getExternalAppVersions();
            Arrays.sort(versions1);
            Arrays.sort(versions2);
            for (int idx = 0; idx < versions1.length && idx < versions2.length; ++idx) {
                int value = versions1[idx].compareTo(versions2[idx]);
                if (value != 0) {
                    return value;
                }
            }
            if (versions1.length < versions2.length) {
                return -1;
            } else if (versions1.length > versions2.length) {
                return 1;
            } else {
                return 0;
            }
        }));

        mSortComboBox.addItem(new CrashSorter(
                "Error Type", (o1, o2) -> o1.getErrorName().compareTo(o2.getErrorName())
        ));

        mSortComboBox.addItem(new CrashSorter("Status", (o1, o2) -> o1.compareByStatus(o2)));

        // Selected before the listener is added, so this does not call createCrashTree while
        // mCrashReports is still null.
        mSortComboBox.setSelectedIndex(0);
        mSortComboBox.addActionListener(event -> createCrashTree());
    }
}
