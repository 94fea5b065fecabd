package com.garmin.connectiq.era.net;

/*
 * Exception for when the end user is no longer logged in while trying to
 * download crash reports.
 */
public class Unauthorized extends Exception { }
