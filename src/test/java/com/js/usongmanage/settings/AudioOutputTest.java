/*
 * Plays the settings test tone and checks, from the WAV captured by the configured default output,
 * that it lasts about a quarter second and has a pitch near 440 Hz. The test is skipped when
 * ALSA_CONFIG_PATH is unset.
 */
package com.js.usongmanage.settings;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Settings test tone, played to the default output. The build points ALSA at stubs/alsa, whose
 * default output writes what is played to /tmp/usongmanage-audio.wav.
 */
class AudioOutputTest {
    @Test void theTestTonePlaysFourHundredFortyHertzOnTheDefaultOutput() throws Exception {
        Assumptions.assumeTrue(System.getenv("ALSA_CONFIG_PATH") != null, "the ALSA stand-in is configured");
        Path captured = Path.of("/tmp/usongmanage-audio.wav");
        // Deleting the file first ensures that the file read below comes from this tone.
        Files.deleteIfExists(captured);
        AudioPlayback.DEFAULT.testTone();
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(captured)).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 22, 24 and 44 are the channel count, the sample rate and the data start of the
        // standard 44-byte WAV header; the frame count assumes two bytes per sample.
        int channels = wav.getShort(22);
        int rate = wav.getInt(24);
        int frames = (wav.capacity() - 44) / (2 * channels);
        assertEquals(0.25, frames / (double) rate, 0.05);
        int crossings = 0;
        short previous = 0;
        // Counts rising zero crossings on the first channel only; e.g. 0.25 s at 440 Hz gives
        // about 110 crossings, and 110 / 0.25 = 440.
        for (int frame = 0; frame < frames; frame++) {
            short sample = wav.getShort(44 + frame * 2 * channels);
            if (previous < 0 && sample >= 0) crossings++;
            previous = sample;
        }
        assertEquals(440, crossings / (frames / (double) rate), 12);
    }
}
