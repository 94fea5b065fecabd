/*
 * Tree node labelled from a crash report's first backtrace entry and styled with Swing HTML: bold
 * while the report is new, struck through once completed, and plain otherwise.
 */
package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.model.CrashReport;

import javax.swing.tree.DefaultMutableTreeNode;

public class CrashReportTreeNode extends DefaultMutableTreeNode {
    private final CrashReport mReport;

    public CrashReportTreeNode(CrashReport report) {
        mReport = report;
        updateText();
    }

    /**
     * The label is rebuilt only here, so call this again after the report's flags or backtrace
     * change; an empty backtrace gives "No backtrace", and a report flagged both new and completed
     * shows bold.
     */
    public void updateText() {
        CrashReport.Backtrace[] backtrace = mReport.getBacktrace();
        String text;
        if (backtrace.length > 0) {
            text = backtrace[0].toString();
        } else {
            text = "No backtrace";
        }

        if (mReport.getIsNew()) {
            setUserObject("<html><b>" + text + "</b></html>");
        } else if (mReport.getIsCompleted()) {
            setUserObject("<html><s>" + text + "</s></html>");
        } else {
            setUserObject(text);
        }
    }

    public CrashReport getReport() {
        return mReport;
    }
}
