/*
 * Round-trips song project files through save and load, checking that audio paths are stored under
 * an audio-library placeholder and resolved against whichever folder the mapping names at load
 * time. One test has the stereo song service create a project from a freshly written WAV and reads
 * its metadata back. The other builds a multitrack song, saves it while the library maps to one
 * folder, then remaps to another folder and reloads. Mapping and loading run inside a block
 * synchronized on the MapShortNames singleton, so other code holding that lock cannot change the
 * mapping between the two steps.
 */
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;
import com.js.usongmanage.song.StereoSongService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class uToolSongProjectTest {
    @TempDir Path dir;

    @Test void stereoSongServiceSavesAProjectThatLoadsBack() throws Exception {
        var settings = new ApplicationSettings(EnumSet.of(SupportedDevice.UTRACK24), dir.resolve("lib"),
                dir.resolve("audio"), dir.resolve("tmp"));
        ProjectLibraryLayout.ensureDirectories(settings);
        // Two channels, 44,100 Hz, 16 bits and 4,410 frames: 4410 / 44100 gives the 0.1 second
        // duration asserted below.
        Path wav = Fixtures.wav(dir.resolve("audio/Live/Mix.wav"), 2, 44_100, 16, 4410, 0);
        Path stereo = ProjectLibraryLayout.stereoSongsPath(settings);
        var node = new LibraryNode("Stereo Songs", stereo, LibraryNode.Kind.CATEGORY, null,
                ProjectLibraryLayout.Category.STEREO_SONGS, null, null, null, List.of());

        Path file = StereoSongService.create(node, settings, wav, "Live Mix");

        // The project file takes its name from the song name plus the .songprj extension and goes
        // in the stereo songs folder.
        assertEquals(stereo.resolve("Live Mix.songprj"), file);
        // The WAV path is written relative to the audio-library placeholder, not as an absolute
        // path under the temporary folder.
        assertTrue(Files.readString(file).contains(">{$AudioLib}/Live/Mix.wav<"));
        uToolSongProject song;
        synchronized (MapShortNames.getInstance()) {
            // The mappings must be in place before loading, or the placeholder in the stored path
            // cannot be resolved.
            ProjectEditorSupport.mappings(settings);
            song = uToolSongProject.loadMetadata(file.toString(), settings.projectLibrary().toString());
        }
        var track = song.getTracks().getFirst();
        // A stereo song's single track reports audio track index -1. The loaded file reference is
        // expected to be the WAV's real path, so the expected value is resolved the same way.
        assertEquals(List.of("Live Mix", "stereo", 44_100, 16, 0.1, wav.toRealPath().toFile(), -1),
                List.of(song.getSongName(), song.getSongType(), song.getSamplingRate(), song.getResolution(),
                        song.getDurationSeconds(), track.audioFile.file, track.audioFileTrackIndex));
    }

    @Test void storedPathsFollowThePlaceholdersAndBackslashesAreRead() throws Exception {
        Path library = dir.resolve("lib");
        Path file = library.resolve("uTrack24/Multitrack Songs/x.songprj");
        Files.createDirectories(file.getParent());
        synchronized (MapShortNames.getInstance()) {
            Fixtures.map(library, dir.resolve("audioA"));
            // The single track sits on channel 3 and plays kick.wav from the first audio folder.
            var song = Fixtures.song(Constants.DEVICE_TYPE.UTRACK24, file, "Song", 48_000, 24, new int[] {3},
                    dir.resolve("audioA/Song/kick.wav"));
            song.setMidiFileName(dir.resolve("audioA/Song/song.mid").toString());
            song.getTracks().getFirst().level = -6.5;
            song.getTracks().getFirst().pan = 0.25;
            song.getTracks().getFirst().mute = true;
            song.setMarkers(List.of(1.5, 4.0));
            song.setFullFileName(file.getParent().toString());
            // Setting the folder gives a file name built from the song name, Song.songprj, not the
            // x.songprj the test first chose.
            assertEquals(file.resolveSibling("Song.songprj").toString(), song.getFileName());
            song.save();
            String text = Files.readString(Path.of(song.getFileName()));
            // Only the placeholder form may appear in the saved text: no trace of the audioA
            // folder.
            assertTrue(text.contains(">{$AudioLib}/Song/kick.wav<") && !text.contains("audioA"), text);

            // The audio library moved: the same file now names the new folder.
            Fixtures.map(library, dir.resolve("audioB"));
            var loaded = uToolSongProject.loadMetadata(song.getFileName(), library.toString());
            var track = loaded.getTracks().getFirst();
            assertEquals(dir.resolve("audioB/Song/kick.wav").toFile(), track.audioFile.file);
            assertEquals(dir.resolve("audioB/Song/song.mid").toString(), loaded.getMidiFileName());
            assertEquals(List.of(3, 0, -6.5, 0.25, true), List.of(track.channel, track.audioFileTrackIndex,
                    track.level, track.pan, track.mute));
            assertEquals(List.of(1.5, 4.0), loaded.getMarkers());

            // The stored path is rewritten with backslash separators, and loading must still
            // resolve it to the same file.
            Files.writeString(file, text.replace("{$AudioLib}/Song/kick.wav", "{$AudioLib}\\Song\\kick.wav"));
            assertEquals(dir.resolve("audioB/Song/kick.wav").toFile(),
                    uToolSongProject.loadMetadata(file.toString(), library.toString()).getTracks().getFirst().audioFile.file);
        }
        // This project points into a folder that does not exist, so saving it must fail with an
        // IOException rather than create the folder.
        var unsaved = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, dir.resolve("none/x.songprj").toString(), "");
        assertThrows(IOException.class, unsaved::save);
    }
}
