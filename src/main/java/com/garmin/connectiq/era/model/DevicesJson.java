/*
 * Builds a lookup from device part number to display name by scanning the SDK device folder for
 * compiler.json files. A single instance is created when the class loads, and its constructor runs
 * reinitialize; calling reinitialize again replaces the map with a fresh scan. Each failure, from
 * an unknown operating system to an unreadable file, only leaves entries out, and
 * getNameForPartNumber then returns the part number itself.
 */
package com.garmin.connectiq.era.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;

public class DevicesJson {
    private static DevicesJson INSTANCE = new DevicesJson();
    private HashMap<String, String> mProductNumberToNameMap;

    public static DevicesJson getInstance() {
        return INSTANCE;
    }

    private DevicesJson() {
        reinitialize();
    }

    public void reinitialize() {
        mProductNumberToNameMap = new HashMap<>();
        Path connectIQFolder = null;
        // The folder is chosen from the lower-cased os.name: APPDATA on Windows,
        // Library/Application Support under the home folder on macOS, and a hidden .Garmin folder
        // under the home folder on Linux. Windows without APPDATA set, like any other system,
        // leaves the folder null.
        final String operatingSystem = System.getProperty("os.name", "generic").toLowerCase();
        if(operatingSystem.contains("windows") && System.getenv("APPDATA") != null) {
            connectIQFolder = Paths.get(System.getenv("APPDATA"), "Garmin", "ConnectIQ");
        }
        else if (operatingSystem.contains("mac") || operatingSystem.contains("darwin")) {
            connectIQFolder = Paths.get(System.getProperty("user.home"), "Library", "Application Support", "Garmin",
              "ConnectIQ");
        }
        else if (operatingSystem.contains("linux")) {
            connectIQFolder = Paths.get(System.getProperty("user.home"), ".Garmin", "ConnectIQ");
        }
        // With no known folder the map stays empty, and part numbers are shown as they are.
        if(connectIQFolder == null) {
            return;
        }

        Path devicesFolder = null;
        final Path configFilePath = Paths.get(connectIQFolder.toString(), "sdkmanager-download-location.cfg");
        final File configFile = configFilePath.toFile();
        // The config file's first line names the SDK download root, whose Devices folder is
        // scanned; without a config file, the Devices folder inside the Connect IQ folder is used.
        // If reading fails or the file is empty, devicesFolder stays null, the walk below throws,
        // and the outer catch leaves the map empty.
        if(configFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                final String downloadLocation = reader.readLine();
                devicesFolder = Paths.get(downloadLocation, "Devices");
            } catch(Exception e) {
            }
        } else {
            devicesFolder = Paths.get(connectIQFolder.toString(), "Devices");
        }

        try {
            Files.walkFileTree(devicesFolder, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) {
                    try {
                        File file = filePath.toFile();
                        // Each compiler.json maps every number in its partNumbers array to its
                        // displayName, and a part number listed in several files keeps the name
                        // from the last file visited. A malformed file is skipped by the inner
                        // catch while the walk continues.
                        if(file.isFile() && file.getName().equals("compiler.json")) {
                            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                                JsonObject compilerObject = JsonParser.parseReader(reader).getAsJsonObject();
                                String deviceName = compilerObject.getAsJsonPrimitive("displayName").getAsString();
                                JsonArray partNumbers = compilerObject.getAsJsonArray("partNumbers");
                                for(JsonElement partNumberArrayElement : partNumbers) {
                                    JsonObject partNumberObject = partNumberArrayElement.getAsJsonObject();
                                    JsonElement partNumberElement = partNumberObject.getAsJsonPrimitive("number");
                                    mProductNumberToNameMap.put(partNumberElement.getAsString(), deviceName);
                                }
                            }
                        }
                    } catch(Exception e) {}

                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {

        }
    }

    public String getNameForPartNumber(final String partNumber) {
        return mProductNumberToNameMap.getOrDefault(partNumber, partNumber);
    }
}
