/*
 * Builds and applies the show-metadata side of a library sync. Each item is keyed by a
 * library-relative path, and its revision is the SHA-256 hex of its bytes. inventory rebuilds the
 * shared items map in a fixed order: property definitions first, then one JSON payload per
 * enabled-device project with an item per song field or setlist show, then catalog entries that no
 * project above covered. read regenerates the same bytes for one path on demand. write sends those
 * bytes only if their hash still matches the planned revision, and receive checks the incoming
 * hash and the destination's current revision before installing anything.
 */
package com.js.usongmanage.sync;

import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.export.ExportSelection;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShowMetadataSync {
    /**
     * Prefix of per-project value items. After it comes the base64url project id, then the field
     * or show id plus .entry, as built by valuePath and parsed by valueKey.
     */
    static final String VALUES = ".usongmanage/show-values/";
    /**
     * FULL and COPY are stored in an item's projectRevision. They tell a project built from a
     * complete project file apart from one built from a catalog copy, and authoritative and
     * projectPayload read them.
     */
    static final String FULL = "metadata-full";
    static final String COPY = "metadata-copy";
    private final ApplicationSettings settings;
    private final ShowMetadataCatalog catalog;
    private final SyncMetadata definitions;
    /**
     * Holds the items of the latest inventory, keyed by path in insertion order; addProject looks
     * up definition items here to name field items.
     */
    private final Map<String, SyncPlan.Item> items = new LinkedHashMap<>();
    /**
     * emptyProperty is true only for a song field value item whose value is empty; receive uses it
     * to let such an item be overwritten without a known previous revision.
     */
    private record Payload(byte[] bytes, boolean emptyProperty) {}
    private record ValueKey(String project, String field) {}

    ShowMetadataSync(ApplicationSettings settings) {
        this.settings = settings;
        catalog = new ShowMetadataCatalog(settings);
        definitions = new SyncMetadata(settings.projectLibrary());
    }

    /**
     * Returns an immutable snapshot. Each call starts from an empty map, so items from an earlier
     * run never linger, and a missing library directory yields an empty map.
     */
    Map<String, SyncPlan.Item> inventory() throws IOException {
        items.clear();
        if (!Files.isDirectory(settings.projectLibrary())) return Map.of();
        // Definition items are added before any project so that the definition lookup in
        // addProject can find them.
        for (String path : definitions.paths()) {
            SyncLibrary.checkInterrupted();
            var entry = definitions.read(path);
            if (entry != null)
                add(path, entry.bytes(), entry.modified(), entry.dependencies(), entry.name(), "");
        }
        var seen = new HashSet<String>();
        for (var device : ProjectLibraryLayout.devices()) {
            if (!settings.devices().contains(device)) continue;
            for (var node : new ExportSelection(new ProjectLibraryService()
                    .loadExportLibrary(settings, device)).allProjects()) {
                SyncLibrary.checkInterrupted();
                // Nodes with a load problem, or that are neither a song nor a playlist, produce no
                // item.
                if (node.problem() != null || node.song() == null && node.playlist() == null) continue;
                var id = relative(node.path());
                // The seen set keeps only the first device's copy of a project found under several
                // devices, and later stops a catalog entry from re-adding that project as a copy.
                if (!catalog.allowed(id) || !seen.add(id)) continue;
                addProject(id, payload(node, id),
                        Files.getLastModifiedTime(node.path()).toMillis(), true);
            }
        }
        // Catalog entries that are not complete and were not produced by a project above become
        // metadata copies, built from their stored JSON file.
        for (var entry : catalog.entries()) {
            SyncLibrary.checkInterrupted();
            if (!entry.complete() && seen.add(entry.project()))
                addProject(entry.project(), new JSONObject(Files.readString(entry.file())),
                        Files.getLastModifiedTime(entry.file()).toMillis(), false);
        }
        return Map.copyOf(items);
    }

    /**
     * Turns an absolute path into a forward-slash id relative to the project library, so ids match
     * across operating systems; for example library/Songs/a.songprj becomes Songs/a.songprj.
     */
    private String relative(Path path) {
        return settings.projectLibrary()
                .relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    /**
     * Builds the JSON that stands for a project in a sync. A playlist carries its song list and a
     * song carries its default USB destination, and either may carry catalog-recorded export paths
     * that override that destination.
     */
    private JSONObject payload(LibraryNode node, String id) throws IOException {
        var root = new JSONObject().put("project", id).put("name", node.name());
        if (node.playlist() != null) {
            var songs = new JSONArray();
            for (var entry : node.playlist().getSongs()) {
                if (entry.project != null && entry.project.getFileName() != null) {
                    var target = Path.of(entry.project.getFileName()).toAbsolutePath().normalize();
                    // Songs outside the project library or rejected by the catalog are left out.
                    // Each kept entry is an array of target id, song name (the file name if none),
                    // start mode (empty if null) and start delay.
                    if (!target.startsWith(settings.projectLibrary())) continue;
                    var targetId = relative(target);
                    if (!catalog.allowed(targetId)) continue;
                    songs.put(new JSONArray().put(targetId)
                            .put(Objects.toString(entry.project.getSongName(), target.getFileName().toString()))
                            .put(Objects.toString(entry.startMode, ""))
                            .put(entry.startModeDelay));
                }
            }
            root.put("songs", songs);
        } else {
            var stereo = "stereo".equalsIgnoreCase(node.song().getSongType());
            var device = node.device();
            // Without a node device, the first layout device that is enabled in settings is used;
            // orElseThrow fails when none is enabled.
            if (device == null) device = ProjectLibraryLayout.devices().stream()
                    .filter(settings.devices()::contains).findFirst().orElseThrow();
            // If the default destination cannot be computed, usbPath is simply omitted.
            try {
                root.put("usbPath", "/" + ExportPlanService.defaultSongDestination(
                        node.name(), stereo, device).toString().replace('\\', '/'));
            } catch (IOException ignored) {
            }
        }
        var exports = catalog.exportedPaths(id);
        if (exports.length() != 0) {
            root.put("usbPaths", exports);
            // The preferred device is the node's own device, otherwise the alphabetically first
            // key; for keys A and B with no node device, A's path becomes usbPath and is marked
            // verified. If the preferred device has no recorded path, the default usbPath stays
            // unverified.
            var preferredDevice = node.device() == null
                    ? exports.keySet().stream().sorted().findFirst().orElse("")
                    : node.device().name();
            if (exports.has(preferredDevice))
                root.put("usbPath", exports.getString(preferredDevice))
                        .put("verifiedUsbPath", true);
        }
        return root;
    }

    /**
     * Adds the project item and its value items, making the project depend on all of them. For a
     * setlist it also depends on each listed song id, taken from index 0 of every songs entry.
     */
    private void addProject(String id, JSONObject source, long modified, boolean complete)
            throws IOException {
        var setlist = SyncLibrary.extension(id, ".playlistprj");
        var dependencies = new ArrayList<String>();
        if (setlist) {
            var songs = source.getJSONArray("songs");
            for (int index = 0; index < songs.length(); index++)
                dependencies.add(songs.getJSONArray(index).getString(0));
        }
        var properties = catalog.valuesFile(id);
        var values = SyncMetadata.readProperties(properties);
        // Value items take the values file's modification time, falling back to the project's when
        // the file does not exist.
        var valueModified = Files.exists(properties)
                ? Files.getLastModifiedTime(properties).toMillis()
                : modified;
        // A setlist gets one item per non-blank line of its ids property, holding that show's
        // prefixed properties plus ids set to that show alone. For example, with ids lines s1 and
        // s2, keys s1.title and s2.title land in separate items.
        if (setlist) {
            for (var show : values.getProperty("ids", "").lines()
                    .filter(value -> !value.isBlank()).toList()) {
                var selected = new Properties();
                var prefix = show + ".";
                for (var name : values.stringPropertyNames())
                    if (name.startsWith(prefix))
                        selected.setProperty(name, values.getProperty(name));
                selected.setProperty("ids", show);
                var path = valuePath(id, show);
                dependencies.add(path);
                add(path, SyncMetadata.encode(selected), valueModified,
                        definitions.projectDependencies(true, selected),
                        source.getString("name") + " · "
                                + selected.getProperty(prefix + "title", "Setlist"),
                        "");
            }
        } else {
            // A song gets one item per defined field even when the value is absent. Missing and
            // empty values therefore both appear as an empty property, marked empty-property and
            // previewed as (empty).
            for (var field : definitions.fieldIds()) {
                var selected = new Properties();
                selected.setProperty(field, values.getProperty(field, ""));
                var path = valuePath(id, field);
                dependencies.add(path);
                var definitionPath = definitions.fieldPath(field);
                var definition = items.get(definitionPath);
                // The field's display name is its definition item's name without the Property type
                // prefix, or the raw field id when no definition item exists.
                var fieldName = definition == null
                        ? field
                        : definition.name().replaceFirst("^Property type · ", "");
                add(path, SyncMetadata.encode(selected), valueModified,
                        List.of(definitionPath),
                        source.getString("name") + " · " + fieldName,
                        values.getProperty(field, "").isEmpty() ? "empty-property" : "",
                        values.getProperty(field, "").isEmpty()
                                ? "(empty)" : values.getProperty(field));
            }
        }
        // Added after its value items; distinct drops dependencies that appear more than once in
        // the list.
        add(id, bytes(source), modified,
                dependencies.stream().distinct().toList(),
                source.getString("name"), complete ? FULL : COPY);
    }

    private void add(String path, byte[] bytes, long modified, List<String> dependencies,
            String name, String projectRevision) {
        add(path, bytes, modified, dependencies, name, projectRevision, "");
    }

    private void add(String path, byte[] bytes, long modified, List<String> dependencies,
            String name, String projectRevision, String preview) {
        // Because the revision is the SHA-256 hex of the bytes, equal bytes on two sides give
        // equal revisions.
        items.put(path, new SyncPlan.Item(path, revision(bytes), bytes.length, modified,
                dependencies, "", name, projectRevision, "", Map.of(), Set.of(), true, preview));
    }

    /**
     * Regenerates the current bytes for one path the same way inventory does, or returns null when
     * the path has no source. write and receive compare the hash of these bytes with planned
     * revisions.
     */
    private Payload read(String path) throws IOException {
        if (!Files.isDirectory(settings.projectLibrary())) return null;
        if (path.startsWith(VALUES)) {
            var key = valueKey(path);
            var properties = catalog.valuesFile(key.project());
            // A value path is served only while the project still has a values file, a complete
            // project file or a shadow copy.
            if (!Files.exists(properties)
                    && !Files.isRegularFile(catalog.project(key.project()))
                    && !Files.isRegularFile(catalog.shadow(key.project()))) return null;
            var values = SyncMetadata.readProperties(properties);
            var selected = new Properties();
            // For setlists the field segment is a show id that must still appear in ids; for songs
            // it must be a defined field.
            if (SyncLibrary.extension(key.project(), ".playlistprj")) {
                if (values.getProperty("ids", "").lines()
                        .noneMatch(key.field()::equals)) return null;
                selected.setProperty("ids", key.field());
                for (var name : values.stringPropertyNames())
                    if (name.startsWith(key.field() + "."))
                        selected.setProperty(name, values.getProperty(name));
            } else {
                if (!definitions.fieldIds().contains(key.field())) return null;
                selected.setProperty(key.field(), values.getProperty(key.field(), ""));
            }
            // For a setlist no property is named after the show id itself, so the default applies
            // and emptyProperty is false.
            return new Payload(SyncMetadata.encode(selected),
                    selected.getProperty(key.field(), "not-empty").isEmpty());
        }
        if (SyncMetadata.includes(path)) {
            var entry = definitions.read(path);
            return entry == null ? null : new Payload(entry.bytes(), false);
        }
        var project = catalog.project(path);
        // Without a regular project file (links not followed), the stored shadow copy is served as
        // is, or null if there is none.
        if (!Files.isRegularFile(project, LinkOption.NOFOLLOW_LINKS)) {
            var shadow = catalog.shadow(path);
            return Files.isRegularFile(shadow, LinkOption.NOFOLLOW_LINKS)
                    ? new Payload(Files.readAllBytes(shadow), false)
                    : null;
        }
        // The first path segment picks the device by its directory name and the second picks the
        // category folder; a path whose first segment names no device is treated as a stereo song.
        var parts = path.split("/");
        var device = ProjectLibraryLayout.devices().stream()
                .filter(value -> parts[0].equals(ProjectLibraryLayout.directoryName(value)))
                .findFirst().orElse(null);
        var category = device == null
                ? ProjectLibraryLayout.Category.STEREO_SONGS
                : ProjectLibraryLayout.categories(device).stream()
                .filter(value -> parts[1].equals(value.folderName())).findFirst().orElseThrow();
        var node = new ProjectLibraryService().loadExportProject(
                settings, device, category, settings.projectLibrary().resolve(path));
        return new Payload(bytes(payload(node, path)), false);
    }

    /**
     * Streams the source bytes only while their revision still equals the planned one; a missing
     * or changed source fails rather than sending something other than what was compared.
     */
    void write(String path, String revision, OutputStream output) throws IOException {
        var payload = read(path);
        if (payload == null || !revision(payload.bytes()).equals(revision))
            throw new IOException("Source show metadata changed. Compare again.");
        output.write(payload.bytes());
    }

    void receive(String path, String previous, String expectedRevision, InputStream input)
            throws IOException {
        // The incoming bytes must hash to the expected revision before anything on disk is
        // touched.
        var bytes = SyncMetadata.bounded(input);
        if (!revision(bytes).equals(expectedRevision))
            throw new IOException("Show metadata verification failed.");
        var current = read(path);
        // A missing destination counts as the empty revision, which matches an empty previous
        // revision for a new item.
        var actual = current == null ? "" : revision(current.bytes());
        // An empty destination property may be replaced even without a known previous revision.
        if (!actual.equals(previous) && (!previous.isEmpty()
                || current == null || !current.emptyProperty()))
            throw new IOException("Destination show metadata changed. Compare again.");
        Files.createDirectories(settings.projectLibrary());
        if (path.startsWith(VALUES)) {
            installValues(path, bytes);
        } else if (SyncMetadata.includes(path)) {
            definitions.install(path, bytes);
        } else {
            var project = catalog.project(path);
            // A shadow copy is never written over a project that exists here as a complete file.
            if (Files.isRegularFile(project, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("A complete project already provides the show information.");
            var root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // The payload must name the same project as its path, agree with decode on whether it
            // is a playlist, and pass the catalog's validation before it is written atomically.
            if (!path.equals(root.getString("project")))
                throw new IOException("Invalid project metadata.");
            var entry = ShowMetadataCatalog.decode(root, catalog.shadow(path), false);
            if (entry.playlist() != root.has("songs"))
                throw new IOException("Invalid show metadata type.");
            catalog.validate(entry);
            SyncMetadata.writeAtomic(catalog.shadow(path), bytes);
        }
    }

    /**
     * Parses a value path. Splitting with -1 keeps empty segments, so a trailing slash or an extra
     * directory gives a part count other than two and is rejected.
     */
    private static ValueKey valueKey(String path) throws IOException {
        var parts = path.substring(VALUES.length()).split("/", -1);
        if (parts.length != 2 || !parts[1].endsWith(".entry"))
            throw new IOException("Invalid property path.");
        // The project segment is base64url, written unpadded by valuePath. Once .entry is removed,
        // the field must be 1 to 80 letters, digits, underscores or hyphens.
        var project = new String(Base64.getUrlDecoder().decode(parts[0]),
                StandardCharsets.UTF_8);
        var field = parts[1].substring(0, parts[1].length() - ".entry".length());
        if (!field.matches("[a-zA-Z0-9_-]{1,80}"))
            throw new IOException("Invalid property ID.");
        return new ValueKey(project, field);
    }

    /**
     * Merges one received value item into the project's values file, then rewrites the whole file
     * atomically.
     */
    private void installValues(String path, byte[] bytes) throws IOException {
        var key = valueKey(path);
        var project = key.project();
        var field = key.field();
        var source = SyncMetadata.decode(bytes);
        var properties = catalog.valuesFile(project);
        var destination = SyncMetadata.readProperties(properties);
        if (SyncLibrary.extension(project, ".playlistprj")) {
            // A setlist payload may contain only ids, equal to this show, and keys prefixed with
            // the show id.
            if (!field.equals(source.getProperty("ids"))
                    || source.stringPropertyNames().stream()
                    .anyMatch(name -> !name.equals("ids") && !name.startsWith(field + ".")))
                throw new IOException("Invalid setlist data.");
            // The show's old keys are removed before the new ones are copied, so keys deleted on
            // the sender disappear here too. ids keeps its existing order with the show appended
            // if new: a and b plus c gives a, b, c, while receiving a leaves a, b.
            var ids = new LinkedHashSet<>(destination.getProperty("ids", "").lines()
                    .filter(value -> !value.isBlank()).toList());
            ids.add(field);
            destination.keySet().removeIf(name -> name.toString().startsWith(field + "."));
            destination.putAll(source);
            // Set after putAll, which had copied the payload's single-show ids over the full list.
            destination.setProperty("ids", String.join("\n", ids));
        } else {
            if (source.size() != 1 || !source.containsKey(field))
                throw new IOException("Invalid song property data.");
            var selectedValue = source.getProperty(field);
            // An empty value removes the key, which read reports the same way as an empty value.
            if (selectedValue.isEmpty()) destination.remove(field);
            else destination.setProperty(field, selectedValue);
        }
        SyncMetadata.writeAtomic(properties, SyncMetadata.propertyBytes(destination));
    }

    /**
     * Builds a value item path: for project P and field tempo it is the VALUES prefix, the
     * unpadded base64url of P's UTF-8 bytes, a slash and tempo.entry.
     */
    private static String valuePath(String project, String part) {
        return VALUES + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(project.getBytes(StandardCharsets.UTF_8)) + "/" + part + ".entry";
    }

    // Complete projects win over metadata copies; on a first sync, empty properties yield to filled ones.
    static SyncPlan.Change authoritative(SyncPlan.Change change, Map<String, String> baseline) {
        var local = change.local();
        var remote = change.remote();
        // Changes with a missing side, or whose sides are already equal, are returned unchanged.
        if (local == null || remote == null || change.direction() == SyncPlan.Direction.SAME)
            return change;
        var direction = change.direction();
        // When both sides are project payloads, a complete side is sent over a copy and two
        // complete sides count as the same. Two copies keep the planned direction.
        if (projectPayload(local) && projectPayload(remote)) {
            var localComplete = local.projectRevision().equals(FULL);
            var remoteComplete = remote.projectRevision().equals(FULL);
            direction = localComplete && remoteComplete ? SyncPlan.Direction.SAME
                    : localComplete ? SyncPlan.Direction.SEND
                    : remoteComplete ? SyncPlan.Direction.RECEIVE : direction;
        } else if (direction == SyncPlan.Direction.CONFLICT
                && !baseline.containsKey(change.path())) {
            // For other items, only a conflict with no baseline entry for its path is resolved, by
            // letting the filled side overwrite the empty-property side.
            direction = local.projectRevision().equals("empty-property")
                    ? SyncPlan.Direction.RECEIVE
                    : remote.projectRevision().equals("empty-property")
                    ? SyncPlan.Direction.SEND : direction;
        }
        return new SyncPlan.Change(change.path(), local, remote, direction);
    }

    /**
     * True for project items built by addProject, whether from a complete project or a copy; false
     * for null, value and definition items.
     */
    static boolean projectPayload(SyncPlan.Item item) {
        return item != null && (item.projectRevision().equals(FULL)
                || item.projectRevision().equals(COPY));
    }

    private static byte[] bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is rethrown unchecked.
     */
    private static String revision(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
