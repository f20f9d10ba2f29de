/*
 * Resamples a WAV file to a new sample rate and bit depth through a bundled native r8brain
 * library, one native resampler per channel. convert loads the library once per process, creates a
 * target WAV sized to the rescaled frame count, streams the source in blocks through every
 * channel's resampler and destroys each native handle on success or failure. Progress is reported
 * as the fraction of expected output frames written.
 */
package com.js.usongmanage.export;

import com.js.base.wav.WavFile;
import com.js.base.wav.WavFileException;
import com.js.base.wav.WavTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.DoubleConsumer;

public final class R8brainResampler implements WavTools.ExportResampler
{
    private static final int BLOCK_FRAMES = 4096;
    /**
     * Set only after System.load succeeds; read and written only inside the synchronized
     * loadLibrary.
     */
    private static boolean loaded;

    public void convert(File input, File output, long sampleRate, int validBits)
            throws IOException, WavFileException
    {
        // Delegates with a progress callback that ignores every value.
        convert(input, output, sampleRate, validBits, ignored -> {});
    }

    @Override
    public void convert(File input, File output, long sampleRate, int validBits,
                        DoubleConsumer progress)
            throws IOException, WavFileException
    {
        loadLibrary();
        try (WavFile source = WavFile.openWavFile(input))
        {
            int channels = source.getNumChannels();
            long sourceFrames = source.getNumFrames();
            // Output length scales the source length by the rate ratio, e.g. 44100 frames at 44100
            // Hz resampled to 48000 Hz gives 48000; any non-empty source gives at least one frame.
            long expectedFrames = sourceFrames == 0 ? 0 : Math.max(1,
                    Math.round((double) sourceFrames * sampleRate
                            / source.getSampleRate()));
            // Blocks are capped at 4096 frames and at 262144 samples across all channels, e.g.
            // 2048 frames for 128 channels.
            int frames = Math.max(1, Math.min(
                    BLOCK_FRAMES, (1 << 18) / channels));
            long[] resamplers = new long[channels];
            try (WavFile target = WavFile.newWavFile(
                    output, channels, expectedFrames, validBits, sampleRate))
            {
                for (int channel = 0; channel < channels; channel++)
                {
                    // If create fails partway, later slots stay 0 and the finally block skips
                    // them.
                    resamplers[channel] = create(
                            source.getSampleRate(), sampleRate, frames);
                }
                double[][] inputBlock = new double[channels][frames];
                // Every channel's output buffer is sized from the first resampler's capacity,
                // which works because all resamplers are created with the same rates and block
                // length.
                double[][] outputBlock = new double[channels][
                        outputCapacity(resamplers[0])];
                long written = 0;
                // Keeps running after the source is drained until the expected frame count is
                // written, so output still held inside the resamplers is pushed out.
                while (source.getFramesRemaining() > 0 || written < expectedFrames)
                {
                    if (Thread.currentThread().isInterrupted())
                    {
                        throw new InterruptedIOException(
                                "WAV resampling interrupted");
                    }
                    int read = (int) Math.min(
                            source.getFramesRemaining(), frames);
                    // Once the source is exhausted, full blocks of silence are fed in to flush the
                    // resamplers.
                    if (read == 0)
                    {
                        for (double[] block : inputBlock)
                        {
                            Arrays.fill(block, 0);
                        }
                        read = frames;
                    }
                    else if (source.readFrames(inputBlock, read) != read)
                    {
                        throw new IOException(
                                "Incomplete WAV read during resampling");
                    }
                    // Each channel gets the same input length and must produce the same frame
                    // count, or the channels would drift apart in the interleaved output.
                    int produced = process(resamplers[0], inputBlock[0], read,
                            outputBlock[0]);
                    for (int channel = 1; channel < channels; channel++)
                    {
                        if (process(resamplers[channel],
                                inputBlock[channel], read,
                                outputBlock[channel]) != produced)
                        {
                            throw new IOException(
                                    "Resampled channels have different lengths");
                        }
                    }
                    // Output is truncated at expectedFrames, so flushed samples beyond the planned
                    // length are dropped.
                    int toWrite = (int) Math.min(
                            produced, expectedFrames - written);
                    if (target.writeFrames(outputBlock, toWrite) != toWrite)
                    {
                        throw new IOException(
                                "Incomplete WAV write during resampling");
                    }
                    written += toWrite;
                    // Skipped for an empty source, which would otherwise divide by zero.
                    if (expectedFrames > 0)
                    {
                        progress.accept((double) written / expectedFrames);
                    }
                }
            }
            finally
            {
                for (long resampler : resamplers)
                {
                    // Zero marks a handle that was never created.
                    if (resampler != 0)
                    {
                        destroy(resampler);
                    }
                }
            }
        }
    }

    private static synchronized void loadLibrary() throws IOException
    {
        if (loaded)
        {
            return;
        }
        // Platform-specific file name, e.g. libusm_resampler.so on Linux or usm_resampler.dll on
        // Windows.
        String name = System.mapLibraryName("usm_resampler");
        try (InputStream library = R8brainResampler.class
                .getResourceAsStream("/native/" + name))
        {
            if (library == null)
            {
                throw new IOException("Missing bundled r8brain library: " + name);
            }
            // The library is copied from the classpath to a temporary file because System.load
            // needs an absolute file path.
            Path temporary = Files.createTempFile("usm-resampler-", "-" + name);
            temporary.toFile().deleteOnExit();
            Files.copy(library, temporary,
                    StandardCopyOption.REPLACE_EXISTING);
            System.load(temporary.toAbsolutePath().toString());
            loaded = true;
        }
        catch (LinkageError exception)
        {
            // A linkage failure leaves loaded false, so the next call tries loading again.
            throw new IOException("Could not load the bundled r8brain library",
                    exception);
        }
    }

    /**
     * Returns the handle the other native methods take; each created handle is released with
     * destroy.
     */
    private static native long create(double sourceSampleRate,
                                      double targetSampleRate,
                                      int sourceLength) throws IOException;

    private static native int outputCapacity(long resampler);

    private static native int process(long resampler, double[] input, int frames,
                                      double[] output) throws IOException;

    private static native void destroy(long resampler);
}
