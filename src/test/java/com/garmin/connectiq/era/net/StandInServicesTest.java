/*
 * Runs the program's own downloader, credentials handler and API downloader against the StandIn
 * services, and checks token exchange and refresh, consent, app listing, report download and
 * server choice. Each test that needs an account calls StandIn.signIn itself, so no test depends
 * on another having run first.
 */
package com.garmin.connectiq.era.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmin.connectiq.era.StandIn;
import com.garmin.connectiq.era.cli.EraDownloader;
import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.Developer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The sign-in, token, consent and crash-report calls, through the program's own classes against
 * the running stand-in services.
 */
class StandInServicesTest {

    /**
     * Passes the same "-a <id>" arguments a user would, fails if parsing is rejected, and returns
     * the JSON text from getReports; errors from the download reach the caller unchanged.
     */
    private static String reports(String appId) throws Exception {
        EraDownloader downloader = new EraDownloader();
        assertTrue(downloader.parseOptions(new String[] {"-a", appId}));
        return downloader.getReports();
    }

    @Test
    void aTicketGivesCredentialsOnce() throws Exception {
        String ticket = StandIn.ticket("dev@example.com", "stand-in-1");
        // The first exchange succeeds and stores Connect credentials, while the same ticket
        // offered again returns false, so a ticket is good for one exchange only.
        assertTrue(CredentialsHandler.exchangeServiceTicketForToken(ticket, StandIn.SSO_URL, Server.PRODUCTION));
        assertTrue(CredentialsHandler.hasConnectCredentials());
        assertFalse(CredentialsHandler.exchangeServiceTicketForToken(ticket, StandIn.SSO_URL, Server.PRODUCTION));
    }

    @Test
    void downloaderGivesTheLatestVersionsGroupsAndRefusesOthers() throws Exception {
        StandIn.signIn(1);
        List<?> groups = new ObjectMapper().readValue(reports(StandIn.STEP_COUNTER), List.class);
        // the fourth group holds only an older version
        assertEquals(3, groups.size());
        // An unknown app id and an app owned by another developer must each fail with their own
        // exception type, not return an empty result.
        assertThrows(AppNotFoundException.class, () -> reports("c0ffee00-0000-4000-8000-00000000ffff"));
        assertThrows(Forbidden.class, () -> reports(StandIn.OTHER_DEVELOPERS_APP));
    }

    @Test
    void aRefusedAccessTokenIsRefreshedOnceAndARefusedRefreshEndsTheLogin() throws Exception {
        StandIn.signIn(1);
        String refused = CredentialsHandler.getAccessToken();
        // After this the held access token is refused, so getDeveloper only succeeds if the client
        // refreshes and retries; the changed token below confirms it did.
        StandIn.refreshElsewhere();
        assertEquals("Sample Developer", ApiDownloader.getDeveloper().getName());
        assertNotEquals(refused, CredentialsHandler.getAccessToken());

        StandIn.refreshElsewhere();
        // Once the refresh token is refused as well, the download must end in Unauthorized instead
        // of retrying.
        StandIn.setKeyring("refreshToken", "refused");
        assertThrows(Unauthorized.class, () -> reports(StandIn.STEP_COUNTER));
    }

    @Test
    void appsAreSortedByName() throws Exception {
        StandIn.signIn(1);
        Developer developer = ApiDownloader.getDeveloper();
        List<App> apps = ApiDownloader.getApps(developer);
        // The expected list is alphabetical, so getApps must sort by name.
        assertEquals(List.of("Compass Face", "Step Counter"), apps.stream().map(App::getName).collect(Collectors.toList()));
    }

    @Test
    void consentIsRevokedOnlyWhenTheServiceSaysSo() throws Exception {
        // Each signIn switches to an account with a different consent record, and the same call
        // must follow what the service reports.
        StandIn.signIn(1);
        assertFalse(CredentialsHandler.isPrivacyConsentRevoked(Server.PRODUCTION));
        StandIn.signIn(2);
        assertTrue(CredentialsHandler.isPrivacyConsentRevoked(Server.PRODUCTION));
        // no consent record: nothing was revoked
        StandIn.signIn(3);
        assertFalse(CredentialsHandler.isPrivacyConsentRevoked(Server.PRODUCTION));
    }

    @Test
    void serverComesFromTheConfigFile() throws Exception {
        // The file sits in the real home directory, so the finally block deletes it.
        Path config = Path.of(System.getProperty("user.home"), ".Garmin", "ConnectIQ", "sdkmanager-config.ini");
        Files.createDirectories(config.getParent());
        try {
            Files.writeString(config, "location=358979\n");
            assertEquals(Server.STAGE, CredentialsHandler.getServerFromConfigFile());
            Files.writeString(config, "location=1935110999\n");
            assertEquals(Server.TEST, CredentialsHandler.getServerFromConfigFile());
            // A location that is not a number falls back to PRODUCTION.
            Files.writeString(config, "location=oops\n");
            assertEquals(Server.PRODUCTION, CredentialsHandler.getServerFromConfigFile());
        } finally {
            Files.delete(config);
        }
    }
}
