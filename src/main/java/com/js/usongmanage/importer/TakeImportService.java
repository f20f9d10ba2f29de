/*
 * Finds take folders, checks the WAV files of one take, and copies its audio into one mono WAV per
 * channel inside a new folder named after the take. Inspection builds an immutable Take that
 * records each segment's frame count, size, modified time and file key. Import re-inspects and
 * compares that record before writing and again before publishing, so a changed source aborts the
 * import. Audio flows from a FrameReader (numbered segments played back to back, or parallel mono
 * tracks) through one reused buffer into per-part ChannelWriters. Output is staged in a hidden
 * temporary folder in the destination and moved into place at the end, after partLengths has
 * decided where to split.
 */
package com.js.usongmanage.importer;

import com.js.base.wav.WavFile;
import com.js.base.wav.WavFileException;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.export.ExportTargetView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

/** Imports one take, including numbered recorder WAV continuations, without changing its audio. */
final class TakeImportService {
    /**
     * Matches a continuation name: a stem, a four-digit index in parentheses, and a .wav suffix in
     * any case. Group 1 is the stem and group 2 the index, so "Take(0002).wav" gives stem "Take"
     * and index 2.
     */
    private static final Pattern NUMBERED = Pattern.compile(
        "(.+)\\(([0-9]{4})\\)\\.wav", Pattern.CASE_INSENSITIVE
    );
    /**
     * Frames moved per read and write; sets the row length of the sample buffer in writeChannels
     * and caps each request to a reader.
     */
    private static final int BUFFER_FRAMES = 8192;
    /**
     * Largest value of the unsigned 32-bit RIFF size field. That field excludes the first 8 bytes,
     * so partLengths caps a whole file at this plus 8.
     */
    private static final long RIFF_LIMIT = 4_294_967_295L;

    /**
     * Compared with equals across segments and tracks; bits is the valid-bits value, which inspect
     * limits to 16 or 24.
     */
    record Format(int channels, long sampleRate, int bits) {
        static Format from(WavFile file) {
            return new Format(
                file.getNumChannels(), file.getSampleRate(),
                file.getValidBits()
            );
        }
    }

    /**
     * Snapshot of one source WAV. Record equality over size, modified time and file key lets
     * requireSameSegment detect a file that was rewritten or replaced between checks.
     */
    record Segment(Path file, long frames, long bytes,
            FileTime modified, Object key) {
        static Segment from(
                Path file, long frames,
                BasicFileAttributes attributes) {
            return new Segment(
                file, frames, attributes.size(),
                attributes.lastModifiedTime(),
                attributes.fileKey()
            );
        }
    }

    /**
     * Splitting rule: atMarkers cuts at cue points, and maximumBytes caps each mono output file,
     * with 0 meaning only the RIFF limit applies.
     */
    record Split(boolean atMarkers, long maximumBytes) {
        static final Split NONE = new Split(false, 0);
    }

    record Part(String name, Path directory, long frames) {}

    /**
     * Equality over every component, including the segment snapshots, is how importTake detects
     * that the source changed since inspection. For mono takes, segments and monoOutputs are
     * parallel lists in ascending track order.
     */
    record Take(Path directory, ExportTargetService.Identity identity,
            Format format, long frames, List<Segment> segments,
            List<Integer> monoOutputs) {
        /**
         * Copying both lists means later changes to the caller's lists cannot alter the take or
         * its equality.
         */
        Take {
            segments = List.copyOf(segments);
            monoOutputs = List.copyOf(monoOutputs);
        }

        boolean separateMono() {
            return !monoOutputs.isEmpty();
        }

        /**
         * Zero-based output numbers: for mono takes the recorded track indices, e.g. [0, 2, 15]
         * for files ending _01, _03 and _16; otherwise 0 up to channels minus 1.
         */
        List<Integer> outputChannels() {
            return separateMono()
                ? monoOutputs : IntStream.range(0, format.channels())
                    .boxed().toList();
        }

        String name() {
            return directory.getFileName().toString();
        }

        /**
         * Length in seconds, e.g. 96,000 frames at 48,000 Hz gives 2.0.
         */
        double duration() {
            return frames / (double) format.sampleRate();
        }
    }

    /**
     * Returns the selected folder itself when it holds WAV files directly. Otherwise it looks one
     * level down, or two levels when some children are recognised as multitrack sections, and
     * keeps only folders that contain WAV files.
     */
    List<Path> findTakes(Path selected) throws IOException {
        var directory = selected.toRealPath();
        if (!waveFiles(directory).isEmpty()) return List.of(directory);

        var children = childDirectories(directory);
        var multitrack = children.stream()
            .filter(child -> ExportTargetView.multitrackSection(
                child.getFileName().toString()
            )).toList();
        var candidates = new ArrayList<Path>();
        // When any multitrack section exists, only folders inside those sections are candidates
        // and the other children are ignored.
        if (multitrack.isEmpty()) {
            candidates.addAll(children);
        } else {
            for (var folder : multitrack) {
                candidates.addAll(childDirectories(folder));
            }
        }

        var takes = new ArrayList<Path>();
        for (var take : candidates) {
            // With a supplier that never cancels, only a thread interrupt stops the scan.
            checkCancelled(() -> false);
            if (!waveFiles(take).isEmpty()) takes.add(take);
        }
        // Sorting by full path, ignoring case, makes the order independent of Files.list, which
        // fixes no order.
        takes.sort(Comparator.comparing(
            Path::toString, String.CASE_INSENSITIVE_ORDER
        ));
        return List.copyOf(takes);
    }

    Take inspect(Path selected) throws IOException {
        return inspect(selected, 24);
    }

    Take inspect(Path selected, int maxChannels)
            throws IOException {
        var directory = selected.toRealPath();
        ProjectEditorSupport.validateName(
            directory.getFileName().toString(), "take"
        );

        // Folder identity is captured before reading and compared after, so a change to the folder
        // during inspection aborts it.
        var identity = ExportTargetService.identity(directory);
        // orderedSegments throws on an empty folder, so the first pass of the loop either sets
        // format or throws, and requireNonNull below cannot fail.
        var files = orderedSegments(waveFiles(directory));
        var segments = new ArrayList<Segment>();
        Format format = null;
        long frames = 0;
        for (var file : files) {
            checkCancelled(() -> false);
            // Reading attributes without following links rejects a symlinked or non-regular WAV
            // before it is opened.
            var attributes = regularFile(file);
            try (var wave = WavFile.openWavFile(file.toFile())) {
                var current = Format.from(wave);
                if (current.channels() > maxChannels
                        || (current.bits() != 16
                            && current.bits() != 24)
                        || wave.getNumFrames() == 0) {
                    throw new IOException(
                        "Expected non-empty 16-bit or 24-bit PCM with up to "
                        + maxChannels + " channels: "
                        + file.getFileName()
                    );
                }
                if (format == null) format = current;
                if (!format.equals(current)) {
                    throw new IOException(
                        "WAV segments have different audio formats: "
                        + file.getFileName()
                    );
                }
                // addExact turns an overflowing frame total into an ArithmeticException instead of
                // a wrapped value.
                frames = Math.addExact(frames, wave.getNumFrames());
                var segment = Segment.from(
                    file, wave.getNumFrames(), attributes
                );
                // Compares the attributes read before opening with a fresh read, catching a file
                // rewritten while its header was parsed.
                requireSameSegment(segment);
                segments.add(segment);
            } catch (WavFileException ex) {
                throw new IOException(
                    file.getFileName() + ": " + ex.getMessage(), ex
                );
            }
        }
        if (!identity.equals(ExportTargetService.identity(directory))) {
            throw new IOException("The take folder changed while reading it.");
        }

        return new Take(
            directory, identity, Objects.requireNonNull(format),
            frames, segments, List.of()
        );
    }

    // Accepts mono tracks ending in _01.wav through _16.wav. Gaps are
    // allowed; all tracks need the same format and length.
    Take inspectMono(Path selected) throws IOException {
        // Files come in listing order here; the TreeMap keyed by track index puts the segments
        // into track order regardless.
        var directory = selected.toRealPath();
        ProjectEditorSupport.validateName(
            directory.getFileName().toString(), "song"
        );

        var identity = ExportTargetService.identity(directory);
        var indexed = new TreeMap<Integer, Segment>();
        // Group 1 is the two-digit track number; "Kick_1.wav" and "Kick_001.wav" do not match.
        var suffix = Pattern.compile(
            ".+_([0-9]{2})[.]wav",
            Pattern.CASE_INSENSITIVE
        );
        Format format = null;
        long frames = 0;
        for (var file : waveFiles(directory)) {
            checkCancelled(() -> false);

            var name = file.getFileName().toString();
            var match = suffix.matcher(name);
            if (!match.matches()) {
                throw new IOException(
                    "Expected an LP-16 track filename ending in _NN.wav: "
                    + file.getFileName()
                );
            }

            // Names are one-based, so _01 becomes output 0 and _16 becomes 15; _00 gives -1 and
            // _17 gives 16, and both are rejected below.
            int output = Integer.parseInt(match.group(1)) - 1;
            var attributes = regularFile(file);
            try (var wave = WavFile.openWavFile(file.toFile())) {
                var current = Format.from(wave);
                if (output < 0 || output >= 16
                        || current.channels() != 1
                        || (current.bits() != 16
                            && current.bits() != 24)
                        || (current.sampleRate() != 44_100
                            && current.sampleRate() != 48_000)
                        || wave.getNumFrames() < 1) {
                    throw new IOException(
                        "Invalid LP-16 mono WAV: " + file.getFileName()
                    );
                }
                // The first valid track fixes the format and length that every other track must
                // equal.
                if (format == null) {
                    format = current;
                    frames = wave.getNumFrames();
                } else if (!format.equals(current)
                        || frames != wave.getNumFrames()) {
                    throw new IOException(
                        "LP-16 tracks must have matching formats and lengths."
                    );
                }

                var segment = Segment.from(
                    file, frames, attributes
                );
                requireSameSegment(segment);
                // Two files with the same suffix, such as a_03.wav and b_03.wav, would map to one
                // output and are refused.
                if (indexed.putIfAbsent(output, segment) != null) {
                    throw new IOException(
                        "Duplicate LP-16 output "
                        + (output + 1)
                    );
                }
            } catch (WavFileException ex) {
                throw new IOException(
                    file.getFileName() + ": " + ex.getMessage(), ex
                );
            }
        }
        // waveFiles may return nothing here, which leaves format null.
        if (format == null) {
            throw new IOException("No LP-16 mono WAVs found.");
        }
        if (!identity.equals(ExportTargetService.identity(directory))) {
            throw new IOException("The take folder changed while reading it.");
        }

        // The channel count becomes the number of tracks found: tracks _01, _03 and _16 give a
        // 3-channel take with monoOutputs [0, 2, 15]. The TreeMap's values and keys iterate in the
        // same order, keeping segments aligned with outputs.
        return new Take(
            directory, identity,
            new Format(
                indexed.size(), format.sampleRate(),
                format.bits()
            ),
            frames, List.copyOf(indexed.values()),
            List.copyOf(indexed.keySet())
        );
    }

    /**
     * Re-runs the inspection that produced the take so the two can be compared with equals. The
     * channel limit is raised to the take's own count, so a take inspected with a higher limit is
     * not rejected for that alone.
     */
    private Take recheck(Take take) throws IOException {
        return take.separateMono()
            ? inspectMono(take.directory())
            : inspect(
                take.directory(),
                Math.max(24, take.format().channels())
            );
    }

    /**
     * Imports without splitting and returns the single part's folder, which is the final take
     * folder; a take too long for one RIFF WAV per channel fails in partLengths.
     */
    Path importTake(Take take, Path destination,
            BooleanSupplier cancelled,
            LongConsumer progress)
            throws IOException {
        return importTake(
            take, destination, Split.NONE, cancelled, progress
        ).getFirst().directory();
    }

    List<Part> importTake(Take take, Path destination, Split split,
            BooleanSupplier cancelled, LongConsumer progress)
            throws IOException {
        checkCancelled(cancelled);
        if (!take.equals(recheck(take))) {
            throw new IOException(
                "The take changed. Select it again before importing."
            );
        }

        var parent = destination.toRealPath();
        // Both paths are real paths, so this refuses the take folder itself or any folder inside
        // it.
        if (parent.startsWith(take.directory())) {
            throw new IOException(
                "Choose a destination outside the source take."
            );
        }
        var output = parent.resolve(take.name());
        // notExists is false both when the path exists and when its existence cannot be
        // determined, and both stop the import; since links are not followed, a dangling link
        // counts as present.
        if (!Files.notExists(output, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                "The destination already contains "
                + take.name() + "."
            );
        }
        var lengths = partLengths(take, split, cancelled);
        // Space needed per channel is the sample bytes plus 45 per part, for a 44-byte header and
        // a possible pad byte. For 1,000,000 frames of 24-bit stereo in one part: (3,000,000 + 45)
        // × 2 = 6,000,090 bytes.
        long dataBytes = take.frames()
            * (take.format().bits() / 8);
        if (Files.getFileStore(parent).getUsableSpace()
                < (dataBytes + 45L * lengths.size())
                    * take.format().channels()) {
            throw new IOException(
                "Not enough free space at the destination."
            );
        }

        // Captured before staging; it decides both whether publishing may go ahead and whether
        // cleanup may delete the staging folder.
        var destinationIdentity =
            ExportTargetService.identity(parent);
        // The leading dot keeps the staging folder out of findTakes and waveFiles, which skip
        // dot-prefixed names.
        var staged = Files.createTempDirectory(
            parent, ".usong-import-"
        );
        try {
            var parts = writeChannels(
                take, staged, take.name(), lengths, 0,
                cancelled, progress
            );
            if (!take.equals(recheck(take))) {
                throw new IOException(
                    "The take changed during import."
                );
            }
            if (!destinationIdentity.equals(
                    ExportTargetService.identity(parent))) {
                throw new IOException(
                    "The destination changed during import."
                );
            }
            checkCancelled(cancelled);
            // Without options, Files.move fails rather than overwrite if output appeared
            // meanwhile.
            Files.move(staged, output);
            // Part folders were recorded under the staging folder; relativize and resolve rebase
            // them, so staged/Part2 becomes output/Part2 and staged itself becomes output.
            return parts.stream()
                .map(part -> new Part(
                    part.name(),
                    output.resolve(staged.relativize(part.directory())),
                    part.frames()
                )).toList();
        } catch (IOException | RuntimeException | Error ex) {
            // The staging folder is deleted only while the destination's identity is unchanged. A
            // cleanup failure is attached to the original exception, which is rethrown either way.
            try {
                if (destinationIdentity.equals(
                        ExportTargetService.identity(parent))) {
                    deleteTree(staged);
                }
            } catch (IOException cleanup) {
                ex.addSuppressed(cleanup);
            }
            throw ex;
        }
    }

    /**
     * Cuts first at marker frames when asked, then cuts each span into pieces no longer than fits
     * in one mono WAV under the limit. The lengths sum to take.frames().
     */
    static List<Long> partLengths(Take take, Split split,
            BooleanSupplier cancelled) throws IOException {
        int bytesPerSample = take.format().bits() / 8;
        // A chosen maximum above the RIFF cap is lowered to it.
        long limit = split.maximumBytes() == 0
            ? RIFF_LIMIT + 8 : Math.min(
                split.maximumBytes(), RIFF_LIMIT + 8
            );
        // The limit must fit a 44-byte header, one sample and its pad byte: 48 bytes for 24-bit,
        // 46 for 16-bit.
        if (limit < 44 + bytesPerSample + (bytesPerSample & 1)) {
            throw new IOException("Maximum WAV size is too small.");
        }
        // Largest frame count whose file, header plus data plus a pad byte for odd data, stays
        // within limit. With limit 1001 and 3-byte samples, 319 frames give 957 data bytes plus a
        // pad, 1002 in all, so it drops to 318.
        long maxFrames = (limit - 44) / bytesPerSample;
        if (44 + maxFrames * bytesPerSample
                + (maxFrames * bytesPerSample & 1) > limit) {
            maxFrames--;
        }

        // Sorted and unique; 0 is removed and the total frame count is always the last boundary.
        var boundaries = new TreeSet<Long>();
        if (split.atMarkers()) {
            boundaries.addAll(markerFrames(take, cancelled));
        }
        boundaries.remove(0L);
        boundaries.add(take.frames());

        var result = new ArrayList<Long>();
        long previous = 0;
        // Example: 1,000 frames, a marker at 300 and maxFrames 400 give parts 300, 400 and 300.
        for (long boundary : boundaries) {
            long remaining = boundary - previous;
            // Without a chosen maximum, a span too long for one file is an error instead of an
            // automatic split.
            if (split.maximumBytes() == 0
                    && remaining > maxFrames) {
                throw new IOException(
                    "One mono WAV would exceed the RIFF WAV size limit. "
                    + "Choose a maximum WAV size."
                );
            }
            while (remaining > 0) {
                checkCancelled(cancelled);
                long frames = Math.min(remaining, maxFrames);
                result.add(frames);
                remaining -= frames;
            }
            previous = boundary;
        }
        return result;
    }

    /**
     * Cues are offset by the frames of earlier segments, so a cue at 50 in a second segment after
     * a 1,000-frame first one becomes 1,050; a cue at a segment's end and the next segment's start
     * collapse into one. Mono tracks share one timeline, so only the first track's cues are read.
     */
    static List<Long> markerFrames(Take take, BooleanSupplier cancelled)
            throws IOException {
        var boundaries = new TreeSet<Long>();
        long offset = 0;
        for (var segment : take.separateMono()
                ? List.of(take.segments().getFirst())
                : take.segments()) {
            checkCancelled(cancelled);
            requireSameSegment(segment);
            for (long cue : cueOffsets(segment)) {
                boundaries.add(offset + cue);
            }
            offset += segment.frames();
        }
        boundaries.remove(0L);
        boundaries.remove(take.frames());
        return List.copyOf(boundaries);
    }

    /**
     * One part uses the prefix as is; otherwise partName("Take", 3, 1) gives "Take-Part2".
     */
    static String partName(String prefix, int count, int index) {
        return count == 1 ? prefix : prefix + "-" + partFolder(index);
    }

    static String partFolder(int index) {
        return "Part" + (index + 1);
    }

    /**
     * Channel index 2 gives "Channel 03"; Locale.ROOT keeps the digits ASCII in any default
     * locale.
     */
    static String channelName(int channel) {
        return String.format(Locale.ROOT, "Channel %02d", channel + 1);
    }

    /**
     * Channel 2, part index 1 of 3 gives "Channel 03-Part2.wav"; with one part, "Channel 03.wav".
     */
    static String channelFilename(int channel, int partCount,
            int partIndex) {
        return channelName(channel)
            + (partCount == 1 ? "" : "-" + partFolder(partIndex)) + ".wav";
    }

    /**
     * Walks the segment's RIFF chunks from offset 12, past the RIFF header and form type, and
     * returns in table order the sample offsets of cue points that refer to the data chunk.
     */
    private static List<Long> cueOffsets(Segment segment)
            throws IOException {
        var positions = new ArrayList<Long>();
        try (var file = new RandomAccessFile(segment.file().toFile(), "r")) {
            file.seek(12);
            // Each pass needs a full 8-byte chunk header; trailing bytes shorter than that end the
            // walk.
            while (file.length() - file.getFilePointer() >= 8) {
                // The ID is read big-endian, so it compares against constants written in file byte
                // order; the size is little-endian as RIFF stores it.
                int id = file.readInt();
                long bytes = unsignedLittleEndian(file);
                long start = file.getFilePointer();
                long end = start + bytes;
                if (end > file.length()) {
                    throw new IOException(
                        "Invalid WAV chunk in " + segment.file().getFileName()
                    );
                }

                if (id == 0x63_75_65_20) {
                    if (bytes < 4) {
                        throw new IOException("Incomplete WAV cue table.");
                    }
                    // Each cue point takes 24 bytes after the 4-byte count, so a 52-byte chunk
                    // holds at most 2.
                    long count = unsignedLittleEndian(file);
                    if (count > (bytes - 4) / 24) {
                        throw new IOException("Incomplete WAV cue table.");
                    }
                    // For each point, skips two fields, reads the ID of the chunk it refers to,
                    // skips two more and reads the sample offset.
                    for (long i = 0; i < count; i++) {
                        file.skipBytes(8);
                        int chunk = file.readInt();
                        file.skipBytes(8);
                        long frame = unsignedLittleEndian(file);
                        // Points naming another chunk or lying past the segment are ignored; an
                        // offset equal to the frame count is kept.
                        if (chunk == 0x64_61_74_61
                                && frame <= segment.frames()) {
                            positions.add(frame);
                        }
                    }
                }

                file.seek(end);
                // Odd-sized chunks are padded, except a data chunk written
                // directly before its cue chunk.
                if ((bytes & 1) != 0 && end < file.length()) {
                    // Adds one pad byte unless this is the data chunk and the cue chunk ID starts
                    // right at its unpadded end. The readInt moves the pointer, so the seek after
                    // restores the chosen position.
                    end += !(id == 0x64_61_74_61
                            && file.length() - end >= 8
                            && file.readInt() == 0x63_75_65_20)
                        ? 1 : 0;
                    file.seek(end);
                }
            }
        }
        return positions;
    }

    /**
     * Bytes 10 00 00 00 give 16, and FF FF FF FF gives 4,294,967,295 rather than -1.
     */
    private static long unsignedLittleEndian(RandomAccessFile file)
            throws IOException {
        return Integer.toUnsignedLong(
            Integer.reverseBytes(file.readInt())
        );
    }


    /**
     * Reads the take once, front to back, keeping the reader open across parts so they take
     * consecutive frames; each part becomes one mono WAV per channel. A single part writes
     * straight into staged, several get PartN subfolders, and progress receives the running frame
     * total across all parts.
     */
    static List<Part> writeChannels(Take take, Path staged,
            String namePrefix, List<Long> lengths,
            int channelOffset, BooleanSupplier cancelled,
            LongConsumer progress)
            throws IOException {
        var format = take.format();
        var samples = new int[format.channels()][BUFFER_FRAMES];
        var parts = new ArrayList<Part>();
        try {
            try (FrameReader input = take.separateMono()
                    ? new MonoReader(take) : new SegmentReader(take)) {
                long completed = 0;
                for (int index = 0; index < lengths.size(); index++) {
                    long remaining = lengths.get(index);
                    var name = partName(
                        namePrefix, lengths.size(), index
                    );
                    var folder = lengths.size() == 1
                        ? staged
                        : Files.createDirectories(
                            staged.resolve(partFolder(index))
                        );
                    parts.add(new Part(name, folder, remaining));
                    try (var outputs = new ChannelWriters()) {
                        for (int channel = 0;
                                channel < format.channels(); channel++) {
                            checkCancelled(cancelled);
                            // Mono takes keep their recorded numbers, so track _03 still becomes
                            // Channel 03 when earlier tracks are missing.
                            int outputChannel = channelOffset + (take
                                    .separateMono()
                                    ? take.monoOutputs().get(channel)
                                    : channel);
                            var file = folder.resolve(channelFilename(
                                outputChannel, lengths.size(), index
                            ));
                            // Each writer is created for the part's full length before any audio
                            // is read.
                            outputs.files.add(
                                WavFile.newWavFile(
                                    file.toFile(), 1, remaining,
                                    format.bits(), format.sampleRate()
                                )
                            );
                        }
                        while (remaining > 0) {
                            checkCancelled(cancelled);
                            // A reader may return fewer frames than asked, since SegmentReader
                            // stops at a segment's end, so remaining drops by the actual count.
                            int count = input.read(
                                samples,
                                (int) Math.min(BUFFER_FRAMES, remaining)
                            );
                            for (int channel = 0;
                                    channel < format.channels(); channel++) {
                                if (outputs.files.get(channel)
                                        .writeFrames(samples[channel], count)
                                        != count) {
                                    throw new IOException(
                                        "Could not write all audio frames."
                                    );
                                }
                            }
                            remaining -= count;
                            completed += count;
                            progress.accept(completed);
                        }
                    }
                }
            }
            return parts;
        } catch (WavFileException ex) {
            throw new IOException(
                "Could not import WAV audio: " + ex.getMessage(), ex
            );
        }
    }

    /**
     * Fills one row of samples per channel and returns the frames filled; close narrows its
     * exception to IOException.
     */
    private interface FrameReader extends AutoCloseable {
        int read(int[][] samples, int count)
            throws IOException, WavFileException;

        @Override
        void close() throws IOException;
    }

    /**
     * Reads all mono tracks in lockstep, one open file per channel, in take.segments() order,
     * which matches monoOutputs.
     */
    private static final class MonoReader implements FrameReader {
        private final ChannelWriters opened = new ChannelWriters();

        MonoReader(Take take) throws IOException, WavFileException {
            // Files opened before a failure are closed, with close errors suppressed into the
            // original exception.
            try {
                for (var segment : take.segments()) {
                    requireSameSegment(segment);
                    opened.files.add(WavFile.openWavFile(
                        segment.file().toFile()
                    ));
                }
            } catch (IOException | WavFileException ex) {
                try {
                    close();
                } catch (IOException failure) {
                    ex.addSuppressed(failure);
                }
                throw ex;
            }
        }

        @Override
        public int read(int[][] samples, int count)
                throws IOException, WavFileException {
            for (int channel = 0; channel < samples.length; channel++) {
                if (opened.files.get(channel).readFrames(
                        samples[channel], count) != count) {
                    throw new IOException("Incomplete mono track.");
                }
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            opened.close();
        }
    }

    /**
     * Plays the numbered segments back to back, opening each one lazily and closing it once
     * exhausted, so at most one file is open.
     */
    private static final class SegmentReader
            implements FrameReader {
        private final Take take;
        private int index;
        private WavFile input;

        SegmentReader(Take take) {
            this.take = take;
        }

        @Override
        public int read(int[][] samples, int count)
                throws IOException, WavFileException {
            // On first use of a segment, reopens it and confirms format and frame count still
            // match the inspection.
            if (input == null) {
                var segment = take.segments().get(index);
                requireSameSegment(segment);
                input = WavFile.openWavFile(segment.file().toFile());
                if (!take.format().equals(Format.from(input))
                        || segment.frames() != input.getNumFrames()) {
                    throw new IOException(
                        "The WAV segment changed: "
                        + segment.file().getFileName()
                    );
                }
            }

            // One call never spans two files: with segments of 10,000 and 5,000 frames and
            // 8,192-frame requests, reads return 8,192, then 1,808, then open the second file.
            int read = input.readFrames(
                samples,
                (int) Math.min(count, input.getFramesRemaining())
            );
            if (read <= 0) {
                throw new IOException(
                    "Unexpected end of "
                    + take.segments().get(index)
                        .file().getFileName()
                );
            }
            // The exhausted file is closed and its attributes checked again, catching a rewrite
            // during reading, before the index moves on.
            if (input.getFramesRemaining() == 0) {
                close();
                requireSameSegment(take.segments().get(index++));
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            // Clearing input first makes a repeated close, even after a failed one, do nothing.
            if (input != null) {
                var current = input;
                input = null;
                current.close();
            }
        }
    }

    /**
     * A single file with any other name is a take by itself. Otherwise all files must match
     * NUMBERED with one stem, ignoring case, and indices 1, 2, 3 without gaps: Take(0001).wav with
     * Take(0003).wav fails, as does a lone Take(0002).wav.
     */
    private static List<Path> orderedSegments(List<Path> files)
            throws IOException {
        if (files.isEmpty()) {
            throw new IOException("No WAV segments found in this take.");
        }
        if (files.size() == 1
                && !NUMBERED.matcher(files.getFirst()
                    .getFileName().toString()).matches()) {
            return files;
        }
        var ordered = new TreeMap<Integer, Path>();
        String stem = null;
        for (var file : files) {
            var match = NUMBERED.matcher(
                file.getFileName().toString()
            );
            if (!match.matches()) {
                throw new IOException(
                    "Multiple WAV files must form one numbered take."
                );
            }
            if (stem == null) stem = match.group(1);
            // Files sharing an index, such as Take(0001).wav and take(0001).WAV, count as a second
            // sequence.
            if (!stem.equalsIgnoreCase(match.group(1))
                    || ordered.putIfAbsent(
                        Integer.parseInt(match.group(2)), file
                    ) != null) {
                throw new IOException(
                    "This folder contains more than one WAV segment sequence."
                );
            }
        }
        int expected = 1;
        for (int index : ordered.keySet()) {
            if (index != expected++) {
                throw new IOException(
                    "The WAV segment sequence is incomplete."
                );
            }
        }
        return List.copyOf(ordered.values());
    }

    /**
     * Entries are matched by name only; regularFile checks their type later.
     */
    private static List<Path> waveFiles(Path directory) throws IOException {
        try (var entries = Files.list(directory)) {
            return entries.filter(path -> !path.getFileName()
                        .toString().startsWith("."))
                    .filter(path -> path.getFileName().toString()
                        .toLowerCase(Locale.ROOT).endsWith(".wav"))
                    .toList();
        }
    }

    /**
     * isDirectory without following links means a link to a folder is not a candidate.
     */
    private static List<Path> childDirectories(Path directory)
            throws IOException {
        try (var entries = Files.list(directory)) {
            return entries.filter(path -> !path.getFileName()
                        .toString().startsWith("."))
                    .filter(path -> Files.isDirectory(
                        path, LinkOption.NOFOLLOW_LINKS
                    )).toList();
        }
    }

    private static BasicFileAttributes regularFile(Path file)
            throws IOException {
        var attributes = Files.readAttributes(
            file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
        );
        if (!attributes.isRegularFile()) {
            throw new IOException(
                "Expected a regular WAV file: " + file.getFileName()
            );
        }
        return attributes;
    }

    /**
     * Frames come from the segment itself, so only size, modified time and file key can differ.
     */
    private static void requireSameSegment(Segment segment)
            throws IOException {
        if (!segment.equals(Segment.from(
                segment.file(), segment.frames(),
                regularFile(segment.file())))) {
            throw new IOException(
                "The WAV segment changed: " + segment.file().getFileName()
            );
        }
    }

    /**
     * Reverse path order puts children before parents, so each folder is empty when deleted.
     */
    static void deleteTree(Path directory) throws IOException {
        try (var paths = Files.walk(directory)) {
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * isInterrupted leaves the thread's interrupt flag set for callers.
     */
    private static void checkCancelled(BooleanSupplier cancelled)
            throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || cancelled.getAsBoolean()) {
            throw new InterruptedIOException("Import cancelled.");
        }
    }

    /**
     * Closes every file even when earlier closes fail; the first failure is thrown with later ones
     * suppressed.
     */
    private static final class ChannelWriters
            implements AutoCloseable {
        private final List<WavFile> files = new ArrayList<>();

        @Override
        public void close() throws IOException {
            IOException failure = null;
            for (var file : files) {
                try {
                    file.close();
                } catch (IOException ex) {
                    if (failure == null) {
                        failure = ex;
                    } else {
                        failure.addSuppressed(ex);
                    }
                }
            }
            if (failure != null) throw failure;
        }
    }
}
