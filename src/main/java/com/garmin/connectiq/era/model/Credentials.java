/*
 * Holds login data that maps to JSON with snake case token keys: a customer id, an access token
 * and a refresh token. Every constructor sets all three fields, using empty strings rather than
 * null for parts not given, so the single-argument form carries only an access token.
 */
package com.garmin.connectiq.era.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Credentials {
    @JsonProperty("customerId")
    private String mCustomerId;
    @JsonProperty("access_token")
    private String mAccessToken;
    @JsonProperty("refresh_token")
    private String mRefreshToken;

    public Credentials(String accessToken) {
        this("", accessToken, "");
    }

    public Credentials(String customerId, String accessToken, String refreshToken) {
        mCustomerId = customerId;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public Credentials() {
        mCustomerId = "";
        mAccessToken = "";
        mRefreshToken = "";
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setCustomerId(final String id) { mCustomerId = id; }

    public void setAccessToken(final String token) {
        this.mAccessToken = token;
    }

    public void setRefreshToken(final String token) { this.mRefreshToken = token; }
}
