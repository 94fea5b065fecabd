/*
 * A small modal about box. The generated setup method lays out a title label, a version label and
 * an OK button; the constructor then sets the labels' text and makes OK close the dialog. The
 * version shown is the package's manifest entry, or a fixed word when there is none.
 */
package com.garmin.connectiq.era.ui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog with the program's title and the version from the jar's manifest.
 */
public class About extends JDialog {
    /**
     * Used for both the window title and the title label, so the two always show the same name.
     */
    private static final String TITLE = "ERA Viewer";

    private JPanel contentPane;
    private JLabel mTitleLabel;
    private JLabel mVersionLabel;
    private JButton mOkButton;

    public About(JFrame owner) {
        super(owner);
        // Must come first: it creates contentPane and the labels and button that the following
        // lines use, and each of them is null until then.
        $$$setupUI$$$();
        setContentPane(contentPane);
        setTitle("About " + TITLE);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // A null owner, as the tests pass, centres the dialog on the screen.
        setLocationRelativeTo(owner);
        // Enter pressed anywhere in the dialog clicks OK, which disposes it.
        getRootPane().setDefaultButton(mOkButton);
        mTitleLabel.setText(TITLE);
        // The manifest holds no version when the classes don't run from the jar.
        String version = About.class.getPackage().getImplementationVersion();
        // A manifest version X gives the label "Version X"; with no manifest entry the label reads
        // "Version unknown".
        mVersionLabel.setText("Version " + (version != null ? version : "unknown"));
        mOkButton.addActionListener(event -> dispose());
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(3, 1, new Insets(20, 40, 10, 40), -1, -1));
        mTitleLabel = new JLabel();
        // Keeps the label's font face and changes only its size, to 18 points.
        mTitleLabel.setFont(mTitleLabel.getFont().deriveFont(18f));
        contentPane.add(mTitleLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mVersionLabel = new JLabel();
        contentPane.add(mVersionLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mOkButton = new JButton();
        mOkButton.setText("OK");
        // Only the button may shrink or grow across its cell; its height stays fixed.
        contentPane.add(mOkButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Exposes the panel so that callers such as the tests can search its components.
        return contentPane;
    }
}
