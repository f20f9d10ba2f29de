/*
 * Runs both ends of a framed JSON protocol over TCP. Each outgoing Session sends its requests
 * under its own lock. The listener gives each accepted socket its own virtual thread, which
 * dispatches on the first frame to an approval-guarded Passive session, a cancel, or a metadata
 * feed. The pending map's monitor controls admission, so there is at most one incoming session or
 * approval wait, and none while this instance has an outgoing session or is closed. Both sides
 * must compare first to record the library key and mode that put, get, remove and finish use.
 * Every Link joins a shared set so close() can break all blocked reads.
 */
package com.js.usongmanage.sync;

import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Library Sync with other uSongManage instances on the local network, and the song metadata feed
 * for uRemoteManage.
 *
 * The state folder (settings file + ".sync") holds identity.properties (this profile's id),
 * history.json (SyncHistory) and audio-hashes.properties (SyncLibrary.Hashes).
 *
 * One TCP listener on an ephemeral port, announced through SyncDiscovery, takes every connection.
 * Each message is a frame: a 4-byte big-endian length and that many bytes of UTF-8 JSON. Item
 * bytes follow their frames raw, in the sizes announced. The first frame names the connection:
 * - {"type":"connect","protocol","id","name","request"} asks for a session. This side runs its
 *   approve callback and answers {"type":"accepted","id","name"} or {"type":"refused","message"}.
 * - {"type":"cancel","id","request"} withdraws a pending request: {"withdrawn":true|false}.
 * - {"type":"metadata","protocol","name"} attaches a uRemoteManage client. This side sends
 *   {"type":"snapshot","revision","snapshot":RemoteSongMetadata.snapshot} at once and again
 *   whenever the snapshot changes; the client sends nothing and closes the connection to leave.
 * In a session the requester sends requests, each answered with {"ok":true,...} or
 * {"ok":false,"message"}: ping; compare {metadata, full, library} → {items, library, devices};
 * put {path, revision, previous, header} → {need} then the bytes → {}; get {path, revision} →
 * {header}, answered by {need} (or {"abort":true}) and then the bytes; remove {path, revision};
 * finish {revisions, log}; close (no answer). Transfers, removals and finish are refused before a
 * compare.
 */
public final class SyncNetwork {
    private static final Logger LOG = Logger.getLogger(SyncNetwork.class.getName());
    /**
     * Largest accepted frame body, 64 MiB; receive rejects a larger or negative length prefix
     * before allocating.
     */
    private static final int FRAME_LIMIT = 64 * 1024 * 1024;
    /** The approval dialog closes after 50 s and the callback waits at most 60 s. */
    private static final int APPROVAL_TIMEOUT = 75_000;
    /**
     * Read timeout of five minutes for put, get, remove and finish answers, which may wait on disk
     * work at the peer.
     */
    private static final int REQUEST_TIMEOUT = 300_000;
    /**
     * Five seconds: used for the TCP connect, pings, cancel requests and the farewell close frame.
     */
    private static final int PING_TIMEOUT = 5_000;
    /**
     * Thirty minutes: how long a Passive session waits for the requester's next frame before the
     * read times out and the session ends.
     */
    private static final int IDLE_TIMEOUT = 30 * 60_000;
    /**
     * Milliseconds between snapshot rebuilds for each metadata client.
     */
    private static final long METADATA_POLL = 3_000;

    private final UUID id;
    private final Supplier<ApplicationSettings> settings;
    private final Predicate<String> approve;
    private final Runnable changed;
    private final Consumer<Boolean> remoteMetadataActive;
    private final SyncHistory history;
    private final SyncLibrary.Hashes hashes;
    private final ServerSocket server;
    private final SyncDiscovery discovery;
    /**
     * Every open Link, so close() can shut their sockets and unblock threads reading from them.
     */
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    /**
     * Outgoing sessions; while any is here, serve refuses incoming requests as busy.
     */
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /** Requests waiting for approval, by peer id and request id. Also the lock for receiving. */
    private final Map<String, Thread> pending = new HashMap<>();
    /**
     * Written only while holding the pending monitor, and read without it by connectionStatus and
     * receivingSession.
     */
    private volatile Receiving receiving;
    private final AtomicInteger metadataClients = new AtomicInteger();
    /**
     * Guarded by the synchronized revision method; shared by all metadata clients.
     */
    private String lastSnapshot;
    /**
     * Read by discovery through the supplier given in the constructor, so announcements carry the
     * latest snapshot revision.
     */
    private volatile long metadataRevision;
    /**
     * Set first in close(); serve checks it under the pending monitor both before and after
     * approval.
     */
    private volatile boolean closed;

    /**
     * The peer of the approved incoming session, for the status text.
     */
    private record Receiving(UUID peer, String name) {}

    public SyncNetwork(Path state, Supplier<ApplicationSettings> settings, Predicate<String> approve,
            Runnable changed, Consumer<Boolean> remoteMetadataActive) throws IOException {
        this.settings = settings;
        this.approve = approve;
        this.changed = changed;
        this.remoteMetadataActive = remoteMetadataActive;
        // The state folder must exist before identity, history and hashes files are read or
        // written in it.
        Files.createDirectories(state);
        id = identity(state.resolve("identity.properties"));
        history = new SyncHistory(state);
        hashes = new SyncLibrary.Hashes(state.resolve("audio-hashes.properties"));
        // Port 0 lets the system pick a free port; discovery announces the port that was actually
        // bound.
        server = new ServerSocket(0);
        try {
            discovery = new SyncDiscovery(id, this::displayName, server.getLocalPort(), () -> metadataRevision);
        } catch (IOException | RuntimeException failure) {
            server.close();
            throw failure;
        }
        // Started last, so connections are handled only once every field is set.
        Thread.ofVirtual().name("usongmanage-sync-listener").start(this::listen);
    }

    private static UUID identity(Path file) throws IOException {
        // A missing key reads as "", which UUID.fromString rejects like a malformed value, so both
        // cases create and persist a new random id.
        Properties stored = SyncMetadata.readProperties(file);
        try {
            return UUID.fromString(stored.getProperty("id", ""));
        } catch (IllegalArgumentException missing) {
            UUID created = UUID.randomUUID();
            stored.setProperty("id", created.toString());
            // Written atomically so a crash mid-write cannot leave a half-written identity file.
            SyncMetadata.writeAtomic(file, SyncMetadata.propertyBytes(stored));
            return created;
        }
    }

    /** The host name, with the profile when one is chosen, e.g. "studio · rehearsal". */
    public static String defaultDisplayName() {
        return DefaultName.VALUE;
    }

    /**
     * Holder class: the name is computed once, on the first defaultDisplayName call, with the
     * JVM's class initialisation making that thread-safe.
     */
    private static final class DefaultName {
        static final String VALUE = compute();

        private static String compute() {
            // Tries the Windows variable, then the Unix one, then the resolver; a failed lookup
            // leaves an empty host and the fixed fallback name below.
            String host = System.getenv("COMPUTERNAME");
            if (host == null || host.isBlank()) host = System.getenv("HOSTNAME");
            if (host == null || host.isBlank()) {
                try {
                    host = InetAddress.getLocalHost().getHostName();
                } catch (IOException unknown) {
                    host = "";
                }
            }
            String name = host.isBlank() ? "uSongManage" : host.strip();
            String profile = System.getProperty("usongmanage.profile", "").strip();
            if (!profile.isEmpty()) name += " · " + profile;
            // Control characters are stripped, then the result is cut to 120 characters, so
            // environment values cannot inject line breaks into announcements or dialogs.
            name = name.replaceAll("\\p{Cntrl}", "");
            return name.length() > 120 ? name.substring(0, 120) : name;
        }
    }

    public String displayName() {
        // A blank name in the settings means the computed default.
        String name = settings.get().syncName();
        return name.isBlank() ? defaultDisplayName() : name;
    }

    public String connectionStatus() {
        // An incoming session takes precedence; otherwise the first outgoing session found, or ""
        // when there is none.
        Receiving incoming = receiving;
        if (incoming != null) return "Library Sync with " + incoming.name();
        return sessions.stream().findFirst().map(session -> "Connected to " + session.peer.name()).orElse("");
    }

    public boolean remoteMetadataConnected() {
        return metadataClients.get() > 0;
    }

    List<SyncDiscovery.Peer> peers() {
        return discovery.peers();
    }

    boolean sameProfileDetected() {
        return discovery.sameProfileDetected();
    }

    boolean receivingSession() {
        return receiving != null;
    }

    JSONArray recentSessions() throws IOException {
        return history.entries();
    }

    /** The text of a failure, unwrapped from the executor exceptions around it. */
    static String message(Throwable failure) {
        // Walks down the executor wrappers as long as they have a cause, e.g. a
        // CompletionException around an IOException("Disk full") gives "Disk full".
        Throwable cause = failure;
        while ((cause instanceof ExecutionException || cause instanceof CompletionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String text = cause.getMessage();
        // A null or blank message falls back to the class name, e.g. "NullPointerException".
        return text == null || text.isBlank() ? cause.getClass().getSimpleName() : text;
    }

    public void close() {
        // Set before anything else so an approval that finishes during shutdown is reported as
        // withdrawn.
        closed = true;
        discovery.close();
        try {
            // Closing the server makes the blocked accept in listen throw and ends its loop.
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (pending) {
            // Wakes handlers waiting in the approve callback so they can refuse and return.
            pending.values().forEach(Thread::interrupt);
        }
        // Closing the sockets ends blocked reads in sessions and metadata feeds on other threads.
        links.forEach(Link::close);
    }

    // ---- requesting side

    /** Blocks until the peer approves (a Session) or refuses (an IOException with its reason). */
    Session connect(SyncDiscovery.Peer peer, String requestId) throws IOException {
        Link link = open(peer);
        try {
            // The first reply arrives only after the user on the peer answers the approval dialog,
            // hence the long timeout.
            link.socket.setSoTimeout(APPROVAL_TIMEOUT);
            link.send(new JSONObject().put("type", "connect").put("protocol", SyncDiscovery.PROTOCOL)
                    .put("id", id.toString()).put("name", displayName()).put("request", requestId));
            JSONObject reply;
            try {
                reply = link.receive();
            } catch (IOException lost) {
                // A timeout or dropped connection while waiting is reported as no answer, keeping
                // the cause.
                throw new IOException("No answer from " + peer.name() + ".", lost);
            }
            // The peer's refusal frame carries a message, and it becomes the exception text; any
            // other frame without one gets the generic refusal.
            if (!"accepted".equals(reply.optString("type"))) {
                throw new IOException(reply.optString("message", peer.name() + " refused the Library Sync."));
            }
            Session session = new Session(peer, link);
            // Registered so this instance refuses incoming requests while the session lasts.
            sessions.add(session);
            return session;
        } catch (IOException failure) {
            // Every failure path closes the link, so a refused request leaves no socket behind.
            link.close();
            throw failure;
        }
    }

    /** True when the peer withdrew the pending request. */
    boolean cancelConnection(SyncDiscovery.Peer peer, String requestId) {
        try {
            // A separate short connection, since the original one is blocked waiting for the
            // approval answer.
            Link link = open(peer);
            try {
                link.socket.setSoTimeout(PING_TIMEOUT);
                link.send(new JSONObject().put("type", "cancel").put("id", id.toString()).put("request", requestId));
                // The peer matches on "id/request", the same key serve registered; a missing field
                // reads as false.
                return link.receive().optBoolean("withdrawn");
            } finally {
                link.close();
            }
        } catch (IOException failure) {
            // Unreachable peers and timeouts count as not withdrawn.
            return false;
        }
    }

    private Link open(SyncDiscovery.Peer peer) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(peer.address(), peer.port()), PING_TIMEOUT);
            // The Link registers itself in links once its streams exist.
            return new Link(socket);
        } catch (IOException failure) {
            // The unconnected socket is closed here because no Link owns it yet.
            socket.close();
            throw new IOException("Could not reach " + peer.name() + " · " + message(failure), failure);
        }
    }

    /** A session this instance started. Requests run one at a time. */
    final class Session implements AutoCloseable {
        final SyncDiscovery.Peer peer;
        private final Link link;
        /**
         * One request and its answer must not interleave with another on the same stream, so every
         * exchange holds this lock.
         */
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Volatile because stillOpen and close read it from other threads.
         */
        private volatile boolean open = true;
        /**
         * The mode of the last comparison; transfer, remove and finish reuse it.
         */
        private boolean showMetadata;
        /** The history key of the last comparison; null before one. */
        private String library;

        private Session(SyncDiscovery.Peer peer, Link link) {
            this.peer = peer;
            this.link = link;
        }

        /** A ping; completes with false (never exceptionally) when the session is gone. */
        CompletableFuture<Boolean> stillOpen() {
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            // Runs on its own virtual thread because lock may wait for a long transfer to finish.
            Thread.ofVirtual().start(() -> {
                boolean alive;
                lock.lock();
                try {
                    // Any transport failure has already released the session inside request, so
                    // the next call sees open false.
                    alive = open && request(new JSONObject().put("type", "ping"), PING_TIMEOUT) != null;
                } catch (IOException | RuntimeException failure) {
                    alive = false;
                } finally {
                    lock.unlock();
                }
                result.complete(alive);
            });
            return result;
        }

        /** Drops a dead session without network traffic. */
        void release() {
            // Marked closed first so concurrent send calls fail fast, then removed from sessions
            // so incoming requests are no longer refused as busy.
            open = false;
            sessions.remove(this);
            link.close();
        }

        @Override
        public void close() {
            if (!open) return;
            // If a request holds the lock, its frames are in flight and a close frame would
            // interleave with them, so it is skipped; release then closes the socket under it.
            if (lock.tryLock()) {
                try {
                    link.socket.setSoTimeout(PING_TIMEOUT);
                    link.send(new JSONObject().put("type", "close"));
                } catch (IOException ignored) {
                } finally {
                    lock.unlock();
                }
            }
            release();
        }

        List<SyncPlan.Change> compare(boolean metadataOnly, boolean fullRecheck) throws IOException {
            lock.lock();
            try {
                ApplicationSettings current = settings.get();
                // The peer scans while this side scans.
                send(new JSONObject().put("type", "compare").put("metadata", metadataOnly)
                        .put("full", fullRecheck).put("library", current.projectLibrary().toString()), 0);
                Map<String, SyncPlan.Item> local;
                try {
                    // The local scan runs while the peer scans, so the two scans overlap.
                    local = new SyncLibrary(current, hashes, metadataOnly).inventory(fullRecheck);
                } catch (IOException | RuntimeException failure) {
                    // The peer's answer is still on its way, so the session is out of step.
                    release();
                    throw failure;
                }
                JSONObject reply = answer();
                Map<String, SyncPlan.Item> remote = new HashMap<>();
                JSONArray items = reply.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    SyncPlan.Item item = item(items.getJSONObject(i));
                    remote.put(item.path(), item);
                }
                // Recorded only after a valid answer, so a failed compare leaves the previous mode
                // and key in place.
                showMetadata = metadataOnly;
                library = libraryKey(current, reply.getString("library"));
                Map<String, String> baseline = history.baseline(peer.id().toString(),
                        library + (metadataOnly ? "/show" : ""));
                List<SyncPlan.Change> plan = SyncPlan.compare(local, remote, baseline);
                if (metadataOnly) {
                    return plan.stream().map(change -> ShowMetadataSync.authoritative(change, baseline)).toList();
                }
                Set<String> peerDevices = new HashSet<>();
                // Directory names of the devices enabled on the peer, used to mark projects it
                // cannot receive.
                reply.getJSONArray("devices").forEach(device -> peerDevices.add(device.toString()));
                return plan.stream().map(change -> complete(change, baseline, local, remote,
                        devices(current), peerDevices, peer.name())).toList();
            } catch (JSONException invalid) {
                // A malformed answer leaves the stream position unknown, so the session is
                // dropped.
                release();
                throw new IOException("Invalid answer from " + peer.name() + ".", invalid);
            } finally {
                lock.unlock();
            }
        }

        /** progress receives the item's cumulative bytes. */
        void transfer(SyncPlan.Change change, SyncPlan.Direction direction, Consumer<Long> progress)
                throws IOException {
            lock.lock();
            try {
                // Transfers need the mode and key set by a comparison, and the peer refuses them
                // too.
                if (library == null) throw new IOException("Compare the libraries first.");
                SyncPlan.Item source = change.source(direction);
                SyncPlan.Item target = change.target(direction);
                // The revision the target holds now, or "" when the target has no copy.
                String previous = target == null ? "" : target.revision();
                SyncLibrary local = new SyncLibrary(settings.get(), hashes, showMetadata);
                if (direction == SyncPlan.Direction.SEND) {
                    SyncLibrary.Outgoing outgoing = local.outgoing(change.path(), source.revision());
                    JSONObject reply = request(new JSONObject().put("type", "put").put("path", change.path())
                            .put("revision", source.revision()).put("previous", previous)
                            .put("header", outgoing.header()), REQUEST_TIMEOUT);
                    // The peer lists only the parts it lacks, and only those are streamed.
                    List<String> needed = strings(reply.getJSONArray("need"));
                    try {
                        SyncLibrary.send(link.out, outgoing, needed, progress);
                    } catch (IOException failure) {
                        // A partial stream leaves the peer waiting for bytes, so the connection
                        // cannot be reused.
                        release();
                        throw lost(failure);
                    }
                    // The peer's final ok confirms it stored the item; a refusal here throws with
                    // its reason.
                    answer();
                } else if (direction == SyncPlan.Direction.RECEIVE) {
                    JSONObject reply = request(new JSONObject().put("type", "get").put("path", change.path())
                            .put("revision", source.revision()), REQUEST_TIMEOUT);
                    SyncLibrary.Incoming incoming;
                    try {
                        incoming = local.incoming(change.path(), previous, source.revision(),
                                reply.getJSONObject("header"));
                    } catch (IOException | RuntimeException refused) {
                        // The peer is waiting after sending the header, so the abort lets its get
                        // return without streaming and keeps both sides in step.
                        send(new JSONObject().put("abort", true), REQUEST_TIMEOUT);
                        throw refused;
                    }
                    // The needed parts follow as raw bytes, so nothing may be sent or read between
                    // this frame and receive.
                    send(new JSONObject().put("need", incoming.needed()), REQUEST_TIMEOUT);
                    try {
                        incoming.receive(link.in, progress);
                    } catch (SyncLibrary.Broken failure) {
                        release();
                        throw lost(failure);
                    }
                } else {
                    // A change with neither direction chosen cannot be transferred.
                    throw new IOException("Choose a version first.");
                }
            } catch (JSONException invalid) {
                release();
                throw new IOException("Invalid answer from " + peer.name() + ".", invalid);
            } finally {
                lock.unlock();
            }
        }

        /** Deletes on the peer when only the peer has the project, otherwise here. */
        void remove(SyncPlan.Change change) throws IOException {
            lock.lock();
            try {
                // With no local copy the peer deletes, giving the peer's revision; otherwise the
                // local copy is deleted with its own revision.
                if (change.local() == null) {
                    request(new JSONObject().put("type", "remove").put("path", change.path())
                            .put("revision", change.remote().revision()), REQUEST_TIMEOUT);
                } else {
                    // The peer checks for a comparison on its side; this branch checks it here.
                    if (library == null) throw new IOException("Compare the libraries first.");
                    new SyncLibrary(settings.get(), hashes, showMetadata).remove(change.path(),
                            change.local().revision());
                }
            } finally {
                lock.unlock();
            }
        }

        /** Saves the result in the history of both computers. */
        void finish(Map<String, String> revisions, List<String> log) throws IOException {
            lock.lock();
            try {
                request(new JSONObject().put("type", "finish").put("revisions", new JSONObject(revisions))
                        .put("log", new JSONArray(log)), REQUEST_TIMEOUT);
                // Saved locally only after the peer accepted, so a refusal leaves neither history
                // changed by this call.
                history.save(peer.id().toString(), peer.name(), library, revisions, log, showMetadata);
            } finally {
                lock.unlock();
            }
        }

        private JSONObject request(JSONObject message, int timeout) throws IOException {
            send(message, timeout);
            return answer();
        }

        private void send(JSONObject message, int timeout) throws IOException {
            if (!open) throw new IOException("The connection to " + peer.name() + " is closed.");
            try {
                // The timeout set here also governs the read in the following answer.
                link.socket.setSoTimeout(timeout);
                link.send(message);
            } catch (IOException failure) {
                release();
                throw lost(failure);
            }
        }

        /** The peer's answer; a refusal becomes an IOException with the peer's reason. */
        private JSONObject answer() throws IOException {
            JSONObject reply;
            try {
                reply = link.receive();
            } catch (IOException failure) {
                release();
                throw lost(failure);
            }
            // A refusal completes its exchange, so the session stays open; only transport failures
            // release it.
            if (!reply.optBoolean("ok")) throw new IOException(reply.optString("message", "Refused by " + peer.name() + "."));
            return reply;
        }

        private IOException lost(IOException failure) {
            return new IOException("The connection to " + peer.name() + " was lost.", failure);
        }
    }

    /**
     * Adds to a complete-project change what the plan alone cannot know: a project that was synced
     * before (its baseline revision is not "") and now exists on one side only was deleted on the
     * other, so the remaining copy may be deleted too, unless a playlist on that side uses it. A
     * project whose device is not enabled on the receiving side cannot be copied there.
     */
    static SyncPlan.Change complete(SyncPlan.Change change, Map<String, String> baseline,
            Map<String, SyncPlan.Item> local, Map<String, SyncPlan.Item> remote, Set<String> localDevices,
            Set<String> peerDevices, String peerName) {
        // Paths that SyncMetadata includes pass through unchanged.
        if (SyncMetadata.includes(change.path())) return change;
        SyncPlan.Removal removal = null;
        // "" means this path was never synced with this library pair.
        String recorded = baseline.getOrDefault(change.path(), "");
        // The only copy when exactly one side lacks the project; null when both sides have it.
        SyncPlan.Item remaining = change.local() == null ? change.remote() : change.remote() == null ? change.local() : null;
        if (remaining != null && !recorded.isEmpty()) {
            // Playlists are searched on the side that still holds the project.
            Map<String, SyncPlan.Item> side = change.local() == null ? remote : local;
            List<String> references = change.playlist() ? List.of() : side.values().stream()
                    .filter(item -> item.playlist() && item.dependencies().contains(change.path()))
                    .map(SyncPlan.Item::name).sorted().toList();
            // The first flag is true when the remaining copy changed since the last sync, e.g.
            // recorded "r1" and remaining "r2"; references lists the playlist names that depend on
            // the path, sorted.
            removal = new SyncPlan.Removal(!remaining.revision().equals(recorded), references);
        }
        // The first list is built against the peer's enabled devices and the second against this
        // computer's.
        return new SyncPlan.Change(change.path(), change.local(), change.remote(), change.direction(),
                unavailable(change.path(), peerDevices, peerName + "'s"),
                unavailable(change.path(), localDevices, "this computer's"), removal);
    }

    private static List<String> unavailable(String path, Set<String> devices, String computer) {
        // The first path segment is the device folder: "abc/x" gives "abc", while a path without
        // '/' gives an empty folder.
        String folder = path.substring(0, Math.max(0, path.indexOf('/')));
        for (SupportedDevice device : ProjectLibraryLayout.devices()) {
            // Only paths under a known device folder can be unavailable; the first device matching
            // the folder decides.
            if (folder.equals(ProjectLibraryLayout.directoryName(device)) && !devices.contains(folder)) {
                return List.of(device.getDisplayName() + " is not enabled in " + computer + " settings.");
            }
        }
        return List.of();
    }

    private static Set<String> devices(ApplicationSettings settings) {
        Set<String> result = new HashSet<>();
        // Directory names, the same form that paths start with and that compare sends as
        // "devices".
        for (SupportedDevice device : settings.devices()) result.add(ProjectLibraryLayout.directoryName(device));
        return result;
    }

    /** History entries are kept per pair of libraries, so a moved library starts without a baseline. */
    private static String libraryKey(ApplicationSettings settings, String peerLibrary) {
        // Built this side first, so the two computers store mirrored keys: "/a ⇄ /b" on one and
        // "/b ⇄ /a" on the other.
        return settings.projectLibrary() + " ⇄ " + peerLibrary;
    }

    // ---- receiving side

    private void listen() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // One virtual thread per connection, so a long approval or session never blocks
                // accept.
                Thread.ofVirtual().name("usongmanage-sync-connection").start(() -> handle(socket));
            } catch (IOException failure) {
                // After close() the accept failure is expected and not logged; other failures are
                // logged and the loop keeps accepting.
                if (!server.isClosed()) LOG.log(Level.FINE, "Library Sync listener", failure);
            }
        }
    }

    private void handle(Socket socket) {
        Link link;
        try {
            link = new Link(socket);
        } catch (IOException failure) {
            // Without a Link the socket is not tracked, and the connection is dropped.
            return;
        }
        try {
            // The opening frame must arrive within ten seconds; later phases set their own
            // timeouts.
            socket.setSoTimeout(10_000);
            JSONObject hello = link.receive();
            switch (hello.optString("type")) {
                case "connect" -> serve(link, hello);
                case "cancel" -> link.send(new JSONObject().put("withdrawn",
                        withdraw(hello.optString("id") + "/" + hello.optString("request"))));
                case "metadata" -> serveMetadata(link, hello);
                default -> link.send(refusal("Unknown request."));
            }
        } catch (IOException | JSONException | IllegalArgumentException ended) {
            LOG.log(Level.FINE, "Library Sync connection ended", ended);
        } finally {
            // Always closed here, which is also what ends a Passive session or metadata feed.
            link.close();
        }
    }

    private boolean withdraw(String key) {
        synchronized (pending) {
            Thread waiting = pending.remove(key);
            // The interrupt wakes the approval thread, whose serve then sees Thread.interrupted
            // and answers with a withdrawal.
            if (waiting != null) waiting.interrupt();
            return waiting != null;
        }
    }

    private static JSONObject refusal(String message) {
        // Carries both "type" and "ok", so the requester reads it as a refusal whether it is
        // waiting on the opening reply in connect or on a request answer.
        return new JSONObject().put("type", "refused").put("ok", false).put("message", message);
    }

    private void serve(Link link, JSONObject hello) throws IOException {
        if (!SyncDiscovery.PROTOCOL.equals(hello.optString("protocol"))) {
            link.send(refusal("The other computer runs a different version of uSongManage."));
            return;
        }
        // A malformed id throws IllegalArgumentException, which handle treats as a finished
        // connection.
        UUID peer = UUID.fromString(hello.getString("id"));
        String name = hello.getString("name"), key = peer + "/" + hello.getString("request");
        synchronized (pending) {
            // One request at a time: any approved session, pending approval or outgoing session
            // makes this instance busy.
            if (closed || receiving != null || !pending.isEmpty() || !sessions.isEmpty()) {
                link.send(refusal(displayName() + " is busy with another Library Sync."));
                return;
            }
            // Registered under the monitor so withdraw and close can find and interrupt this
            // thread.
            pending.put(key, Thread.currentThread());
        }
        boolean approved, withdrawn;
        try {
            // Blocks this thread until the user answers; a throwing callback counts as a refusal.
            approved = approve.test(name);
        } catch (RuntimeException failure) {
            approved = false;
        }
        synchronized (pending) {
            pending.remove(key);
            // Cleared here, before any socket I/O, which an interrupt would abort.
            withdrawn = Thread.interrupted() || closed;
            // Set under the same monitor as the busy check, so no second request can be admitted
            // in between.
            if (approved && !withdrawn) receiving = new Receiving(peer, name);
        }
        if (withdrawn) {
            link.send(refusal("The request was withdrawn."));
            return;
        }
        if (!approved) {
            link.send(refusal(displayName() + " did not accept the Library Sync."));
            return;
        }
        Passive session = new Passive(link, peer, name);
        try {
            link.send(new JSONObject().put("type", "accepted").put("id", id.toString()).put("name", displayName()));
            do {
                // The timeout is set again before each request, so each must arrive within 30
                // minutes of the last answer; a timeout ends the loop through an IOException.
                link.socket.setSoTimeout(IDLE_TIMEOUT);
            } while (session.next());
        } finally {
            // Runs however the session ends, so the busy state clears and local changes are
            // reported even after a failure.
            receiving = null;
            if (session.modified) changed.run();
        }
    }

    /** This side of a session another computer started. */
    private final class Passive {
        private final Link link;
        private final UUID peer;
        private final String name;
        /**
         * modified records whether any put or remove ran, for the changed callback in serve.
         */
        private boolean showMetadata, modified;
        /**
         * Null until a compare, which blocks every request except ping, compare and close.
         */
        private String library;

        Passive(Link link, UUID peer, String name) {
            this.link = link;
            this.peer = peer;
            this.name = name;
        }

        /** Answers one request; false when the session ends. */
        boolean next() throws IOException {
            JSONObject request = link.receive();
            String type = request.optString("type");
            // The requester expects no answer to close.
            if (type.equals("close")) return false;
            try {
                if (!type.equals("ping") && !type.equals("compare") && library == null) {
                    throw new IOException("Compare the libraries first.");
                }
                switch (type) {
                    case "ping" -> link.send(ok());
                    case "compare" -> compare(request);
                    case "put" -> put(request);
                    case "get" -> get(request);
                    case "remove" -> {
                        modified = true;
                        // Marked modified before deleting, so the changed callback runs even if
                        // the deletion fails partway.
                        library().remove(request.getString("path"), request.getString("revision"));
                        link.send(ok());
                    }
                    case "finish" -> {
                        Map<String, String> revisions = new HashMap<>();
                        JSONObject stored = request.getJSONObject("revisions");
                        for (String path : stored.keySet()) revisions.put(path, stored.getString(path));
                        // Stored under this side's key, which mirrors the requester's.
                        history.save(peer.toString(), name, library, revisions,
                                strings(request.getJSONArray("log")), showMetadata);
                        link.send(ok());
                    }
                    default -> throw new IOException("Unknown request.");
                }
            } catch (IOException | JSONException | IllegalArgumentException refused) {
                // After a failed connection this send fails too, which ends the session.
                link.send(new JSONObject().put("ok", false).put("message", message(refused)));
            }
            return true;
        }

        private SyncLibrary library() {
            // A fresh library per request, using the current settings and the mode of the last
            // compare.
            return new SyncLibrary(settings.get(), hashes, showMetadata);
        }

        private void compare(JSONObject request) throws IOException {
            ApplicationSettings current = settings.get();
            boolean metadataOnly = request.getBoolean("metadata");
            JSONArray items = new JSONArray();
            new SyncLibrary(current, hashes, metadataOnly).inventory(request.getBoolean("full")).values()
                    .forEach(item -> items.put(json(item)));
            showMetadata = metadataOnly;
            // Example: requester library "/a", this library "/b" gives "/b ⇄ /a" here.
            library = libraryKey(current, request.getString("library"));
            link.send(ok().put("items", items).put("library", current.projectLibrary().toString())
                    .put("devices", new JSONArray(devices(current))));
        }

        private void put(JSONObject request) throws IOException {
            // Checked before answering, so a refused put is reported as ok false before any bytes
            // are sent.
            SyncLibrary.Incoming incoming = library().incoming(request.getString("path"),
                    request.getString("previous"), request.getString("revision"), request.getJSONObject("header"));
            link.send(ok().put("need", incoming.needed()));
            modified = true;
            try {
                incoming.receive(link.in, bytes -> { });
            } catch (SyncLibrary.Broken lost) {
                // A broken stream leaves unread bytes, so the connection closes and the next
                // receive ends the session.
                link.close();
                throw lost;
            }
            // The final ok tells the requester the item is stored.
            link.send(ok());
        }

        private void get(JSONObject request) throws IOException {
            SyncLibrary.Outgoing outgoing = library().outgoing(request.getString("path"),
                    request.getString("revision"));
            // The requester answers the header with the needed parts or with an abort.
            link.send(ok().put("header", outgoing.header()));
            JSONObject reply = link.receive();
            // After an abort nothing is streamed and the session waits for the next request.
            if (reply.optBoolean("abort")) return;
            try {
                SyncLibrary.send(link.out, outgoing, strings(reply.getJSONArray("need")), bytes -> { });
            } catch (IOException lost) {
                link.close();
                throw lost;
            }
        }
    }

    private static JSONObject ok() {
        return new JSONObject().put("ok", true);
    }

    // ---- uRemoteManage

    private void serveMetadata(Link link, JSONObject hello) throws IOException {
        if (!SyncDiscovery.PROTOCOL.equals(hello.optString("protocol"))) {
            link.send(refusal("Unsupported metadata protocol."));
            return;
        }
        // No read timeout, since the client may stay silent as long as it is attached.
        link.socket.setSoTimeout(0);
        metadataClients.incrementAndGet();
        // Snapshots are pushed from a separate thread while this one only reads, to detect when
        // the client leaves.
        Thread sender = Thread.ofVirtual().name("usongmanage-remote-metadata").start(() -> pushMetadata(link));
        try {
            // The client sends nothing; the read ends when it leaves.
            while (link.in.read() >= 0) {
                // ignored
            }
        } finally {
            // Stops the sender and updates the client count, whether the client left cleanly or
            // the read failed.
            sender.interrupt();
            metadataClients.decrementAndGet();
        }
    }

    private void pushMetadata(Link link) {
        String sent = null;
        while (!Thread.currentThread().isInterrupted() && !closed) {
            String snapshot = null;
            try {
                // A failed build is logged and retried after the next pause, without dropping the
                // client.
                snapshot = RemoteSongMetadata.snapshot(settings.get()).toString();
            } catch (IOException | RuntimeException failure) {
                LOG.log(Level.WARNING, "Could not build the uRemoteManage metadata", failure);
            }
            // Sent only when it differs from what this client last received, so an idle library
            // costs one rebuild every three seconds and no traffic.
            if (snapshot != null && !snapshot.equals(sent)) {
                long revision = revision(snapshot);
                // The active flag is true only while a snapshot is being sent.
                remoteMetadataActive.accept(true);
                try {
                    link.send(new JSONObject().put("type", "snapshot").put("revision", revision)
                            .put("snapshot", new JSONObject(snapshot)));
                    sent = snapshot;
                } catch (IOException gone) {
                    // Closing the socket ends the read loop in serveMetadata, which then stops
                    // this thread.
                    link.close();
                    return;
                } finally {
                    remoteMetadataActive.accept(false);
                }
            }
            try {
                Thread.sleep(METADATA_POLL);
            } catch (InterruptedException ended) {
                return;
            }
        }
    }

    /** The announced revision goes up whenever the snapshot differs from the last one built. */
    private synchronized long revision(String snapshot) {
        // Shared by all clients: if two senders build the same new snapshot, the first raises the
        // revision to, say, 5 and the second also gets 5.
        if (!snapshot.equals(lastSnapshot)) {
            lastSnapshot = snapshot;
            metadataRevision++;
        }
        return metadataRevision;
    }

    // ---- wire

    private static JSONObject json(SyncPlan.Item item) {
        // The field set must match item below, which reads every key back with get calls.
        return new JSONObject().put("path", item.path()).put("revision", item.revision())
                .put("bytes", item.bytes()).put("modified", item.modified())
                .put("dependencies", new JSONArray(item.dependencies())).put("problem", item.problem())
                .put("label", item.label()).put("projectRevision", item.projectRevision())
                .put("propertiesRevision", item.propertiesRevision()).put("audio", new JSONObject(item.audio()))
                .put("libraryAudio", new JSONArray(item.libraryAudio()))
                .put("portable", item.portableAudioReferences()).put("preview", item.valuePreview());
    }

    private static SyncPlan.Item item(JSONObject json) {
        Map<String, String> audio = new HashMap<>();
        JSONObject files = json.getJSONObject("audio");
        for (String key : files.keySet()) audio.put(key, files.getString(key));
        // Any missing or mistyped key throws JSONException, which compare reports as an invalid
        // answer.
        return new SyncPlan.Item(json.getString("path"), json.getString("revision"), json.getLong("bytes"),
                json.getLong("modified"), strings(json.getJSONArray("dependencies")), json.getString("problem"),
                json.getString("label"), json.getString("projectRevision"), json.getString("propertiesRevision"),
                Map.copyOf(audio), Set.copyOf(strings(json.getJSONArray("libraryAudio"))),
                json.getBoolean("portable"), json.getString("preview"));
    }

    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        // getString throws for elements that are not strings.
        for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        return result;
    }

    /** One TCP connection carrying frames. */
    private final class Link {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // Registered at once, so close() on the instance reaches connections that are still
            // mid-handshake.
            links.add(this);
        }

        void send(JSONObject message) throws IOException {
            byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
            // The length and body are written under one lock and flushed together, so frames from
            // different threads cannot interleave.
            synchronized (out) {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        }

        JSONObject receive() throws IOException {
            int length = in.readInt();
            // Example: the prefix 00 00 00 0B announces an 11-byte body such as {"ok":true}.
            if (length < 0 || length > FRAME_LIMIT) throw new IOException("Invalid Library Sync message.");
            byte[] bytes = in.readNBytes(length);
            // Fewer bytes than announced means the peer closed mid-frame.
            if (bytes.length != length) throw new java.io.EOFException("The connection closed.");
            try {
                return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException invalid) {
                throw new IOException("Invalid Library Sync message.", invalid);
            }
        }

        void close() {
            // Closing the socket makes blocked reads on other threads fail, which ends their
            // loops.
            links.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
