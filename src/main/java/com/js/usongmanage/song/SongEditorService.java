package com.js.usongmanage.song;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Opens and saves MultiTrack song projects, guarding saves against changes made outside the
 * editor, and lists the WAV files the editor assigns.
 */
public final class SongEditorService {
    /** A folder (information null) or a WAV file of the audio browser. */
    public record AudioEntry(String name, Path path, boolean directory, WavFile.WavInformation information) {
    }

    /**
     * The node must be a Multitrack Songs category, folder or song on a device, and it must have
     * no problem.
     */
    public static boolean canCreate(LibraryNode node) {
        return node != null && node.device() != null && node.problem() == null
                && node.category() == ProjectLibraryLayout.Category.MULTITRACK_SONGS
                && (node.kind() == LibraryNode.Kind.CATEGORY || node.kind() == LibraryNode.Kind.FOLDER
                || node.kind() == LibraryNode.Kind.SONG);
    }

    public static boolean canEdit(LibraryNode node) {
        return canCreate(node) && node.kind() == LibraryNode.Kind.SONG && node.song() != null;
    }

    /** Editing always reads the project file again, whatever the node carries. */
    public SongDraft open(LibraryNode node, ApplicationSettings settings, boolean edit) throws Exception {
        if (edit ? !canEdit(node) : !canCreate(node)) {
            throw new IOException("Select a song or a Multitrack Songs folder.");
        }
        if (!settings.devices().contains(node.device())) {
            throw new IOException("This device is no longer enabled.");
        }
        Path root = ProjectLibraryLayout.devicePath(settings, node.device())
                .resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName());
        Path directory = node.kind() == LibraryNode.Kind.SONG ? node.path().getParent() : node.path();
        ProjectEditorSupport.checkDirectory(directory, root);
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            if (!edit) {
                var project = new uToolSongProject(ProjectEditorSupport.baseDevice(node.device()),
                        directory.resolve("New Song.songprj").toString(), settings.projectLibrary().toString());
                project.setSongType("multitrack");
                return new SongDraft(project, node.device(), root, directory, null, null);
            }
            Path path = node.path();
            byte[] before = Files.readAllBytes(path);
            var project = new uToolSongProject(path.toString(), settings.projectLibrary().toString());
            if (!Arrays.equals(before, Files.readAllBytes(path))) {
                throw new IOException("The song changed while opening. Open it again.");
            }
            project.setDeviceType(ProjectEditorSupport.baseDevice(node.device()));
            return new SongDraft(project, node.device(), root, directory, path, before);
        }
    }

    /** Sub-folders first, then the WAV files, each by name. */
    public List<AudioEntry> browse(Path target, Path root) throws Exception {
        ProjectEditorSupport.checkDirectory(target, root);
        List<AudioEntry> entries = new ArrayList<>();
        try (Stream<Path> list = Files.list(target)) {
            for (Path path : list.sorted(Comparator.comparing(path -> path.getFileName().toString()
                    .toLowerCase(Locale.ROOT))).toList()) {
                String name = path.getFileName().toString();
                if (Files.isDirectory(path)) {
                    entries.add(new AudioEntry(name, path, true, null));
                } else if (name.toLowerCase(Locale.ROOT).endsWith(".wav")) {
                    entries.add(new AudioEntry(name, path, false, new WavFile.WavInformation(path.toString())));
                }
            }
        }
        entries.sort(Comparator.comparing(entry -> !entry.directory()));
        return entries;
    }

    /**
     * Writes the project; a new one becomes `<folder>/<name>.songprj`, an existing one keeps its
     * file. With the Logic correction on and pending in `preview`, the MIDI file is corrected
     * first. The song's duration is the longer of its longest valid WAV and its MIDI file.
     */
    public Path save(SongDraft draft, ApplicationSettings settings, LogicMidi.Preview preview) throws Exception {
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            ProjectEditorSupport.validateName(draft.name, "song");
            if (!settings.devices().contains(draft.device)) {
                throw new IOException("This device is no longer enabled.");
            }
            ProjectEditorSupport.checkDirectory(draft.directory, draft.root);
            checkDuplicate(draft, settings);
            if (draft.file != null && !Arrays.equals(draft.originalBytes, Files.readAllBytes(draft.file))) {
                throw new IOException("The song was changed outside this editor. Close and reopen it before saving.");
            }
            double seconds = 0;
            if (!draft.midiPath.isBlank()) {
                if (preview == null) {
                    preview = LogicMidi.inspect(draft.midiPath, draft.sampleRate, settings);
                }
                if (settings.fixLogicMidi() && preview.needsCorrection()) {
                    LogicMidi.correct(draft.midiPath, settings);
                }
                seconds = preview.seconds();
            }
            var project = draft.project;
            project.setSongName(draft.name);
            project.setSongType("multitrack");
            project.setDeviceType(ProjectEditorSupport.baseDevice(draft.device));
            project.setSamplingRate(draft.sampleRate);
            project.setResolution(draft.resolution);
            project.setSyncUnits(draft.syncUnits);
            project.setMidiFileName(draft.midiPath);
            project.getTracks().clear();
            for (int channel = 0; channel < draft.channels.length; channel++) {
                var track = draft.channels[channel];
                if (track != null) {
                    track.channel = channel;
                    project.addTrack(track);
                    if (track.audioFile != null && track.audioFile.isValid) {
                        seconds = Math.max(seconds, track.audioFile.durationInSeconds);
                    }
                }
            }
            project.setDurationSeconds(seconds);
            boolean isNew = draft.file == null;
            Path target = isNew ? draft.directory.resolve(draft.name + ".songprj") : draft.file;
            if (isNew) {
                // createFile fails if the file exists, so a new song never overwrites another file.
                Files.createFile(target);
                project.setFullFileName(draft.directory.toString());
            }
            try {
                project.save();
            } catch (Exception exception) {
                if (isNew) {
                    Files.deleteIfExists(target);
                }
                throw exception;
            }
            draft.saved(target, Files.readAllBytes(target));
            return target;
        }
    }

    /**
     * The device's whole Multitrack Songs tree is searched; a clash on the file name or the
     * stored song name counts, and the draft's own file is skipped.
     */
    private static void checkDuplicate(SongDraft draft, ApplicationSettings settings) throws Exception {
        String key = ProjectEditorSupport.nameKey(draft.name);
        List<Path> candidates;
        try (Stream<Path> walk = Files.walk(draft.root)) {
            candidates = walk.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    && path.toString().toLowerCase(Locale.ROOT).endsWith(".songprj")).toList();
        }
        for (Path path : candidates) {
            if (path.equals(draft.file)) {
                continue;
            }
            String stem = path.getFileName().toString().replaceFirst("(?i)\\.songprj$", "");
            String stored;
            try {
                stored = uToolSongProject.loadMetadata(path.toString(), settings.projectLibrary().toString())
                        .getSongName();
            } catch (Exception exception) {
                // An unreadable song stops the save, because its name cannot be ruled out as a clash.
                throw new IOException("Could not check song names: " + path.getFileName(), exception);
            }
            if (ProjectEditorSupport.nameKey(stem).equals(key)
                    || ProjectEditorSupport.nameKey(Objects.requireNonNullElse(stored, "")).equals(key)) {
                throw new IOException("A song with this name already exists in this device's Multitrack Songs (including subfolders).");
            }
        }
    }
}
