/*
 * Holds one app as read from JSON by Jackson or built by hand: its id, display name, version
 * numbers, developer and signing key path. The name is picked from a localized map during
 * deserialization, and the key path falls back to the developer's. Equality covers only the id,
 * the name, both latest versions and the developer.
 */
package com.garmin.connectiq.era.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

public class App {
    @JsonProperty("appId")
    private String mId;

    private String mName;

    @JsonProperty("latestInternalAppVersion")
    private int mLatestInternalAppVersion;
    @JsonProperty("latestExternalAppVersion")
    private String mLatestExternalAppVersion;
    private Developer mDeveloper;
    private String mKeyPath;
    private boolean mHidden;
    @JsonProperty("betaApp")
    private boolean mIsBetaApp;
    private boolean mKeyVerified;

    /**
     * Shorthand for when only id, name and developer are known: an empty key path and all three
     * flags false.
     */
    public App(String uuid, String name, Developer developer) {
        this(uuid, name, developer, "", false, false, false);
    }

    public App(String uuid, String name, Developer developer, String keyPath, boolean hidden, boolean betaApp, boolean keyVerified) {
        mId = uuid;
        mName = name;
        mDeveloper = developer;
        mKeyPath = keyPath;
        mHidden = hidden;
        mIsBetaApp = betaApp;
        mKeyVerified = keyVerified;
    }

    public App() {
        this("", "", null, "", false, false, false);
    }

    public void setAppId(String appId) {
        mId = appId;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setKeyPath(final String path) {
        mKeyPath = path;
    }

    /**
     * A null or empty path of the app's own defers to the developer's path, so a per-app key
     * overrides a developer-wide one. With no developer, the app's own null or empty value is
     * returned.
     */
    public String getKeyPath() {
        String keyPath = mKeyPath;
        if((keyPath == null || keyPath.equals("")) && mDeveloper != null) {
            keyPath = mDeveloper.getKeyPath();
        }
        return keyPath;
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public void setKeyVerified(boolean verified) {
        mKeyVerified = verified;
    }

    public boolean isKeyVerified() {
        return mKeyVerified;
    }

    public boolean isBetaApp() {
        return mIsBetaApp;
    }

    public Developer getDeveloper() {
        return mDeveloper;
    }

    public void setDeveloper(final Developer developer) {
        mDeveloper = developer;
    }

    public void setLatestInternalAppVersion(int latestInternalAppVersion) {
        mLatestInternalAppVersion = latestInternalAppVersion;
    }

    public int getLatestInternalAppVersion() {
        return mLatestInternalAppVersion;
    }

    public void setLatestExternalAppVersion(String latestExternalAppVersion) {
        mLatestExternalAppVersion = latestExternalAppVersion;
    }

    public String getLatestExternalAppVersion() {
        return mLatestExternalAppVersion;
    }

    @JsonProperty("appNames")
    public void unpackAppNames(final LinkedHashMap<String, String> names) {
        final String language = Locale.getDefault().getLanguage();

        mName = names.get(language);
        if(mName == null) {
            mName = names.get("en");
        }

        if(mName == null) {
            mName = names.get(names.keySet().toArray()[0]).toString();
        }
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        App app = (App)o;
        // The key path and the hidden, beta and key verified flags are left out here and in
        // hashCode, so two apps that differ only in those are equal.
        return mLatestInternalAppVersion == app.mLatestInternalAppVersion
          && Objects.equals(mId, app.mId)
          && Objects.equals(mName, app.mName)
          && Objects.equals(mLatestExternalAppVersion, app.mLatestExternalAppVersion)
          && Objects.equals(mDeveloper, app.mDeveloper);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLatestInternalAppVersion, mId, mName, mLatestExternalAppVersion, mDeveloper);
    }
}
