package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.wav.WavFile;

import java.nio.file.Files;
import java.nio.file.Path;

/** Test data made in the test: WAVs, a MIDI file and projects. */
final class Fixtures {
    private Fixtures() {
    }

    /** A WAV whose sample n of channel c is {@code seed + 7 * n + 1000 * c} (wrapped to the bit depth). */
    static Path wav(Path file, int channels, int rate, int bits, int frames, int seed) throws Exception {
        Files.createDirectories(file.getParent());
        int[] samples = new int[channels * frames];
        for (int n = 0; n < frames; n++) {
            for (int c = 0; c < channels; c++) samples[n * channels + c] = sample(n, c, seed, bits);
        }
        try (WavFile wav = WavFile.newWavFile(file.toFile(), channels, frames, bits, rate)) {
            wav.writeFrames(samples, frames);
        }
        return file;
    }

    static int sample(int n, int c, int seed, int bits) {
        int range = 1 << (bits - 1);
        return Math.floorMod(seed + 7 * n + 1000 * c + range, 2 * range) - range;
    }

    /** One-track SMF: 480 ppq, note on at 0, end at tick 480 (0.5 s at 120 bpm). */
    static Path midi(Path file) throws Exception {
        byte[] track = {0x00, (byte) 0x90, 0x3C, 0x40, (byte) 0x83, 0x60, (byte) 0x80, 0x3C, 0x00,
                0x00, (byte) 0xFF, 0x2F, 0x00};
        var bytes = new java.io.ByteArrayOutputStream();
        bytes.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0,
                'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length});
        bytes.writeBytes(track);
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes.toByteArray());
    }

    static void map(Path projects, Path audio) {
        MapShortNames.getInstance().addShortName("{$ProjectLib}", projects.toString());
        MapShortNames.getInstance().addShortName("{$AudioLib}", audio.toString());
    }

    /** A multitrack project (not saved) with one mono track per WAV, on the given channels. */
    static uToolSongProject song(Constants.DEVICE_TYPE device, Path file, String name, int rate, int bits,
                                 int[] channels, Path... wavs) throws Exception {
        var song = new uToolSongProject(device, file.toString(), file.getParent().toString());
        song.setSongName(name);
        song.setSongType("multitrack");
        song.setSamplingRate(rate);
        song.setResolution(bits);
        for (int i = 0; i < wavs.length; i++) {
            var track = song.newTrack();
            track.channel = channels[i];
            track.audioFileTrackIndex = 0;
            track.trackName = "T" + i;
            track.audioFile = new WavFile.WavInformation(wavs[i].toString());
            song.addTrack(track);
        }
        return song;
    }
}
