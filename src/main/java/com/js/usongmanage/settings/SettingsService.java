/*
 * Keeps one process-wide settings instance whose file path and active settings are both worked out
 * lazily and cached in volatile fields. getCurrent hands out the defaults until load replaces them
 * from the file or saveAsync stores new ones. saveAsync creates folders and writes on a virtual
 * thread, and only switches the active settings after the file move succeeds. toJson and fromJson
 * translate between the settings record and the file format, and they are the only code that knows
 * the JSON keys.
 */
package com.js.usongmanage.settings;

import com.js.usongmanage.library.ProjectLibraryLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the active settings and keeps them in one JSON file per profile under
 * {@code <user.home>/.usongmanage/}: {@code settings.json}, or {@code settings-<profile>.json}
 * when the system property {@code usongmanage.profile} names a profile. The defaults are active
 * until a file has been loaded; a file that cannot be read leaves them active and the file untouched.
 */
public final class SettingsService {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final SettingsService INSTANCE = new SettingsService();

    /**
     * Volatile so that a value set on the save thread is seen by UI threads. The lazy checks below
     * are not synchronized, so two racing callers may each compute a value, and the last write
     * wins.
     */
    private volatile Path settingsFile;
    private volatile ApplicationSettings current;

    private SettingsService() {
    }

    public static SettingsService getInstance() { return INSTANCE; }

    public Path getSettingsFile() {
        Path file = settingsFile;
        if (file == null) {
            // The property is stripped, so " live " gives settings-live.json, and a blank or unset
            // property gives settings.json.
            String profile = System.getProperty("usongmanage.profile", "").strip();
            String name = profile.isEmpty() ? "settings.json" : "settings-" + profile + ".json";
            file = Path.of(System.getProperty("user.home"), ".usongmanage", name).toAbsolutePath();
            settingsFile = file;
        }
        return file;
    }

    public ApplicationSettings getCurrent() {
        ApplicationSettings settings = current;
        if (settings == null) {
            settings = defaults();
            current = settings;
        }
        return settings;
    }

    /**
     * A missing file keeps the defaults and creates their library folders, as a save would; an
     * unreadable or invalid one keeps them and throws.
     */
    public void load() throws IOException {
        Path file = getSettingsFile();
        // With no file, nothing is read and current stays whatever getCurrent holds, usually the
        // defaults.
        if (!Files.exists(file)) {
            createLibraryFolders(getCurrent());
            return;
        }
        try {
            // current is assigned only after fromJson returns. A missing required key or wrong
            // value type throws JSONException, and an unknown device name or bad path throws
            // IllegalArgumentException, so parsing failures never leave partial settings active.
            // Read errors from Files.readString propagate as plain IOExceptions.
            current = fromJson(new JSONObject(Files.readString(file, StandardCharsets.UTF_8)));
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            // Makes sure the defaults are in place before reporting the failure, so callers still
            // get usable settings.
            getCurrent();
            throw new IOException("Invalid settings file: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the library folders, writes the file, and only then makes the settings current.
     */
    public CompletableFuture<ApplicationSettings> saveAsync(ApplicationSettings settings) {
        // Each save starts its own virtual thread. An IOException completes the future
        // exceptionally, wrapped in UncheckedIOException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                createLibraryFolders(settings);
                Path file = getSettingsFile();
                Files.createDirectories(file.getParent());
                // The temporary file sits in the same folder as the target, so the move is a
                // rename within one file system.
                Path temp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(temp, toJson(settings).toString(2), StandardCharsets.UTF_8);
                try {
                    // When the file system rejects an atomic move, a plain replacing move is used
                    // instead.
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
                // Set last, so a save that fails at any earlier step leaves the previous settings
                // active.
                current = settings;
                return settings;
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }, task -> Thread.ofVirtual().start(task));
    }

    private static void createLibraryFolders(ApplicationSettings settings) throws IOException {
        ProjectLibraryLayout.ensureDirectories(settings);
        Files.createDirectories(settings.audioFileLibrary());
        Files.createDirectories(settings.tempExportBuffer());
    }

    /** A profile's defaults use a library of its own, so two instances can run side by side. */
    private static ApplicationSettings defaults() {
        String profile = System.getProperty("usongmanage.profile", "").strip();
        // For example, profile "live" gives <user.home>/uSongManage-live/Project Library, keeping
        // it apart from the default instance's folders.
        Path base = Path.of(System.getProperty("user.home"), profile.isEmpty() ? "uSongManage" : "uSongManage-" + profile)
                .toAbsolutePath();
        return new ApplicationSettings(EnumSet.of(SupportedDevice.UTRACK24), base.resolve("Project Library"),
                base.resolve("Audio File Library"), base.resolve("Temp Export Buffer"));
    }

    static JSONObject toJson(ApplicationSettings settings) {
        JSONObject json = new JSONObject();
        JSONArray devices = new JSONArray();
        // Walking the enum constants rather than the set writes the devices in declaration order,
        // so the same settings always give the same file.
        for (SupportedDevice device : SupportedDevice.values()) {
            if (settings.devices().contains(device)) devices.put(device.name());
        }
        json.put("devices", devices);
        json.put("projectLibrary", settings.projectLibrary().toString());
        json.put("audioFileLibrary", settings.audioFileLibrary().toString());
        json.put("tempExportBuffer", settings.tempExportBuffer().toString());
        AudioPlayback playback = settings.playback();
        json.put("playback", new JSONObject()
                .put("output", playback.output())
                .put("sampleRate", playback.sampleRate())
                .put("bufferFrames", playback.bufferFrames())
                .put("stereoFirstOutput", playback.stereoFirstOutput()));
        JSONArray fixed = new JSONArray();
        // Sorted for the same reason: the file content does not depend on the set's iteration
        // order.
        settings.fixedDrives().stream().map(Path::toString).sorted().forEach(fixed::put);
        json.put("fixedDrives", fixed);
        json.put("fixLogicMidi", settings.fixLogicMidi());
        json.put("ignoreMidiChannelPrefix", settings.ignoreMidiChannelPrefix());
        json.put("ignoreEmptyMidiTracks", settings.ignoreEmptyMidiTracks());
        json.put("includeVirtualPlaylistSupport", settings.includeVirtualPlaylistSupport());
        json.put("syncName", settings.syncName());
        return json;
    }

    /**
     * The devices array and the three folder strings are required, and getJSONArray or getString
     * throws JSONException when one is missing.
     */
    static ApplicationSettings fromJson(JSONObject json) {
        Set<SupportedDevice> devices = EnumSet.noneOf(SupportedDevice.class);
        JSONArray deviceNames = json.getJSONArray("devices");
        for (int i = 0; i < deviceNames.length(); i++) {
            devices.add(SupportedDevice.valueOf(deviceNames.getString(i)));
        }
        JSONObject playback = json.optJSONObject("playback");
        // A missing playback object gives AudioPlayback.DEFAULT; a partial one fills each absent
        // key separately: output "", sampleRate 0, bufferFrames from DEFAULT, stereoFirstOutput 1.
        AudioPlayback audio = playback == null ? AudioPlayback.DEFAULT : new AudioPlayback(
                playback.optString("output", ""), playback.optInt("sampleRate", 0),
                playback.optInt("bufferFrames", AudioPlayback.DEFAULT.bufferFrames()),
                playback.optInt("stereoFirstOutput", 1));
        Set<Path> fixedDrives = new LinkedHashSet<>();
        JSONArray fixed = json.optJSONArray("fixedDrives");
        if (fixed != null) {
            for (int i = 0; i < fixed.length(); i++) fixedDrives.add(Path.of(fixed.getString(i)));
        }
        // Missing flags take the defaults of ApplicationSettings' shorter constructors.
        return new ApplicationSettings(devices, Path.of(json.getString("projectLibrary")),
                Path.of(json.getString("audioFileLibrary")), Path.of(json.getString("tempExportBuffer")),
                audio, fixedDrives, json.optBoolean("fixLogicMidi", false),
                json.optBoolean("ignoreMidiChannelPrefix", true), json.optBoolean("ignoreEmptyMidiTracks", true),
                json.optBoolean("includeVirtualPlaylistSupport", false), json.optString("syncName", ""));
    }
}
