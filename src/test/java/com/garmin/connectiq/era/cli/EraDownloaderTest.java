/*
 * Checks that parseOptions accepts arguments that give an app id, and refuses both empty arguments
 * and arguments that also ask for help.
 */
package com.garmin.connectiq.era.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EraDownloaderTest {
    @Test
    void anAppIdIsRequired() {
        assertTrue(new EraDownloader().parseOptions(new String[] {"-a", "app"}));
        assertFalse(new EraDownloader().parseOptions(new String[0]));
        assertFalse(new EraDownloader().parseOptions(new String[] {"-a", "app", "-h"}));
    }
}
