/*
 * Lets the user hide, show and reorder the current developer's stored apps. The constructor copies
 * the stored list into mApps, and the tree is always rebuilt from that list. Each action changes
 * mApps or an App, writes the change to AppPreferences at once, and then calls updateTree with the
 * same App so that the selection survives the rebuild. updateButtons then enables only the moves
 * that the selected position allows.
 */
package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.settings.AppPreferences;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Modal dialog listing the current developer's stored apps in their stored order. The selected
 * app can be hidden from the main window or shown again, and moved up or down.
 */
public class ManageApps extends JDialog {
    private JPanel contentPane;
    private JTree mAppTree;
    private JButton mHideButton;
    private JButton mUpButton;
    private JButton mDownButton;
    private JButton mCloseButton;
    /**
     * The working list in display order; onMove swaps entries here and then stores the whole list.
     */
    private List<App> mApps;

    public ManageApps(JFrame owner) {
        super(owner);
        // Builds contentPane and the controls the listeners below are attached to.
        $$$setupUI$$$();
        setContentPane(contentPane);
        setTitle("Manage Apps");
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLocationRelativeTo(owner);
        getRootPane().setDefaultButton(mCloseButton);

        // Copied into a new list, so swaps change only this list until updateAppOrder stores it.
        mApps = new ArrayList<>(AppPreferences.getApps(ERA.mDeveloper));
        // Null selects nothing, so Hide, Move Up and Move Down all start disabled and only Close
        // works.
        updateTree(null);

        mAppTree.addTreeSelectionListener(event -> updateButtons());
        mHideButton.addActionListener(event -> onHide());
        mUpButton.addActionListener(event -> onMove(-1));
        mDownButton.addActionListener(event -> onMove(1));
        mCloseButton.addActionListener(event -> dispose());
    }

    private App getSelectedApp() {
        Object node = mAppTree.getLastSelectedPathComponent();
        // Gives null when there is no selection or the selected node is not an app node; every
        // caller checks for that.
        return node instanceof AppTreeNode ? ((AppTreeNode) node).getApp() : null;
    }

    private void onHide() {
        App app = getSelectedApp();
        if (app != null) {
            // One button both hides and shows, because it flips the flag; the flag is stored at
            // once and the tree is redrawn with the app still selected.
            app.setHidden(!app.isHidden());
            AppPreferences.updateApp(app);
            updateTree(app);
        }
    }

    /**
     * Swaps the selected app with its neighbour and stores the new order of all apps.
     */
    private void onMove(int offset) {
        App app = getSelectedApp();
        if (app != null) {
            int index = mApps.indexOf(app);
            int target = index + offset;
            // With three apps and the second selected, Move Up gives index 1 and target 0. Move
            // Down on the last app gives target 3, which equals the size, so nothing changes.
            if (target >= 0 && target < mApps.size()) {
                // The swap goes through the held app reference, so the neighbour is read before
                // its slot is overwritten.
                mApps.set(index, mApps.get(target));
                mApps.set(target, app);
                // Stores the position of every app, not only the two that moved.
                AppPreferences.updateAppOrder(mApps);
                updateTree(app);
            }
        }
    }

    /**
     * Rebuilds the tree from mApps and selects the given app again.
     */
    private void updateTree(App selected) {
        // New nodes are built on every call instead of moving the old ones, so the node order
        // always follows mApps.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
        AppTreeNode selectedNode = null;
        for (App app : mApps) {
            AppTreeNode node = new AppTreeNode(app);
            rootNode.add(node);
            // Matched by reference, so the caller must pass the same App object; an equal copy
            // would not be selected again.
            if (app == selected) {
                selectedNode = node;
            }
        }
        ((DefaultTreeModel) mAppTree.getModel()).setRoot(rootNode);
        if (selectedNode != null) {
            mAppTree.setSelectionPath(new TreePath(selectedNode.getPath()));
        }
        // Runs even when nothing was selected again, so the buttons match the cleared selection.
        updateButtons();
    }

    private void updateButtons() {
        App app = getSelectedApp();
        // indexOf gives -1 for a null app, but each check below also tests app, so -1 never
        // enables Up or Down. With two apps, index 0 enables only Down and index 1 enables only
        // Up.
        int index = mApps.indexOf(app);
        mHideButton.setEnabled(app != null);
        // The text names what a click will do: Show for a hidden app, Hide otherwise.
        mHideButton.setText(app != null && app.isHidden() ? "Show" : "Hide");
        mUpButton.setEnabled(app != null && index > 0);
        mDownButton.setEnabled(app != null && index < mApps.size() - 1);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        // The tree fills column 0 of every row; the buttons stack in column 1 with a spacer row
        // above Close.
        contentPane.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), -1, -1));
        mAppTree = new JTree(new DefaultMutableTreeNode(""));
        // The root is not drawn, so the apps appear as a flat list.
        mAppTree.setRootVisible(false);
        // Hidden apps are marked in the list, since the main window no longer shows them.
        mAppTree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                // Drops the folder and leaf icons that the default renderer sets.
                setIcon(null);
                if (value instanceof AppTreeNode && ((AppTreeNode) value).getApp().isHidden()) {
                    setText(value + " (hidden)");
                }
                // The default renderer returns itself, so the text changed above is what the tree
                // paints.
                return this;
            }
        });
        final JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(mAppTree);
        // Spans all five rows of column 0, takes spare space in both directions, and asks for a
        // preferred size of 300 by 250.
        contentPane.add(scrollPane, new GridConstraints(0, 0, 5, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(300, 250), null, 0, false));
        mHideButton = new JButton();
        mHideButton.setText("Hide");
        contentPane.add(mHideButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mUpButton = new JButton();
        mUpButton.setText("Move Up");
        contentPane.add(mUpButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mDownButton = new JButton();
        mDownButton.setText("Move Down");
        contentPane.add(mDownButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mCloseButton = new JButton();
        mCloseButton.setText("Close");
        // Row 3 stays empty, and Close is anchored to the bottom of row 4.
        contentPane.add(mCloseButton, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_SOUTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Lets the tests reach the tree and buttons without showing the dialog.
        return contentPane;
    }
}
