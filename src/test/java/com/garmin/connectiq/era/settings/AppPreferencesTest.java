/*
 * Checks that AppPreferences keeps developers, the order and hidden flag of their apps, and
 * per-app crash-report state, and that deletes and cleanups remove what they should. Before each
 * test, main is expected to leave the store empty, and then one developer with two apps is added.
 * Tests read results back through new objects.
 */
package com.garmin.connectiq.era.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmin.connectiq.era.model.App;
import com.garmin.connectiq.era.model.CrashReport;
import com.garmin.connectiq.era.model.Developer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppPreferencesTest {
    /**
     * JUnit makes a new instance for each test, so these objects, including the hidden flag set on
     * mFirst, never carry over.
     */
    private final Developer mDeveloper = new Developer("dev-1", "Developer");
    private final App mFirst = new App("app-1", "First", mDeveloper);
    private final App mSecond = new App("app-2", "Second", mDeveloper);

    @BeforeEach
    void storeDeveloperAndApps() throws Exception {
        AppPreferences.main(new String[0]);
        assertTrue(AppPreferences.getAllApps().isEmpty());
        assertTrue(AppPreferences.addDeveloper(mDeveloper));
        AppPreferences.addApps(mDeveloper, List.of(mFirst, mSecond));
    }

    private List<String> storedNames() {
        return AppPreferences.getApps(mDeveloper).stream().map(App::getName).collect(Collectors.toList());
    }

    private static CrashReport report(String errorName) {
        CrashReport report = new CrashReport();
        report.setErrorName(errorName);
        return report;
    }

    @Test
    void appsKeepTheirOrderAndHiddenFlag() {
        // The stored order follows this list rather than insertion order, which puts First, hidden
        // below, at index 1.
        AppPreferences.updateAppOrder(List.of(mSecond, mFirst));
        assertEquals(List.of("Second", "First"), storedNames());

        mFirst.setHidden(true);
        AppPreferences.updateApp(mFirst);
        List<App> apps = AppPreferences.getApps(mDeveloper);
        assertTrue(apps.get(1).isHidden());
        assertFalse(apps.get(0).isHidden());
    }

    @Test
    void reportStateIsKeptByHashAndCleanedUp() {
        CrashReport fixed = report("Fixed");
        fixed.setIsCompleted(true);
        AppPreferences.setCrashReportData(mFirst, fixed);
        CrashReport read = report("Read");
        AppPreferences.setCrashReportData(mFirst, read);

        // A new report with the same error name picks up the completed flag, so state is matched
        // by content, not identity; one never stored reads as new.
        CrashReport again = report("Fixed");
        AppPreferences.getCrashReportData(mFirst, again);
        assertTrue(again.getIsCompleted());
        assertFalse(again.getIsNew());
        CrashReport unknown = report("Unknown");
        AppPreferences.getCrashReportData(mFirst, unknown);
        assertTrue(unknown.getIsNew());

        // only reports still listed keep their state
        AppPreferences.cleanUpCrashReports(mFirst, List.of(report("Read")));
        // Fixed was not listed, so its state is gone and it reads as new, while Read stays not
        // new.
        again = report("Fixed");
        AppPreferences.getCrashReportData(mFirst, again);
        assertTrue(again.getIsNew());
        again = report("Read");
        AppPreferences.getCrashReportData(mFirst, again);
        assertFalse(again.getIsNew());
    }

    @Test
    void deletingADeveloperRemovesItsAppsAndReports() {
        AppPreferences.setCrashReportData(mFirst, report("Read"));
        // Deleting the developer also drops its apps' report state, so Read reads as new
        // afterwards.
        AppPreferences.deleteDeveloper(mDeveloper);
        assertTrue(AppPreferences.getDevelopers().isEmpty());
        assertTrue(AppPreferences.getAllApps().isEmpty());
        CrashReport again = report("Read");
        AppPreferences.getCrashReportData(mFirst, again);
        assertTrue(again.getIsNew());
    }
}
