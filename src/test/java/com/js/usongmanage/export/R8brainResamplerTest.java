/*
 * Writes half a second of 16-bit stereo sine audio at 44.1 kHz and converts it with
 * WavTools.convertForExport to 48 kHz and 24 bits. It then reads the result back to check the
 * reported progress, the new format and length, each channel's pitch by counting rising zero
 * crossings, and the peak level.
 */
package com.js.usongmanage.export;

import com.js.base.wav.WavFile;
import com.js.base.wav.WavTools;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Needs the native library that the build places at target/classes/native/. */
class R8brainResamplerTest {
    @TempDir Path dir;

    @Test void exportConversionResamplesThroughTheNativeResamplerAndKeepsPitch() throws Exception {
        File source = dir.resolve("sine.wav").toFile();
        File target = dir.resolve("converted.wav").toFile();
        // 22,050 frames at 44.1 kHz is 0.5 s. Samples are interleaved, with left at even indices
        // and right at odd ones.
        int frames = 22_050;
        int[] samples = new int[frames * 2];
        for (int i = 0; i < frames; i++) {
            samples[2 * i] = (int) Math.round(16_000 * Math.sin(2 * Math.PI * 1000 * i / 44_100.0));
            samples[2 * i + 1] = (int) Math.round(16_000 * Math.sin(2 * Math.PI * 500 * i / 44_100.0));
        }
        try (WavFile wav = WavFile.newWavFile(source, 2, frames, 16, 44_100)) {
            wav.writeFrames(samples, frames);
        }
        // A one-element array lets the progress callback store the last fraction it was given, so
        // the test can check it afterwards.
        double[] progress = {0};
        WavTools.convertForExport(source, target, 48_000, 24, fraction -> progress[0] = fraction);

        assertEquals(1.0, progress[0]);
        try (WavFile wav = WavFile.openWavFile(target)) {
            assertEquals(48_000, wav.getSampleRate());
            assertEquals(24, wav.getValidBits());
            // 22,050 × 48,000 / 44,100 = 24,000 frames, so the length in seconds is unchanged.
            assertEquals(Math.round(frames * 48_000 / 44_100.0), wav.getNumFrames());
            double[][] audio = new double[2][(int) wav.getNumFrames()];
            assertEquals(audio[0].length, wav.readFrames(audio, audio[0].length));
            // Rising zero crossings over the middle 0.4 s: 400 at 1 kHz, 200 at 500 Hz.
            assertEquals(400, crossings(audio[0], 2_400, 21_600), 1);
            assertEquals(200, crossings(audio[1], 2_400, 21_600), 1);
            double peak = 0;
            for (double sample : audio[0]) {
                peak = Math.max(peak, Math.abs(sample));
            }
            // Both sines were written at 16,000 of the 16-bit full scale of 32,768. That is about
            // 0.488 in the range of the doubles read here, so the level must survive the
            // conversion.
            assertEquals(16_000 / 32_768.0, peak, 0.01);
        }
    }

    /**
     * Counts indices after from and before to where the signal steps from below zero to zero or
     * above, which happens once per cycle of a sine.
     */
    private static int crossings(double[] samples, int from, int to) {
        int count = 0;
        for (int i = from + 1; i < to; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                count++;
            }
        }
        return count;
    }
}
