package com.js.usongmanage.export;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

/**
 * uRemoteManage Virtual Playlist support on a USB target (uTrack24 and uTrack-X32).
 *
 * <p>The name "uRemoteManage" is reserved at depth 2 of a target, whatever the extension and case:
 * {@code #PLAYLISTS/uRemoteManage.play}, {@code MultiTrack/uRemoteManage},
 * {@code Music/uRemoteManage.wav}. Entries with that name belong to uRemoteManage; they are its
 * work files, and everything beneath them is too.
 *
 * <p>The one work file this program writes is {@code #PLAYLISTS/uRemoteManage.play}: a PLAY file
 * with no songs (written by uToolPlaylist like every PLAY file), so the device lists a playlist
 * that uRemoteManage can fill with its Virtual Playlist. It is created before an export when
 * missing; an existing one is uRemoteManage's and is left as it is.
 */
public final class VirtualPlaylistSupport {
    static final String NAME = "uRemoteManage";
    static final Path PLAYLIST = Path.of("#PLAYLISTS", NAME + ".play");

    private VirtualPlaylistSupport() {}

    /** The setting "Include uRemoteManage Virtual Playlist support", for uTrack24 and uTrack-X32. */
    public static boolean enabled(ApplicationSettings settings, SupportedDevice device) {
        return settings.includeVirtualPlaylistSupport()
                && (device == SupportedDevice.UTRACK24 || device == SupportedDevice.UTRACK_X32);
    }

    /** True for a depth-2 path named uRemoteManage, with or without an extension. */
    public static boolean reserved(Path relative) {
        if (relative == null || relative.getNameCount() != 2) return false;
        String name = relative.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return ProjectEditorSupport.nameKey(dot > 0 ? name.substring(0, dot) : name)
                .equals(ProjectEditorSupport.nameKey(NAME));
    }

    /** True for a reserved entry present on the target and for everything beneath it. */
    public static boolean managed(Path targetRoot, Path relative) {
        if (targetRoot == null || relative == null || relative.getNameCount() < 2) return false;
        Path entry = relative.subpath(0, 2);
        return reserved(entry) && Files.exists(targetRoot.resolve(entry), LinkOption.NOFOLLOW_LINKS);
    }

    /** The space that {@link #ensure} takes on this target: the work file and its folder when missing. */
    public static long stagingBytes(ExportTargetService.Snapshot target, SupportedDevice device) {
        if (present(target, PLAYLIST)) return 0L;
        long folder = present(target, PLAYLIST.getParent()) ? 0L : target.blockSize();
        try {
            return Math.addExact(folder, ExportTargetService.allocated(
                    playlist(target, device).getPlayBytes(List.of()).length, target.blockSize()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Creates the work file when it is missing. */
    public static void ensure(ExportTargetService.Snapshot current, SupportedDevice device) throws IOException {
        if (present(current, PLAYLIST)) return;
        ExportTargetService.requireSame(current);
        Path destination = current.root().resolve(PLAYLIST);
        Files.createDirectories(destination.getParent());
        playlist(current, device).saveAsPlay(destination, List.of());
    }

    private static boolean present(ExportTargetService.Snapshot target, Path relative) {
        String key = ProjectEditorSupport.nameKey(relative.toString());
        return target.entries().stream()
                .anyMatch(entry -> ProjectEditorSupport.nameKey(entry.relative().toString()).equals(key));
    }

    private static uToolPlaylist playlist(ExportTargetService.Snapshot target, SupportedDevice device) {
        uToolPlaylist playlist = new uToolPlaylist(ProjectEditorSupport.baseDevice(device),
                target.root().resolve(PLAYLIST.resolveSibling(NAME + ".playlistprj")).toString(),
                target.root().toString());
        playlist.setPlaylistName(NAME);
        playlist.setProjectType(uToolPlaylist.PROJECT_TYPE.PLAYLIST);
        return playlist;
    }
}
