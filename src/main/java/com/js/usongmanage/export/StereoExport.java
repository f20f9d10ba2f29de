/*
 * Plans and writes a stereo song that is exported as one WAV file. inspect checks the song against
 * the device's formats and records an Audio plan: the real source path, target frame count,
 * expected size and a snapshot of the source's attributes. write copies the source, or converts it
 * and rewrites it to exactly the planned frames, into a staging file beside the destination,
 * verifies it, rechecks that source and target are unchanged and atomically moves it into place.
 * matches lets an existing byte-identical destination be skipped.
 */
package com.js.usongmanage.export;

import com.js.base.utool.project.uToolSongExporter;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.base.wav.WavTools;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.DoubleConsumer;

final class StereoExport
{
    /**
     * bytes is the expected destination size: the source size when copied unchanged, or a 44-byte
     * header plus sample data when converted; stamp holds the source attributes taken before
     * reading, used to detect later changes.
     */
    record Audio(Path source, Path destination, long frames, int rate,
                 int bits, long bytes, boolean convert,
                 BasicFileAttributes stamp)
    {
        /**
         * Seconds at the planned rate, e.g. 441000 frames at 44100 Hz is 10.0.
         */
        double duration()
        {
            return (double) frames / rate;
        }
    }

    private StereoExport()
    {
    }

    static Audio inspect(uToolSongProject song, SupportedDevice device)
            throws Exception
    {
        Path destination = ExportPlanService.defaultSongDestination(
                song.getSongName(), true, device);
        if (song.getTracks().size() != 1 || song.getMidiFile() != null)
        {
            throw new IOException(
                    "A stereo song requires one stereo WAV source.");
        }
        int rate = song.getSamplingRate();
        // UTRACK_X32 always receives 24-bit samples, whatever the project resolution.
        int bits = device == SupportedDevice.UTRACK_X32
                ? 24 : song.getResolution();
        // 44.1 and 48 kHz are accepted for every device; 88.2 and 96 kHz only for UTRACK24.
        boolean supported = rate == 44_100 || rate == 48_000
                || (device == SupportedDevice.UTRACK24
                && (rate == 88_200 || rate == 96_000));
        if (!supported || bits != 16 && bits != 24)
        {
            throw new IOException(
                    "Use a stereo project format supported by "
                    + device.getDisplayName() + '.');
        }
        // toRealPath resolves links and fails if the file is missing, so the plan records the
        // actual source file.
        Path source = song.getTracks().getFirst()
                .audioFile.file.toPath().toRealPath();
        // Taken before the WAV is opened, so any change made during planning or export shows up in
        // write.
        BasicFileAttributes stamp = attributes(source);
        try (WavFile input = WavFile.openWavFile(source.toFile()))
        {
            if (input.getNumChannels() != 2 || input.getNumFrames() < 1)
            {
                throw new IOException("Expected a non-empty stereo WAV.");
            }
            // Conversion is needed when the source rate or bit depth differs from the plan; the
            // channel count is already fixed at two.
            boolean convert = input.getSampleRate() != rate
                    || input.getValidBits() != bits;
            // Frames scale with the rate ratio, e.g. 48000 frames at 96000 Hz planned at 44100 Hz
            // gives 22050.
            long frames = Math.max(1, Math.round(
                    (double) input.getNumFrames() * rate
                            / input.getSampleRate()));
            // e.g. 22050 frames at 24 bits is 22050 × 2 × 3 = 132300 bytes; multiplyExact throws
            // rather than wrapping on overflow.
            long data = Math.multiplyExact(frames, 2L * (bits / 8));
            // The RIFF size field is 32 bits and must hold the sample data plus the 36 header
            // bytes that follow it.
            if (data > 0xffff_ffffL - 36)
            {
                throw new IOException(
                        "Stereo song exceeds the single RIFF/WAV size limit.");
            }
            return new Audio(source, destination, frames, rate, bits,
                    convert ? 44 + data : stamp.size(), convert, stamp);
        }
    }

    static boolean matches(Audio audio, Path destination)
            throws IOException
    {
        // Only unconverted audio can match; the destination must be a regular file that is not a
        // link, of the same size, and byte-identical, since mismatch returns -1 only when no byte
        // differs.
        return !audio.convert()
                && Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
                && Files.size(destination) == audio.bytes()
                && Files.mismatch(audio.source(), destination) == -1;
    }

    static void checkDestination(Audio audio, Path target)
            throws IOException
    {
        PlaylistExportSupport.checkDestination(target, audio.destination());
        Path destination = target.resolve(audio.destination());
        // Compares paths, not file identity, so it catches the case where the resolved destination
        // is literally the real source path.
        if (audio.source().equals(destination))
        {
            throw new IOException(
                    "The stereo source is its own export destination.");
        }
    }

    /**
     * Checks only the header values of the written WAV against the plan, not its samples.
     */
    static void verify(Audio audio, Path destination) throws Exception
    {
        if (!Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS))
        {
            throw new IOException("Stereo WAV has not been exported.");
        }
        try (WavFile exported = WavFile.openWavFile(destination.toFile()))
        {
            if (exported.getNumChannels() != 2
                    || exported.getNumFrames() != audio.frames()
                    || exported.getSampleRate() != audio.rate()
                    || exported.getValidBits() != audio.bits())
            {
                throw new IOException(
                        "Stereo WAV does not match the export plan.");
            }
        }
    }

    /**
     * synchronized lets only one stereo write run at a time in this process; returns false when an
     * identical file is already in place and force is off, true after publishing.
     */
    static synchronized boolean write(
            Audio audio, ExportTargetService.Snapshot target, boolean force,
            Path cacheRoot,
            uToolSongExporter.TransferProgress progress) throws Exception
    {
        ExportTargetService.requireSame(target);
        Path targetRoot = target.root();
        checkDestination(audio, targetRoot);
        Path destination = targetRoot.resolve(audio.destination());
        if (!force && matches(audio, destination))
        {
            return false;
        }
        Files.createDirectories(destination.getParent());
        // Staging in the destination's own directory keeps the final ATOMIC_MOVE within one file
        // system.
        Path staged = Files.createTempFile(
                destination.getParent(), ".usong-stereo-", ".wav");
        try
        {
            if (audio.convert())
            {
                Files.createDirectories(cacheRoot);
                // The converter's output goes to the cache rather than the target and is always
                // deleted afterwards.
                Path converted = Files.createTempFile(
                        cacheRoot, ".usong-stereo-format-", ".wav");
                try
                {
                    String stage = "Converting WAV · "
                            + audio.source().getFileName();
                    progress.updated(stage, 0, 0);
                    // Overall progress runs from 0 to 0.55 during conversion and from 0.55 to 0.90
                    // while rewriting to the exact frame count.
                    WavTools.convertForExport(
                            audio.source().toFile(), converted.toFile(),
                            audio.rate(), audio.bits(),
                            fraction -> progress.updated(
                                    stage, fraction, 0.55 * fraction));
                    progress.updated(
                            "Writing stereo WAV", 0, 0.55);
                    writeExactFrames(
                            audio, converted, staged,
                            fraction -> progress.updated(
                                    "Writing stereo WAV", fraction,
                                    0.55 + 0.35 * fraction));
                }
                finally
                {
                    Files.deleteIfExists(converted);
                }
            }
            else
            {
                String stage = "Copying stereo WAV to target";
                // Copy progress is measured against the size recorded at inspection and capped at
                // 1.0; overall progress spans 0 to 0.90.
                long total = audio.stamp().size();
                long copied = 0;
                progress.updated(stage, 0, 0);
                try (InputStream reader = Files.newInputStream(audio.source());
                     OutputStream writer = Files.newOutputStream(staged))
                {
                    byte[] data = new byte[128 * 1024];
                    int read;
                    while ((read = reader.read(data)) != -1)
                    {
                        ExportTargetService.interrupted();
                        writer.write(data, 0, read);
                        copied += read;
                        double fraction = Math.min(1.0, (double) copied
                                / total);
                        progress.updated(stage, fraction, 0.90 * fraction);
                    }
                }
            }
            progress.updated("Verifying stereo WAV", -1, 0.93);
            verify(audio, staged);
            BasicFileAttributes current = attributes(audio.source());
            BasicFileAttributes original = audio.stamp();
            // Size, modification time and file key must all equal the inspection snapshot, or the
            // staged copy may not match the planned source.
            if (original.size() != current.size()
                    || !original.lastModifiedTime()
                    .equals(current.lastModifiedTime())
                    || !Objects.equals(original.fileKey(), current.fileKey()))
            {
                throw new IOException(
                        "The stereo WAV changed during export.");
            }
            // Target and destination are rechecked just before the move, because either may have
            // changed during the long copy.
            ExportTargetService.requireSame(target);
            checkDestination(audio, targetRoot);
            ExportTargetService.interrupted();
            progress.updated(
                    "Publishing stereo song on target", -1, 0.98);
            // REPLACE_EXISTING lets an outdated file on the target be replaced in one step.
            Files.move(staged, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        finally
        {
            // After a successful move the staged path no longer exists, so this only cleans up
            // after a failure.
            Files.deleteIfExists(staged);
        }
    }

    /**
     * Forces the output to exactly audio.frames() frames: a shortfall from the converter is filled
     * with silence and frames beyond the plan are never read.
     */
    private static void writeExactFrames(
            Audio audio, Path source, Path destination,
            DoubleConsumer progress) throws Exception
    {
        try (WavFile input = WavFile.openWavFile(source.toFile());
             WavFile output = WavFile.newWavFile(
                     destination.toFile(), 2, audio.frames(),
                     audio.bits(), audio.rate()))
        {
            int[] buffer = new int[4096 * 2];
            long remaining = audio.frames();
            while (remaining > 0)
            {
                ExportTargetService.interrupted();
                // The buffer holds 4096 interleaved stereo frames, two ints each.
                int count = (int) Math.min(buffer.length / 2, remaining);
                int read = input.readFrames(buffer, count);
                // e.g. reading 4000 of 4096 frames zeroes ints 8000 to 8191, so the missing frames
                // become silence.
                Arrays.fill(buffer, read * 2, count * 2, 0);
                if (output.writeFrames(buffer, count) != count)
                {
                    throw new IOException(
                            "Incomplete stereo WAV write.");
                }
                remaining -= count;
                progress.accept(1.0 - (double) remaining / audio.frames());
            }
        }
    }

    private static BasicFileAttributes attributes(Path file)
            throws IOException
    {
        // NOFOLLOW_LINKS reports the attributes of the path itself rather than of a link target.
        return Files.readAttributes(
                file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }
}
