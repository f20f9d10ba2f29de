/*
 * Static helpers that build test inputs on disk: settings rooted in a temp folder, the uTrack24
 * Multitrack Songs folder and a category node for it, silent WAVs, and a two-track MIDI file
 * shaped like a Logic export. Each helper takes its path from the caller and creates missing
 * parent folders itself, so tests can name files freely under their temp folder.
 */
package com.js.usongmanage.song;

import com.js.base.wav.WavFile;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

/** Libraries, WAVs and MIDI files made in a test's temp folder. */
final class SongTestFiles {
    private SongTestFiles() {
    }

    /**
     * Enables both uTrack devices and puts the lib, audio and tmp folders under dir. The three
     * flags fill the last three constructor arguments, which SongRulesTest uses as the Logic MIDI
     * fix, ignore prefix and ignore empty tracks.
     */
    static ApplicationSettings settings(Path dir, boolean fix, boolean ignorePrefix, boolean ignoreEmpty) {
        return new ApplicationSettings(Set.of(SupportedDevice.UTRACK24, SupportedDevice.UTRACK_X32),
                dir.resolve("lib"), dir.resolve("audio"), dir.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(),
                fix, ignorePrefix, ignoreEmpty);
    }

    /**
     * Creates, and returns, the uTrack24 device folder's Multitrack Songs category directory
     * inside the settings' library.
     */
    static Path songs(ApplicationSettings settings) throws Exception {
        return Files.createDirectories(ProjectLibraryLayout.devicePath(settings, SupportedDevice.UTRACK24)
                .resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName()));
    }

    static LibraryNode category(Path folder) {
        return new LibraryNode("Multitrack Songs", folder, LibraryNode.Kind.CATEGORY, SupportedDevice.UTRACK24,
                ProjectLibraryLayout.Category.MULTITRACK_SONGS, null, null, null, List.of());
    }

    /** A silent 16-bit WAV at 8 kHz. */
    static Path wav(Path file, int channels, double seconds) throws Exception {
        Files.createDirectories(file.getParent());
        // Frames are seconds times 8000, rounded. Samples are interleaved, so a 1 s stereo file
        // writes 8000 frames from a buffer of 16000 zeros.
        int frames = (int) Math.round(seconds * 8000);
        try (var wav = WavFile.newWavFile(file.toFile(), channels, frames, 16, 8000)) {
            wav.writeFrames(new int[frames * channels], frames);
        }
        return file;
    }

    /**
     * Logic-style: a note ending at 2 s, a channel prefix at 3 s and the end of track at 6 s, and
     * an empty track (only its name) ending at 8 s; 960 ticks are 1 s at the default tempo.
     */
    static Path logicMidi(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        // At 480 ticks per quarter note and the MIDI default of 120 BPM, one second is 960 ticks.
        var sequence = new Sequence(Sequence.PPQ, 480);
        var notes = sequence.createTrack();
        notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        // 1920 ticks is 2 s, 2880 is 3 s and 5760 is 6 s.
        notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 1920));
        notes.add(new MidiEvent(new MetaMessage(0x20, new byte[] {0}, 1), 2880));
        notes.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 5760));
        var empty = sequence.createTrack();
        // Meta type 0x03 is a track name; this track's end of track at 7680 ticks is 8 s.
        empty.add(new MidiEvent(new MetaMessage(0x03, "Empty".getBytes(), 5), 0));
        empty.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), 7680));
        // Written as MIDI file type 1, so both tracks are kept separate.
        MidiSystem.write(sequence, 1, file.toFile());
        return file;
    }

    /**
     * Reads each WAV into WavFile.WavInformation, in argument order, for SongDraft.assign and
     * requiredChannels.
     */
    static List<WavFile.WavInformation> info(Path... files) throws Exception {
        var list = new java.util.ArrayList<WavFile.WavInformation>();
        for (Path file : files) {
            list.add(new WavFile.WavInformation(file.toString()));
        }
        return list;
    }
}
