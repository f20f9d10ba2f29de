/*
 * Tests `PlaylistEditorService` on a playlist in the project library. Opening the Playlists
 * category node gives a new empty `PlaylistDraft`. The draft is edited by index, with `insert`,
 * `setStartMode` and `move`, and then named. `save` writes it as `<name>.playlistprj` into that
 * folder. Reopening the saved file through a playlist node gives back the order, the start modes
 * and a total duration that includes wait periods. Renaming a saved playlist and saving again
 * keeps the file path and changes only the stored name.
 */
package com.js.usongmanage.playlist;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static com.js.base.utool.project.uToolPlaylist.START_MODE.*;
import static org.junit.jupiter.api.Assertions.*;

/** Playlist editor on a library playlist. */
class PlaylistEditorServiceTest {
    @TempDir Path dir;

    @Test
    void createsEditsAndRenamesALibraryPlaylist() throws Exception {
        // The settings cover uTrack24 only, with library, audio and temp folders under the temp
        // directory.
        var settings = new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), dir.resolve("lib"),
                dir.resolve("audio"), dir.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(), false, true, true);
        Path device = ProjectLibraryLayout.devicePath(settings, SupportedDevice.UTRACK24);
        Path folder = Files.createDirectories(device.resolve(ProjectLibraryLayout.Category.PLAYLISTS.folderName()));
        Path songs = Files.createDirectories(device.resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName()));
        var service = new PlaylistEditorService();

        // Opening the category node, instead of a playlist node, starts a new draft.
        PlaylistDraft draft = service.open(new LibraryNode("Playlists", folder, LibraryNode.Kind.CATEGORY,
                SupportedDevice.UTRACK24, ProjectLibraryLayout.Category.PLAYLISTS, null, null, null, List.of()),
                settings, false);
        // Songs A, B and C last 60, 90 and 30 s.
        draft.insert(0, List.of(song(songs, "A", 60), song(songs, "B", 90), song(songs, "C", 30)));
        // Index 1 is B, which waits 5 s. Index 2 is C, which starts at once, and C is then moved
        // to the front, giving C, A, B.
        draft.setStartMode(List.of(1), WAIT_PERIOD, 5);
        draft.setStartMode(List.of(2), NO_WAIT, 0);
        draft.move(List.of(2), 0);
        draft.setName("Set");
        Path saved = service.save(draft, settings);
        // The file name comes from the draft name, and a successful save clears the draft's
        // unsaved state.
        assertEquals(folder.resolve("Set.playlistprj"), saved);
        assertFalse(draft.needsSave());

        var playlist = new uToolPlaylist(saved.toString(), settings.projectLibrary().toString(),
                uToolSongProject::loadMetadata);
        PlaylistDraft reopened = service.open(new LibraryNode("Set", saved, LibraryNode.Kind.PLAYLIST,
                SupportedDevice.UTRACK24, ProjectLibraryLayout.Category.PLAYLISTS, null, playlist, null, List.of()),
                settings, true);
        assertEquals(List.of("C", "A", "B"), reopened.items().stream().map(item -> item.song().name()).toList());
        // A keeps the default mode, wait for button press, because its mode was never set.
        assertEquals(List.of(NO_WAIT, WAIT_FOR_BUTTON_PRESS, WAIT_PERIOD),
                reopened.items().stream().map(item -> item.entry().startMode).toList());
        // 185 s is 30 + 60 + 90 for the songs plus B's 5 s wait period.
        assertEquals(185.0, reopened.duration(), 1e-9);
        assertFalse(reopened.needsSave());

        reopened.setName("Encore Set");
        // Renaming returns the same path, so the file is not renamed.
        assertEquals(saved, service.save(reopened, settings));
        assertEquals("Encore Set", new uToolPlaylist(saved.toString(), settings.projectLibrary().toString(),
                uToolSongProject::loadMetadata).getPlaylistName());
    }

    private static LibraryNode song(Path folder, String name, double seconds) throws Exception {
        // The project is built with an empty library root, and only its name and duration are set.
        var project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24,
                folder.resolve(name + ".songprj").toString(), "");
        project.setSongName(name);
        project.setDurationSeconds(seconds);
        project.save();
        return new LibraryNode(name, folder.resolve(name + ".songprj"), LibraryNode.Kind.SONG,
                SupportedDevice.UTRACK24, ProjectLibraryLayout.Category.MULTITRACK_SONGS, project, null, null,
                List.of());
    }
}
