/*
 * Exercises the WAV reader and writer at 16 and 24 bits: integer and double round trips, the fixed
 * frame count a new file is created with, the pad byte after odd-sized data, skipping of unrelated
 * chunks, the WavInformation header summary and rejection of non-WAV input. The last test passes a
 * file through WavTools.convert, changing only the bit depth.
 */
package com.js.base.wav;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WavFileTest {
    @TempDir Path dir;

    @Test void sixteenBitStereoRoundTripKeepsSamplesAndCanonicalSize() throws Exception {
        File file = dir.resolve("stereo16.wav").toFile();
        // Three interleaved stereo frames that include both 16-bit extremes.
        int[] written = {0, -1, 32767, -32768, 1234, -4321};
        try (WavFile wav = WavFile.newWavFile(file, 2, 3, 16, 44_100)) {
            assertEquals(3, wav.writeFrames(written, 3));
            // The file was created for 3 frames, so once they are written any further write
            // returns 0.
            assertEquals(0, wav.writeFrames(written, 1), "never past the declared length");
        }
        // A 44-byte header plus 3 frames × 2 channels × 2 bytes = 12 data bytes.
        assertEquals(44 + 12, file.length());
        try (WavFile wav = WavFile.openWavFile(file)) {
            assertEquals(2, wav.getNumChannels());
            assertEquals(44_100, wav.getSampleRate());
            assertEquals(16, wav.getValidBits());
            int[] read = new int[6];
            // Five frames are requested but only 3 exist, so the count returned is 3.
            assertEquals(3, wav.readFrames(read, 5));
            assertArrayEquals(written, read);
            assertEquals(0, wav.readFrames(read, 1));
        }
    }

    @Test void twentyFourBitRoundTripWithDoublesClipsAndPadsOddData() throws Exception {
        File file = dir.resolve("mono24.wav").toFile();
        try (WavFile wav = WavFile.newWavFile(file, 1, 3, 24, 48_000)) {
            // 1.5 lies outside the -1.0 to 1.0 range and is expected to be clipped.
            assertEquals(3, wav.writeFrames(new double[][] {{1.5, -1.0, 0.5}}, 3));
        }
        // 3 mono frames × 3 bytes = 9 data bytes; the odd count needs one pad byte.
        assertEquals(44 + 9 + 1, file.length(), "pad byte after odd data");
        try (WavFile wav = WavFile.openWavFile(file)) {
            int[][] read = new int[1][3];
            assertEquals(3, wav.readFrames(read, 3));
            // 1.5 clips to 8,388,607 (2^23 − 1), -1.0 gives -8,388,608 and 0.5 gives 4,194,304 =
            // 0.5 × 2^23.
            assertArrayEquals(new int[] {8_388_607, -8_388_608, 4_194_304}, read[0]);
        }
        try (WavFile wav = WavFile.openWavFile(file)) {
            double[][] read = new double[1][4];
            // Offset 1 and count 2 fill only indices 1 and 2, so both ends stay 0. A double is the
            // sample divided by 8,388,608, so the clipped maximum reads as just under 1.0.
            assertEquals(2, wav.readFrames(read, 1, 2));
            assertArrayEquals(new double[] {0, 8_388_607 / 8_388_608.0, -1.0, 0}, read[0]);
            // 3 frames minus the 2 just read leaves 1.
            assertEquals(1, wav.getFramesRemaining());
        }
    }

    @Test void readerSkipsOtherChunksAndOddDataBeforeCue() throws Exception {
        File plain = dir.resolve("plain.wav").toFile();
        try (WavFile wav = WavFile.newWavFile(plain, 1, 3, 24, 48_000)) {
            wav.writeFrames(new int[] {1, -2, 3}, 3);
        }
        byte[] bytes = Files.readAllBytes(plain.toPath());
        // Recorder layout: fmt, an odd LIST chunk with its pad byte, odd data, then cue without a pad.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first 36 bytes are the 12-byte RIFF header and the 24-byte fmt chunk.
        out.write(bytes, 0, 36);
        // A LIST chunk declares 5 bytes ("INFOx"), and the zero after them pads it so the data
        // chunk starts at an even offset.
        out.write(chunk("LIST", 5));
        out.write(new byte[] {'I', 'N', 'F', 'O', 'x', 0});
        // The data chunk header and its 9 bytes, leaving out the writer's pad byte, so the cue
        // chunk follows at an odd offset.
        out.write(bytes, 36, 8 + 9);
        out.write(chunk("cue ", 28));
        out.write(new byte[28]);
        byte[] recorded = out.toByteArray();
        // The RIFF size is the total length minus the 8-byte RIFF header, patched in little-endian
        // order. The file is small, so the two upper size bytes copied from the original stay
        // correct.
        int riff = recorded.length - 8;
        recorded[4] = (byte) riff;
        recorded[5] = (byte) (riff >> 8);
        File file = dir.resolve("cue.wav").toFile();
        Files.write(file.toPath(), recorded);

        try (WavFile wav = WavFile.openWavFile(file)) {
            int[] read = new int[3];
            assertEquals(3, wav.readFrames(read, 3));
            assertArrayEquals(new int[] {1, -2, 3}, read);
        }
        WavFile.WavInformation info = new WavFile.WavInformation(file.getPath());
        assertTrue(info.isValid && info.isSupported);
        assertEquals(3, info.frames);
        assertEquals(24, info.resolution);
        assertEquals(48_000f, info.sampleRate);
        // Duration is frames divided by the sample rate: 3 / 48,000 seconds.
        assertEquals(3 / 48_000.0, info.durationInSeconds, 1e-12);
    }

    @Test void unreadableFilesAreInvalidInformationAndRefusedByTheReader() throws Exception {
        Path text = Files.writeString(dir.resolve("text.wav"), "not a wave file");
        // Neither a text file nor a missing file throws here; both just report isValid as false.
        assertFalse(new WavFile.WavInformation(text.toString()).isValid);
        assertFalse(new WavFile.WavInformation(dir.resolve("missing.wav").toString()).isValid);
        assertThrows(WavFileException.class, () -> WavFile.openWavFile(text.toFile()));
    }

    @Test void bitDepthChangeWithoutRateChangeNeedsNoResampler() throws Exception {
        File source = dir.resolve("in.wav").toFile();
        File target = dir.resolve("out.wav").toFile();
        try (WavFile wav = WavFile.newWavFile(source, 2, 2, 24, 44_100)) {
            // The expected 16-bit values are the 24-bit ones shifted right by 8 bits: 256 → 1,
            // -256 → -1, 8,388,607 → 32,767, -8,388,608 → -32,768.
            wav.writeFrames(new int[] {256, -256, 8_388_607, -8_388_608}, 2);
        }
        WavTools.convert(source, target, 44_100, 16);
        try (WavFile wav = WavFile.openWavFile(target)) {
            assertEquals(16, wav.getValidBits());
            int[] read = new int[4];
            assertEquals(2, wav.readFrames(read, 2));
            assertArrayEquals(new int[] {1, -1, 32767, -32768}, read);
        }
    }

    /**
     * Builds an 8-byte chunk header from a 4-character id and a little-endian size. Only the low
     * byte is set, so sizes must stay below 256.
     */
    private static byte[] chunk(String id, int size) {
        byte[] header = new byte[8];
        System.arraycopy(id.getBytes(), 0, header, 0, 4);
        header[4] = (byte) size;
        return header;
    }
}
