package com.garmin.connectiq.era;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmin.connectiq.era.net.CredentialsHandler;
import com.garmin.connectiq.era.net.Server;
import com.github.javakeyring.Keyring;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: talks to the stand-in services the way the login page and another client would.
 */
public final class StandIn {
    public static final String SSO_URL = "https://sso.garmin.com/sso/embed";
    public static final String TOKEN_URL = "https://mobile-auth.security.services.garmin.com/oauth/%s/token";
    public static final String STEP_COUNTER = "c0ffee00-0000-4000-8000-000000000001";
    public static final String COMPASS_FACE = "c0ffee00-0000-4000-8000-000000000002";
    public static final String OTHER_DEVELOPERS_APP = "c0ffee00-0000-4000-8000-000000000003";

    private StandIn() {
    }

    /** Posts to the URL and returns the connection after the response arrived. */
    public static HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        return connection;
    }

    /** Fills in the sign-in form and returns the ticket of the redirect. */
    public static String ticket(String login, String password) throws IOException {
        HttpURLConnection connection = post(SSO_URL, "username=" + URLEncoder.encode(login, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        return connection.getHeaderField("Location").split("ticket=")[1];
    }

    /** Signs in as the sample account with the given number (1 to 3). */
    public static void signIn(int account) throws IOException {
        String login = new String[] {"dev", "revoked", "noconsent"}[account - 1] + "@example.com";
        assertTrue(CredentialsHandler.exchangeServiceTicketForToken(
                ticket(login, "stand-in-" + account), SSO_URL, Server.PRODUCTION));
    }

    public static String keyring(String key) throws Exception {
        try (Keyring keyring = Keyring.create()) {
            return keyring.getPassword(key, "Garmin.ConnectIQ.SdkManager");
        }
    }

    public static void setKeyring(String key, String value) throws Exception {
        try (Keyring keyring = Keyring.create()) {
            keyring.setPassword(key, "Garmin.ConnectIQ.SdkManager", value);
        }
    }

    /** Refreshes the stored login as another client would, which ends the program's access token. */
    public static void refreshElsewhere() throws Exception {
        assertTrue(post(String.format(TOKEN_URL, "refresh_token"), "grant_type=refresh_token&client_id=CIQ_SDK_MANAGER&refresh_token="
                + keyring("refreshToken")).getResponseCode() == 200);
    }
}
