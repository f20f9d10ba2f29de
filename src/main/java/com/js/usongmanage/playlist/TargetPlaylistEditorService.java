/*
 * Every public method works from an ExportTargetService snapshot root and goes through `supports`
 * for the path check and `read` for parsing, which turns a PLAY file into `Play` and `Stored`
 * records whose song locations are resolved against that root. Song nodes come from `song`, which
 * reads WAV headers for format and duration, or from `placeholder`/`existingSong` when the
 * playlist's stored name and duration must stand in. A draft made by `open` or `create` remembers
 * its root, identity and original bytes, and `save` writes only when both still match.
 * `deleteSong` must be given the `SongPreview` from `previewSong`: it rescans and refuses when the
 * referencing playlists differ, then rewrites each one without the song.
 */
package com.js.usongmanage.playlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.export.ExportTargetView;
import com.js.usongmanage.export.VirtualPlaylistSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads and writes uTool PLAY playlists on a target folder or USB drive, and lists the songs found
 * there. The PLAY layout is the one uToolPlaylist.getPlayBytes writes (documented there); every
 * PLAY file written here goes through uToolPlaylist.saveAsPlay. Locations follow
 * PlaylistExportSupport: {@code #PLAYLISTS/<name>.play}, on LP-16 {@code Recording/#PLAYLISTS}
 * and {@code Music/#PLAYLISTS}; songs are {@code MultiTrack/<song>/} (LP-16
 * {@code Recording/<song>/}) and {@code Music/<song>.wav}.
 */
public final class TargetPlaylistEditorService {
    /**
     * Folder name compared ignoring case in `supports` and `readForImport`, so `#playlists` also
     * matches.
     */
    private static final String PLAYLISTS = "#PLAYLISTS";
    /**
     * Checked ignoring case, and only when saving a new playlist, so an existing autoplay file can
     * still be opened and saved in place.
     */
    private static final String STARTUP = "autoplay.play";
    /** An LP-16 mono channel file, {@code <song>_NN.wav}. */
    private static final Pattern MONO = Pattern.compile(".+_([0-9]{2})\\.wav", Pattern.CASE_INSENSITIVE);

    /** The target a draft was opened on; a save must go to the same one. */
    record Source(Path root, ExportTargetService.Identity identity) {
    }

    /**
     * `duration` is the total uToolPlaylist computes from the stored song durations; `bytes` and
     * `modified` describe the PLAY file itself.
     */
    public record Preview(String name, uToolPlaylist.PROJECT_TYPE type, List<PreviewSong> songs,
                          double duration, long bytes, FileTime modified) {
    }

    /**
     * `problem` is null when the song's folder or WAV exists on the target, otherwise a
     * missing-song message.
     */
    public record PreviewSong(String name, double durationSeconds, uToolPlaylist.START_MODE startMode,
                              int delay, String problem) {
    }

    /**
     * `bytes` sums every regular file under the song and `modified` is the newest timestamp found;
     * `playlists` and `unreadablePlaylists` are compared again by `deleteSong` before anything is
     * deleted.
     */
    public record SongPreview(LibraryNode song, long bytes, FileTime modified, List<PlaylistLink> playlists,
                              int unreadablePlaylists) {
    }

    /**
     * `name` is the name line of the PLAY file, `relative` its path from the target root; record
     * equality on both is what `deleteSong` compares.
     */
    public record PlaylistLink(String name, Path relative) {
    }

    /**
     * `relative` is the song location as parsed from the PLAY line, and `seconds` the duration
     * stored there rather than one measured from audio.
     */
    public record StoredSongTiming(Path relative, double seconds) {
    }

    /** A device playlist read for import: entries point at the take folder or stereo WAV. */
    public record ImportedPlaylist(String name, List<ImportedSong> entries) {
    }

    /**
     * `path` is already resolved against the device root derived from the PLAY file's position.
     */
    public record ImportedSong(Path path, uToolPlaylist.START_MODE mode, int delay) {
    }

    /** One song line of a PLAY file, with its location relative to the device root. */
    private record Stored(String name, String mediaPath, Path location, double seconds,
                          uToolPlaylist.START_MODE mode, int delay) {
    }

    /**
     * `name` is the second line of the PLAY file.
     */
    private record Play(String name, List<Stored> songs) {
    }

    /** Opens a uTrack24 playlist. */
    public PlaylistDraft open(ExportTargetService.Snapshot snapshot, Path relative) throws IOException {
        // Callers that do not name a device get the uTrack24 folder rules.
        return open(snapshot, relative, SupportedDevice.UTRACK24);
    }

    public PlaylistDraft open(ExportTargetService.Snapshot snapshot, Path relative, SupportedDevice device)
            throws IOException {
        // Rejects paths outside the device's playlist folder before any file is read.
        if (!supports(relative, device)) {
            throw new IOException("Choose a playlist in this device's playlist folder.");
        }
        ExportTargetService.requireSame(snapshot);
        Path root = snapshot.root();
        Path file = root.resolve(relative);
        byte[] bytes = Files.readAllBytes(file);
        // Parse errors surface as IOException; the relative path decides LP-16 handling and names
        // the file in messages.
        Play play = read(bytes, relative);
        // Songs present on the target are taken as they are now; missing ones keep their stored
        // name and duration.
        Map<Path, LibraryNode> available = new HashMap<>();
        // Keys are absolute paths built as root plus the relativized child, so a stored location
        // only finds its song when `root.resolve(location)` produces an equal path, letter case
        // included.
        for (LibraryNode category : availableSongs(snapshot, device).children()) {
            for (LibraryNode song : category.children()) {
                available.put(song.path(), song);
            }
        }
        // The playlist object is tied to the opened file and the target root, as in `create`.
        var playlist = new uToolPlaylist(ProjectEditorSupport.baseDevice(device), file.toString(), root.toString());
        playlist.setPlaylistName(play.name());
        // Derived from the path, e.g. `Music/#PLAYLISTS/x.play` gives STEREO_PLAYLIST.
        playlist.setProjectType(type(relative));
        var items = new ArrayList<PlaylistDraft.Item>();
        for (Stored stored : play.songs()) {
            Path path = root.resolve(stored.location());
            // A song that is absent or has a problem becomes a placeholder that keeps the stored
            // name and seconds.
            LibraryNode song = existingSong(path, stored.name(), stored.seconds(), available.get(path), device);
            var entry = new uToolPlaylist.uToolPlaylistSong();
            entry.project = song.song();
            entry.startMode = stored.mode();
            entry.startModeDelay = stored.delay();
            items.add(new PlaylistDraft.Item(entry, song));
        }
        // The bytes read here become the draft's original bytes, which `save` compares with the
        // file before overwriting it.
        return new PlaylistDraft(playlist, device, root, file.getParent(), file, bytes, items,
                new Source(root, snapshot.identity()));
    }

    /** A new playlist; stereo picks the LP-16 stereo playlist folder. */
    public PlaylistDraft create(ExportTargetService.Snapshot snapshot, SupportedDevice device, boolean stereo)
            throws IOException {
        // Example: LP-16 with stereo set uses `Music/#PLAYLISTS`, LP-16 otherwise
        // `Recording/#PLAYLISTS`, and every other device `#PLAYLISTS` at the root.
        ExportTargetService.requireSame(snapshot);
        Path root = snapshot.root();
        boolean lp16 = device == SupportedDevice.LP_16;
        Path directory = root.resolve(lp16 ? Path.of(stereo ? "Music" : "Recording", PLAYLISTS) : Path.of(PLAYLISTS));
        // The file name is only a starting path; the draft's file stays null, which makes `save`
        // derive the real name and treat it as new.
        var playlist = new uToolPlaylist(ProjectEditorSupport.baseDevice(device),
                directory.resolve("New Playlist.play").toString(), root.toString());
        // Only LP-16 distinguishes stereo and multitrack playlists; every other device gets
        // PLAYLIST whatever `stereo` says.
        playlist.setProjectType(!lp16 ? uToolPlaylist.PROJECT_TYPE.PLAYLIST
                : stereo ? uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST : uToolPlaylist.PROJECT_TYPE.MULTITRACK_PLAYLIST);
        return new PlaylistDraft(playlist, device, root, directory, null, null, List.of(),
                new Source(root, snapshot.identity()));
    }

    /**
     * Writes the draft as a PLAY file. A new playlist becomes {@code <name>.play} in its folder and
     * never replaces another file; an existing one keeps its path and must still hold the bytes read
     * when it was opened or last saved.
     */
    public Path save(PlaylistDraft draft, ExportTargetService.Snapshot snapshot) throws IOException {
        // Both root and identity must equal those recorded when the draft was opened or created,
        // since `Source` is a record compared field by field.
        if (!draft.isTarget() || !draft.targetSource.equals(new Source(snapshot.root(), snapshot.identity()))) {
            throw new IOException("This playlist belongs to another target. Open it again.");
        }
        ExportTargetService.requireSame(snapshot);
        // The name is validated before it is copied into the project, so an invalid name changes
        // nothing.
        ProjectEditorSupport.validateName(draft.name(), "playlist");
        draft.project.setPlaylistName(draft.name());
        Path target;
        if (draft.file == null) {
            // New playlist: the file name is derived from the playlist name by uToolPlaylist.
            target = draft.directory.resolve(draft.project.getTargetPlayFileName());
            Path relative = draft.root.relativize(target);
            // The reserved startup name is compared ignoring case, so `Autoplay.play` is refused
            // as well.
            if (STARTUP.equalsIgnoreCase(target.getFileName().toString())) {
                throw new IOException("The autoplay name is reserved for the startup playlist.");
            }
            if (VirtualPlaylistSupport.reserved(relative)) {
                throw new IOException("The uRemoteManage name is reserved for Virtual Playlist support on USB.");
            }
            // Clashes are found by `nameKey` against every entry in the folder, files and folders
            // alike, not only by exact file name.
            String key = ProjectEditorSupport.nameKey(target.getFileName().toString());
            if (Files.isDirectory(draft.directory)) {
                try (Stream<Path> existing = Files.list(draft.directory)) {
                    if (existing.anyMatch(path -> ProjectEditorSupport.nameKey(path.getFileName().toString()).equals(key))) {
                        throw new IOException("A playlist with this name already exists on the target.");
                    }
                }
            }
        } else {
            target = draft.file;
            // A vanished file reads as null, which never equals the original bytes, so a deleted
            // playlist is not silently recreated.
            byte[] current = Files.exists(target, LinkOption.NOFOLLOW_LINKS) ? Files.readAllBytes(target) : null;
            if (!Arrays.equals(draft.originalBytes, current)) {
                throw new IOException("The playlist was changed outside this editor. Close and reopen it before saving.");
            }
        }
        // Each line takes the song name and duration from the entry's current project, so songs
        // present on the target are written with their measured durations.
        var songs = new ArrayList<uToolPlaylist.PlayExportSong>();
        for (PlaylistDraft.Item item : draft.items()) {
            // LP-16 PLAY files carry no media path, as the export writes them.
            String media = draft.device == SupportedDevice.LP_16 ? ""
                    : draft.root.relativize(item.song().path()).toString().replace('\\', '/');
            songs.add(new uToolPlaylist.PlayExportSong(item.entry().project.getSongName(), media,
                    item.entry().project.getDurationSeconds()));
        }
        // The folder is created before the final existence check so that check runs against the
        // real directory.
        Files.createDirectories(draft.directory);
        // Second check for new playlists, catching a file that appeared after the listing above or
        // that `nameKey` did not match.
        if (draft.file == null && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A playlist with this name already exists on the target.");
        }
        draft.project.saveAsPlay(target, songs);
        // The file is read back so the next save compares against exactly what was written.
        draft.saved(target, Files.readAllBytes(target));
        return target;
    }

    /** Root → song categories (multitrack, stereo) → the songs found on the target now. */
    public LibraryNode availableSongs(ExportTargetService.Snapshot snapshot, SupportedDevice device)
            throws IOException {
        ExportTargetService.requireSame(snapshot);
        Path root = snapshot.root();
        // LP-16 keeps multitrack songs in `Recording`, other devices in `MultiTrack`; stereo songs
        // are in `Music` on all.
        Path multitrack = root.resolve(device == SupportedDevice.LP_16 ? "Recording" : "MultiTrack");
        Path stereo = root.resolve("Music");
        // The stereo category carries no device, matching stereo song nodes built in `song`.
        var categories = List.of(
                new LibraryNode(multitrack.getFileName().toString(), multitrack, LibraryNode.Kind.CATEGORY, device,
                        ProjectLibraryLayout.Category.MULTITRACK_SONGS, null, null, null,
                        songs(root, multitrack, false, device)),
                new LibraryNode(stereo.getFileName().toString(), stereo, LibraryNode.Kind.CATEGORY, null,
                        ProjectLibraryLayout.Category.STEREO_SONGS, null, null, null,
                        songs(root, stereo, true, device)));
        return new LibraryNode(root.toString(), root, LibraryNode.Kind.ROOT, device, null, null, null, null,
                categories);
    }

    private static List<LibraryNode> songs(Path root, Path folder, boolean stereo, SupportedDevice device)
            throws IOException {
        // A missing folder yields an empty category rather than an error.
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) {
            return List.of();
        }
        List<Path> found;
        try (Stream<Path> children = Files.list(folder)) {
            // Skips dot-named entries and anything VirtualPlaylistSupport reports as managed;
            // stereo keeps regular `.wav` files, multitrack keeps folders, both sorted by name
            // ignoring case.
            found = children.filter(path -> !path.getFileName().toString().startsWith(".")
                            && (stereo ? Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && wav(path)
                            : Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                            && !VirtualPlaylistSupport.managed(root, root.relativize(path)))
                    .sorted((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()))
                    .toList();
        }
        var result = new ArrayList<LibraryNode>();
        for (Path path : found) {
            // Each song is read from its WAVs now, so a library listing opens every audio header.
            result.add(song(root, root.relativize(path), device));
        }
        return result;
    }

    /** A playlist's name, songs (with the stored durations) and file details. */
    public Preview preview(ExportTargetService.Snapshot snapshot, Path relative, SupportedDevice device)
            throws IOException {
        // Same path rule as `open`, checked before the file is read.
        if (!supports(relative, device)) {
            throw new IOException("Choose a playlist in this device's playlist folder.");
        }
        Path file = snapshot.root().resolve(relative);
        Play play = read(Files.readAllBytes(file), relative);
        var playlist = new uToolPlaylist(ProjectEditorSupport.baseDevice(device), file.toString(),
                snapshot.root().toString());
        var songs = new ArrayList<PreviewSong>();
        for (Stored stored : play.songs()) {
            Path path = snapshot.root().resolve(stored.location());
            // Presence is judged by extension: a `.wav` location must be a regular file, anything
            // else a folder; links are not followed.
            boolean present = wav(path) ? Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    : Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
            songs.add(new PreviewSong(stored.name(), stored.seconds(), stored.mode(), stored.delay(),
                    present ? null : "Song is missing on the target: " + stored.location()));
            var entry = new uToolPlaylist.uToolPlaylistSong();
            // Placeholders carry the stored seconds, so the total comes from the playlist itself
            // without reading any audio.
            entry.project = placeholder(path, stored.name(), stored.seconds(), device);
            entry.startMode = stored.mode();
            entry.startModeDelay = stored.delay();
            playlist.getSongs().add(entry);
        }
        // The songs list is copied so the preview cannot change after it is returned.
        return new Preview(play.name(), type(relative), List.copyOf(songs), playlist.getTotalDurationInSeconds(),
                Files.size(file), Files.getLastModifiedTime(file));
    }

    /** A song folder or stereo WAV, with the playlists of this device that reference it. */
    public SongPreview previewSong(ExportTargetService.Snapshot snapshot, Path relative, SupportedDevice device)
            throws IOException {
        // Fails for a multitrack location that is not a folder; a stereo song node is built even
        // when the WAV is missing.
        LibraryNode song = song(snapshot.root(), relative, device);
        long bytes = 0;
        // Starts from the song path's own timestamp, then moves to the newest one found
        // underneath.
        FileTime modified = Files.getLastModifiedTime(song.path(), LinkOption.NOFOLLOW_LINKS);
        // The walk includes the start path, so a stereo WAV counts its own size; for a folder
        // every nested regular file is summed.
        try (Stream<Path> files = Files.walk(song.path())) {
            for (Path path : files.toList()) {
                FileTime time = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS);
                if (time.compareTo(modified) > 0) modified = time;
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) bytes += Files.size(path);
            }
        }
        var links = new ArrayList<PlaylistLink>();
        // Fills `links` and returns the count of playlists that could not be read.
        int unreadable = links(snapshot, relative, device, links);
        return new SongPreview(song, bytes, modified, List.copyOf(links), unreadable);
    }

    /** Adds the playlists that reference the song and returns how many could not be read. */
    private static int links(ExportTargetService.Snapshot snapshot, Path song, SupportedDevice device,
                             List<PlaylistLink> links) {
        // Song and stored locations are compared through `nameKey`, so differences `nameKey`
        // ignores still count as a reference.
        String key = ProjectEditorSupport.nameKey(song.toString());
        int unreadable = 0;
        for (ExportTargetService.Entry entry : snapshot.entries()) {
            // Only playlist files this device would accept are read; folders and hidden entries
            // are skipped.
            if (entry.directory() || entry.hidden() || !supports(entry.relative(), device)) {
                continue;
            }
            try {
                Play play = read(Files.readAllBytes(snapshot.root().resolve(entry.relative())), entry.relative());
                if (play.songs().stream().anyMatch(stored ->
                        ProjectEditorSupport.nameKey(stored.location().toString()).equals(key))) {
                    links.add(new PlaylistLink(play.name(), entry.relative()));
                }
            } catch (IOException | RuntimeException unread) {
                unreadable++;
            }
        }
        return unreadable;
    }

    /** Deletes the playlist file only. */
    public void delete(ExportTargetService.Snapshot snapshot, Path relative) throws IOException {
        // Only an existing regular `.play` file may be deleted, whatever folder it is in.
        if (!relative.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".play")
                || !Files.isRegularFile(snapshot.root().resolve(relative), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Select a playlist file.");
        }
        new ExportTargetService().delete(snapshot, relative);
    }

    /**
     * Deletes the song's files, then removes its entries from the playlists that reference it. The
     * playlists must still be the ones the details showed, all readable.
     */
    public void deleteSong(ExportTargetService.Snapshot snapshot, Path relative, SupportedDevice device,
                           SongPreview details) throws IOException {
        var targets = new ExportTargetService();
        var links = new ArrayList<PlaylistLink>();
        // A fresh scan of the root is used rather than the given snapshot's entries, so changes
        // since the preview are seen.
        int unreadable = links(targets.scan(snapshot.root()), relative, device, links);
        // The comparison is order-sensitive and record-based: any added, removed or renamed
        // playlist, or any unreadable one now or at display time, stops the delete.
        if (unreadable > 0 || details.unreadablePlaylists() > 0 || !links.equals(details.playlists())) {
            throw new IOException("The playlists on the target changed since the song was displayed. Refresh before deleting.");
        }
        Path root = snapshot.root();
        // Bytes of every referencing playlist are kept so each can be checked again after the song
        // files are gone.
        var before = new HashMap<Path, byte[]>();
        for (PlaylistLink link : links) {
            before.put(link.relative(), Files.readAllBytes(root.resolve(link.relative())));
        }
        // The song's files go first; if a playlist check or write below fails, the song is already
        // deleted and that playlist and any later ones keep their entries.
        targets.delete(snapshot, relative);
        String key = ProjectEditorSupport.nameKey(relative.toString());
        for (PlaylistLink link : links) {
            Path file = root.resolve(link.relative());
            byte[] bytes = Files.readAllBytes(file);
            // Rewrites only a playlist whose bytes are unchanged since the check before deletion.
            if (!Arrays.equals(bytes, before.get(link.relative()))) {
                throw new IOException("The playlist changed while the song was deleted: " + link.relative());
            }
            Play play = read(bytes, link.relative());
            var playlist = new uToolPlaylist(ProjectEditorSupport.baseDevice(device), file.toString(), root.toString());
            playlist.setPlaylistName(play.name());
            var songs = new ArrayList<uToolPlaylist.PlayExportSong>();
            // The remaining lines keep their stored name, media path and seconds verbatim; only
            // mode and delay go into the playlist entries.
            for (Stored stored : play.songs()) {
                if (ProjectEditorSupport.nameKey(stored.location().toString()).equals(key)) {
                    continue;
                }
                var entry = new uToolPlaylist.uToolPlaylistSong();
                entry.startMode = stored.mode();
                entry.startModeDelay = stored.delay();
                playlist.getSongs().add(entry);
                songs.add(new uToolPlaylist.PlayExportSong(stored.name(), stored.mediaPath(), stored.seconds()));
            }
            // The rewritten file replaces the original at the same path.
            playlist.saveAsPlay(file, songs);
        }
    }

    /** Each song location and the duration the playlist stores for it. */
    public List<StoredSongTiming> readStoredTiming(ExportTargetService.Snapshot snapshot, Path playlist,
                                                   SupportedDevice device) throws IOException {
        // Rejects paths outside the device's playlist folder before reading.
        if (!supports(playlist, device)) {
            throw new IOException("Not a playlist of this device: " + playlist);
        }
        // Durations are the ones stored in the file, not measured from audio.
        return read(Files.readAllBytes(snapshot.root().resolve(playlist)), playlist).songs().stream()
                .map(stored -> new StoredSongTiming(stored.location(), stored.seconds())).toList();
    }

    /**
     * Reads a PLAY file on a recorder drive or a copy of one; the device root is the folder above
     * {@code #PLAYLISTS} (LP-16: above {@code Recording} or {@code Music}).
     */
    public ImportedPlaylist readForImport(Path playFile, SupportedDevice device) throws IOException {
        // Example: `D/Music/#PLAYLISTS/Set.play` gives folder `D/Music/#PLAYLISTS`, then root `D`
        // and relative `Music/#PLAYLISTS/Set.play`; `D/#PLAYLISTS/Set.play` gives root `D` and
        // relative `#PLAYLISTS/Set.play`.
        Path folder = playFile.toAbsolutePath().normalize().getParent();
        // The playlist must sit in a `#PLAYLISTS` folder that itself has a parent to serve as
        // root.
        if (folder == null || folder.getFileName() == null || folder.getParent() == null
                || !folder.getFileName().toString().equalsIgnoreCase(PLAYLISTS)) {
            throw new IOException("Choose a playlist in a #PLAYLISTS folder.");
        }
        Path root = folder.getParent();
        // The relative path is rebuilt so `read` sees two names, or three for the LP-16 layout,
        // which decides whether empty media paths are allowed and whether songs are stereo.
        Path relative = Path.of(PLAYLISTS, playFile.getFileName().toString());
        String parent = root.getFileName() == null ? "" : root.getFileName().toString();
        // Any folder named Recording or Music directly above `#PLAYLISTS` is taken as the LP-16
        // subfolder, and the root moves up one level.
        if (root.getParent() != null && (parent.equalsIgnoreCase("Recording") || parent.equalsIgnoreCase("Music"))) {
            relative = Path.of(parent).resolve(relative);
            root = root.getParent();
        }
        Play play = read(Files.readAllBytes(playFile), relative);
        var entries = new ArrayList<ImportedSong>();
        for (Stored stored : play.songs()) {
            // Entries point at absolute locations under the derived root; nothing checks that they
            // exist.
            entries.add(new ImportedSong(root.resolve(stored.location()), stored.mode(), stored.delay()));
        }
        return new ImportedPlaylist(play.name(), List.copyOf(entries));
    }

    /** Whether the path is a uTrack24 playlist location. */
    public static boolean supports(Path relative) {
        return supports(relative, SupportedDevice.UTRACK24);
    }

    /**
     * Whether the path is a PLAY file in the device's playlist folder: {@code #PLAYLISTS/<name>.play},
     * on LP-16 {@code Recording/#PLAYLISTS/<name>.play} or {@code Music/#PLAYLISTS/<name>.play}.
     */
    public static boolean supports(Path relative, SupportedDevice device) {
        // Null, absolute and non-`.play` paths are refused for every device; the extension test
        // ignores case.
        if (relative == null || relative.isAbsolute() || relative.getFileName() == null
                || !relative.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".play")) {
            return false;
        }
        // `case null` makes a null device return false instead of throwing.
        return switch (device) {
            // Example: `#PLAYLISTS/Set.play` passes, while `#PLAYLISTS/old/Set.play` fails the
            // name count.
            case UTRACK24, UTRACK_X32 -> relative.getNameCount() == 2
                    && relative.getName(0).toString().equalsIgnoreCase(PLAYLISTS);
            case LP_16 -> relative.getNameCount() == 3
                    && (relative.getName(0).toString().equalsIgnoreCase("Recording")
                    || relative.getName(0).toString().equalsIgnoreCase("Music"))
                    && relative.getName(1).toString().equalsIgnoreCase(PLAYLISTS);
            // LR-16 has no playlist location here, so every path is refused.
            case LR_16 -> false;
            case null -> false;
        };
    }

    /** True when the file at destination holds exactly the planned PLAY bytes. */
    public static boolean matchesPlay(Path destination, byte[] planned) throws IOException {
        // The size test comes first, so a file of a different length is never read.
        return Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
                && Files.size(destination) == planned.length
                && Arrays.equals(Files.readAllBytes(destination), planned);
    }

    /** A device path as stored in a PLAY file ({@code MultiTrack/X}, {@code Music/X.wav}) as a relative path. */
    static Path songLocation(String usbPath) throws IOException {
        // With limit -1 empty parts are kept, so `MultiTrack//X` or a trailing slash hands an
        // empty part to `validateName`.
        String[] parts = usbPath.split("/", -1);
        try {
            for (String part : parts) {
                ProjectEditorSupport.validateName(part, "song path");
            }
        } catch (IOException invalid) {
            // Any invalid part rejects the whole path, with the full stored path in the message.
            throw new IOException("Unsupported USB song path: " + usbPath, invalid);
        }
        // Example: `MultiTrack/Song 1` becomes the two-name relative path `MultiTrack/Song 1`.
        return Path.of(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * The song as found on the target, or, when it is missing there, a placeholder that keeps the
     * stored name and duration and carries the problem.
     */
    static LibraryNode existingSong(Path path, String name, double seconds, LibraryNode available,
                                    SupportedDevice device) {
        // The found song is used only when it has a project and no problem.
        if (available != null && available.song() != null && available.problem() == null) {
            return available;
        }
        boolean stereo = wav(path);
        // The placeholder keeps the found song's problem when there was one, otherwise says it is
        // missing; stereo is decided by the `.wav` extension.
        return new LibraryNode(name, path, LibraryNode.Kind.SONG, stereo ? null : device,
                stereo ? ProjectLibraryLayout.Category.STEREO_SONGS : ProjectLibraryLayout.Category.MULTITRACK_SONGS,
                placeholder(path, name, seconds, device), null,
                available != null && available.problem() != null ? available.problem()
                        : "Song is missing on the target: " + path, List.of());
    }

    private static uToolSongProject placeholder(Path path, String name, double seconds, SupportedDevice device) {
        // No root is given to the placeholder project.
        var project = new uToolSongProject(ProjectEditorSupport.baseDevice(device), path.toString(), null);
        project.setSongName(name);
        project.setSongType(wav(path) ? "stereo" : "multitrack");
        project.setDurationSeconds(seconds);
        return project;
    }

    /**
     * Reads a song folder (one interleaved WAV, continued as {@code <song>(0001).wav}…, or LP-16
     * mono {@code <song>_NN.wav} files) or a stereo WAV into a song node. Durations come from the
     * WAVs; a folder without readable audio is a song with a problem.
     */
    private static LibraryNode song(Path root, Path relative, SupportedDevice device) throws IOException {
        Path path = root.resolve(relative);
        // Stereo is decided by the section of the relative path, not by the extension.
        boolean stereo = ExportTargetView.section(relative) == ExportTargetView.Section.STEREO;
        String file = path.getFileName().toString();
        // Example: `Music/Live.WAV` gives the song name `Live`; folder songs keep the folder name.
        String name = stereo ? file.replaceFirst("(?i)\\.wav$", "") : file;
        var project = new uToolSongProject(ProjectEditorSupport.baseDevice(device), path.toString(), root.toString());
        project.setSongName(name);
        project.setSongType(stereo ? "stereo" : "multitrack");
        String problem = null;
        List<Path> waves;
        Path midi = null;
        if (stereo) {
            // A missing stereo file leaves no WAVs, which sets the no-audio problem below instead
            // of throwing.
            waves = Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ? List.of(path) : List.of();
        } else {
            // A multitrack song must be a folder; anything else is refused with an exception.
            if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("Select a song on the target.");
            }
            try (Stream<Path> children = Files.list(path)) {
                // Dot-named files are skipped and the rest are sorted ignoring case; the first WAV
                // in this order supplies the format checked below.
                List<Path> files = children.filter(child -> !child.getFileName().toString().startsWith(".")
                                && Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS))
                        .sorted((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()))
                        .toList();
                waves = files.stream().filter(TargetPlaylistEditorService::wav).toList();
                // Only the first `.mid` file in sorted order is attached.
                midi = files.stream().filter(child -> child.getFileName().toString().toLowerCase(Locale.ROOT)
                        .endsWith(".mid")).findFirst().orElse(null);
            }
        }
        var information = new ArrayList<WavFile.WavInformation>();
        for (Path wave : waves) {
            var info = new WavFile.WavInformation(wave.toString());
            // A bad file sets the problem but the loop goes on, so the message names the last bad
            // file.
            if (!info.isValid || !info.isSupported) {
                problem = "Unreadable audio file: " + wave.getFileName();
            }
            information.add(info);
        }
        // An empty list overrides any earlier problem message.
        if (information.isEmpty()) {
            problem = "No audio file found for this song.";
        }
        if (problem == null) {
            WavFile.WavInformation first = information.getFirst();
            // The sample rate is rounded to whole hertz for the project and for every comparison
            // below.
            int rate = Math.round(first.sampleRate);
            project.setSamplingRate(rate);
            project.setResolution(first.resolution);
            // Mono only when every WAV matches `<song>_NN.wav` and every one has a single channel;
            // a mix of names or channel counts is treated as interleaved.
            boolean mono = !stereo && waves.stream().allMatch(wave -> MONO.matcher(wave.getFileName().toString()).matches())
                    && information.stream().allMatch(info -> info.channels == 1);
            long frames = 0;
            for (int index = 0; index < information.size(); index++) {
                WavFile.WavInformation info = information.get(index);
                // A mismatch records a problem but tracks and duration are still built.
                if (info.channels != first.channels || Math.round(info.sampleRate) != rate) {
                    problem = "The song's audio files do not match.";
                }
                if (mono) {
                    Matcher matcher = MONO.matcher(waves.get(index).getFileName().toString());
                    matcher.matches();
                    // Example: `Song_03.wav` gives channel 2 and the name `Channel 03`; each mono
                    // file supplies its track at index 0.
                    int channel = Integer.parseInt(matcher.group(1)) - 1;
                    addTrack(project, channel, 0, info, String.format(Locale.ROOT, "Channel %02d", channel + 1));
                    // Mono files play in parallel, so the longest sets the duration; interleaved
                    // parts play one after another, so their frames add up.
                    frames = Math.max(frames, info.frames);
                } else {
                    // Continuation files add frames; the tracks come from the first file.
                    frames += info.frames;
                }
            }
            if (stereo) {
                // A stereo song is one track on channel 0 with file track index -1.
                addTrack(project, 0, -1, first, "Stereo");
            } else if (!mono) {
                // Interleaved: one track per channel of the first file, channel N reading track N
                // of that file.
                for (int channel = 0; channel < first.channels; channel++) {
                    addTrack(project, channel, channel, first, String.format(Locale.ROOT, "Channel %02d", channel + 1));
                }
            }
            // Example: 4,410,000 frames at 44,100 Hz give 100 seconds.
            project.setDurationSeconds((double) frames / rate);
        }
        if (midi != null) {
            project.setMidiFileName(midi.toString());
        }
        return new LibraryNode(name, path, LibraryNode.Kind.SONG, stereo ? null : device,
                stereo ? ProjectLibraryLayout.Category.STEREO_SONGS : ProjectLibraryLayout.Category.MULTITRACK_SONGS,
                project, null, problem, List.of());
    }

    private static void addTrack(uToolSongProject project, int channel, int index, WavFile.WavInformation info,
                                 String name) {
        // The track is filled in before it is added to the project.
        var track = project.newTrack();
        track.channel = channel;
        track.audioFileTrackIndex = index;
        track.audioFile = info;
        track.trackName = name;
        track.setSamplingRate(Math.round(info.sampleRate));
        // The WAV file's timestamp is stored with the track.
        track.setValidationTimestamp(info.getFileTimeStamp());
        project.addTrack(track);
    }

    private static boolean wav(Path path) {
        // Extension test only, ignoring case; nothing is opened.
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".wav");
    }

    /** LP-16 playlists under Music hold stereo songs, under Recording multitrack songs. */
    private static uToolPlaylist.PROJECT_TYPE type(Path relative) {
        // Three names means an LP-16 path: Music holds stereo, anything else multitrack; other
        // layouts get PLAYLIST.
        if (relative.getNameCount() == 3) {
            return relative.getName(0).toString().equalsIgnoreCase("Music")
                    ? uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST : uToolPlaylist.PROJECT_TYPE.MULTITRACK_PLAYLIST;
        }
        return uToolPlaylist.PROJECT_TYPE.PLAYLIST;
    }

    /**
     * Parses a PLAY file (layout in uToolPlaylist). An empty media path, as LP-16 playlists store
     * it, stands for the song's default location beside the playlist's folder.
     */
    private static Play read(byte[] bytes, Path relative) throws IOException {
        // A fresh decoder reports invalid UTF-8 as a CharacterCodingException, an IOException,
        // rather than replacing bytes.
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        // Example: `<magic>\nSet\n` splits into three parts, magic, name and a final empty part,
        // which is a valid playlist with no songs.
        String[] lines = text.split("\n", -1);
        if (!text.endsWith("\n") || lines.length < 3 || !lines[0].equals(uToolPlaylist.PLAY_MAGIC)) {
            throw new IOException("Not a uTool PLAY file: " + relative.getFileName());
        }
        boolean stereo = type(relative) == uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST;
        var songs = new ArrayList<Stored>();
        // Song lines start at the third line; the final empty part after the trailing newline is
        // excluded.
        for (int index = 2; index < lines.length - 1; index++) {
            String[] fields = lines[index].split("\t", -1);
            // Each song line has five tab-separated fields: name, media path, seconds, start mode
            // and delay.
            if (fields.length != 5) {
                throw new IOException("Invalid PLAY song line " + (index + 1) + " in " + relative.getFileName());
            }
            try {
                // An empty media path is accepted only for three-name LP-16 paths, where the
                // song's default LP-16 location is used.
                if (fields[1].isEmpty() && relative.getNameCount() != 3) {
                    throw new IOException("A PLAY song line has no media path in " + relative.getFileName());
                }
                Path location = fields[1].isEmpty()
                        ? ExportPlanService.defaultSongDestination(fields[0], stereo, SupportedDevice.LP_16)
                        : songLocation(fields[1]);
                // Number, enum and path errors are all IllegalArgumentException subtypes and
                // become IOException naming the one-based line.
                songs.add(new Stored(fields[0], fields[1], location, Double.parseDouble(fields[2]),
                        uToolPlaylist.START_MODE.valueOf(fields[3]), Integer.parseInt(fields[4])));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Invalid PLAY song line " + (index + 1) + " in " + relative.getFileName(), invalid);
            }
        }
        // The song list is copied so the parsed playlist cannot change.
        return new Play(lines[1], List.copyOf(songs));
    }
}
