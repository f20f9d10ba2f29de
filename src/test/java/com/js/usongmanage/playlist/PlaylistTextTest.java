/*
 * Tests the two text forms of a playlist. `PlaylistClipboard.text` gives a numbered list with m:ss
 * durations and a total. `PlaylistDescription.text` also adds the song count and each song's start
 * mode. An entry without a project is shown as an unavailable song, and its unknown duration turns
 * the clipboard total into a dash.
 */
package com.js.usongmanage.playlist;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Playlist as text: the clipboard copy and the Playlist Description. */
class PlaylistTextTest {
    @Test
    void copiesAndDescribesAPlaylist() {
        var playlist = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, "Set.playlistprj", "");
        playlist.setPlaylistName("Set");
        playlist.getSongs().add(entry("Intro", 65, uToolPlaylist.START_MODE.NO_WAIT, 0));
        playlist.getSongs().add(entry("Ballad\nlive", 125, uToolPlaylist.START_MODE.WAIT_PERIOD, 10));

        // The total is 3:20, not 3:10, because the 10 s delay is added to 65 + 125 s. The
        // clipboard puts the name's line break as a space, while the description keeps it.
        assertEquals("Set\n\n1. Intro — 1:05\n2. Ballad live — 2:05\n\nTotal duration: 3:20",
                PlaylistClipboard.text(playlist));
        assertEquals("Set\nSongs: 2\nTotal duration: 3:20\n\n1. Intro  [1:05] — Play immediately\n"
                + "2. Ballad\nlive  [2:05] — Play after delay (10 s)\n", PlaylistDescription.text(playlist));

        // An entry with no project and its default start mode, which the description shows as
        // "Wait for Play".
        playlist.getSongs().add(new uToolPlaylist.uToolPlaylistSong());
        assertTrue(PlaylistClipboard.text(playlist).endsWith("3. Unavailable song — —\n\nTotal duration: —"));
        assertTrue(PlaylistDescription.text(playlist).endsWith("3. Unavailable song — Wait for Play\n"));
    }

    private static uToolPlaylist.uToolPlaylistSong entry(String name, double seconds,
            uToolPlaylist.START_MODE mode, int delay) {
        var project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, name + ".songprj", "");
        project.setSongName(name);
        project.setDurationSeconds(seconds);
        var entry = new uToolPlaylist.uToolPlaylistSong();
        entry.project = project;
        entry.startMode = mode;
        entry.startModeDelay = delay;
        return entry;
    }
}
