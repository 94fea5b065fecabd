package com.garmin.connectiq.era.net;

/*
 * An enum for setting the target OAuth2 server to use for looking up login
 * information. Default is Server.PRODUCTION.
 */
public enum Server {
    /**
     * These numbers are the same ones getServerFromConfigFile matches against the config file's
     * location value.
     */
    PRODUCTION(0),
    STAGE(358979),
    TEST(1935110999);

    private final Integer mValue;

    Server(Integer value) {
        mValue = value;
    }

    public Integer getValue() {
        return mValue;
    }
}
