package com.garmin.connectiq.era.net;

/*
 * Exception for when the end user doesn't have permission to access the
 * requested resource while trying to download crash reports.
 */
public class Forbidden extends Exception { }
