/*
 * Drives the main window and its dialogs through their components as a user would, then checks
 * what they show and what was stored. openWindow clears the preferences, signs in the first sample
 * account and builds one window, which every test shares through sWindow. The helpers walk the
 * component tree to find combo boxes, trees, labels and buttons by type or text. answer presses a
 * modal dialog's button once a Swing call has opened it. Only one test carries @Order, so under
 * the ordered runner it runs before the unannotated ones.
 */
package com.garmin.connectiq.era;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.CrashReport;
import com.garmin.connectiq.era.net.ApiDownloader;
import com.garmin.connectiq.era.net.Server;
import com.garmin.connectiq.era.settings.AppPreferences;
import com.garmin.connectiq.era.ui.About;
import com.garmin.connectiq.era.ui.CrashReportTreeNode;
import com.garmin.connectiq.era.ui.CredentialsRequestDialog;
import com.garmin.connectiq.era.ui.ERA;
import com.garmin.connectiq.era.ui.ManageApps;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The window's jobs through its components, signed in to the stand-in services as the sample
 * developer. Runs against the packaged jar, outside the ui package so that the jar's manifest
 * describes it. The first test sees the window as it opened; the others leave it as they found it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowIT {
    /**
     * Shared by every test; manageAppsHidesAndMovesAnApp replaces it with a newly built window.
     */
    private static ERA sWindow;

    @BeforeAll
    static void openWindow() throws Exception {
        // Clears what an earlier run stored, so no hidden flag or custom order changes what the
        // window lists.
        AppPreferences.clear();
        // Signs in and sets the shared developer before the window is built.
        StandIn.signIn(1);
        ERA.mDeveloper = ApiDownloader.getDeveloper();
        sWindow = new ERA();
    }

    /**
     * Depth-first in component order, with a component before its children, so index 0 is the
     * first match from the top.
     */
    private static <T> List<T> find(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    private static JComboBox<?> combo(int index) {
        // Picks among the combos in that order; the tests use 0 as the app list and 1 as the
        // sorter.
        return find(sWindow.$$$getRootComponent$$$(), JComboBox.class).get(index);
    }

    private static JTree tree(Component root) {
        return find(root, JTree.class).get(0);
    }

    private static List<CrashReport> shownReports() {
        // Reads the model rather than the painted rows; every child of the root must be a crash
        // report node or the cast fails.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree(sWindow.$$$getRootComponent$$$()).getModel().getRoot();
        List<CrashReport> reports = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            reports.add(((CrashReportTreeNode) root.getChildAt(i)).getReport());
        }
        return reports;
    }

    private static void click(Component root, String text) {
        // Takes the first button whose text matches exactly; when none matches, get throws
        // NoSuchElementException.
        find(root, AbstractButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get().doClick();
    }

    /** Presses the button of a shown dialog, such as a JOptionPane's, once it appears. */
    private static void answer(String text) throws Exception {
        // Polls up to 100 times, 100 ms apart (about ten seconds), because the dialog opens from a
        // call queued on the event thread.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && find(window, AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText()))) {
                    // The click runs on the event thread, and the empty invokeAndWait after it
                    // waits until events queued before it, including those the click raised, have
                    // run.
                    SwingUtilities.invokeAndWait(() -> click(window, text));
                    SwingUtilities.invokeAndWait(() -> { });
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog with " + text);
    }

    private static List<String> comboApps() {
        JComboBox<?> apps = combo(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.getItemCount(); i++) {
            names.add(apps.getItemAt(i).toString());
        }
        return names;
    }

    @Test
    @Order(1)
    void windowListsTheAppsAndTheFirstAppsNewGroups() {
        // Both apps of the sample account are expected here, before any test hides or moves one.
        assertEquals(List.of("Compass Face", "Step Counter"), comboApps());
        List<CrashReport> reports = shownReports();
        assertEquals(2, reports.size());
        DefaultMutableTreeNode first = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree(sWindow.$$$getRootComponent$$$()).getModel().getRoot()).getChildAt(0);
        // The first group is still new, so its label is bold HTML; this holds only before a test
        // selects it.
        assertTrue(first.getUserObject().toString().startsWith("<html><b>"));
    }

    @Test
    void selectingAGroupMarksItReadAndStoresIt() throws Exception {
        JTree tree = tree(sWindow.$$$getRootComponent$$$());
        // Selecting the first row marks its report as read in the window.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(0));
        CrashReport selected = ((CrashReportTreeNode) tree.getLastSelectedPathComponent()).getReport();
        assertFalse(selected.getIsNew());

        App app = (App) combo(0).getSelectedItem();
        // Fetches the reports again and finds the same one by equals, to check that the read flag
        // outlasts the window's own copy.
        CrashReport stored = ApiDownloader.downloadCrashReports(app).stream().filter(selected::equals).findFirst().get();
        assertFalse(stored.getIsNew());
    }

    @Test
    void aSorterReordersTheTree() throws Exception {
        // Selects by name, so the test doesn't depend on the app order.
        SwingUtilities.invokeAndWait(() -> combo(0).setSelectedIndex(comboApps().indexOf("Step Counter")));
        SwingUtilities.invokeAndWait(() -> combo(1).setSelectedIndex(1));
        // Sorter index 1 orders this app's three groups by occurrence count, highest first.
        assertEquals(List.of(40, 12, 3), shownReports().stream().map(CrashReport::getOccurrenceCount).collect(Collectors.toList()));
        // Restores the first sorter, which the later checks and tests expect.
        SwingUtilities.invokeAndWait(() -> combo(1).setSelectedIndex(0));
        assertEquals("MainView.onUpdate:88", shownReports().get(0).getBacktrace()[0].toString());
    }

    @Test
    void aFailedFetchLeavesAnEmptyTreeThatCanBeSorted() throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<Object> apps = (JComboBox<Object>) combo(0);
        // An id the account doesn't have, so fetching its reports fails.
        App unknown = new App("c0ffee00-0000-4000-8000-0000000000ff", "Unknown", ERA.mDeveloper);
        SwingUtilities.invokeAndWait(() -> apps.addItem(unknown));
        // invokeLater rather than invokeAndWait: selecting starts a fetch whose modal error
        // message would block this thread, and answer presses its OK instead.
        SwingUtilities.invokeLater(() -> apps.setSelectedItem(unknown));
        answer("OK");
        // Sorting the empty tree must not throw.
        SwingUtilities.invokeAndWait(() -> combo(1).setSelectedIndex(1));
        assertTrue(shownReports().isEmpty());
        SwingUtilities.invokeAndWait(() -> {
            // Removes the extra app and restores the first sorter, so later tests see the window
            // unchanged.
            apps.removeItem(unknown);
            combo(1).setSelectedIndex(0);
        });
    }

    @Test
    void closingTheCredentialsDialogAndAnsweringNoKeepsItOpen() throws Exception {
        CredentialsRequestDialog dialog = new CredentialsRequestDialog(Server.PRODUCTION);
        // pack makes the dialog displayable without showing it, which the check below relies on.
        SwingUtilities.invokeAndWait(dialog::pack);
        // Queued rather than run here, because closing raises a question that blocks until answer
        // replies.
        SwingUtilities.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        answer("No");
        // Still displayable means the No answer kept the dialog from being disposed.
        assertTrue(dialog.isDisplayable());
        dialog.dispose();
    }

    @Test
    void manageAppsHidesAndMovesAnApp() throws Exception {
        // A null owner is allowed; the dialog is never shown, only driven through its components.
        ManageApps dialog = new ManageApps(null);
        Component root = dialog.$$$getRootComponent$$$();
        SwingUtilities.invokeAndWait(() -> {
            // Row 1 is Step Counter; Move Up puts it first, then Hide hides it.
            tree(root).setSelectionRow(1);
            click(root, "Move Up");
            click(root, "Hide");
        });
        List<App> stored = AppPreferences.getApps(ERA.mDeveloper);
        assertEquals("Step Counter", stored.get(0).getName());
        assertTrue(stored.get(0).isHidden());
        // a new start writes the fetched apps again; the hidden one stays out
        sWindow = new ERA();
        // Only the app that is still visible reaches the list.
        assertEquals(List.of("Compass Face"), comboApps());
        assertTrue(AppPreferences.getApps(ERA.mDeveloper).get(0).isHidden());

        // Shows the app again on the dialog that is still open; the reload then lists it first
        // because it was moved up.
        SwingUtilities.invokeAndWait(() -> click(root, "Show"));
        SwingUtilities.invokeAndWait(() -> sWindow.updateApps(ERA.mDeveloper));
        assertEquals(List.of("Step Counter", "Compass Face"), comboApps());
        // Moves it back down, so the stored order matches the start again.
        SwingUtilities.invokeAndWait(() -> click(root, "Move Down"));
        dialog.dispose();
    }

    @Test
    void aboutShowsTheJarsVersion() throws Exception {
        // Finds the jar that About was loaded from; this works only when the tests run against the
        // packaged jar.
        File jar = new File(About.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String version;
        try (JarFile jarFile = new JarFile(jar)) {
            version = jarFile.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
        assertNotNull(version);
        About about = new About(null);
        List<String> texts = find(about.$$$getRootComponent$$$(), JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
        // Labels come in layout order: the title, then the version.
        assertEquals(List.of("ERA Viewer", "Version " + version), texts);
        about.dispose();
    }
}
