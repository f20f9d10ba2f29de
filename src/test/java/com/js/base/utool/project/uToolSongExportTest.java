/*
 * Exercises song export into a device folder. The first test builds a library with a multitrack
 * song, a stereo song and a playlist, then plans and runs the export through ExportPlanService and
 * checks the written files. A second plan against the rescanned target then finds nothing to do.
 * The other tests drive uToolSongExportCheck and uToolSongExportUpdater through CREATE,
 * UPDATE_SETTINGS, FULL_EXPORT, NONE and CANNOT_EXPORT. They also split long audio by lowering the
 * static uToolSongExporter.maxWaveFileBytes, restoring it in a finally block, and slice a song for
 * a sync unit.
 */
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.wav.WavFile;
import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.js.base.utool.project.uToolSongExportCheck.Action.*;
import static org.junit.jupiter.api.Assertions.*;

class uToolSongExportTest {
    @TempDir Path dir;

    /**
     * Progress reports are discarded, since no test checks progress.
     */
    private static final uToolSongExporter.TransferProgress QUIET = (stage, fraction, overall) -> { };

    /**
     * Runs the updater in IF_NEEDED mode with a buffer folder next to the target root. The tests
     * compare the returned Result's action with what the check chose beforehand.
     */
    private static uToolSongExportUpdater.Result export(uToolSongProject song, Path root) throws Exception {
        return uToolSongExportUpdater.updateSongWithProgress(song, root, uToolSongExportUpdater.Mode.IF_NEEDED,
                root.resolveSibling("buffer"), (a, b, c) -> { }, QUIET);
    }

    @Test void exportPlanWritesTheTargetAndASecondPlanFindsItCurrent() throws Exception {
        Path lib = dir.resolve("lib"), audio = dir.resolve("audio"), target = Files.createDirectories(dir.resolve("target"));
        var settings = new ApplicationSettings(EnumSet.of(SupportedDevice.UTRACK24), lib, audio, dir.resolve("tmp"));
        // Distinct seeds give each WAV different samples: 4800 frames at 24 bits for kick, 2400
        // frames at 16 bits for keys.
        Path kick = Fixtures.wav(audio.resolve("A/kick.wav"), 1, 48_000, 24, 4800, 1);
        Path keys = Fixtures.wav(audio.resolve("A/keys.wav"), 1, 48_000, 16, 2400, 2);
        Path stereo = Fixtures.wav(audio.resolve("mix.wav"), 2, 48_000, 16, 4800, 3);
        synchronized (MapShortNames.getInstance()) {
            Fixtures.map(lib, audio);
            Path songs = Files.createDirectories(lib.resolve("uTrack24/Multitrack Songs"));
            // The tracks sit on channels 0 and 2, so the exported WAV needs three channels even
            // though channel 1 has no track.
            var song = Fixtures.song(Constants.DEVICE_TYPE.UTRACK24, songs.resolve("Song A.songprj"), "Song A",
                    48_000, 24, new int[] {0, 2}, kick, keys);
            song.setMidiFileName(Fixtures.midi(audio.resolve("A/song.mid")).toString());
            song.setDurationSeconds(0.1);
            song.save();
            var single = Fixtures.song(Constants.DEVICE_TYPE.UTRACK24, Files.createDirectories(lib.resolve("Stereo Songs"))
                    .resolve("Mix.songprj"), "Mix", 48_000, 16, new int[] {0}, stereo);
            single.setSongType("stereo");
            single.setDurationSeconds(0.1);
            // The stereo song's only track gets audioFileTrackIndex -1, unlike the per-channel
            // tracks of the multitrack song.
            single.getTracks().getFirst().audioFileTrackIndex = -1;
            single.save();
            var list = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, Files.createDirectories(lib.resolve(
                    "uTrack24/Playlists")).resolve("Set.playlistprj").toString(), lib.toString());
            for (var project : List.of(song, single)) {
                var entry = new uToolPlaylist.uToolPlaylistSong();
                entry.project = project;
                list.getSongs().add(entry);
            }
            assertTrue(list.save());
        }
        var nodes = new ArrayList<LibraryNode>();
        collect(new ProjectLibraryService().load(settings), nodes);
        // The expected order is the depth-first, pre-order walk made by collect.
        assertEquals(List.of("Song A", "Set", "Mix"), nodes.stream().map(LibraryNode::name).toList());

        var plans = new ExportPlanService();
        // The target is scanned before planning, so an empty folder makes every item CREATE.
        var plan = plans.plan(nodes, settings, SupportedDevice.UTRACK24, new ExportTargetService().scan(target), false);
        assertEquals(Map.of("Song A", CREATE, "Set", CREATE, "Mix", CREATE), actions(plan));
        var report = plans.execute(plan, settings, SupportedDevice.UTRACK24, new AtomicBoolean(), text -> { });
        assertTrue(report.outcomes().stream().allMatch(ExportPlanService.Outcome::successful), report.toString());
        for (String file : List.of("MultiTrack/Song A/Song A.wav", "MultiTrack/Song A/Song A.mid",
                "MultiTrack/Song A/Song A.set", "Music/Mix.wav", "#PLAYLISTS/Set.play")) {
            assertTrue(Files.isRegularFile(target.resolve(file)), file);
        }
        try (WavFile wav = WavFile.openWavFile(target.resolve("MultiTrack/Song A/Song A.wav").toFile())) {
            // Three channels come from the highest track channel, 2. The 4800 frames come from the
            // longer WAV, kick. The 24 bits come from the song's resolution, not the 16-bit keys
            // file.
            assertEquals(List.of(3, 4800L, 24, 48_000L), List.of(wav.getNumChannels(), wav.getNumFrames(),
                    wav.getValidBits(), wav.getSampleRate()));
        }

        // Rescanning after the export lets the plan see the written files and mark every item
        // NONE.
        plan = plans.plan(nodes, settings, SupportedDevice.UTRACK24, new ExportTargetService().scan(target), false);
        assertEquals(Map.of("Song A", NONE, "Set", NONE, "Mix", NONE), actions(plan));
    }

    private static void collect(LibraryNode node, List<LibraryNode> out) {
        // Only songs and playlists are kept, but the walk still descends into every node.
        if (node.kind() == LibraryNode.Kind.SONG || node.kind() == LibraryNode.Kind.PLAYLIST) out.add(node);
        node.children().forEach(child -> collect(child, out));
    }

    private static Map<String, uToolSongExportCheck.Action> actions(ExportPlanService.Plan plan) {
        // toMap throws on a duplicate project name; all names here are unique.
        return plan.items().stream().collect(Collectors.toMap(item -> item.project().name(), ExportPlanService.Item::action));
    }

    @Test void theCheckChoosesTheActionAndTheUpdaterDoesIt() throws Exception {
        Path root = Files.createDirectories(dir.resolve("target"));
        Path kick = Fixtures.wav(dir.resolve("audio/kick.wav"), 1, 48_000, 24, 480, 1);
        var song = Fixtures.song(Constants.DEVICE_TYPE.UTRACK24, dir.resolve("Song.songprj"), "Song", 48_000, 24,
                new int[] {1}, kick);

        // With a null root, only the source figures are computed and no target is compared.
        var figures = uToolSongExportCheck.check(song, null);
        assertNotEquals(uToolSongExportCheck.Status.CANNOT_EXPORT, figures.status());
        assertEquals(480, figures.source().totalSampleCount());
        // 44 header bytes plus 480 frames × 2 channels × 3 bytes, which is 2924. The track on
        // channel 1 makes the output cover channels 0 and 1.
        assertEquals(44 + 480 * 2 * 3, figures.source().waveBytes());

        var check = uToolSongExportCheck.check(song, root);
        assertEquals(CREATE, check.action());
        assertEquals(root.resolve(ExportPlanService.defaultSongDestination("Song", false, SupportedDevice.UTRACK24)),
                check.songDirectory());
        assertEquals(CREATE, export(song, root).action());
        assertEquals(NONE, uToolSongExportCheck.check(song, root).action());

        Path wave = check.songDirectory().resolve("Song.wav");
        var written = Files.getLastModifiedTime(wave);
        // Changing only a track level should rewrite Song.set and leave the wave file untouched,
        // which the unchanged modification time confirms.
        song.getTracks().getFirst().level = -3;
        assertEquals(UPDATE_SETTINGS, uToolSongExportCheck.check(song, root).action());
        assertEquals(UPDATE_SETTINGS, export(song, root).action());
        assertEquals(written, Files.getLastModifiedTime(wave));
        assertTrue(Files.readString(check.songDirectory().resolve("Song.set")).contains("level=\"-3.0\""));
        assertEquals(NONE, uToolSongExportCheck.check(song, root).action());

        // Setting the source WAV's timestamp to 1000 ms makes it differ from the one seen at
        // export, so the check asks for a FULL_EXPORT.
        Files.setLastModifiedTime(kick, FileTime.fromMillis(1000));
        assertEquals(FULL_EXPORT, uToolSongExportCheck.check(song, root).action());
        assertEquals(FULL_EXPORT, export(song, root).action());
        assertEquals(NONE, uToolSongExportCheck.check(song, root).action());
        // A full export must not leave its backup folder behind.
        assertFalse(Files.exists(root.resolve("MultiTrack/.Song.backup")));

        // Without the source file the song cannot be exported, and no source figures are returned.
        Files.delete(kick);
        var missing = uToolSongExportCheck.check(song, root);
        assertEquals(uToolSongExportCheck.Status.CANNOT_EXPORT, missing.status());
        assertNull(missing.source());
    }

    @Test void longAudioContinuesInNumberedFilesAndLp16WritesMonoFiles() throws Exception {
        Path root = Files.createDirectories(dir.resolve("target"));
        Path a = Fixtures.wav(dir.resolve("audio/a.wav"), 1, 48_000, 16, 250, 5);
        Path b = Fixtures.wav(dir.resolve("audio/b.wav"), 2, 48_000, 16, 200, 9);
        var song = Fixtures.song(Constants.DEVICE_TYPE.UTRACK24, dir.resolve("S.songprj"), "S", 48_000, 16,
                new int[] {0, 2}, a, b);
        // The second track reads channel 1 of the stereo file b.
        song.getTracks().get(1).audioFileTrackIndex = 1;
        long limit = uToolSongExporter.maxWaveFileBytes;
        // The limit is 644 bytes: a header plus 100 frames of 3 channels at 2 bytes each. The 250
        // frames therefore split into files of 100, 100 and 50 frames.
        uToolSongExporter.maxWaveFileBytes = 44 + 100 * 3 * 2;
        try {
            export(song, root);
        } finally {
            uToolSongExporter.maxWaveFileBytes = limit;
        }
        int n = 0;
        for (String part : List.of("S(0001).wav", "S(0002).wav", "S(0003).wav")) {
            try (WavFile wav = WavFile.openWavFile(root.resolve("MultiTrack/S").resolve(part).toFile())) {
                int[] samples = new int[3 * 100];
                // The counter n runs across all three files, so the parts must join into one
                // unbroken stream.
                for (int i = 0, count = wav.readFrames(samples, 100); i < count; i++, n++) {
                    // Channel 0 carries a. Channel 1 is silent. Channel 2 carries b's second
                    // channel until b's 200 frames run out, and is zero after that.
                    assertArrayEquals(new int[] {Fixtures.sample(n, 0, 5, 16), 0, n < 200 ? Fixtures.sample(n, 1, 9, 16) : 0},
                            java.util.Arrays.copyOfRange(samples, 3 * i, 3 * i + 3), "frame " + n);
                }
            }
        }
        assertEquals(250, n);
        // When the audio is split, no unnumbered S.wav is written.
        assertFalse(Files.exists(root.resolve("MultiTrack/S/S.wav")));

        // For LP16 the song goes under Recording and is written as one mono file per used channel.
        // Channels 0 and 2 give S_01 and S_03.
        song.setDeviceType(Constants.DEVICE_TYPE.LP16);
        assertEquals(root.resolve("Recording/S"), uToolSongExportCheck.check(song, root).songDirectory());
        export(song, root);
        try (var files = Files.list(root.resolve("Recording/S"))) {
            assertEquals(List.of("S.set", "S_01.wav", "S_03.wav"), files.map(f -> f.getFileName().toString()).sorted().toList());
        }
        try (WavFile wav = WavFile.openWavFile(root.resolve("Recording/S/S_03.wav").toFile())) {
            // S_03 holds 250 frames, the song length, although b has only 200.
            assertEquals(List.of(1, 250L), List.of(wav.getNumChannels(), wav.getNumFrames()));
        }
    }

    @Test void aSyncUnitExportsItsSliceWithItsRole() throws Exception {
        Path a = Fixtures.wav(dir.resolve("audio/a.wav"), 1, 48_000, 24, 300, 1);
        Path b = Fixtures.wav(dir.resolve("audio/b.wav"), 1, 48_000, 24, 100, 2);
        var song = Fixtures.song(Constants.DEVICE_TYPE.UTRACK24, dir.resolve("S.songprj"), "S", 48_000, 24,
                new int[] {0, 26}, a, b);

        // The unit copy keeps only the track on channel 26, renumbered to 2, while the original
        // song keeps its channels.
        var slave = uToolSongExporter.forSyncUnit(song, 1, 2);
        assertEquals(List.of(2), slave.getTracks().stream().map(t -> t.channel).toList());
        assertEquals(List.of(0, 26), song.getTracks().stream().map(t -> t.channel).toList());
        var check = uToolSongExportCheck.check(slave, null);
        // The length still comes from a (300 frames), although the unit copy holds only b's
        // 100-frame track.
        assertEquals(300, check.source().totalSampleCount(), "a unit keeps the whole song's length");
        String set = new String(slave.getSetBytes(check.source().setData()));
        assertTrue(set.contains("<sync_device>Slave1</sync_device>"), set);

        Path root = Files.createDirectories(dir.resolve("unit2"));
        export(slave, root);
        // Channel 2 makes the unit's WAV three channels wide, with the full 300 frames.
        try (WavFile wav = WavFile.openWavFile(root.resolve("MultiTrack/S/S.wav").toFile())) {
            assertEquals(List.of(3, 300L), List.of(wav.getNumChannels(), wav.getNumFrames()));
        }
    }
}
