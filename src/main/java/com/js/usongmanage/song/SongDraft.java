package com.js.usongmanage.song;

import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The in-memory edit session of a MultiTrack song. The window reads and writes the fields
 * directly and reports each edit through observeEdit(), which records a snapshot for undo and
 * redo. The device rules (rates, resolutions, channels per unit) live here.
 */
public final class SongDraft {
    /** One assigned channel by value, so that dirty checks ignore track object identity. */
    private record Slot(int channel, String file, int source, String name) {
    }

    private record State(String name, int sampleRate, int resolution, int syncUnits, String midiPath,
            List<Slot> channels) {
    }

    /** The names are kept apart because the window renames tracks in place. */
    private record Snapshot(State state, uToolSongProject.uToolProjectTrack[] channels) {
    }

    String name;
    int sampleRate;
    int resolution;
    int syncUnits;
    /** The linked MIDI file, or "" for none. */
    String midiPath;
    /** Indexed by 0-based output channel; null is an empty channel. */
    uToolSongProject.uToolProjectTrack[] channels;
    /** The project file, or null while the song is new. */
    Path file;
    final uToolSongProject project;
    final SupportedDevice device;
    /** The device's Multitrack Songs folder, for name checks. */
    final Path root;
    final Path directory;
    /** The file's bytes as last read or written, compared with the disk before saving. */
    byte[] originalBytes;
    private final List<Snapshot> history = new ArrayList<>();
    private int position;
    private State savedState;

    SongDraft(uToolSongProject project, SupportedDevice device, Path root, Path directory, Path file,
            byte[] originalBytes) {
        this.project = project;
        this.device = device;
        this.root = root;
        this.directory = directory;
        this.file = file;
        this.originalBytes = originalBytes;
        name = file == null ? "" : Objects.requireNonNullElse(project.getSongName(), "");
        sampleRate = file == null ? 48000 : project.getSamplingRate();
        resolution = file == null || device == SupportedDevice.UTRACK_X32 ? 24 : project.getResolution();
        syncUnits = device == SupportedDevice.UTRACK24 ? Math.max(1, project.getSyncUnits()) : 1;
        midiPath = Objects.requireNonNullElse(project.getMidiFileName(), "");
        int highest = project.getTracks().stream().mapToInt(track -> track.channel).max().orElse(-1);
        channels = new uToolSongProject.uToolProjectTrack[Math.max(channelLimit(), highest + 1)];
        for (var track : project.getTracks()) {
            if (track.channel >= 0) {
                channels[track.channel] = track;
            }
        }
        history.add(snapshot());
        savedState = state();
    }

    /** uTrack24 plays 88.2 and 96 kHz as well; the other devices 44.1 and 48 kHz. */
    public static List<Integer> rates(SupportedDevice device) {
        return device == SupportedDevice.UTRACK24 ? List.of(44100, 48000, 88200, 96000) : List.of(44100, 48000);
    }

    /** uTrack X32 songs are always 24-bit. */
    public static List<Integer> resolutions(SupportedDevice device) {
        return device == SupportedDevice.UTRACK_X32 ? List.of(24) : List.of(16, 24);
    }

    /** Channels of one unit at the rate: uTrack24 has 24, or 8 at 88.2 kHz and above. */
    public static int channelLimit(SupportedDevice device, int rate) {
        return switch (device) {
            case UTRACK24 -> rate >= 88200 ? 8 : 24;
            case LP_16, LR_16 -> 16;
            case UTRACK_X32 -> 32;
        };
    }

    /** A stereo file takes two channels. */
    public static int requiredChannels(List<WavFile.WavInformation> files) {
        return files.stream().mapToInt(file -> file.channels).sum();
    }

    public SupportedDevice device() {
        return device;
    }

    /** Stacked uTrack24 units add their channels after those of the unit before. */
    public int channelLimit() {
        return channelLimit(device, sampleRate) * syncUnits;
    }

    /** Refused while channels of the units to drop are assigned. */
    public boolean changeSyncUnits(int units) {
        if (units < 1 || (device != SupportedDevice.UTRACK24 && units != 1)
                || highestAssigned() >= units * channelLimit(device, sampleRate)) {
            return false;
        }
        syncUnits = units;
        resize();
        return true;
    }

    /**
     * Refused when channels above the new rate's limit are assigned or, with stacked units, when
     * the channels per unit change while anything is assigned (every channel would move to
     * another unit).
     */
    public boolean changeSampleRate(int rate) {
        int perUnit = channelLimit(device, rate);
        if ((syncUnits > 1 && perUnit != channelLimit(device, sampleRate) && highestAssigned() >= 0)
                || highestAssigned() >= perUnit * syncUnits) {
            return false;
        }
        sampleRate = rate;
        resize();
        return true;
    }

    /**
     * Fills the channels from `first` on, one per source channel of each file in order; a stereo
     * file takes two. The track is named after the file.
     */
    public void assign(int first, List<WavFile.WavInformation> files) {
        if (first < 0 || first + requiredChannels(files) > channelLimit()) {
            throw new IllegalArgumentException("These files do not fit in the available channels.");
        }
        int channel = first;
        for (var information : files) {
            for (int source = 0; source < information.channels; source++) {
                var track = project.newTrack();
                track.channel = channel;
                track.audioFileTrackIndex = source;
                track.audioFile = information;
                track.trackName = information.file.getName().replaceFirst("(?i)\\.wav$", "");
                track.setSamplingRate(Math.round(information.sampleRate));
                track.setValidationTimestamp(information.getFileTimeStamp());
                channels[channel++] = track;
            }
        }
    }

    /** Records the current state when it differs from the one undo would return to. */
    public void observeEdit() {
        if (state().equals(history.get(position).state())) {
            return;
        }
        history.subList(position + 1, history.size()).clear();
        history.add(snapshot());
        position++;
    }

    /** Steps back (undo) or forward (redo) through the recorded states. */
    public void replay(boolean backwards) {
        observeEdit();
        if (backwards ? !canUndo() : !canRedo()) {
            return;
        }
        position += backwards ? -1 : 1;
        Snapshot snapshot = history.get(position);
        State state = snapshot.state();
        name = state.name();
        sampleRate = state.sampleRate();
        resolution = state.resolution();
        syncUnits = state.syncUnits();
        midiPath = state.midiPath();
        channels = snapshot.channels().clone();
        for (Slot slot : state.channels()) {
            channels[slot.channel()].trackName = slot.name();
        }
    }

    public boolean canUndo() {
        return position > 0;
    }

    public boolean canRedo() {
        return position < history.size() - 1;
    }

    public boolean isNew() {
        return file == null;
    }

    /** Compared with the state of the last open or save. */
    public boolean isDirty() {
        return !savedState.equals(state());
    }

    public boolean needsSave() {
        return isNew() || isDirty();
    }

    /** After a save, the saved file and state become the baseline. */
    void saved(Path path, byte[] bytes) {
        file = path;
        originalBytes = bytes;
        savedState = state();
    }

    private int highestAssigned() {
        for (int channel = channels.length - 1; channel >= 0; channel--) {
            if (channels[channel] != null) {
                return channel;
            }
        }
        return -1;
    }

    private void resize() {
        channels = Arrays.copyOf(channels, Math.max(channelLimit(), highestAssigned() + 1));
    }

    private State state() {
        List<Slot> slots = new ArrayList<>();
        for (int channel = 0; channel < channels.length; channel++) {
            var track = channels[channel];
            if (track != null) {
                slots.add(new Slot(channel, track.audioFile == null ? "" : Objects.toString(track.audioFile.file, ""),
                        track.audioFileTrackIndex, track.trackName));
            }
        }
        return new State(name, sampleRate, resolution, syncUnits, midiPath, List.copyOf(slots));
    }

    private Snapshot snapshot() {
        return new Snapshot(state(), channels.clone());
    }
}
