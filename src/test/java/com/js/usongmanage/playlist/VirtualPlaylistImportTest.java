/*
 * Checks that a JSON virtual playlist becomes a playlist draft whose items point at songs already
 * saved in the project library, and that a single unmatched path empties the draft and yields a
 * problem line instead. The test first builds a library of two saved song projects with the song
 * helper, each backed by a silent WAV. It then runs the import twice over the same file: once as
 * written, and once with the first path rewritten to a name the library lacks.
 */
package com.js.usongmanage.playlist;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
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

/** Virtual playlist import: a uRemoteManage Virtual Playlist file mapped to Project Library songs. */
class VirtualPlaylistImportTest {
    @TempDir Path dir;

    @Test
    void mapsAVirtualPlaylistFileToLibrarySongsAndListsUnmatchedOnes() throws Exception {
        // The settings name one supported device and put the project library, audio library and
        // temporary folder under the test's own directory, so the library the import searches is
        // built from scratch on each run.
        var settings = new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), dir.resolve("lib"),
                dir.resolve("audio"), dir.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(), false, true, true);
        // The device's Playlists folder is created up front, because the song helper only creates
        // the folders of the songs themselves.
        Files.createDirectories(settings.projectLibrary().resolve("uTrack24/Playlists"));
        // One multitrack song goes under the device folder and one stereo song under the shared
        // Stereo Songs folder, so both kinds of match are exercised.
        song(settings, "uTrack24/Multitrack Songs/Opener.songprj", "multitrack", 1);
        song(settings, "Stereo Songs/Ballad.songprj", "stereo", 2);
        Path file = Files.writeString(dir.resolve("Set.virtual-playlist.json"), """
                {"version": 1, "name": "Set", "songs": [
                  {"title": "Open", "startAction": "WAIT", "delaySeconds": 0, "path": "/MultiTrack/Opener", "type": "MULTITRACK"},
                  {"title": "Slow", "startAction": "DELAYED_PLAY", "delaySeconds": 4, "path": "Music/Ballad.wav", "type": "WAV"}]}
                """);

        var result = new VirtualPlaylistImport().read(file, settings, SupportedDevice.UTRACK24);
        assertEquals("Set", result.draft().name());
        // Both paths resolve by song name: "/MultiTrack/Opener", leading slash included, finds the
        // Opener project, and the WAV path "Music/Ballad.wav" finds the stereo Ballad project.
        assertEquals(List.of("Opener", "Ballad"), result.draft().items().stream().map(item -> item.song().name()).toList());
        // The file's startAction values map onto playlist start modes: WAIT becomes
        // WAIT_FOR_BUTTON_PRESS, and DELAYED_PLAY becomes WAIT_PERIOD, with its delaySeconds of 4
        // carried into startModeDelay.
        assertEquals(List.of(WAIT_FOR_BUTTON_PRESS, WAIT_PERIOD),
                result.draft().items().stream().map(item -> item.entry().startMode).toList());
        assertEquals(4, result.draft().items().get(1).entry().startModeDelay);
        // A matched song reports its project path relative to the library root, not as an absolute
        // path.
        assertEquals(Path.of("Stereo Songs/Ballad.songprj"), result.songs().get(1).projectPath());

        // Only the first song's path changes and the second still matches, yet the draft must come
        // back null.
        Files.writeString(file, Files.readString(file).replace("/MultiTrack/Opener", "MultiTrack/Missing"));
        result = new VirtualPlaylistImport().read(file, settings, SupportedDevice.UTRACK24);
        assertNull(result.draft());
        // Each problem names the song by its 1-based position and its title, followed by the path
        // that found no match.
        assertEquals(List.of("Song 1 · Open — No matching song in the Project Library: MultiTrack/Missing"),
                result.problems());
    }

    /** A song project with one track on a silent WAV of the given channel count. */
    private static void song(ApplicationSettings settings, String relative, String type, int channels) throws Exception {
        // The project path is resolved inside the library, and its audio is written into the audio
        // file library as the project file name plus .wav, e.g. Opener.songprj.wav.
        Path project = settings.projectLibrary().resolve(relative);
        Path audio = Files.createDirectories(settings.audioFileLibrary()).resolve(project.getFileName() + ".wav");
        // The buffer of channels × 8000 zeros is written as 8000 interleaved frames, which matches
        // the 8000 sampling rate and the one-second duration set on the project below.
        try (WavFile wav = WavFile.newWavFile(audio.toFile(), channels, 8000, 16, 8000)) {
            wav.writeFrames(new int[channels * 8000], 8000);
        }
        Files.createDirectories(project.getParent());
        // The mappings call and the project save run under the shared MapShortNames lock, so other
        // code that synchronizes on that instance cannot run between them.
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            var song = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, project.toString(),
                    settings.projectLibrary().toString());
            song.setSongName(project.getFileName().toString().replace(".songprj", ""));
            song.setSongType(type);
            song.setSamplingRate(8000);
            song.setResolution(16);
            song.setDurationSeconds(1);
            var track = song.newTrack();
            track.channel = 0;
            // The track always sits on channel 0; a stereo file gets audio track index -1 and a
            // mono file index 0.
            track.audioFileTrackIndex = channels == 2 ? -1 : 0;
            track.audioFile = new WavFile.WavInformation(audio.toString());
            track.trackName = "Track";
            song.addTrack(track);
            song.save();
        }
    }
}
