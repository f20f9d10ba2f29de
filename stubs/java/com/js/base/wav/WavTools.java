// Stands for com.js.base.wav.WavTools of the maker's base library, which cannot be had: WAV format
// conversion. Rate conversion is done by the program's own resampler, found as a service.
package com.js.base.wav;

import java.io.File;
import java.io.IOException;
import java.util.ServiceLoader;
import java.util.function.DoubleConsumer;

/** Converts a WAV file to another sample rate and bit depth. */
public class WavTools {
    private static final int BLOCK_FRAMES = 4096;

    /** A sample-rate converter that writes {@code output} at the given rate and bit depth. */
    public interface ExportResampler {
        void convert(File input, File output, long sampleRate, int validBits, DoubleConsumer progress)
                throws IOException, WavFileException;
    }

    private WavTools() {
    }

    public static void convert(File input, File output, int sampleRate, int validBits)
            throws IOException, WavFileException {
        convertForExport(input, output, sampleRate, validBits, ignored -> {});
    }

    /**
     * Writes {@code input} to {@code output} at the given rate and bit depth. A rate change goes
     * through the {@link ExportResampler} registered under META-INF/services; a bit-depth change
     * alone is a plain re-quantisation.
     */
    public static void convertForExport(File input, File output, int sampleRate, int validBits,
                                        DoubleConsumer progress) throws IOException, WavFileException {
        long sourceRate;
        try (WavFile source = WavFile.openWavFile(input)) {
            sourceRate = source.getSampleRate();
            if (sourceRate == sampleRate) {
                copy(source, output, validBits, progress);
                return;
            }
        }
        ExportResampler resampler = ServiceLoader.load(ExportResampler.class, WavTools.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IOException("No WAV resampler is available for "
                        + sourceRate + " Hz to " + sampleRate + " Hz"));
        resampler.convert(input, output, sampleRate, validBits, progress);
    }

    private static void copy(WavFile source, File output, int validBits, DoubleConsumer progress)
            throws IOException, WavFileException {
        int channels = source.getNumChannels();
        long frames = source.getNumFrames();
        double[][] block = new double[channels][BLOCK_FRAMES];
        try (WavFile target = WavFile.newWavFile(output, channels, frames, validBits, source.getSampleRate())) {
            long written = 0;
            int count;
            while ((count = source.readFrames(block, BLOCK_FRAMES)) > 0) {
                target.writeFrames(block, count);
                written += count;
                progress.accept((double) written / frames);
            }
        }
    }
}
