/*
 * Plans and runs the export of selected song and playlist projects to a target folder. plan adds
 * the songs that selected playlists reference and puts songs before playlists. It turns each
 * project into an Item holding its action, destination, byte and space estimates, or a blocking
 * problem, blocks clashing target names, and sums everything into a Plan. executeReporting rescans
 * the target and replans from the same projects, then exports the items in order. A playlist is
 * published only after every song it references has completed in that run. Each item yields an
 * Outcome, gathered into a Report. Project loading locks the shared MapShortNames singleton.
 */
package com.js.usongmanage.export;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongExportCheck;
import com.js.base.utool.project.uToolSongExportUpdater;
import com.js.base.utool.project.uToolSongExporter;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.library.ProjectManagement;
import com.js.usongmanage.playlist.TargetPlaylistEditorService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.sync.ShowMetadataCatalog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Public orchestration over the check, updater, target, and playlist primitives. */
public final class ExportPlanService {
    /**
     * Headroom of 1 MiB (1048576 bytes). It is added to the required free space whenever a plan
     * writes bytes or uses work files, and each writing item must leave this much beyond its
     * temporary bytes when it runs.
     */
    private static final long HEADROOM = 1024L * 1024L;

    /** @param action current action; new projects are {@link uToolSongExportCheck.Action#CREATE} */
    public record Item(
            LibraryNode project,
            uToolSongExportCheck.Action action,
            Path destination,
            long selectedBytes,
            long writeBytes,
            long temporaryBytes,
            long finalDelta,
            String problem,
            String reason,
            ProjectManagement.Timing timing,
            double exportSeconds) {
        /** Creates an item whose timing review and playback duration were not measured. */
        public Item(LibraryNode project, uToolSongExportCheck.Action action, Path destination, long selectedBytes,
                    long writeBytes, long temporaryBytes, long finalDelta, String problem, String reason) {
            // A null timing and a NaN duration mark the values as unmeasured; the timing review
            // skips items whose timing is null.
            this(project, action, destination, selectedBytes, writeBytes, temporaryBytes, finalDelta,
                    problem, reason, null, Double.NaN);
        }

        /**
         * Returns a copy with only the timing replaced; callers must use the returned item.
         */
        Item withTiming(ProjectManagement.Timing value) {
            return new Item(project, action, destination, selectedBytes, writeBytes, temporaryBytes, finalDelta,
                    problem, reason, value, exportSeconds);
        }

        /**
         * Returns a copy with only the playback duration replaced. inspectStereo uses this because
         * it has no sample count to divide.
         */
        Item withExportSeconds(double value) {
            return new Item(project, action, destination, selectedBytes, writeBytes, temporaryBytes, finalDelta,
                    problem, reason, timing, value);
        }

        /**
         * An item is blocked exactly when problem is non-null. Blocked items are left out of the
         * settings and media review sections, and plan adds their problems to the plan's problem
         * list.
         */
        public boolean blocked() {
            return problem != null;
        }

        /**
         * Checks run in a fixed order: a problem wins, then a missing destination, then the
         * action. For example, an item planned without a target has action NONE and no
         * destination, so it reads "Select target", not "Up to date".
         */
        public String label() {
            if (blocked()) {
                return "Cannot export";
            }
            if (destination == null) {
                return "Select target";
            }
            return switch(action) {
                case NONE -> "Up to date";
                case CREATE -> "New";
                case UPDATE_SETTINGS -> "Update settings";
                case FULL_EXPORT -> "Replace media";
            };
        }
    }

    /** Export-unit selection for a valid synchronized stack. */
    record SyncExport(boolean stacked, int unit, int units) {
    }

    /**
     * Validates the name before any path is built. A stereo song maps to Music/<name>.wav.
     * Otherwise LP_16 uses Recording/<name> and every other device uses MultiTrack/<name>, all
     * relative to the target root.
     */
    public static Path defaultSongDestination(String name, boolean stereo,
                                               com.js.usongmanage.settings.SupportedDevice device)
            throws IOException {
        ProjectEditorSupport.validateName(name, "song");
        return stereo ? Path.of("Music", name + ".wav")
                : Path.of(device == com.js.usongmanage.settings.SupportedDevice.LP_16 ? "Recording" : "MultiTrack",
                name);
    }

    /**
     * Changes the passed song in place (device type, audio conversion). For a stacked sync it then
     * returns what forSyncUnit produces, otherwise the same object, so callers must keep the
     * returned value.
     */
    static uToolSongProject forTarget(uToolSongProject song,
                                       com.js.usongmanage.settings.SupportedDevice device,
                                       SyncExport sync) throws Exception {
        // The device type set here is the base device that ProjectEditorSupport.baseDevice maps
        // the selected device to.
        song.setDeviceType(ProjectEditorSupport.baseDevice(device));
        song.setAudioConversionEnabled(true);
        return sync != null && sync.stacked()
                ? uToolSongExporter.forSyncUnit(song, sync.unit(), sync.units()) : song;
    }

    /**
     * The project path is null for entries not tied to one project, such as plan-wide problems and
     * playlist timing warnings.
     */
    record ReviewEntry(String name, String summary, String details, Path project) {
        ReviewEntry(String name, String summary, String details) {
            this(name, summary, details, null);
        }
    }

    record ReviewSection(String title, List<ReviewEntry> entries) {
    }

    /** Immutable preview and conservative space estimate. */
    public record Plan(
            ExportTargetService.Snapshot target,
            List<Item> items,
            boolean forced,
            Path startupProject,
            SyncExport sync,
            long selectedBytes,
            long writeBytes,
            long requiredFree,
            long freeAfter,
            List<String> problems,
            List<PlaylistTimingReview.Warning> playlistTiming) {
        /**
         * Builds a plan with no startup playlist, no sync selection and no playlist timing
         * warnings.
         */
        public Plan(ExportTargetService.Snapshot target, List<Item> items, boolean forced,
                    long selectedBytes, long writeBytes, long requiredFree, long freeAfter, List<String> problems) {
            this(target, items, forced, null, null, selectedBytes, writeBytes, requiredFree, freeAfter,
                    problems, List.of());
        }

        /**
         * Stores unmodifiable copies so the plan cannot change after it is built. List.copyOf
         * throws NullPointerException on a null list or a null element.
         */
        public Plan {
            items = List.copyOf(items);
            problems = List.copyOf(problems);
            playlistTiming = List.copyOf(playlistTiming);
        }

        /**
         * Groups the plan into review sections in a fixed order: Can't export, Project timing,
         * Playlists on target, Settings updates, Media replacement. Sections with no entries are
         * dropped.
         */
        List<ReviewSection> reviewSections() {
            List<ReviewEntry> projectTiming = new ArrayList<>();
            List<ReviewEntry> settings = new ArrayList<>();
            List<ReviewEntry> media = new ArrayList<>();
            for (Item item : items) {
                String name = item.project().name();
                // Timing entries are added for blocked items too. A blocked item gets the advice
                // to update MIDI and timing; any other item is told that export uses the current
                // timing.
                if (item.timing() != null && item.timing().needsReview()) {
                    String measured = LibraryRowInfo.formatDuration(item.timing().measured());
                    String stored = LibraryRowInfo.formatDuration(item.timing().project());
                    // When both durations format to the same text but still differ, a generic
                    // sentence replaces the "X and Y" wording, which would look contradictory.
                    String summary = stored.equals(measured)
                            ? "The saved timing differs from the source files."
                            : "The saved duration is " + stored + " and the current duration is " + measured + ".";
                    projectTiming.add(new ReviewEntry(name, summary
                            + (item.blocked() ? " Update MIDI and project timing before exporting."
                            : " Export uses the current timing."), item.timing().warning(), item.project().path()));
                }
                // Only unblocked UPDATE_SETTINGS items reach the settings section. A playlist gets
                // its own summary because inspectPlaylist uses UPDATE_SETTINGS for any playlist
                // rewrite.
                if (item.blocked() || item.action() != uToolSongExportCheck.Action.UPDATE_SETTINGS) continue;
                String summary = item.project().kind() == LibraryNode.Kind.PLAYLIST
                        ? "Update the playlist on the target."
                        : "Update song settings on the target and keep the existing media.";
                settings.add(new ReviewEntry(name, summary, item.reason(), item.project().path()));
            }
            // Forced plans list no media entries here, since their reason text already states that
            // every project is rebuilt.
            if (!forced) {
                for (Item item : items) {
                    if (item.blocked() || item.action() != uToolSongExportCheck.Action.FULL_EXPORT) continue;
                    media.add(new ReviewEntry(item.project().name(), "Replace the exported media on the target.",
                            item.reason(), item.project().path()));
                }
            }
            // The playlist name is its file name with a trailing ".play" removed in any case, e.g.
            // "Set1.PLAY" becomes "Set1". A null song means the playlist could not be checked at
            // all.
            List<ReviewEntry> playlists = playlistTiming.stream()
                    .map(warning -> new ReviewEntry(warning.playlist().getFileName().toString()
                            .replaceFirst("(?i)\\.play$", ""),
                            warning.song() == null ? "This playlist could not be checked."
                                    : "This playlist still uses the previous duration for " + warning.song() + ".",
                            warning.message()))
                    .toList();
            // Blocked items come first, using the problem as the summary and leaving the details
            // empty.
            var blocked = new ArrayList<ReviewEntry>();
            for (Item item : items) {
                if (item.blocked()) {
                    blocked.add(new ReviewEntry(item.project().name(), item.problem(), "", item.project().path()));
                }
            }
            // plan records each blocked item as "name: problem". A plan problem that matches such
            // a text is skipped so the item is not listed twice; only plan-wide problems such as
            // target or startup errors get their own unnamed entry.
            for (String problem : problems) {
                if (items.stream().noneMatch(item -> item.blocked()
                        && problem.equals(item.project().name() + ": " + item.problem()))) {
                    blocked.add(new ReviewEntry("", problem, ""));
                }
            }
            return List.of(new ReviewSection("Can't export", blocked),
                    new ReviewSection("Project timing", projectTiming), new ReviewSection("Playlists on target",
                    playlists),
                    new ReviewSection("Settings updates", settings), new ReviewSection("Media replacement", media))
                    .stream().filter(section -> !section.entries().isEmpty()).toList();
        }

        /**
         * Space suffices only when the current free bytes cover requiredFree (peak temporary use
         * plus headroom and work files) and the projected free space after export is not negative.
         */
        public boolean enoughSpace() {
            return target != null && target.freeBytes() >= requiredFree && freeAfter >= 0L;
        }

        /**
         * Export needs a target, at least one item, no problems at all (blocked items count as
         * problems) and enough space.
         */
        public boolean canExport() {
            return target != null && !items.isEmpty() && problems.isEmpty() && enoughSpace();
        }

        /** Recomputes exportability without adding planned temporary usage to the current free-space reading. */
        public Plan withFreeSpace(long freeBytes) {
            // A plan without a target has nothing to refresh and is returned unchanged.
            if (target == null) return this;
            // Keeps the snapshot's root, identity, block size and entries, and swaps in only the
            // new free-space reading.
            var refreshedTarget = new ExportTargetService.Snapshot(target.root(), target.identity(),
                    freeBytes, target.blockSize(), target.entries(), target.selectedRoot());
            // Shifts freeAfter by the change in free bytes and keeps requiredFree as planned.
            // Example: free was 10 GB and freeAfter 6 GB; a new reading of 8 GB gives freeAfter 4
            // GB. Overflow throws ArithmeticException.
            return new Plan(refreshedTarget, items, forced, startupProject, sync, selectedBytes, writeBytes,
                    requiredFree, Math.addExact(freeAfter, Math.subtractExact(freeBytes, target.freeBytes())),
                    problems, playlistTiming);
        }
    }

    /** Per-project result. */
    public record Outcome(String name, String action, boolean successful, String detail) {
    }

    /** Execution result. A cancelled export is unsuccessful even if earlier projects were published. */
    public record Report(List<Outcome> outcomes, boolean cancelled, boolean stopped) {
        /**
         * With this constructor, stopped simply matches cancelled.
         */
        public Report(List<Outcome> outcomes, boolean cancelled) {
            this(outcomes, cancelled, cancelled);
        }

        /**
         * Outcomes are copied so the report stays immutable.
         */
        public Report {
            outcomes = List.copyOf(outcomes);
        }
    }

    /**
     * Plans without a startup playlist or synchronized export.
     */
    public Plan plan(List<LibraryNode> selected, ApplicationSettings settings,
                     com.js.usongmanage.settings.SupportedDevice device,
                     ExportTargetService.Snapshot target, boolean forced) throws InterruptedIOException {
        return plan(selected, settings, device, target, forced, null);
    }

    /**
     * Plans without synchronized export. startupProject must be in ExportSelection.key form,
     * because that is the form it is compared against.
     */
    public Plan plan(List<LibraryNode> selected, ApplicationSettings settings,
                     com.js.usongmanage.settings.SupportedDevice device,
                     ExportTargetService.Snapshot target, boolean forced,
                     Path startupProject) throws InterruptedIOException {
        return plan(selected, settings, device, target, forced, startupProject, null);
    }

    /**
     * Builds the full preview. Interruption propagates as InterruptedIOException, and every other
     * per-project failure becomes a blocked row, so one bad project does not stop planning the
     * rest.
     */
    Plan plan(List<LibraryNode> selected, ApplicationSettings settings,
              com.js.usongmanage.settings.SupportedDevice device,
              ExportTargetService.Snapshot target, boolean forced, Path startupProject,
              SyncExport sync) throws InterruptedIOException {
        var items = new ArrayList<Item>();
        // Keyed by ExportSelection.key, so a project selected twice appears once. LinkedHashMap
        // keeps the first selection position even when a later put replaces the node.
        var expanded = new java.util.LinkedHashMap<Path, LibraryNode>();
        for (LibraryNode node : selected) {
            expanded.put(ExportSelection.key(node.path()), node);
        }
        // Add songs referenced by selected playlists without replacing the selected entries.
        for (LibraryNode node : selected) {
            if (node.kind() != LibraryNode.Kind.PLAYLIST) {
                continue;
            }
            try {
                // putIfAbsent keeps a directly selected node when a playlist also references the
                // same song.
                for (LibraryNode dependency : PlaylistExportSupport.dependencies(node, settings, device)) {
                    expanded.putIfAbsent(ExportSelection.key(dependency.path()), dependency);
                }
            } catch (IOException | RuntimeException ignored) {
                // prepare(...) below reports the playlist's unavailable reference in its own row.
            }
        }
        var ordered = new ArrayList<>(expanded.values());
        // Sorting on the boolean puts non-playlists (false) before playlists (true). List.sort is
        // stable, so selection order holds within each group. Songs are therefore inspected and
        // exported before the playlists that need them.
        ordered.sort(java.util.Comparator.comparing(node -> node.kind() == LibraryNode.Kind.PLAYLIST));
        for (LibraryNode node : ordered) {
            // Interruption is checked between projects.
            ExportTargetService.interrupted();
            try {
                items.add(inspect(node, settings, device, target, forced,
                        ExportSelection.key(node.path()).equals(startupProject), sync));
            } catch (InterruptedIOException exception) {
                throw exception;
            } catch (Exception exception) {
                // Any other inspection failure, including a missing file or an arithmetic
                // overflow, becomes a blocked row with the exception's message.
                items.add(blocked(node, message(exception)));
            }
        }
        // Groups item indices by the portable name key of their destination. Blocked items have no
        // destination and are skipped.
        var destinations = new java.util.HashMap<String, List<Integer>>();
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            if (item.destination() != null) {
                destinations.computeIfAbsent(ProjectEditorSupport.nameKey(item.destination().toString()),
                        ignored -> new ArrayList<>()).add(i);
            }
        }
        // Every member of a clashing group is blocked, not just the later ones. The blocked copies
        // lose their destinations, so they cannot clash again.
        for (var indices : destinations.values()) {
            if (indices.size() > 1) {
                for (int i : indices) {
                    items.set(i,
                            blocked(items.get(i).project(), "Selected projects have the same target name, "
                                    + "including case or Unicode variants."));
                }
            }
        }
        var problems = new ArrayList<String>();
        // The startup playlist must be one of the selected playlists, compared by key.
        if (startupProject != null && selected.stream()
                .noneMatch(node -> node.kind() == LibraryNode.Kind.PLAYLIST
                        && ExportSelection.key(node.path()).equals(startupProject))) {
            problems.add("Select the startup playlist for export.");
        }
        // Startup playlists are accepted only for a standalone (no sync) uTrack24 export.
        if (startupProject != null
                && (device != com.js.usongmanage.settings.SupportedDevice.UTRACK24 || sync != null)) {
            problems.add("Startup playlists require standalone uTrack24 export.");
        }
        long selectedBytes = 0L;
        long writeBytes = 0L;
        long peakTemporary = 0L;
        long cumulativeDelta = 0L;
        // Any ArithmeticException from the exact sums below is caught and turned into a plan that
        // cannot export.
        try {
            for (Item item : items) {
                selectedBytes = Math.addExact(selectedBytes, item.selectedBytes());
                writeBytes = Math.addExact(writeBytes, item.writeBytes());
                // peakTemporary is the worst point during the export: each item's temporary bytes
                // on top of the net change already left by the items before it. Example: A has
                // temp 5 and delta 3, B has temp 4 and delta 2; the peak is max(0+5, 3+4) = 7 and
                // the cumulative delta becomes 5.
                peakTemporary = Math.max(peakTemporary, Math.addExact(cumulativeDelta, item.temporaryBytes()));
                cumulativeDelta = Math.addExact(cumulativeDelta, item.finalDelta());
                if (item.blocked()) {
                    // This "name: problem" format is what reviewSections matches to avoid listing
                    // a problem twice.
                    problems.add(item.project().name() + ": " + item.problem());
                }
            }
            // Work files apply only with a target, at least one item and Virtual Playlist support
            // enabled for these settings and device.
            boolean workFiles = target != null && !items.isEmpty()
                    && VirtualPlaylistSupport.enabled(settings, device);
            // With work files, every destination is tested with reserved; otherwise with managed
            // against the target root.
            if (target != null && items.stream().anyMatch(item -> workFiles
                    ? VirtualPlaylistSupport.reserved(item.destination())
                    : VirtualPlaylistSupport.managed(target.root(), item.destination()))) {
                problems.add("The uRemoteManage name is reserved for Virtual Playlist support on USB.");
            }
            // Headroom is added unless nothing is written and no work files are used. Example: a
            // peak of 7 MiB with bytes to write needs 8 MiB. A negative peak, when existing files
            // shrink, counts as zero.
            long required = Math.addExact(Math.max(0L, peakTemporary), writeBytes <= 0L
                    && !workFiles ? 0L : HEADROOM);
            // Work-file staging bytes raise both the required free space and the projected use, so
            // freeAfter accounts for them too.
            if (workFiles) {
                long workBytes = VirtualPlaylistSupport.stagingBytes(target, device);
                required = Math.addExact(required, workBytes);
                cumulativeDelta = Math.addExact(cumulativeDelta, workBytes);
            }
            if (target != null && !java.nio.file.Files.isWritable(target.root())) {
                problems.add("The selected target is not writable.");
            }
            // Without a target, freeAfter is -1, so the plan never reports enough space.
            return new Plan(target, items, forced, startupProject, sync, selectedBytes, writeBytes, required,
                    target == null ? -1L : Math.subtractExact(target.freeBytes(), cumulativeDelta),
                    problems, PlaylistTimingReview.check(target, items, device));
        } catch (ArithmeticException overflow) {
            problems.add("Export size exceeds the supported calculation range.");
            return new Plan(target, items, forced, startupProject, sync, selectedBytes, writeBytes,
                    Long.MAX_VALUE, -1L, problems, List.of());
        }
    }

    /**
     * Turns one project into an Item: playlists go to inspectPlaylist, stereo songs to
     * inspectStereo, and multitrack songs are compared with the target here. Without a target,
     * only the selected bytes are measured and the action stays NONE.
     */
    private Item inspect(LibraryNode node, ApplicationSettings settings,
                         com.js.usongmanage.settings.SupportedDevice device,
                         ExportTargetService.Snapshot target, boolean forced, boolean startup,
                         SyncExport sync) throws Exception {
        // A node with no device passes; a node tied to a different device is blocked.
        if (node.device() != null && node.device() != device) {
            return blocked(node, "Select projects for the target device.");
        }
        if (node.problem() != null) {
            return blocked(node, node.problem());
        }
        if (node.kind() == LibraryNode.Kind.PLAYLIST) {
            return inspectPlaylist(node, settings, device, target, forced, startup, sync);
        }
        if (node.kind() != LibraryNode.Kind.SONG) {
            return blocked(node, "This project could not be loaded.");
        }
        uToolSongProject project;
        // The shared MapShortNames singleton is locked so the mappings applied for these settings
        // stay in force while the project loads; executeReporting takes the same lock.
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            project = new uToolSongProject(node.path().toString(), settings.projectLibrary().toString());
        }
        // Timing is always measured. It blocks export only when fixLogicMidi is on and a MIDI file
        // is named, and the blocked item keeps the timing so the review can show it.
        var timing = ProjectManagement.inspectTiming(project, node.path(), settings);
        if (settings.fixLogicMidi() && !project.getMidiFileName().isBlank()) {
            try {
                ProjectManagement.requireExportTiming(timing);
            } catch (IOException exception) {
                return blocked(node, exception.getMessage()).withTiming(timing);
            }
        }
        if ("stereo".equalsIgnoreCase(project.getSongType())) {
            // Stereo songs cannot take part in a synchronized export.
            if (sync != null) return blocked(node, "Choose multitrack songs for synchronized export.");
            return inspectStereo(node, project, device, target, forced).withTiming(timing);
        }
        // forTarget may return a different project for a stacked sync, so the variable is
        // reassigned.
        project = forTarget(project, device, sync);
        // A null root runs the check without a target; that case is answered below as a "Select a
        // target to compare" item.
        var result = uToolSongExportCheck.check(project, target == null ? null : target.root());
        var source = result.source();
        // All detail messages are joined with newlines. With no details, a generic message is
        // used.
        if (source == null || result.status() == uToolSongExportCheck.Status.CANNOT_EXPORT) {
            return blocked(node, result.details().stream()
                    .map(detail -> detail.message())
                    .reduce((a, b) -> a + "\n" + b).orElse("Cannot export source."));
        }
        var settingsBytes = project.getSetBytes(source.setData());
        // The SET bytes may not exceed 1048576 bytes.
        if (settingsBytes.length > 1024 * 1024) {
            return blocked(node, "SET metadata exceeds the supported 1 MiB limit.");
        }
        long midiBytes = project.getMidiFile() == null ? 0L
                : java.nio.file.Files.size(project.getMidiFile().getFile().toPath());
        // Selected bytes are the wave bytes plus the MIDI file size plus the SET bytes, all summed
        // exactly.
        long selectedBytes = Math.addExact(Math.addExact(source.waveBytes(), midiBytes), settingsBytes.length);
        if (target == null) {
            return new Item(node, uToolSongExportCheck.Action.NONE, null, selectedBytes, 0L, 0L, 0L, null,
                    "Select a target to compare.").withTiming(timing);
        }
        // With a target present, NOT_CHECKED means the target could not be compared, so the song
        // is blocked.
        if (result.status() == uToolSongExportCheck.Status.NOT_CHECKED) {
            return blocked(node, "Target is no longer available.");
        }
        Path destination = target.root().relativize(result.songDirectory());
        for (var entry : target.entries()) {
            // Path.startsWith compares whole path parts, so only unsafe entries at or below this
            // song folder block it.
            if (!entry.safe() && entry.relative().startsWith(destination)) {
                return blocked(node, "Target song contains symbolic or special entries.");
            }
            // Another target folder with a different path but the same portable name key would
            // clash on the device.
            if (!entry.relative().equals(destination)
                    && ProjectEditorSupport.nameKey(entry.relative().toString())
                    .equals(ProjectEditorSupport.nameKey(destination.toString()))) {
                return blocked(node, "Another target folder has the same portable name.");
            }
        }
        Path actualDestination = target.root().resolve(destination);
        var inputs = new ArrayList<Path>(); inputs.add(node.path());
        project.getTracks().forEach(t -> inputs.add(t.audioFile.file.toPath()));
        if (project.getMidiFile() != null) inputs.add(project.getMidiFile().getFile().toPath());
        // Each input is resolved with toRealPath, which follows links and throws if a file is
        // missing; plan turns that exception into a blocked row. An input inside its own
        // destination folder blocks the song.
        for (Path input : inputs) if (input.toRealPath().startsWith(actualDestination)) return blocked(node, "A source/project file is inside its own export folder.");
        // Forcing upgrades NONE and UPDATE_SETTINGS to FULL_EXPORT, while CREATE stays CREATE.
        var action = forced && result.action() != uToolSongExportCheck.Action.CREATE
                ? uToolSongExportCheck.Action.FULL_EXPORT : result.action();
        long block = target.blockSize();
        // Each wave's size is rounded to the target's allocation with the block size, then all are
        // summed exactly.
        long fullAllocated = 0L; for (int i = 0; i < source.waveNames().size(); i++) fullAllocated = Math.addExact(fullAllocated, ExportTargetService.allocated(source.bytesInWave(i), block));
        fullAllocated = Math.addExact(fullAllocated, ExportTargetService.allocated(midiBytes, block));
        fullAllocated = Math.addExact(fullAllocated, ExportTargetService.allocated(settingsBytes.length, block));
        // One block for the song folder itself.
        fullAllocated = Math.addExact(block, fullAllocated);
        long temporaryBytes; long finalDelta; long writeBytes;
        // An up-to-date song writes nothing and changes no space.
        if (action == uToolSongExportCheck.Action.NONE) {
            temporaryBytes = 0L; finalDelta = 0L; writeBytes = 0L;
        } else if (action == uToolSongExportCheck.Action.UPDATE_SETTINGS) {
            Path setPath = destination.resolve(source.settingsName());
            long current = ExportTargetService.allocated(settingsBytes.length, block);
            writeBytes = settingsBytes.length;
            temporaryBytes = Math.addExact(current, 8L * block);
            finalDelta = Math.subtractExact(current, target.allocatedBelow(setPath));
        } else {
            writeBytes = selectedBytes;
            temporaryBytes = Math.addExact(fullAllocated, 8L * block);
            finalDelta = Math.subtractExact(fullAllocated, target.allocatedBelow(destination));
        }
        // Forced plans use one fixed reason; otherwise the check's detail messages are joined with
        // newlines, or left empty.
        String reason = forced ? "Forced overwrite: rebuild every selected project's exported files."
                : result.details().stream().map(detail -> detail.message())
                .reduce((a, b) -> a + "\n" + b).orElse("");
        // The duration is samples divided by rate in double arithmetic, e.g. 441000 / 44100 = 10.0
        // seconds. A zero rate gives Infinity or NaN rather than throwing.
        return new Item(node, action, destination, selectedBytes, writeBytes, temporaryBytes,
                finalDelta, null, reason, timing,
                (double) source.totalSampleCount() / source.samplingRate());
    }

    /**
     * Plans a stereo song written as one WAV file. A forced export skips the match test, so an
     * existing file is always replaced.
     */
    private Item inspectStereo(LibraryNode node, uToolSongProject song,
                               com.js.usongmanage.settings.SupportedDevice device,
                               ExportTargetService.Snapshot target, boolean forced) throws Exception {
        var audio = StereoExport.inspect(song, device);
        // Without a target, only the audio size is measured.
        if (target == null) {
            return new Item(node, uToolSongExportCheck.Action.NONE, null, audio.bytes(), 0L, 0L, 0L,
                    null, "Select a target to compare.");
        }
        var relative = audio.destination();
        StereoExport.checkDestination(audio, target.root());
        for (var entry : target.entries()) {
            // Tests the destination and each of its ancestors, e.g. Music/A.wav and then Music,
            // against every target entry with a different path but the same portable name key.
            for (Path current = relative; current != null; current = current.getParent()) {
                if (!entry.relative().equals(current)
                        && ProjectEditorSupport.nameKey(entry.relative().toString())
                        .equals(ProjectEditorSupport.nameKey(current.toString()))) {
                    return blocked(node, "Another target entry has the same portable name.");
                }
            }
        }
        var destination = target.root().resolve(relative);
        // NOFOLLOW_LINKS makes a symbolic link at the destination count as existing.
        boolean exists = java.nio.file.Files.exists(destination, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        boolean matches = exists && !forced && StereoExport.matches(audio, destination);
        // A matching file gives NONE, another existing file FULL_EXPORT, and a missing file
        // CREATE.
        var action = matches ? uToolSongExportCheck.Action.NONE
                : exists ? uToolSongExportCheck.Action.FULL_EXPORT : uToolSongExportCheck.Action.CREATE;
        long fullAllocated =ExportTargetService.allocated(audio.bytes(), target.blockSize());
        // One extra block is counted when the parent folder does not exist yet.
        long parent = java.nio.file.Files.exists(destination.getParent()) ? 0L : target.blockSize();
        // A match writes nothing. Otherwise temporary use is the file allocation plus any new
        // parent block, and the final change subtracts what already sits at the destination.
        // Timing is attached by inspect.
        return new Item(node, action, relative, audio.bytes(), matches ? 0L : audio.bytes(),
                matches ? 0L : fullAllocated + parent, matches ? 0L
                : fullAllocated + parent - target.allocatedBelow(relative), null,
                audio.convert() ? "Convert to the song sample rate and bit depth."
                : "Export stereo WAV.").withExportSeconds(audio.duration());
    }

    /**
     * Plans a playlist's PLAY file. prepare is called here with false, while execution calls it
     * with true.
     */
    private Item inspectPlaylist(LibraryNode node, ApplicationSettings settings,
                                 com.js.usongmanage.settings.SupportedDevice device,
                                 ExportTargetService.Snapshot target, boolean forced,
                                 boolean startup, SyncExport sync) throws Exception {
        var prepared = PlaylistExportSupport.prepare(node, settings, device,
                target == null ? null : target.root(), false, sync);
        var bytes = prepared.bytes();
        // Without a target, only the size of the prepared PLAY bytes is recorded.
        if (target == null) {
            return new Item(node, uToolSongExportCheck.Action.NONE, null, bytes.length,
                    0L, 0L, 0L, null, "Select a target to compare.");
        }
        // The destination depends on whether this playlist is the startup playlist.
        Path relative = PlaylistExportSupport.destination(prepared, startup);
        PlaylistExportSupport.checkDestination(target.root(), relative);
        for (var entry : target.entries()) {
            // Tests the playlist path and every ancestor for portable-name clashes, as for stereo
            // songs.
            for (Path current = relative; current != null; current = current.getParent()) {
                if (!entry.relative().equals(current)
                        && ProjectEditorSupport.nameKey(entry.relative().toString())
                        .equals(ProjectEditorSupport.nameKey(current.toString()))) {
                    return blocked(node, "Another target entry has the same portable playlist name.");
                }
            }
        }
        var destination = target.root().resolve(relative);
        boolean exists = java.nio.file.Files.exists(destination, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        // The content is compared only when the file exists.
        boolean matches = exists && TargetPlaylistEditorService.matchesPlay(destination, bytes);
        // A missing file gives CREATE, an identical unforced file gives NONE, and anything else
        // gives UPDATE_SETTINGS. Playlists never use FULL_EXPORT, so forced playlist rewrites show
        // under settings updates.
        var action = !exists ? uToolSongExportCheck.Action.CREATE
                : matches && !forced ? uToolSongExportCheck.Action.NONE
                : uToolSongExportCheck.Action.UPDATE_SETTINGS;
        long playlistAllocated = ExportTargetService.allocated(bytes.length, target.blockSize());
        long parent = java.nio.file.Files.exists(destination.getParent()) ? 0L : target.blockSize();
        // NONE uses zero for write, temporary and final change. Otherwise temporary use is the
        // playlist allocation plus eight blocks, and the final change adds any new parent block to
        // the new allocation minus the existing one.
        return new Item(node, action, relative, bytes.length,
                action == uToolSongExportCheck.Action.NONE ? 0L : bytes.length,
                action == uToolSongExportCheck.Action.NONE ? 0L
                        : Math.addExact(playlistAllocated, 8L * target.blockSize()),
                action == uToolSongExportCheck.Action.NONE ? 0L
                        : Math.addExact(parent, Math.subtractExact(
                        playlistAllocated, target.allocatedBelow(relative))), null,
                action == uToolSongExportCheck.Action.NONE
                        ? "Playlist is up to date. Referenced songs are checked separately."
                        : exists ? "The target playlist differs from the planned PLAY file and will be updated."
                        : "Export playlist after all referenced songs have completed successfully.");
    }

    /**
     * The project's size is still shown when it is a regular file; an unreadable size stays 0. The
     * problem also serves as the reason, and the missing destination keeps blocked items out of
     * the name-clash check.
     */
    private static Item blocked(LibraryNode node, String problem) {
        long size = 0L;
        try {
            if (java.nio.file.Files.isRegularFile(node.path(),
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                size = java.nio.file.Files.size(node.path());
            }
        } catch (IOException ignored) {
        }
        return new Item(node, uToolSongExportCheck.Action.NONE, null, size, 0L, 0L, 0L, problem, problem);
    }

    /** Executes the plan, reporting only the progress text. */
    public Report execute(Plan plan, ApplicationSettings settings,
                                            com.js.usongmanage.settings.SupportedDevice device,
                                            AtomicBoolean cancelled, Consumer<String> progress) {
        // The per-item fraction is dropped; only the text reaches the caller.
        return executeWithProgress(plan, settings, device, cancelled, (text, unused) -> progress.accept(text));
    }

    /** Executes the plan, combining per-item progress into overall progress. */
    Report executeWithProgress(Plan plan, ApplicationSettings settings,
            com.js.usongmanage.settings.SupportedDevice device, AtomicBoolean cancelled,
            BiConsumer<String, Double> progress) {
        // ExportTotalProgress turns the item-level updates into the caller's progress callback.
        var total = new ExportTotalProgress(progress);
        return executeReporting(plan, settings, device, cancelled, total::update);
    }

    /**
     * Runs a plan. Setup failures end the run with one "Export" outcome. Item failures are
     * recorded per item and, unless they stop the run, export continues with the next item. Any
     * item not attempted gets a "Not started" outcome.
     */
    Report executeReporting(Plan plan, ApplicationSettings settings,
            com.js.usongmanage.settings.SupportedDevice device,
            AtomicBoolean cancelled, ExportTotalProgress.Reporter progress) {
        var outcomes = new ArrayList<Outcome>();
        boolean stopped = false;
        // Holds the keys of items whose work began; the final loop reports every other planned
        // item as not started.
        var attempted = new java.util.HashSet<Path>();
        try {
            checkCancelled(cancelled);
            if (plan.target() == null) throw new IOException("Select a target.");
            ExportTargetService.requireSame(plan.target());
            progress.update("Rechecking the target, source files and available space.", -1d, -1d);
            // Rescans the target from the root the user selected. A different resolved root or
            // identity means the target was swapped, and the run stops before anything is written.
            var currentTarget = new ExportTargetService().scan(plan.target().selectedRoot());
            if (!currentTarget.root().equals(plan.target().root())
                    || !currentTarget.identity().equals(plan.target().identity())) {
                throw new ExportTargetService.TargetChangedException();
            }
            // Replans from the same projects against the fresh scan, so the items, actions and
            // space figures used below reflect the target as it is now.
            var fresh = plan(plan.items().stream().map(Item::project).toList(), settings, device,
                    currentTarget, plan.forced(), plan.startupProject(), plan.sync());
            // The error lists the fresh plan's problems; when there are none, the failure can only
            // be lack of space.
            if (!fresh.canExport()) {
                throw new IOException(fresh.problems().isEmpty()
                        ? "Not enough free space, including temporary export space."
                        : String.join("\n", fresh.problems()));
            }
            // The startup entry found in the preview must still be the same entry, or equally
            // absent, in the new scan.
            if (plan.startupProject() != null) {
                var before = plan.target().entries().stream()
                        .filter(entry -> PlaylistExportSupport.STARTUP.equals(entry.relative()))
                        .findFirst();
                var after = currentTarget.entries().stream()
                        .filter(entry -> PlaylistExportSupport.STARTUP.equals(entry.relative()))
                        .findFirst();
                if (!before.equals(after)) {
                    throw new IOException("The startup playlist changed on the target. "
                            + "Refresh the preview before exporting.");
                }
            }
            // Virtual Playlist work files are set up once, before any item is exported.
            if (VirtualPlaylistSupport.enabled(settings, device)) {
                checkCancelled(cancelled);
                VirtualPlaylistSupport.ensure(currentTarget, device);
            }
            int itemIndex = 0;
            double totalWeight = ExportTotalProgress.weight(fresh);
            double completedWeight = 0d;
            var completed = new java.util.HashSet<Path>();
            // Iterates the fresh plan's items, which keep songs before playlists.
            for (Item item : fresh.items()) {
                checkCancelled(cancelled);
                ExportTargetService.requireSame(plan.target());
                boolean playlist = item.project().kind() == LibraryNode.Kind.PLAYLIST;
                itemIndex++;
                String heading = (playlist ? "Playlist " : "Song ") + itemIndex + " of "
                        + fresh.items().size() + " · " + item.project().name();
                // The completed weight is copied into an effectively final local so the progress
                // lambda can use it.
                double baseWeight = completedWeight;
                double itemWeight = ExportTotalProgress.weight(item);
                // Overall progress = (completed weight + item weight × fraction) / total weight,
                // with negative fractions counted as 0. Example: base 2, item weight 1, fraction
                // 0.5 and total 4 give 0.625.
                var itemReporter = (BiConsumer<String, Double>) (detail, fraction) -> progress.update(detail,
                        fraction, (baseWeight + itemWeight * Math.max(0d, fraction)) / totalWeight);
                itemReporter.accept(heading + "\nValidating project", 0d);
                var exportProgress = new ExportActivityProgress(heading, itemReporter);
                // Marked as attempted before any check, so an item that fails early gets a Failed
                // outcome rather than Not started.
                attempted.add(ExportSelection.key(item.project().path()));
                try {
                    checkCancelled(cancelled);
                    // Live usable space must cover this item's temporary bytes plus headroom, but
                    // only for items that write.
                    long free = java.nio.file.Files.getFileStore(currentTarget.root()).getUsableSpace();
                    if (item.writeBytes() > 0L && free < Math.addExact(item.temporaryBytes(), HEADROOM)) {
                        throw new IOException("Not enough temporary export space remains.");
                    }
                    if (item.project().kind() == LibraryNode.Kind.PLAYLIST) {
                        var prepared = PlaylistExportSupport.prepare(item.project(), settings, device,
                                currentTarget.root(), true, plan.sync());
                        // Every referenced song key must be in completed, which holds only songs
                        // that finished in this run (skipped ones included). A playlist whose song
                        // failed is therefore not published.
                        if (!completed.containsAll(prepared.dependencies())) {
                            throw new IOException("A required song failed or changed. Playlist was not published.");
                        }
                        boolean startup = ExportSelection.key(item.project().path())
                                .equals(plan.startupProject());
                        Path relative = PlaylistExportSupport.destination(prepared, startup);
                        // The playlist must still resolve to the destination that was planned.
                        if (!relative.equals(item.destination())) {
                            throw new IOException("Playlist name changed during export. Refresh and retry.");
                        }
                        PlaylistExportSupport.checkDestination(currentTarget.root(), relative);
                        checkCancelled(cancelled);
                        var destination = currentTarget.root().resolve(relative);
                        boolean alreadyWritten = TargetPlaylistEditorService.matchesPlay(
                                destination, prepared.bytes());
                        itemReporter.accept(heading + "\nPublishing playlist if needed · 1 of 2 steps complete", 0.5);
                        // The file is written when its content differs or the export is forced.
                        // The space check, target check, destination check and startup check are
                        // repeated right before the save.
                        if (!alreadyWritten || plan.forced()) {
                            if (java.nio.file.Files.getFileStore(currentTarget.root()).getUsableSpace()
                                    < prepared.bytes().length + HEADROOM) {
                                throw new IOException("Not enough space for playlist.");
                            }
                            java.nio.file.Files.createDirectories(destination.getParent());
                            ExportTargetService.requireSame(plan.target());
                            PlaylistExportSupport.checkDestination(currentTarget.root(), relative);
                            // For the startup playlist, the existing file must still match the
                            // preview snapshot before it is overwritten.
                            if (startup) checkStartupUnchanged(plan.target(), destination);
                            prepared.playlist().saveAsPlay(destination, prepared.songs());
                        }
                        // The USB path is recorded even when the playlist was already up to date.
                        recordShowPath(settings, device, item);
                        outcomes.add(new Outcome(item.project().name(), alreadyWritten && !plan.forced()
                                ? "Skipped" : startup ? "Startup playlist exported" : "Playlist exported",
                                true, "Completed"));
                        itemReporter.accept(heading + "\nPlaylist checked · 2 of 2 steps complete", 1d);
                        // Playlists are not added to completed; only songs are tracked as
                        // dependencies.
                        continue;
                    }
                    uToolSongProject project;
                    // Same lock as in inspect, so the mappings stay consistent while the project
                    // loads.
                    synchronized (MapShortNames.getInstance()) {
                        ProjectEditorSupport.mappings(settings);
                        project = new uToolSongProject(item.project().path().toString(),
                                settings.projectLibrary().toString());
                    }
                    checkCancelled(cancelled);
                    ProjectManagement.requireExportTiming(project, item.project().path(), settings);
                    // A stereo song must still have the planned destination and byte size, or the
                    // user must refresh.
                    if ("stereo".equalsIgnoreCase(project.getSongType())) {
                        var audio = StereoExport.inspect(project, device);
                        if (!audio.destination().equals(item.destination())
                                || audio.bytes() != item.selectedBytes()) {
                            throw new IOException("Stereo source or destination changed. Refresh and retry.");
                        }
                        itemReporter.accept(heading + "\nChecking or writing stereo audio", 0d);
                        boolean written = StereoExport.write(audio, currentTarget, plan.forced(),
                                settings.tempExportBuffer(), exportProgress::update);
                        // Only now, after a successful write or skip, does the song count as
                        // completed for later playlists.
                        completed.add(ExportSelection.key(item.project().path()));
                        recordShowPath(settings, device, item);
                        outcomes.add(new Outcome(item.project().name(), written ? action(item.action())
                                : "Skipped", true, "Completed"));
                        itemReporter.accept(heading + "\nStereo song checked and export complete", 1d);
                        continue;
                    }
                    project = forTarget(project, device, plan.sync());
                    itemReporter.accept(heading + "\nPreparing song audio, MIDI and settings…", 0d);
                    // Forced plans use FORCE_FULL_EXPORT and others IF_NEEDED. The three-argument
                    // callback ignores its values; progress comes through exportProgress.
                    var result = uToolSongExportUpdater.updateSongWithProgress(project, currentTarget.selectedRoot(),
                            plan.forced() ? uToolSongExportUpdater.Mode.FORCE_FULL_EXPORT
                                    : uToolSongExportUpdater.Mode.IF_NEEDED,
                            settings.tempExportBuffer(), (unused, unused2, unused3) -> {},
                            exportProgress::update);
                    completed.add(ExportSelection.key(item.project().path()));
                    recordShowPath(settings, device, item);
                    // The outcome reports the action the updater actually took, which can differ
                    // from the planned one, plus any warnings joined with newlines.
                    outcomes.add(new Outcome(item.project().name(), action(result.action()),
                            true, result.warnings().isEmpty() ? "Completed"
                                    : String.join("\n", result.warnings())));
                    itemReporter.accept(heading + "\nSong checked and export complete", 1d);
                } catch (InterruptedIOException exception) {
                    // A cancel or thread interrupt is reported as Interrupted; any other
                    // InterruptedIOException counts as a failure. Both are rethrown to stop the
                    // run.
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        outcomes.add(new Outcome(item.project().name(), "Interrupted", false,
                                "Export was cancelled during this item."));
                    } else {
                        outcomes.add(new Outcome(item.project().name(), "Failed", false, message(exception)));
                    }
                    throw exception;
                } catch (uToolSongExportUpdater.RecoveryException exception) {
                    outcomes.add(new Outcome(item.project().name(), "Recovery required", false,
                            exception.getMessage() + "\nBackup: " + exception.backup()));
                    stopped = true;
                    break;
                } catch (Exception exception) {
                    outcomes.add(new Outcome(item.project().name(), "Failed", false,
                            message(exception)));
                    // After an ordinary failure, the run stops if the user cancelled, the target
                    // changed, or the target no longer checks as the same. Any other IOException
                    // from that check is ignored and export goes on to the next item.
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        stopped = true;
                        break;
                    }
                    if (exception instanceof ExportTargetService.TargetChangedException) {
                        stopped = true;
                        break;
                    }
                    try { ExportTargetService.requireSame(plan.target()); }
                    catch (ExportTargetService.TargetChangedException changed) {
                        outcomes.add(new Outcome("Export target", "Unavailable", false,
                                message(changed)));
                        stopped = true;
                        break;
                    }
                    catch (IOException ignored) { }
                } finally {
                    // The item's weight is counted even when it fails or the loop breaks, so
                    // overall progress still advances.
                    completedWeight += itemWeight;
                }
            }
        } catch (InterruptedIOException exception) {
            stopped = true;
            // A general Interrupted outcome is added only when nothing was recorded yet and the
            // cause was not a cancellation.
            if (outcomes.isEmpty() && !cancelled.get() && !Thread.currentThread().isInterrupted()) {
                outcomes.add(new Outcome("Export", "Interrupted", false, message(exception)));
            }
        } catch (Exception exception) {
            outcomes.add(new Outcome("Export", "Failed", false, message(exception)));
            stopped = true;
        }
        // The original plan's items are checked against attempted by key. The detail depends on
        // whether the run was stopped.
        for (Item item : plan.items()) {
            if (!attempted.contains(ExportSelection.key(item.project().path()))) {
                outcomes.add(new Outcome(item.project().name(), "Not started", false,
                        stopped ? "Export stopped before this item." : "Not exported."));
            }
        }
        // The report counts as cancelled when the flag is set or the thread is interrupted.
        return new Report(outcomes, cancelled.get() || Thread.currentThread().isInterrupted(), stopped);
    }

    /**
     * Failing to record the show path is only logged as a warning; it never changes the item's
     * outcome.
     */
    private static void recordShowPath(ApplicationSettings settings,
            com.js.usongmanage.settings.SupportedDevice device, Item item) {
        try {
            ShowMetadataCatalog.recordUsbPath(settings, device, item.project().path(),
                    item.destination());
        } catch (IOException | RuntimeException exception) {
            System.getLogger(ExportPlanService.class.getName()).log(System.Logger.Level.WARNING,
                    "Could not record the USB path for show metadata.", exception);
        }
    }

    /**
     * Passes when the startup file is absent both in the snapshot and on disk. It also passes when
     * it exists in both and its file key, creation time, size and modified time all match. Every
     * other case throws.
     */
    private static void checkStartupUnchanged(ExportTargetService.Snapshot target,
                                              Path destination) throws IOException {
        var expected = target.entries().stream()
                .filter(entry -> PlaylistExportSupport.STARTUP.equals(entry.relative()))
                .findFirst().orElse(null);
        if (expected == null && java.nio.file.Files.notExists(destination,
                java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (expected != null && java.nio.file.Files.isRegularFile(destination,
                java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            var attributes = java.nio.file.Files.readAttributes(destination,
                    java.nio.file.attribute.BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            if (expected.identity().equals(new ExportTargetService.Identity(
                    attributes.fileKey(), attributes.creationTime()))
                    && expected.bytes() == attributes.size()
                    && expected.modified().equals(attributes.lastModifiedTime())) {
                return;
            }
        }
        throw new IOException("The startup playlist changed during export. Refresh and try again.");
    }

    /**
     * The cancel flag is checked first, then ExportTargetService.interrupted is called.
     */
    private static void checkCancelled(AtomicBoolean cancelled) throws InterruptedIOException {
        if (cancelled.get()) throw new InterruptedIOException("Export cancelled.");
        ExportTargetService.interrupted();
    }

    /**
     * Outcome text for the action actually taken; NONE is shown as Skipped.
     */
    private static String action(uToolSongExportCheck.Action action) {
        return switch(action) {
            case NONE -> "Skipped";
            case CREATE -> "Created";
            case UPDATE_SETTINGS -> "Settings updated";
            case FULL_EXPORT -> "Media replaced";
        };
    }

    /**
     * Falls back to toString when there is no message, e.g. a NullPointerException without one
     * yields "java.lang.NullPointerException".
     */
    private static String message(Exception exception) {
        return exception.getMessage() == null ? exception.toString() : exception.getMessage();
    }
}
