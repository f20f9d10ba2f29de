/*
 * Points VersionChecker at a local JSON file through its URL system property. A higher published
 * version on the build's channel must be reported with its download link, and an equal version
 * must not be. The property is cleared after each test, so the test without it expects the lookup
 * to fail with an IOException.
 */
package com.js.usongmanage;

import com.js.base.version.VersionChecker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The start-up update check as USongManage.checkForUpdate makes it, against a published-versions file. */
class UpdateCheckTest {
    @TempDir Path dir;

    @AfterEach void clear() {
        System.clearProperty(VersionChecker.URL_PROPERTY);
    }

    @Test void aNewerPublishedVersionIsReportedForTheBuildsChannel() throws Exception {
        String current = AppInfo.version();
        // A release build maps to a channel, while the development label maps to none and is never
        // checked.
        assertNotNull(VersionChecker.channelForVersion(current), "a release build is checked");
        assertNull(VersionChecker.channelForVersion("Development build"));
        Path published = dir.resolve("versions.json");
        Files.writeString(published, """
            {"usongmanage": {"stable": {"version": "99.0.0", "downloadUrl": "https://harborlane.example/download",
             "message": "Faster exports."}}}""");
        System.setProperty(VersionChecker.URL_PROPERTY, published.toUri().toString());
        VersionChecker.Result result = new VersionChecker().checkPublishedVersion("usongmanage", current);
        assertTrue(result.updateAvailable());
        assertEquals("99.0.0", result.latestVersion());
        assertEquals("https://harborlane.example/download", result.downloadUrl().toString());

        // The published version now equals the running one, so no update is reported.
        Files.writeString(published, "{\"usongmanage\": {\"stable\": {\"version\": \"" + current + "\"}}}");
        assertFalse(new VersionChecker().checkPublishedVersion("usongmanage", current).updateAvailable());
    }

    @Test void withoutAnUpdateServiceTheCheckFails() {
        assertThrows(IOException.class, () -> new VersionChecker().checkPublishedVersion("usongmanage", "1.0.0"));
    }
}
