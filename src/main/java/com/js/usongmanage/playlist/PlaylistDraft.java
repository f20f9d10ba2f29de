/*
 * Holds one playlist edit session: an ordered list of items, each pairing a playlist entry with
 * its library node. synchronizeSongs copies that list into the underlying uToolPlaylist after
 * every structural change. Dirtiness compares a State snapshot of the name and entries with the
 * one taken at construction and again by saved(). The file and originalBytes fields record what
 * was last read or written, so the editor service can refuse to save over outside changes. A
 * non-null targetSource marks a target playlist, which skips the per-song problem checks.
 */
package com.js.usongmanage.playlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Path;

/**
 * The in-memory edit session guarded by its original exact-byte snapshot.
 */
public final class PlaylistDraft {
    public record Item(uToolPlaylist.uToolPlaylistSong entry, LibraryNode song) {
    }

    /**
     * For target drafts the entry object itself joins the state and is compared with its own
     * equals; other drafts store null there.
     */
    private record EntryState(String path, uToolPlaylist.START_MODE startMode, int startModeDelay,
            uToolPlaylist.uToolPlaylistSong targetEntry) {
    }

    private record State(String name, java.util.List<EntryState> entries) {
    }

    final uToolPlaylist project;
    final SupportedDevice device;
    final Path root;
    final Path directory;
    /**
     * Null until the playlist has first been saved; isNew depends on it.
     */
    Path file;
    /**
     * Exact bytes last read from or written to the file, compared with the disk before saving.
     */
    byte[] originalBytes;
    TargetPlaylistEditorService.Source targetSource;
    final java.util.ArrayList<Item> items;
    private String name;
    private State savedState;

    PlaylistDraft(uToolPlaylist project, SupportedDevice device, Path root, Path directory,
                  Path file, byte[] originalBytes, java.util.List<Item> items) {
        this(project, device, root, directory, file, originalBytes, items, null);
    }

    PlaylistDraft(uToolPlaylist project, SupportedDevice device, Path root, Path directory,
                  Path file, byte[] originalBytes, java.util.List<Item> items,
                  TargetPlaylistEditorService.Source targetSource) {
        this.targetSource = targetSource;
        this.project = project;
        this.device = device;
        this.root = root;
        this.directory = directory;
        this.file = file;
        this.originalBytes = originalBytes;
        this.items = new java.util.ArrayList<>(items);
        // A draft without a file starts with an empty name, whatever name the project object
        // holds.
        this.name = file == null ? "" : project.getPlaylistName();
        // Syncing before the snapshot is taken makes a freshly built draft compare as clean.
        synchronizeSongs();
        savedState = snapshot();
    }

    public String name() {
        return name;
    }

    public void setName(String value) {
        name = java.util.Objects.requireNonNull(value);
    }

    public Path file() {
        return file;
    }

    /** Indicates that the edit session is for a target playlist. */
    public boolean isTarget() {
        return targetSource != null;
    }

    public SupportedDevice device() {
        return device;
    }

    /**
     * Returns an unmodifiable copy, so callers can only change the order through the methods that
     * keep the project in sync.
     */
    public java.util.List<Item> items() {
        return java.util.List.copyOf(items);
    }

    public boolean isNew() {
        return file == null;
    }

    public boolean isDirty() {
        return !savedState.equals(snapshot());
    }

    /** Indicates whether the draft still has to be saved. */
    public boolean needsSave() {
        // A new draft needs saving even when nothing was edited.
        return isNew() || isDirty();
    }

    public double duration() {
        // Returns NaN when any duration is non-finite or negative, or when a normal draft has a
        // song with a problem; otherwise it returns the project's total, which covers the same
        // entries because of synchronizeSongs.
        if (items.stream().anyMatch(item -> (!isTarget() && item.song().problem() != null)
                || !Double.isFinite(item.entry().project.getDurationSeconds())
                || item.entry().project.getDurationSeconds() < 0)) {
            return Double.NaN;
        }
        return project.getTotalDurationInSeconds();
    }

    public void insert(int boundary, java.util.List<LibraryNode> songs) {
        if (boundary < 0 || boundary > items.size()) {
            throw new IllegalArgumentException("Invalid drop position.");
        }
        // Every song is checked before any is added, so a rejected list leaves the draft
        // unchanged.
        if (songs.isEmpty() || songs.stream().anyMatch(song -> !accepts(song))) {
            throw new IllegalArgumentException("Choose available songs for this device and playlist type.");
        }
        var added = songs.stream().map(song -> {
            var entry = new uToolPlaylist.uToolPlaylistSong();
            entry.project = song.song();
            return new Item(entry, song);
        }).toList();
        items.addAll(boundary, added);
        synchronizeSongs();
    }

    /** Enforces that stereo playlists accept only stereo songs and multitrack playlists only multitrack songs. */
    public boolean accepts(LibraryNode song) {
        if (song == null || song.kind() != LibraryNode.Kind.SONG
                || song.song() == null || song.problem() != null) {
            return false;
        }
        // Stereo songs must come from the stereo category, with no device check, and fit any
        // playlist except a multitrack one. Multitrack songs must match this draft's device and
        // fit any playlist except a stereo one, so a general PLAYLIST accepts both.
        boolean stereoSong = "stereo".equalsIgnoreCase(song.song().getSongType());
        if (stereoSong) {
            return project.getProjectType() != uToolPlaylist.PROJECT_TYPE.MULTITRACK_PLAYLIST
                    && song.category() == ProjectLibraryLayout.Category.STEREO_SONGS;
        }
        return project.getProjectType() != uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST
                && song.device() == device && song.category() == ProjectLibraryLayout.Category.MULTITRACK_SONGS
                && "multitrack".equalsIgnoreCase(song.song().getSongType());
    }

    public void remove(java.util.List<Integer> indices) {
        // Removing from the highest index down keeps the lower indices valid: for [1, 3], item 3
        // goes first and then item 1. Duplicates are dropped so no position is removed twice.
        var ordered = indices.stream().distinct().sorted(java.util.Comparator.reverseOrder()).toList();
        if (ordered.stream().anyMatch(index -> index < 0 || index >= items.size())) {
            throw new IllegalArgumentException("Invalid song selection.");
        }
        // The int cast selects removal by position rather than removal by object.
        ordered.forEach(index -> items.remove((int) index));
        synchronizeSongs();
    }

    public void move(java.util.List<Integer> indices, int boundary) {
        if (boundary < 0 || boundary > items.size()) {
            throw new IllegalArgumentException("Invalid drop position.");
        }
        var ordered = indices.stream().distinct().sorted().toList();
        if (ordered.stream().anyMatch(index -> index < 0 || index >= items.size())) {
            throw new IllegalArgumentException("Invalid song selection.");
        }
        var moving = ordered.stream().map(items::get).toList();
        // The boundary shifts left by the number of moved items that sat before it. With A B C D
        // E, moving [0, 1] to boundary 4 gives destination 2, so C D E becomes C D A B E.
        int destination = boundary - (int) ordered.stream().filter(index -> index < boundary).count();
        // remove checks the indices again and resyncs the project before the items are put back.
        remove(ordered);
        items.addAll(destination, moving);
        synchronizeSongs();
    }

    public void setStartMode(java.util.List<Integer> indices,
                             uToolPlaylist.START_MODE mode, int delay) {
        java.util.Objects.requireNonNull(mode);
        if (mode == uToolPlaylist.START_MODE.WAIT_PERIOD && delay <= 0) {
            throw new IllegalArgumentException("Enter a whole number of seconds greater than zero.");
        }
        if (indices.stream().anyMatch(index -> index < 0 || index >= items.size())) {
            throw new IllegalArgumentException("Invalid song selection.");
        }
        // All indices are checked before anything changes. No resync is needed because the entries
        // are the same objects the project holds. Modes other than a wait period store a delay of
        // 0.
        for (int index : indices) {
            var entry = items.get(index).entry();
            entry.startMode = mode;
            entry.startModeDelay = mode == uToolPlaylist.START_MODE.WAIT_PERIOD ? delay : 0;
        }
    }

    /** Rebinds target songs to the nodes of the refreshed library. */
    public void refreshTargetSongs(LibraryNode library) {
        if (!isTarget()) {
            return;
        }
        // Indexes the library's songs by path, reading a two-level layout of categories that hold
        // songs.
        var byPath = new java.util.HashMap<Path, LibraryNode>();
        for (var category : library.children()) {
            for (var song : category.children()) {
                byPath.put(song.path(), song);
            }
        }
        for (int index = 0; index < items.size(); index++) {
            Item item = items.get(index);
            LibraryNode before = item.song();
            LibraryNode available = byPath.get(before.path());
            // Each item is rebuilt through existingSong, which gets null for a path no longer in
            // the library, and the entry is pointed at the refreshed song project.
            LibraryNode refreshed = TargetPlaylistEditorService.existingSong(before.path(),
                    before.name(), before.song().getDurationSeconds(), available, device);
            item.entry().project = refreshed.song();
            items.set(index, new Item(item.entry(), refreshed));
        }
        synchronizeSongs();
    }

    void saved(Path path, byte[] bytes) {
        file = path;
        originalBytes = bytes;
        // Taking the written path and bytes and a new snapshot makes the draft clean, and later
        // saves compare against this version.
        savedState = snapshot();
    }

    private void synchronizeSongs() {
        // Clearing and re-adding makes the project's list match the items exactly, in order, with
        // the same entry objects.
        project.getSongs().clear();
        items.forEach(item -> project.getSongs().add(item.entry()));
    }

    private State snapshot() {
        return new State(name, items.stream().map(item -> new EntryState(
                item.entry().project.getFileName(), item.entry().startMode,
                item.entry().startModeDelay, isTarget() ? item.entry() : null)).toList());
    }
}
