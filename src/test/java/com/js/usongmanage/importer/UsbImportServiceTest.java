/*
 * Builds small drive layouts in a temporary folder, using WAV files whose sample values encode
 * frame and channel and, where needed, recorder-style cue chunks. It imports them through
 * UsbImportService and reads the written files back to check exactly which samples landed where.
 * The tests cover a take recorded as two segments plus a stereo song and their .play playlist, a
 * mono take split at a cue and by file size, and two synchronized takes stacked into one song,
 * including the refusal when the slave is not marked as one.
 */
package com.js.usongmanage.importer;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.SyncFoldersDialog;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static com.js.base.utool.project.uToolPlaylist.START_MODE.*;
import static org.junit.jupiter.api.Assertions.*;

/** Importing recordings and synchronized takes from a folder laid out as a device drive. */
class UsbImportServiceTest {
    @TempDir Path dir;
    private final UsbImportService service = new UsbImportService();

    /**
     * Both devices are supported, and the audio and project library folders are created so that
     * the imports can write into them.
     */
    private ApplicationSettings settings() throws IOException {
        var settings = new ApplicationSettings(Set.of(SupportedDevice.UTRACK24, SupportedDevice.LP_16),
                dir.resolve("lib"), dir.resolve("audio"), dir.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(),
                false, true, true);
        Files.createDirectories(settings.audioFileLibrary());
        Files.createDirectories(settings.projectLibrary());
        return settings;
    }

    @Test
    void importsAContinuedTakeAStereoSongAndTheirPlaylistFromADrive() throws Exception {
        var settings = settings();
        Path drive = dir.resolve("drive");
        Path take = drive.resolve("MultiTrack/Take");
        // The second segment continues the sample values from 100 and carries a cue at its own
        // frame 20, which is frame 120 of the whole take.
        wav(take.resolve("Take(0001).wav"), 2, 16, 100, 0);
        wav(take.resolve("Take(0002).wav"), 2, 16, 100, 100, 20);
        Path stereo = wav(drive.resolve("Music/Song.wav"), 2, 16, 50, 0);
        Path play = Files.createDirectories(drive.resolve("#PLAYLISTS")).resolve("Set.play");
        // A device playlist with two entries, the first waiting 5 before it starts and the second
        // not waiting. It is saved as Set.play, referring to the take folder and the stereo file.
        var device = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, dir.resolve("Set.playlistprj").toString(), null);
        for (var mode : List.of(WAIT_PERIOD, NO_WAIT)) {
            var entry = new uToolPlaylist.uToolPlaylistSong();
            entry.startMode = mode;
            entry.startModeDelay = mode == WAIT_PERIOD ? 5 : 0;
            device.getSongs().add(entry);
        }
        device.saveAsPlay(play, List.of(new uToolPlaylist.PlayExportSong("Take", "MultiTrack/Take", 0.025),
                new uToolPlaylist.PlayExportSong("Song", "Music/Song.wav", 0.006)));

        // find reports the playlist, the take folder and the stereo song, in that order.
        assertEquals(List.of(play, take, stereo), service.find(drive));
        var selection = service.inspect(play, SupportedDevice.UTRACK24);
        // The options name the session S1 and split at markers with a size of 0, so only the cue
        // splits this take and it yields two parts. Cancellation is never requested and progress
        // is ignored.
        Path session = service.importSelections(List.of(selection), settings.audioFileLibrary(),
                new UsbImportService.Options("S1", new TakeImportService.Split(true, 0), true), settings,
                SupportedDevice.UTRACK24, () -> false, frames -> { });

        // The two segments are one take, split where the second segment's cue points (frame 120).
        assertEquals(samples(120, 0, 1), read(session.resolve("Take/Part1/Channel 02-Part1.wav")));
        // The right channel, source channel 1, is written as Channel 02. Part 2 holds take frames
        // 120 to 199, with values 1120 to 1199.
        assertEquals(samples(80, 120, 1), read(session.resolve("Take/Part2/Channel 02-Part2.wav")));
        // The stereo song is copied byte for byte as Stereo.wav.
        assertArrayEquals(Files.readAllBytes(stereo), Files.readAllBytes(session.resolve("Song/Stereo.wav")));
        var playlist = new uToolPlaylist(settings.projectLibrary().resolve("uTrack24/Playlists/S1/Set.playlistprj")
                .toString(), settings.projectLibrary().toString());
        assertEquals(List.of("Take-Part1", "Take-Part2", "Song"),
                playlist.getSongs().stream().map(song -> song.project.getSongName()).toList());
        // The take's wait of 5 stays on its first part only, while the second part and the song
        // start without waiting.
        assertEquals(List.of(WAIT_PERIOD, NO_WAIT, NO_WAIT),
                playlist.getSongs().stream().map(song -> song.startMode).toList());
        assertEquals(5, playlist.getSongs().getFirst().startModeDelay);
    }

    @Test
    void monoTakeKeepsTrackNumbersAndSplitsAtMarkersAndMaximumSize() throws Exception {
        var settings = settings();
        Path take = dir.resolve("lp16/Recording/Song");
        // 101 frames at 24 bits: odd data, directly followed by the cue chunk (marker at 30).
        for (String track : List.of("01", "03")) wav(take.resolve("Song_" + track + ".wav"), 1, 24, 101, 0, 30);
        // 25 frames of 3 bytes plus the 44-byte header is 119 bytes, and 26 frames would be 122,
        // so no part may exceed 25 frames. Frames 0 to 29 before the cue become 25 + 5, and the
        // remaining 71 become 25 + 25 + 21.
        long limit = 44 + 3 * 25 + 1;
        var options = new UsbImportService.Options("S2", new TakeImportService.Split(true, limit), false);
        var selection = service.inspect(take, SupportedDevice.LP_16);
        // preview reads the cue before anything is written and reports it in seconds: 30 frames at
        // 48 kHz.
        var preview = service.preview(List.of(selection), settings.audioFileLibrary(), options, settings,
                SupportedDevice.LP_16, () -> false);
        assertEquals(List.of(30 / 48000.0), preview.audio().getFirst().markers());

        Path session = service.importSelections(List.of(selection), settings.audioFileLibrary(), options, settings,
                SupportedDevice.LP_16, () -> false, frames -> { });
        var lengths = new ArrayList<Integer>();
        var joined = new ArrayList<Integer>();
        // Both source tracks are split alike and keep their numbers 01 and 03 in the output names.
        for (int part = 1; part <= 5; part++) {
            Path file = session.resolve("Song/Part" + part + "/Channel 03-Part" + part + ".wav");
            assertTrue(Files.size(file) <= limit);
            assertTrue(Files.exists(file.resolveSibling("Channel 01-Part" + part + ".wav")));
            var samples = read(file);
            lengths.add(samples.size());
            joined.addAll(samples);
        }
        assertEquals(List.of(25, 5, 25, 25, 21), lengths);
        // Joined in order, the five parts give frames 0 to 100 once each, with nothing lost or
        // repeated at the cuts.
        assertEquals(samples(101, 0, 0), joined);
    }

    @Test
    void synchronizedTakesStackTheirChannelsAndMustCarryTheirRoles() throws Exception {
        var settings = settings();
        Path master = dir.resolve("drive/MultiTrack/M");
        Path slave = dir.resolve("drive/MultiTrack/S");
        // Two 80-frame stereo takes, with .set files naming M the Master and S the Slave1.
        wav(master.resolve("M.wav"), 2, 16, 80, 0);
        wav(slave.resolve("S.wav"), 2, 16, 80, 0);
        Files.writeString(master.resolve("M.set"), "<song><sync_device>Master</sync_device></song>");
        Files.writeString(slave.resolve("S.set"), "<song><sync_device>Slave1</sync_device></song>");
        var take = new TakeImportService().inspect(master, 24);
        // STACKED mode, with the master folder listed first.
        var selection = new SyncFoldersDialog.Selection(SyncFoldersDialog.Mode.STACKED, List.of(master, slave));

        Path session = service.importSynchronized(take, selection, settings.audioFileLibrary(),
                new UsbImportService.Options("S3", TakeImportService.Split.NONE, true), settings, () -> false,
                frames -> { });
        try (Stream<Path> files = Files.list(session.resolve("M"))) {
            // The slave's two channels are placed 24 channels after the master's, as Channel 25
            // and 26.
            assertEquals(List.of("Channel 01.wav", "Channel 02.wav", "Channel 25.wav", "Channel 26.wav"),
                    files.map(file -> file.getFileName().toString()).sorted().toList());
        }
        var song = uToolSongProject.loadMetadata(settings.projectLibrary()
                .resolve("uTrack24/Multitrack Songs/S3/M.songprj").toString(), settings.projectLibrary().toString());
        // The song records two sync units and tracks on channels 0, 1, 24 and 25.
        assertEquals(2, song.getSyncUnits());
        assertEquals(List.of(0, 1, 24, 25), song.getTracks().stream().map(track -> track.channel).toList());

        // Once the slave's .set also says Master, previewSynchronized refuses the pair.
        Files.writeString(slave.resolve("S.set"), "<song><sync_device>Master</sync_device></song>");
        var refused = assertThrows(IOException.class, () -> service.previewSynchronized(take, selection,
                settings.audioFileLibrary(), new UsbImportService.Options("S4", TakeImportService.Split.NONE, true),
                settings, () -> false));
        assertTrue(refused.getMessage().contains("not marked as Slave1"), refused.getMessage());
    }

    /** Sample n of channel c is {@code start + n + 1000 * c}; each cue marks a frame of this file. */
    private static Path wav(Path file, int channels, int bits, int frames, int start, int... cues) throws Exception {
        // Parent folders are created so that callers can name any path under the temporary folder.
        Files.createDirectories(file.getParent());
        int[] samples = new int[channels * frames];
        for (int n = 0; n < frames; n++) {
            // Interleaved: with two channels, frame n holds start + n and then start + n + 1000.
            for (int c = 0; c < channels; c++) samples[n * channels + c] = start + n + 1000 * c;
        }
        try (WavFile wav = WavFile.newWavFile(file.toFile(), channels, frames, bits, 48000)) {
            wav.writeFrames(samples, frames);
        }
        if (cues.length == 0) return file;
        // As recorders write it: the cue chunk follows the data without a pad byte.
        byte[] bytes = Files.readAllBytes(file);
        var out = new ByteArrayOutputStream();
        // Keeps the 44-byte header and the sample bytes only, so the cue chunk starts right after
        // the last sample even when the data size is odd.
        out.write(bytes, 0, 44 + frames * channels * bits / 8);
        out.writeBytes("cue ".getBytes());
        // The cue chunk size counts the 4-byte point count plus 24 bytes per point, so one cue
        // gives 28.
        int[] header = {4 + 24 * cues.length, cues.length};
        for (int value : header) out.writeBytes(le(value));
        for (int i = 0; i < cues.length; i++) {
            // Each 24-byte point is its ID and position, the data chunk ID, two zero offsets and
            // the sample frame.
            for (int value : new int[] {i + 1, cues[i]}) out.writeBytes(le(value));
            out.writeBytes("data".getBytes());
            for (int value : new int[] {0, 0, cues[i]}) out.writeBytes(le(value));
        }
        byte[] recorded = out.toByteArray();
        // The RIFF size at offset 4 leaves out the 8 bytes of the RIFF tag and the size field
        // itself.
        System.arraycopy(le(recorded.length - 8), 0, recorded, 4, 4);
        Files.write(file, recorded);
        return file;
    }

    private static byte[] le(int value) {
        // Little-endian, lowest byte first, as RIFF stores its integers.
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * The values wav() writes for one channel, for comparing with what read() returns.
     */
    private static List<Integer> samples(int frames, int start, int channel) {
        var list = new ArrayList<Integer>();
        for (int n = 0; n < frames; n++) list.add(start + n + 1000 * channel);
        return list;
    }

    private static List<Integer> read(Path file) throws Exception {
        try (WavFile wav = WavFile.openWavFile(file.toFile())) {
            // Each imported file must be mono, and its frames come back as a list of ints.
            assertEquals(1, wav.getNumChannels());
            int[] samples = new int[(int) wav.getNumFrames()];
            wav.readFrames(samples, samples.length);
            return java.util.Arrays.stream(samples).boxed().toList();
        }
    }
}
