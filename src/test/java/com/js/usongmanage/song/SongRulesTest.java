/*
 * Checks SongDraft's per-device limits on sample rate, bit depth and channel count, how assigning
 * WAV files fills consecutive channels, undo and redo over recorded snapshots with dirty tracking,
 * and the LogicMidi duration check and rewrite. Each test builds its WAV and MIDI files in the
 * JUnit temp folder through the SongTestFiles helpers. Drafts come from a fresh project object
 * that has no device type, so only the SupportedDevice passed in sets the rules.
 */
package com.js.usongmanage.song;

import com.js.base.Constants;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.settings.SupportedDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.js.usongmanage.song.SongTestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

/** Device rules, assignment, undo and redo, and the Logic MIDI correction. */
class SongRulesTest {
    @TempDir Path dir;

    /**
     * Wraps a project object for a fixed path under /tmp with an empty library root; the four
     * nulls leave the remaining constructor arguments unset.
     */
    private static SongDraft draft(SupportedDevice device) {
        return new SongDraft(new uToolSongProject(Constants.DEVICE_TYPE.NONE, "/tmp/x.songprj", ""), device,
                null, null, null, null);
    }

    @Test
    void ratesResolutionsAndChannelLimitsFollowTheDevice() {
        assertEquals(List.of(44100, 48000, 88200, 96000), SongDraft.rates(SupportedDevice.UTRACK24));
        assertEquals(List.of(44100, 48000), SongDraft.rates(SupportedDevice.LP_16));
        assertEquals(List.of(24), SongDraft.resolutions(SupportedDevice.UTRACK_X32));
        assertEquals(List.of(16, 24), SongDraft.resolutions(SupportedDevice.UTRACK24));
        // The static limit depends only on device and rate: 16 channels for LP_16 and 32 for
        // UTRACK_X32 at 48 kHz.
        assertEquals(16, SongDraft.channelLimit(SupportedDevice.LP_16, 48000));
        assertEquals(32, SongDraft.channelLimit(SupportedDevice.UTRACK_X32, 48000));

        var draft = draft(SupportedDevice.UTRACK24);
        // Two stacked sync units at 48 kHz give this draft 48 channels; switching to 96 kHz drops
        // its limit to 16.
        assertTrue(draft.changeSyncUnits(2));
        assertEquals(48, draft.channelLimit());
        assertTrue(draft.changeSampleRate(96000));
        assertEquals(16, draft.channelLimit());
        // LP_16 refuses a second sync unit.
        assertFalse(draft(SupportedDevice.LP_16).changeSyncUnits(2));
    }

    @Test
    void refusesChangesThatDropAssignedChannels() throws Exception {
        var mono = info(wav(dir.resolve("a.wav"), 1, 1));
        var draft = draft(SupportedDevice.UTRACK24);
        // Channel 10 is assigned, so 96 kHz is refused because that channel would fall beyond the
        // lower limit.
        draft.assign(10, mono);
        assertFalse(draft.changeSampleRate(96000));
        assertTrue(draft.changeSyncUnits(2));
        // Channel 30 only exists while two units are stacked, so going back to one unit is
        // refused.
        draft.assign(30, mono);
        assertFalse(draft.changeSyncUnits(1));
        // Clears the slot directly, leaving only channel 10 assigned.
        draft.channels[30] = null;
        // With stacked units a new per-unit count would move every assigned channel to another unit.
        assertFalse(draft.changeSampleRate(88200));
        // 44.1 kHz is accepted with two units, and the limit stays 48.
        assertTrue(draft.changeSampleRate(44100));
        assertEquals(48, draft.channelLimit());
    }

    @Test
    void assignsConsecutiveChannelsAndRefusesWhatDoesNotFit() throws Exception {
        var files = info(wav(dir.resolve("Keys.wav"), 2, 1), wav(dir.resolve("Kick.wav"), 1, 1));
        // A stereo file and a mono file need 2 + 1 = 3 channels.
        assertEquals(3, SongDraft.requiredChannels(files));
        var draft = draft(SupportedDevice.LP_16);
        // Starting at 13 on a 16-channel device fills 13, 14 and 15: both halves of the stereo
        // Keys file (track indices 0 and 1), then Kick.
        draft.assign(13, files);
        assertEquals(List.of("Keys", "Keys", "Kick"), List.of(draft.channels[13].trackName,
                draft.channels[14].trackName, draft.channels[15].trackName));
        assertEquals(List.of(0, 1, 0), List.of(draft.channels[13].audioFileTrackIndex,
                draft.channels[14].audioFileTrackIndex, draft.channels[15].audioFileTrackIndex));
        // Starting at 14 would need channel 16, past the last one (15), so the whole assignment is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> draft.assign(14, files));
    }

    @Test
    void undoesAndRedoesSnapshotsAndTracksDirtiness() throws Exception {
        var draft = draft(SupportedDevice.UTRACK24);
        // Marks the current state as saved, which is the baseline isDirty compares against.
        draft.saved(Path.of("/tmp/x.songprj"), new byte[0]);
        assertFalse(draft.isDirty());
        draft.assign(0, info(wav(dir.resolve("Kick.wav"), 1, 1)));
        // Each observeEdit records a snapshot after a change, so the two edits here give two undo
        // steps.
        draft.observeEdit();
        draft.channels[0].trackName = "Bass drum";
        draft.observeEdit();
        assertTrue(draft.isDirty());

        draft.replay(true);
        assertEquals("Kick", draft.channels[0].trackName);
        // The second undo returns to the saved state: the channel is empty, the draft is clean and
        // there is nothing left to undo.
        draft.replay(true);
        assertNull(draft.channels[0]);
        assertFalse(draft.isDirty());
        assertFalse(draft.canUndo());
        // Two redo steps reapply both edits in order.
        draft.replay(false);
        draft.replay(false);
        assertEquals("Bass drum", draft.channels[0].trackName);

        draft.replay(true);
        draft.name = "Other";
        // An edit made after an undo discards the redo history.
        draft.observeEdit();
        assertFalse(draft.canRedo());
    }

    @Test
    void correctsLogicMidiDurationAsTheSettingsSay() throws Exception {
        Path midi = logicMidi(dir.resolve("song.mid"));
        String path = midi.toString();
        // The settings arguments are fix, ignore prefix and ignore empty tracks. With the fix off,
        // both values are 8 s and no correction is flagged. Keeping the empty track (last flag
        // false) also leaves 8, since that track ends at 8 s.
        assertEquals(new LogicMidi.Preview(8, 8, false), LogicMidi.inspect(path, 48000, settings(dir, false, true, true)));
        assertEquals(new LogicMidi.Preview(8, 8, false), LogicMidi.inspect(path, 48000, settings(dir, true, true, false)));
        // Counting the channel prefix puts the content end at 3 s. Ignoring both the prefix and
        // the empty track leaves the note end at 2 s against the file's 8 s.
        assertEquals(new LogicMidi.Preview(3, 8, true), LogicMidi.inspect(path, 48000, settings(dir, true, false, true)));
        var settings = settings(dir, true, true, true);
        assertEquals(new LogicMidi.Preview(2, 8, true), LogicMidi.inspect(path, 48000, settings));

        // The rewrite shortens the file to 2 s. A second call finds nothing to change and returns
        // false.
        assertTrue(LogicMidi.correct(path, settings));
        assertEquals(new LogicMidi.Preview(2, 2, false), LogicMidi.inspect(path, 48000, settings));
        assertFalse(LogicMidi.correct(path, settings));
    }
}
