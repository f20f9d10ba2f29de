/*
 * Turns a source folder, with one subfolder per song, into MultiTrack song projects in two steps:
 * scan checks each subfolder's channel-named WAV files and optional MIDI file, and save writes one
 * checked song. Each Song carries either its tracks, duration and MIDI timing or a joined error
 * message, so scan has to run before save: save refuses a Song with an error, and only replaces
 * the project that scan recorded as `existing`. The lookup in existing and the project writing in
 * save both hold the MapShortNames instance lock and call ProjectEditorSupport.mappings before
 * touching project metadata.
 */
package com.js.usongmanage.song;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Builds MultiTrack songs from a folder with one subfolder per song. The WAV files are named by
 * output channel: `01_Kick.wav` feeds channel 1, the stereo `03_04_Keys.wav` channels 3 and 4. A
 * MIDI file in the subfolder is linked to the song.
 */
public final class BatchSongImport {
    /**
     * Group 1 is the first channel, the optional group 2 the second channel of a stereo file,
     * group 3 the track name; "03_04_Keys.wav" gives "03", "04" and "Keys", while "1_Kick.wav"
     * fails because it has only one digit.
     */
    private static final Pattern WAV = Pattern.compile("(?i)(\\d{2})(?:_(\\d{2}))?_(.+)\\.wav");

    /** `trackLevel` in dB sets every track's level; null leaves the levels alone. */
    public record Options(SupportedDevice device, Path destination, int sampleRate, int resolution,
            boolean keepMixer, Integer trackLevel) {
    }

    /** `channel` is the 0-based first output channel, `count` 1 (mono) or 2 (stereo). */
    public record Track(int channel, int count, Path path, WavFile.WavInformation wav) {
    }

    /**
     * `existing` is the project of that name in the destination (an update), `error` why the song
     * cannot be imported; `midi` and `timing` are null without a MIDI file.
     */
    public record Song(String name, List<Track> tracks, double duration, Path midi, LogicMidi.Preview timing,
            Path existing, String error) {
    }

    /**
     * Supplies the project library, the MIDI correction switches and the name mappings.
     */
    private final ApplicationSettings settings;

    public BatchSongImport(ApplicationSettings settings) {
        this.settings = settings;
    }

    /** One song per subfolder, by name. */
    public List<Song> scan(Path source, Options options) throws Exception {
        List<Path> folders;
        try (Stream<Path> list = Files.list(source)) {
            // Sorting in lower case puts the songs in name order whatever their case.
            folders = list.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();
        }
        List<Song> songs = new ArrayList<>();
        for (Path folder : folders) {
            songs.add(song(folder, options));
        }
        return songs;
    }

    private Song song(Path folder, Options options) throws Exception {
        String name = folder.getFileName().toString();
        // Looked up before any check, so a song that fails still reports that it would update a
        // project.
        Path existing = existing(options.destination(), name);
        List<Track> tracks = new ArrayList<>();
        List<Path> midis = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // A bad name is collected rather than thrown, so the rest of the folder is still checked
        // and every problem is reported together.
        try {
            ProjectEditorSupport.validateName(name, "song");
        } catch (IOException exception) {
            errors.add(exception.getMessage());
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            // Sorted, so when two files claim the same channel, the later one in the sort is the
            // one reported as clashing.
            files = list.filter(Files::isRegularFile).sorted().toList();
        }
        // The limit is for one unit at the chosen rate: uTrack24 at 96000 Hz gives 8, so
        // 09_Bass.wav is rejected.
        int limit = SongDraft.channelLimit(options.device(), options.sampleRate());
        Map<Integer, Path> used = new HashMap<>();
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            String lower = fileName.toLowerCase(Locale.ROOT);
            // Files that are neither MIDI nor WAV are skipped without an error.
            if (lower.endsWith(".mid") || lower.endsWith(".midi")) {
                midis.add(file);
                continue;
            }
            if (!lower.endsWith(".wav")) {
                continue;
            }
            Matcher matcher = WAV.matcher(fileName);
            if (!matcher.matches()) {
                errors.add(fileName + ": name it by output channel, for example 01_Kick.wav.");
                continue;
            }
            int first = Integer.parseInt(matcher.group(1));
            int count = matcher.group(2) == null ? 1 : 2;
            var wav = new WavFile.WavInformation(file.toString());
            // The checks run in order and only the first failing one is reported for a file.
            if (!wav.isValid || !wav.isSupported || wav.frames == 0) {
                errors.add(fileName + ": not a supported, non-empty PCM WAV.");
            } else if (count == 2 && Integer.parseInt(matcher.group(2)) != first + 1) {
                errors.add(fileName + ": a stereo file needs two consecutive channels.");
            } else if (wav.channels != count) {
                errors.add(fileName + ": the name gives " + count + " channel(s), the file has " + wav.channels + ".");
            } else if (first < 1 || first + count - 1 > limit) {
                errors.add(fileName + ": channels run from 1 to " + limit + " on "
                        + options.device().getDisplayName() + " at this sample rate.");
            } else {
                // Channels become 0-based here. A clash adds an error but the track is still
                // added; the error alone is enough to block saving.
                for (int channel = first - 1; channel < first - 1 + count; channel++) {
                    Path other = used.putIfAbsent(channel, file);
                    if (other != null) {
                        errors.add(fileName + ": channel " + (channel + 1) + " is taken by " + other.getFileName() + ".");
                    }
                }
                tracks.add(new Track(first - 1, count, file, wav));
            }
        }
        // Added only when no other error already explains why there are no tracks.
        if (tracks.isEmpty() && errors.isEmpty()) {
            errors.add("No WAV files named by output channel.");
        }
        if (midis.size() > 1) {
            errors.add("More than one MIDI file.");
        }
        // With two or more MIDI files none is linked.
        Path midi = midis.size() == 1 ? midis.getFirst() : null;
        LogicMidi.Preview timing = null;
        if (midi != null) {
            try {
                timing = LogicMidi.inspect(midi.toString(), options.sampleRate(), settings);
            } catch (Exception exception) {
                // A MIDI file that cannot be read is unlinked, so a non-null `midi` always comes
                // with a non-null `timing`.
                errors.add("Could not read MIDI file: " + exception.getMessage());
                midi = null;
            }
        }
        // The longest WAV sets the duration, 0 without tracks; the MIDI duration can only lengthen
        // it.
        double duration = tracks.stream().mapToDouble(track -> track.wav().durationInSeconds).max().orElse(0);
        if (timing != null) {
            duration = Math.max(duration, timing.seconds());
        }
        // Sorted by first channel so that save creates the tracks in channel order.
        tracks.sort(Comparator.comparingInt(Track::channel));
        // A null error marks the song as importable; otherwise all messages are joined with
        // spaces.
        return new Song(name, List.copyOf(tracks), duration, midi, timing, existing,
                errors.isEmpty() ? null : String.join(" ", errors));
    }

    /** The project in the destination folder whose file or stored song name is `name`, or null. */
    private Path existing(Path destination, String name) throws Exception {
        // No destination folder yet means there is nothing to update.
        if (!Files.isDirectory(destination)) {
            return null;
        }
        // Both the file names and the stored song names go through nameKey, so matching follows
        // whatever that key treats as equal.
        String key = ProjectEditorSupport.nameKey(name);
        List<Path> projects;
        try (Stream<Path> list = Files.list(destination)) {
            projects = list.filter(path -> Files.isRegularFile(path)
                    && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".songprj")).sorted().toList();
        }
        // The file-name pass runs first, so no project has to be opened when a file name already
        // matches.
        for (Path project : projects) {
            String stem = project.getFileName().toString().replaceFirst("(?i)\\.songprj$", "");
            if (ProjectEditorSupport.nameKey(stem).equals(key)) {
                return project;
            }
        }
        // The second pass opens each project's metadata for its stored song name; a project that
        // cannot be read is skipped, not reported.
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            for (Path project : projects) {
                String stored;
                try {
                    stored = uToolSongProject.loadMetadata(project.toString(), settings.projectLibrary().toString())
                            .getSongName();
                } catch (Exception unreadable) {
                    continue;
                }
                if (stored != null && ProjectEditorSupport.nameKey(stored).equals(key)) {
                    return project;
                }
            }
        }
        return null;
    }

    /**
     * Writes `<destination>/<name>.songprj`, or replaces the project found as `existing` (keeping
     * its mixer settings and markers when asked), and applies a pending Logic MIDI
     * correction to the MIDI file.
     */
    public Path save(Song song, Options options) throws Exception {
        // The message is the joined list of scan errors.
        if (song.error() != null) {
            throw new IOException(song.error());
        }
        // The device's Multitrack Songs folder; checkDirectory checks the chosen destination
        // against it.
        Path root = ProjectLibraryLayout.devicePath(settings, options.device())
                .resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName());
        Path directory = options.destination();
        ProjectEditorSupport.checkDirectory(directory, root);
        // An update keeps the existing file's name even when it differs from the song name.
        Path destination = song.existing() != null ? song.existing() : directory.resolve(song.name() + ".songprj");
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            String library = settings.projectLibrary().toString();
            // Old mixer values and markers come back only when the file exists and keepMixer is
            // set; otherwise the new tracks keep their defaults.
            uToolSongProject previous = Files.exists(destination) && options.keepMixer()
                    ? uToolSongProject.loadMetadata(destination.toString(), library) : null;
            // The MIDI file is corrected in place before the project is written. needsCorrection
            // is false whenever the correction setting was off at scan.
            if (song.midi() != null && settings.fixLogicMidi() && song.timing().needsCorrection()) {
                LogicMidi.correct(song.midi().toString(), settings);
            }
            // The temp file sits in the destination folder, so the final move stays inside one folder.
            Path staged = Files.createTempFile(directory, ".usong-batch-", ".tmp");
            try {
                var project = new uToolSongProject(ProjectEditorSupport.baseDevice(options.device()),
                        staged.toString(), library);
                project.setSongName(song.name());
                project.setSongType("multitrack");
                project.setSamplingRate(options.sampleRate());
                project.setResolution(options.resolution());
                // Always a single unit, matching the one-unit channel limit used by scan.
                project.setSyncUnits(1);
                project.setDurationSeconds(song.duration());
                // An empty string stands for no MIDI file.
                project.setMidiFileName(song.midi() == null ? "" : song.midi().toString());
                for (Track source : song.tracks()) {
                    // A stereo file becomes two tracks on consecutive channels that share one
                    // audio file, with source indexes 0 and 1.
                    for (int index = 0; index < source.count(); index++) {
                        var track = project.newTrack();
                        track.channel = source.channel() + index;
                        track.audioFileTrackIndex = index;
                        track.audioFile = source.wav();
                        // The name is group 3 of the file name, for example "Keys" from
                        // 03_04_Keys.wav.
                        track.trackName = WAV.matcher(source.path().getFileName().toString())
                                .replaceFirst("$3");
                        track.setSamplingRate(Math.round(source.wav().sampleRate));
                        track.setValidationTimestamp(source.wav().getFileTimeStamp());
                        if (previous != null) {
                            // Level, pan and mute come from the first old track on the same
                            // channel, so they follow the channel, not the file.
                            previous.getTracks().stream().filter(old -> old.channel == track.channel).findFirst()
                                    .ifPresent(old -> {
                                        track.level = old.level;
                                        track.pan = old.pan;
                                        track.mute = old.mute;
                                    });
                        }
                        // A set trackLevel overrides even a level kept from the old project.
                        if (options.trackLevel() != null) {
                            track.level = options.trackLevel();
                        }
                        project.addTrack(track);
                    }
                }
                if (previous != null) {
                    // Markers are carried over only when the old project was loaded.
                    project.setMarkers(previous.getMarkers());
                }
                project.save();
                // Only a song scanned as an update replaces a file; a new one fails if the name is taken.
                return song.existing() != null
                        ? Files.move(staged, destination, StandardCopyOption.REPLACE_EXISTING)
                        : Files.move(staged, destination);
            } finally {
                // After a successful move the staged file no longer exists, so this only removes
                // it when writing or moving failed.
                Files.deleteIfExists(staged);
            }
        }
    }
}
