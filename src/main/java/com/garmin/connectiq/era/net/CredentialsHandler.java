/*
 * Keeps the OAuth login state in one static Credentials object, mirrored in the system keyring,
 * and uses it to get, refresh and check tokens over HTTPS. A login starts with
 * exchangeServiceTicketForToken, which trades a service ticket for tokens. Later,
 * refreshCredentials swaps the stored refresh token for new ones. Both replace the shared object
 * and write it back to the keyring. Request code such as ApiDownloader reads getAccessToken for
 * its Bearer header and calls refreshCredentials on a 401. The server set comes from the caller's
 * Server value or, for a refresh, from the SDK manager config file.
 */
package com.garmin.connectiq.era.net;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garmin.connectiq.era.model.Credentials;
import com.github.javakeyring.Keyring;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class CredentialsHandler {
    /**
     * Sent as client_id in both token request bodies and as the X-garmin-client-id header of the
     * consent check.
     */
    public static final String CLIENT_ID = "CIQ_SDK_MANAGER";

    /**
     * Format for the Authorization header, filled with the access token to give "Bearer <token>";
     * ApiDownloader uses it as well.
     */
    public static final String OAUTH_HEADER_ACCESS_TOKEN = "Bearer %s";

    /**
     * Entry names for the three credential values in the keyring; all three are stored under the
     * one account name KEY_ACCOUNT.
     */
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_CUSTOMER_ID = "customerId";
    private static final String KEY_ACCOUNT = "Garmin.ConnectIQ.SdkManager";
    /**
     * Property key read from sdkmanager-config.ini to pick the server.
     */
    private static final String SERVER_LOCATION = "location";

    /**
     * Used three ways in the ticket exchange: as the grant_type value, as the form field that
     * carries the ticket, and as the grant segment of the token URL.
     */
    private static final String SERVICE_TICKET = "service_ticket";
    private static final String REFRESH_TOKEN = "refresh_token";

    /**
     * Filled with the OAuth server base and a grant name; with REFRESH_TOKEN the path ends in
     * /oauth/refresh_token/token.
     */
    private static final String OAUTH_TOKEN_EXCHANGE_URL =
            "%s/oauth/%s/token";

    /**
     * The consent record is addressed by the customer ID plus a fixed suffix, so customer 42 gives
     * .../consents/42-GLOBAL_PRIVACY_POLICY.
     */
    private static final String OAUTH_CONSENT_INFO_URL =
            "%s/consentBusinessServices/consents/%s-GLOBAL_PRIVACY_POLICY";

    /**
     * Process-wide login state shared by every method here. The token calls replace it with a new
     * object, resetCredentials swaps in a fresh one, and loadFromSecretStore overwrites its fields
     * in place.
     */
    private static Credentials mCredentials = new Credentials();

    /**
     * TEST and STAGE have their own hosts; PRODUCTION and any other value fall to the production
     * host. A null server makes the switch throw, and the callers here catch that inside their try
     * blocks.
     */
    private static String getOAuthServer(Server server) {
        String url;
        switch (server) {
            case TEST:
                url = "https://mobile-auth-test.security.services.garmin.com";
                break;

            case STAGE:
                url = "https://mobile-auth-stg.security.services.garmin.com";
                break;

            case PRODUCTION:
            default:
                url = "https://mobile-auth.security.services.garmin.com";
                break;
        }

        return url;
    }

    /**
     * Same mapping as getOAuthServer, for the consent service hosts.
     */
    private static String getConsentServer(Server server) {
        String url;
        switch (server) {
            case TEST:
                url = "https://consent-business.test.cv1.privacy.services.garmin.zone";
                break;

            case STAGE:
                url = "https://consent-business.staging.cv1.privacy.services.garmin.zone";
                break;

            case PRODUCTION:
            default:
                url = "https://consent-business.privacy.services.garmin.com";
                break;
        }

        return url;
    }

    /*
     * Do a quick check to see if the user has revoked their privacy consent.
     * On a 401 the credentials are refreshed; consent counts as revoked if
     * that fails. A 404 means no consent record exists, so nothing was
     * revoked.
     */
    public static boolean isPrivacyConsentRevoked(Server server) {
        // The keyring is read only when some in-memory value is empty, so a complete in-memory
        // login is used as is.
        if (!hasConnectCredentials()) {
            loadFromSecretStore(mCredentials);
        }

        String accessToken = mCredentials.getAccessToken();
        String customerId = mCredentials.getCustomerId();

        // No need to go further if the user doesn't exist or hasn't logged in.
        if (accessToken.isEmpty() || customerId.isEmpty()) {
            return true;
        }

        // Starts as revoked. Any response code other than 200, 401 or 404, and any exception
        // below, such as a missing JSON field, therefore reports consent as revoked.
        boolean revoked = true;
        try {
            URL url = new URL(String.format(
                    OAUTH_CONSENT_INFO_URL,
                    getConsentServer(server),
                    customerId));

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestProperty("X-garmin-client-id", CLIENT_ID);
            connection.setRequestProperty(
                    "Authorization",
                    String.format(OAUTH_HEADER_ACCESS_TOKEN, accessToken));
            connection.setRequestProperty("accept", "application/json");
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();

            // A consent record was found; check whether it was revoked.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    builder.append(inputLine);
                }
                reader.close();

                JsonObject json = JsonParser.parseString(
                        builder.toString()).getAsJsonObject();
                String consentTypeId = json.get("consentTypeId").getAsString();
                String referenceId = json.get("referenceId").getAsString();
                String sourceSystem = json.get("sourceSystem").getAsString();
                String state = json.get("state").getAsString();

                // Revoked only when the record came from the revoke batch, is in state REVOKED and
                // belongs to this customer; any other mix counts as consent still given.
                revoked = sourceSystem.equals("CONSENT_REVOKE_BATCH")
                        && state.equals("REVOKED")
                        && referenceId.equals(customerId)
                        && consentTypeId.equals(consentTypeId);
            } else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                // User doesn't need to log in if the access token refreshed
                // successfully.
                revoked = !refreshCredentials();
            } else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND) {
                revoked = false;
            }
        } catch (Exception e) {
            // Exceptions are only printed, and revoked is assigned last in each branch, so any
            // throw here returns true.
            e.printStackTrace();
        }
        return revoked;
    }

    /*
     * Exchanges the service ticket retrieved from GarminConnect for an access
     * and refresh token needed to log in to the crash report server.
     * @param serviceTicket The service ticket retrieved from GarminConnect.
     * @param ssoUrl The service URL the ticket was issued for.
     * @param server The OAuth server to use.
     * @return True if the service ticket was successfully swapped for an access
     * and refresh token automatically; false otherwise.
     */
     public static boolean exchangeServiceTicketForToken(
             String serviceTicket,
             String ssoUrl,
             Server server) {
       // Stays false unless the server answers 200 and its body parses into Credentials.
       boolean success = false;

       try {
           // Form body, for example
           // grant_type=service_ticket&client_id=CIQ_SDK_MANAGER&service_ticket=<ticket>&service_url=<ssoUrl>,
           // with the values joined as given.
           String requestBody = "grant_type=" + SERVICE_TICKET;
           requestBody += "&client_id=" + CLIENT_ID;
           requestBody += "&" + SERVICE_TICKET + "=" + serviceTicket;
           requestBody += "&service_url=" + ssoUrl;

           URL url = new URL(String.format(
                   OAUTH_TOKEN_EXCHANGE_URL,
                   getOAuthServer(server),
                   SERVICE_TICKET));

           HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

           connection.setUseCaches(false);
           connection.setDoInput(true);
           // Output must be enabled before getOutputStream, or the body cannot be written.
           connection.setDoOutput(true);

           connection.setRequestMethod("POST");
           connection.setRequestProperty(
                   "Content-Type", "application/x-www-form-urlencoded");
           connection.setRequestProperty("Accept-Encoding", "en_US");
           connection.setRequestProperty("Accept-Charset", "UTF-8");

           DataOutputStream dataOutputStream = new DataOutputStream(
                   connection.getOutputStream());
           byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
           dataOutputStream.write(input, 0, input.length);
           dataOutputStream.flush();
           // The body is sent and the stream closed before getResponseCode, which then waits for
           // and reads the reply.
           dataOutputStream.close();

           int responseCode = connection.getResponseCode();
           if (responseCode == HttpsURLConnection.HTTP_OK) {
               BufferedReader reader = new BufferedReader(new InputStreamReader(
                       connection.getInputStream(), StandardCharsets.UTF_8));
               StringBuilder builder = new StringBuilder();

               String inputLine;
               while ((inputLine = reader.readLine()) != null) {
                   builder.append(inputLine);
               }
               reader.close();

               ObjectMapper objectMapper = new ObjectMapper();
               objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
               // The response replaces the whole shared object. A parse failure throws before this
               // assignment, so the previous login is kept on failure.
               mCredentials = objectMapper.readValue(
                       builder.toString(), Credentials.class);

               // Saving here lets refreshCredentials and later runs read the new tokens from the
               // keyring; a keyring failure is printed, but success still becomes true.
               saveToSecretStore(mCredentials);

               success = true;
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
       return success;
    }

    /*
     * Refreshes the old credentials so that we don't have to ask the end user
     * for their GarminConnect credentials every time.
     * @return True if the credentials were refreshed; false otherwise.
     */
    public static boolean refreshCredentials() {
        // The keyring copy is read first and overwrites the in-memory fields when it is available,
        // so the refresh token sent is the one saved most recently.
        loadFromSecretStore(mCredentials);
        String refreshToken = mCredentials.getRefreshToken();
        // With no stored refresh token no request is made, and the caller has to ask the user to
        // log in again.
        if (refreshToken.isEmpty()) {
            return false;
        }

        boolean success = false;
        try {
            // Body example:
            // grant_type=refresh_token&refresh_token=<token>&client_id=CIQ_SDK_MANAGER.
            String requestBody = "grant_type=refresh_token";
            requestBody += "&refresh_token=";
            requestBody += refreshToken;
            requestBody += "&client_id=";
            requestBody += CLIENT_ID;

            // The server comes from the config file rather than a parameter, so a refresh goes to
            // whichever server sdkmanager-config.ini selects.
            URL url = new URL(String.format(
                    OAUTH_TOKEN_EXCHANGE_URL,
                    getOAuthServer(getServerFromConfigFile()),
                    REFRESH_TOKEN));
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
            byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
            dataOutputStream.write(input, 0, input.length);
            dataOutputStream.flush();
            dataOutputStream.close();

            int responseCode = connection.getResponseCode();
            // Any other code returns false and leaves the loaded credentials in place;
            // ApiDownloader then passes the 401 to its response check, which throws Unauthorized.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    builder.append(inputLine);
                }
                reader.close();

                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // As in the ticket exchange, the new tokens replace the shared object and are then
                // saved to the keyring.
                mCredentials = objectMapper.readValue(
                        builder.toString(), Credentials.class);

                saveToSecretStore(mCredentials);

                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * True only when all three values are non-empty; isPrivacyConsentRevoked uses this to decide
     * whether to read the keyring.
     */
    public static boolean hasConnectCredentials() {
        return !mCredentials.getAccessToken().isEmpty() &&
                !mCredentials.getCustomerId().isEmpty() &&
                !mCredentials.getRefreshToken().isEmpty();
    }

    /**
     * Returns the in-memory token without reading the keyring, so callers get whatever the last
     * login, refresh or keyring load put in the shared object.
     */
    public static String getAccessToken() {
        return mCredentials.getAccessToken();
    }

    /**
     * Always clears the in-memory login; the keyring entries are deleted only when asked, so
     * passing false leaves them for the next load.
     */
    public static void resetCredentials(boolean clearSecretStore) {
        mCredentials = new Credentials();

        if (clearSecretStore) {
            deleteFromSecretStore(mCredentials);
        }
    }

    /**
     * Fills the given object in place. If the keyring fails partway, values set before the failure
     * stay, and the rest keep their old values.
     */
    private static void loadFromSecretStore(Credentials credentials) {
        // Closing the keyring ends its D-Bus connection, whose threads would keep the program
        // running.
        try (Keyring secretStore = Keyring.create()) {
            credentials.setAccessToken(secretStore.getPassword(KEY_ACCESS_TOKEN, KEY_ACCOUNT));
            credentials.setRefreshToken(secretStore.getPassword(KEY_REFRESH_TOKEN, KEY_ACCOUNT));
            credentials.setCustomerId(secretStore.getPassword(KEY_CUSTOMER_ID, KEY_ACCOUNT));
        } catch (Exception e) {
            // Do nothing. Keep whatever credentials are already set.
        }
    }

    /**
     * Removes the three entries by their fixed names under KEY_ACCOUNT.
     */
    private static void deleteFromSecretStore(Credentials credentials) {
        try (Keyring secretStore = Keyring.create()) {
            secretStore.deletePassword(KEY_ACCESS_TOKEN, KEY_ACCOUNT);
            secretStore.deletePassword(KEY_REFRESH_TOKEN, KEY_ACCOUNT);
            secretStore.deletePassword(KEY_CUSTOMER_ID, KEY_ACCOUNT);
        } catch (Exception e) {
            // Do nothing. The credentials in memory are already reset.
        }
    }

    /**
     * Writes the three values under the same names loadFromSecretStore reads, so a later run can
     * restore the login.
     */
    private static void saveToSecretStore(Credentials credentials) {
        try (Keyring secretStore = Keyring.create()) {
            secretStore.setPassword(KEY_ACCESS_TOKEN, KEY_ACCOUNT, credentials.getAccessToken());
            secretStore.setPassword(KEY_REFRESH_TOKEN, KEY_ACCOUNT, credentials.getRefreshToken());
            secretStore.setPassword(KEY_CUSTOMER_ID, KEY_ACCOUNT, credentials.getCustomerId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to PRODUCTION. A missing file, a missing or non-numeric location (parseInt throws
     * and is caught) or a number with no case all leave that default.
     */
    public static Server getServerFromConfigFile() {
        Server server = Server.PRODUCTION;
        String rootPath = getConnectIQDirectory();

        File sdkManagerCfg = new File(rootPath + "sdkmanager-config.ini");
        if (sdkManagerCfg.exists()) {

            try (FileInputStream in = new FileInputStream(sdkManagerCfg)) {
                Properties properties = new Properties();
                properties.load(in);
                String location = properties.getProperty(SERVER_LOCATION);

                // The case numbers are the same values the Server enum holds for each constant.
                switch (Integer.parseInt(location)) {
                    case 0:
                        server = Server.PRODUCTION;
                        break;

                    case 358979:
                        server = Server.STAGE;
                        break;

                    case 1935110999:
                        server = Server.TEST;
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return server;
    }

    /**
     * The returned path always ends in a slash, so file names can be appended directly; os.name is
     * matched by substring.
     */
    private static String getConnectIQDirectory() {
        StringBuilder rootPath = new StringBuilder();
        String os = System.getProperty("os.name");

        if (os.contains("Mac")) {
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/Library/Application Support/Garmin/ConnectIQ/");
        } else if (os.contains("Windows")) {
            rootPath.append(System.getenv("APPDATA"));
            rootPath.append("/Garmin/ConnectIQ/");
        } else {
            // Linux and other systems.
            rootPath.append(System.getProperty("user.home"));
            rootPath.append("/.Garmin/ConnectIQ/");
        }
        return rootPath.toString();
    }
}
