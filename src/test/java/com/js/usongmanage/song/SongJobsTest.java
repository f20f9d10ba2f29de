/*
 * Runs the song jobs against a temporary library built with the SongTestFiles helpers. It covers
 * creating, reopening and renaming a multitrack song through the editor service, the editor's
 * refusal of duplicate names and of files changed on disk, adding a stereo song from one WAV, and
 * the batch import that maps channel-numbered WAV file names onto tracks. Each test saves through
 * a service and then reloads the project metadata from disk to check what was written.
 */
package com.js.usongmanage.song;

import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.SupportedDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static com.js.usongmanage.song.SongTestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

/** Song editor, stereo song, batch songs. */
class SongJobsTest {
    @TempDir Path dir;

    @Test
    void createsEditsAndRenamesAMultitrackSong() throws Exception {
        var settings = settings(dir, true, true, true);
        Path folder = songs(settings);
        Path audio = dir.resolve("audio/Band");
        // Keys is a two-channel file; Kick and Snare are one-channel files.
        wav(audio.resolve("Keys.wav"), 2, 3);
        wav(audio.resolve("Kick.wav"), 1, 4);
        wav(audio.resolve("Snare.wav"), 1, 2);
        Path midi = logicMidi(audio.resolve("song.mid"));
        var service = new SongEditorService();

        SongDraft draft = service.open(category(folder), settings, false);
        var entries = service.browse(audio, settings.audioFileLibrary());
        // browse lists the folder's WAV files by name, and the MIDI file in the same folder does
        // not appear.
        assertEquals(List.of("Keys.wav", "Kick.wav", "Snare.wav"), entries.stream().map(SongEditorService.AudioEntry::name).toList());
        draft.name = "Song";
        // Assigning from channel 0 in browse order puts Keys on channels 0 and 1, Kick on 2 and
        // Snare on 3, which are the channels checked after saving.
        draft.assign(0, entries.stream().map(SongEditorService.AudioEntry::information).toList());
        // Each change is followed by observeEdit; the two replay calls in opposite directions must
        // leave the MIDI path in place, since the saved project still names it.
        draft.observeEdit();
        draft.midiPath = midi.toString();
        draft.observeEdit();
        draft.replay(true);
        draft.replay(false);
        // The MIDI inspection at the draft's sample rate is handed to save, and afterwards the
        // file inspects at 48000 as needing no correction.
        Path saved = service.save(draft, settings, LogicMidi.inspect(draft.midiPath, draft.sampleRate, settings));

        assertEquals(folder.resolve("Song.songprj"), saved);
        assertFalse(draft.needsSave());
        assertFalse(LogicMidi.inspect(midi.toString(), 48000, settings).needsCorrection());
        var project = uToolSongProject.loadMetadata(saved.toString(), settings.projectLibrary().toString());
        assertEquals(List.of(0, 1, 2, 3), project.getTracks().stream().map(track -> track.channel).toList());
        assertEquals(midi.toString(), project.getMidiFileName());
        assertEquals(4.0, project.getDurationSeconds(), 1e-9);

        var node = new LibraryNode("Song", saved, LibraryNode.Kind.SONG, SupportedDevice.UTRACK24,
                ProjectLibraryLayout.Category.MULTITRACK_SONGS, project, null, null, List.of());
        // Reopening the saved node restores all four channels and starts with nothing to save.
        SongDraft reopened = service.open(node, settings, true);
        assertEquals(4, Arrays.stream(reopened.channels).filter(Objects::nonNull).count());
        assertFalse(reopened.needsSave());
        reopened.name = "Song Two";
        // Saving under a new song name keeps the same file path and changes only the stored song
        // name.
        assertEquals(saved, service.save(reopened, settings, null));
        assertEquals("Song Two", uToolSongProject.loadMetadata(saved.toString(), "").getSongName());
    }

    @Test
    void refusesDuplicateNamesAndOutsideChanges() throws Exception {
        var settings = settings(dir, false, true, true);
        Path folder = songs(settings);
        var service = new SongEditorService();
        SongDraft first = service.open(category(folder), settings, false);
        first.name = "Song";
        Path saved = service.save(first, settings, null);
        SongDraft second = service.open(category(Files.createDirectories(folder.resolve("Sub"))), settings, false);
        // "SONG" in a subfolder clashes with the saved "Song", so names are compared regardless of
        // case and of subfolder.
        second.name = "SONG";
        assertTrue(assertThrows(Exception.class, () -> service.save(second, settings, null))
                .getMessage().contains("already exists"));
        // Editing the saved file on disk makes the first draft stale, and saving it again is
        // refused instead of overwriting the file.
        Files.writeString(saved, Files.readString(saved).replace("<resolution>24", "<resolution>16"));
        assertTrue(assertThrows(Exception.class, () -> service.save(first, settings, null))
                .getMessage().contains("changed outside"));
    }

    @Test
    void addsAStereoSong() throws Exception {
        var settings = settings(dir, false, true, true);
        Path folder = Files.createDirectories(ProjectLibraryLayout.stereoSongsPath(settings));
        Path wav = wav(dir.resolve("audio/Mix.wav"), 2, 3);
        var node = new LibraryNode("Stereo Songs", folder, LibraryNode.Kind.CATEGORY, null,
                ProjectLibraryLayout.Category.STEREO_SONGS, null, null, null, List.of());
        // create takes the category node, the WAV and the song name, and saves a stereo project
        // with a single track.
        Path saved = StereoSongService.create(node, settings, wav, "Mix");
        var project = uToolSongProject.loadMetadata(saved.toString(), settings.projectLibrary().toString());
        assertEquals("stereo", project.getSongType());
        assertEquals(1, project.getTracks().size());
        assertEquals(3.0, project.getDurationSeconds(), 1e-9);
    }

    @Test
    void importsAndUpdatesSongsFromFolders() throws Exception {
        var settings = settings(dir, true, true, true);
        Path folder = songs(settings);
        Path source = dir.resolve("batch");
        // Batch file names start with 1-based output channels: 01_Kick is channel 1, and
        // 03_04_Keys is a stereo file on channels 3 and 4.
        wav(source.resolve("Alpha/01_Kick.wav"), 1, 1);
        wav(source.resolve("Alpha/03_04_Keys.wav"), 2, 1);
        Path midi = logicMidi(source.resolve("Alpha/alpha.mid"));
        wav(source.resolve("Beta/01_Bass.wav"), 1, 1);
        // Beta already has a project, with a panned track and a marker, to check what an update
        // keeps.
        var old = new uToolSongProject(null, folder.resolve("Beta.songprj").toString(), "");
        var track = old.newTrack();
        track.pan = -0.5;
        old.addTrack(track);
        old.setMarkers(List.of(0.5));
        old.save();
        var batch = new BatchSongImport(settings);
        // The final option, -6, is the level written to the tracks; the error test passes null
        // there instead.
        var options = new BatchSongImport.Options(SupportedDevice.UTRACK24, folder, 48000, 24, true, -6);

        var songs = batch.scan(source, options);
        assertEquals(List.of("Alpha", "Beta"), songs.stream().map(BatchSongImport.Song::name).toList());
        var alpha = songs.get(0);
        assertNull(alpha.existing());
        // The track counts follow the channels named in the files: one for Kick and two for Keys.
        assertEquals(List.of(1, 2), alpha.tracks().stream().map(BatchSongImport.Track::count).toList());
        assertEquals(2.0, alpha.duration(), 1e-9);
        assertEquals(folder.resolve("Beta.songprj"), songs.get(1).existing());
        for (var song : songs) {
            batch.save(song, options);
        }

        var saved = uToolSongProject.loadMetadata(folder.resolve("Alpha.songprj").toString(), "");
        // Stored channels are 0-based: 01 becomes 0, and 03_04 becomes 2 and 3, with the stereo
        // file's two tracks taking audio track indexes 0 and 1.
        assertEquals(List.of(0, 2, 3), saved.getTracks().stream().map(t -> t.channel).toList());
        assertEquals(List.of(0, 0, 1), saved.getTracks().stream().map(t -> t.audioFileTrackIndex).toList());
        assertEquals(midi.toString(), saved.getMidiFileName());
        assertFalse(LogicMidi.inspect(midi.toString(), 48000, settings).needsCorrection());
        var updated = uToolSongProject.loadMetadata(folder.resolve("Beta.songprj").toString(), "");
        // The update keeps Beta's pan and markers and sets the level from the options.
        assertEquals(-0.5, updated.getTracks().getFirst().pan);
        assertEquals(-6.0, updated.getTracks().getFirst().level);
        assertEquals(List.of(0.5), updated.getMarkers());
    }

    @Test
    void reportsBadlyNamedOrSizedWavsPerSong() throws Exception {
        var settings = settings(dir, false, true, true);
        Path source = dir.resolve("batch");
        // Each folder breaks one rule: A has no channel number, B names channels that are not
        // adjacent, C names two channels for a mono file, D uses channel 9, and E puts two files
        // on channel 1.
        wav(source.resolve("A/Kick.wav"), 1, 1);
        wav(source.resolve("B/01_03_Keys.wav"), 2, 1);
        wav(source.resolve("C/01_02_Keys.wav"), 1, 1);
        wav(source.resolve("D/09_Kick.wav"), 1, 1);
        wav(source.resolve("E/01_Kick.wav"), 1, 1);
        wav(source.resolve("E/01_Snare.wav"), 1, 1);
        var options = new BatchSongImport.Options(SupportedDevice.UTRACK24, songs(settings), 96000, 24, true, null);
        // Errors are reported per song, in folder-name order from A to E, so each index matches
        // one folder.
        var errors = new BatchSongImport(settings).scan(source, options).stream().map(BatchSongImport.Song::error).toList();
        assertTrue(errors.get(0).contains("name it by output channel"));
        assertTrue(errors.get(1).contains("two consecutive channels"));
        assertTrue(errors.get(2).contains("the file has 1"));
        // With these options, channel numbers must run from 1 to 8, so 09 is refused.
        assertTrue(errors.get(3).contains("from 1 to 8"));
        assertTrue(errors.get(4).contains("channel 1 is taken"));
    }
}
