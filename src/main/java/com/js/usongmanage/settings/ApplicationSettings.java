/*
 * Holds the validated, immutable application settings: library folders, playback setup, chosen
 * devices, fixed drives, MIDI handling flags and an instance name. Every shorter constructor fills
 * in one more default and delegates to the next, so all paths end in the compact constructor,
 * which checks and normalises each value. Instances are never changed in place; withSyncName
 * returns a copy with a new name that goes through the same checks.
 */
package com.js.usongmanage.settings;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public record ApplicationSettings(
        Set<SupportedDevice> devices,
        Path projectLibrary,
        Path audioFileLibrary,
        Path tempExportBuffer,
        AudioPlayback playback,
        Set<Path> fixedDrives,
        boolean fixLogicMidi,
        boolean ignoreMidiChannelPrefix,
        boolean ignoreEmptyMidiTracks,
        boolean includeVirtualPlaylistSupport,
        String syncName) {

    /**
     * Defaults the sync name to blank; like each shorter constructor here it only supplies
     * defaults, so the compact constructor still validates everything.
     */
    public ApplicationSettings(Set<SupportedDevice> devices, Path projectLibrary,
                               Path audioFileLibrary, Path tempExportBuffer,
                               AudioPlayback playback, Set<Path> fixedDrives,
                               boolean fixLogicMidi, boolean ignoreMidiChannelPrefix,
                               boolean ignoreEmptyMidiTracks,
                               boolean includeVirtualPlaylistSupport) {
        this(devices, projectLibrary, audioFileLibrary, tempExportBuffer,
                playback, fixedDrives, fixLogicMidi, ignoreMidiChannelPrefix,
                ignoreEmptyMidiTracks, includeVirtualPlaylistSupport, "");
    }

    public ApplicationSettings(Set<SupportedDevice> devices, Path projectLibrary,
                               Path audioFileLibrary, Path tempExportBuffer,
                               AudioPlayback playback, Set<Path> fixedDrives,
                               boolean fixLogicMidi, boolean ignoreMidiChannelPrefix,
                               boolean ignoreEmptyMidiTracks) {
        this(devices, projectLibrary, audioFileLibrary, tempExportBuffer,
                playback, fixedDrives, fixLogicMidi, ignoreMidiChannelPrefix,
                ignoreEmptyMidiTracks, false);
    }

    /**
     * Turns both MIDI ignore options on; the next shorter constructor then sets fixLogicMidi to
     * false.
     */
    public ApplicationSettings(Set<SupportedDevice> devices,
                               Path projectLibrary,
                               Path audioFileLibrary,
                               Path tempExportBuffer,
                               AudioPlayback playback,
                               Set<Path> fixedDrives,
                               boolean fixLogicMidi) {
        this(devices, projectLibrary, audioFileLibrary, tempExportBuffer,
                playback, fixedDrives, fixLogicMidi, true, true);
    }

    public ApplicationSettings(Set<SupportedDevice> devices,
                               Path projectLibrary,
                               Path audioFileLibrary,
                               Path tempExportBuffer,
                               AudioPlayback playback,
                               Set<Path> fixedDrives) {
        this(devices, projectLibrary, audioFileLibrary, tempExportBuffer,
                playback, fixedDrives, false);
    }

    public ApplicationSettings(Set<SupportedDevice> devices,
                               Path projectLibrary,
                               Path audioFileLibrary,
                               Path tempExportBuffer,
                               AudioPlayback playback) {
        this(devices, projectLibrary, audioFileLibrary, tempExportBuffer,
                playback, Set.of());
    }

    /**
     * Chains down to the canonical form with playback DEFAULT, no fixed drives, fixLogicMidi
     * false, both MIDI ignore flags true, virtual playlist support false and a blank sync name.
     */
    public ApplicationSettings(Set<SupportedDevice> devices,
                               Path projectLibrary,
                               Path audioFileLibrary,
                               Path tempExportBuffer) {
        this(devices, projectLibrary, audioFileLibrary, tempExportBuffer, AudioPlayback.DEFAULT);
    }

    /**
     * Runs for every construction path; a null devices, fixedDrives or library path fails with
     * NullPointerException, and because fixedDrives is checked before devices, a bad drive is
     * reported before an empty device set.
     */
    public ApplicationSettings {
        Objects.requireNonNull(playback);
        // The name is stripped before checking, so "  Stage A  " becomes "Stage A" and only the
        // stripped length counts against the 120 limit; a null name fails here.
        syncName = Objects.requireNonNull(syncName).strip();
        // ISO control characters include line breaks and tabs, which keeps the name on a single
        // line.
        if (syncName.length() > 120 || syncName.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException(
                    "Enter a Instance Name of up to 120 characters on one line.");
        // Each drive must be absolute and is normalised, so two spellings of one folder, such as
        // /mnt/a/../b and /mnt/b, collapse into one entry of the unmodifiable set.
        fixedDrives = fixedDrives.stream()
                .map(ApplicationSettings::absolute)
                .collect(Collectors.toUnmodifiableSet());
        // Set.copyOf takes an unmodifiable snapshot and rejects null elements, so later changes to
        // the caller's set cannot reach this record.
        devices = Set.copyOf(devices);
        if (devices.isEmpty()) {
            throw new IllegalArgumentException("Select at least one device.");
        }
        // Normalisation is purely textual: /music/./songs/.. becomes /music, and symbolic links
        // are not resolved.
        projectLibrary = absolute(projectLibrary);
        audioFileLibrary = absolute(audioFileLibrary);
        tempExportBuffer = absolute(tempExportBuffer);
    }

    /**
     * Only the name changes; the copy is validated again, so an overlong or multi-line name throws
     * instead of returning new settings.
     */
    public ApplicationSettings withSyncName(String name) {
        return new ApplicationSettings(devices, projectLibrary, audioFileLibrary,
                tempExportBuffer, playback, fixedDrives, fixLogicMidi,
                ignoreMidiChannelPrefix, ignoreEmptyMidiTracks,
                includeVirtualPlaylistSupport, name);
    }

    /**
     * Shared check for library paths and fixed drives: null gives a NullPointerException with the
     * library message, a relative path such as songs is rejected, and an absolute one is returned
     * in normal form.
     */
    private static Path absolute(Path path) {
        Objects.requireNonNull(path, "A library location is required.");
        if (!path.isAbsolute()) {
            throw new IllegalArgumentException("Please select an absolute folder path.");
        }
        return path.normalize();
    }
}
