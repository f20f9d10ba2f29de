// Stands for uRemoteManage, the companion app on the local network that cannot be had. It plays both parts that
// uSongManage talks to: the Virtual Playlist host that importer/RemotePlaylistClient discovers and reads, and
// the metadata client that sync/SyncNetwork serves.
//
//   java stubs/uremote/URemoteManage.java serve PLAYLISTS.json [--name NAME]
//       Answers the discovery query on UDP port 43881 and serves PLAYLISTS.json (the shared library:
//       {"version":1,"playlists":[{"name":…,"songs":[…]}]}) at /api/playlist/shared-library until stopped.
//   java stubs/uremote/URemoteManage.java metadata [--instance NAME] [--count N]
//       Finds a running uSongManage through its Library Sync announcements (multicast 239.255.83.77:47631),
//       connects to it as the metadata client and prints every snapshot it receives; stops after N snapshots.
//
// Run it where the instance runs, in the same network namespace (see README).

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class URemoteManage {
    private static final int DISCOVERY_PORT = 43881;
    private static final String QUERY = "uSongManage:discover:uRemoteManage:1:";
    private static final String PROTOCOL = "uSongManage.Sync.4";

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("serve")) {
            serve(Path.of(args[1]), option(args, "--name", "uRemoteManage"));
        } else if (args.length >= 1 && args[0].equals("metadata")) {
            metadata(option(args, "--instance", ""), Integer.parseInt(option(args, "--count", "0")));
        } else {
            System.err.println("Usage: java URemoteManage.java serve PLAYLISTS.json [--name NAME]\n"
                    + "       java URemoteManage.java metadata [--instance NAME] [--count N]");
            System.exit(2);
        }
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    // ---- Virtual Playlist host

    private static void serve(Path file, String name) throws IOException {
        Object library = parse(Files.readString(file));
        if (!(library instanceof Map<?, ?> root) || !Long.valueOf(1).equals(root.get("version"))
                || !(root.get("playlists") instanceof List<?> playlists)) {
            throw new IOException(file + " is not a version 1 shared playlist library.");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(0), 0);
        http.createContext("/api/playlist/shared-library", exchange -> {
            byte[] body;
            int status = 200;
            try {
                body = Files.readAllBytes(file);
            } catch (IOException unreadable) {
                body = new byte[0];
                status = 500;
            }
            if (!exchange.getRequestMethod().equals("GET")) status = 405;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        int port = http.getAddress().getPort();
        String id = UUID.randomUUID().toString();
        System.out.println("Serving " + playlists.size() + " playlist(s) from " + file + " as \"" + name
                + "\" on HTTP port " + port + "; answering discovery on UDP port " + DISCOVERY_PORT + ".");
        try (DatagramSocket socket = new DatagramSocket(DISCOVERY_PORT)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!query.startsWith(QUERY)) continue;
                String nonce = query.substring(QUERY.length());
                byte[] reply = ("{\"nonce\":" + quote(nonce) + ",\"service\":\"uRemoteManage\",\"version\":1,\"port\":"
                        + port + ",\"id\":" + quote(id) + ",\"name\":" + quote(name) + "}")
                        .getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                System.out.println("Answered discovery from " + packet.getAddress().getHostAddress());
            }
        }
    }

    // ---- metadata client

    private static void metadata(String instance, int count) throws IOException {
        InetSocketAddress address = find(instance);
        try (Socket socket = new Socket()) {
            socket.connect(address, 5000);
            var out = new DataOutputStream(socket.getOutputStream());
            var in = new DataInputStream(socket.getInputStream());
            byte[] hello = ("{\"type\":\"metadata\",\"protocol\":" + quote(PROTOCOL) + ",\"name\":\"uRemoteManage\"}")
                    .getBytes(StandardCharsets.UTF_8);
            out.writeInt(hello.length);
            out.write(hello);
            out.flush();
            System.out.println("Connected to " + address.getAddress().getHostAddress() + ":" + address.getPort());
            for (int received = 0; count == 0 || received < count; received++) {
                int length = in.readInt();
                if (length < 0 || length > 64 * 1024 * 1024) throw new IOException("Invalid message length.");
                String text = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                Object message = parse(text);
                if (!(message instanceof Map<?, ?> frame) || !"snapshot".equals(frame.get("type"))) {
                    System.out.println("Refused: " + text);
                    System.exit(1);
                    return;
                }
                Map<?, ?> snapshot = (Map<?, ?>) frame.get("snapshot");
                Object setlists = snapshot.get("setlists") instanceof Map<?, ?> value ? value.get("shows") : null;
                System.out.println("Snapshot revision " + frame.get("revision") + " · "
                        + ((List<?>) snapshot.get("songs")).size() + " song(s)"
                        + (setlists instanceof List<?> shows ? " · " + shows.size() + " show(s)" : ""));
                System.out.println(text);
            }
        }
    }

    /** Waits up to 15 s for an announcement of an instance that serves song metadata. */
    private static InetSocketAddress find(String instance) throws IOException {
        InetSocketAddress group = new InetSocketAddress(InetAddress.getByName("239.255.83.77"), 47631);
        try (MulticastSocket socket = new MulticastSocket(null)) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(group.getPort()));
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && network.supportsMulticast()
                        && network.inetAddresses().anyMatch(address -> address instanceof Inet4Address)) {
                    socket.joinGroup(group, network);
                }
            }
            socket.setSoTimeout(1000);
            long end = System.nanoTime() + 15_000_000_000L;
            byte[] buffer = new byte[2048];
            while (System.nanoTime() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException quiet) {
                    continue;
                }
                try {
                    if (parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))
                            instanceof Map<?, ?> announcement && PROTOCOL.equals(announcement.get("protocol"))
                            && Boolean.TRUE.equals(announcement.get("songMetadata"))
                            && (instance.isEmpty() || instance.equals(announcement.get("name")))
                            && announcement.get("port") instanceof Long port) {
                        System.out.println("Found \"" + announcement.get("name") + "\" (metadata revision "
                                + announcement.get("metadataRevision") + ")");
                        return new InetSocketAddress(packet.getAddress(), port.intValue());
                    }
                } catch (RuntimeException malformed) {
                    // not an announcement
                }
            }
        }
        throw new IOException("No uSongManage instance" + (instance.isEmpty() ? "" : " named \"" + instance + "\"")
                + " announced itself within 15 seconds.");
    }

    // ---- JSON (objects as maps, arrays as lists, integers as Long, other numbers as Double)

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static Object parse(String text) {
        int[] at = {0};
        Object value = value(text, at);
        skip(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("Trailing characters in JSON.");
        return value;
    }

    private static void skip(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) at[0]++;
    }

    private static Object value(String text, int[] at) {
        skip(text, at);
        if (at[0] >= text.length()) throw new IllegalArgumentException("Unexpected end of JSON.");
        char c = text.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> object = new LinkedHashMap<>();
            at[0]++;
            skip(text, at);
            if (text.charAt(at[0]) == '}') {
                at[0]++;
                return object;
            }
            while (true) {
                skip(text, at);
                if (text.charAt(at[0]) != '"') throw new IllegalArgumentException("Expected a JSON key.");
                String key = string(text, at);
                skip(text, at);
                if (text.charAt(at[0]++) != ':') throw new IllegalArgumentException("Expected ':' in JSON.");
                object.put(key, value(text, at));
                skip(text, at);
                char next = text.charAt(at[0]++);
                if (next == '}') return object;
                if (next != ',') throw new IllegalArgumentException("Expected ',' in JSON.");
            }
        }
        if (c == '[') {
            List<Object> array = new ArrayList<>();
            at[0]++;
            skip(text, at);
            if (text.charAt(at[0]) == ']') {
                at[0]++;
                return array;
            }
            while (true) {
                array.add(value(text, at));
                skip(text, at);
                char next = text.charAt(at[0]++);
                if (next == ']') return array;
                if (next != ',') throw new IllegalArgumentException("Expected ',' in JSON.");
            }
        }
        if (c == '"') return string(text, at);
        for (String word : List.of("true", "false", "null")) {
            if (text.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < text.length() && "+-0123456789.eE".indexOf(text.charAt(at[0])) >= 0) at[0]++;
        String number = text.substring(start, at[0]);
        if (number.isEmpty()) throw new IllegalArgumentException("Unexpected character in JSON.");
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private static String string(String text, int[] at) {
        StringBuilder out = new StringBuilder();
        at[0]++;
        while (true) {
            char c = text.charAt(at[0]++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escape = text.charAt(at[0]++);
            switch (escape) {
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    out.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16));
                    at[0] += 4;
                }
                default -> out.append(escape);
            }
        }
    }
}
