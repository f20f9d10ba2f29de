package com.js.usongmanage.midi;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/// Local MIDI inspection helpers.
///
/// This class owns multi-project track-name search plus event decoding, providing a single
/// implementation for library scans and single MIDI inspection.
public final class MidiInspection {
    /// Meta event type used by the Standard MIDI File format for track names.
    private static final int TRACK_NAME = 0x03;
    /// Meta event type used by the Standard MIDI File format for tempo changes.
    private static final int TEMPO = 0x51;

    /// One matching project or standalone MIDI file.
    ///
    /// @param song display name of the matching project or standalone MIDI
    /// @param project project file relative to the library, or `null` for a standalone file
    /// @param midi fully resolved MIDI file path
    /// @param tracks exact track names that matched the search criteria
    record Match(String song, Path project, Path midi, List<String> tracks) {
    }

    /// Full result returned by [#search].
    ///
    /// @param matches projects with matching track names
    /// @param errors non-fatal per-project or per-file failures
    /// @param filesScanned unique MIDI files opened, including standalone files under the library
    record SearchResult(List<Match> matches, List<String> errors, int filesScanned) {
    }

    /**
     * microseconds is the absolute time at the anchor's tick. microsecondsPerBeat is the tempo in
     * effect from that tick onward.
     */
    public record Tempo(double microseconds, int microsecondsPerBeat) {
    }

    /// Prevents instantiation of this stateless utility container.
    private MidiInspection() {
    }

    /// Query behavior for MIDI track names.
    enum MatchMode {
        /// Finds the query anywhere in the track name.
        CONTAINS("Contains text"),
        /// Finds the query when it is not adjacent to another letter, number, or underscore.
        WHOLE_WORD("Whole word"),
        /// Finds only track names whose complete text equals the query.
        EXACT_NAME("Entire track name");

        /// User-facing text for this mode.
        private final String label;

        MatchMode(String label) {
            this.label = label;
        }

        /// Returns the user-facing label instead of the enum constant name.
        ///
        /// @return the user-facing mode label
        @Override
        public String toString() {
            return label;
        }

        /// Creates a case-insensitive predicate for this mode.
        ///
        /// @param query text supplied by the user
        /// @return a stateless case-insensitive predicate
        Predicate<String> matcher(String query) {
            // Both the query and each name are lowercased with the root locale, so matching does
            // not depend on the default locale. An empty query makes CONTAINS match every name.
            String keyword = query.strip().toLowerCase(Locale.ROOT);
            return switch (this) {
                case CONTAINS -> name -> name.toLowerCase(Locale.ROOT).contains(keyword);
                case WHOLE_WORD -> {
                    // Letters, combining marks and digits from any script count as word
                    // characters, not only ASCII.
                    String word = "[\\p{L}\\p{M}\\p{N}_]";
                    // The query is quoted so regex characters in it match literally. Lookarounds
                    // are used instead of \b so boundaries still hold when the query starts or
                    // ends with punctuation.
                    Pattern pattern = Pattern.compile("(?<!" + word + ")" + Pattern.quote(keyword)
                            + "(?!" + word + ")");
                    yield name -> pattern.matcher(name.toLowerCase(Locale.ROOT)).find();
                }
                case EXACT_NAME -> name -> name.toLowerCase(Locale.ROOT).equals(keyword);
            };
        }
    }

    /// Finds matching track names in the MIDI files of the configured project library.
    ///
    /// Standalone MIDI files are included in the traversal. A linked MIDI file is parsed once,
    /// even when several projects refer to it.
    ///
    /// @param settings current application settings
    /// @param query track name, or fragment for [MatchMode#CONTAINS]
    /// @param mode requested matching behavior
    /// @return grouped matches, non-fatal errors, and the number of unique files inspected
    /// @throws Exception when the library cannot be traversed or the search is cancelled
    static SearchResult search(ApplicationSettings settings, String query, MatchMode mode) throws Exception {
        Predicate<String> matchesQuery = mode.matcher(query);
        ArrayList<Match> results = new ArrayList<>();
        ArrayList<String> errors = new ArrayList<>();
        HashMap<Path, List<String>> inspected = new HashMap<>();
        // attempted holds every file whose parse was tried, failed ones included. inspected holds
        // only successful parses, so filesScanned counts successfully read files.
        LinkedHashSet<Path> attempted = new LinkedHashSet<>();
        Path root = settings.projectLibrary();
        List<Path> libraryFiles;
        try (Stream<Path> files = Files.walk(root)) {
            libraryFiles = files
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> {
                        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.endsWith(".songprj")
                                || name.endsWith(".mid") || name.endsWith(".midi");
                    })
                    .sorted()
                    .toList();
        }
        ArrayList<Path> standalone = new ArrayList<>();
        for (Path project : libraryFiles) {
            checkInterrupted();
            // Standalone MIDI files are deferred until every project is processed. A file linked
            // by a project is then reported under that project and skipped below.
            if (!project.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".songprj")) {
                standalone.add(project);
                continue;
            }
            try {
                uToolSongProject song;
                // The mapping setup and metadata load run under one lock on the shared instance.
                // Other code locking the same instance cannot interleave between the two calls.
                synchronized (MapShortNames.getInstance()) {
                    ProjectEditorSupport.mappings(settings);
                    song = uToolSongProject.loadMetadata(project.toString(), root.toString());
                }
                if (song.getMidiFileName().isBlank()) {
                    continue;
                }
                // A relative name resolves against the process working directory. The match
                // reports this normalized path, not the real path used as the cache key.
                Path linked = Path.of(song.getMidiFileName()).toAbsolutePath().normalize();
                // toRealPath resolves links and throws for a missing file, which becomes a
                // per-project error. The real path is the cache key, so different spellings of one
                // file share one parse.
                List<String> matches = findMatches(linked.toRealPath(), matchesQuery, inspected, attempted);
                if (!matches.isEmpty()) {
                    results.add(new Match(song.getSongName(), root.relativize(project), linked, matches));
                }
            } catch (InterruptedIOException cancelled) {
                throw cancelled;
            } catch (Exception error) {
                // A null exception message appears as the text "null".
                errors.add(root.relativize(project) + " \u00b7 " + error.getMessage());
            }
        }
        for (Path midi : standalone) {
            checkInterrupted();
            try {
                Path file = midi.toRealPath();
                // This skips files already reached through a project, whether they matched, had no
                // matches or failed to parse.
                if (attempted.contains(file)) {
                    continue;
                }
                List<String> matches = findMatches(file, matchesQuery, inspected, attempted);
                if (!matches.isEmpty()) {
                    // A standalone match has no project and reports the walked path, not the
                    // resolved real path.
                    results.add(new Match(midi.getFileName().toString(), null, midi, matches));
                }
            } catch (InterruptedIOException cancelled) {
                throw cancelled;
            } catch (Exception error) {
                errors.add(root.relativize(midi) + " \u00b7 " + error.getMessage());
            }
        }
        return new SearchResult(List.copyOf(results), List.copyOf(errors), inspected.size());
    }

    /// Consults the match cache, parsing `file` only the first time it is encountered.
    ///
    /// @param file normalized real path to a MIDI file
    /// @param matchesQuery predicate for this search session
    /// @param inspected cached track names per MIDI file
    /// @param attempted files already parsed, including those that failed
    /// @return matching track names in track order
    /// @throws Exception when parsing fails on the first attempt
    private static List<String> findMatches(Path file, Predicate<String> matchesQuery,
                                            Map<Path, List<String>> inspected,
                                            Set<Path> attempted) throws Exception {
        // The file is added to attempted before parsing. If trackNames throws, the file stays out
        // of inspected, so later projects linking it get an empty list and the error is reported
        // only once, for the first project.
        if (attempted.add(file)) {
            inspected.put(file, trackNames(file).stream().filter(matchesQuery).toList());
        }
        return inspected.getOrDefault(file, List.of());
    }

    /// Extracts distinct track-name meta messages in first-seen order.
    ///
    /// @param path MIDI file path
    /// @return immutable unique track-name list
    /// @throws Exception when Java cannot read the MIDI file
    public static List<String> trackNames(Path path) throws Exception {
        // Identical names across tracks collapse to one, keeping first-seen order. Comparison
        // happens after text() cleanup, so names that differ only in control characters or edge
        // whitespace also collapse.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Track track : MidiSystem.getSequence(path.toFile()).getTracks()) {
            checkInterrupted();
            for (int index = 0; index < track.size(); index++) {
                // Interruption is checked every 1024 events, starting at event 0, to bound the
                // cost of cancellation checks on long tracks.
                if ((index & 1023) == 0) {
                    checkInterrupted();
                }
                if (track.get(index).getMessage() instanceof MetaMessage meta
                        && meta.getType() == TRACK_NAME) {
                    names.add(text(meta.getData()));
                }
            }
        }
        return List.copyOf(names);
    }

    /// Event categories selectable as a report filter.
    enum EventKind {
        /// Marker meta events.
        MARKERS("Markers"),
        /// Tempo meta events.
        TEMPO("Tempo"),
        /// Note-on and note-off channel messages.
        NOTES("Notes"),
        /// All remaining MIDI events.
        OTHER("Other events");

        /// User-facing label for this category.
        final String label;

        EventKind(String label) {
            this.label = label;
        }

        /// Classifies a MIDI message into one user-facing report-filter group.
        ///
        /// @param message decoded MIDI message
        /// @return the report-filter category for the message
        static EventKind of(MidiMessage message) {
            if (message instanceof MetaMessage meta) {
                if (meta.getType() == 0x06) {
                    return MARKERS;
                }
                if (meta.getType() == MidiInspection.TEMPO) {
                    return TEMPO;
                }
            }
            if (message instanceof ShortMessage event && (event.getCommand() == ShortMessage.NOTE_ON
                    || event.getCommand() == ShortMessage.NOTE_OFF)) {
                return NOTES;
            }
            return OTHER;
        }
    }

    /// Parsed form of a MIDI file that can be re-rendered cheaply after a report-filter change.
    ///
    /// @param format MIDI file type, as reported by `MidiFileFormat.getType()`
    /// @param sequence parsed sequence retained in memory for later re-rendering
    record MidiText(int format, Sequence sequence) {
        /// Renders retained event categories to a readable report.
        ///
        /// The time prefix uses the tempo map for tick-based files and the SMPTE frame rate
        /// for time-based files.
        ///
        /// @param kinds event categories to include in the track sections
        /// @return formatted decoded events of the selected categories
        /// @throws InterruptedIOException when cooperative cancellation stops rendering
        String render(Set<EventKind> kinds) throws InterruptedIOException {
            return MidiInspection.renderText(format, sequence, kinds);
        }
    }

    /// Reads and retains a MIDI file's metadata and sequence for fast re-rendering.
    ///
    /// @param path MIDI file path
    /// @return parsed sequence and its file-format type
    /// @throws Exception when Java cannot read the MIDI file
    static MidiText midiText(Path path) throws Exception {
        // The file is opened twice: once for its format type and once for the full sequence.
        return new MidiText(MidiSystem.getMidiFileFormat(path.toFile()).getType(),
                MidiSystem.getSequence(path.toFile()));
    }

    /// Renders every MIDI event as a readable multiline report.
    ///
    /// Tempo changes are interpreted for tick-based files before conversion.
    ///
    /// @param path MIDI file path
    /// @return formatted decoded events
    /// @throws Exception when Java cannot read the MIDI file
    static String asText(Path path) throws Exception {
        return midiText(path).render(EnumSet.allOf(EventKind.class));
    }

    /// Renders one fully parsed sequence to the readable report format.
    ///
    /// A summary line identifies the file type, track count, timing resolution, and total length. Each
    /// track with selected events is introduced by its first track-name meta event; events are then
    /// listed as elapsed time and tick, meta type or status byte, channel when applicable, and decoded
    /// meaning.
    ///
    /// @param format MIDI file type
    /// @param sequence parsed MIDI sequence to render
    /// @param kinds selected event categories
    /// @return formatted report
    /// @throws InterruptedIOException when the user cancels while a large file is being rendered
    private static String renderText(int format, Sequence sequence, Set<EventKind> kinds) throws InterruptedIOException {
        Track[] tracks = sequence.getTracks();
        NavigableMap<Long, Tempo> tempos = tempos(sequence);
        String division = sequence.getDivisionType() == Sequence.PPQ ? sequence.getResolution() + " ticks per quarter note"
                : sequence.getDivisionType() + " fps \u00b7 " + sequence.getResolution() + " ticks per frame";
        StringBuilder output = new StringBuilder();
        output.append("Format ").append(format)
                .append("  |  ").append(tracks.length).append(" tracks")
                .append("  |  ").append(division)
                .append("  |  ").append(time(sequence.getMicrosecondLength()))
                .append('\n');
        StringBuilder row = new StringBuilder();
        try (Formatter columns = new Formatter(row, Locale.ROOT)) {
            for (int number = 0; number < tracks.length; number++) {
                checkInterrupted();
                Track track = tracks[number];
                // Only the first track-name event names the section. Without one, the header shows
                // just the track number.
                String name = "";
                for (int index = 0; index < track.size(); index++) {
                    if (track.get(index).getMessage() instanceof MetaMessage meta
                            && meta.getType() == TRACK_NAME) {
                        name = text(meta.getData());
                        break;
                    }
                }
                // A track with no events in the selected categories gets no header at all.
                boolean hasMatches = false;
                for (int index = 0; index < track.size(); index++) {
                    if ((index & 1023) == 0) checkInterrupted();
                    MidiEvent event = track.get(index);
                    MidiMessage message = event.getMessage();
                    if (!kinds.contains(EventKind.of(message))) {
                        continue;
                    }
                    if (!hasMatches) {
                        hasMatches = true;
                        output.append("\nTrack ").append(number + 1);
                        if (!name.isBlank()) {
                            output.append(" \u00b7 ").append(name);
                        }
                        output.append('\n')
                                .append("      Time         Tick  Code  Ch  Event\n");
                    }
                    // Meta events show their meta type. Other messages show the full status byte,
                    // including the channel nibble.
                    int code = message instanceof MetaMessage meta
                            ? meta.getType() : message.getStatus();
                    // Only channel messages (status below 0xF0) show a channel, numbered from 1.
                    // System messages leave the column blank.
                    String channel = message instanceof ShortMessage shortMessage && code < 0xF0
                            ? Integer.toString(shortMessage.getChannel() + 1) : "";
                    // One builder and formatter are reused for every row, so the builder must be
                    // cleared first.
                    row.setLength(0);
                    columns.format("%10s  %11d  %02X %3s   ",
                            time(microseconds(sequence, tempos, event.getTick())), event.getTick(), code, channel);
                    output.append(row).append(describe(message)).append('\n');
                }
            }
        }
        return output.toString();
    }

    /// Builds an absolute-time map from tick-based tempo meta events.
    ///
    /// Files with SMPTE timing already contain their time base, so the resulting map is empty.
    ///
    /// @param sequence parsed MIDI sequence
    /// @return tempo anchors keyed by starting tick
    public static NavigableMap<Long, Tempo> tempos(Sequence sequence) {
        TreeMap<Long, Tempo> values = new TreeMap<>();
        // For SMPTE files the map stays empty; microseconds() uses the frame rate instead.
        if (sequence.getDivisionType() != Sequence.PPQ) {
            return values;
        }
        TreeMap<Long, Integer> changes = new TreeMap<>();
        // The default 500,000 microseconds per quarter note (120 BPM) is anchored at tick 0. For
        // any non-negative tick, floorEntry in microseconds() then always finds an entry.
        changes.put(0L, 500_000);
        Track[] tracks = sequence.getTracks();
        if (tracks.length == 0) {
            return values;
        }
        // Only the first track is scanned for tempo. Tempo events in other tracks are still
        // rendered but never change the time column.
        Track tempoTrack = tracks[0];
        for (int index = 0; index < tempoTrack.size(); index++) {
            MidiEvent event = tempoTrack.get(index);
            if (event.getMessage() instanceof MetaMessage meta && meta.getType() == TEMPO
                    && meta.getData().length == 3) {
                int tempo = tempoValue(meta.getData());
                if (tempo > 0) {
                    changes.put(event.getTick(), tempo);
                }
            }
        }
        double elapsed = 0.0;
        long previousTick = 0;
        int previousTempo = 500_000;
        for (Map.Entry<Long, Integer> change : changes.entrySet()) {
            // Elapsed time is summed in double so tick times tempo cannot overflow a long. With
            // resolution 480 and 500,000 at tick 0, a change at tick 960 starts at 960 * 500,000 /
            // 480 = 1,000,000 microseconds.
            elapsed += (double) (change.getKey() - previousTick) * previousTempo
                    / sequence.getResolution();
            values.put(change.getKey(), new Tempo(elapsed, change.getValue()));
            previousTick = change.getKey();
            previousTempo = change.getValue();
        }
        return values;
    }

    /// Converts an event's tick to microseconds using the active PPQ tempo or SMPTE base.
    ///
    /// @param sequence parsed MIDI sequence
    /// @param tempos precomputed tick-to-time anchors
    /// @param tick event tick position
    /// @return elapsed playback time in microseconds
    public static long microseconds(Sequence sequence, NavigableMap<Long, Tempo> tempos, long tick) {
        if (sequence.getDivisionType() != Sequence.PPQ) {
            // For SMPTE timing, frames per second times ticks per frame gives ticks per second. At
            // 25 fps and 40 ticks per frame, tick 500 is 500 * 1,000,000 / 1000 = 500,000
            // microseconds.
            return (long) (tick * 1_000_000.0 / (sequence.getDivisionType() * sequence.getResolution()));
        }
        // The anchor is the latest tempo change at or before this tick.
        Map.Entry<Long, Tempo> tempo = tempos.floorEntry(tick);
        return (long) (tempo.getValue().microseconds()
                + (double) (tick - tempo.getKey()) * tempo.getValue().microsecondsPerBeat()
                / sequence.getResolution());
    }

    /// Reads a 24-bit tempo payload from a set-tempo meta message.
    ///
    /// @param bytes exactly three data bytes
    /// @return microseconds per quarter note
    private static int tempoValue(byte[] bytes) {
        // This is a big-endian 24-bit value. Bytes 07 A1 20 give 500,000 microseconds per quarter
        // note.
        return ((bytes[0] & 0xff) << 16) | ((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff);
    }

    /// Formats elapsed microseconds as `mm:ss.mmm`.
    ///
    /// @param microseconds elapsed time to format
    /// @return zero-padded timestamp
    private static String time(long microseconds) {
        // This truncates to whole milliseconds. Minutes are not wrapped into hours, so 90 minutes
        // prints as 90:00.000.
        long millis = microseconds / 1_000;
        return String.format(Locale.ROOT, "%02d:%02d.%03d",
                millis / 60_000, (millis / 1_000) % 60, millis % 1_000);
    }

    /// Translates the most useful MIDI message families into English.
    ///
    /// Unknown system events remain visible in hexadecimal so decoding never discards information.
    ///
    /// @param message decoded MIDI message
    /// @return a concise human-readable event meaning
    private static String describe(MidiMessage message) {
        if (message instanceof MetaMessage meta) {
            byte[] bytes = meta.getData();
            return switch (meta.getType()) {
                case 0x01 -> "Text \u00b7 " + text(bytes);
                case 0x02 -> "Copyright \u00b7 " + text(bytes);
                case TRACK_NAME -> "Track name \u00b7 " + text(bytes);
                case 0x04 -> "Instrument \u00b7 " + text(bytes);
                case 0x05 -> "Lyric \u00b7 " + text(bytes);
                case 0x06 -> "Marker \u00b7 " + text(bytes);
                case 0x07 -> "Cue \u00b7 " + text(bytes);
                case 0x20 -> "Channel prefix \u00b7 " + hex(bytes);
                case 0x21 -> "MIDI port \u00b7 " + hex(bytes);
                case 0x2F -> "End of track";
                case TEMPO -> bytes.length == 3 && tempoValue(bytes) > 0
                        ? String.format(Locale.ROOT, "Tempo \u00b7 %.2f BPM", 60_000_000.0 / tempoValue(bytes))
                        : "Tempo \u00b7 " + hex(bytes);
                case 0x54 -> "SMPTE offset \u00b7 " + hex(bytes);
                // The denominator is stored as a power of two. An exponent below 31 keeps the
                // shift within a positive int. Bytes 6 and 3 print as 6/8.
                case 0x58 -> bytes.length == 4 && (bytes[1] & 0xff) < 31
                        ? "Time signature \u00b7 " + (bytes[0] & 0xff) + "/" + (1 << bytes[1])
                        : "Time signature \u00b7 " + hex(bytes);
                case 0x59 -> "Key signature \u00b7 " + hex(bytes);
                default -> "Meta event \u00b7 " + hex(bytes);
            };
        }
        // Only channel messages are decoded here. System messages fall through to the hex form
        // below.
        if (message instanceof ShortMessage event && event.getStatus() < 0xF0) {
            int data1 = event.getData1();
            int data2 = event.getData2();
            return switch (event.getCommand()) {
                case ShortMessage.NOTE_ON -> "Note on \u00b7 " + data1 + " \u00b7 Velocity " + data2;
                case ShortMessage.NOTE_OFF -> "Note off \u00b7 " + data1 + " \u00b7 Velocity " + data2;
                case ShortMessage.PROGRAM_CHANGE -> "Program change \u00b7 " + data1;
                case ShortMessage.CONTROL_CHANGE -> "Control change \u00b7 " + data1 + " \u00b7 Value " + data2;
                // Pitch bend is 14 bits with the low seven bits first. It is centred at 8192, so
                // the printed range is -8192 to 8191.
                case ShortMessage.PITCH_BEND -> "Pitch bend \u00b7 " + ((data1 | (data2 << 7)) - 8_192);
                case ShortMessage.POLY_PRESSURE -> "Polyphonic pressure \u00b7 Note " + data1 + " \u00b7 Pressure " + data2;
                case ShortMessage.CHANNEL_PRESSURE -> "Channel pressure \u00b7 " + data1;
                default -> "Channel event \u00b7 " + hex(event.getMessage());
            };
        }
        return "System event \u00b7 " + hex(message.getMessage());
    }

    /// Uppercase, space-delimited hexadecimal bytes used for MIDI messages.
    ///
    /// @param bytes raw message bytes
    /// @return source-data representation for the inspector
    private static String hex(byte[] bytes) {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    /// Decodes MIDI text conservatively, preferring UTF-8 and then preserving single-byte text.
    ///
    /// @param bytes raw meta-event data
    /// @return decoded printable text
    private static String text(byte[] bytes) {
        String utf8 = new String(bytes, StandardCharsets.UTF_8);
        // If UTF-8 decoding produces a replacement character, ISO-8859-1 is used instead. It maps
        // every byte to a character, so no byte is lost.
        String decoded = utf8.indexOf('\uFFFD') < 0 ? utf8 : new String(bytes, StandardCharsets.ISO_8859_1);
        // Control characters become spaces before stripping, so text made only of control
        // characters ends up empty.
        return decoded.replaceAll("\\p{Cntrl}", " ").strip();
    }

    /// Converts Java's interrupted-thread flag into an I/O-style cancellation exception.
    ///
    /// @throws InterruptedIOException when the current worker has been cancelled
    private static void checkInterrupted() throws InterruptedIOException {
        // isInterrupted does not clear the flag, so callers still see the thread as interrupted.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("MIDI inspection cancelled.");
        }
    }
}
