/*
 * Builds a small uTrack24 project library in a temporary folder, made of songs saved through
 * uToolSongProject with silent WAV sources and optional MIDI files. Against it the tests run the
 * timing checks and repairs, duplicate, delete, folder creation and rename, audio collection and
 * relocation. Each test looks up its node by path in a freshly loaded library, acts on it, and
 * then checks the files on disk. Undoable changes are compared byte for byte with copies read
 * before the change.
 */
package com.js.usongmanage.library;

import com.js.base.Constants;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;
import com.js.usongmanage.song.LogicMidi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import static org.junit.jupiter.api.Assertions.*;

class ProjectManagementTest {
    @TempDir Path dir;

    /**
     * This seven-argument form's last argument turns on the Logic MIDI correction that the timing
     * checks can apply.
     */
    private ApplicationSettings settings(boolean fixLogicMidi) {
        return new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), dir.resolve("lib"), dir.resolve("audio"),
                dir.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(), fixLogicMidi);
    }

    /** A silent 16-bit WAV at 8 kHz. */
    private Path wav(String relative, int channels, double seconds) throws Exception {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        // 1.0 s becomes 8,000 frames, and the zero-filled array makes the audio silent.
        int frames = (int) Math.round(seconds * 8000);
        try (var wav = WavFile.newWavFile(file.toFile(), channels, frames, 16, 8000)) {
            wav.writeFrames(new int[frames * channels], frames);
        }
        return file;
    }

    /** One note ending at {@code lastTick}, the end of track at {@code endTick}; 480 ticks are 0.5 s. */
    private Path midi(String relative, long lastTick, long endTick) throws Exception {
        Path file = dir.resolve(relative);
        Files.createDirectories(file.getParent());
        // 480 ticks per quarter note, and with no tempo event MIDI's default of 120 beats per
        // minute applies. So 2,880 ticks are 3 s and 4,800 are 5 s.
        var sequence = new Sequence(Sequence.PPQ, 480);
        var track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), lastTick));
        // Meta type 0x2F is end of track, placed at endTick after the note.
        track.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), endTick));
        MidiSystem.write(sequence, 1, file.toFile());
        return file;
    }

    /** A song in uTrack24/Multitrack Songs/{folder}; source i feeds channel i from source channel {@code index}. */
    private Path song(String folder, String name, double stored, Path midi, int index, Path... sources) throws Exception {
        // An empty folder puts the song directly in the category root.
        Path file = dir.resolve("lib/uTrack24/Multitrack Songs").resolve(folder).resolve(name + ".songprj");
        Files.createDirectories(file.getParent());
        var project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, file.toString(), dir.resolve("lib").toString());
        project.setSongName(name);
        // The stored duration is set on its own, so tests can make it disagree with the audio or
        // the MIDI.
        project.setDurationSeconds(stored);
        // An empty string means the song has no MIDI file.
        project.setMidiFileName(midi == null ? "" : midi.toString());
        for (int i = 0; i < sources.length; i++) {
            var track = project.newTrack();
            track.channel = i;
            track.audioFileTrackIndex = index;
            // The relocation test passes paths that do not exist here, so they stand as missing
            // sources.
            track.audioFile = WavFile.WavInformation.reference(sources[i].toString());
            project.addTrack(track);
        }
        project.save();
        return file;
    }

    private LibraryNode node(ApplicationSettings settings, Path path) throws Exception {
        // Loads the library afresh on each call, so every lookup sees the files as they are now.
        return find(new ProjectLibraryService().load(settings), path);
    }

    /**
     * Depth-first search by path, returning null when no node has that path.
     */
    private static LibraryNode find(LibraryNode node, Path path) {
        if (node.path().equals(path)) return node;
        for (LibraryNode child : node.children()) {
            LibraryNode found = find(child, path);
            if (found != null) return found;
        }
        return null;
    }

    private static double stored(Path song) throws Exception {
        // Reads only the stored duration, with the filesystem root given as the library path.
        return uToolSongProject.loadMetadata(song.toString(), song.getRoot().toString()).getDurationSeconds();
    }

    /** Library load and MIDI timing warnings: the scan after a load marks a song whose MIDI runs past its audio; the details show why. */
    @Test void timingScanMarksMidiLongerThanAudio() throws Exception {
        var settings = settings(false);
        Path late = song("", "Late", 1.0, midi("midi/late.mid", 480, 2880), 0, wav("src/late.wav", 1, 1.0));
        song("", "Short", 1.0, midi("midi/short.mid", 480, 480), 0, wav("src/short.wav", 1, 1.0));
        song("", "Plain", 2.0, null, 0, wav("src/plain.wav", 1, 2.0));
        // The pane's scan and details tasks, run here on the test thread.
        var errors = new TimingErrorsTask(null, new ProjectLibraryService().load(settings), settings).call();
        // Only Late is flagged: its MIDI ends at 2,880 ticks, 3 s, past 1 s of audio. Short ends
        // at 480 ticks, 0.5 s, and Plain has no MIDI.
        assertEquals(Set.of(late), errors.keySet());
        var timing = new InspectTimingTask(null, node(settings, late), settings).call();
        // measured is where the MIDI ends and project is the stored 1 s. The gap makes the song
        // stale and worth reviewing, and no Logic correction applies with the setting off.
        assertEquals(3.0, timing.measured(), 1e-9);
        assertEquals(1.0, timing.project(), 1e-9);
        assertTrue(timing.stale() && timing.needsReview() && !timing.logicCorrection());
        // The scan's warning for Late is the message that midiTimingError builds from these
        // details.
        assertEquals(ProjectManagement.midiTimingError(timing), errors.get(late));
    }

    /** Update Project Timing: the measured duration is stored; undo and redo restore the exact bytes. */
    @Test void repairTimingIsUndoable() throws Exception {
        var settings = settings(false);
        Path song = song("", "Late", 1.0, midi("midi/late.mid", 480, 2880), 0, wav("src/late.wav", 1, 1.0));
        // Bytes are read before and after the repair so that undo and redo can be compared
        // exactly.
        byte[] original = Files.readAllBytes(song);
        var change = ProjectManagement.repairTiming(node(settings, song), settings);
        byte[] repaired = Files.readAllBytes(song);
        assertEquals(3.0, stored(song), 1e-9);
        // With 3 s stored, the song no longer has a timing error.
        assertTrue(ProjectManagement.midiTimingErrors(node(settings, song), settings).isEmpty());
        change.undo(settings);
        assertArrayEquals(original, Files.readAllBytes(song));
        change.redo(settings);
        assertArrayEquals(repaired, Files.readAllBytes(song));
    }

    /** Correct MIDI Timing: the Logic correction rewrites the MIDI end, which export required; undo restores it. */
    @Test void logicCorrectionRewritesMidiAndUnblocksExport() throws Exception {
        // Correction is on, and this MIDI's track runs to 4,800 ticks, 5 s, against 1 s of audio.
        var settings = settings(true);
        Path midi = midi("midi/logic.mid", 480, 4800);
        Path song = song("", "Logic", 1.0, midi, 0, wav("src/logic.wav", 1, 1.0));
        byte[] original = Files.readAllBytes(midi);
        var node = node(settings, song);
        var timing = ProjectManagement.inspectTiming(node, settings);
        // Here the mismatch is treated as a Logic correction rather than one needing review.
        assertTrue(timing.logicCorrection() && timing.stale() && !timing.needsReview());
        // Export timing is refused until the MIDI is corrected.
        assertThrows(IOException.class, () -> ProjectManagement.requireExportTiming(node.song(), song, settings));
        var change = ProjectManagement.repairTiming(node, settings);
        // The repair's first changed file is the MIDI file, not the song project.
        assertEquals(midi, change.files().getFirst().path());
        // Inspected at 48 kHz after the repair, the MIDI no longer needs correction, so export
        // timing passes on the next line.
        assertFalse(LogicMidi.inspect(midi.toString(), 48000, settings).needsCorrection());
        ProjectManagement.requireExportTiming(node.song(), song, settings);
        change.undo(settings);
        assertArrayEquals(original, Files.readAllBytes(midi));
    }

    @Test void reviewThreshold() {
        // The review threshold lies between 0.4 and 0.6 s of difference. A NaN first value counts
        // as worth reviewing, while a NaN second value does not.
        assertFalse(ProjectManagement.timingDifferenceWorthReviewing(180.0, 180.4));
        assertTrue(ProjectManagement.timingDifferenceWorthReviewing(180.0, 180.6));
        assertTrue(ProjectManagement.timingDifferenceWorthReviewing(Double.NaN, 180.0));
        assertFalse(ProjectManagement.timingDifferenceWorthReviewing(180.0, Double.NaN));
    }

    /** Duplicate under a new name, refuse a taken one, delete; undo and redo walk the files back and forth. */
    @Test void duplicateDeleteUndoRedo() throws Exception {
        var settings = settings(false);
        Path song = song("Set", "Opener", 1.0, null, 0, wav("src/a.wav", 1, 1.0));
        byte[] original = Files.readAllBytes(song);
        // duplicate writes Opener Copy.songprj beside the original and names the new file as the
        // one to select.
        var duplicate = ProjectManagement.duplicate(node(settings, song), "Opener Copy", settings);
        Path copy = song.resolveSibling("Opener Copy.songprj");
        assertEquals(copy, duplicate.select());
        assertEquals("Opener Copy", node(settings, copy).name());
        // Names compare ignoring case, so opener copy is already taken.
        assertThrows(IOException.class, () -> ProjectManagement.duplicate(node(settings, song), "opener copy", settings));
        var delete = ProjectManagement.delete(node(settings, song), settings);
        assertFalse(Files.exists(song));
        // Changes are undone newest first, the delete and then the duplicate, and redo repeats
        // them in their original order.
        delete.undo(settings);
        assertArrayEquals(original, Files.readAllBytes(song));
        duplicate.undo(settings);
        assertFalse(Files.exists(copy));
        duplicate.redo(settings);
        delete.redo(settings);
        assertTrue(Files.exists(copy) && !Files.exists(song));
    }

    /** New folders are numbered in the selected folder (a song's go to its category root); rename keeps Windows rules. */
    @Test void newFolderAndRename() throws Exception {
        var settings = settings(false);
        Path song = song("Set", "Song", 1.0, null, 0, wav("src/s.wav", 1, 1.0));
        Path category = dir.resolve("lib/uTrack24/Multitrack Songs");
        var folders = new LibraryFolderService();
        // A song's new folders go to its category root, not to the Set folder that holds it.
        assertEquals(category, folders.targetDirectory(node(settings, song), settings));
        Path first = folders.create(node(settings, category.resolve("Set")), settings);
        assertEquals(category.resolve("Set/New Folder"), first);
        // A taken name gets the next number, New Folder 2.
        assertEquals(category.resolve("Set/New Folder 2"), folders.create(node(settings, category.resolve("Set")), settings));
        // Rename refuses a colon, a reserved device name such as con even with an extension, and a
        // name already used in another case.
        assertThrows(IOException.class, () -> folders.rename(first, "a:b"));
        assertThrows(IOException.class, () -> folders.rename(first, "con.txt"));
        assertThrows(java.nio.file.FileAlreadyExistsException.class, () -> folders.rename(first, "new folder 2"));
        Path renamed = folders.rename(first, "Ballads");
        // A change of case alone is allowed and gives the folder the new spelling.
        assertEquals(category.resolve("Set/ballads"), folders.rename(renamed, "ballads"));
        assertTrue(Files.isDirectory(category.resolve("Set/ballads")) && !Files.exists(first));
    }

    /** Copy Sources: outside sources are copied into the Audio File Library and relinked; undo removes the copies. */
    @Test void collectAudioCopiesAndRelinks() throws Exception {
        var settings = settings(false);
        Path outside = wav("elsewhere/kick.wav", 1, 1.0);
        Path inside = wav("audio/Band/snare.wav", 1, 1.0);
        Path song = song("", "Opener", 1.0, null, 0, outside, inside);
        byte[] original = Files.readAllBytes(song);
        // Run on the category root that holds the song. The outside source is copied into a folder
        // named after the song, and the source already in the Audio File Library keeps its link.
        var change = ProjectManagement.collectAudio(node(settings, song.getParent()), settings);
        Path copy = dir.resolve("audio/Opener/kick.wav");
        assertArrayEquals(Files.readAllBytes(outside), Files.readAllBytes(copy));
        var tracks = node(settings, song).song().getTracks();
        assertEquals(copy.toFile(), tracks.get(0).audioFile.file);
        assertEquals(inside.toFile(), tracks.get(1).audioFile.file);
        // Run again on the song, nothing is left to copy.
        assertTrue(ProjectManagement.collectAudio(node(settings, song), settings).files().isEmpty());
        change.undo(settings);
        assertFalse(Files.exists(copy));
        assertArrayEquals(original, Files.readAllBytes(song));
        change.redo(settings);
        assertTrue(Files.exists(copy));
    }

    /**
     * Relocate: a name matches ignoring case, only as a WAV with the channels the track uses, the closest
     * folder wins; a missing or tied file is a problem and stops the plan.
     */
    @Test void relocationMatchingRules() throws Exception {
        var settings = settings(false);
        // None of the old paths exist, so every source starts out missing.
        Path a = song("ok", "A", 1.0, null, 0, dir.resolve("old/Band/a.wav"));
        song("ok", "B", 1.0, null, 1, dir.resolve("old/b.wav"));
        song("bad", "C", 1.0, null, 0, dir.resolve("old/c.wav"), dir.resolve("old/t.wav"));
        wav("found/Other/A.WAV", 1, 1.0);
        Path band = wav("found/Band/A.wav", 1, 1.0);
        wav("found/b.wav", 1, 1.0);
        Path stereo = wav("found/x/b.wav", 2, 1.0);
        wav("found/1/t.wav", 1, 1.0);
        // t.wav is found twice, in folders equally close, which is a tie.
        wav("found/2/t.wav", 1, 1.0);
        Path songs = dir.resolve("lib/uTrack24/Multitrack Songs");

        var bad = ProjectManagement.planRelocation(node(settings, songs.resolve("bad")), dir.resolve("found"), settings);
        // Both C sources are missing: c.wav has no candidate and t.wav is tied, giving two
        // problems that block applying.
        assertEquals(2, bad.missing());
        assertEquals(2, bad.problems().size());
        assertFalse(bad.canApply());

        LibraryNode ok = node(settings, songs.resolve("ok"));
        assertEquals(2, ProjectManagement.missingAudio(ok, settings));
        var plan = ProjectManagement.planRelocation(ok, dir.resolve("found"), settings);
        assertTrue(plan.canApply());
        // Band/A.wav wins over Other/A.WAV because its folder matches the old Band folder.
        assertEquals(band, plan.relinks().get(dir.resolve("old/Band/a.wav")));
        // B reads source channel 1, so the mono found/b.wav is skipped for the stereo
        // found/x/b.wav.
        assertEquals(stereo, plan.relinks().get(dir.resolve("old/b.wav")));
        byte[] original = Files.readAllBytes(a);
        var change = ProjectManagement.applyRelocation(plan, settings);
        // After applying, both ok songs find their audio, and undo puts back the original bytes of
        // A.
        assertEquals(0, ProjectManagement.missingAudio(node(settings, songs.resolve("ok")), settings));
        change.undo(settings);
        assertArrayEquals(original, Files.readAllBytes(a));
    }
}
