/*
 * Opens library playlist nodes as PlaylistDraft sessions and writes drafts back to uTool playlist
 * files. open checks the node and device and resolves the category root and folder. It then loads
 * or creates the playlist and wraps each entry in a library node, marking as unavailable any entry
 * whose song project was never loaded. save runs all its checks before writing and then records
 * the written bytes in the draft. Both methods hold the MapShortNames instance's monitor while
 * they apply mappings from the settings and touch files.
 */
package com.js.usongmanage.playlist;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Opens and saves uTool playlists, guarding saves against changes made outside the editor.
 */
public final class PlaylistEditorService {
    private static boolean playlistCategory(ProjectLibraryLayout.Category category) {
        return category == ProjectLibraryLayout.Category.PLAYLISTS
                || category == ProjectLibraryLayout.Category.MULTITRACK_PLAYLISTS
                || category == ProjectLibraryLayout.Category.STEREO_PLAYLISTS;
    }

    /**
     * A playlist can be created from a playlist category, a folder or an existing playlist, only
     * when the node has a device and no problem.
     */
    public static boolean canCreate(LibraryNode node) {
        return node != null && node.device() != null && node.problem() == null
                && playlistCategory(node.category()) && (node.kind() == LibraryNode.Kind.CATEGORY
                || node.kind() == LibraryNode.Kind.FOLDER || node.kind() == LibraryNode.Kind.PLAYLIST);
    }

    public static boolean canEdit(LibraryNode node) {
        // Editing also needs a parsed playlist behind the node.
        return canCreate(node) && node.kind() == LibraryNode.Kind.PLAYLIST && node.playlist() != null;
    }

    public PlaylistDraft open(LibraryNode node, ApplicationSettings settings, boolean edit) throws Exception {
        if (edit ? !canEdit(node) : !canCreate(node)) {
            throw new IOException("Select a playlist or playlist folder.");
        }
        if (!settings.devices().contains(node.device())) {
            throw new IOException("This device is no longer enabled.");
        }
        var root = ProjectLibraryLayout.devicePath(settings, node.device())
                .resolve(node.category().folderName());
        // For an existing playlist the parent folder is used, so a new playlist is created beside
        // it.
        var directory = node.kind() == LibraryNode.Kind.PLAYLIST
                ? node.path().getParent() : node.path();
        ProjectEditorSupport.checkDirectory(directory, root);
        var projectType = projectType(node.category());

        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            var path = edit ? node.path() : null;
            // The bytes are read before parsing and compared again after it, so a file written
            // during the load is rejected.
            var before = edit ? Files.readAllBytes(path) : null;
            var songs = new java.util.HashMap<Path, uToolSongProject>();
            uToolPlaylist playlist = edit
                    ? new uToolPlaylist(path.toString(), settings.projectLibrary().toString(), (song, library) -> {
                var key = Path.of(song).toAbsolutePath().normalize();
                var project = songs.get(key);
                if (project == null) {
                    project = uToolSongProject.loadMetadata(song, library);
                    songs.put(key, project);
                }
                return project;
            })
                    : new uToolPlaylist(ProjectEditorSupport.baseDevice(node.device()),
                    directory.resolve("New Playlist.playlistprj").toString(),
                    settings.projectLibrary().toString());
            // A missing name or type means the file did not parse, and the method throws without
            // writing anything.
            if (edit && (playlist.getPlaylistName() == null || playlist.getProjectType() == null)) {
                throw new IOException("The playlist could not be read. The original file has been preserved.");
            }
            if (edit && playlist.getProjectType() != projectType) {
                throw new IOException("The playlist type does not match its library folder.");
            }
            // The type and device come from the library folder and node, so a new playlist gets
            // them as well.
            playlist.setProjectType(projectType);
            playlist.setDeviceType(ProjectEditorSupport.baseDevice(node.device()));
            if (edit && !java.util.Arrays.equals(before, Files.readAllBytes(path))) {
                throw new IOException("The playlist changed while opening. Open it again.");
            }
            var items = new java.util.ArrayList<PlaylistDraft.Item>();
            for (var song : playlist.getSongs()) {
                // Normalizing the same way as the callback lets the containsKey lookup find loaded
                // songs.
                var fileName = Path.of(song.project.getFileName())
                        .toAbsolutePath().normalize();
                var stereo = "stereo".equalsIgnoreCase(song.project.getSongType());
                var loaded = songs.containsKey(fileName);
                // Stereo songs get no device and the stereo category. A song missing from the
                // cache gets a problem message, which later makes duration() NaN in a normal
                // draft.
                var resolved = new LibraryNode(song.project.getSongName(), fileName,
                        LibraryNode.Kind.SONG, stereo ? null : node.device(),
                        stereo ? ProjectLibraryLayout.Category.STEREO_SONGS
                                : ProjectLibraryLayout.Category.MULTITRACK_SONGS,
                        song.project, null,
                        loaded ? null : "Song project is unavailable: " + fileName, java.util.List.of());
                items.add(new PlaylistDraft.Item(song, resolved));
            }
            // path and before stay null for a new playlist, which makes the draft new.
            return new PlaylistDraft(playlist, node.device(), root, directory, path, before, items);
        }
    }

    public Path save(PlaylistDraft draft, ApplicationSettings settings) throws Exception {
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            ProjectEditorSupport.validateName(draft.name(), "playlist");
            if (!settings.devices().contains(draft.device)) {
                throw new IOException("This device is no longer enabled.");
            }
            ProjectEditorSupport.checkDirectory(draft.directory, draft.root);
            checkDuplicate(draft, settings);
            // A timer is rejected when its mode is missing, its delay is negative, or it is a wait
            // period with a zero delay.
            for (var item : draft.items) {
                if (item.entry().startMode == null || item.entry().startModeDelay < 0
                        || (item.entry().startMode == uToolPlaylist.START_MODE.WAIT_PERIOD
                        && item.entry().startModeDelay == 0)) {
                    throw new IOException("Every timer must be a whole number of seconds greater than zero.");
                }
            }

            // Any byte difference from the draft's snapshot blocks the save, including a change
            // made by another program.
            if (draft.file != null && !java.util.Arrays.equals(draft.originalBytes,
                    Files.readAllBytes(draft.file))) {
                throw new IOException("The playlist was changed outside this editor. Close and reopen it before saving.");
            }
            boolean isNew = draft.file == null;
            // A new playlist's file name comes from the draft name. An existing file keeps its
            // name after a rename, which changes only the stored playlist name.
            var target = isNew
                    ? draft.directory.resolve(draft.name() + ".playlistprj")
                    : draft.file;
            var projectName = target.getFileName().toString().replaceFirst("(?i)\\.playlistprj$", "");
            draft.project.setPlaylistName(projectName);
            draft.project.setFullFileName(target.getParent().toString());
            draft.project.setPlaylistName(draft.name());
            if (isNew) {
                // createFile fails if a file already exists at this path; the new file is deleted
                // again if saving fails, so a failed first save leaves no file behind.
                Files.createFile(target);
            }
            try {
                if (!draft.project.save()) {
                    throw new IOException("The playlist could not be saved. See the application log for details.");
                }
            } catch (Exception exception) {
                if (isNew) {
                    Files.deleteIfExists(target);
                }
                throw exception;
            }
            // Rereading the written bytes gives the next save its comparison point.
            draft.saved(target, Files.readAllBytes(target));
            return target;
        }
    }

    private static void checkDuplicate(PlaylistDraft draft, ApplicationSettings settings) throws IOException {
        // Searches the whole category root, subfolders included, and skips the draft's own file.
        // For every other playlist, both the file stem and the stored playlist name are compared
        // by nameKey.
        try (var walk = Files.walk(draft.root)) {
            // NOFOLLOW_LINKS keeps symbolic links out of the candidates.
            var candidates = walk.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                            && path.toString().toLowerCase(Locale.ROOT).endsWith(".playlistprj"))
                    .toList();
            for (var path : candidates) {
                if (path.equals(draft.file)) {
                    continue;
                }
                var fileName = path.getFileName().toString()
                        .replaceFirst("(?i)\\.playlistprj$", "");
                if (ProjectEditorSupport.nameKey(fileName)
                        .equals(ProjectEditorSupport.nameKey(draft.name()))) {
                    throw duplicate();
                }
                var existing = new uToolPlaylist(path.toString(),
                        settings.projectLibrary().toString(), uToolSongProject::loadMetadata);
                // A playlist that cannot be read stops the check instead of being skipped.
                if (existing.getPlaylistName() == null) {
                    throw new IOException("Could not check playlist names: " + path.getFileName());
                }
                if (ProjectEditorSupport.nameKey(existing.getPlaylistName())
                        .equals(ProjectEditorSupport.nameKey(draft.name()))) {
                    throw duplicate();
                }
            }
        }
    }

    private static IOException duplicate() {
        return new IOException("A playlist with this name already exists in this device's playlist library (including subfolders).");
    }

    private static uToolPlaylist.PROJECT_TYPE projectType(ProjectLibraryLayout.Category category) {
        // PLAYLISTS and any other category map to the general PLAYLIST type.
        return switch (category) {
            case MULTITRACK_PLAYLISTS -> uToolPlaylist.PROJECT_TYPE.MULTITRACK_PLAYLIST;
            case STEREO_PLAYLISTS -> uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST;
            default -> uToolPlaylist.PROJECT_TYPE.PLAYLIST;
        };
    }
}
