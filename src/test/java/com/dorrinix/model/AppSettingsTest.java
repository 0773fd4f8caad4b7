/*
 * Checks the recent databases list kept on the shared settings instance, and clears that list
 * afterwards so no other test sees these entries.
 */
package com.dorrinix.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The recent databases list: newest first, no duplicates, at most 20.
 */
public class AppSettingsTest {
    @Test
    public void recentFilesNewestFirstWithoutDuplicatesAtMostTwenty() {
        AppSettings settings = AppSettings.getInstance();
        try {
            for (int i = 0; i < 25; i++) {
                settings.addRecentFile("/db/" + i);
            }
            // Adding /db/10 again moves it to the front: 10, then 24 down to 11, then 9 down to 5,
            // twenty in all, so /db/0 to /db/4 drop off.
            settings.addRecentFile("/db/10");
            assertEquals(20, settings.getRecentFileCount());
            assertEquals("/db/10", settings.getRecentFile(0));
            assertEquals("/db/24", settings.getRecentFile(1));
            assertEquals("/db/5", settings.getRecentFile(19));
        } finally {
            settings.clearRecentFiles();
        }
    }
}
