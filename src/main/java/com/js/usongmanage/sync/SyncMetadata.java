/*
 * Exposes the library's own settings under .usongmanage/ as sync items. Artwork files in the
 * images folder are synced as they are. Property types, setlist profiles and logos each live as
 * id-keyed records in one properties file, but appear as separate virtual ".entry" paths. paths
 * lists all items; read turns one path into bytes with a display name, modified time and
 * dependency paths; install writes received bytes back into the image folder or the right registry
 * file. Registry records travel as a sorted JSON array of key and value pairs, built by encode and
 * parsed by decode.
 */
package com.js.usongmanage.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;

final class SyncMetadata {
    static final String ROOT = ".usongmanage/";
    private static final String IMAGE_DIR = ROOT + "images/";
    /**
     * Upper bound of 64 MiB on one artwork file read through bounded.
     */
    private static final int LIMIT = 64 * 1024 * 1024;

    /**
     * Each registry type maps a virtual path prefix to the properties file that stores all its
     * records and to the label used in display names.
     */
    private enum Registry {
        FIELD(ROOT + "property-types/", ROOT + "song-properties.properties", "Property type"),
        PROFILE(ROOT + "setlist-profiles/", ROOT + "setlist-profiles.properties", "Setlist profile"),
        LOGO(ROOT + "logos/", ROOT + "logos.properties", "Logo");

        final String prefix;
        final String filename;
        final String label;

        Registry(String prefix, String filename, String label) {
            this.prefix = prefix;
            this.filename = filename;
            this.label = label;
        }

        String path(String id) {
            return prefix + id + ".entry";
        }
    }

    /**
     * dependencies lists the item paths this entry needs on the receiving side.
     */
    record Entry(String name, byte[] bytes, long modified, List<String> dependencies) {}

    private final Path root;

    SyncMetadata(Path library) {
        this.root = library;
    }

    static boolean includes(String relative) {
        return relative.startsWith(ROOT);
    }

    /**
     * Sync order rank: artwork, then other library data such as property types and logos, then
     * setlist profiles, show values, song projects and finally playlists, so an item follows the
     * items it may reference. The specific prefixes are tested before includes because they also
     * start with the root.
     */
    static int order(String relative) {
        if (relative.startsWith(IMAGE_DIR)) return 0;
        if (relative.startsWith(Registry.PROFILE.prefix)) return 2;
        if (relative.startsWith(ROOT + "show-values/")) return 3;
        if (includes(relative)) return 1;
        return SyncLibrary.extension(relative, ".playlistprj") ? 5 : 4;
    }

    /**
     * A library without a directory yields no items. Registry ids that fail validation are left
     * out rather than raising an error.
     */
    List<String> paths() throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        List<String> result = new ArrayList<>();
        for (Registry type : Registry.values()) {
            for (String id : ids(readProperties(file(type.filename)))) {
                if (validId(type, id)) result.add(type.path(id));
            }
        }
        // The trailing slash is cut to get the images directory itself. Only names matching the
        // artwork pattern that are regular files, not symbolic links, are listed.
        Path images = file(IMAGE_DIR.substring(0, IMAGE_DIR.length() - 1));
        if (Files.isDirectory(images)) {
            try (Stream<Path> stream = Files.list(images)) {
                stream.filter(path -> validImage(path.getFileName().toString()))
                        .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .forEach(path -> result.add(IMAGE_DIR + path.getFileName()));
            }
        }
        return result;
    }

    /**
     * Returns null when the artwork file or the registry id is absent.
     */
    Entry read(String relative) throws IOException {
        if (relative.startsWith(IMAGE_DIR)) {
            Path image = imageFile(relative);
            if (!Files.isRegularFile(image)) return null;
            try (InputStream input = Files.newInputStream(image)) {
                return new Entry("Artwork · " + image.getFileName(), bounded(input),
                        Files.getLastModifiedTime(image).toMillis(), List.of());
            }
        }
        Registry type = registry(relative);
        String id = id(type, relative);
        Path registry = file(type.filename);
        Properties registryProperties = readProperties(registry);
        if (!ids(registryProperties).contains(id)) return null;
        Properties value = new Properties();
        // A logo record is just its name stored under the id. Other types store each field under
        // "id.field", and the prefix is stripped here; for example, with id "tempo", key
        // "tempo.name" becomes "name".
        if (type == Registry.LOGO) {
            value.setProperty("name", registryProperties.getProperty(id, id));
        } else {
            String prefix = id + ".";
            for (String key : registryProperties.stringPropertyNames())
                if (key.startsWith(prefix)) value.setProperty(key.substring(prefix.length()),
                        registryProperties.getProperty(key));
        }
        // The registry file's modified time is used, so all entries of one type report the same
        // time.
        return new Entry(type.label + " · " + value.getProperty("name", id), encode(value),
                Files.getLastModifiedTime(registry).toMillis(), dependencies(type, id, value));
    }

    void install(String relative, byte[] bytes) throws IOException {
        if (relative.startsWith(IMAGE_DIR)) {
            // Only PNG artwork is accepted
            if (bytes.length < 8 || !Arrays.equals(Arrays.copyOf(bytes, 8),
                    new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}))
                throw new IOException("Invalid artwork.");
            writeAtomic(imageFile(relative), bytes);
            return;
        }
        // Unlike the id checks in paths, an unknown prefix or an invalid id makes install throw.
        Registry type = registry(relative);
        String id = id(type, relative);
        Properties value = decode(bytes);
        Path registry = file(type.filename);
        Properties registryProperties = readProperties(registry);
        LinkedHashSet<String> ids = ids(registryProperties);
        // Adding to the ordered set keeps existing ids in place and ignores a duplicate.
        ids.add(id);
        registryProperties.setProperty("ids", String.join("\n", ids));
        if (type == Registry.LOGO) {
            registryProperties.setProperty(id, value.getProperty("name", id));
        } else {
            String prefix = id + ".";
            // Old fields of this id are removed first, so fields missing from the received value
            // do not survive. The dot in the prefix keeps id "a" from touching "ab." keys.
            registryProperties.keySet().removeIf(key -> key.toString().startsWith(prefix));
            for (String name : value.stringPropertyNames())
                registryProperties.setProperty(prefix + name, value.getProperty(name));
        }
        writeAtomic(registry, propertyBytes(registryProperties));
    }

    List<String> fieldIds() throws IOException {
        return ids(readProperties(file(Registry.FIELD.filename))).stream()
                .filter(value -> validId(Registry.FIELD, value)).toList();
    }

    String fieldPath(String id) {
        return Registry.FIELD.path(id);
    }

    /**
     * For a song, dependencies are the registered property types whose ids appear as property
     * names in values. For a playlist, each id in values' ids list contributes its ".profile"
     * value. That value is kept only if the profile is registered, then deduplicated and mapped to
     * a profile path.
     */
    List<String> projectDependencies(boolean playlist, Properties values) throws IOException {
        if (!playlist) return fields(values.stringPropertyNames());
        LinkedHashSet<String> profiles = ids(readProperties(file(Registry.PROFILE.filename)));
        return ids(values).stream().map(id -> values.getProperty(id + ".profile", "")).filter(profiles::contains)
                .distinct().map(Registry.PROFILE::path).toList();
    }

    private List<String> dependencies(Registry type, String id, Properties value) throws IOException {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        // The artwork name comes from the icon field for property types, the logo field for
        // profiles, and the id itself for logos, whose ids are artwork names.
        String icon = type == Registry.FIELD ? value.getProperty("icon", "")
                : type == Registry.PROFILE ? value.getProperty("logo", "") : id;
        if (validImage(icon)) result.add(IMAGE_DIR + icon);
        if (type == Registry.PROFILE) {
            if (validImage(icon) && ids(readProperties(file(Registry.LOGO.filename))).contains(icon))
                result.add(Registry.LOGO.path(icon));
            // Each column line loses its first character and the rest is treated as a field id;
            // lines of one character or fewer are ignored. The title suffix field is checked as
            // well.
            List<String> referenced = new ArrayList<>(value.getProperty("columns", "").lines()
                    .filter(column -> column.length() > 1).map(column -> column.substring(1)).toList());
            referenced.add(value.getProperty("titleSuffixField", ""));
            result.addAll(fields(referenced));
        }
        return List.copyOf(result);
    }

    /**
     * Only ids registered as property types survive, in registry order.
     */
    private List<String> fields(Collection<String> referenced) throws IOException {
        return ids(readProperties(file(Registry.FIELD.filename))).stream().filter(referenced::contains)
                .map(Registry.FIELD::path).toList();
    }

    private Path file(String child) throws IOException {
        return SyncLibrary.confined(root, child);
    }

    /**
     * The first registry whose prefix matches wins.
     */
    private static Registry registry(String relative) throws IOException {
        for (Registry type : Registry.values())
            if (relative.startsWith(type.prefix)) return type;
        throw new IOException("Unknown library data item.");
    }

    private static String id(Registry type, String relative) throws IOException {
        if (!relative.endsWith(".entry")) throw new IOException("Invalid library data path.");
        // Example: ".usongmanage/property-types/tempo.entry" gives "tempo".
        String value = relative.substring(type.prefix.length(), relative.length() - ".entry".length());
        if (!validId(type, value)) throw new IOException("Invalid library data ID.");
        return value;
    }

    private static boolean validId(Registry type, String value) {
        // Logo ids must be artwork file names; other ids are 1 to 80 letters, digits, underscores
        // or hyphens.
        return type == Registry.LOGO ? validImage(value) : value.matches("[a-zA-Z0-9_-]{1,80}");
    }

    private static boolean validImage(String name) {
        return name.matches("[0-9a-f-]{36}\\.png");
    }

    private Path imageFile(String relative) throws IOException {
        if (!validImage(relative.substring(IMAGE_DIR.length()))) throw new IOException("Invalid artwork path.");
        return file(relative);
    }

    private static LinkedHashSet<String> ids(Properties value) {
        // Ids are stored one per line under the "ids" key. Blank lines are skipped, duplicates
        // collapse and the first order is kept.
        return new LinkedHashSet<>(value.getProperty("ids", "").lines().filter(line -> !line.isBlank()).toList());
    }

    /**
     * A missing file gives empty properties. A malformed escape, which Properties.load reports as
     * IllegalArgumentException, becomes an IOException.
     */
    static Properties readProperties(Path file) throws IOException {
        Properties value = new Properties();
        if (Files.exists(file)) try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            value.load(reader);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid properties file: " + file.getFileName(), error);
        }
        return value;
    }

    static byte[] encode(Properties value) {
        JSONArray entries = new JSONArray();
        // Keys are sorted so equal properties always encode to the same bytes.
        value.stringPropertyNames().stream().sorted().forEach(key ->
                entries.put(new JSONArray().put(key).put(value.getProperty(key))));
        return entries.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Properties decode(byte[] bytes) throws IOException {
        Properties value = new Properties();
        try {
            JSONArray entries = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < entries.length(); i++) {
                JSONArray entry = entries.getJSONArray(i);
                // Each element must be a two-item pair of strings. A repeated key is rejected
                // because setProperty then returns the earlier value.
                if (entry.length() != 2 || value.setProperty(entry.getString(0), entry.getString(1)) != null)
                    throw new IOException("Invalid library data.");
            }
            return value;
        } catch (JSONException error) {
            throw new IOException("Invalid library data.", error);
        }
    }

    static byte[] bounded(InputStream input) throws IOException {
        // Reading one byte past the limit tells an item of exactly LIMIT bytes from a larger one
        // without reading the rest of the stream.
        byte[] bytes = input.readNBytes(LIMIT + 1);
        if (bytes.length > LIMIT) throw new IOException("Library data item is too large.");
        return bytes;
    }

    static byte[] propertyBytes(Properties value) throws IOException {
        StringWriter output = new StringWriter();
        // Properties.store also writes a timestamp comment line, so the bytes differ between
        // writes of equal content.
        value.store(output, "uSongManage");
        return output.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void writeAtomic(Path file, byte[] value) throws IOException {
        Files.createDirectories(file.getParent());
        // Staging in the target's directory keeps the move on one file system. The finally block
        // removes the stage if the move fails and does nothing after a successful move.
        Path stage = Files.createTempFile(file.getParent(), ".sync-", ".part");
        try {
            Files.write(stage, value);
            Files.move(stage, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(stage);
        }
    }
}
