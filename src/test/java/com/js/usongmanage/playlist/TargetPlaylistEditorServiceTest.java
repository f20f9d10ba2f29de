/*
 * Tests `TargetPlaylistEditorService`, which edits `.play` playlists directly on an export target.
 * The target is scanned again with `ExportTargetService` after every change, so each call sees the
 * files as they are now. Songs come from WAV files in song folders or `Music`, and playlists are
 * created, previewed, opened, saved and deleted through the service. Deleting a song also removes
 * its playlist entries. A save after the file has changed since opening is refused. A `.play`
 * written by an export reads back with its stored timings and saves back byte for byte, and LP-16
 * playlists live in a `#PLAYLISTS` folder below a category folder.
 */
package com.js.usongmanage.playlist;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.wav.WavFile;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.settings.SupportedDevice;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TargetPlaylistEditorServiceTest {
    private final TargetPlaylistEditorService service = new TargetPlaylistEditorService();

    @TempDir
    Path root;

    /**
     * Writes a silent 16-bit, 48000 Hz WAV and creates its folder first.
     */
    private static void wav(Path file, int channels, int frames) throws Exception {
        Files.createDirectories(file.getParent());
        try (WavFile wav = WavFile.newWavFile(file.toFile(), channels, frames, 16, 48000)) {
            wav.writeFrames(new int[channels * frames], frames);
        }
    }

    private ExportTargetService.Snapshot scan() throws IOException {
        return new ExportTargetService().scan(root);
    }

    /**
     * The available-songs tree has categories as children and songs under them. Throws if no song
     * has the given name.
     */
    private static LibraryNode song(LibraryNode available, String name) {
        return available.children().stream().flatMap(category -> category.children().stream())
                .filter(song -> song.name().equals(name)).findFirst().orElseThrow();
    }

    /** Creates "Set" with Song A (1 s) and Song B (2 s, stereo, timer 5 s) on a uTrack24 target. */
    private Path createSet() throws Exception {
        // Song A is a 3-channel song folder of 48000 frames (1 s). Song B is a stereo file in
        // Music of 96000 frames (2 s).
        wav(root.resolve("MultiTrack/Song A/Song A.wav"), 3, 48000);
        wav(root.resolve("Music/Song B.wav"), 2, 96000);
        var snapshot = scan();
        PlaylistDraft draft = service.create(snapshot, SupportedDevice.UTRACK24, false);
        LibraryNode available = service.availableSongs(snapshot, SupportedDevice.UTRACK24);
        draft.insert(0, List.of(song(available, "Song A"), song(available, "Song B")));
        // Index 1 is Song B, which gets a 5 s timer.
        draft.setStartMode(List.of(1), uToolPlaylist.START_MODE.WAIT_PERIOD, 5);
        draft.setName("Set");
        return service.save(draft, snapshot);
    }

    @Test
    void createEditAndDeleteTargetPlaylist() throws Exception {
        Path saved = createSet();
        // On uTrack24, playlists go in `#PLAYLISTS` at the target root.
        assertEquals(root.resolve("#PLAYLISTS/Set.play"), saved);
        Path relative = Path.of("#PLAYLISTS/Set.play");
        var preview = service.preview(scan(), relative, SupportedDevice.UTRACK24);
        assertEquals("Set", preview.name());
        // The durations come from the WAV frame counts. Song A keeps the default mode and a delay
        // of 0.
        assertEquals(List.of(
                new TargetPlaylistEditorService.PreviewSong("Song A", 1.0, uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS, 0, null),
                new TargetPlaylistEditorService.PreviewSong("Song B", 2.0, uToolPlaylist.START_MODE.WAIT_PERIOD, 5, null)),
                preview.songs());

        PlaylistDraft draft = service.open(scan(), relative, SupportedDevice.UTRACK24);
        // The opened draft rebuilds Song A as a project with one track per WAV channel.
        assertEquals(3, draft.items().getFirst().song().song().getTracks().size());
        draft.remove(List.of(0));
        service.save(draft, scan());
        assertEquals(List.of("Song B"), service.preview(scan(), relative, SupportedDevice.UTRACK24)
                .songs().stream().map(TargetPlaylistEditorService.PreviewSong::name).toList());

        // Deleting the playlist removes only the `.play` file and keeps the songs it lists.
        service.delete(scan(), relative);
        assertFalse(Files.exists(saved));
        assertTrue(Files.exists(root.resolve("Music/Song B.wav")));
    }

    @Test
    void deletingASongRemovesItsPlaylistEntries() throws Exception {
        createSet();
        var snapshot = scan();
        Path song = Path.of("MultiTrack/Song A");
        // The details list every playlist that uses the song, and `deleteSong` uses them to edit
        // those playlists.
        var details = service.previewSong(snapshot, song, SupportedDevice.UTRACK24);
        assertEquals(List.of(new TargetPlaylistEditorService.PlaylistLink("Set", Path.of("#PLAYLISTS/Set.play"))),
                details.playlists());
        service.deleteSong(snapshot, song, SupportedDevice.UTRACK24, details);
        assertFalse(Files.exists(root.resolve(song)));
        // Only Song B is left in Set, stored by its file path with 2.0 s.
        assertEquals(List.of(new TargetPlaylistEditorService.StoredSongTiming(Path.of("Music/Song B.wav"), 2.0)),
                service.readStoredTiming(scan(), Path.of("#PLAYLISTS/Set.play"), SupportedDevice.UTRACK24));
    }

    @Test
    void saveRefusesAPlaylistChangedSinceOpening() throws Exception {
        Path file = createSet();
        PlaylistDraft draft = service.open(scan(), Path.of("#PLAYLISTS/Set.play"), SupportedDevice.UTRACK24);
        // Renames the playlist inside the file after it was opened, so the draft no longer matches
        // the file.
        byte[] changed = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("Set", "Other")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(file, changed);
        draft.setName("Renamed");
        assertThrows(IOException.class, () -> service.save(draft, scan()));
        // The refused save leaves the externally changed bytes in place.
        assertArrayEquals(changed, Files.readAllBytes(file));
    }

    @Test
    void playWrittenByExportRoundTripsAndKeepsMissingSongs() throws Exception {
        // Only Song A exists on the target, with 48000 frames (1 s). "Gone" is listed in the
        // playlist but has no files.
        wav(root.resolve("MultiTrack/Song A/Song A.wav"), 2, 48000);
        var playlist = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, "Show.playlistprj", null);
        playlist.setPlaylistName("Show");
        for (int i = 0; i < 2; i++) playlist.getSongs().add(new uToolPlaylist.uToolPlaylistSong());
        playlist.getSongs().get(1).startMode = uToolPlaylist.START_MODE.NO_WAIT;
        var songs = List.of(new uToolPlaylist.PlayExportSong("Song A", "MultiTrack/Song A", 1.0),
                new uToolPlaylist.PlayExportSong("Gone", "MultiTrack/Gone", 3.5));
        Path file = root.resolve("#PLAYLISTS/Show.play");
        Files.createDirectories(file.getParent());
        // `saveAsPlay` writes each entry's path and stored duration from the `PlayExportSong`
        // list, including the 3.5 s of the missing song.
        playlist.saveAsPlay(file, songs);
        byte[] written = Files.readAllBytes(file);

        Path relative = Path.of("#PLAYLISTS/Show.play");
        PlaylistDraft draft = service.open(scan(), relative, SupportedDevice.UTRACK24);
        assertNull(draft.items().get(0).song().problem());
        // The missing song is kept as an item with a problem set, and its duration comes from the
        // stored timing.
        assertNotNull(draft.items().get(1).song().problem());
        assertEquals(3.5, draft.items().get(1).song().song().getDurationSeconds());
        assertEquals(List.of(new TargetPlaylistEditorService.StoredSongTiming(Path.of("MultiTrack/Song A"), 1.0),
                        new TargetPlaylistEditorService.StoredSongTiming(Path.of("MultiTrack/Gone"), 3.5)),
                service.readStoredTiming(scan(), relative, SupportedDevice.UTRACK24));

        service.save(draft, scan());
        // Saving an unchanged draft reproduces the exported bytes exactly.
        assertArrayEquals(written, Files.readAllBytes(file));
        assertTrue(TargetPlaylistEditorService.matchesPlay(file, playlist.getPlayBytes(songs)));
        // A zero-filled array of the same length does not count as a match.
        assertFalse(TargetPlaylistEditorService.matchesPlay(file, new byte[written.length]));
    }

    @Test
    void lp16PlaylistsAreReadForImport() throws Exception {
        // The suffixes `_01` and `_03` give channels 0 and 2.
        wav(root.resolve("Recording/Song C/Song C_01.wav"), 1, 4800);
        wav(root.resolve("Recording/Song C/Song C_03.wav"), 1, 4800);
        var snapshot = scan();
        PlaylistDraft draft = service.create(snapshot, SupportedDevice.LP_16, false);
        LibraryNode songC = song(service.availableSongs(snapshot, SupportedDevice.LP_16), "Song C");
        assertEquals(List.of(0, 2), songC.song().getTracks().stream().map(track -> track.channel).toList());
        draft.insert(0, List.of(songC));
        draft.setName("Live");
        Path file = service.save(draft, snapshot);
        // LP-16 playlists are saved under the song's category folder, not at the target root.
        assertEquals(root.resolve("Recording/#PLAYLISTS/Live.play"), file);

        var imported = service.readForImport(file, SupportedDevice.LP_16);
        assertEquals("Live", imported.name());
        // Import gives the absolute song folder and the default start mode with delay 0.
        assertEquals(List.of(new TargetPlaylistEditorService.ImportedSong(root.resolve("Recording/Song C"),
                uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS, 0)), imported.entries());
    }

    @Test
    void locationsFollowThePlaylistExport() throws Exception {
        // The one-argument form accepts `#PLAYLISTS` at the root. For UTRACK_X32, folder and
        // extension match in any case. LP-16 needs `#PLAYLISTS` below a category folder, and a
        // non-`.play` file is refused.
        assertTrue(TargetPlaylistEditorService.supports(Path.of("#PLAYLISTS/Playlist.play")));
        assertFalse(TargetPlaylistEditorService.supports(Path.of("Recording/Playlist.play")));
        assertTrue(TargetPlaylistEditorService.supports(Path.of("#playlists/a.PLAY"), SupportedDevice.UTRACK_X32));
        assertTrue(TargetPlaylistEditorService.supports(Path.of("Music/#PLAYLISTS/a.play"), SupportedDevice.LP_16));
        assertFalse(TargetPlaylistEditorService.supports(Path.of("#PLAYLISTS/a.play"), SupportedDevice.LP_16));
        assertFalse(TargetPlaylistEditorService.supports(Path.of("#PLAYLISTS/a.txt"), SupportedDevice.UTRACK24));

        // Stored locations are split on "/". A ".." segment or an empty segment from a double
        // slash throws.
        assertEquals(Path.of("MultiTrack", "Song A"), TargetPlaylistEditorService.songLocation("MultiTrack/Song A"));
        assertThrows(IOException.class, () -> TargetPlaylistEditorService.songLocation("MultiTrack/../x"));
        assertThrows(IOException.class, () -> TargetPlaylistEditorService.songLocation("Music//x.wav"));
    }
}
