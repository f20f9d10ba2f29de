// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.wav.WavFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * What a song becomes on a device: the song folder's files, worked out from the project and its sources.
 *
 * <h2>Song folder</h2>
 * {@code MultiTrack/<song>/} (LP-16: {@code Recording/<song>/}) holds:
 * <ul>
 * <li>uTrack24 and uTrack-X32: one interleaved WAV, {@code <song>.wav}, with as many channels as the highest
 * output channel used plus one (unused channels silent). Past the WAV size limit (a whole file of at most
 * 0xFFFFFFFF bytes) it is split gaplessly into {@code <song>(0001).wav}, {@code <song>(0002).wav}, …</li>
 * <li>LP-16: one mono WAV per output channel, {@code <song>_NN.wav} (NN = channel + 1, two digits).</li>
 * <li>{@code <song>.mid}, a copy of the linked MIDI file, when one is linked.</li>
 * <li>{@code <song>.set}, the SET file ({@link uToolSongProject#getSetBytes}).</li>
 * </ul>
 * Every WAV has the project's rate and resolution (uTrack-X32: 24 bit) and the length of the longest source
 * (shorter sources end in silence); sources in another format are converted.
 */
public final class uToolSongExporter {
    /** The largest WAV file written; tests lower it. */
    static long maxWaveFileBytes = 0xFFFF_FFFFL;

    private uToolSongExporter() {
    }

    /** Reports export progress: the stage, its fraction (-1: indeterminate) and the whole song's fraction. */
    @FunctionalInterface
    public interface TransferProgress {
        void updated(String stage, double fraction, double overall);
    }

    /** A source file as the SET file records it. */
    public record Source(String name, int channel, int index, long size, long modified) {
    }

    /** What the SET file records about the media; passed back to {@link uToolSongProject#getSetBytes}. */
    public record SetData(int channels, int resolution, long frames, String midiName, List<String> waveNames,
                          List<Source> sources, Source midi) {
    }

    /** The song as exported. */
    public record SourceInfo(String songName, long totalSampleCount, int samplingRate, SetData setData,
                             List<String> waveNames, List<Long> waveSizes, String settingsName) {
        /** Bytes of all WAV files. */
        public long waveBytes() {
            long total = 0;
            for (long size : waveSizes) total = Math.addExact(total, size);
            return total;
        }

        /** Bytes of WAV file {@code index} (header and pad byte included). */
        public long bytesInWave(int index) {
            return waveSizes.get(index);
        }
    }

    /**
     * One WAV file of the song folder: the song's frames {@code [start, start + frames)} in {@code channels}
     * channels; {@code track} is the index in {@link Layout#tracks()} of an LP-16 mono file's track, else -1.
     */
    record Wave(String name, int channels, long start, long frames, int track) {
    }

    /** The worked-out export: the source figures plus what the writer needs. */
    record Layout(SourceInfo info, List<Wave> waves, int bits, List<String> problems,
                  List<uToolSongProject.uToolProjectTrack> tracks, List<WavFile.WavInformation> audio) {
    }

    /**
     * Sync unit {@code unit} of {@code units} stacked uTrack24 units (0 Master, 1..3 Slave n): a copy holding the
     * tracks on the unit's channels ({@code unit × 24} on, 8 at 88.2 kHz and above), renumbered from 0, whose SET
     * file names the unit's role. The unit keeps the whole song's length.
     */
    public static uToolSongProject forSyncUnit(uToolSongProject project, int unit, int units) {
        if (unit < 0 || unit >= units) throw new IllegalArgumentException("No sync unit " + unit + " of " + units);
        int stride = project.getSamplingRate() >= 88_200 ? 8 : 24;
        uToolSongProject copy = project.copy();
        copy.getTracks().clear();
        copy.lengthTracks = List.copyOf(project.lengthTracks == null ? project.getTracks() : project.lengthTracks);
        for (var track : project.getTracks()) {
            if (track.channel >= unit * stride && track.channel < (unit + 1) * stride) {
                var moved = new uToolSongProject.uToolProjectTrack(track);
                moved.channel -= unit * stride;
                copy.getTracks().add(moved);
            }
        }
        copy.syncRole = unit == 0 ? "Master" : "Slave" + unit;
        return copy;
    }

    /** Works out the export of {@code project} from its sources as they are now on disk. */
    static Layout layout(uToolSongProject project) throws IOException {
        var problems = new ArrayList<String>();
        Constants.DEVICE_TYPE device = project.getDeviceType();
        String name = project.getSongName();
        int rate = project.getSamplingRate();
        int bits = device == Constants.DEVICE_TYPE.UTRACK_X32 ? 24 : project.getResolution();
        if (device == Constants.DEVICE_TYPE.NONE) problems.add("No target device is set for the song.");
        if (name == null || name.isBlank()) problems.add("The song has no name.");
        if ("stereo".equalsIgnoreCase(project.getSongType())) problems.add("A stereo song is exported as a stereo WAV.");
        boolean highRate = rate == 88_200 || rate == 96_000;
        if (!(rate == 44_100 || rate == 48_000 || (highRate && device == Constants.DEVICE_TYPE.UTRACK24))) {
            problems.add("The sample rate " + rate + " Hz is not supported by the device.");
        }
        if (bits != 16 && bits != 24) problems.add("The resolution " + bits + " bit is not supported.");
        int limit = switch (device) {
            case LP16 -> 16;
            case UTRACK_X32 -> 32;
            default -> highRate ? 8 : 24;
        };
        var tracks = project.getTracks().stream()
                .filter(track -> track.audioFile != null && track.audioFile.file != null
                        && !track.audioFile.file.getPath().isBlank())
                .sorted(java.util.Comparator.comparingInt(track -> track.channel)).toList();
        boolean syncUnit = project.lengthTracks != null;
        if (tracks.isEmpty() && !syncUnit) problems.add("The song has no audio tracks.");
        var used = new HashSet<Integer>();
        var audio = new ArrayList<WavFile.WavInformation>();
        var sources = new ArrayList<Source>();
        for (var track : tracks) {
            if (track.channel < 0 || track.channel >= limit) {
                problems.add("Channel " + (track.channel + 1) + " is outside the device's " + limit + " channels.");
            } else if (!used.add(track.channel)) {
                problems.add("Channel " + (track.channel + 1) + " has more than one track.");
            }
            var information = new WavFile.WavInformation(track.audioFile.file.getPath());
            audio.add(information);
            if (!information.isValid || !information.isSupported) {
                problems.add("Missing or unsupported audio file: " + track.audioFile.file);
                continue;
            }
            if (track.audioFileTrackIndex >= information.channels) {
                problems.add("Channel " + (track.audioFileTrackIndex + 1) + " does not exist in " + track.audioFile.file);
            }
            boolean convert = Math.round(information.sampleRate) != rate || information.resolution != bits;
            if (convert && !project.isAudioConversionEnabled()) {
                problems.add("Audio conversion is needed for " + track.audioFile.file);
            }
            Path path = track.audioFile.file.toPath();
            sources.add(new Source(path.getFileName().toString(), track.channel, track.audioFileTrackIndex,
                    Files.size(path), Files.getLastModifiedTime(path).toMillis()));
        }
        long frames = 0;
        for (var track : syncUnit ? project.lengthTracks : tracks) {
            if (track.audioFile == null || track.audioFile.file == null || track.audioFile.file.getPath().isBlank()) {
                continue;
            }
            var information = syncUnit ? new WavFile.WavInformation(track.audioFile.file.getPath())
                    : audio.get(tracks.indexOf(track));
            if (information.isValid && information.sampleRate > 0) frames = Math.max(frames, exportFrames(information, rate));
        }
        if (frames == 0 && problems.isEmpty()) problems.add("The song's audio is empty.");

        Source midi = null;
        String midiName = "";
        var midiFile = project.getMidiFile();
        if (midiFile != null) {
            Path path = midiFile.getFile().toPath();
            if (!Files.isRegularFile(path)) {
                problems.add("The MIDI file is missing: " + path);
            } else {
                midiName = name + ".mid";
                midi = new Source(path.getFileName().toString(), -1, -1, Files.size(path),
                        Files.getLastModifiedTime(path).toMillis());
            }
        }

        var waves = new ArrayList<Wave>();
        int channels;
        if (device == Constants.DEVICE_TYPE.LP16) {
            channels = 1;
            for (int i = 0; i < tracks.size(); i++) {
                waves.add(new Wave(String.format(Locale.ROOT, "%s_%02d.wav", name, tracks.get(i).channel + 1), 1, 0,
                        frames, i));
            }
        } else {
            channels = Math.max(1, tracks.isEmpty() ? 1 : tracks.getLast().channel + 1);
            long frameBytes = (long) channels * (bits / 8);
            long maxFrames = Math.max(1, (maxWaveFileBytes - 44) / frameBytes);
            if (44 + maxFrames * frameBytes + ((maxFrames * frameBytes) & 1) > maxWaveFileBytes) maxFrames--;
            if (frames <= maxFrames) {
                waves.add(new Wave(name + ".wav", channels, 0, frames, -1));
            } else {
                int part = 1;
                for (long start = 0; start < frames; start += maxFrames) {
                    waves.add(new Wave(String.format(Locale.ROOT, "%s(%04d).wav", name, part++), channels, start,
                            Math.min(maxFrames, frames - start), -1));
                }
            }
        }
        if (device == Constants.DEVICE_TYPE.LP16 && 44 + frames * (bits / 8) + 1 > maxWaveFileBytes) {
            problems.add("A mono WAV would exceed the WAV size limit.");
        }
        var names = waves.stream().map(Wave::name).toList();
        var sizes = waves.stream().map(wave -> waveBytes(wave, bits)).toList();
        var setData = new SetData(channels, bits, frames, midiName, names, List.copyOf(sources), midi);
        var info = new SourceInfo(name, frames, rate, setData, names, sizes, name + ".set");
        return new Layout(info, List.copyOf(waves), bits, List.copyOf(problems), tracks, List.copyOf(audio));
    }

    /** The frames a source has once converted to {@code rate}. */
    static long exportFrames(WavFile.WavInformation information, int rate) {
        long sourceRate = Math.round(information.sampleRate);
        return sourceRate == rate ? information.frames
                : Math.round((double) information.frames * rate / sourceRate);
    }

    static long waveBytes(Wave wave, int bits) {
        long data = wave.frames() * wave.channels() * (bits / 8);
        return 44 + data + (data & 1);
    }
}
