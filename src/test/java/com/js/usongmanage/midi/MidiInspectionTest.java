/*
 * Tests MIDI inspection against small MIDI files built on the fly. The `midi` helper writes a file
 * with one named track, a tempo change and one note, and both tests read that file back. `search`
 * walks the project library. It finds a song project's linked MIDI file and a loose `.mid` file by
 * track name under three match modes, and it reports an unreadable file as an error instead of a
 * match. `asText` and `midiText` turn the same file into a text listing whose times follow the
 * tempo map, and `render` filters that listing by event kind.
 */
package com.js.usongmanage.midi;

import com.js.base.Constants;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import static org.junit.jupiter.api.Assertions.*;

class MidiInspectionTest {
    @TempDir Path dir;

    /** One named track: 120 bpm until tick 960 (1 s), then 60 bpm, so the note at tick 1440 plays at 2 s. */
    private static Path midi(Path file, String trackName) throws Exception {
        // At 480 ticks per quarter note and the default 120 bpm, one quarter lasts 0.5 s, so tick
        // 960 falls at 1 s.
        var sequence = new Sequence(Sequence.PPQ, 480);
        var track = sequence.createTrack();
        byte[] name = trackName.getBytes(StandardCharsets.US_ASCII);
        // Meta type 0x03 is the standard MIDI track-name event, and the text view shows it as the
        // track title.
        track.add(new MidiEvent(new MetaMessage(0x03, name, name.length), 0));
        // Meta type 0x51 sets the tempo as three bytes of microseconds per quarter note. 0x0F4240
        // is 1,000,000 µs, or 60 bpm, so the 480 ticks from 960 to 1440 take one more second.
        track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {0x0F, 0x42, 0x40}, 3), 960));
        // Note-on on zero-based channel 9, key 37, velocity 100, placed where the tempo change
        // makes its time 2 s.
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 9, 37, 100), 1440));
        Files.createDirectories(file.getParent());
        // Written as a type 1 MIDI file, which is why the text header reads "Format 1".
        MidiSystem.write(sequence, 1, file.toFile());
        return file;
    }

    /** MIDI search: a song's linked MIDI and a loose MIDI file in the library are searched by track name; broken files are listed. */
    @Test void searchFindsTrackNamesByMode() throws Exception {
        Path lib = dir.resolve("lib");
        var settings = new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), lib, dir.resolve("audio"), dir.resolve("tmp"));
        Path song = lib.resolve("uTrack24/Multitrack Songs/Alpha.songprj");
        Files.createDirectories(song.getParent());
        var project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, song.toString(), lib.toString());
        project.setSongName("Alpha");
        project.setMidiFileName(midi(dir.resolve("midi/alpha.mid"), "Click").toString());
        project.save();
        midi(lib.resolve("uTrack24/loose.mid"), "Click Track");
        Files.writeString(lib.resolve("uTrack24/broken.mid"), "not midi");

        // "click" is in both "Click" and "Click Track", so both files match. The song's match
        // comes first, and the loose file, which has no project, comes second. The broken file is
        // counted among the errors, not among the files scanned.
        var result = MidiInspection.search(settings, "click", MidiInspection.MatchMode.CONTAINS);
        assertEquals(2, result.matches().size());
        assertEquals("Alpha", result.matches().get(0).song());
        // The project path is reported relative to the library root, not as an absolute path.
        assertEquals(Path.of("uTrack24/Multitrack Songs/Alpha.songprj"), result.matches().get(0).project());
        assertEquals("loose.mid", result.matches().get(1).song());
        assertNull(result.matches().get(1).project());
        assertEquals(2, result.filesScanned());
        assertEquals(1, result.errors().size());
        assertTrue(result.errors().getFirst().startsWith("uTrack24/broken.mid"));

        // EXACT_NAME ignores case, since "CLICK" finds "Click", but it rejects "Click Track"
        // because the whole name must match.
        var exact = MidiInspection.search(settings, "CLICK", MidiInspection.MatchMode.EXACT_NAME);
        assertEquals(java.util.List.of("Alpha"), exact.matches().stream().map(MidiInspection.Match::song).toList());
        // WHOLE_WORD finds nothing, because "trac" is only part of the word "Track".
        var word = MidiInspection.search(settings, "trac", MidiInspection.MatchMode.WHOLE_WORD);
        assertTrue(word.matches().isEmpty());
    }

    /** MIDI as text: the text view times events through tempo changes and filters by event kind. */
    @Test void textViewFollowsTempoAndFilters() throws Exception {
        Path file = midi(dir.resolve("a.mid"), "Click");
        String text = MidiInspection.asText(file);
        assertTrue(text.startsWith("Format 1  |  1 tracks  |  480 ticks per quarter note"), text);
        assertTrue(text.contains("Track 1 · Click"), text);
        // The time 00:02.000 is the tempo trace of tick 1440 shown in the helper's comment. A
        // listing that kept 120 bpm throughout would show 00:01.500 instead.
        assertTrue(text.lines().anyMatch(line -> line.contains("00:02.000") && line.contains("1440")
                && line.contains("Note on")), text);
        // Rendering with NOTES only drops the track-name and tempo meta events that the full view
        // contains.
        String notes = MidiInspection.midiText(file).render(EnumSet.of(MidiInspection.EventKind.NOTES));
        assertTrue(notes.contains("Note on"), notes);
        assertFalse(notes.contains("Track name"), notes);
        assertFalse(notes.contains("Tempo"), notes);
    }
}
