package com.js.usongmanage.library;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.song.LogicMidi;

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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Project actions of the Project Library: duplicate, delete, copy sources into the Audio File Library,
 * relocate missing audio, and the song timing checks and updates shared with the export. Every action that
 * writes returns a {@link Change} holding each touched file's bytes before and after, so Undo and Redo
 * restore them.
 */
public final class ProjectManagement {
    /** Stored and measured durations closer than this count as the same. */
    private static final double SAME_SECONDS = 0.001;
    /** A duration difference above this is worth reviewing before an export. */
    private static final double REVIEW_SECONDS = 0.5;

    private ProjectManagement() {
    }

    /**
     * One file of a change. A null {@code before} means the file did not exist (undo deletes it). A null
     * {@code after} means the change deleted it, unless {@code copyOf} names the file it was copied from:
     * copied audio is not held in memory, redo copies it again.
     */
    public record FileChange(Path path, byte[] before, byte[] after, Path copyOf) {
    }

    /** An undoable project action; {@code select} is the path to select after the library reloads. */
    public record Change(String label, Path select, List<FileChange> files) {
        public Change {
            files = List.copyOf(files);
        }

        public void undo(ApplicationSettings settings) throws IOException {
            for (FileChange file : files.reversed()) {
                restore(file.path(), file.before(), null);
            }
        }

        public void redo(ApplicationSettings settings) throws IOException {
            for (FileChange file : files) {
                restore(file.path(), file.after(), file.copyOf());
            }
        }
    }

    /**
     * A song's source timing. {@code measured} is the longer of its longest WAV and its MIDI file (as the
     * Logic correction leaves it when that applies), {@code project} the duration stored in the project.
     */
    public record Timing(double measured, double project, boolean stale, boolean needsReview, String warning,
                         boolean logicCorrection) {
    }

    /** Missing audio files under a node and where they were found; only project links change on apply. */
    public record RelocationPlan(Path select, int missing, List<String> matches, List<String> problems,
                                 Map<Path, Path> relinks, List<Path> songs) {
        /** Only a plan that found every missing file, each in one place, is applied. */
        public boolean canApply() {
            return missing > 0 && problems.isEmpty();
        }
    }

    /** Song and playlist project files, including those that could not be loaded. */
    public static boolean isProject(LibraryNode node) {
        if (node.kind() == LibraryNode.Kind.SONG || node.kind() == LibraryNode.Kind.PLAYLIST) {
            return true;
        }
        return node.kind() == LibraryNode.Kind.ERROR && node.category() != null
                && node.path().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(node.category().extension())
                && Files.isRegularFile(node.path(), LinkOption.NOFOLLOW_LINKS);
    }

    /** Copies a project beside itself under a new name, which also becomes its song or playlist name. */
    public static Change duplicate(LibraryNode node, String name, ApplicationSettings settings) throws Exception {
        if (!isProject(node) || node.problem() != null) {
            throw new IOException("Select a song or playlist project.");
        }
        boolean song = node.song() != null;
        String extension = node.category().extension();
        ProjectEditorSupport.validateName(name, song ? "song" : "playlist");
        Path directory = node.path().getParent();
        Path target = directory.resolve(name + extension);
        String root = settings.projectLibrary().toString();
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            // Names are unique across the category tree, as the editors keep them.
            String key = ProjectEditorSupport.nameKey(name + extension);
            try (Stream<Path> walk = Files.walk(categoryRoot(node, settings))) {
                if (walk.anyMatch(path -> ProjectEditorSupport.nameKey(path.getFileName().toString()).equals(key))) {
                    throw new IOException("A " + (song ? "song" : "playlist") + " named “" + name
                            + "” already exists in this category (including subfolders).");
                }
            }
            Files.createFile(target);
            try {
                if (song) {
                    var project = new uToolSongProject(node.path().toString(), root);
                    project.setSongName(name);
                    project.setFullFileName(directory.toString());
                    project.save();
                } else {
                    var playlist = new uToolPlaylist(node.path().toString(), root, uToolSongProject::loadMetadata);
                    if (playlist.getPlaylistName() == null || playlist.getProjectType() == null) {
                        throw new IOException("The playlist could not be read.");
                    }
                    playlist.setPlaylistName(name);
                    playlist.setFullFileName(directory.toString());
                    if (!playlist.save()) {
                        throw new IOException("The playlist could not be saved. See the application log for details.");
                    }
                }
                return new Change("Duplicate " + node.name(), target,
                        List.of(new FileChange(target, null, Files.readAllBytes(target), null)));
            } catch (Exception exception) {
                Files.deleteIfExists(target);
                throw exception;
            }
        }
    }

    /** Deletes only the project file; audio, MIDI and the songs of a playlist are kept. */
    public static Change delete(LibraryNode node, ApplicationSettings settings) throws IOException {
        if (!isProject(node)) {
            throw new IOException("Select a song or playlist project.");
        }
        synchronized (MapShortNames.getInstance()) {
            byte[] before = Files.readAllBytes(node.path());
            Files.delete(node.path());
            return new Change("Delete " + node.name(), node.path().getParent(),
                    List.of(new FileChange(node.path(), before, null, null)));
        }
    }

    /**
     * Copies every audio source outside the Audio File Library of the songs under the node into
     * {@code <Audio File Library>/<song file name>/} and links the songs to the copies. An empty change means
     * every source is already there.
     */
    public static Change collectAudio(LibraryNode node, ApplicationSettings settings) throws Exception {
        Path library = settings.audioFileLibrary();
        List<FileChange> done = new ArrayList<>();
        Map<Path, Path> copies = new HashMap<>();
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            try {
                for (LibraryNode song : songs(node)) {
                    checkInterrupted();
                    var project = new uToolSongProject(song.path().toString(), settings.projectLibrary().toString());
                    String folder = stem(song.path());
                    boolean changed = false;
                    for (var track : project.getTracks()) {
                        Path source = audioPath(track);
                        if (source == null || source.startsWith(library)) {
                            continue;
                        }
                        Path copy = copies.get(source);
                        if (copy == null) {
                            if (!Files.isRegularFile(source)) {
                                throw new IOException("Audio file is missing: " + source);
                            }
                            copy = copyDestination(library.resolve(folder), source);
                            if (!Files.exists(copy)) {
                                Files.createDirectories(copy.getParent());
                                Files.copy(source, copy, StandardCopyOption.COPY_ATTRIBUTES);
                                done.add(new FileChange(copy, null, null, source));
                            }
                            copies.put(source, copy);
                        }
                        track.audioFile = new WavFile.WavInformation(copy.toString());
                        track.setValidationTimestamp(track.audioFile.getFileTimeStamp());
                        changed = true;
                    }
                    if (changed) {
                        done.add(save(project, song.path()));
                    }
                }
            } catch (Exception exception) {
                new Change("", null, done).undo(settings);
                throw exception;
            }
        }
        return new Change("Copy sources of " + node.name(), node.path(), done);
    }

    public static boolean canRelocate(LibraryNode node) {
        return node.count(LibraryNode.Kind.SONG) > 0;
    }

    /** The number of distinct audio files that the songs under the node link to and that do not exist. */
    public static int missingAudio(LibraryNode node, ApplicationSettings settings) throws Exception {
        return missingFiles(node).size();
    }

    /**
     * Searches the folder and its subfolders for the missing audio files under the node. A file matches by
     * name (ignoring case) when it is a readable WAV with the channels the tracks use; among several such
     * files the one sharing the most parent folder names with the missing path wins, and a tie is a problem.
     */
    public static RelocationPlan planRelocation(LibraryNode node, Path folder, ApplicationSettings settings)
            throws Exception {
        Map<Path, Integer> missing = missingFiles(node);
        Map<String, List<Path>> found = new HashMap<>();
        for (Path path : missing.keySet()) {
            found.put(path.getFileName().toString().toLowerCase(Locale.ROOT), new ArrayList<>());
        }
        Files.walkFileTree(folder, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                checkInterrupted();
                var candidates = found.get(file.getFileName().toString().toLowerCase(Locale.ROOT));
                if (candidates != null && attributes.isRegularFile()) {
                    candidates.add(file.toAbsolutePath().normalize());
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exception) {
                return FileVisitResult.CONTINUE;
            }
        });
        Map<Path, Path> relinks = new LinkedHashMap<>();
        List<String> matches = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        for (var entry : missing.entrySet()) {
            Path lost = entry.getKey();
            List<Path> usable = new ArrayList<>();
            for (Path candidate : found.get(lost.getFileName().toString().toLowerCase(Locale.ROOT))) {
                checkInterrupted();
                var information = new WavFile.WavInformation(candidate.toString());
                if (information.isValid && information.isSupported && information.channels >= entry.getValue()) {
                    usable.add(candidate);
                }
            }
            int best = usable.stream().mapToInt(candidate -> sharedFolders(lost, candidate)).max().orElse(-1);
            List<Path> closest = usable.stream().filter(candidate -> sharedFolders(lost, candidate) == best).toList();
            if (closest.size() == 1) {
                relinks.put(lost, closest.getFirst());
                matches.add(lost + "\n→ " + closest.getFirst());
            } else if (closest.isEmpty()) {
                problems.add(lost + "\nNo readable WAV file of this name with " + entry.getValue()
                        + (entry.getValue() == 1 ? " channel" : " channels") + " was found.");
            } else {
                problems.add(lost + "\nSeveral files match equally: " + String.join(", ",
                        closest.stream().map(Path::toString).toList()));
            }
        }
        List<Path> songs = songs(node).stream().filter(song -> song.song().getTracks().stream()
                .map(ProjectManagement::audioPath).anyMatch(missing::containsKey)).map(LibraryNode::path).toList();
        return new RelocationPlan(node.path(), missing.size(), matches, problems, relinks, songs);
    }

    /** Links the plan's songs to the files found; audio and MIDI files are not touched. */
    public static Change applyRelocation(RelocationPlan plan, ApplicationSettings settings) throws Exception {
        if (!plan.canApply()) {
            throw new IOException("Not every missing audio file was found.");
        }
        List<FileChange> done = new ArrayList<>();
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            try {
                for (Path song : plan.songs()) {
                    var project = new uToolSongProject(song.toString(), settings.projectLibrary().toString());
                    boolean changed = false;
                    for (var track : project.getTracks()) {
                        Path found = plan.relinks().get(audioPath(track));
                        if (found != null) {
                            track.audioFile = new WavFile.WavInformation(found.toString());
                            track.setValidationTimestamp(track.audioFile.getFileTimeStamp());
                            changed = true;
                        }
                    }
                    if (changed) {
                        done.add(save(project, song));
                    }
                }
            } catch (Exception exception) {
                new Change("", null, done).undo(settings);
                throw exception;
            }
        }
        return new Change("Relocate missing audio files", plan.select(), done);
    }

    public static Timing inspectTiming(LibraryNode node, ApplicationSettings settings) throws Exception {
        if (node.song() == null) {
            throw new IOException("Select a song project.");
        }
        return inspectTiming(node.song(), node.path(), settings);
    }

    /** Reads the song's WAV headers and its MIDI file; a missing or unreadable WAV fails the inspection. */
    public static Timing inspectTiming(uToolSongProject project, Path projectFile, ApplicationSettings settings)
            throws Exception {
        double audio = 0;
        Set<Path> seen = new HashSet<>();
        for (var track : project.getTracks()) {
            Path path = audioPath(track);
            if (path == null || !seen.add(path)) {
                continue;
            }
            checkInterrupted();
            var information = new WavFile.WavInformation(path.toString());
            if (!information.isValid) {
                throw new IOException(projectFile.getFileName() + ": audio file is missing or unreadable: " + path);
            }
            audio = Math.max(audio, information.durationInSeconds);
        }
        double midi = 0;
        boolean logicCorrection = false;
        if (!project.getMidiFileName().isBlank()) {
            var preview = LogicMidi.inspect(project.getMidiFileName(), project.getSamplingRate(), settings);
            midi = preview.seconds();
            logicCorrection = settings.fixLogicMidi() && preview.needsCorrection();
        }
        double measured = Math.max(audio, midi);
        double stored = project.getDurationSeconds();
        boolean differs = !(Math.abs(measured - stored) < SAME_SECONDS);
        boolean stale = logicCorrection || differs;
        String warning = ((differs ? "Saved song duration " + seconds(stored) + ", current source duration "
                + seconds(measured) + ". " : "") + (logicCorrection ? "The linked MIDI file needs the Logic Pro MIDI correction." : "")).strip();
        return new Timing(measured, stored, stale, stale && timingDifferenceWorthReviewing(stored, measured),
                warning, logicCorrection);
    }

    /** The warning for a song with a linked MIDI file whose timing is stale. */
    public static String midiTimingError(Timing timing) {
        return timing.logicCorrection()
                ? "The linked MIDI file needs the Logic Pro MIDI correction (song duration " + seconds(timing.measured()) + ")."
                : "The saved song duration (" + seconds(timing.project()) + ") differs from the MIDI and audio sources ("
                        + seconds(timing.measured()) + ").";
    }

    /** Song path to MIDI timing warning for every song with a linked MIDI file under the node; absent = healthy. */
    public static Map<Path, String> midiTimingErrors(LibraryNode root, ApplicationSettings settings) throws Exception {
        Map<Path, String> errors = new HashMap<>();
        for (LibraryNode song : songs(root)) {
            checkInterrupted();
            if (song.song().getMidiFileName().isBlank()) {
                continue;
            }
            try {
                Timing timing = inspectTiming(song, settings);
                if (timing.stale()) {
                    errors.put(song.path(), midiTimingError(timing));
                }
            } catch (InterruptedIOException interrupted) {
                throw interrupted;
            } catch (Exception exception) {
                errors.put(song.path(), "MIDI timing could not be checked: " + exception.getMessage());
            }
        }
        return errors;
    }

    /** A loaded song of the current Project Library. */
    public static boolean canUpdateTiming(LibraryNode node, ApplicationSettings settings) {
        return node.kind() == LibraryNode.Kind.SONG && node.song() != null && node.problem() == null
                && node.path().startsWith(settings.projectLibrary());
    }

    /**
     * Applies the Logic correction to the MIDI file where it is due and stores the measured duration in the
     * project.
     */
    public static Change repairTiming(LibraryNode node, ApplicationSettings settings) throws Exception {
        if (!canUpdateTiming(node, settings)) {
            throw new IOException("Select a song of the Project Library.");
        }
        List<FileChange> done = new ArrayList<>();
        Timing timing;
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            var project = new uToolSongProject(node.path().toString(), settings.projectLibrary().toString());
            timing = inspectTiming(project, node.path(), settings);
            try {
                if (timing.logicCorrection()) {
                    Path midi = Path.of(project.getMidiFileName());
                    byte[] before = Files.readAllBytes(midi);
                    if (LogicMidi.correct(project.getMidiFileName(), settings)) {
                        done.add(new FileChange(midi, before, Files.readAllBytes(midi), null));
                    }
                }
                if (!(Math.abs(timing.measured() - project.getDurationSeconds()) < SAME_SECONDS)) {
                    project.setDurationSeconds(timing.measured());
                    done.add(save(project, node.path()));
                }
            } catch (Exception exception) {
                new Change("", null, done).undo(settings);
                throw exception;
            }
        }
        return new Change(timing.logicCorrection() ? "Correct MIDI timing of " + node.name()
                : "Update project timing of " + node.name(), node.path(), done);
    }

    /** {@link #repairTiming} for the export review; returns the reloaded song. */
    public static LibraryNode updateTiming(LibraryNode node, ApplicationSettings settings) throws Exception {
        repairTiming(node, settings);
        return new ProjectLibraryService().loadExportProject(settings, node.device(), node.category(), node.path());
    }

    /** Refuses an export of a song whose timing is stale. */
    public static void requireExportTiming(Timing timing) throws IOException {
        if (timing.stale()) {
            throw new IOException(timing.logicCorrection()
                    ? "The linked MIDI file needs the Logic Pro MIDI correction. Update Project Timing before exporting."
                    : "The saved song duration differs from the MIDI and audio sources. Update Project Timing before exporting.");
        }
    }

    /** With "Correct MIDI duration from Logic Pro exports", a song with a linked MIDI file needs current timing. */
    public static void requireExportTiming(uToolSongProject project, Path projectFile, ApplicationSettings settings)
            throws Exception {
        if (settings.fixLogicMidi() && !project.getMidiFileName().isBlank()) {
            requireExportTiming(inspectTiming(project, projectFile, settings));
        }
    }

    /** A missing stored duration, or one more than half a second off, is worth reviewing. */
    public static boolean timingDifferenceWorthReviewing(double storedSeconds, double plannedSeconds) {
        return Double.isFinite(plannedSeconds)
                && (!Double.isFinite(storedSeconds) || Math.abs(storedSeconds - plannedSeconds) > REVIEW_SECONDS);
    }

    private static void restore(Path path, byte[] bytes, Path copyOf) throws IOException {
        if (bytes == null && copyOf == null) {
            Files.deleteIfExists(path);
            return;
        }
        Files.createDirectories(path.getParent());
        Path staged = Files.createTempFile(path.getParent(), ".usong-restore-", ".tmp");
        try {
            if (bytes != null) {
                Files.write(staged, bytes);
            } else {
                Files.copy(copyOf, staged, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
            Files.move(staged, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(staged);
        }
    }

    private static FileChange save(uToolSongProject project, Path file) throws IOException {
        byte[] before = Files.readAllBytes(file);
        project.save();
        return new FileChange(file, before, Files.readAllBytes(file), null);
    }

    private static List<LibraryNode> songs(LibraryNode node) {
        List<LibraryNode> songs = new ArrayList<>();
        if (node.kind() == LibraryNode.Kind.SONG && node.song() != null) {
            songs.add(node);
        }
        for (LibraryNode child : node.children()) {
            songs.addAll(songs(child));
        }
        return songs;
    }

    /** Missing audio file to the number of channels its tracks need. */
    private static Map<Path, Integer> missingFiles(LibraryNode node) throws IOException {
        Map<Path, Integer> missing = new LinkedHashMap<>();
        for (LibraryNode song : songs(node)) {
            for (var track : song.song().getTracks()) {
                checkInterrupted();
                Path path = audioPath(track);
                if (path != null && !Files.isRegularFile(path)) {
                    missing.merge(path, Math.max(1, track.audioFileTrackIndex + 1), Math::max);
                }
            }
        }
        return missing;
    }

    private static Path audioPath(uToolSongProject.uToolProjectTrack track) {
        return track.audioFile == null || track.audioFile.file == null || track.audioFile.file.getPath().isBlank()
                ? null : track.audioFile.file.toPath().toAbsolutePath().normalize();
    }

    /** The source's name in the folder, or "name (2).wav"… when another file already holds that name. */
    private static Path copyDestination(Path folder, Path source) throws IOException {
        String name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        for (int number = 1; ; number++) {
            Path candidate = folder.resolve(number == 1 ? name : base + " (" + number + ")" + extension);
            if (!Files.exists(candidate) || Files.mismatch(source, candidate) == -1) {
                return candidate;
            }
        }
    }

    /** How many folder names above the file name the two paths share, counted from the file upwards. */
    private static int sharedFolders(Path lost, Path candidate) {
        int shared = 0;
        for (int a = lost.getNameCount() - 2, b = candidate.getNameCount() - 2; a >= 0 && b >= 0; a--, b--) {
            if (!lost.getName(a).toString().equalsIgnoreCase(candidate.getName(b).toString())) {
                break;
            }
            shared++;
        }
        return shared;
    }

    private static Path categoryRoot(LibraryNode node, ApplicationSettings settings) {
        return node.device() == null ? ProjectLibraryLayout.stereoSongsPath(settings)
                : ProjectLibraryLayout.devicePath(settings, node.device()).resolve(node.category().folderName());
    }

    private static String stem(Path file) {
        return file.getFileName().toString().replaceFirst("(?i)\\.songprj$", "");
    }

    private static String seconds(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.3f s", value) : "none";
    }

    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Cancelled.");
        }
    }
}
