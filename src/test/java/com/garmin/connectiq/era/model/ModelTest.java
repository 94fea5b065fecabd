/*
 * Unit checks of the model classes. Crash reports and apps are read from JSON strings through
 * Jackson, and the checks cover report status order, key path fallbacks, and device names taken
 * from files that the last test writes and then deletes. MAPPER ignores unknown JSON fields, so
 * each sample holds only the fields under test.
 */
package com.garmin.connectiq.era.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ModelTest {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static CrashReport report(String products) throws Exception {
        // Two frames, one with a slash path and one with a backslash path and a file name with two
        // dots, so the name cutting is checked for both separators.
        return MAPPER.readValue("{\"errorName\":\"E\",\"products\":" + products
                + ",\"translatedBacktrace\":[{\"file\":\"source/views/MainView.mc\",\"line\":42,\"symbol\":\"onUpdate\"},"
                + "{\"file\":\"C:\\\\app\\\\Main.test.mc\",\"line\":1,\"symbol\":\"f\"}]}", CrashReport.class);
    }

    @Test
    void crashReportReadsBothShapesOfProductsAndCutsFileNames() throws Exception {
        // A plain string array fills the part numbers and leaves the products null.
        CrashReport plain = report("[\"006-B1\",\"006-B2\"]");
        assertArrayEquals(new String[] {"006-B1", "006-B2"}, plain.getPartNumbers());
        assertNull(plain.getProducts());

        // An array of objects does the opposite: it fills the products and leaves the part numbers
        // null.
        CrashReport detailed = report("[{\"product\":\"006-B1\",\"firmwareVersions\":[\"4.00\",\"4.10\"]}]");
        assertNull(detailed.getPartNumbers());
        assertEquals("006-B1", detailed.getProducts()[0].getPartNumber());
        assertArrayEquals(new String[] {"4.00", "4.10"}, detailed.getProducts()[0].getFirmwareVersions());

        // A frame prints as file stem, symbol and line: source/views/MainView.mc, onUpdate and 42
        // give MainView.onUpdate:42.
        assertEquals("MainView.onUpdate:42", plain.getBacktrace()[0].toString());
        // The file C:\app\Main.test.mc becomes Main, cut at the last backslash and at the first
        // dot after it.
        assertEquals("Main.f:1", plain.getBacktrace()[1].toString());
    }

    @Test
    void statusOrderIsNewThenReadThenFixed() {
        CrashReport fresh = new CrashReport();
        fresh.setIsNew(true);
        CrashReport read = new CrashReport();
        CrashReport fixed = new CrashReport();
        fixed.setIsCompleted(true);
        assertTrue(fresh.compareByStatus(read) < 0);
        assertTrue(read.compareByStatus(fixed) < 0);
        assertTrue(fixed.compareByStatus(fresh) > 0);
        // A report with neither flag set counts as read, so two such reports compare equal.
        assertEquals(0, read.compareByStatus(new CrashReport()));
        // among new reports, the fixed one comes last, in either order
        CrashReport freshFixed = new CrashReport();
        freshFixed.setIsNew(true);
        freshFixed.setIsCompleted(true);
        assertTrue(fresh.compareByStatus(freshFixed) < 0);
        assertTrue(freshFixed.compareByStatus(fresh) > 0);
    }

    @Test
    void appNameFallsBackFromLocaleToEnglishToFirst() throws Exception {
        // The default locale is global to the JVM, so it is saved here and restored in finally.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            String json = "{\"appId\":\"a\",\"appNames\":%s}";
            // German is present, so German is used.
            assertEquals("Uhr", MAPPER.readValue(String.format(json, "{\"en\":\"Watch\",\"de\":\"Uhr\"}"), App.class).getName());
            // With no German entry, the English one is used.
            assertEquals("Watch", MAPPER.readValue(String.format(json, "{\"fr\":\"Montre\",\"en\":\"Watch\"}"), App.class).getName());
            // With neither German nor English, the first entry in JSON order is used.
            assertEquals("Montre", MAPPER.readValue(String.format(json, "{\"fr\":\"Montre\",\"it\":\"Orologio\"}"), App.class).getName());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void appKeyPathFallsBackToTheDevelopers() {
        Developer developer = new Developer("d", "Dev", "dev.der");
        assertEquals("dev.der", new App("a", "A", developer).getKeyPath());
        // A key path given to the app wins over the developer's.
        assertEquals("app.der", new App("a", "A", developer, "app.der", false, false, false).getKeyPath());
        assertEquals("", new App("a", "A", null).getKeyPath());
    }

    @Test
    void devicesAreNamedFromTheSdkFiles() throws Exception {
        // Written under the real user home, so the files are deleted in finally.
        Path compilerJson = Path.of(System.getProperty("user.home"), ".Garmin", "ConnectIQ", "Devices", "watch", "compiler.json");
        Files.createDirectories(compilerJson.getParent());
        Files.writeString(compilerJson, "{\"displayName\":\"Sample Watch\",\"partNumbers\":[{\"number\":\"006-B1\"},{\"number\":\"006-B2\"}]}");
        // devices.xml is placed beside the folder or jar that DevicesXml was loaded from.
        File devicesXml = new File(new File(DevicesXml.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), "devices.xml");
        Files.writeString(devicesXml.toPath(), "<devices><device name=\"Sample Bike\"><part_numbers>\n"
                + "<part_number number=\"006-B3\"/>\n</part_numbers></device></devices>");
        try {
            DevicesJson devices = DevicesJson.getInstance();
            // Counts this process's open file descriptors through /proc, so this check needs
            // Linux.
            int openFiles = new File("/proc/self/fd").list().length;
            // Rereads the files written above, because the singleton may have loaded before they
            // existed.
            devices.reinitialize();
            // each compiler.json is closed once read
            assertEquals(openFiles, new File("/proc/self/fd").list().length);
            assertEquals("Sample Watch", DevicesJson.getInstance().getNameForPartNumber("006-B2"));
            // An unknown part number comes back unchanged.
            assertEquals("006-B9", DevicesJson.getInstance().getNameForPartNumber("006-B9"));

            DevicesXml.getInstance().reinitialize();
            assertEquals("Sample Bike", DevicesXml.getInstance().getNameForPartNumber("006-B3"));
            assertEquals("006-B9", DevicesXml.getInstance().getNameForPartNumber("006-B9"));
        } finally {
            // Both files are removed even when an assertion fails.
            Files.delete(compilerJson);
            Files.delete(devicesXml.toPath());
        }
    }
}
