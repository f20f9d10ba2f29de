/*
 * Defines the folder layout of the project library on disk. Each supported device gets a top-level
 * directory holding its category folders, and a single Stereo Songs folder sits directly under the
 * library root for all devices. Every path is resolved from the library root in the settings.
 * ensureDirectories creates folders only for devices that are both listed by devices() and enabled
 * in the settings.
 */
package com.js.usongmanage.library;

import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Canonical folder groups and file extensions used by the Project Library. */
public final class ProjectLibraryLayout {
    private ProjectLibraryLayout() {}

    /**
     * Several categories share an extension, so a project file's kind is decided by the folder it
     * is found in, not by its extension alone.
     */
    public enum Category {
        MULTITRACK_SONGS("Multitrack Songs", ".songprj"),
        PLAYLISTS("Playlists", ".playlistprj"),
        MULTITRACK_PLAYLISTS("Multitrack Playlists", ".playlistprj"),
        STEREO_SONGS("Stereo Songs", ".songprj"),
        STEREO_PLAYLISTS("Stereo Playlists", ".playlistprj");

        private final String folderName;
        private final String extension;

        Category(String folderName, String extension) {
            this.folderName = folderName;
            this.extension = extension;
        }

        public String folderName() { return folderName; }
        public String extension() { return extension; }
    }

    /** Devices with an editable Project Library location. */
    public static List<SupportedDevice> devices() {
        // LR_16 is left out, so it gets no library folders even though directoryName accepts it.
        return List.of(SupportedDevice.UTRACK24, SupportedDevice.LP_16, SupportedDevice.UTRACK_X32);
    }

    /** Top-level directory name for a device. */
    public static String directoryName(SupportedDevice device) {
        return switch (device) {
            case UTRACK24 -> "uTrack24";
            case LP_16 -> "LP16";
            case LR_16 -> "LR16";
            case UTRACK_X32 -> "uTrackX32";
        };
    }

    public static List<Category> categories(SupportedDevice device) {
        // LP_16 gets separate multitrack and stereo playlist folders, and every other device gets
        // a single Playlists folder. Stereo Songs never appears here because it lives under the
        // library root instead.
        return device == SupportedDevice.LP_16
                ? List.of(Category.MULTITRACK_SONGS, Category.MULTITRACK_PLAYLISTS, Category.STEREO_PLAYLISTS)
                : List.of(Category.MULTITRACK_SONGS, Category.PLAYLISTS);
    }

    public static Path devicePath(ApplicationSettings settings, SupportedDevice device) {
        return settings.projectLibrary().resolve(directoryName(device));
    }

    /** Stereo Songs are project-library wide and are independent of playlist target devices. */
    public static Path stereoSongsPath(ApplicationSettings settings) {
        return settings.projectLibrary().resolve(Category.STEREO_SONGS.folderName());
    }

    public static void ensureDirectories(ApplicationSettings settings) throws IOException {
        // The Stereo Songs folder is created even when no device is enabled. createDirectories
        // does nothing for folders that already exist, so repeated calls are harmless.
        Files.createDirectories(stereoSongsPath(settings));
        for (SupportedDevice device : devices()) {
            if (settings.devices().contains(device)) ensureDeviceDirectories(settings, device);
        }
    }

    public static void ensureDeviceDirectories(ApplicationSettings settings, SupportedDevice device) throws IOException {
        // A disabled device returns without touching the disk, so direct callers cannot create
        // folders for a device the user has turned off.
        if (!settings.devices().contains(device)) return;
        for (Category category : categories(device)) {
            Files.createDirectories(devicePath(settings, device).resolve(category.folderName()));
        }
    }
}
