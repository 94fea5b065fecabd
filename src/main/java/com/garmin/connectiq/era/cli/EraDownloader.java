/*
 * Command line entry point that makes sure credentials exist, reads an app id from the arguments,
 * downloads that app's raw crash reports and prints them to standard output. main fixes the order:
 * credentials first, then parseOptions, which stores the id that getReports reads, then the
 * download. Download exceptions are mapped to Error values, which set the message on standard
 * error and the exit code.
 */
package com.garmin.connectiq.era.cli;

import com.garmin.connectiq.era.Error;
import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.net.ApiDownloader;
import com.garmin.connectiq.era.net.AppNotFoundException;
import com.garmin.connectiq.era.net.CredentialsHandler;
import com.garmin.connectiq.era.net.Forbidden;
import com.garmin.connectiq.era.net.Server;
import com.garmin.connectiq.era.net.ServerException;
import com.garmin.connectiq.era.net.Unauthorized;
import com.garmin.connectiq.era.net.UnknownErrorException;
import com.garmin.connectiq.era.ui.CredentialsRequestDialog;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class EraDownloader {

    private final String OPTION_ID = "a";
    private final String OPTION_HELP = "h";
    private String mAppId;

    public static void main(String[] args) {
        final Server server = CredentialsHandler.getServerFromConfigFile();
        // The dialog is shown when consent was revoked or no credentials are stored. The
        // credentials are then checked again, so a dismissed or failed dialog ends the process
        // with exit code 1.
        if (CredentialsHandler.isPrivacyConsentRevoked(server)
          || !CredentialsHandler.hasConnectCredentials()) {
            final CredentialsRequestDialog dialog = new CredentialsRequestDialog(server);
            dialog.pack();
            dialog.setVisible(true);
        }
        // Exit for failed authentication.
        if(!CredentialsHandler.hasConnectCredentials()) {
            System.exit(1);
        }

        final EraDownloader downloader = new EraDownloader();
        if(!downloader.parseOptions(args)) {
            System.exit(1);
        }

        // Stays OK on success, so the exit code is 0 and nothing goes to standard error; each
        // caught download exception replaces it with the matching Error.
        Error error = Error.OK;
        try {
            final String reports = downloader.getReports();
            System.out.println(reports);

        } catch(AppNotFoundException e) {
            error = Error.APP_NOT_FOUND;
        } catch(UnknownErrorException e) {
            error = Error.UNKOWN_ERROR;
        } catch(Unauthorized e) {
            error = Error.USER_UNAUTHORIZED;
        } catch(Forbidden e) {
            error = Error.APP_NOT_AUTHORIZED;
        } catch(ServerException e) {
            error = Error.SERVER_ERROR;
        }


        if(error != Error.OK) {
            System.err.println(error.getMessage());
        }

        System.exit(error.getErrorCode());
    }

    /**
     * Returns true only when parsing succeeds and -h is absent. Because -a is required, running
     * with just -h fails to parse, but both paths print the usage text, and main then exits with
     * code 1.
     */
    public boolean parseOptions(String[] args) {
        boolean success = false;
        boolean printHelp = false;
        final Options options = new Options();
        final Option appIdOption = Option.builder(OPTION_ID).required(true).hasArg(true).desc("app id").build();
        final Option helpOption = Option.builder(OPTION_HELP).required(false).hasArg(false).desc("display help message").build();
        options.addOption(appIdOption);
        options.addOption(helpOption);

        final CommandLineParser parser = new DefaultParser();
        try {
            final CommandLine cmd = parser.parse(options, args);
            if(cmd.hasOption(OPTION_HELP)) {
                printHelp = true;
            } else {
                mAppId = cmd.getOptionValue(OPTION_ID);
                success = true;
            }
        } catch(ParseException e) {
            printHelp = true;
        }

        if(printHelp) {
            final HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "EraDownloader", options);
        }

        return success;
    }

    public String getReports() throws AppNotFoundException, UnknownErrorException, Unauthorized, Forbidden, ServerException {
        // Only the id is used for the download, so the name is empty and no developer is attached.
        // mAppId is null unless parseOptions succeeded first.
        final App app = new App(mAppId, "", null);
        return ApiDownloader.downloadRawCrashReports(app);
    }
}
