package com.garmin.connectiq.era.net;

/*
 * Exception for unexpected errors while setting up a request.
 */
public class UnknownErrorException extends Exception { }
