/*
 * Enumerates the outcomes of a crash report download. Each value pairs a numeric code with a
 * user-facing message, and the command line tool prints the message to standard error and exits
 * with the code; OK has code 0 and an empty message.
 */
package com.garmin.connectiq.era;

public enum Error {

    OK(0, ""),
    APP_NOT_FOUND(1, "The app was not found. Please check the app id."),
    UNKOWN_ERROR(2, "An unknown error has occurred. Please try again later."),
    SERVER_ERROR(3, "A server error has occurred. Please try again later."),
    USER_UNAUTHORIZED(4, "You are not authorized. Please log in to the Connect IQ SDK manager and try again."),
    APP_NOT_AUTHORIZED(5, "You are not authorized to download crash report for the app.");

    private final int mErrorCode;
    private final String mMessage;

    Error(final int errorCode, final String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
