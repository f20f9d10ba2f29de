/*
 * Finds other sync instances on the local network by UDP multicast. The constructor binds a shared
 * socket and starts a virtual listener thread. It also schedules an announcement every two seconds
 * on each usable IPv4 interface, carrying this instance's id, name, port and metadata revision.
 * The listener records peers and notes when the same id announces from another port. peers and
 * sameProfileDetected read those records and treat anything older than nine seconds as gone, and
 * close stops both threads' work.
 */
package com.js.usongmanage.sync;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncDiscovery implements AutoCloseable {
    private static final int PORT = 47631;
    /**
     * Announcements are accepted only when their protocol equals this string exactly, so instances
     * using another string ignore each other.
     */
    static final String PROTOCOL = "uSongManage.Sync.4";
    /**
     * Peers and same-profile sightings older than this are dropped, which tolerates several missed
     * two-second announcements.
     */
    private static final Duration EXPIRY = Duration.ofSeconds(9);

    /**
     * seen is a System.nanoTime value, so it is meaningful only as a difference within this
     * process.
     */
    record Peer(UUID id, String name, InetAddress address, int port, long seen) {
        @Override
        public String toString() {
            return name + " · " + address.getHostAddress() + ":" + port;
        }
    }

    private final UUID id;
    private final int instancePort;
    /**
     * Written by the listener thread and read by callers, hence volatile; Long.MIN_VALUE means no
     * sighting yet.
     */
    private volatile long sameProfileSeen = Long.MIN_VALUE;
    private final MulticastSocket socket;
    private final InetSocketAddress group;
    /**
     * Tracks the interfaces whose group membership is held; only announce touches it, and announce
     * runs on the single sender thread.
     */
    private final Set<NetworkInterface> joined = new HashSet<>();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private final Map<UUID, Peer> peers = new ConcurrentHashMap<>();

    SyncDiscovery(UUID id, Supplier<String> name, int port,
            LongSupplier metadataRevision) throws IOException {
        this.id = id;
        this.instancePort = port;
        group = new InetSocketAddress(InetAddress.getByName("239.255.83.77"), PORT);
        socket = new MulticastSocket(null);
        try {
            // Address reuse lets several instances on one machine bind this port; a time-to-live
            // of 1 keeps announcements on the local network.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            socket.setTimeToLive(1);
        } catch (IOException | RuntimeException error) {
            // Closing on failure keeps a half-configured socket from holding the port.
            socket.close();
            throw error;
        }
        Thread.ofVirtual().name("usongmanage-sync-discovery").start(this::listen);
        // With an initial delay of zero the first announcement goes out at once; name and metadata
        // revision are read again on each tick, so changes show in the next announcement.
        sender.scheduleAtFixedRate(() -> {
            var announcement = new JSONObject()
                    .put("protocol", PROTOCOL)
                    .put("id", id.toString())
                    .put("name", name.get())
                    .put("port", port)
                    .put("songMetadata", true)
                    .put("metadataRevision", metadataRevision.getAsLong())
                    .toString().getBytes(StandardCharsets.UTF_8);
            announce(announcement);
        }, 0, 2, TimeUnit.SECONDS);
    }

    // Sends on every active IPv4 multicast interface and leaves groups on interfaces that went away.
    private void announce(byte[] announcement) {
        try {
            var active = new HashSet<NetworkInterface>();
            for (var network : Collections.list(
                    NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, lack multicast or have no IPv4 address are skipped,
                // and leave the group further below if joined earlier.
                if (!network.isUp() || !network.supportsMulticast()
                        || network.inetAddresses()
                        .noneMatch(address -> address instanceof Inet4Address)) continue;
                active.add(network);
                try {
                    if (!joined.contains(network)) {
                        socket.joinGroup(group, network);
                        joined.add(network);
                    }
                    // A failure on one interface is ignored so the remaining interfaces still
                    // announce.
                    socket.setNetworkInterface(network);
                    socket.send(new DatagramPacket(
                            announcement, announcement.length, group));
                } catch (IOException ignored) {
                }
            }
            // Iterates a copy because entries are removed from joined inside the loop.
            for (var network : List.copyOf(joined)) {
                if (active.contains(network)) continue;
                try {
                    socket.leaveGroup(group, network);
                } catch (IOException ignored) {
                }
                joined.remove(network);
            }
        } catch (IOException ignored) {
        }
    }

    private void listen() {
        // Datagrams longer than the buffer are truncated, which usually leaves invalid JSON, and
        // the packet is ignored.
        var buffer = new byte[2_048];
        // Ends after close, once receive fails and the loop sees the closed socket.
        while (!socket.isClosed()) {
            var packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                var json = new JSONObject(new String(packet.getData(), 0,
                        packet.getLength(), StandardCharsets.UTF_8));
                if (!PROTOCOL.equals(json.optString("protocol"))) continue;
                var peerId = UUID.fromString(json.getString("id"));
                var peerPort = json.getInt("port");
                if (peerPort < 1 || peerPort > 65_535) continue;
                // Same profile on another port means a second instance is running.
                if (peerId.equals(id)) {
                    // Packets with this instance's id are never stored as peers; from its own port
                    // they are this instance's own announcements.
                    if (peerPort != instancePort) sameProfileSeen = System.nanoTime();
                    continue;
                }
                var peerName = json.getString("name");
                // Names that are blank or over 120 characters are dropped; a repeat from the same
                // id replaces the entry and refreshes seen.
                if (!peerName.isBlank() && peerName.length() <= 120)
                    peers.put(peerId, new Peer(peerId, peerName, packet.getAddress(),
                            peerPort, System.nanoTime()));
            } catch (IOException | IllegalArgumentException | JSONException ignored) {
            }
        }
    }

    boolean sameProfileDetected() {
        var seen = sameProfileSeen;
        // Elapsed time is taken as a nanoTime difference, which stays correct even if the counter
        // wraps.
        return seen != Long.MIN_VALUE
                && System.nanoTime() - seen < EXPIRY.toNanos();
    }

    List<Peer> peers() {
        var now = System.nanoTime();
        // Expired peers are removed on each call; sorting by name, then id, gives a stable order
        // when names repeat.
        peers.values().removeIf(peer -> now - peer.seen() > EXPIRY.toNanos());
        return peers.values().stream()
                .sorted(Comparator.comparing(Peer::name).thenComparing(Peer::id)).toList();
    }

    @Override
    public void close() {
        // Closing the socket ends the listener loop, and shutdownNow stops further announcements.
        socket.close();
        sender.shutdownNow();
    }
}
