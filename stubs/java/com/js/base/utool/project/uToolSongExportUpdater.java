// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base.utool.project;

import com.js.base.wav.WavFile;
import com.js.base.wav.WavFileException;
import com.js.base.wav.WavTools;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a song folder on a target ({@link uToolSongExporter} describes it) as {@link uToolSongExportCheck} finds
 * needed. A settings update replaces the SET file alone. A full export writes the new folder beside the old one
 * ({@code .<song>.export}; sources in another format are first converted into the temp export buffer), then moves
 * the old folder aside ({@code .<song>.backup}), moves the new one into place and deletes the old one. When the new
 * folder cannot be put in place and the old one cannot be put back, {@link RecoveryException} names the backup.
 */
public final class uToolSongExportUpdater {
    private static final int BLOCK_FRAMES = 8192;

    private uToolSongExportUpdater() {
    }

    public enum Mode {
        IF_NEEDED, FORCE_FULL_EXPORT
    }

    /** Told of each file written into the song folder. */
    @FunctionalInterface
    public interface FileWritten {
        void written(Path file, long bytes, long totalBytes);
    }

    /** What was done; warnings name leftovers that could not be removed. */
    public record Result(uToolSongExportCheck.Action action, List<String> warnings) {
    }

    /** The old song folder was moved aside and could not be restored; it is kept at {@link #backup()}. */
    public static class RecoveryException extends Exception {
        private final Path backup;

        public RecoveryException(String message, Path backup, Throwable cause) {
            super(message, cause);
            this.backup = backup;
        }

        public Path backup() {
            return backup;
        }
    }

    /**
     * Exports {@code project} (its device set) to {@code selectedRoot}: what the check finds needed, or a full export
     * when forced (a missing folder is created either way).
     */
    public static Result updateSongWithProgress(uToolSongProject project, Path selectedRoot, Mode mode,
                                                Path tempExportBuffer, FileWritten fileWritten,
                                                uToolSongExporter.TransferProgress progress)
            throws IOException, RecoveryException {
        var check = uToolSongExportCheck.check(project, selectedRoot);
        if (check.status() == uToolSongExportCheck.Status.CANNOT_EXPORT) {
            throw new IOException(String.join("\n", check.details().stream().map(uToolSongExportCheck.Detail::message)
                    .toList()));
        }
        if (check.status() != uToolSongExportCheck.Status.CHECKED) throw new IOException("The target is not available.");
        var action = mode == Mode.FORCE_FULL_EXPORT && check.action() != uToolSongExportCheck.Action.CREATE
                ? uToolSongExportCheck.Action.FULL_EXPORT : check.action();
        var info = check.source();
        Path directory = check.songDirectory();
        var warnings = new ArrayList<String>();
        switch (action) {
            case NONE -> progress.updated("Up to date", 1, 1);
            case UPDATE_SETTINGS -> {
                byte[] set = project.getSetBytes(info.setData());
                progress.updated("Writing settings", 0, 0);
                Path target = directory.resolve(info.settingsName());
                uToolSongProject.writeAtomic(target, set);
                fileWritten.written(target, set.length, set.length);
                progress.updated("Writing settings", 1, 1);
            }
            case CREATE, FULL_EXPORT -> fullExport(project, directory, tempExportBuffer, fileWritten, progress, warnings);
        }
        return new Result(action, List.copyOf(warnings));
    }

    private static void fullExport(uToolSongProject project, Path directory, Path buffer, FileWritten fileWritten,
                                   uToolSongExporter.TransferProgress progress, List<String> warnings)
            throws IOException, RecoveryException {
        var layout = uToolSongExporter.layout(project);
        if (!layout.problems().isEmpty()) throw new IOException(String.join("\n", layout.problems()));
        Path parent = directory.getParent();
        Files.createDirectories(parent);
        String name = directory.getFileName().toString();
        Path staging = parent.resolve("." + name + ".export");
        Path backup = parent.resolve("." + name + ".backup");
        deleteTree(staging);
        Files.createDirectory(staging);
        Path scratch = null;
        try {
            scratch = Files.createTempDirectory(Files.createDirectories(buffer), "song-export-");
            writeFolder(project, layout, staging, scratch, fileWritten, progress);
        } catch (IOException | RuntimeException | Error exception) {
            try {
                deleteTree(staging);
            } catch (IOException cleanup) {
                exception.addSuppressed(cleanup);
            }
            throw exception;
        } finally {
            if (scratch != null) {
                try {
                    deleteTree(scratch);
                } catch (IOException cleanup) {
                    warnings.add("Temporary files were left in " + scratch);
                }
            }
        }
        boolean replacing = Files.exists(directory, LinkOption.NOFOLLOW_LINKS);
        if (replacing) {
            try {
                deleteTree(backup);
                Files.move(directory, backup, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException failure) {
                try {
                    deleteTree(staging);
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
                throw failure;
            }
        }
        try {
            Files.move(staging, directory, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            if (replacing) {
                try {
                    Files.move(backup, directory, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException restore) {
                    failure.addSuppressed(restore);
                    throw new RecoveryException("The new song folder could not replace the old one, which could not"
                            + " be put back: " + failure.getMessage(), backup, failure);
                }
            }
            try {
                deleteTree(staging);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        if (replacing) {
            try {
                deleteTree(backup);
            } catch (IOException cleanup) {
                warnings.add("The previous song folder could not be removed: " + backup);
            }
        }
    }

    private static void writeFolder(uToolSongProject project, uToolSongExporter.Layout layout, Path folder,
                                    Path scratch, FileWritten fileWritten, uToolSongExporter.TransferProgress progress)
            throws IOException {
        var info = layout.info();
        int rate = info.samplingRate();
        int bits = layout.bits();
        long total = info.waveBytes();
        var midi = project.getMidiFile();
        if (midi != null) total += Files.size(midi.getFile().toPath());
        // Sources in another format are converted once each into the scratch folder.
        Map<File, File> readable = new LinkedHashMap<>();
        for (int i = 0; i < layout.tracks().size(); i++) {
            var information = layout.audio().get(i);
            File source = information.file;
            if (readable.containsKey(source)) continue;
            if (Math.round(information.sampleRate) == rate && information.resolution == bits) {
                readable.put(source, source);
            } else {
                File converted = scratch.resolve(readable.size() + ".wav").toFile();
                String stage = "Converting " + source.getName();
                try {
                    WavTools.convertForExport(source, converted, rate, bits,
                            fraction -> progress.updated(stage, fraction, 0));
                } catch (WavFileException exception) {
                    throw new IOException(source.getName() + ": " + exception.getMessage(), exception);
                }
                readable.put(source, converted);
            }
            interrupted();
        }
        long done = 0;
        for (var wave : layout.waves()) {
            Path file = folder.resolve(wave.name());
            String stage = "Writing " + wave.name();
            long bytes = uToolSongExporter.waveBytes(wave, bits);
            long before = done;
            long overall = total;
            try {
                writeWave(layout, wave, file.toFile(), readable, rate, bits, fraction ->
                        progress.updated(stage, fraction, (before + fraction * bytes) / Math.max(1, overall)));
            } catch (WavFileException exception) {
                throw new IOException(wave.name() + ": " + exception.getMessage(), exception);
            }
            done += bytes;
            fileWritten.written(file, bytes, total);
        }
        if (midi != null) {
            Path copy = folder.resolve(info.setData().midiName());
            Files.copy(midi.getFile().toPath(), copy, StandardCopyOption.COPY_ATTRIBUTES);
            done += Files.size(copy);
            fileWritten.written(copy, Files.size(copy), total);
        }
        byte[] set = project.getSetBytes(info.setData());
        Path settings = folder.resolve(info.settingsName());
        Files.write(settings, set);
        fileWritten.written(settings, set.length, total);
        progress.updated("Song written", 1, 1);
    }

    /**
     * Writes {@code wave}: frames {@code [start, start + frames)} of the song, each output channel from its track's
     * source channel (LP-16: the one track whose file it is), silence where no source reaches.
     */
    private static void writeWave(uToolSongExporter.Layout layout, uToolSongExporter.Wave wave, File target,
                                  Map<File, File> readable, int rate, int bits,
                                  java.util.function.DoubleConsumer progress)
            throws IOException, WavFileException {
        var tracks = layout.tracks();
        boolean mono = wave.track() >= 0;
        var feeds = mono ? List.of(tracks.get(wave.track())) : tracks;
        Map<File, WavFile> inputs = new HashMap<>();
        Map<File, int[][]> blocks = new HashMap<>();
        Map<File, Integer> counts = new HashMap<>();
        try (WavFile output = WavFile.newWavFile(target, wave.channels(), wave.frames(), bits, rate)) {
            for (var track : feeds) {
                File source = readable.get(layout.audio().get(tracks.indexOf(track)).file);
                if (!inputs.containsKey(source)) {
                    WavFile input = WavFile.openWavFile(source);
                    inputs.put(source, input);
                    blocks.put(source, new int[input.getNumChannels()][BLOCK_FRAMES]);
                    skip(input, wave.start());
                }
            }
            int[] interleaved = new int[wave.channels() * BLOCK_FRAMES];
            for (long written = 0; written < wave.frames(); ) {
                interrupted();
                int count = (int) Math.min(BLOCK_FRAMES, wave.frames() - written);
                for (var entry : inputs.entrySet()) {
                    counts.put(entry.getKey(), entry.getValue().readFrames(blocks.get(entry.getKey()), count));
                }
                java.util.Arrays.fill(interleaved, 0);
                for (var track : feeds) {
                    File source = readable.get(layout.audio().get(tracks.indexOf(track)).file);
                    int available = counts.get(source);
                    int[] samples = blocks.get(source)[Math.max(0, track.audioFileTrackIndex)];
                    int channel = mono ? 0 : track.channel;
                    for (int frame = 0; frame < available; frame++) {
                        interleaved[frame * wave.channels() + channel] = samples[frame];
                    }
                }
                output.writeFrames(interleaved, count);
                written += count;
                progress.accept((double) written / wave.frames());
            }
        } finally {
            for (WavFile input : inputs.values()) input.close();
        }
    }

    private static void skip(WavFile input, long frames) throws IOException, WavFileException {
        int[][] discard = new int[input.getNumChannels()][BLOCK_FRAMES];
        for (long left = frames; left > 0; ) {
            int read = input.readFrames(discard, (int) Math.min(BLOCK_FRAMES, left));
            if (read == 0) return;
            left -= read;
        }
    }

    private static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Export was interrupted.");
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                if (exception != null) throw exception;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
