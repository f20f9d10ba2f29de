/*
 * Finds uRemoteManage hosts on the local network by UDP broadcast and downloads a host's shared
 * playlist library over HTTP. discover sends a query tagged with a random nonce to loopback and to
 * each broadcast address of the up, non-loopback interfaces, then listens for 750 ms and keeps
 * only replies that echo the nonce and pass field checks. fetch turns a user-typed address into a
 * URI through endpoint, reads a size-capped JSON body and repackages each playlist as standalone
 * JSON with its song count. Apart from the shared HTTP client, no state survives between calls.
 */
package com.js.usongmanage.importer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class RemotePlaylistClient {
    private static final int DISCOVERY_PORT = 43881;
    /**
     * Upper bound on the library body; fetch reads one byte past it to tell an oversized body from
     * one that fits exactly.
     */
    private static final int MAX_LIBRARY_BYTES = 2097408;
    /**
     * Redirects are never followed, so a 3xx answer reaches fetch as a non-200 status and becomes
     * an IOException.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .followRedirects(HttpClient.Redirect.NEVER).build();

    record Host(String id, String name, String address, int port) {
        String endpoint() { return "http://" + address + ":" + port; }
        @Override public String toString() { return name + " · " + address + ":" + port; }
    }

    record Playlist(String name, int songCount, String json) {
        @Override public String toString() { return name.isBlank() ? "Untitled playlist" : name; }
    }

    List<Host> discover() throws IOException {
        var destinations = new LinkedHashSet<InetAddress>();
        // Loopback is always queried so a host on the same machine is found; the set drops
        // broadcast addresses shared by several interfaces.
        destinations.add(InetAddress.getByName("127.0.0.1"));
        var interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            var network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;
            for (var address : network.getInterfaceAddresses()) {
                if (address.getBroadcast() != null) destinations.add(address.getBroadcast());
            }
        }
        // Replies must echo this nonce, which filters out answers meant for other clients or for
        // earlier discovery rounds.
        var nonce = UUID.randomUUID().toString();
        var query = ("uSongManage:discover:uRemoteManage:1:" + nonce).getBytes(StandardCharsets.US_ASCII);
        var hosts = new LinkedHashMap<String, Host>();
        try (var socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            for (var address : destinations) {
                // A failed send to one destination is swallowed so the remaining interfaces are
                // still queried.
                try { socket.send(new DatagramPacket(query, query.length,
                        new InetSocketAddress(address, DISCOVERY_PORT))); }
                catch (IOException ignored) { }
            }
            var started = System.nanoTime();
            var window = Duration.ofMillis(750).toNanos();
            while (!Thread.currentThread().isInterrupted()) {
                // The remaining time is recomputed after each packet, so the whole listen stays
                // within 750 ms however many replies arrive; for example, after 300 ms the next
                // receive waits at most 450 ms.
                var left = window - (System.nanoTime() - started);
                if (left <= 0) break;
                // Clamped to at least 1 ms because a socket timeout of 0 would block without
                // limit.
                socket.setSoTimeout((int) Math.max(1, left / 1_000_000));
                // Datagrams longer than 1024 bytes are truncated, which normally makes the JSON
                // parse fail and the reply be skipped.
                var packet = new DatagramPacket(new byte[1024], 1024);
                try { socket.receive(packet); }
                catch (SocketTimeoutException elapsed) { break; }
                if (packet.getPort() != DISCOVERY_PORT) continue;
                try {
                    var reply = new JSONObject(new String(packet.getData(), 0, packet.getLength(),
                            StandardCharsets.UTF_8));
                    if (!nonce.equals(reply.optString("nonce"))
                            || !"uRemoteManage".equals(reply.optString("service"))
                            || reply.optInt("version") != 1) continue;
                    var port = reply.optInt("port");
                    var id = reply.optString("id");
                    var name = reply.optString("name");
                    // The id must be exactly 36 characters of lowercase hex digits and hyphens.
                    if (port < 1 || port > 65535 || !id.matches("[0-9a-f-]{36}")
                            || name.isBlank() || name.length() > 96) continue;
                    var address = packet.getAddress();
                    var found = new Host(id, name, address.getHostAddress(), port);
                    // A loopback reply replaces any earlier entry for the same host id.
                    if (address.isLoopbackAddress()) hosts.put(id, found);
                    else hosts.putIfAbsent(id, found);
                } catch (JSONException ignored) { }
            }
        }
        // Hosts come out in the order their first accepted reply arrived.
        return List.copyOf(hosts.values());
    }

    List<Playlist> fetch(String address) throws IOException, InterruptedException {
        var endpoint = endpoint(address);
        var request = HttpRequest.newBuilder(endpoint.resolve("/api/playlist/shared-library"))
                .timeout(Duration.ofSeconds(8)).GET().build();
        var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try (var body = response.body()) {
            if (response.statusCode() != 200) {
                throw new IOException("This address did not accept a uRemoteManage playlist request.");
            }
            // Reads at most one byte beyond the cap, so an oversized body is detected without
            // buffering all of it.
            var bytes = body.readNBytes(MAX_LIBRARY_BYTES + 1);
            if (bytes.length > MAX_LIBRARY_BYTES) {
                throw new IOException("The shared Virtual Playlist library is too large.");
            }
            // Missing or wrongly typed fields throw JSONException from the getters, which the
            // catch below turns into an IOException.
            var result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (result.getInt("version") != 1) {
                throw new IOException("Unsupported playlist sharing version.");
            }
            var drafts = result.getJSONArray("playlists");
            var playlists = new ArrayList<Playlist>();
            for (int i = 0; i < drafts.length(); i++) {
                var draft = drafts.getJSONObject(i);
                var songs = draft.getJSONArray("songs");
                // Each playlist's json is a fresh object holding version 1, the name and the songs
                // array, and songCount is that array's length.
                playlists.add(new Playlist(draft.getString("name"), songs.length(),
                        new JSONObject().put("version", 1).put("name", draft.getString("name"))
                                .put("songs", songs).toString()));
            }
            return List.copyOf(playlists);
        } catch (JSONException invalid) {
            throw new IOException("Invalid playlist response from uRemoteManage.", invalid);
        }
    }

    static URI endpoint(String address) throws IOException {
        var text = address.strip();
        try {
            var uri = URI.create(text.contains("://") ? text : "http://" + text);
            // Only a bare host with an optional port and an empty or root path is accepted;
            // credentials, queries, fragments and port 0 are rejected.
            if (!List.of("http", "https").contains(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || !List.of("", "/").contains(uri.getPath())
                    || uri.getPort() == 0 || uri.getPort() > 65535) {
                throw new IllegalArgumentException();
            }
            return uri.getPort() == -1 && uri.getScheme().equals("http")
                    ? URI.create("http://" + uri.getHost() + ":8080") : uri;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Enter the uRemoteManage address, such as 192.168.1.20:8080.", invalid);
        }
    }
}
