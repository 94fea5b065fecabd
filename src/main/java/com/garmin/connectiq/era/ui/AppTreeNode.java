/*
 * Tree node labelled with an app's name, taken once at construction, that keeps the App for later
 * lookup.
 */
package com.garmin.connectiq.era.ui;

import com.garmin.connectiq.era.model.App;

import javax.swing.tree.DefaultMutableTreeNode;

public class AppTreeNode extends DefaultMutableTreeNode {
    private final App mApp;

    public AppTreeNode(App app) {
        super(app.getName());
        mApp = app;
    }

    public App getApp() {
        return mApp;
    }
}
