package com.garmin.connectiq.era.net;

 /*
  * Exception for when the requested ID is unknown to the server while
  * trying to download data.
  */
public class UnknownIdException extends Exception {
    /**
     * The message is empty, so the exception type alone carries the meaning.
     */
    public UnknownIdException() {
        super("");
    }
 }
