/*
 * Streams a song's WAV sources to an audio line in blocks of 512 frames, applying per-channel
 * level, pan, mute and solo read from settings before every block, and reports peak meters. play
 * opens a stereo or multitrack line and builds one Input per distinct source list. It seeks each
 * Input to the start frame, then loops: the Inputs fill their buffers, each channel is mixed or
 * routed into the mix rows, and the rows are packed as two-byte little-endian samples and written.
 * Inputs are closed in finally, which also deletes their temporary resampled copies.
 */
package com.js.usongmanage.mixer;

import com.js.base.wav.WavFile;
import com.js.base.wav.WavTools;
import com.js.usongmanage.mixer.MixerDocument.Mix;
import com.js.usongmanage.settings.AudioPlayback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class MixerPlayback {

  /**
   * Frames per read and per write; each Input buffer row has this length too.
   */
  private static final int BLOCK = 512;

  enum Mode {

    STEREO("Stereo mix"),
    DIRECT("Multitrack · post-fader"),
    PRE_FADER("Multitrack · pre-fader");

    private final String label;

    Mode(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
  }

  /**
   * Peaks are absolute sample values since the previous update, indexed like song.channels;
   * seconds is the playback position.
   */
  record Meters(double[] pre, double[] post, double seconds) {}

  @FunctionalInterface
  interface MeterListener {

    void update(Meters meters);
  }

  /**
   * settings must return one Mix per entry of song.channels, in the same order. Returns early if
   * stopped while seeking.
   */
  static void play(
          MixerDocument song,
          Supplier<List<Mix>> settings,
          double startSeconds,
          AudioPlayback playback,
          Mode mode,
          BooleanSupplier stopped,
          MeterListener listener)
          throws Exception {
    song.verifyCurrent();
    var streams = new LinkedHashMap<List<Path>, Input>();
    var direct = mode != Mode.STEREO;
    // Output count is the last channel's number plus one, so a last number of 7 asks for 8
    // outputs. In direct mode, mix[channel.number()] indexes these outputs.
    var requiredOutputs = song.channels.getLast().number() + 1;
    try (var line =
                 direct
                         ? playback.openDirect(song.rate, requiredOutputs)
                         : playback.open(song.rate)) {
      var format = line.getFormat();
      // The line's rate can differ from song.rate, and each Input resamples any part whose rate
      // differs from it.
      var rate = (int) format.getSampleRate();
      for (var channel : song.channels)
        streams.computeIfAbsent(channel.sources(), key -> new Input(key, rate));
      // For example, 1.5 s at 48000 Hz gives frame 72000.
      var startFrame = Math.round(startSeconds * rate);
      for (var input : streams.values()) {
        input.skip(startFrame, stopped);
        if (stopped.getAsBoolean()) return;
      }
      var ordered = song.channels.stream().map(channel -> streams.get(channel.sources())).toList();
      var output = new byte[BLOCK * format.getFrameSize()];
      var mix = new double[direct ? format.getChannels() : 2][BLOCK];
      var pre = new double[ordered.size()];
      var post = new double[ordered.size()];
      var lastUpdate = 0L;
      line.start();
      while (!stopped.getAsBoolean()) {
        var count = 0;
        // count is the longest read. Shorter Inputs are zero-filled past their end and add
        // silence, and playback ends once every Input returns 0.
        for (var input : streams.values()) count = Math.max(count, input.read());
        if (count == 0 || stopped.getAsBoolean()) break;
        for (var samples : mix) Arrays.fill(samples, 0d);
        var live = settings.get();
        // When any channel is soloed, channelGain silences every channel that is not.
        var solo = live.stream().anyMatch(Mix::solo);
        for (var index = 0; index < ordered.size(); index++) {
          var channel = song.channels.get(index);
          var input = ordered.get(index);
          // A negative right index marks a mono channel, which feeds its left column to both
          // sides.
          if (channel.left() >= input.buffer.length
                  || channel.right() >= input.buffer.length)
            throw new IOException("Invalid audio channel index for " + channel.name());
          var left = input.buffer[channel.left()];
          var right = channel.right() < 0 ? left : input.buffer[channel.right()];
          if (direct)
            routeChannel(left, count, live.get(index), solo, mix[channel.number()], pre, post, index, mode);
          else mixChannel(left, right, count, live.get(index), solo, mix, pre, post, index);
        }
        // Cleared so outputs that no channel writes stay silent; packOutput does not clear it
        // itself.
        Arrays.fill(output, (byte) 0);
        if (direct) packOutput(mix, count, output);
        else packStereo(mix, count, format.getChannels(), playback.stereoFirstOutput(), output);
        // Only count frames are written, so the last short block is not padded.
        line.write(output, 0, count * format.getFrameSize());
        var now = System.nanoTime();
        // 50_000_000 ns is 50 ms. Peaks reset after each report, and the position adds the line's
        // frame count to startFrame.
        if (now - lastUpdate >= 50_000_000L) {
          listener.update(
                  new Meters(
                          pre.clone(),
                          post.clone(),
                          (startFrame + line.getLongFramePosition()) / (double) rate));
          Arrays.fill(pre, 0d);
          Arrays.fill(post, 0d);
          lastUpdate = now;
        }
      }
      // Let the line play out what is buffered, for at most one second.
      var drainDeadline = System.nanoTime() + 1_000_000_000L;
      // available reaching the buffer size means the line has played everything queued.
      while (!stopped.getAsBoolean()
              && line.available() < line.getBufferSize()
              && System.nanoTime() < drainDeadline) {
        Thread.sleep(10);
      }
      // flush discards whatever is still queued when stopped or after the timeout.
      line.stop();
      line.flush();
    } finally {
      // Every Input is closed; the first failure is kept and later ones are attached as
      // suppressed.
      IOException failure = null;
      for (var input : streams.values()) {
        try {
          input.close();
        } catch (IOException ex) {
          if (failure == null) failure = ex;
          else failure.addSuppressed(ex);
        }
      }
      // Close failures are dropped when playback was stopped.
      if (failure != null && !stopped.getAsBoolean()) throw failure;
    }
  }

  /**
   * Linear pan: pan 0.5 leaves left at gain*0.5 and right at gain*1, and pan -1 silences the right
   * side. pre is measured before gain and post after it.
   */
  static void mixChannel(
          double[] left,
          double[] right,
          int count,
          Mix setting,
          boolean solo,
          double[][] mix,
          double[] pre,
          double[] post,
          int index) {
    var gain = channelGain(setting, solo);
    var pan = Math.clamp(setting.pan(), -1d, 1d);
    var leftGain = gain * (1d - Math.max(0d, pan));
    var rightGain = gain * (1d + Math.min(0d, pan));
    for (var frame = 0; frame < count; frame++) {
      var l = left[frame];
      var r = right[frame];
      pre[index] = Math.max(pre[index], Math.max(Math.abs(l), Math.abs(r)));
      l *= leftGain;
      r *= rightGain;
      post[index] = Math.max(post[index], Math.max(Math.abs(l), Math.abs(r)));
      mix[0][frame] += l;
      mix[1][frame] += r;
    }
  }

  static void routeChannel(
          double[] input,
          int count,
          Mix setting,
          boolean solo,
          double[] output,
          double[] pre,
          double[] post,
          int index) {
    // Defaults to DIRECT, where output carries the faded signal.
    routeChannel(input, count, setting, solo, output, pre, post, index, Mode.DIRECT);
  }

  /**
   * Assigns into output rather than adding, and ignores pan. The post meter always shows the fader
   * gain, even in PRE_FADER mode.
   */
  static void routeChannel(
          double[] input,
          int count,
          Mix setting,
          boolean solo,
          double[] output,
          double[] pre,
          double[] post,
          int index,
          Mode mode) {
    var gain = channelGain(setting, solo);
    // Pre-fader output ignores level and pan but still honours mute and solo.
    var outputGain = mode == Mode.PRE_FADER ? channelGain(new Mix(0d, 0d, setting.mute(), setting.solo()), solo) : gain;
    for (var frame = 0; frame < count; frame++) {
      var sample = input[frame];
      pre[index] = Math.max(pre[index], Math.abs(sample));
      output[frame] = sample * outputGain;
      post[index] = Math.max(post[index], Math.abs(sample * gain));
    }
  }

  /**
   * Converts dB to linear amplitude, capped at +24 dB; -6 dB gives about 0.501. Since && binds
   * tighter than ||, solo silences only channels that are not soloed, and anything at -90 dB or
   * below is silent.
   */
  private static double channelGain(Mix setting, boolean solo) {
    return setting.mute() || solo && !setting.solo() || setting.db() <= -90d
            ? 0d
            : Math.pow(10d, Math.min(24d, setting.db()) / 20d);
  }

  /**
   * Frames hold outputs two-byte slots and firstOutput counts from 1. With 4 outputs and
   * firstOutput 3, frame 1 starts left at byte (4+3-1)*2 = 12 and right at byte 14.
   */
  static void packStereo(double[][] mix, int count, int outputs, int firstOutput, byte[] pcm) {
    Arrays.fill(pcm, (byte) 0);
    for (var frame = 0; frame < count; frame++) {
      var offset = ((frame * outputs + firstOutput - 1) * 2);
      writeSample(pcm, offset, mix[0][frame]);
      writeSample(pcm, offset + 2, mix[1][frame]);
    }
  }

  /**
   * Interleaves every row for each frame in row order, so frame n starts at byte n*rows*2.
   */
  static void packOutput(double[][] output, int count, byte[] pcm) {
    var offset = 0;
    for (var frame = 0; frame < count; frame++)
      for (var channel : output) {
        writeSample(pcm, offset, channel[frame]);
        offset += 2;
      }
  }

  static void writeSample(byte[] destination, int offset, double sample) {
    // Scales to the 16-bit range and clamps: 1.0 becomes 32767 and -0.5 becomes -16384. The low
    // byte is written first.
    var pcm = (int) Math.round(Math.clamp(sample * 32768d, -32768d, 32767d));
    destination[offset] = (byte) pcm;
    destination[offset + 1] = (byte) (pcm >> 8);
  }

  /**
   * Reads a list of WAV parts back to back as one stream. part indexes the next path to open, and
   * converted holds the temporary files that close deletes.
   */
  static final class Input implements AutoCloseable {

    private final List<Path> paths;
    private final int rate;
    private final List<Path> converted = new ArrayList<>();
    private WavFile wav;
    private int part;
    /**
     * Allocated by the first openNext with one row per channel, so it stays null until a part
     * opens.
     */
    double[][] buffer;

    Input(List<Path> paths, int rate) {
      this.paths = paths;
      this.rate = rate;
    }

    /**
     * Whole parts are skipped by closing them unread, and a partial part is read into buffer in
     * BLOCK chunks. Returns quietly if the parts run out first.
     */
    void skip(long frames, BooleanSupplier stopped) throws Exception {
      while (frames > 0 && !stopped.getAsBoolean()) {
        if (wav == null && part < paths.size()) openNext();
        if (wav == null) return;
        var remaining = wav.getFramesRemaining();
        if (frames >= remaining) {
          frames -= remaining;
          wav.close();
          wav = null;
        } else {
          var count = wav.readFrames(buffer, (int) Math.min(BLOCK, frames));
          if (count == 0) throw new IOException("Incomplete WAV audio.");
          frames -= count;
        }
      }
    }

    int read() throws Exception {
      // Clears the buffer first, so frames past the end of the last part read as zero.
      if (buffer != null) for (var samples : buffer) Arrays.fill(samples, 0d);
      var offset = 0;
      while (offset < BLOCK) {
        if (wav == null && part < paths.size()) openNext();
        if (wav == null) break;
        // Reads into buffer from offset, so one block can span a part boundary.
        var frames = wav.readFrames(buffer, offset, BLOCK - offset);
        offset += frames;
        // A zero read while frames remain means the file is truncated.
        if (frames == 0 && wav.getFramesRemaining() != 0)
          throw new IOException("Incomplete WAV audio.");
        if (wav.getFramesRemaining() == 0) {
          wav.close();
          wav = null;
        }
      }
      return offset;
    }

    /**
     * Rejects paths that are not regular files, without following links. The temp file is recorded
     * before conversion, so close deletes it even if conversion fails.
     */
    private void openNext() throws Exception {
      var source = paths.get(part++);
      if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Audio source is unavailable: " + source.getFileName());
      wav = WavFile.openWavFile(source.toFile());
      if (wav.getSampleRate() != rate) {
        wav.close();
        wav = null;
        var destination = Files.createTempFile("usongmanage-preview-", ".wav");
        converted.add(destination);
        WavTools.convert(source.toFile(), destination.toFile(), rate, 24);
        wav = WavFile.openWavFile(destination.toFile());
      }
      if (buffer == null) buffer = new double[wav.getNumChannels()][BLOCK];
      // All parts must share the first part's channel count.
      if (buffer.length != wav.getNumChannels())
        throw new IOException("Audio channel count changed between WAV parts.");
    }

    @Override
    public void close() throws IOException {
      try {
        if (wav != null) wav.close();
      } finally {
        for (var file : converted) Files.deleteIfExists(file);
      }
    }
  }
}
