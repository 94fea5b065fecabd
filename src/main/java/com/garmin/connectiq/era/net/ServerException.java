package com.garmin.connectiq.era.net;

/*
 * Exception for internal server issues while trying to download crash reports.
 */
public class ServerException extends Exception {
    /**
     * The message is empty, so the exception type alone carries the meaning.
     */
    public ServerException() {
        super("");
    }
}
