/*
 * Tests uToolPlaylist by building a two-song playlist, saving it, reloading it with song metadata,
 * and checking its fields, the total duration and the text play file. A second test covers a
 * truncated XML file and a song entry whose project file no longer exists. Both tests remap
 * {$ProjectLib} through the global MapShortNames table, so they hold that table's monitor while
 * saving and loading. This keeps other tests that lock the same instance from changing the mapping
 * in the meantime.
 */
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.MapShortNames;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class uToolPlaylistTest {
    @TempDir Path dir;

    @Test void playlistRoundTripsAndWritesThePlayLayout() throws Exception {
        Path songs = dir.resolve("uTrack24/Multitrack Songs");
        Files.createDirectories(songs);
        // Fixtures.map writes shared global state, so the mapping and every save or load that
        // relies on it stay inside this lock.
        synchronized (MapShortNames.getInstance()) {
            Fixtures.map(dir, dir.resolve("audio"));
            Path folder = Files.createDirectories(dir.resolve("uTrack24/Playlists"));
            var list = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, folder.resolve("New.playlistprj").toString(), dir.toString());
            for (String name : List.of("A", "B")) {
                var song = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, songs.resolve(name + ".songprj").toString(), dir.toString());
                song.setSongName(name);
                // The durations of 2 s and 1.5 s, plus B's wait period set below, make up the
                // total checked after reloading.
                song.setDurationSeconds(name.equals("A") ? 2 : 1.5);
                song.save();
                var entry = new uToolPlaylist.uToolPlaylistSong();
                entry.project = song;
                list.getSongs().add(entry);
            }
            assertEquals(uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS, list.getSongs().get(0).startMode);
            // Only the second entry changes its start mode, so the two play-file lines differ in
            // mode and delay.
            list.getSongs().get(1).startMode = uToolPlaylist.START_MODE.WAIT_PERIOD;
            list.getSongs().get(1).startModeDelay = 5;
            list.setPlaylistName("Show");
            // The file is expected as Show.playlistprj in this folder, so the saved name follows
            // the playlist name rather than New.
            list.setFullFileName(folder.toString());
            assertTrue(list.save());
            Path file = folder.resolve("Show.playlistprj");
            // The song path is stored with the project root replaced by {$ProjectLib} and with
            // forward slashes.
            assertTrue(Files.readString(file).contains(">{$ProjectLib}/uTrack24/Multitrack Songs/B.songprj<"));

            var loaded = new uToolPlaylist(file.toString(), dir.toString(), uToolSongProject::loadMetadata);
            var second = loaded.getSongs().get(1);
            // The total of 8.5 is 2 + 1.5 + 5, so the WAIT_PERIOD delay of entry B counts toward
            // the playlist length.
            assertEquals(List.of("Show", uToolPlaylist.PROJECT_TYPE.PLAYLIST, songs.resolve("B.songprj").toString(),
                    uToolPlaylist.START_MODE.WAIT_PERIOD, 5, 8.5, "Show.play"), List.of(loaded.getPlaylistName(),
                    loaded.getProjectType(), second.project.getFileName(), second.startMode, second.startModeDelay,
                    loaded.getTotalDurationInSeconds(), loaded.getTargetPlayFileName()));

            // Each export entry gives a name, a device path (empty for B) and a duration; the
            // start mode and delay in the output come from the loaded playlist entries.
            var exported = List.of(new uToolPlaylist.PlayExportSong("A", "MultiTrack/A", 2),
                    new uToolPlaylist.PlayExportSong("B", "", 1.5));
            byte[] bytes = loaded.getPlayBytes(exported);
            // The output is a "uToolPlay\t1" header, then the playlist name, then one
            // tab-separated line per song with the duration to three decimals.
            assertEquals("uToolPlay\t1\nShow\nA\tMultiTrack/A\t2.000\tWAIT_FOR_BUTTON_PRESS\t0\n"
                    + "B\t\t1.500\tWAIT_PERIOD\t5\n", new String(bytes, StandardCharsets.UTF_8));
            Path play = dir.resolve("Show.play");
            loaded.saveAsPlay(play, exported);
            // saveAsPlay must write exactly the bytes that getPlayBytes returns.
            assertArrayEquals(bytes, Files.readAllBytes(play));
        }
    }

    @Test void aParseFailureLeavesTheNameNullAndAMissingSongKeepsItsPath() throws Exception {
        // The root element is never closed, so parsing fails with and without a metadata loader.
        Path broken = Files.writeString(dir.resolve("Broken.playlistprj"), "<playlistproject><name>X</name>");
        assertNull(new uToolPlaylist(broken.toString(), dir.toString()).getPlaylistName());
        assertNull(new uToolPlaylist(broken.toString(), dir.toString(), uToolSongProject::loadMetadata).getPlaylistName());

        // The stored path uses a backslash, yet it is expected to resolve to the platform path
        // under dir.
        Path file = Files.writeString(dir.resolve("Set.playlistprj"), "<playlistproject version=\"1\"><name>Set</name>"
                + "<type>PLAYLIST</type><songs><song start_mode=\"NO_WAIT\" delay=\"0\">{$ProjectLib}\\Gone.songprj</song>"
                + "</songs></playlistproject>");
        uToolPlaylist list;
        synchronized (MapShortNames.getInstance()) {
            Fixtures.map(dir, dir.resolve("audio"));
            list = new uToolPlaylist(file.toString(), dir.toString(), uToolSongProject::loadMetadata);
        }
        var song = list.getSongs().getFirst();
        // When the project file is missing, the entry keeps its resolved path, takes the file stem
        // as its song name, and has a NaN duration.
        assertEquals(List.of("Set", dir.resolve("Gone.songprj").toString(), "Gone", Double.NaN, uToolPlaylist.START_MODE.NO_WAIT),
                List.of(list.getPlaylistName(), song.project.getFileName(), song.project.getSongName(),
                        song.project.getDurationSeconds(), song.startMode));
    }
}
