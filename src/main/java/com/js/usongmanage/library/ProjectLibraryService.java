/*
 * Builds LibraryNode trees from the project library on disk: the full library, a single device's
 * export view, or only the song folders a playlist may reference. It also reloads single songs and
 * playlists after edits. Every load holds the shared MapShortNames instance as a lock while the
 * library placeholders are registered, so song and playlist paths resolve against the current
 * settings throughout. Folders are listed recursively, and song metadata is cached by absolute
 * path within one load, so a song referenced by several playlists is parsed once. A failing folder
 * or file becomes an ERROR node instead of aborting the load, while thread interruption surfaces
 * as InterruptedIOException.
 */
package com.js.usongmanage.library;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.ProjectLibraryLayout.Category;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** Scans configured device folders and returns a strongly typed, non-UI project tree for the Project Library pane. */
public final class ProjectLibraryService {
    private static final Logger LOG = Logger.getLogger(ProjectLibraryService.class.getName());

    public LibraryNode load(ApplicationSettings settings) throws IOException {
        MapShortNames mappings = MapShortNames.getInstance();
        // Registering the placeholders and scanning under the same lock stops a concurrent load
        // from replacing the mappings in the middle of a scan.
        synchronized (mappings) {
            checkInterrupted();
            mappings.addShortName("{$AudioLib}", settings.audioFileLibrary().toString());
            mappings.addShortName("{$ProjectLib}", settings.projectLibrary().toString());
            return loadMappedLibrary(settings, new HashMap<>());
        }
    }

    /** Scans only one enabled playlist target plus project-library-wide Stereo Songs for export browsing. */
    public LibraryNode loadExportLibrary(ApplicationSettings settings, SupportedDevice device) throws IOException {
        // The device may have been disabled after the caller picked it, and this is reported as an
        // IOException like any other load failure.
        if (!settings.devices().contains(device)) throw new IOException("This device is no longer enabled.");
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            Map<Path, uToolSongProject> cache = new HashMap<>();
            List<LibraryNode> children = new ArrayList<>();
            List<Category> categories = new ArrayList<>(ProjectLibraryLayout.categories(device));
            // Stereo Songs is appended after the device's own categories, so for LP_16 the order
            // is Multitrack Songs, Multitrack Playlists, Stereo Playlists, Stereo Songs.
            categories.add(Category.STEREO_SONGS);
            for (Category category : categories) {
                checkInterrupted();
                boolean stereo = category == Category.STEREO_SONGS;
                Path path = stereo ? ProjectLibraryLayout.stereoSongsPath(settings)
                        : ProjectLibraryLayout.devicePath(settings, device).resolve(category.folderName());
                // Stereo songs get no owning device, which loadProject turns into
                // DEVICE_TYPE.NONE.
                SupportedDevice owner = stereo ? null : device;
                try {
                    // A missing folder becomes an empty category rather than being created, so
                    // browsing for export does not create folders the way load does.
                    children.add(node(category.folderName(), path, LibraryNode.Kind.CATEGORY, owner, category,
                            Files.exists(path, LinkOption.NOFOLLOW_LINKS)
                                    ? scan(settings, owner, category, path, cache) : List.of()));
                } catch (InterruptedIOException interruption) {
                    // InterruptedIOException is itself an IOException, so it must be rethrown
                    // before the broader catch. Otherwise a cancellation would become an error
                    // node and the loop would carry on.
                    throw interruption;
                } catch (IOException | SecurityException exception) {
                    children.add(error(category.folderName(), path, owner, category, exception));
                }
            }
            return node(device.getDisplayName(), ProjectLibraryLayout.devicePath(settings, device),
                    LibraryNode.Kind.DEVICE, device, null, children);
        }
    }

    /** Loads only the target-device Multitrack Songs category and project-library-wide Stereo Songs referenced by a
     * selected playlist. It deliberately avoids the unrelated Multitrack Playlists and Stereo Playlists categories. */
    public LibraryNode loadPlaylistSongs(ApplicationSettings settings, SupportedDevice device) throws IOException {
        if (!settings.devices().contains(device)) throw new IOException("This device is no longer enabled.");
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            Map<Path, uToolSongProject> cache = new HashMap<>();
            Path multi = ProjectLibraryLayout.devicePath(settings, device)
                    .resolve(Category.MULTITRACK_SONGS.folderName());
            Path stereo = ProjectLibraryLayout.stereoSongsPath(settings);
            List<LibraryNode> categories = new ArrayList<>();
            // Unlike the export view, folder existence is not checked here, so a missing
            // Multitrack Songs folder makes Files.list fail and shows up as an ERROR category.
            for (Category category : List.of(Category.MULTITRACK_SONGS, Category.STEREO_SONGS)) {
                Path path = category == Category.STEREO_SONGS ? stereo : multi;
                SupportedDevice owner = category == Category.STEREO_SONGS ? null : device;
                try {
                    categories.add(node(category.folderName(), path, LibraryNode.Kind.CATEGORY, owner,
                            category, scan(settings, owner, category, path, cache)));
                } catch (InterruptedIOException interruption) {
                    throw interruption;
                } catch (IOException | SecurityException exception) {
                    categories.add(error(category.folderName(), path, owner, category, exception));
                }
            }
            return node(device.getDisplayName(), ProjectLibraryLayout.devicePath(settings, device),
                    LibraryNode.Kind.DEVICE, device, null, categories);
        }
    }

    /**
     * Walks the enabled devices in the order given by ProjectLibraryLayout.devices() and creates
     * each category folder before scanning it, so a fresh library shows empty categories. The
     * songs map is shared across all devices, so a song file is parsed once per load.
     */
    private LibraryNode loadMappedLibrary(ApplicationSettings settings, Map<Path, uToolSongProject> songs)
            throws IOException {
        List<LibraryNode> devices = new ArrayList<>();
        for (SupportedDevice device : ProjectLibraryLayout.devices()) {
            checkInterrupted();
            if (!settings.devices().contains(device)) continue;
            Path devicePath = ProjectLibraryLayout.devicePath(settings, device);
            List<LibraryNode> categories = new ArrayList<>();
            for (Category category : ProjectLibraryLayout.categories(device)) {
                checkInterrupted();
                Path path = devicePath.resolve(category.folderName());
                try {
                    Files.createDirectories(path);
                    List<LibraryNode> children = category.extension() == null ? List.of()
                            : scan(settings, device, category, path, songs);
                    categories.add(node(category.folderName(), path, LibraryNode.Kind.CATEGORY, device, category, children));
                } catch (InterruptedIOException interruption) {
                    throw interruption;
                } catch (IOException | SecurityException exception) {
                    categories.add(error(category.folderName(), path, device, category, exception));
                }
            }
            devices.add(node(device.getDisplayName(), devicePath, LibraryNode.Kind.DEVICE, device, null, categories));
        }
        checkInterrupted();
        Path stereo = ProjectLibraryLayout.stereoSongsPath(settings);
        try {
            Files.createDirectories(stereo);
            // Stereo Songs is added as a CATEGORY sibling after the device nodes, directly under
            // the root.
            devices.add(node(Category.STEREO_SONGS.folderName(), stereo, LibraryNode.Kind.CATEGORY, null,
                    Category.STEREO_SONGS, scan(settings, null, Category.STEREO_SONGS, stereo, songs)));
        } catch (InterruptedIOException interruption) {
            throw interruption;
        } catch (IOException | SecurityException exception) {
            devices.add(error(Category.STEREO_SONGS.folderName(), stereo, null, Category.STEREO_SONGS, exception));
        }
        return node("Project Library", settings.projectLibrary(), LibraryNode.Kind.ROOT, null, null, devices);
    }

    private uToolSongProject songMetadata(Path path, String root, Map<Path, uToolSongProject> songs)
            throws IOException, SAXException, ParserConfigurationException {
        checkInterrupted();
        // Keying by the absolute, normalized path makes different spellings of one file, such as a
        // relative path and its absolute form, share a single cache entry.
        Path identity = path.toAbsolutePath().normalize();
        uToolSongProject song = songs.get(identity);
        if (song == null) {
            // Only a successful load is cached, so a file that throws here is tried again on the
            // next lookup.
            song = uToolSongProject.loadMetadata(identity.toString(), root);
            songs.put(identity, song);
        }
        return song;
    }

    private List<LibraryNode> scan(ApplicationSettings settings, SupportedDevice device, Category category, Path directory,
            Map<Path, uToolSongProject> songs) throws IOException {
        List<Path> entries;
        try (Stream<Path> stream = Files.list(directory)) {
            // Folders sort first (false sorts before true), then names compare case-insensitively,
            // then the full path breaks ties between names differing only in case. Folder Zed with
            // files beta.songprj and Alpha.songprj gives Zed, Alpha.songprj, beta.songprj.
            entries = stream.sorted(Comparator.comparing((Path path) -> !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .thenComparing((Path path) -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Path::toString)).toList();
        }
        List<LibraryNode> children = new ArrayList<>();
        for (Path path : entries) {
            checkInterrupted();
            String filename = path.getFileName().toString();
            try {
                // With NOFOLLOW_LINKS a symbolic link is neither a directory nor a regular file,
                // so links are skipped and cannot cause endless recursion. The extension test
                // lowercases the name, so .SONGPRJ matches too. Files with other extensions are
                // silently ignored.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    children.add(node(filename, path, LibraryNode.Kind.FOLDER, device, category,
                            scan(settings, device, category, path, songs)));
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                        && filename.toLowerCase(Locale.ROOT).endsWith(category.extension())) {
                    children.add(loadProject(settings, device, category, path, songs));
                }
            } catch (InterruptedIOException interruption) {
                throw interruption;
            } catch (Exception exception) {
                children.add(error(filename, path, device, category, exception));
            }
        }
        return children;
    }

    LibraryNode reloadSong(LibraryNode song, ApplicationSettings settings) throws Exception {
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            // A fresh cache forces the song to be read from disk again instead of reusing metadata
            // from an earlier load.
            return loadProject(settings, song.device(), song.category(), song.path(), new HashMap<>());
        }
    }

    /** Reloads an edited song and every playlist containing it in one synchronized project-library mapping scope. */
    List<LibraryNode> reloadSongAndPlaylists(LibraryNode song, LibraryNode library, ApplicationSettings settings)
            throws Exception {
        // Normalized the same way as the cache keys, so it can be compared with the paths
        // collected from the tree.
        Path path = song.path().toAbsolutePath().normalize();
        ArrayList<LibraryNode> related = new ArrayList<>();
        HashMap<Path, uToolSongProject> cached = new HashMap<>();
        // The tree walk runs before the lock is taken. It finds the playlists that reference the
        // changed song and seeds the cache with every other loaded song, so only the edited song
        // and those playlists are parsed again.
        collectSongRefreshContext(library, path, related, cached);
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            ArrayList<LibraryNode> updated = new ArrayList<>();
            // The edited song is always the first element of the result, and SavedSongRefreshTask
            // relies on this by reading getFirst.
            updated.add(loadProject(settings, song.device(), song.category(), song.path(), cached));
            for (LibraryNode playlist : related) {
                updated.add(loadProject(settings, playlist.device(), playlist.category(),
                        playlist.path(), cached));
            }
            return updated;
        }
    }

    /**
     * Recurses through the whole tree. A song node is cached unless it is the changed song, and
     * leaving that one out is what forces it to be re-read. A playlist is collected once if any of
     * its songs, resolved through LibraryDetails.playlistSongPath, matches the changed path, even
     * when it lists that song twice.
     */
    private static void collectSongRefreshContext(LibraryNode node, Path changed, List<LibraryNode> related,
            Map<Path, uToolSongProject> cached) throws IOException {
        checkInterrupted();
        if (node.song() != null) {
            Path path = node.path().toAbsolutePath().normalize();
            if (!path.equals(changed)) cached.put(path, node.song());
        } else if (node.playlist() != null && node.playlist().getSongs().stream()
                .map(LibraryDetails::playlistSongPath).anyMatch(changed::equals)) {
            related.add(node);
        }
        for (LibraryNode child : node.children()) collectSongRefreshContext(child, changed, related, cached);
    }

    /** Reloads one export project within the project-library mapping scope, using a fresh song cache. */
    public LibraryNode loadExportProject(ApplicationSettings settings, SupportedDevice device, Category category, Path path)
            throws IOException {
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            try {
                return loadProject(settings, device, category, path, new HashMap<>());
            } catch (IOException ioException) {
                // IOException passes through unchanged, while parser and other exceptions are
                // wrapped, so callers handle a single exception type.
                throw ioException;
            } catch (Exception exception) {
                throw new IOException("Could not read project metadata.", exception);
            }
        }
    }

    private LibraryNode loadProject(ApplicationSettings settings, SupportedDevice device, Category category, Path path,
            Map<Path, uToolSongProject> songs) throws Exception {
        String root = settings.projectLibrary().toString();
        // Whether a file is a song or a playlist follows from its category, not from parsing the
        // file.
        if (category == Category.MULTITRACK_SONGS || category == Category.STEREO_SONGS) {
            uToolSongProject song = songMetadata(path, root, songs);
            // A null device, as used for Stereo Songs, maps to DEVICE_TYPE.NONE instead of going
            // through baseDevice.
            song.setDeviceType(device == null ? Constants.DEVICE_TYPE.NONE : baseDevice(device));
            return new LibraryNode(displayName(song.getSongName(), path), path, LibraryNode.Kind.SONG,
                    device, category, song, null, null, List.of());
        }
        uToolPlaylist playlist = new uToolPlaylist(path.toString(), root, (filename, libraryRoot) ->
                songMetadata(Path.of(filename.replace('\\', File.separatorChar)), libraryRoot, songs));
        if (playlist.getPlaylistName() == null || playlist.getProjectType() == null) {
            // Treat an incompletely parsed playlist as an item error.
            throw new IOException("The playlist could not be parsed by base.uToolPlaylist. See the application log for the original parsing error.");
        }
        playlist.setDeviceType(baseDevice(device));
        return new LibraryNode(displayName(playlist.getPlaylistName(), path), path, LibraryNode.Kind.PLAYLIST,
                device, category, null, playlist, null, List.of());
    }

    /**
     * LR_16 is rejected with IllegalArgumentException. When this happens inside scan, that entry
     * becomes an ERROR node.
     */
    private static Constants.DEVICE_TYPE baseDevice(SupportedDevice device) {
        return switch (device) {
            case UTRACK24 -> Constants.DEVICE_TYPE.UTRACK24;
            case LP_16 -> Constants.DEVICE_TYPE.LP16;
            case LR_16 -> throw new IllegalArgumentException("LR-16 is an import source.");
            case UTRACK_X32 -> Constants.DEVICE_TYPE.UTRACK_X32;
        };
    }

    private static String displayName(String name, Path path) {
        // A null or blank project name falls back to the file name, so a song with name "  " in
        // Intro.songprj shows as Intro.songprj.
        return name == null || name.isBlank() ? path.getFileName().toString() : name;
    }

    private static LibraryNode node(String name, Path path, LibraryNode.Kind kind, SupportedDevice device,
                                    Category category, List<LibraryNode> children) {
        return new LibraryNode(name, path, kind, device, category, null, null, null, children);
    }

    private static LibraryNode error(String name, Path path, SupportedDevice device, Category category, Exception exception) {
        // Logs the full stack trace at WARNING, while the node keeps only a short message for
        // display.
        LOG.log(Level.WARNING, "Could not load library entry: " + path, exception);
        String detail = exception.getMessage();
        return new LibraryNode(name, path, LibraryNode.Kind.ERROR, device, category, null, null,
                detail == null ? exception.getClass().getSimpleName() : detail, List.of());
    }

    private static void checkInterrupted() throws InterruptedIOException {
        // isInterrupted leaves the flag set, so later checks and the surrounding Task still see
        // the cancellation.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Library loading was cancelled.");
        }
    }
}
