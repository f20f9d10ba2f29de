/*
 * Tests the settings service singleton in isolation. Before and after each test, user.home points
 * at a temporary folder and the service's cached settings file and current settings are cleared by
 * reflection, so the next call resolves both afresh. The cases are a save-and-reload round trip, a
 * first load with no file, a malformed file, and a save whose folders cannot be created.
 */
package com.js.usongmanage.settings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

class SettingsServiceTest {
    @TempDir Path home;
    /**
     * The original user.home, put back after each test.
     */
    private String savedHome;

    @BeforeEach void isolate() throws Exception {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        reset();
    }

    @AfterEach void restore() throws Exception {
        System.setProperty("user.home", savedHome);
        // The profile property is also cleared after every test, so no later test sees a value set
        // during one.
        System.clearProperty("usongmanage.profile");
        reset();
    }

    /**
     * Nulls both cached fields on the singleton, so that the next call resolves the settings file
     * from the current user.home.
     */
    private static void reset() throws Exception {
        for (String name : new String[] {"settingsFile", "current"}) {
            Field field = SettingsService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(SettingsService.getInstance(), null);
        }
    }

    @Test void saveCreatesTheLibraryFoldersAndLoadReadsTheSettingsBack() throws Exception {
        SettingsService service = SettingsService.getInstance();
        // The full constructor, here with two devices, a custom playback and one fixed folder.
        ApplicationSettings edited = new ApplicationSettings(EnumSet.of(SupportedDevice.LP_16, SupportedDevice.UTRACK_X32),
                home.resolve("projects"), home.resolve("audio"), home.resolve("buffer"),
                new AudioPlayback("", 48_000, 1024, 3), Set.of(home.resolve("fixed")), true, false, true, true, "Studio A");
        // The future completes with the saved settings, and that same instance becomes current.
        assertEquals(edited, service.saveAsync(edited).get());
        assertSame(edited, service.getCurrent());
        // Saving creates the Stereo Songs folder inside the project library, as well as the audio
        // and buffer folders.
        assertTrue(Files.isDirectory(home.resolve("projects/Stereo Songs")));
        assertTrue(Files.isDirectory(home.resolve("audio")));
        assertTrue(Files.isDirectory(home.resolve("buffer")));

        // Clearing the cache forces load to read the file rather than return the value held in
        // memory.
        reset();
        service.load();
        assertEquals(edited, service.getCurrent());
    }

    @Test void withoutAFileLoadCreatesTheDefaultLibraryFolders() throws Exception {
        SettingsService service = SettingsService.getInstance();
        service.load();
        // load writes no settings file when none exists, but it still creates the default folders
        // under uSongManage in the home folder.
        assertFalse(Files.exists(service.getSettingsFile()));
        assertTrue(Files.isDirectory(home.resolve("uSongManage/Project Library/Stereo Songs")));
        assertTrue(Files.isDirectory(home.resolve("uSongManage/Audio File Library")));
        assertTrue(Files.isDirectory(home.resolve("uSongManage/Temp Export Buffer")));
    }

    @Test void anUnreadableFileKeepsTheDefaultsAndStaysUntouched() throws Exception {
        SettingsService service = SettingsService.getInstance();
        Path file = service.getSettingsFile();
        Files.createDirectories(file.getParent());
        // The JSON lacks its closing brace and names an unknown device.
        Files.writeString(file, "{\"devices\": [\"NO_SUCH_DEVICE\"]");
        assertThrows(IOException.class, service::load);
        // After the failed load, the current settings are still defaults with an absolute library
        // path, and the file is left as it was.
        assertTrue(service.getCurrent().projectLibrary().isAbsolute());
        assertEquals("{\"devices\": [\"NO_SUCH_DEVICE\"]", Files.readString(file));
    }

    @Test void aFailedSaveKeepsThePreviousSettings() throws Exception {
        SettingsService service = SettingsService.getInstance();
        ApplicationSettings before = service.getCurrent();
        // A plain file named blocked makes the project library folder impossible to create.
        Files.writeString(home.resolve("blocked"), "a file, not a folder");
        ApplicationSettings blocked = new ApplicationSettings(EnumSet.of(SupportedDevice.UTRACK24),
                home.resolve("blocked/projects"), home.resolve("audio"), home.resolve("buffer"));
        // The failure arrives through the future as an ExecutionException, and current keeps the
        // very instance it had before.
        assertThrows(ExecutionException.class, () -> service.saveAsync(blocked).get());
        assertSame(before, service.getCurrent());
    }
}
