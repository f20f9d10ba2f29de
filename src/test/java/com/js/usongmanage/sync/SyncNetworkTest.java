/*
 * Runs two SyncNetwork instances in one JVM, each with its own library, audio folder and sync
 * name, and drives sessions between them: complete-project transfers and deletions, metadata-only
 * copies, a raw socket client for the metadata feed, refused requests, and the pure planning and
 * path rules. Side bundles one instance with its settings and the names its approval callback has
 * seen. Every test that needs a peer locates it with find, which polls discovery. The song,
 * playlist and tempo helpers write real projects and property values so that compare has something
 * to report. Every network created is closed after each test.
 */
package com.js.usongmanage.sync;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.setlist.SetlistLibrary;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Library Sync between two instances, metadata-only projects, the uRemoteManage metadata feed, the
 * session's refusals and the complete-project rules. Discovery uses multicast, so this runs in the
 * loopback namespace that DESIGN.md describes.
 */
@Timeout(90)
class SyncNetworkTest {
    /**
     * Library-relative prefix of uTrack24 song projects, the path form compare results use.
     */
    private static final String SONGS = "uTrack24/Multitrack Songs/";
    @TempDir Path dir;
    /**
     * Every network built by side is kept here so close() can shut all of them after each test.
     */
    private final List<SyncNetwork> networks = new ArrayList<>();

    /**
     * asked collects the requester names passed to this side's approval callback.
     */
    private record Side(ApplicationSettings settings, SyncNetwork network, List<String> asked) {
        Path library() { return settings.projectLibrary(); }
    }

    @AfterEach void close() {
        networks.forEach(SyncNetwork::close);
    }

    /**
     * Each side gets its own folder tree, named after the side, with tmp created up front. The
     * last settings argument is the sync name, made unique with a random UUID so runs do not see
     * each other's peers. The callback records the requester first; add on a list returns true, so
     * the predicate is always consulted. A CopyOnWriteArrayList lets the test read asked while the
     * network's callback adds to it.
     */
    private Side side(String name, Predicate<String> approve) throws IOException {
        Path root = Files.createDirectories(dir.resolve(name).resolve("tmp")).getParent();
        var settings = new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), root.resolve("lib"), root.resolve("audio"),
                root.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(), false, true, true, false, name + "-" + UUID.randomUUID());
        List<String> asked = new CopyOnWriteArrayList<>();
        var network = new SyncNetwork(root.resolve("settings.json.sync"), () -> settings,
                requester -> asked.add(requester) && approve.test(requester), () -> { }, active -> { });
        networks.add(network);
        return new Side(settings, network, asked);
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s in total, for a peer whose name is the other
     * side's sync name. fail throws, and its generic return type satisfies the method.
     */
    private static SyncDiscovery.Peer find(Side from, Side to) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (var peer : from.network.peers()) if (peer.name().equals(to.settings.syncName())) return peer;
            Thread.sleep(100);
        }
        return fail("peer not discovered");
    }

    /**
     * 480 mono 16-bit frames at 48 kHz make 10 ms of audio, every sample equal to value, so
     * different values give different file contents.
     */
    private static Path wav(Path file, int value) throws Exception {
        Files.createDirectories(file.getParent());
        int[] frames = new int[480];
        java.util.Arrays.fill(frames, value);
        try (var wav = WavFile.newWavFile(file.toFile(), 1, frames.length, 16, 48000)) {
            wav.writeFrames(frames, frames.length);
        }
        return file;
    }

    /**
     * Writes the project under SONGS with one track per source file. The shared MapShortNames
     * instance is locked while ProjectEditorSupport.mappings applies these settings and the song
     * saves, keeping the two steps together while both sides run in one JVM.
     */
    private static Path song(ApplicationSettings settings, String name, Path... sources) throws Exception {
        Path file = Files.createDirectories(settings.projectLibrary().resolve(SONGS)).resolve(name + ".songprj");
        var song = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, file.toString(), settings.projectLibrary().toString());
        song.setSongName(name);
        for (Path source : sources) {
            var track = song.newTrack();
            track.audioFile = WavFile.WavInformation.reference(source.toString());
            song.addTrack(track);
        }
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            song.save();
        }
        return file;
    }

    /**
     * The single entry points at the song's loaded metadata, and the save must report success.
     */
    private static Path playlist(ApplicationSettings settings, String name, Path song) throws Exception {
        Path file = Files.createDirectories(settings.projectLibrary().resolve("uTrack24/Playlists")).resolve(name + ".playlistprj");
        var playlist = new uToolPlaylist(Constants.DEVICE_TYPE.UTRACK24, file.toString(), settings.projectLibrary().toString());
        var entry = new uToolPlaylist.uToolPlaylistSong();
        entry.project = uToolSongProject.loadMetadata(song.toString(), settings.projectLibrary().toString());
        playlist.getSongs().add(entry);
        synchronized (MapShortNames.getInstance()) {
            ProjectEditorSupport.mappings(settings);
            assertTrue(playlist.save());
        }
        return file;
    }

    /**
     * Defines a single text field named tempo and stores value for the song. Sync carries this as
     * .usongmanage/property-types/tempo.entry and as the song's properties.
     */
    private static void tempo(ApplicationSettings settings, Path song, String value) throws IOException {
        var library = new SetlistLibrary(settings.projectLibrary());
        library.saveFields(List.of(new SetlistLibrary.Field("tempo", "Tempo", "", SetlistLibrary.Type.Text, List.of(), "")));
        var values = new Properties();
        values.setProperty("tempo", value);
        library.saveValues(song, values);
    }

    /**
     * Keyed by path; a repeated path would keep the last direction.
     */
    private static Map<String, SyncPlan.Direction> directions(List<SyncPlan.Change> changes) {
        Map<String, SyncPlan.Direction> result = new HashMap<>();
        changes.forEach(change -> result.put(change.path(), change.direction()));
        return result;
    }

    /** Library Sync: approval, complete-project transfers both ways with audio, a deletion, and history on both sides. */
    @Test void syncsCompleteProjectsBetweenTwoInstances() throws Exception {
        Side a = side("a", name -> true), b = side("b", name -> true);
        Path kick = wav(a.settings.audioFileLibrary().resolve("Band/kick.wav"), 100);
        // kick lies inside A's audio library; snare lies outside every library and is expected to
        // land under Intro/ in B's audio library.
        Path intro = song(a.settings, "Intro", kick, wav(dir.resolve("outside/snare.wav"), 200));
        tempo(a.settings, intro, "120");
        playlist(a.settings, "Set", intro);
        String songPath = SONGS + "Intro.songprj", playlistPath = "uTrack24/Playlists/Set.playlistprj";
        // B's approval saw A's sync name exactly once, and B reports a receiving session.
        try (var session = a.network.connect(find(a, b), "first")) {
            assertEquals(List.of(a.settings.syncName()), b.asked);
            assertTrue(b.network.receivingSession());
            // The first flag false asks for complete projects; the metadata-only test passes true.
            var changes = session.compare(false, false);
            // Linked data comes before songs and songs before playlists; everything is missing on the peer.
            assertEquals(List.of(".usongmanage/property-types/tempo.entry", songPath, playlistPath),
                    changes.stream().map(SyncPlan.Change::path).toList());
            // The song change's summary counts the project, its properties and both WAVs.
            assertEquals("Song project + Song properties + 2 WAVs",
                    SyncFileChanges.compare(changes.get(1), SyncPlan.Direction.SEND).summary());
            for (var change : changes) {
                List<Long> progress = new ArrayList<>();
                session.transfer(change, SyncPlan.Direction.SEND, progress::add);
                // The last progress value reported equals the sending side's total byte count for
                // that change.
                assertEquals(change.local().bytes(), progress.getLast());
            }
            assertArrayEquals(Files.readAllBytes(kick), Files.readAllBytes(b.settings.audioFileLibrary().resolve("Band/kick.wav")));
            assertTrue(Files.exists(b.settings.audioFileLibrary().resolve("Intro/snare.wav")));
            assertTrue(Files.readString(b.library().resolve(songPath)).contains("{$AudioLib}/Intro/snare.wav"));
            assertEquals("120", new SetlistLibrary(b.library()).values(b.library().resolve(songPath)).getProperty("tempo"));
            // Once everything has been sent, every path compares SAME. finish records each path's
            // revision and a summary line for both sides' history.
            var again = session.compare(false, false);
            assertTrue(again.stream().allMatch(change -> change.direction() == SyncPlan.Direction.SAME), again::toString);
            Map<String, String> revisions = new HashMap<>();
            again.forEach(change -> revisions.put(change.path(), change.local().revision()));
            session.finish(revisions, List.of("3 copied · 0 failed · 0 skipped"));
        }
        // B changes the song's properties and deletes the playlist; A's next comparison sees both.
        tempo(b.settings, b.library().resolve(songPath), "90");
        Files.delete(b.library().resolve(playlistPath));
        try (var session = a.network.connect(find(a, b), "second")) {
            var changes = session.compare(false, false);
            // The tempo field definition is unchanged. The song changed on B, so it comes back.
            // The playlist still exists on A, so it shows as SEND, but carries a removal.
            assertEquals(Map.of(".usongmanage/property-types/tempo.entry", SyncPlan.Direction.SAME,
                    songPath, SyncPlan.Direction.RECEIVE, playlistPath, SyncPlan.Direction.SEND), directions(changes));
            var removal = changes.get(2);
            // The removal may go ahead and A's copy is unchanged since the last session, so
            // session.remove deletes it on A.
            assertTrue(removal.removal().allowed() && !removal.removal().modified());
            session.transfer(changes.get(1), SyncPlan.Direction.RECEIVE, bytes -> { });
            session.remove(removal);
            // The deleted playlist's revision is recorded as an empty string.
            session.finish(Map.of(songPath, changes.get(1).remote().revision(), playlistPath, ""),
                    List.of("1 copied · 0 failed · 0 skipped · 1 deleted"));
        }
        assertEquals("90", new SetlistLibrary(a.library()).values(intro).getProperty("tempo"));
        assertFalse(Files.exists(a.library().resolve(playlistPath)));
        assertTrue(Files.exists(kick), "audio stays in place");
        // Each side keeps both sessions, newest first: index 0 holds the second session's empty
        // playlist revision.
        assertEquals(2, a.network.recentSessions().length());
        assertEquals(2, b.network.recentSessions().length());
        assertEquals("", a.network.recentSessions().getJSONObject(0).getJSONObject("revisions").getString(playlistPath));
    }

    /** Metadata-only projects: a show metadata sync leaves a metadata-only copy, which Get full project replaces by the project. */
    @Test void metadataOnlyCopyThenFullProject() throws Exception {
        Side a = side("a", name -> true), b = side("b", name -> true);
        Path intro = song(a.settings, "Intro", wav(a.settings.audioFileLibrary().resolve("kick.wav"), 100));
        tempo(a.settings, intro, "120");
        String songPath = SONGS + "Intro.songprj";
        try (var session = a.network.connect(find(a, b), "show")) {
            // With metadata-only comparison, B ends up with an incomplete ShowMetadataCatalog
            // entry for the song but no project file.
            for (var change : session.compare(true, false)) session.transfer(change, SyncPlan.Direction.SEND, bytes -> { });
            var entries = new ShowMetadataCatalog(b.settings).entries();
            assertEquals(List.of(songPath), entries.stream().map(ShowMetadataCatalog.Entry::project).toList());
            assertFalse(entries.getFirst().complete());
            assertFalse(Files.exists(b.library().resolve(songPath)));
            // A complete comparison still offers the song as SEND because B lacks the project
            // itself.
            var full = session.compare(false, false).stream().filter(change -> change.path().equals(songPath)).findFirst().orElseThrow();
            assertEquals(SyncPlan.Direction.SEND, full.direction());
            session.transfer(full, SyncPlan.Direction.SEND, bytes -> { });
        }
        assertTrue(Files.exists(b.library().resolve(songPath)));
        // Once the project has arrived, B no longer lists a metadata-only entry for it, and the
        // tempo value came along.
        assertEquals(List.of(), new ShowMetadataCatalog(b.settings).entries());
        assertEquals("120", new SetlistLibrary(b.library()).values(b.library().resolve(songPath)).getProperty("tempo"));
    }

    /**
     * Each message is a 4-byte big-endian length followed by that many bytes of UTF-8 JSON, the
     * framing the network expects.
     */
    private static void frame(DataOutputStream out, JSONObject message) throws IOException {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /**
     * readInt throws EOFException if the stream ends before a length arrives.
     */
    private static JSONObject frame(DataInputStream in) throws IOException {
        return new JSONObject(new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8));
    }

    /** uRemoteManage metadata connection: a metadata client gets the RemoteSongMetadata snapshot and shows as connected while attached. */
    @Test void servesSongMetadataToRemoteClient() throws Exception {
        // A serves only to discover B; the song lives on B.
        Side a = side("a", name -> true), b = side("b", name -> true);
        song(b.settings, "Intro", wav(b.settings.audioFileLibrary().resolve("kick.wav"), 100));
        var peer = find(a, b);
        try (var client = new Socket(peer.address(), peer.port())) {
            frame(new DataOutputStream(client.getOutputStream()),
                    new JSONObject().put("type", "metadata").put("protocol", SyncDiscovery.PROTOCOL).put("name", "test"));
            // B answers the metadata hello with a snapshot whose songs carry titles.
            JSONObject snapshot = frame(new DataInputStream(client.getInputStream()));
            assertEquals("snapshot", snapshot.getString("type"));
            assertEquals("Intro", snapshot.getJSONObject("snapshot").getJSONArray("songs").getJSONObject(0).getString("title"));
            assertTrue(b.network.remoteMetadataConnected());
        }
        // After the socket closes, waits up to about 5 s for B to notice the detached client.
        for (int i = 0; i < 50 && b.network.remoteMetadataConnected(); i++) Thread.sleep(100);
        assertFalse(b.network.remoteMetadataConnected());
    }

    /** A declined, a withdrawn and a concurrent request are refused, as are transfers before a comparison, a
     * different protocol and a source that changed after the comparison. */
    @Test void sessionRefusals() throws Exception {
        // The reference lets B's approval rule change between the phases of this test.
        var approval = new java.util.concurrent.atomic.AtomicReference<Predicate<String>>(name -> false);
        Side a = side("a", name -> true), b = side("b", name -> approval.get().test(name));
        var peer = find(a, b);
        assertTrue(assertThrows(IOException.class, () -> a.network.connect(peer, "declined")).getMessage().contains("did not accept"));

        // This approval blocks for up to 30 s and restores the interrupt flag if interrupted, so
        // the request stays pending.
        approval.set(name -> {
            try {
                Thread.sleep(30_000);
            } catch (InterruptedException withdrawn) {
                Thread.currentThread().interrupt();
            }
            return true;
        });
        // connect runs on another thread. The loop retries cancelConnection every 100 ms, up to 50
        // times, until it reports the pending request withdrawn.
        var pending = CompletableFuture.supplyAsync(() -> assertThrows(IOException.class, () -> a.network.connect(peer, "withdrawn")));
        boolean withdrawn = false;
        for (int i = 0; i < 50 && !withdrawn; i++) {
            Thread.sleep(100);
            withdrawn = a.network.cancelConnection(peer, "withdrawn");
        }
        assertTrue(withdrawn);
        assertTrue(pending.get().getMessage().contains("withdrawn"));

        try (var client = new Socket(peer.address(), peer.port())) {
            frame(new DataOutputStream(client.getOutputStream()), new JSONObject().put("type", "connect")
                    .put("protocol", "uSongManage.Sync.3").put("id", UUID.randomUUID().toString()).put("name", "old").put("request", "x"));
            assertEquals("refused", frame(new DataInputStream(client.getInputStream())).getString("type"));
        }

        approval.set(name -> true);
        Path intro = song(a.settings, "Intro", wav(a.settings.audioFileLibrary().resolve("kick.wav"), 100));
        try (var session = a.network.connect(peer, "open")) {
            // While one session is open, a second request to the same peer fails as busy.
            assertTrue(assertThrows(IOException.class, () -> a.network.connect(peer, "again")).getMessage().contains("busy"));
            // A made-up remote-only change is refused because no comparison has happened yet in
            // this session.
            var item = new SyncPlan.Item(SONGS + "Intro.songprj", "r", 1, 0, List.of(), "");
            var remoteOnly = new SyncPlan.Change(item.path(), null, item, SyncPlan.Direction.RECEIVE);
            assertEquals("Compare the libraries first.", assertThrows(IOException.class, () -> session.remove(remoteOnly)).getMessage());
            var change = session.compare(false, false).getFirst();
            // Writing a tempo for the compared song makes A's side differ from what was compared,
            // so the send fails, the session stays open and nothing reaches B.
            tempo(a.settings, intro, "100");
            assertTrue(assertThrows(IOException.class, () -> session.transfer(change, SyncPlan.Direction.SEND, bytes -> { }))
                    .getMessage().contains("changed on the sending computer"));
            assertTrue(session.stillOpen().get());
        }
        assertFalse(Files.exists(b.library().resolve(SONGS + "Intro.songprj")));
    }

    /** A project synced before and now on one side only may be deleted, unless a playlist there uses it; a
     * project of a device the receiving side has not enabled cannot go there. */
    @Test void completeProjectPlanRules() {
        // Two uTrack24 paths plus one LP16 project.
        String song = SONGS + "A.songprj", playlist = "uTrack24/Playlists/Set.playlistprj", lp = "LP16/Multitrack Songs/B.songprj";
        // The playlist's item lists the song as a project it uses, and carries its name Set.
        var local = Map.of(song, new SyncPlan.Item(song, "r2", 1, 0, List.of(), ""),
                playlist, new SyncPlan.Item(playlist, "p1", 1, 0, List.of(song), "", "Set"),
                lp, new SyncPlan.Item(lp, "l1", 1, 0, List.of(), ""));
        // The remote library is empty, so all three paths exist only locally.
        Map<String, SyncPlan.Item> remote = Map.of();
        // The baseline has the song synced at r1, now r2 locally; the playlist is unchanged at p1;
        // LP16's revision was recorded as empty.
        var baseline = Map.of(song, "r1", playlist, "p1", lp, "");
        Map<String, SyncPlan.Change> changes = new HashMap<>();
        // complete gets the local devices, the remote's enabled devices (only uTrack24) and the
        // remote name B.
        for (var change : SyncPlan.compare(local, remote, baseline)) changes.put(change.path(), SyncNetwork.complete(change,
                baseline, local, remote, Set.of("uTrack24", "LP16"), Set.of("uTrack24"), "B"));
        // The song, changed since the baseline and used by playlist Set, gets Removal(true,
        // [Set]); the unchanged, unused playlist gets Removal(false, []).
        assertEquals(new SyncPlan.Removal(true, List.of("Set")), changes.get(song).removal());
        assertEquals(new SyncPlan.Removal(false, List.of()), changes.get(playlist).removal());
        assertNull(changes.get(lp).removal(), "deleted in an earlier sync: copied as new");
        // LP16 is not in B's enabled set, so sending that project carries this warning.
        assertEquals(List.of("LP-16 is not enabled in B's settings."), changes.get(lp).sendWarnings());
        assertEquals(List.of(), changes.get(song).sendWarnings());
    }

    /** Audio sources that cannot travel mark the project, and library paths stay inside their root. */
    @Test void projectAndPathRules() throws Exception {
        Side a = side("a", name -> true);
        // The song refers to a WAV that was never written.
        song(a.settings, "Missing", dir.resolve("outside/none.wav"));
        // Two sources from different folders are both named take.wav.
        song(a.settings, "Twice", wav(dir.resolve("x/take.wav"), 1), wav(dir.resolve("y/take.wav"), 2));
        var items = new SyncLibrary(a.settings, new SyncLibrary.Hashes(dir.resolve("hashes")), false).inventory(false);
        assertTrue(items.get(SONGS + "Missing.songprj").problem().startsWith("Audio file is missing"));
        assertTrue(items.get(SONGS + "Twice.songprj").problem().contains("share one name"));
        Path root = a.library();
        // A path that climbs out with .. is rejected.
        assertThrows(IOException.class, () -> SyncLibrary.confined(root, "uTrack24/../../escape"));
        // link points from inside the library to the temp folder above it, so a path through it
        // reaches this side's settings.json.sync outside the library and is rejected.
        Files.createSymbolicLink(root.resolve("link"), dir);
        assertThrows(IOException.class, () -> SyncLibrary.confined(root, "link/a/settings.json.sync"));
        // A path that stays inside resolves against the library root's real path.
        assertEquals(root.toRealPath().resolve("uTrack24/Playlists"), SyncLibrary.confined(root, "uTrack24/Playlists"));
    }
}
