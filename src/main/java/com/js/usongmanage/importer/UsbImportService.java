/*
 * Imports recordings from a device volume into a session folder under a chosen audio root, and can
 * also create song and playlist project files in the project library. find lists candidate takes,
 * stereo WAVs and .play playlists. inspect turns a chosen path into a Selection of distinct Audio
 * items and playlist entries. preview and previewSynchronized plan and check every destination
 * without writing. importSelections and importSynchronized re-inspect the sources, then hand a
 * staging callback to importSession, which writes into a hidden temporary folder and moves each
 * staged item into place, undoing its work if anything fails or is cancelled.
 */
package com.js.usongmanage.importer;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.editor.SyncFoldersDialog;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.playlist.TargetPlaylistEditorService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

/**
 * Holds one TakeImportService, so every method that inspects or writes multitrack takes goes
 * through the same instance; the other helpers are static.
 */
final class UsbImportService {
    /**
     * Default device used by the overloads without a device argument and by every synchronized
     * import.
     */
    private static final SupportedDevice DEVICE = SupportedDevice.UTRACK24;
    private final TakeImportService takes = new TakeImportService();

    /**
     * One source item, either a multitrack take (take set, stereo null) or a stereo WAV (stereo
     * set, take null); every construction in this class fills exactly one of the two, which frames
     * relies on.
     */
    record Audio(Path path, String name, TakeImportService.Take take, WavFile.WavInformation stereo) {
        boolean isStereo() { return stereo != null; }
        long frames() { return isStereo() ? stereo.frames : take.frames(); }
    }
    /**
     * A playlist slot that refers to an Audio by its source path, carrying the start mode and
     * delay read from the source playlist.
     */
    record Entry(Path source, uToolPlaylist.START_MODE mode, int delay) { }
    /**
     * A resolved source: the picked path, its name, its distinct audio in first-use order and its
     * playlist entries (empty when a single take or WAV was picked); frames counts each distinct
     * audio once.
     */
    record Selection(Path path, String name, List<Audio> audio, List<Entry> playlist) {
        long frames() { return audio.stream().mapToLong(Audio::frames).sum(); }
    }
    /**
     * session names the folder created under the audio root and under each project category; split
     * is passed to the take splitter; addProjects turns on song and playlist project creation.
     */
    record Options(String session, TakeImportService.Split split, boolean addProjects) { }
    /**
     * parts holds one folder per split part, or the output itself when there is one part; projects
     * holds the matching .songprj paths when projects are requested; markers are marker positions
     * in seconds.
     */
    record AudioPreview(Audio source, Path destination, List<Path> parts,
            List<Path> projects, List<Double> markers) { }
    /**
     * bytes is the estimated amount to write; free is the usable space of the file store holding
     * the audio root.
     */
    record Preview(List<AudioPreview> audio, List<Path> playlists, long bytes, long free) { }
    /**
     * A staged file or folder and the final path it is moved to once staging completes.
     */
    private record Publication(Path staged, Path destination) { }

    /**
     * Lists importable items under a source folder. If the folder is itself a playlist folder or a
     * stereo folder, its whole tree is walked and returned in natural path order. Otherwise takes
     * found by TakeImportService are combined with playlists from playlist folders among the
     * children, from #PLAYLISTS folders inside a Recording child, and with WAVs and playlists from
     * stereo-named children.
     */
    List<Path> find(Path source) throws IOException {
        // toRealPath fails if the source does not exist and gives a real final name for the
        // folder-name checks below.
        Path root = source.toRealPath();
        // Name-only check: the Playlist.play path is built from the folder name alone, not from
        // the real location.
        if (root.getFileName() != null && TargetPlaylistEditorService.supports(
                root.getFileName().resolve("Playlist.play")))
            try (Stream<Path> files = Files.walk(root)) {
                return files.filter(UsbImportService::isPlaylist).sorted().toList();
            }
        if (root.getFileName() != null && isStereoFolder(root.getFileName().toString()))
            try (Stream<Path> files = Files.walk(root)) {
                return files.filter(path -> regularWithExtension(path, ".wav") || isPlaylist(path))
                        .sorted().toList();
            }
        // Takes found at the root come first; the child folders below add playlists and stereo
        // files.
        var result = new ArrayList<>(takes.findTakes(root));
        try (Stream<Path> children = Files.list(root)) {
            // With NOFOLLOW_LINKS a symbolic link to a folder is not treated as a folder, so
            // linked children are skipped.
            for (Path child : children.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)).toList()) {
                String name = child.getFileName().toString();
                if (TargetPlaylistEditorService.supports(Path.of(name, "Playlist.play")))
                    try (Stream<Path> files = Files.walk(child)) {
                        result.addAll(files.filter(UsbImportService::isPlaylist).toList());
                    }
                else if (name.equalsIgnoreCase("Recording"))
                    try (Stream<Path> folders = Files.list(child)) {
                        // Only #PLAYLISTS subfolders directly inside Recording are walked for
                        // playlists.
                        for (Path directory : folders.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                                && path.getFileName().toString().equalsIgnoreCase("#PLAYLISTS")).toList())
                            try (Stream<Path> files = Files.walk(directory)) {
                                result.addAll(files.filter(UsbImportService::isPlaylist).toList());
                            }
                    }
                else if (isStereoFolder(name))
                    try (Stream<Path> files = Files.walk(child)) {
                        result.addAll(files.filter(path -> regularWithExtension(path, ".wav") || isPlaylist(path)).toList());
                    }
            }
        }
        // distinct drops any path collected twice; the order compares the path text ignoring case.
        return result.stream().distinct().sorted(Comparator.comparing(Path::toString, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    Selection inspect(Path path) throws IOException { return inspect(path, DEVICE); }
    /**
     * Builds a Selection from a take folder, stereo WAV or playlist file. Playlists of other
     * devices are read through readForImport; playlists of the default device are opened as a
     * draft from the target tree containing them. Audio is deduplicated by path in order of first
     * use while entries keep every occurrence, so a song used twice gives one Audio and two
     * Entries.
     */
    Selection inspect(Path path, SupportedDevice device) throws IOException {
        if (!isPlaylist(path)) {
            Audio audio = inspectAudio(path, device);
            return new Selection(path, audio.name(), List.of(audio), List.of());
        }
        // Playlists from this device are refused; only its recorded takes can be imported.
        if (device == SupportedDevice.LR_16) throw new IOException("Choose a recorded LR-16 take.");
        if (device != DEVICE) {
            var playlist = new TargetPlaylistEditorService().readForImport(path, device);
            var audio = new java.util.LinkedHashMap<Path, Audio>();
            var entries = new ArrayList<Entry>();
            for (var entry : playlist.entries()) {
                // Each distinct path is inspected once; later entries for it reuse the result.
                if (!audio.containsKey(entry.path())) audio.put(entry.path(), inspectAudio(entry.path(), device));
                entries.add(new Entry(entry.path(), entry.mode(), entry.delay()));
            }
            return new Selection(path, playlist.name(), List.copyOf(audio.values()), List.copyOf(entries));
        }
        // Walks up to the nearest folder whose name is accepted, then takes its parent as the
        // target root. For /mnt/usb/P/sub/list.play with P accepted, root becomes /mnt/usb/P and
        // then /mnt/usb.
        Path root = path.getParent();
        while (root != null && root.getParent() != null && !TargetPlaylistEditorService.supports(
                Path.of(root.getFileName().toString(), "Playlist.play"))) root = root.getParent();
        // Throws when the walk reached the filesystem root, or started with no parent, without
        // finding a matching folder.
        if (root == null || root.getParent() == null) throw new IOException("Choose a playlist in a uTrack24 playlist folder.");
        root = root.getParent();
        var target = new ExportTargetService().scan(root);
        // The draft is opened by the playlist's path relative to the scanned target root.
        var draft = new TargetPlaylistEditorService().open(target, root.relativize(path));
        var audio = new java.util.LinkedHashMap<Path, Audio>();
        var entries = new ArrayList<Entry>();
        for (var item : draft.items()) {
            LibraryNode song = item.song();
            // A single song with a reported problem aborts the whole inspection.
            if (song.problem() != null) throw new IOException("Playlist contains an unavailable song: " + song.name());
            if (!audio.containsKey(song.path())) audio.put(song.path(), inspectAudio(song.path(), device));
            entries.add(new Entry(song.path(), item.entry().startMode, item.entry().startModeDelay));
        }
        // An empty default-device playlist is rejected.
        if (entries.isEmpty()) throw new IOException("The selected playlist has no songs.");
        return new Selection(path, draft.name(), List.copyOf(audio.values()), List.copyOf(entries));
    }

    Path importSelection(Selection selection, Path destination, Options options,
            ApplicationSettings settings, BooleanSupplier cancelled, LongConsumer progress) throws Exception {
        return importSelection(selection, destination, options, settings, DEVICE, cancelled, progress);
    }

    Path importSelection(Selection selection, Path destination, Options options,
            ApplicationSettings settings, SupportedDevice device, BooleanSupplier cancelled,
            LongConsumer progress) throws Exception {
        return importSelections(List.of(selection), destination, options, settings, device, cancelled, progress);
    }

    /**
     * Merges audio across selections by source path, keeping the first Audio seen, so a take used
     * by two playlists is imported once.
     */
    private static List<Audio> uniqueAudio(List<Selection> selections) {
        var audio = new java.util.LinkedHashMap<Path, Audio>();
        for (Selection selection : selections)
            for (Audio item : selection.audio()) audio.putIfAbsent(item.path(), item);
        return List.copyOf(audio.values());
    }

    /**
     * Validates the options and plans every output without writing: one folder per distinct audio
     * under the session, part folders when a take is split, a .songprj per part and a .playlistprj
     * per non-empty playlist when projects are requested. Each planned path must not exist yet and
     * must have a nameKey unique within the plan. Also estimates bytes to write and reads usable
     * space.
     */
    Preview preview(List<Selection> selections, Path destination, Options options,
            ApplicationSettings settings, SupportedDevice device, BooleanSupplier cancelled)
            throws IOException {
        ProjectEditorSupport.validateName(options.session(), "session");
        if (options.addProjects() && device == SupportedDevice.LR_16)
            throw new IOException("LR-16 is an audio-only import source.");
        if (options.addProjects() && !settings.devices().contains(device))
            throw new IOException("Enable " + device.getDisplayName()
                    + " in Application Settings to create projects.");
        // The audio root is resolved to its real path before the session folder is placed under
        // it.
        Path audioRoot = destination.toRealPath();
        Path session = audioRoot.resolve(options.session());
        var audio = new ArrayList<AudioPreview>();
        var playlists = new ArrayList<Path>();
        var destinations = new java.util.HashSet<String>();
        long bytes = 0;
        for (Audio item : uniqueAudio(selections)) {
            checkCancelled(cancelled);
            // Refuses a session folder at or inside a source take or WAV, which would have the
            // import write into what it reads.
            if (session.startsWith(item.path())) throw new IOException("Choose a destination outside the source audio.");
            Path output = session.resolve(item.name());
            checkDestination(output, destinations);
            // A stereo WAV always has one part of its full length; a take is divided by
            // partLengths using the chosen split.
            var lengths = item.isStereo() ? List.of(item.frames())
                    : TakeImportService.partLengths(item.take(), options.split(), cancelled);
            var parts = new ArrayList<Path>();
            var projects = new ArrayList<Path>();
            for (int index = 0; index < lengths.size(); index++) {
                String name = TakeImportService.partName(item.name(), lengths.size(), index);
                // With one part the audio folder is the part; with several, each part gets a
                // partFolder subfolder, so three parts give output/partFolder(0), (1) and (2).
                parts.add(lengths.size() == 1 ? output : output.resolve(TakeImportService.partFolder(index)));
                if (options.addProjects()) {
                    Path project = songFolder(item, options, settings, device).resolve(name + ".songprj");
                    checkDestination(project, destinations);
                    projects.add(project);
                }
                if (!item.isStereo()) {
                    // Each channel file is estimated as a 44-byte header plus frames times bytes
                    // per sample, padded to even length. For 1000 frames of 24-bit audio on 8
                    // channels: data 3000, pad 0, (44 + 3000) × 8 = 24352 bytes. The Exact methods
                    // throw on overflow instead of wrapping.
                    long data = Math.multiplyExact(lengths.get(index), item.take().format().bits() / 8L);
                    bytes = Math.addExact(bytes, Math.multiplyExact(44L + data + (data & 1),
                            item.take().format().channels()));
                }
            }
            // Stereo WAVs are copied whole, so their file size counts exactly.
            if (item.isStereo()) bytes = Math.addExact(bytes, Files.size(item.path()));
            // Marker frames become seconds: frame 96000 at 48000 Hz gives 2.0.
            var markerFrames = item.isStereo() ? List.<Long>of() : TakeImportService.markerFrames(item.take(), cancelled);
            List<Double> markers = item.isStereo() ? List.of() : markerFrames.stream()
                    .map(frame -> (double) frame / item.take().format().sampleRate()).toList();
            audio.add(new AudioPreview(item, output, List.copyOf(parts), List.copyOf(projects), markers));
        }
        // Playlist projects are planned only for selections that came from a playlist.
        if (options.addProjects()) for (Selection selection : selections)
            if (!selection.playlist().isEmpty()) {
                Path path = playlistDestination(selection, options, settings, device);
                checkDestination(path, destinations);
                playlists.add(path);
            }
        return new Preview(List.copyOf(audio), List.copyOf(playlists), bytes,
                Files.getFileStore(audioRoot).getUsableSpace());
    }

    /**
     * Fails if the path already exists on disk or if another path planned with the same set has
     * the same nameKey, so two planned outputs mapping to one key are caught before writing.
     */
    private static void checkDestination(Path path, java.util.Set<String> destinations) throws IOException {
        requireUnused(path);
        if (!destinations.add(ProjectEditorSupport.nameKey(path.toString())))
            throw new IOException("Multiple imports would write to " + path);
    }

    /**
     * Re-inspects each selection and fails if its name, entries or audio paths changed since it
     * was chosen, then recomputes the preview and refuses when estimated bytes exceed free space.
     * Staging writes each distinct audio into the temp folder, queues its move to the session,
     * optionally stages song projects, and lastly stages playlist projects that refer to those
     * songs.
     */
    Path importSelections(List<Selection> selections, Path destination, Options options,
            ApplicationSettings settings, SupportedDevice device, BooleanSupplier cancelled,
            LongConsumer progress) throws Exception {
        if (selections.isEmpty()) throw new IOException("Select at least one source item.");
        for (Selection selection : selections) {
            checkCancelled(cancelled);
            Selection current = inspect(selection.path(), device);
            if (!selection.name().equals(current.name())
                    || !selection.playlist().equals(current.playlist())
                    || !selection.audio().stream().map(Audio::path).toList()
                            .equals(current.audio().stream().map(Audio::path).toList()))
                throw new IOException("The source changed. Select it again before importing.");
        }
        // The preview repeats the destination and name checks against the current disk state
        // before anything is written.
        Preview preview = preview(selections, destination, options, settings, device, cancelled);
        if (preview.bytes() > preview.free())
            throw new IOException("Not enough free space at the destination.");
        Path audioRoot = destination.toRealPath();
        Path session = audioRoot.resolve(options.session());
        // This callback runs inside importSession; whatever it adds to publications is moved into
        // place only after it returns without error.
        return importSession(audioRoot, session, cancelled, (stage, directories, stagedFiles, publications) -> {
            // Maps each audio source path to the song projects made from its parts, in part order,
            // so stagePlaylist can expand an entry into all of them.
            var songs = new java.util.HashMap<Path, List<uToolSongProject>>();
            long completed = 0;
            for (Audio audio : uniqueAudio(selections)) {
                checkCancelled(cancelled);
                Path output = session.resolve(audio.name());
                requireUnused(output);
                List<TakeImportService.Part> parts;
                // Progress is cumulative frames across all audio; previous is captured so the
                // per-take callback reports previous plus the frames written so far.
                long previous = completed;
                if (audio.isStereo()) {
                    Path folder = Files.createDirectory(stage.resolve(audio.name()));
                    Path wave = folder.resolve("Stereo.wav");
                    copyStereo(audio.path(), wave, cancelled);
                    parts = List.of(new TakeImportService.Part(audio.name(), folder, audio.frames()));
                } else parts = takes.importTake(audio.take(), stage, options.split(), cancelled,
                        frames -> progress.accept(previous + frames));
                publications.add(new Publication(stage.resolve(audio.name()), output));
                // Stereo songs get one track on channel 0; takes use the take's output channels;
                // sync units is 1 for an ordinary import.
                if (options.addProjects())
                    songs.put(audio.path(), stageSongs(audio, parts, stage.resolve(audio.name()), output,
                            options, settings, device, directories, stagedFiles, publications,
                            audio.isStereo() ? List.of(0) : audio.take().outputChannels(), 1));
                // After each audio, progress jumps to the full cumulative count, which also covers
                // stereo copies that report nothing while copying.
                completed += audio.frames();
                progress.accept(completed);
            }
            if (options.addProjects()) for (Selection selection : selections)
                if (!selection.playlist().isEmpty())
                    stagePlaylist(selection, songs, options, settings, device,
                            directories, stagedFiles, publications);
        });
    }

    /**
     * Plan for one take of a synchronized import: role, output folder, channel offset, part
     * lengths, shifted channel numbers, and the wave and project paths it will produce.
     */
    record SyncUnit(String role, TakeImportService.Take take, String name, Path output,
            int offset, List<Long> lengths, List<Integer> channels, List<Path> waves,
            List<Path> projects) { }

    record SyncPreview(SyncFoldersDialog.Mode mode, Path root, Path session,
            List<SyncUnit> units, long bytes, long free) { }

    /**
     * Writes content into the staging folder and records created folders, temporary files and
     * pending moves in the given lists, which importSession then publishes or undoes.
     */
    @FunctionalInterface
    private interface StageImport {
        void stage(Path stage, List<Path> directories, List<Path> stagedFiles,
                List<Publication> publications) throws Exception;
    }

    /**
     * Plans one master take plus one to three slave takes. Stacked mode puts all takes into one
     * output named after the master, requires the master's frame count, uses the master's split,
     * and shifts take i's channels by i × stride. Otherwise each take gets its own output, slaves
     * suffixed with their role, keeps its own split and channels, and must match the master's
     * channel count. Rate and bit depth must match in both modes.
     */
    SyncPreview previewSynchronized(TakeImportService.Take master, SyncFoldersDialog.Selection selection,
            Path destination, Options options, ApplicationSettings settings, BooleanSupplier cancelled)
            throws Exception {
        ProjectEditorSupport.validateName(options.session(), "session");
        if (options.addProjects() && !settings.devices().contains(DEVICE))
            throw new IOException("Enable uTrack24 in Application Settings to create projects.");
        Path audioRoot = destination.toRealPath();
        Path session = audioRoot.resolve(options.session());
        if (selection.folders().size() < 2 || selection.folders().size() > 4)
            throw new IOException("Choose the Master take and one to three Slave takes.");
        var units = new ArrayList<TakeImportService.Take>();
        // Stride is 8 at 88200 Hz or above and 24 below; it serves both as the channel offset step
        // and as the value passed to takes.inspect.
        int stride = master.format().sampleRate() >= 88_200 ? 8 : 24;
        boolean stacked = selection.mode() == SyncFoldersDialog.Mode.STACKED;
        for (int index = 0; index < selection.folders().size(); index++) {
            checkCancelled(cancelled);
            var unit = takes.inspect(selection.folders().get(index), stride);
            // Folder 0 is the master; a re-inspection that differs from the master passed in means
            // the take changed after it was chosen.
            if (index == 0 && !unit.equals(master)) throw new IOException("Master take changed. Select it again.");
            // Duplicate take folders, or a session inside any take, are refused.
            if (units.stream().anyMatch(other -> unit.directory().equals(other.directory()))
                    || session.startsWith(unit.directory()))
                throw new IOException("Choose separate source takes and an outside destination.");
            if (unit.format().sampleRate() != master.format().sampleRate()
                    || unit.format().bits() != master.format().bits()
                    || (stacked ? unit.frames() != master.frames()
                        : unit.format().channels() != master.format().channels()))
                throw new IOException("Incompatible format or frame count on " + role(index) + ".");
            verifyRole(unit, role(index));
            units.add(unit);
        }
        var masterLengths = TakeImportService.partLengths(master, options.split(), cancelled);
        long required = 0;
        var planned = new ArrayList<SyncUnit>();
        var destinations = new java.util.HashSet<String>();
        for (int index = 0; index < units.size(); index++) {
            var unit = units.get(index);
            var lengths = stacked ? masterLengths
                    : TakeImportService.partLengths(unit, options.split(), cancelled);
            var name = index == 0 || stacked ? master.name() : master.name() + "_" + role(index);
            var output = session.resolve(name);
            // In stacked mode only the first take registers the shared output and project paths,
            // since the others write into the same ones.
            if (!stacked || index == 0) checkDestination(output, destinations);
            // Stacked at 48 kHz, the third take (index 2) gets offset 48, so its output channel 1
            // becomes 49.
            int offset = stacked ? index * stride : 0;
            var channels = unit.outputChannels().stream().map(channel -> channel + offset).toList();
            var waves = new ArrayList<Path>();
            var projects = new ArrayList<Path>();
            for (int part = 0; part < lengths.size(); part++) {
                checkCancelled(cancelled);
                // One wave path per channel per part, named by channelFilename from the shifted
                // channel number.
                var folder = lengths.size() == 1 ? output : output.resolve(TakeImportService.partFolder(part));
                for (int channel : channels)
                    waves.add(folder.resolve(TakeImportService.channelFilename(channel, lengths.size(), part)));
                if (options.addProjects()) {
                    var project = songFolder(new Audio(unit.directory(), name, unit, null), options, settings, DEVICE)
                            .resolve(TakeImportService.partName(name, lengths.size(), part) + ".songprj");
                    if (!stacked || index == 0) checkDestination(project, destinations);
                    projects.add(project);
                }
                // Same estimate as the ordinary preview, counting only the output channels of this
                // take.
                long data = Math.multiplyExact(lengths.get(part), unit.format().bits() / 8L);
                required = Math.addExact(required, Math.multiplyExact(44 + data + (data & 1), channels.size()));
            }
            planned.add(new SyncUnit(role(index), unit, name, output, offset,
                    List.copyOf(lengths), channels, List.copyOf(waves), List.copyOf(projects)));
        }
        return new SyncPreview(selection.mode(), audioRoot, session, List.copyOf(planned), required,
                Files.getFileStore(audioRoot).getUsableSpace());
    }

    Path importSynchronized(TakeImportService.Take master, SyncFoldersDialog.Selection selection,
            Path destination, Options options, ApplicationSettings settings, BooleanSupplier cancelled,
            LongConsumer progress) throws Exception {
        return importSynchronized(master, selection, destination, options, settings, null, cancelled, progress);
    }

    /**
     * Recomputes the plan; when an approved preview is given it must have the same units, mode and
     * session, so the import matches what was reviewed. Stacked mode writes every take into one
     * staged folder and makes one set of song projects with all shifted channels and sync units
     * equal to the take count; separate mode publishes and projects each take alone. Afterwards
     * every take is inspected again and its role rechecked.
     */
    Path importSynchronized(TakeImportService.Take master, SyncFoldersDialog.Selection selection,
            Path destination, Options options, ApplicationSettings settings, SyncPreview approved,
            BooleanSupplier cancelled, LongConsumer progress) throws Exception {
        var preview = previewSynchronized(master, selection, destination, options, settings, cancelled);
        if (approved != null && (!preview.units().equals(approved.units()) || preview.mode() != approved.mode()
                || !preview.session().equals(approved.session())))
            throw new IOException("The synchronized import changed. Review the preview again.");
        // The free-space check uses the freshly computed preview, not the approved one.
        if (preview.free() < preview.bytes()) throw new IOException("Not enough free space for the synchronized takes.");
        var units = preview.units();
        boolean stacked = preview.mode() == SyncFoldersDialog.Mode.STACKED;
        int stride = master.format().sampleRate() >= 88_200 ? 8 : 24;
        return importSession(preview.root(), preview.session(), cancelled, (stage, directories, stagedFiles, publications) -> {
            long completed = 0;
            var channels = new ArrayList<Integer>();
            List<TakeImportService.Part> stackedParts = List.of();
            // Stacked takes share one staged folder named after the master; writeChannels fills it
            // once per take with that take's channel offset.
            Path stackedFolder = stacked
                    ? Files.createDirectory(stage.resolve(master.name())) : null;
            for (int index = 0; index < units.size(); index++) {
                var item = units.get(index);
                var unit = item.take();
                String name = item.name();
                Path folder = stacked ? stackedFolder : Files.createDirectory(stage.resolve(name));
                Path output = item.output();
                requireUnused(output);
                long previous = completed;
                List<TakeImportService.Part> parts = TakeImportService.writeChannels(unit, folder, name,
                        item.lengths(), item.offset(), cancelled, frames -> progress.accept(previous + frames));
                // In stacked mode the last take's parts stand for all of them, since every take
                // uses the master's lengths; channels gathers every take's shifted numbers in
                // order.
                if (stacked) { stackedParts = parts; channels.addAll(item.channels()); }
                else {
                    publications.add(new Publication(folder, output));
                    if (options.addProjects())
                        stageSongs(new Audio(unit.directory(), name, unit, null), parts, folder, output,
                                options, settings, DEVICE, directories, stagedFiles, publications, item.channels(), 1);
                }
                completed += unit.frames();
            }
            if (stacked) {
                // The stacked output is the first unit's output, session/master name.
                Path output = units.getFirst().output();
                publications.add(new Publication(stackedFolder, output));
                if (options.addProjects())
                    stageSongs(new Audio(master.directory(), master.name(), master, null), stackedParts,
                            stackedFolder, output, options, settings, DEVICE, directories, stagedFiles,
                            publications, channels, units.size());
            }
            // Verification runs inside staging, before any move, so a take that changed while it
            // was read aborts the import and triggers rollback.
            for (int index = 0; index < units.size(); index++) {
                var item = units.get(index);
                var unit = item.take();
                if (!unit.equals(takes.inspect(unit.directory(), stride)))
                    throw new IOException(role(index) + " changed during import.");
                verifyRole(unit, role(index));
            }
        });
    }

    /**
     * Index 0 gives Master and others Slave plus the index, e.g. 2 gives Slave2; these strings are
     * also compared with the settings file.
     */
    private static String role(int index) { return index == 0 ? "Master" : "Slave" + index; }

    /**
     * Checks the optional <take name>.set file in the take folder, matched ignoring case: no file
     * passes, several matches or a non-regular file fail. The file is read up to 1 MiB and parsed
     * as XML; it passes with no sync_device element, or exactly one whose trimmed text equals the
     * expected role ignoring case.
     */
    private static void verifyRole(TakeImportService.Take unit, String expected) throws Exception {
        Path set;
        try (Stream<Path> files = Files.list(unit.directory())) {
            var matches = files.filter(file -> file.getFileName().toString()
                    .equalsIgnoreCase(unit.name() + ".set")).toList();
            if (matches.isEmpty()) return;
            if (matches.size() != 1) throw new IOException("Ambiguous settings for " + unit.name());
            set = matches.getFirst();
        }
        if (!Files.isRegularFile(set, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Invalid settings for " + unit.name());
        byte[] bytes;
        try (InputStream input = Files.newInputStream(set, LinkOption.NOFOLLOW_LINKS)) {
            // Reads one byte past the 1 MiB limit so an oversize file is detected without reading
            // all of it.
            bytes = input.readNBytes(1_048_577);
        }
        if (bytes.length > 1_048_576) throw new IOException("Settings are too large for " + unit.name());
        var factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Secure processing is enabled and any DOCTYPE declaration makes parsing fail.
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        var doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes));
        var roles = doc.getElementsByTagName("sync_device");
        if (roles.getLength() > 1 || (roles.getLength() == 1
                && !expected.equalsIgnoreCase(roles.item(0).getTextContent().strip())))
            throw new IOException("The selected take is not marked as " + expected + ": " + unit.name());
    }

    /**
     * Creates a hidden temp folder inside the audio root, lets content stage everything, creates
     * the session folder, then moves each publication in order, rechecking cancellation and that
     * the destination is still free. On any Exception or Error, already published items move back
     * newest first, staged temp files, the stage tree and created folders are deleted, cleanup
     * failures are added as suppressed, and the original is rethrown.
     */
    private static Path importSession(Path audioRoot, Path session, BooleanSupplier cancelled,
            StageImport content) throws Exception {
        var directories = new ArrayList<Path>();
        var stagedFiles = new ArrayList<Path>();
        var publications = new ArrayList<Publication>();
        var published = new ArrayList<Publication>();
        Path stage = Files.createTempDirectory(audioRoot, ".usong-session-");
        try {
            content.stage(stage, directories, stagedFiles, publications);
            ensureDirectory(session, directories);
            for (Publication publication : publications) {
                checkCancelled(cancelled);
                requireUnused(publication.destination());
                // Files.move without options fails if the destination appeared meanwhile instead
                // of replacing it.
                Files.move(publication.staged(), publication.destination());
                published.add(publication);
            }
        } catch (Exception | Error ex) {
            // Reverse order undoes later moves before earlier ones.
            for (Publication publication : published.reversed()) try {
                Files.move(publication.destination(), publication.staged());
            } catch (IOException rollback) {
                ex.addSuppressed(rollback);
            }
            // Song and playlist temp files live in project folders rather than the stage, so they
            // are deleted one by one; after a rollback this also removes project files moved back
            // to those paths.
            for (Path staged : stagedFiles) try {
                Files.deleteIfExists(staged);
            } catch (IOException cleanup) {
                ex.addSuppressed(cleanup);
            }
            try {
                TakeImportService.deleteTree(stage);
            } catch (IOException cleanup) {
                ex.addSuppressed(cleanup);
            }
            // Folders go deepest first, reversing ensureDirectory's parent-first order; a folder
            // still holding other files fails to delete and is recorded as suppressed.
            for (Path folder : directories.reversed()) try {
                Files.deleteIfExists(folder);
            } catch (IOException cleanup) {
                ex.addSuppressed(cleanup);
            }
            throw ex;
        }
        // On success the stage is deleted; its audio folders have already been moved out.
        TakeImportService.deleteTree(stage);
        return session;
    }

    /**
     * Writes one song project per part into a temp file in the session's project folder and queues
     * its move to <part name>.songprj. Each project gets one track per listed channel, pointing at
     * the wave at its published path, with the validation timestamp read from the staged wave.
     * Runs while holding the MapShortNames instance lock after applying the settings' mappings, so
     * another holder of that lock cannot change them in between.
     */
    private static List<uToolSongProject> stageSongs(Audio audio, List<TakeImportService.Part> parts,
            Path stagedAudio, Path output, Options options, ApplicationSettings settings,
            SupportedDevice device, List<Path> directories, List<Path> stagedFiles,
            List<Publication> publications, List<Integer> channels, int syncUnits) throws Exception {
        Path projectFolder = songFolder(audio, options, settings, device);
        ensureDirectory(projectFolder, directories);
        var songs = new ArrayList<uToolSongProject>();
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            for (int index = 0; index < parts.size(); index++) {
                var part = parts.get(index);
                Path destination = projectFolder.resolve(part.name() + ".songprj");
                requireUnused(destination);
                Path staged = Files.createTempFile(projectFolder, ".usong-song-", ".tmp");
                stagedFiles.add(staged);
                var song = new uToolSongProject(ProjectEditorSupport.baseDevice(device), staged.toString(),
                        settings.projectLibrary().toString());
                song.setSongName(part.name());
                song.setSongType(audio.isStereo() ? "stereo" : "multitrack");
                // Stereo rate comes from the WAV header rounded to int, take rate from its format;
                // duration is frames / rate, so 480000 frames at 48000 Hz give 10.0 seconds.
                int rate = audio.isStereo() ? Math.round(audio.stereo().sampleRate)
                        : (int) audio.take().format().sampleRate();
                song.setSamplingRate(rate);
                // Resolution is fixed at 24 for one device and otherwise follows the source bit
                // depth.
                song.setResolution(device == SupportedDevice.UTRACK_X32 ? 24
                        : audio.isStereo() ? audio.stereo().resolution : audio.take().format().bits());
                song.setSyncUnits(syncUnits);
                song.setDurationSeconds((double) part.frames() / rate);
                // Maps the part's staged folder to where it will sit after publication:
                // stage/Take/part2 relative to stage/Take is part2, giving output/part2.
                Path audioFolder = output.resolve(stagedAudio.relativize(part.directory()));
                var library = settings.audioFileLibrary();
                // If the published path lies inside the real location of the audio file library,
                // it is rewritten against the library path as configured, so a library reached
                // through a link is referenced in its configured form.
                if (Files.isDirectory(library)) {
                    Path canonicalLibrary = library.toRealPath();
                    if (audioFolder.startsWith(canonicalLibrary))
                        audioFolder = library.resolve(canonicalLibrary.relativize(audioFolder));
                }
                for (int channel : channels) {
                    var track = song.newTrack();
                    track.channel = channel;
                    // Stereo tracks use index -1 and the shared Stereo.wav; take tracks use index
                    // 0 and one wave per channel per part.
                    track.audioFileTrackIndex = audio.isStereo() ? -1 : 0;
                    String filename = audio.isStereo() ? "Stereo.wav"
                            : TakeImportService.channelFilename(channel, parts.size(), index);
                    track.audioFile = WavFile.WavInformation.reference(audioFolder.resolve(filename).toString());
                    track.trackName = audio.isStereo() ? "Stereo" : TakeImportService.channelName(channel);
                    track.setSamplingRate(rate);
                    track.setValidationTimestamp(Files.getLastModifiedTime(
                            part.directory().resolve(filename)).toMillis());
                    song.addTrack(track);
                }
                // save writes to the staged temp path; setFullFileName then sets the project
                // folder on the in-memory song that is returned for playlist staging.
                song.save();
                song.setFullFileName(projectFolder.toString());
                publications.add(new Publication(staged, destination));
                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * Stereo audio goes to the stereo songs category and takes to the device's multitrack songs
     * folder, both under a session subfolder.
     */
    private static Path songFolder(Audio audio, Options options, ApplicationSettings settings,
            SupportedDevice device) {
        var category = audio.isStereo() ? ProjectLibraryLayout.stereoSongsPath(settings)
                : ProjectLibraryLayout.devicePath(settings, device)
                        .resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName());
        return category.resolve(options.session());
    }

    /**
     * The playlist name is validated before it becomes the .playlistprj file name under the
     * session subfolder of its category.
     */
    private static Path playlistDestination(Selection selection, Options options,
            ApplicationSettings settings, SupportedDevice device) throws IOException {
        ProjectEditorSupport.validateName(selection.name(), "playlist");
        var category = playlistCategory(selection, device);
        return ProjectLibraryLayout.devicePath(settings, device).resolve(category.folderName())
                .resolve(options.session()).resolve(selection.name() + ".playlistprj");
    }

    /**
     * For one device, playlists whose audio is all stereo (allMatch is also true for an empty
     * list) get the stereo category and the rest the multitrack one; every other device uses the
     * general playlists category.
     */
    private static ProjectLibraryLayout.Category playlistCategory(Selection selection, SupportedDevice device) {
        return device != SupportedDevice.LP_16 ? ProjectLibraryLayout.Category.PLAYLISTS
                : selection.audio().stream().allMatch(Audio::isStereo)
                    ? ProjectLibraryLayout.Category.STEREO_PLAYLISTS
                    : ProjectLibraryLayout.Category.MULTITRACK_PLAYLISTS;
    }

    /**
     * Expands each entry into every song project made from its source, in part order: the first
     * keeps the entry's start mode and delay, later parts start with NO_WAIT and delay 0, so a
     * take split into three becomes three consecutive playlist songs. Relies on songs holding
     * every entry source, which importSelections fills for all audio before staging playlists.
     */
    private static void stagePlaylist(Selection selection, Map<Path, List<uToolSongProject>> songs,
            Options options, ApplicationSettings settings,
            SupportedDevice device, List<Path> directories, List<Path> stagedFiles, List<Publication> publications)
            throws IOException {
        var category = playlistCategory(selection, device);
        Path destination = playlistDestination(selection, options, settings, device);
        Path folder = destination.getParent();
        ensureDirectory(folder, directories);
        requireUnused(destination);
        Path staged = Files.createTempFile(folder, ".usong-playlist-", ".tmp");
        stagedFiles.add(staged);
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            var playlist = new uToolPlaylist(ProjectEditorSupport.baseDevice(device), staged.toString(),
                    settings.projectLibrary().toString());
            playlist.setPlaylistName(selection.name());
            playlist.setProjectType(switch (category) {
                case STEREO_PLAYLISTS -> uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST;
                case MULTITRACK_PLAYLISTS -> uToolPlaylist.PROJECT_TYPE.MULTITRACK_PLAYLIST;
                default -> uToolPlaylist.PROJECT_TYPE.PLAYLIST;
            });
            for (Entry entry : selection.playlist()) {
                boolean first = true;
                for (var project : songs.get(entry.source())) {
                    var song = new uToolPlaylist.uToolPlaylistSong();
                    song.project = project;
                    song.startMode = first ? entry.mode() : uToolPlaylist.START_MODE.NO_WAIT;
                    song.startModeDelay = first ? entry.delay() : 0;
                    playlist.getSongs().add(song);
                    first = false;
                }
            }
            // A failed save throws, and importSession then deletes the temp file and rolls back.
            if (!playlist.save()) throw new IOException("Could not save the playlist project.");
        }
        publications.add(new Publication(staged, destination));
    }

    /**
     * A folder is read as a take: mono inspection for two device constants, otherwise inspect with
     * 32 or 24 depending on device. A file must be a non-hidden regular .wav whose header reports
     * valid, supported, two-channel audio.
     */
    private Audio inspectAudio(Path path, SupportedDevice device) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            var take = device == SupportedDevice.LP_16 || device == SupportedDevice.LR_16
                    ? takes.inspectMono(path)
                    : takes.inspect(path, device == SupportedDevice.UTRACK_X32 ? 32 : 24);
            return new Audio(path, take.name(), take, null);
        }
        if (!regularWithExtension(path, ".wav")) throw new IOException("Choose a take, stereo WAV or playlist.");
        var wave = new WavFile.WavInformation(path.toString());
        if (!wave.isValid || !wave.isSupported || wave.channels != 2)
            throw new IOException("Expected a stereo PCM WAV.");
        String name = path.getFileName().toString();
        // Drops the four-character extension, e.g. Live Mix.WAV gives Live Mix; the extension
        // check ignores case, so four characters are always removed.
        name = name.substring(0, name.length() - 4);
        ProjectEditorSupport.validateName(name, "song");
        return new Audio(path, name, null, wave);
    }

    /**
     * Copies in 128 KiB chunks, checking cancellation between chunks; CREATE_NEW refuses an
     * existing target. Attributes read before and after must agree on regular-file status, size,
     * modification time and file key, otherwise the source is taken as changed and the import
     * fails.
     */
    private static void copyStereo(Path source, Path output, BooleanSupplier cancelled) throws IOException {
        var before = Files.readAttributes(source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS);
                OutputStream target = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                checkCancelled(cancelled);
                target.write(buffer, 0, count);
            }
        }
        var after = Files.readAttributes(source, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!after.isRegularFile() || before.size() != after.size()
                || !before.lastModifiedTime().equals(after.lastModifiedTime())
                || !java.util.Objects.equals(before.fileKey(), after.fileKey()))
            throw new IOException("The stereo WAV changed during import.");
    }

    private static boolean isStereoFolder(String name) {
        return name.equalsIgnoreCase("Music") || name.equalsIgnoreCase("Stereo Songs");
    }

    private static boolean isPlaylist(Path path) { return regularWithExtension(path, ".play"); }
    /**
     * Names starting with a dot are skipped, the extension matches ignoring case in the root
     * locale, and links are not followed, so a link to a WAV is not accepted.
     */
    private static boolean regularWithExtension(Path path, String extension) {
        return !path.getFileName().toString().startsWith(".")
                && path.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(extension)
                && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
    }
    /**
     * Creates missing ancestors first through recursion and records each created folder in
     * creation order for rollback; an existing non-folder at any level fails.
     */
    private static void ensureDirectory(Path path, List<Path> directories) throws IOException {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return;
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Import folder is unavailable: " + path);
        ensureDirectory(path.getParent(), directories);
        Files.createDirectory(path);
        directories.add(path);
    }
    /**
     * notExists is false both when the path exists and when its status cannot be determined, so
     * either case is rejected.
     */
    private static void requireUnused(Path path) throws IOException {
        if (!Files.notExists(path, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("The destination already contains " + path.getFileName() + ".");
    }
    /**
     * Thread interruption or the caller's flag cancels; the status is only tested, not cleared,
     * and the InterruptedIOException propagates out of staging and triggers importSession's
     * rollback.
     */
    private static void checkCancelled(BooleanSupplier cancelled) throws java.io.InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean())
            throw new java.io.InterruptedIOException("Import cancelled.");
    }
}
