/*
 * Describes an app developer by the user id and display name read from JSON, plus a local signing
 * key path that App.getKeyPath falls back to when an app has no path of its own. The constructors
 * fill missing values with empty strings, and toString gives the display name. equals and hashCode
 * use only the id and name, so developers that differ only in key path are equal.
 */
package com.garmin.connectiq.era.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Developer {
    @JsonProperty("userId")
    private String mUserId;

    @JsonProperty("developerDisplayName")
    private String mDeveloperDisplayName;

    private String mKeyPath;

    public Developer(String uuid, String name) {
        this(uuid, name, "");
    }

    public Developer(String uuid, String name, String keyPath) {
        mUserId = uuid;
        mDeveloperDisplayName = name;
        mKeyPath = keyPath;
    }

    public Developer() {
        mUserId = "";
        mDeveloperDisplayName = "";
        mKeyPath = "";
    }

    public String getId() {
        return mUserId;
    }

    public String getName() {
        return mDeveloperDisplayName;
    }

    public String getKeyPath() {
        return mKeyPath;
    }

    @Override
    public String toString() {
        return mDeveloperDisplayName;
    }

    public void setUserId(final String id) { mUserId = id; }

    public void setDeveloperDisplayName(final String displayName) { mDeveloperDisplayName = displayName; }

    public void setKeyPath(final String path) { mKeyPath = path; }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        Developer developer = (Developer)o;
        return Objects.equals(mUserId, developer.mUserId)
          && Objects.equals(mDeveloperDisplayName, developer.mDeveloperDisplayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUserId, mDeveloperDisplayName);
    }
}
