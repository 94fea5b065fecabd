package com.garmin.connectiq.era.net;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.CrashReport;
import com.garmin.connectiq.era.model.Developer;
import com.garmin.connectiq.era.settings.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/*
 * Helper class for downloading ERA crash reports from the Garmin Connect
 * account.
 */
public class ApiDownloader {
    private static final String REQUEST_METHOD_GET = "GET";

    /**
     * Every request URL is built on this base, and the %s placeholders are filled by String.format
     * with an app or user ID.
     */
    private static final String BASE_URL         = "https://api.gcs.garmin.com/ciq-appstore-era";
    private static final String REPORTS_URL      = BASE_URL + "/v2/downloads/%s?onlyLatestAppVersion=true";
    private static final String DEVELOPER_NAME_URL = BASE_URL + "/v2/users";
    private static final String DEVELOPER_APPS_URL = BASE_URL + "/v2/apps?userUuid=%s";

    /*
     * Downloads the crash reports from the passed in App. This will throw an
     * exception if the app doesn't exist.
     * @param app The App object to download the crash reports for.
     * @return A List object of CrashReport objects representing the crash
     * reports downloaded from Garmin Connect.
     */
    public static List<CrashReport> downloadCrashReports(App app) throws
            Unauthorized, Forbidden, ServerException, AppNotFoundException,
            UnknownErrorException {
        // Any download failure is thrown before parsing starts, so createReports only ever
        // receives the body of a 200 response.
        String reportsJson = downloadRawCrashReports(app);

        // Create a new list holding our CrashReport objects.
        return createReports(app, reportsJson);
    }

    /*
     * Downloads the raw crash reports from the passed in App and returns a
     * JSON string that contains all the crash report information. This will
     * throw an exception if the app doesn't exist.
     * @param app The App object to download the crash reports for.
     * @return A JSON string with the crash reports downloaded from Garmin
     * Connect.
     */
    public static String downloadRawCrashReports(App app) throws Unauthorized,
            Forbidden, ServerException, AppNotFoundException,
            UnknownErrorException {
        // attemptRefresh starts as true so that one 401 from an expired token can trigger a single
        // credential refresh and retry.
        return getCrashReports(
                app,
                String.format(REPORTS_URL, app.getId()),
                true);
    }

    /*
     * Generates a list of CrashReport objects based on the JSON string
     * containing the crash report information downloaded from Garmin Connect.
     * This also associates the relevant crash report data stored in the
     * preferences with each report.
     * @param app The App object this CrashReport object is for.
     * @param json The JSON string containing the downloaded CrashReport
     * information.
     * @return A List object holding all the CrashReport objects generated off
     * the downloaded crash report information
     */
    private static List<CrashReport> createReports(App app, String json) {
        List<CrashReport> reports;
        ObjectMapper objectMapper = new ObjectMapper();

        // Ignoring unknown properties lets the server add fields to the report JSON without
        // breaking parsing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // A body that can't be parsed yields an empty list, so callers see the same result as an
        // app with no reports.
        try {
            // Read the JSON into a list of CrashReport objects.
            reports = objectMapper.readValue(
                    json, new TypeReference<List<CrashReport>>() {});
        } catch (IOException e) {
            // If the JSON can't be read, just create an empty list so that
            // the code can continue gracefully.
            reports = new ArrayList<>();
        }

        for (CrashReport report : reports) {
            // Associate report data to the crash reports.
            AppPreferences.getCrashReportData(app, report);
        }

        return reports;
    }

    /*
     * Get the developer information of the logged-in user.
     * @return A Developer object with developer information.
     */
    public static Developer getDeveloper() throws ServerException,
            IOException, Unauthorized {
        // This URL carries no ID, so an unknown-ID response is reported as a server error.
        // Forbidden is reported as Unauthorized so callers send the user back to log in.
        ObjectMapper objectMapper;

        String response = null;
        try {
            response = makeRequest(DEVELOPER_NAME_URL, true);
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        } catch (UnknownIdException e) {
            throw new ServerException();
        } catch (Forbidden e) {
            throw new Unauthorized();
        }
        // Parsing sits outside the try block, so a malformed body reaches the caller as the
        // IOException in the throws clause.
        return objectMapper.readValue(response, Developer.class);
    }

    /*
     * Gets the list of apps from the Developer UUID passed in.
     * @param developer The developer to get the list of apps for.
     * @return A List of App objects based on the developer UUID passed in,
     * sorted by name.
     */
    public static List<App> getApps(Developer developer)
            throws ServerException, AppNotFoundException, IOException,
            Unauthorized {
        ObjectMapper objectMapper;

        String response = null;
        try {
            response = makeRequest(
                    String.format(DEVELOPER_APPS_URL, developer.getId()), true);
            objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        } catch (UnknownIdException e) {
            // Here an unknown-ID response refers to the developer UUID, and it is reported as
            // AppNotFoundException.
            throw new AppNotFoundException();
        } catch (Forbidden e) {
            throw new Unauthorized();
        }
        List<App> apps = objectMapper.readValue(
                response,
                new TypeReference<List<App>>(){});
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha". An app with a null
        // name makes the sort throw a NullPointerException.
        apps.sort((o1, o2) -> o1.getName().compareTo(o2.getName()));
        return apps;
    }

    /*
     * Gets the crash reports from an app.
     * @param app The App to get the crash reports for.
     * @param reportsUrl The URL String to use to connect to Garmin Connect.
     * @param attemptRefresh Set to true if the credentials may be refreshed
     * and the request retried when the access token has expired.
     * @throws Unauthorized The user credentials have expired and we need
     * the user to log in again.
     * @throws Forbidden The user account doesn't have permission to access the
     * crash reports
     * @throws ServerException The server returned an error or could not be
     * read from.
     * @throws AppNotFoundException The app passed in was not found on the
     * account logged in.
     * @throws UnknownErrorException The URL or the request method was invalid.
     */
    private static String getCrashReports(
            App app,
            String reportsUrl,
            boolean attemptRefresh)
            throws Unauthorized, Forbidden, ServerException,
            AppNotFoundException, UnknownErrorException {
        try {
            URL url = new URL(reportsUrl);

            // Connect to Garmin Connect.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // Turning off caching, together with the no-cache header, makes every call fetch the
            // current reports.
            connection.setUseCaches(false);

            connection.setRequestMethod(REQUEST_METHOD_GET);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");

            // Access the reports folder in Garmin Connect.
            connection.setRequestProperty(
                    "Authorization",
                    String.format(CredentialsHandler.OAUTH_HEADER_ACCESS_TOKEN,
                    CredentialsHandler.getAccessToken()));

            // Download the reports for the app.
            int responseCode = connection.getResponseCode();

            // The access token expired, so we have to refresh the
            // credentials. We'll try the request again and if it fails again,
            // then the user will need to log in manually.
            if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED && attemptRefresh) {
                if (CredentialsHandler.refreshCredentials()){
                    // The retry passes false, so a second 401 reaches checkServerResponseCode and
                    // throws Unauthorized. There is at most one retry. If the refresh fails, the
                    // first 401 is also handled below.
                    return getCrashReports(app, reportsUrl, false);
                }
            }

            // Check to see if we got a good response from the server before
            // continuing to read the data.
            try {
                // Error codes must be rejected here, before getInputStream, because getInputStream
                // throws an IOException for them and that would be reported only as
                // ServerException.
                checkServerResponseCode(responseCode);
            } catch (UnknownIdException e) {
                // Bad request, not acceptable and not found all count as an unknown app ID here.
                throw new AppNotFoundException();
            }

            // Read the crash reports returned by the server.
            try (BufferedReader crashBufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String inputLine;
                // readLine drops line terminators, so the body is returned as its lines joined with
                // nothing between them.
                while ((inputLine = crashBufferedReader.readLine()) != null) {
                    builder.append(inputLine);
                }
                return builder.toString();
            }
        } catch (MalformedURLException | ProtocolException e) {
            throw new UnknownErrorException();
        } catch (IOException e) {
            throw new ServerException();
        }
    }

    /*
     * Helper method for checking the server's response code when making a
     * request to Garmin Connect.
     * @param responseCode HTTP response code returned from the server.
     * @throw ServerException Internal server error.
     * @throw Unauthorized The user is no longer logged in.
     * @throw Forbidden The account doesn't have permission for the request.
     * @throw UnknownIdException The requested ID is unknown to the server.
     */
    private static void checkServerResponseCode(int responseCode)
            throws UnknownIdException, ServerException, Unauthorized, Forbidden {
        // Only 200 passes. Any code not listed below, including other 2xx and all 3xx codes,
        // becomes ServerException.
        switch (responseCode) {
            case HttpsURLConnection.HTTP_OK:
                return;

            case HttpsURLConnection.HTTP_BAD_REQUEST:
            case HttpsURLConnection.HTTP_NOT_ACCEPTABLE:
            case HttpsURLConnection.HTTP_NOT_FOUND:
                // The ID passed in is invalid.
                throw new UnknownIdException();

            case HttpsURLConnection.HTTP_UNAUTHORIZED:
                throw new Unauthorized();

            case HttpsURLConnection.HTTP_FORBIDDEN:
                throw new Forbidden();

            default:
                // Internal server error.
                throw new ServerException();
        }
    }

    /**
     * Sends an authorized GET and returns the body, with the same single retry on 401 as
     * getCrashReports. URL and I/O errors are not mapped here and propagate as IOException.
     */
    private static String makeRequest(String requestUrl, boolean attemptRefresh)
            throws UnknownIdException, ServerException, IOException,
            Unauthorized, Forbidden {
        URL url = new URL(requestUrl);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        connection.setRequestProperty("Authorization",
                String.format(CredentialsHandler.OAUTH_HEADER_ACCESS_TOKEN,
                        CredentialsHandler.getAccessToken()));
        int responseCode = connection.getResponseCode();

        // The access token expired, so we have to refresh the
        // credentials. We'll try the request again and if it fails again,
        // then the user will need to log in manually.
        if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED && attemptRefresh) {
            if (CredentialsHandler.refreshCredentials()){
                // The retry passes false, so a repeated 401 throws Unauthorized in
                // checkServerResponseCode.
                return makeRequest(requestUrl, false);
            }
        }

        // Check to see if we got a good response from the server before
        // continuing to read the data.
        checkServerResponseCode(responseCode);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                builder.append(inputLine);
            }
            return builder.toString();
        }
    }
}
