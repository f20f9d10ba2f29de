package com.js.usongmanage.song;

import com.js.usongmanage.midi.MidiInspection;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

/**
 * The MIDI duration of a song and the Logic Pro export correction.
 *
 * Logic Pro leaves each track's end-of-track event well after the track's last event, so the
 * file plays longer than its content. With "Correct MIDI duration from Logic Pro exports" the
 * duration is measured up to the last event of any track instead. "Ignore channel prefix (0x20)"
 * leaves channel prefix events out of that measure, and "Ignore empty tracks" leaves out the
 * end of tracks that hold nothing but their name, channel prefix, port and end-of-track events
 * (without it such a track keeps its full length). The correction moves every end-of-track event
 * back to the measured end and drops the ignored events behind it. Durations are whole sample
 * frames at the song's rate.
 */
public final class LogicMidi {
    private static final int CHANNEL_PREFIX = 0x20;
    private static final int END_OF_TRACK = 0x2F;

    /**
     * `seconds` is the duration the song uses (the corrected one when the correction applies),
     * `originalSeconds` the file's duration as it stands.
     */
    public record Preview(double seconds, double originalSeconds, boolean needsCorrection) {
    }

    private LogicMidi() {
    }

    public static Preview inspect(String midiPath, int sampleRate, ApplicationSettings settings) throws Exception {
        Sequence sequence = MidiSystem.getSequence(new File(midiPath));
        var tempos = MidiInspection.tempos(sequence);
        double original = seconds(MidiInspection.microseconds(sequence, tempos, sequence.getTickLength()), sampleRate);
        if (!settings.fixLogicMidi()) {
            return new Preview(original, original, false);
        }
        double corrected = seconds(MidiInspection.microseconds(sequence, tempos, end(sequence, settings)), sampleRate);
        return new Preview(corrected, original, corrected != original);
    }

    /**
     * Rewrites the MIDI file with its end moved to the measured end, through a temporary file
     * beside it. Returns false when the file already ends there and nothing was written.
     */
    public static boolean correct(String midiPath, ApplicationSettings settings) throws Exception {
        Path file = Path.of(midiPath);
        int type = MidiSystem.getMidiFileFormat(file.toFile()).getType();
        Sequence sequence = MidiSystem.getSequence(file.toFile());
        long end = end(sequence, settings);
        if (end >= sequence.getTickLength()) {
            return false;
        }
        for (Track track : sequence.getTracks()) {
            // The ignored events behind the end go first, so that the end-of-track event is the
            // last one left and can be moved back.
            for (int index = track.size() - 2; index >= 0 && track.get(index).getTick() > end; index--) {
                track.remove(track.get(index));
            }
            MidiEvent last = track.get(track.size() - 1);
            if (isMeta(last, END_OF_TRACK) && last.getTick() > end) {
                last.setTick(end);
            }
        }
        Path staged = Files.createTempFile(file.toAbsolutePath().getParent(), ".usong-midi-", ".tmp");
        try {
            MidiSystem.write(sequence, type, staged.toFile());
            Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(staged);
        }
        return true;
    }

    /**
     * The tick of the last event that counts; the file's own end when nothing counts, so a file
     * of empty tracks is left as it is.
     */
    private static long end(Sequence sequence, ApplicationSettings settings) {
        long end = -1;
        for (Track track : sequence.getTracks()) {
            boolean empty = true;
            long last = -1;
            for (int index = 0; index < track.size(); index++) {
                MidiEvent event = track.get(index);
                if (isMeta(event, END_OF_TRACK)
                        || (settings.ignoreMidiChannelPrefix() && isMeta(event, CHANNEL_PREFIX))) {
                    continue;
                }
                last = Math.max(last, event.getTick());
                if (!(isMeta(event, 0x03) || isMeta(event, CHANNEL_PREFIX) || isMeta(event, 0x21))) {
                    empty = false;
                }
            }
            if (empty && !settings.ignoreEmptyMidiTracks()) {
                last = track.ticks();
            }
            if (!empty || !settings.ignoreEmptyMidiTracks()) {
                end = Math.max(end, last);
            }
        }
        return end < 0 ? sequence.getTickLength() : end;
    }

    private static boolean isMeta(MidiEvent event, int type) {
        return event.getMessage() instanceof MetaMessage meta && meta.getType() == type;
    }

    private static double seconds(long microseconds, int sampleRate) {
        return Math.round(microseconds * (double) sampleRate / 1_000_000.0) / (double) sampleRate;
    }
}
