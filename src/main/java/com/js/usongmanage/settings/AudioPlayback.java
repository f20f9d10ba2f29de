/*
 * Describes how songs are played through Java Sound and opens matching output lines. A record
 * instance fixes the device by mixer name, the sample rate, the buffer length in frames and the
 * first output of the stereo pair; its open methods turn these into a 16-bit little-endian
 * SourceDataLine, trying fallbacks and collecting failures. Static helpers serve the settings
 * screen: outputs lists candidate devices, capabilities probes a device for channel count and
 * usable buffer sizes, and bufferLabel renders a buffer length. testTone opens a line exactly as
 * playback does and beeps on the chosen pair.
 */
package com.js.usongmanage.settings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * A blank output selects the system default mixer, and a sampleRate of 0 leaves the rate to be
 * picked when a line is opened.
 */
public record AudioPlayback(String output, int sampleRate, int bufferFrames,
                            int stereoFirstOutput) {
    public AudioPlayback(String output, int sampleRate, int bufferFrames) {
        this(output, sampleRate, bufferFrames, 1);
    }

    /**
     * Default mixer, rate chosen at open time, 2048-frame buffer, outputs 1 and 2.
     */
    public static final AudioPlayback DEFAULT = new AudioPlayback("", 0, 2048);

    public AudioPlayback {
        Objects.requireNonNull(output);
        // The pair occupies stereoFirstOutput and the next output, so 95 is the highest start that
        // still ends within output 96.
        if (stereoFirstOutput < 1 || stereoFirstOutput > 95)
            throw new IllegalArgumentException("Choose a stereo pair within outputs 1–96.");
        // 0 is allowed and means the rate is chosen per song.
        if (sampleRate != 0 && !List.of(44_100, 48_000, 88_200, 96_000).contains(sampleRate))
            throw new IllegalArgumentException("Unsupported playback sample rate.");
        if (bufferFrames < 1 || bufferFrames > 1_048_576)
            throw new IllegalArgumentException(
                    "Unsupported playback buffer size.");
    }

    public record Capabilities(int outputChannels, List<Integer> buffers) {
        public Capabilities { buffers = List.copyOf(buffers); }
        /**
         * With two channels or fewer the pair can only be outputs 1 and 2, so there is nothing to
         * choose.
         */
        public boolean hasStereoChoice() { return outputChannels > 2; }
    }

    /**
     * Keeps mixers offering at least one SourceDataLine; names are deduplicated, so two devices
     * with the same name appear once and selectedMixer later opens the first of them.
     */
    public static List<String> outputs() {
        return Arrays.stream(AudioSystem.getMixerInfo())
                .filter(info -> Arrays.stream(AudioSystem.getMixer(info).getSourceLineInfo())
                        .anyMatch(line -> SourceDataLine.class.isAssignableFrom(line.getLineClass())))
                .map(Mixer.Info::getName).distinct().sorted().toList();
    }

    /**
     * A temporary record resolves the mixer and validates the rate and saved buffer; it uses
     * output 1, so firstOutput is not validated here. Any failure, such as an unknown device or
     * unsupported rate, yields zero channels and the default buffer list.
     */
    public static Capabilities capabilities(String output, int sampleRate,
            int firstOutput, int savedBuffer) {
        try {
            Mixer mixer = new AudioPlayback(output, sampleRate, savedBuffer).selectedMixer();
            if (mixer == null) mixer = AudioSystem.getMixer(null);
            List<DataLine.Info> infos = Arrays.stream(mixer.getSourceLineInfo())
                    .filter(DataLine.Info.class::isInstance).map(DataLine.Info.class::cast)
                    .filter(info -> SourceDataLine.class.isAssignableFrom(info.getLineClass()))
                    .toList();
            return capabilities(infos, sampleRate, firstOutput, savedBuffer);
        } catch (LineUnavailableException | IllegalArgumentException | SecurityException ignored) {
            return new Capabilities(0, bufferChoices(List.of(), 0, savedBuffer));
        }
    }

    /**
     * The channel count is the largest among formats at the requested rate, or at any rate when it
     * is 0, ignoring counts outside 1 to 96, and 0 if none qualify. The probe is stereo for pair 1
     * and uses every channel for later pairs, mirroring open, which tries the widest layout first.
     * Example: 2 and 8 channels at 48 kHz with firstOutput 3 give an 8-channel format of 16 bytes
     * per frame, and buffers are limited to lines accepting it.
     */
    static Capabilities capabilities(List<DataLine.Info> infos, int sampleRate,
            int firstOutput, int savedBuffer) {
        int effectiveRate = sampleRate == 0 ? 48_000 : sampleRate;
        int channels = infos.stream()
                .flatMap(info -> Arrays.stream(info.getFormats()))
                .filter(candidate -> sampleRate == 0
                        || candidate.getSampleRate() == AudioSystem.NOT_SPECIFIED
                        || candidate.getSampleRate() == effectiveRate)
                .mapToInt(AudioFormat::getChannels)
                .filter(count -> count > 0 && count <= 96)
                .max().orElse(0);
        int playbackChannels = firstOutput > 1 ? channels : 2;
        AudioFormat format = new AudioFormat(effectiveRate, 16,
                Math.max(2, playbackChannels), true, false);
        List<DataLine.Info> matching = infos.stream()
                .filter(info -> info.isFormatSupported(format)).toList();
        return new Capabilities(channels, bufferChoices(
                matching, format.getFrameSize(), savedBuffer));
    }

    /**
     * Starts from 32 to 2048 frames in steps of 32 plus 4096, 8192 and the saved value; when lines
     * and a frame size are known, each line's byte limits are added as frames and sizes no line
     * accepts are dropped, a negative limit counting as unbounded. Example: limits 1000 and 65536
     * bytes at 16 bytes per frame add 63 frames (rounded up) and 4096, while 32 frames (512 bytes)
     * and 8192 are removed. With no matching lines nothing is filtered.
     */
    private static List<Integer> bufferChoices(List<DataLine.Info> infos,
            int frameBytes, int savedBuffer) {
        TreeSet<Integer> candidates = new TreeSet<>();
        for (int value = 32; value <= 2_048; value += 32) candidates.add(value);
        candidates.addAll(List.of(4_096, 8_192, savedBuffer));
        if (frameBytes > 0 && !infos.isEmpty()) {
            for (DataLine.Info info : infos) {
                int min = info.getMinBufferSize();
                int max = info.getMaxBufferSize();
                if (min > 0) candidates.add((min + frameBytes - 1) / frameBytes);
                if (max > 0) candidates.add(max / frameBytes);
            }
            // The long product keeps a large saved value from overflowing int before the
            // comparison.
            candidates.removeIf(size -> infos.stream()
                    .noneMatch(info -> (info.getMinBufferSize() < 0
                            || (long) size * frameBytes >= info.getMinBufferSize())
                            && (info.getMaxBufferSize() < 0
                            || (long) size * frameBytes <= info.getMaxBufferSize())));
        }
        // Drops non-positive and oversized values, such as an invalid saved buffer or a maximum
        // smaller than one frame.
        return candidates.stream().filter(size -> size > 0 && size <= 1_048_576).toList();
    }

    /**
     * Example: 2048 frames at 48000 Hz gives "2048 samples (42.7 ms)"; the root locale keeps the
     * decimal point a dot.
     */
    public static String bufferLabel(int frames, int sampleRate) {
        return sampleRate == 0
                ? frames + " samples (duration depends on song rate)"
                : String.format(Locale.ROOT, "%d samples (%.1f ms)",
                frames, frames * 1_000d / sampleRate);
    }

    /**
     * Pair 1 opens a plain stereo line; a later pair needs a line wide enough to reach it, so pair
     * 3 asks openDirect for at least 4 outputs.
     */
    public SourceDataLine open(int preferredRate) throws LineUnavailableException {
        return stereoFirstOutput == 1
                ? open(preferredRate, selectedMixer(), List.of(2))
                : openDirect(preferredRate, stereoFirstOutput + 1);
    }

    public SourceDataLine openDirect(int preferredRate, int requiredOutputs)
            throws LineUnavailableException {
        Mixer mixer = selectedMixer();
        if (mixer == null) mixer = AudioSystem.getMixer(null);
        Stream<Integer> advertised = Arrays.stream(mixer.getSourceLineInfo())
                .filter(DataLine.Info.class::isInstance).map(DataLine.Info.class::cast)
                .filter(info -> SourceDataLine.class.isAssignableFrom(info.getLineClass()))
                .flatMap(info -> Arrays.stream(info.getFormats()))
                .map(AudioFormat::getChannels);
        // The required count is always added so at least one attempt is made, and counts run
        // widest first. Example: required 4 with advertised 2, 8 and 8 gives [8, 4].
        List<Integer> outputs = Stream.concat(advertised,
                        Stream.of(Math.max(2, requiredOutputs)))
                .filter(count -> count >= Math.max(2, requiredOutputs))
                .distinct().sorted(Comparator.reverseOrder()).toList();
        try {
            return open(preferredRate, mixer, outputs);
        } catch (LineUnavailableException cause) {
            // The rethrown message names the device and output and keeps the individual attempts
            // as its cause.
            String name = output.isEmpty() ? "The default audio output" : output;
            LineUnavailableException failure = new LineUnavailableException(name
                    + " could not open direct playback through output "
                    + requiredOutputs + ". Check the device and sample rate in Settings.");
            failure.initCause(cause);
            throw failure;
        }
    }

    /**
     * Returns null for the default output, otherwise the first mixer with exactly this name; a
     * device that has disappeared gives LineUnavailableException instead of falling back to the
     * default.
     */
    private Mixer selectedMixer() throws LineUnavailableException {
        return output.isEmpty() ? null
                : Arrays.stream(AudioSystem.getMixerInfo())
                .filter(info -> info.getName().equals(output))
                .findFirst().map(AudioSystem::getMixer)
                .orElseThrow(() -> new LineUnavailableException(
                        "Audio output unavailable: " + output));
    }

    private SourceDataLine open(int preferredRate, Mixer mixer, List<Integer> outputCounts)
            throws LineUnavailableException {
        // A fixed rate is the only rate tried; otherwise the caller's preference comes first, then
        // 48000 and 44100.
        int[] rates = sampleRate == 0 ? new int[]{preferredRate, 48_000, 44_100}
                : new int[]{sampleRate};
        LineUnavailableException failure = new LineUnavailableException(
                "The selected output does not support the requested audio format.");
        // Channel counts form the outer loop, so a wider layout at any rate wins over a narrower
        // one at the preferred rate.
        for (int channels : outputCounts) for (int rate : rates) {
            AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
            // Unsupported combinations are skipped without being recorded.
            if (mixer == null ? !AudioSystem.isLineSupported(info)
                    : !mixer.isLineSupported(info)) continue;
            try {
                SourceDataLine line = (SourceDataLine)
                        (mixer == null ? AudioSystem.getLine(info) : mixer.getLine(info));
                try {
                    // The buffer is given in bytes: 2048 frames of 16-bit stereo is 2048 × 4 =
                    // 8192 bytes.
                    line.open(format, bufferFrames * format.getFrameSize());
                    return line;
                } catch (LineUnavailableException | RuntimeException cause) {
                    // A line that fails to open is closed so the device is not held, and the error
                    // is rethrown to be recorded.
                    line.close();
                    throw cause;
                }
            } catch (LineUnavailableException | IllegalArgumentException cause) {
                // Each failed attempt is attached to the final exception, thrown only after every
                // combination has failed.
                failure.addSuppressed(cause);
            }
        }
        throw failure;
    }

    /**
     * Plays a quarter second of 440 Hz at a low level with 10 ms fades at each end, only on the
     * pair's two channels while others stay silent. Example at 48000 Hz stereo: 12000 frames of 4
     * bytes, fades of 480 frames.
     */
    public void testTone() throws LineUnavailableException {
        try (SourceDataLine line = open(48_000)) {
            double rate = line.getFormat().getSampleRate();
            int frameBytes = line.getFormat().getFrameSize();
            byte[] pcm = new byte[(int) (rate / 4) * frameBytes];
            for (int frame = 0; frame < pcm.length / frameBytes; frame++) {
                double envelope = Math.min(1, Math.min(
                        frame, pcm.length / frameBytes - frame) / (rate / 100.0));
                int sample = (int) (1_800 * envelope
                        * Math.sin(2 * Math.PI * 440 * frame / rate));
                for (int channel = 0; channel < 2; channel++) {
                    // Samples are little-endian, low byte first; pair 3 writes bytes 4 to 7 of
                    // each frame.
                    pcm[frame * frameBytes + (stereoFirstOutput - 1 + channel) * 2] =
                            (byte) sample;
                    pcm[frame * frameBytes + (stereoFirstOutput - 1 + channel) * 2 + 1] =
                            (byte) (sample >> 8);
                }
            }
            line.start();
            line.write(pcm, 0, pcm.length);
            // drain blocks until the tone has played, before try-with-resources closes the line.
            line.drain();
        }
    }
}
