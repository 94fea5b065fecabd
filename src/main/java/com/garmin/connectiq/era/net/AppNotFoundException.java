package com.garmin.connectiq.era.net;

/*
 * Exception for when an app doesn't exist while trying to download crash
 * reports.
 */
public class AppNotFoundException extends Exception {
    /**
     * The message is empty, so the exception type alone carries the meaning.
     */
    public AppNotFoundException () {
        super("");
    }
}
