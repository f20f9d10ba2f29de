package com.js.usongmanage.export;

import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.playlist.TargetPlaylistEditorService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Finds exports on a target whose project is gone from the whole Project Library, and deletes the
 * ones the user picks.
 *
 * <p>Recognised exports are the places an export writes: song folders {@code MultiTrack/<song>}
 * and {@code Recording/<song>} that hold a SET file (every export writes one; a recording has
 * none), and PLAY files in {@code #PLAYLISTS}, {@code Recording/#PLAYLISTS} and
 * {@code Music/#PLAYLISTS}. An export is old when no song or playlist of the library exports to
 * the same path. Recordings, stereo WAVs, the startup playlist, uRemoteManage work files and
 * anything else are never listed.
 */
public final class TargetCleanupService {
    public enum Kind { SONG, PLAYLIST }

    /**
     * @param playlists the target playlists that use this song
     * @param protection why the item cannot be deleted, or null
     */
    public record Item(String name, Kind kind, long bytes, Path relative, String protection, List<Path> playlists) {
        public Item {
            playlists = List.copyOf(playlists);
        }

        public boolean selectable() {
            return protection == null;
        }
    }

    public record Plan(ExportTargetService.Snapshot target, List<Item> items, int projectCount) {
        public Plan {
            items = List.copyOf(items);
        }
    }

    public Plan scan(Path target, ApplicationSettings settings) throws IOException {
        Set<String> exported = new HashSet<>();
        int projects = collect(new ProjectLibraryService().load(settings), exported);
        ExportTargetService.Snapshot snapshot = new ExportTargetService().scan(target);
        // Song folders holding a SET file directly.
        Set<Path> withSettings = new HashSet<>();
        for (ExportTargetService.Entry entry : snapshot.entries()) {
            if (!entry.directory() && entry.relative().getNameCount() == 3
                    && lower(entry.relative()).endsWith(".set")) withSettings.add(entry.relative().getParent());
        }
        Set<Path> oldPlaylists = new HashSet<>();
        Set<Path> oldSongs = new HashSet<>();
        for (ExportTargetService.Entry entry : snapshot.entries()) {
            Path relative = entry.relative();
            if (entry.hidden() || VirtualPlaylistSupport.managed(snapshot.root(), relative)
                    || exported.contains(key(relative))) continue;
            if (playlist(entry)) oldPlaylists.add(relative);
            else if (entry.directory() && withSettings.contains(relative) && songSection(relative)) oldSongs.add(relative);
        }
        SupportedDevice multitrack = settings.devices().contains(SupportedDevice.UTRACK_X32)
                && !settings.devices().contains(SupportedDevice.UTRACK24)
                ? SupportedDevice.UTRACK_X32 : SupportedDevice.UTRACK24;
        TargetPlaylistEditorService playlists = new TargetPlaylistEditorService();
        List<Item> items = new ArrayList<>();
        for (ExportTargetService.Entry entry : snapshot.entries()) {
            ExportTargetService.interrupted();
            Path relative = entry.relative();
            String fileName = relative.getFileName().toString();
            if (oldPlaylists.contains(relative)) {
                items.add(new Item(fileName.substring(0, fileName.length() - ".play".length()), Kind.PLAYLIST,
                        entry.bytes(), relative, entry.safe() ? null : "Symbolic or special file.", List.of()));
            } else if (oldSongs.contains(relative)) {
                List<Path> users = List.of();
                String protection = null;
                try {
                    TargetPlaylistEditorService.SongPreview preview = playlists.previewSong(snapshot, relative,
                            relative.getName(0).toString().equalsIgnoreCase("Recording")
                                    ? SupportedDevice.LP_16 : multitrack);
                    users = preview.playlists().stream().map(TargetPlaylistEditorService.PlaylistLink::relative)
                            .toList();
                    Path kept = users.stream().filter(user -> !oldPlaylists.contains(user)).findFirst().orElse(null);
                    if (preview.unreadablePlaylists() > 0) protection = "A playlist on the target could not be read.";
                    else if (kept != null) protection = "Used by " + kept + ", which is kept.";
                } catch (InterruptedIOException interrupted) {
                    throw interrupted;
                } catch (IOException | RuntimeException ex) {
                    protection = "Could not be read: " + ex.getMessage();
                }
                if (snapshot.entries().stream().anyMatch(e -> e.relative().startsWith(relative) && !e.safe()))
                    protection = "Contains symbolic or special entries.";
                items.add(new Item(fileName, Kind.SONG, snapshot.bytesBelow(relative), relative, protection, users));
            }
        }
        return new Plan(snapshot, items, projects);
    }

    /**
     * Deletes the selected items, playlists first, checking for cancellation between items. A song
     * whose playlist was not deleted is skipped. The settings are not needed: the plan holds what
     * was compared.
     */
    public List<ExportPlanService.Outcome> delete(Plan plan, Set<Path> selected, ApplicationSettings settings,
            BooleanSupplier cancelled) throws IOException {
        String problem = selectionProblem(plan, selected);
        if (problem != null) throw new IOException(problem);
        List<Item> order = plan.items().stream().filter(item -> selected.contains(item.relative()))
                .sorted(Comparator.comparing(item -> item.kind() == Kind.SONG)).toList();
        ExportTargetService targets = new ExportTargetService();
        Set<Path> deleted = new HashSet<>();
        List<ExportPlanService.Outcome> outcomes = new ArrayList<>();
        for (Item item : order) {
            if (cancelled.getAsBoolean()) break;
            String name = item.relative().toString();
            if (!deleted.containsAll(item.playlists())) {
                outcomes.add(new ExportPlanService.Outcome(name, "Skipped", false,
                        "A playlist that uses this song was not deleted."));
                continue;
            }
            try {
                targets.delete(plan.target(), item.relative());
                deleted.add(item.relative());
                outcomes.add(new ExportPlanService.Outcome(name, "Deleted", true, "Completed"));
            } catch (Exception ex) {
                outcomes.add(new ExportPlanService.Outcome(name, "Failed", false,
                        ex.getMessage() == null ? ex.toString() : ex.getMessage()));
            }
        }
        return outcomes;
    }

    /** Null when the selection may be deleted: songs only together with every playlist that uses them. */
    public static String selectionProblem(Plan plan, Set<Path> selected) {
        Set<Path> listed = new HashSet<>();
        for (Item item : plan.items()) {
            listed.add(item.relative());
            if (!selected.contains(item.relative())) continue;
            if (!item.selectable()) return item.name() + " cannot be deleted: " + item.protection();
            if (!selected.containsAll(item.playlists()))
                return "Select every playlist that uses " + item.name() + " too.";
        }
        return listed.containsAll(selected) ? null : "The selection is not part of this scan. Scan again.";
    }

    /** Adds the target path of every project; returns the number of projects. */
    private static int collect(LibraryNode node, Set<String> exported) throws IOException {
        int count = 0;
        if (node.kind() == LibraryNode.Kind.ERROR)
            throw new IOException("The project library could not be read completely: " + node.path()
                    + " (" + node.problem() + ")");
        try {
            if (node.kind() == LibraryNode.Kind.SONG && node.device() != null)
                exported.add(key(ExportPlanService.defaultSongDestination(node.name(), false, node.device())));
            else if (node.kind() == LibraryNode.Kind.PLAYLIST)
                exported.add(key(PlaylistExportSupport.destination(node.playlist())));
        } catch (IOException unexportable) {
            // A name that cannot be exported has nothing on a target.
        }
        if (node.kind() == LibraryNode.Kind.SONG || node.kind() == LibraryNode.Kind.PLAYLIST) count++;
        for (LibraryNode child : node.children()) count += collect(child, exported);
        return count;
    }

    private static boolean playlist(ExportTargetService.Entry entry) {
        Path relative = entry.relative();
        Path parent = relative.getParent();
        return !entry.directory() && lower(relative).endsWith(".play")
                && !lower(relative).equals(PlaylistExportSupport.STARTUP_FILENAME)
                && parent != null && parent.getFileName().toString().equalsIgnoreCase("#PLAYLISTS")
                && (relative.getNameCount() == 2 || relative.getNameCount() == 3
                && ExportTargetView.section(relative) == ExportTargetView.Section.PLAYLISTS);
    }

    /** MultiTrack/<song> or Recording/<song>, but not Recording/#PLAYLISTS. */
    private static boolean songSection(Path relative) {
        String root = relative.getName(0).toString();
        return relative.getNameCount() == 2
                && ExportTargetView.section(relative) == ExportTargetView.Section.MULTITRACK
                && (root.equalsIgnoreCase("MultiTrack") || root.equalsIgnoreCase("Recording"));
    }

    private static String lower(Path relative) {
        return relative.getFileName().toString().toLowerCase(Locale.ROOT);
    }

    private static String key(Path relative) {
        return ProjectEditorSupport.nameKey(relative.toString().replace('\\', '/'));
    }
}
