/*
 * Builds a small project library on disk, with WAV tracks, song projects and playlists, and runs
 * the export services against plain folders used as target drives. The helpers chain: settings
 * names the folders, song and playlist write the projects, plan scans the library and the target,
 * and export carries out a plan and requires every outcome to succeed. The tests cover a repeat
 * plan after export, a stacked batch over two units, cleanup of exports whose projects were
 * deleted, and the rule that a song can only be deleted together with every playlist that uses it.
 */
package com.js.usongmanage.export;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongExportCheck;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.SyncFoldersDialog;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

/** Export, stacked batch export and target cleanup through the services, on a library made here. */
class ExportJobsTest {
    private static final SupportedDevice DEVICE = SupportedDevice.UTRACK24;
    @TempDir Path dir;

    private ApplicationSettings settings() throws Exception {
        // Only the temporary folder is created here; the song and playlist helpers create the
        // library and audio folders as needed.
        Files.createDirectories(dir.resolve("tmp"));
        return new ApplicationSettings(Set.of(DEVICE), dir.resolve("lib"), dir.resolve("audio"), dir.resolve("tmp"),
                AudioPlayback.DEFAULT);
    }

    /** A song with one mono track per channel (channel 0 if none given); channel c's samples are all c + 1. */
    private Path song(String name, int... channels) throws Exception {
        Path songs = Files.createDirectories(dir.resolve("lib/uTrack24/Multitrack Songs"));
        var project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, songs.resolve(name + ".songprj").toString(),
                dir.resolve("lib").toString());
        project.setSongName(name);
        project.setDurationSeconds(0.1);
        // With no channels given, the song gets one track on channel 0.
        for (int channel : channels.length == 0 ? new int[] {0} : channels) {
            Path wav = Files.createDirectories(dir.resolve("audio").resolve(name)).resolve("track" + channel + ".wav");
            // 4,800 frames at 48,000 Hz give the 0.1 second duration set above.
            int[] samples = new int[4800];
            // The sample value is the channel plus 1, so channel 0 writes 1 and channel 24 writes
            // 25; after export each value shows which source channel it came from.
            Arrays.fill(samples, channel + 1);
            try (var file = WavFile.newWavFile(wav.toFile(), 1, 4800, 24, 48000)) {
                file.writeFrames(samples, 4800);
            }
            var track = project.newTrack();
            track.channel = channel;
            track.audioFile = WavFile.WavInformation.reference(wav.toString());
            track.setSamplingRate(48000);
            track.setValidationTimestamp(Files.getLastModifiedTime(wav).toMillis());
            project.addTrack(track);
        }
        project.save();
        // The saved file name is read back from the project, because the project derives it from
        // the song name.
        return Path.of(project.getFileName());
    }

    private Path playlist(String name, Path... songs) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("lib/uTrack24/Playlists"));
        var playlist = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, folder.resolve(name + ".playlistprj").toString(),
                dir.resolve("lib").toString());
        for (Path song : songs) {
            var entry = new uToolPlaylist.uToolPlaylistSong();
            // Each entry holds the loaded project, so the songs must already be saved.
            entry.project = uToolSongProject.loadMetadata(song.toString(), dir.resolve("lib").toString());
            playlist.getSongs().add(entry);
        }
        assertTrue(playlist.save());
        return folder.resolve(name + ".playlistprj");
    }

    private ExportPlanService.Plan plan(ApplicationSettings settings, Path target) throws Exception {
        LibraryNode library = new ProjectLibraryService().loadExportLibrary(settings, DEVICE);
        // Scanning the target first lets the plan compare the library with what the target already
        // holds.
        return new ExportPlanService().plan(new ExportSelection(library).allProjects(), settings, DEVICE,
                new ExportTargetService().scan(target), false);
    }

    private void export(ApplicationSettings settings, Path target) throws Exception {
        ExportPlanService.Plan plan = plan(settings, target);
        assertTrue(plan.canExport(), () -> plan.problems().toString());
        ExportPlanService.Report report = new ExportPlanService().executeWithProgress(plan, settings, DEVICE,
                new AtomicBoolean(), (text, fraction) -> { });
        assertTrue(report.outcomes().stream().allMatch(ExportPlanService.Outcome::successful),
                () -> report.outcomes().toString());
    }

    @Test void exportWritesSongsAndPlaylistAndAReplanHasNothingToWrite() throws Exception {
        ApplicationSettings settings = settings();
        playlist("Show", song("Alpha"), song("Beta"));
        Path target = Files.createDirectories(dir.resolve("usb"));

        export(settings, target);

        // Each song is exported to its own folder under MultiTrack; the playlist goes to
        // #PLAYLISTS and refers to the song folders.
        assertTrue(Files.isRegularFile(target.resolve("MultiTrack/Alpha/Alpha.set")));
        assertTrue(Files.isDirectory(target.resolve("MultiTrack/Beta")));
        assertTrue(Files.readString(target.resolve("#PLAYLISTS/Show.play")).contains("MultiTrack/Beta"));
        ExportPlanService.Plan again = plan(settings, target);
        // Two songs plus the playlist make 3 items. All of them are already up to date on the
        // target, so none has anything to do or any bytes to write.
        assertEquals(3, again.items().size());
        assertTrue(again.items().stream().allMatch(item -> item.action() == uToolSongExportCheck.Action.NONE
                && item.writeBytes() == 0), () -> again.items().toString());
    }

    @Test void stackedBatchGivesEachTargetItsUnitsChannelsAndRole() throws Exception {
        ApplicationSettings settings = settings();
        // Channels 0, 24 and 25: the first unit gets channel 0, and the second gets channels 24
        // and 25 as its own first two channels.
        song("Wide", 0, 24, 25);
        List<Path> units = List.of(Files.createDirectories(dir.resolve("master")),
                Files.createDirectories(dir.resolve("slave")));
        LibraryNode library = new ProjectLibraryService().loadExportLibrary(settings, DEVICE);

        ExportPlanService.Report report = new BatchExportService().execute(new ExportSelection(library).allProjects(),
                settings, new SyncFoldersDialog.Selection(SyncFoldersDialog.Mode.STACKED, units), new AtomicBoolean(),
                text -> { });

        // Each outcome is named after the unit's role and the song.
        assertEquals(List.of("Master · Wide", "Slave 1 · Wide"),
                report.outcomes().stream().map(ExportPlanService.Outcome::name).toList(), report.outcomes()::toString);
        assertTrue(report.outcomes().stream().allMatch(ExportPlanService.Outcome::successful));
        // Expected first frames: channel 0's value 1 on the master, and 25 and 26 from channels 24
        // and 25 on the slave.
        List<int[]> firstFrames = List.of(new int[] {1}, new int[] {25, 26});
        // The role each unit's .set file must carry in its sync_device element.
        List<String> roles = List.of("Master", "Slave1");
        for (int unit = 0; unit < 2; unit++) {
            Path folder = units.get(unit).resolve("MultiTrack/Wide");
            try (var wav = WavFile.openWavFile(folder.resolve("Wide.wav").toFile())) {
                int[] frame = new int[wav.getNumChannels()];
                wav.readFrames(frame, 1);
                assertArrayEquals(firstFrames.get(unit), frame);
            }
            assertTrue(Files.readString(folder.resolve("Wide.set")).contains(
                    "<sync_device>" + roles.get(unit) + "</sync_device>"));
        }
    }

    @Test void cleanupListsExportsWithoutAProjectAndDeletesTheChosenOnes() throws Exception {
        ApplicationSettings settings = settings();
        Path beta = song("Beta");
        Path gamma = song("Gamma");
        // Show uses Alpha and Beta; Spare uses only Gamma.
        playlist("Show", song("Alpha"), beta);
        Path spare = playlist("Spare", gamma);
        Path target = Files.createDirectories(dir.resolve("usb"));
        export(settings, target);
        // A recording and a loose stereo WAV are never listed.
        Files.createDirectories(target.resolve("MultiTrack/Take 1"));
        Files.write(target.resolve("MultiTrack/Take 1/Take 1.wav"), new byte[100]);
        Files.write(Files.createDirectories(target.resolve("Music")).resolve("Loose.wav"), new byte[100]);
        // Deleting the Beta and Gamma projects and the Spare playlist leaves Alpha and Show in the
        // library.
        Files.delete(beta);
        Files.delete(gamma);
        Files.delete(spare);

        TargetCleanupService service = new TargetCleanupService();
        TargetCleanupService.Plan plan = service.scan(target, settings);

        // Two projects remain in the library: Alpha and the playlist Show.
        assertEquals(2, plan.projectCount());
        // Items are sorted by relative path, so the playlist comes before the song folders.
        assertEquals(List.of(Path.of("#PLAYLISTS/Spare.play"), Path.of("MultiTrack/Beta"), Path.of("MultiTrack/Gamma")),
                plan.items().stream().map(TargetCleanupService.Item::relative).toList());
        TargetCleanupService.Item oldBeta = plan.items().get(1);
        TargetCleanupService.Item oldGamma = plan.items().get(2);
        // Beta lost its project but is still used by the exported Show playlist, which is kept, so
        // it cannot be selected.
        assertFalse(oldBeta.selectable(), "Beta is still used by the kept playlist Show");
        assertEquals(List.of(Path.of("#PLAYLISTS/Spare.play")), oldGamma.playlists());
        // The exported audio alone is 4,800 frames × 3 bytes, and the folder holds more than that.
        assertTrue(oldGamma.bytes() > 4800 * 3);

        List<ExportPlanService.Outcome> outcomes = service.delete(plan,
                Set.of(Path.of("MultiTrack/Gamma"), Path.of("#PLAYLISTS/Spare.play")), settings, () -> false);

        // Outcomes come back in the plan's item order.
        assertEquals(List.of("#PLAYLISTS/Spare.play", "MultiTrack/Gamma"),
                outcomes.stream().map(ExportPlanService.Outcome::name).toList());
        assertTrue(outcomes.stream().allMatch(ExportPlanService.Outcome::successful));
        assertFalse(Files.exists(target.resolve("MultiTrack/Gamma")));
        assertFalse(Files.exists(target.resolve("#PLAYLISTS/Spare.play")));
        // Beta was not selected and stays, and the recording folder is untouched.
        assertTrue(Files.exists(target.resolve("MultiTrack/Beta")));
        assertTrue(Files.exists(target.resolve("MultiTrack/Take 1/Take 1.wav")));
    }

    @Test void songsMayOnlyBeDeletedWithEveryPlaylistThatUsesThem() {
        Path song = Path.of("MultiTrack/A"), list = Path.of("#PLAYLISTS/L.play"), other = Path.of("#PLAYLISTS/M.play");
        // A hand-built plan: song A is used by playlists L and M, and song B carries a reason that
        // blocks its selection.
        var plan = new TargetCleanupService.Plan(null, List.of(
                new TargetCleanupService.Item("L", TargetCleanupService.Kind.PLAYLIST, 1, list, null, List.of()),
                new TargetCleanupService.Item("M", TargetCleanupService.Kind.PLAYLIST, 1, other, null, List.of()),
                new TargetCleanupService.Item("A", TargetCleanupService.Kind.SONG, 1, song, null, List.of(list, other)),
                new TargetCleanupService.Item("B", TargetCleanupService.Kind.SONG, 1, Path.of("MultiTrack/B"),
                        "Used by #PLAYLISTS/Show.play, which is kept.", List.of())), 0);

        // A playlist alone may be deleted, and so may a song together with every playlist that
        // uses it.
        assertNull(TargetCleanupService.selectionProblem(plan, Set.of(list)));
        assertNull(TargetCleanupService.selectionProblem(plan, Set.of(song, list, other)));
        // A song with only one of its two playlists, a blocked song, and a path the plan does not
        // list are each refused.
        assertNotNull(TargetCleanupService.selectionProblem(plan, Set.of(song, list)));
        assertNotNull(TargetCleanupService.selectionProblem(plan, Set.of(Path.of("MultiTrack/B"))));
        assertNotNull(TargetCleanupService.selectionProblem(plan, Set.of(Path.of("MultiTrack/Unlisted"))));
    }
}
