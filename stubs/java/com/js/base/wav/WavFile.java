// Stands for com.js.base.wav.WavFile of the maker's base library, which cannot be had: reading and
// writing integer PCM WAV files, written from what the program calls.
package com.js.base.wav;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * One WAV file opened either for reading or for writing. Samples are integer PCM; ints are the raw
 * signed sample values and doubles are normalised to ±1. A new file gets the canonical 44-byte
 * header for the frame count given up front and a pad byte after odd data.
 */
public class WavFile implements AutoCloseable {
    private static final int FORMAT_PCM = 1;
    private static final int FORMAT_EXTENSIBLE = 0xFFFE;
    private static final int BLOCK_FRAMES = 4096;

    private final File file;
    private final int numChannels;
    private final long numFrames;
    private final int validBits;
    private final long sampleRate;
    private final int bytesPerSample;
    private final int shift;
    private final double scale;
    private final InputStream input;
    private final OutputStream output;
    private long position;
    private byte[] bytes = new byte[0];
    private int[] samples = new int[0];

    private WavFile(File file, int channels, long frames, int validBits, long sampleRate,
                    InputStream input, OutputStream output) {
        this.file = file;
        this.numChannels = channels;
        this.numFrames = frames;
        this.validBits = validBits;
        this.sampleRate = sampleRate;
        this.bytesPerSample = (validBits + 7) / 8;
        this.shift = bytesPerSample * 8 - validBits;
        this.scale = Math.scalb(1.0, validBits - 1);
        this.input = input;
        this.output = output;
    }

    public static WavFile openWavFile(File file) throws IOException, WavFileException {
        Header header;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            header = Header.read(raf);
        }
        if (!header.supported()) {
            throw new WavFileException("Unsupported WAV format (only integer PCM up to 32 bits): "
                    + file.getName());
        }
        FileInputStream stream = new FileInputStream(file);
        try {
            stream.getChannel().position(header.dataStart);
        } catch (IOException exception) {
            stream.close();
            throw exception;
        }
        return new WavFile(file, header.channels, header.dataBytes / header.blockAlign,
                header.validBits, header.sampleRate, new BufferedInputStream(stream, 1 << 16), null);
    }

    public static WavFile newWavFile(File file, int channels, long frames, int validBits, long sampleRate)
            throws IOException, WavFileException {
        if (channels < 1 || channels > 0xFFFF) {
            throw new WavFileException("Invalid WAV channel count: " + channels);
        }
        if (validBits < 8 || validBits > 32) {
            throw new WavFileException("Invalid WAV sample size: " + validBits + " bits");
        }
        if (sampleRate < 1 || sampleRate > 0xFFFF_FFFFL || frames < 0) {
            throw new WavFileException("Invalid WAV sample rate or length");
        }
        int blockAlign = channels * ((validBits + 7) / 8);
        long data = Math.multiplyExact(frames, blockAlign);
        if (36 + data + (data & 1) > 0xFFFF_FFFFL) {
            throw new WavFileException("Audio exceeds the RIFF/WAV size limit");
        }
        OutputStream stream = new BufferedOutputStream(new FileOutputStream(file), 1 << 16);
        byte[] header = new byte[44];
        ascii(header, 0, "RIFF");
        le32(header, 4, 36 + data + (data & 1));
        ascii(header, 8, "WAVE");
        ascii(header, 12, "fmt ");
        le32(header, 16, 16);
        le16(header, 20, FORMAT_PCM);
        le16(header, 22, channels);
        le32(header, 24, sampleRate);
        le32(header, 28, sampleRate * blockAlign);
        le16(header, 32, blockAlign);
        le16(header, 34, validBits);
        ascii(header, 36, "data");
        le32(header, 40, data);
        try {
            stream.write(header);
        } catch (IOException exception) {
            stream.close();
            throw exception;
        }
        return new WavFile(file, channels, frames, validBits, sampleRate, null, stream);
    }

    public int getNumChannels() {
        return numChannels;
    }

    public long getNumFrames() {
        return numFrames;
    }

    public long getFramesRemaining() {
        return numFrames - position;
    }

    public int getValidBits() {
        return validBits;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    /** Reads up to {@code frames} interleaved frames; returns the count read, 0 at the end. */
    public int readFrames(int[] interleaved, int frames) throws IOException, WavFileException {
        int count = readable(frames);
        for (int done = 0; done < count; ) {
            int block = Math.min(BLOCK_FRAMES, count - done);
            readBlock(block);
            System.arraycopy(samples, 0, interleaved, done * numChannels, block * numChannels);
            done += block;
        }
        return count;
    }

    public int readFrames(int[][] channels, int frames) throws IOException, WavFileException {
        int count = readable(frames);
        for (int done = 0; done < count; ) {
            int block = Math.min(BLOCK_FRAMES, count - done);
            readBlock(block);
            for (int frame = 0, index = 0; frame < block; frame++) {
                for (int channel = 0; channel < numChannels; channel++) {
                    channels[channel][done + frame] = samples[index++];
                }
            }
            done += block;
        }
        return count;
    }

    public int readFrames(double[][] channels, int frames) throws IOException, WavFileException {
        return readFrames(channels, 0, frames);
    }

    /** Reads into {@code channels[c][offset…]}. */
    public int readFrames(double[][] channels, int offset, int frames) throws IOException, WavFileException {
        int count = readable(frames);
        for (int done = 0; done < count; ) {
            int block = Math.min(BLOCK_FRAMES, count - done);
            readBlock(block);
            for (int frame = 0, index = 0; frame < block; frame++) {
                for (int channel = 0; channel < numChannels; channel++) {
                    channels[channel][offset + done + frame] = samples[index++] / scale;
                }
            }
            done += block;
        }
        return count;
    }

    /** Writes up to {@code frames} interleaved frames, never past the declared length. */
    public int writeFrames(int[] interleaved, int frames) throws IOException, WavFileException {
        int count = writable(frames);
        for (int done = 0; done < count; ) {
            int block = Math.min(BLOCK_FRAMES, count - done);
            System.arraycopy(interleaved, done * numChannels, samples(block), 0, block * numChannels);
            writeBlock(block);
            done += block;
        }
        return count;
    }

    /** Writes doubles in ±1, rounded and clipped to the sample range. */
    public int writeFrames(double[][] channels, int frames) throws IOException, WavFileException {
        int count = writable(frames);
        double low = -scale;
        double high = scale - 1;
        for (int done = 0; done < count; ) {
            int block = Math.min(BLOCK_FRAMES, count - done);
            int[] buffer = samples(block);
            for (int frame = 0, index = 0; frame < block; frame++) {
                for (int channel = 0; channel < numChannels; channel++) {
                    buffer[index++] = (int) Math.clamp(
                            Math.rint(channels[channel][done + frame] * scale), low, high);
                }
            }
            writeBlock(block);
            done += block;
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        if (input != null) {
            input.close();
            return;
        }
        try {
            if ((numFrames * numChannels * bytesPerSample & 1) != 0) {
                output.write(0);
            }
        } finally {
            output.close();
        }
    }

    private int readable(int frames) throws WavFileException {
        if (input == null) {
            throw new WavFileException("WAV file is open for writing: " + file.getName());
        }
        return (int) Math.max(0, Math.min(frames, numFrames - position));
    }

    private int writable(int frames) throws WavFileException {
        if (output == null) {
            throw new WavFileException("WAV file is open for reading: " + file.getName());
        }
        return (int) Math.max(0, Math.min(frames, numFrames - position));
    }

    private int[] samples(int frames) {
        if (samples.length < frames * numChannels) {
            samples = new int[frames * numChannels];
        }
        return samples;
    }

    private byte[] bytes(int frames) {
        if (bytes.length < frames * numChannels * bytesPerSample) {
            bytes = new byte[frames * numChannels * bytesPerSample];
        }
        return bytes;
    }

    private void readBlock(int frames) throws IOException {
        int length = frames * numChannels * bytesPerSample;
        byte[] raw = bytes(frames);
        int[] out = samples(frames);
        if (input.readNBytes(raw, 0, length) != length) {
            throw new IOException("Unexpected end of WAV data: " + file.getName());
        }
        for (int index = 0, offset = 0; offset < length; index++, offset += bytesPerSample) {
            int value = switch (bytesPerSample) {
                case 1 -> (raw[offset] & 0xFF) - 128;
                case 2 -> (raw[offset] & 0xFF) | raw[offset + 1] << 8;
                case 3 -> (raw[offset] & 0xFF) | (raw[offset + 1] & 0xFF) << 8 | raw[offset + 2] << 16;
                default -> (raw[offset] & 0xFF) | (raw[offset + 1] & 0xFF) << 8
                        | (raw[offset + 2] & 0xFF) << 16 | raw[offset + 3] << 24;
            };
            out[index] = value >> shift;
        }
        position += frames;
    }

    private void writeBlock(int frames) throws IOException {
        int length = frames * numChannels * bytesPerSample;
        byte[] raw = bytes(frames);
        for (int index = 0, offset = 0; offset < length; index++, offset += bytesPerSample) {
            int value = samples[index] << shift;
            if (bytesPerSample == 1) {
                value += 128;
            }
            for (int b = 0; b < bytesPerSample; b++) {
                raw[offset + b] = (byte) (value >> 8 * b);
            }
        }
        output.write(raw, 0, length);
        position += frames;
    }

    private static void ascii(byte[] target, int offset, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, target, offset, 4);
    }

    private static void le16(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    private static void le32(byte[] target, int offset, long value) {
        for (int b = 0; b < 4; b++) {
            target[offset + b] = (byte) (value >> 8 * b);
        }
    }

    /** The parts of a WAV header that matter here: the format and where the data lies. */
    private record Header(int format, int channels, long sampleRate, int blockAlign, int validBits,
                          long dataStart, long dataBytes) {

        boolean supported() {
            return format == FORMAT_PCM && validBits >= 1 && validBits <= 32
                    && blockAlign == channels * ((validBits + 7) / 8);
        }

        /** Walks the chunks after "WAVE" until both "fmt " and "data" are found. */
        static Header read(RandomAccessFile file) throws IOException, WavFileException {
            long length = file.length();
            byte[] chunk = new byte[8];
            if (length < 12) {
                throw new WavFileException("Not a RIFF/WAVE file");
            }
            byte[] riff = new byte[12];
            file.readFully(riff);
            if (!is(riff, 0, "RIFF") || !is(riff, 8, "WAVE")) {
                throw new WavFileException("Not a RIFF/WAVE file");
            }
            byte[] fmt = null;
            long dataStart = -1;
            long dataBytes = 0;
            long position = 12;
            while (position + 8 <= length && (fmt == null || dataStart < 0)) {
                file.seek(position);
                file.readFully(chunk);
                long size = u32(chunk, 4);
                long body = position + 8;
                if (is(chunk, 0, "fmt ")) {
                    if (size < 16 || body + size > length) {
                        throw new WavFileException("Invalid WAV fmt chunk");
                    }
                    fmt = new byte[(int) Math.min(size, 40)];
                    file.readFully(fmt);
                } else if (is(chunk, 0, "data")) {
                    dataStart = body;
                    // A recorder that stopped early may leave a size larger than the file.
                    dataBytes = Math.min(size, length - body);
                }
                long end = body + size;
                // Odd-sized chunks are padded, except a data chunk written directly before its
                // cue chunk.
                if ((size & 1) != 0 && end < length) {
                    boolean cueFollows = false;
                    if (is(chunk, 0, "data") && length - end >= 8) {
                        byte[] next = new byte[4];
                        file.seek(end);
                        file.readFully(next);
                        cueFollows = is(next, 0, "cue ");
                    }
                    end += cueFollows ? 0 : 1;
                }
                position = end;
            }
            if (fmt == null || dataStart < 0) {
                throw new WavFileException("WAV has no " + (fmt == null ? "fmt" : "data") + " chunk");
            }
            int format = u16(fmt, 0);
            int channels = u16(fmt, 2);
            int bits = u16(fmt, 14);
            if (format == FORMAT_EXTENSIBLE && fmt.length >= 40) {
                // The sub-format GUID starts with the plain format code; valid bits may be fewer
                // than the container holds.
                format = u16(fmt, 24);
                bits = u16(fmt, 18) == 0 ? bits : u16(fmt, 18);
            }
            if (channels < 1 || u32(fmt, 4) < 1 || u16(fmt, 12) < 1) {
                throw new WavFileException("Invalid WAV fmt chunk");
            }
            return new Header(format, channels, u32(fmt, 4), u16(fmt, 12), bits, dataStart, dataBytes);
        }

        private static boolean is(byte[] source, int offset, String id) {
            return new String(source, offset, 4, StandardCharsets.ISO_8859_1).equals(id);
        }

        private static int u16(byte[] source, int offset) {
            return (source[offset] & 0xFF) | (source[offset + 1] & 0xFF) << 8;
        }

        private static long u32(byte[] source, int offset) {
            return u16(source, offset) | (long) u16(source, offset + 2) << 16;
        }
    }

    /** A WAV file's format as read from its header; an unreadable file is not valid. */
    public static class WavInformation {
        public File file;
        public boolean isValid;
        public boolean isSupported;
        public int channels;
        public long frames;
        public float sampleRate;
        public int resolution;
        public double durationInSeconds;

        private WavInformation() {
        }

        /** Reads the header; a missing file or one that is not a WAV gives {@code isValid == false}. */
        public WavInformation(String path) throws IOException {
            file = new File(path);
            Header header;
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                header = Header.read(raf);
            } catch (FileNotFoundException | WavFileException exception) {
                return;
            }
            isValid = true;
            isSupported = header.supported();
            channels = header.channels;
            frames = header.dataBytes / header.blockAlign;
            sampleRate = header.sampleRate;
            resolution = header.validBits;
            durationInSeconds = (double) frames / header.sampleRate;
        }

        /** Names a file that is not written yet, for a project that refers to it. */
        public static WavInformation reference(String path) {
            WavInformation information = new WavInformation();
            information.file = new File(path);
            return information;
        }

        /** The file's modification time in milliseconds, 0 when it does not exist. */
        public long getFileTimeStamp() {
            return file.lastModified();
        }
    }
}
