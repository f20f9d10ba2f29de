/*
 * Turns the Project Library into comparable sync items and moves single items between two
 * computers. inventory() builds an item for each library data entry and each project file, using
 * read() to make a portable project copy and a revision from it, its properties and its audio
 * hashes. On the sending side outgoing() checks the item against the compared revision and send()
 * streams the project, the properties and the needed audio. On the receiving side an Incoming
 * checks the header and local state, lists the audio it lacks, then receive() reads the stream in
 * the same order, stages and verifies audio in temporary files, and install() moves them into
 * place before writing the project. Hashes is shared by all of these as a cache of audio SHA-256
 * values.
 */
package com.js.usongmanage.sync;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.setlist.SetlistLibrary;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * One side of a Library Sync: the items of a comparison, the bytes a transfer sends, and their
 * installation on the receiving side. In "Show metadata only" mode everything goes through
 * ShowMetadataSync. In "Complete projects" mode the items are the linked library data
 * (SyncMetadata) and every song and playlist project of the enabled devices and Stereo Songs.
 *
 * A project travels in portable form: its audio references point to {$AudioLib}/<key>, where the
 * key is the source's path inside the Audio File Library, or "<project file name>/<file name>"
 * for a source outside it. The receiving side places the audio at that key in its own Audio File
 * Library. A project item's revision is the SHA-256 of its portable project bytes, its properties
 * (the song's property sidecar or the playlist's shows file, as SyncMetadata.encode gives them)
 * and the SHA-256 of each audio file by key, so a project that was copied compares as the same on
 * both computers.
 */
final class SyncLibrary {
    /**
     * Upper bound, 64 MiB (67,108,864 bytes), for the project and properties lengths in a header;
     * it also keeps receive's int casts of those lengths in range.
     */
    private static final int LIMIT = 64 * 1024 * 1024;
    private final ApplicationSettings settings;
    private final Hashes hashes;
    private final boolean showMetadata;
    /**
     * Library data items are read and installed through definitions; catalog maps an item path to
     * its project file and to its metadata-only shadow copy.
     */
    private final SyncMetadata definitions;
    private final ShowMetadataCatalog catalog;

    /** The outgoing bytes of one item: project (or the whole metadata item), properties, audio. */
    record Outgoing(byte[] project, byte[] properties, List<Audio> audio) {
        /**
         * The JSON header the sending side transmits first; each audio entry is an array of key,
         * revision, size and modified time, read back by position in Incoming's constructor.
         */
        JSONObject header() {
            JSONArray files = new JSONArray();
            for (Audio file : audio) files.put(new JSONArray().put(file.key()).put(file.revision())
                    .put(file.size()).put(file.modified()));
            // The properties revision is "" when there are no properties, the same rule read() and
            // install() apply, so both sides compare equal strings.
            return new JSONObject().put("project", project.length).put("properties", properties.length)
                    .put("projectRevision", sha256(project))
                    .put("propertiesRevision", properties.length == 0 ? "" : sha256(properties))
                    .put("audio", files);
        }
    }

    /** file is null on the receiving side. */
    record Audio(String key, String revision, long size, long modified, Path file) {}

    /** The current state of one project on disk; project is null when it could not be read. */
    private record Project(SyncPlan.Item item, byte[] project, byte[] properties, List<Audio> audio) {}

    /**
     * showMetadata fixes the mode for every method of this instance, so one instance serves only
     * one mode.
     */
    SyncLibrary(ApplicationSettings settings, Hashes hashes, boolean showMetadata) {
        this.settings = settings;
        this.hashes = hashes;
        this.showMetadata = showMetadata;
        definitions = new SyncMetadata(settings.projectLibrary());
        catalog = new ShowMetadataCatalog(settings);
    }

    /** Whether path ends with ext (given in lowercase), ignoring case. */
    static boolean extension(String path, String ext) {
        return path.toLowerCase(Locale.ROOT).endsWith(ext);
    }

    /**
     * Resolves a "/"-separated relative path inside root. Paths that are absolute, hold empty,
     * "." or ".." segments, or reach outside root through a symbolic link are refused. The result
     * is based on root's real path (when root exists), so paths that Files.walk gives below a
     * confined folder equal the confined paths of their children.
     */
    static Path confined(Path root, String relative) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        // Using the real path means a root that is itself reached through a link is compared by
        // its target below.
        if (Files.exists(base)) base = base.toRealPath();
        // Keys use "/" separators only (relative() and key() convert "\" to "/"), so a backslash
        // in an incoming path is refused instead of being read as a separator.
        if (relative.isEmpty() || relative.indexOf('\\') >= 0) throw new IOException("Invalid library path: " + relative);
        Path result = base;
        try {
            // The limit -1 keeps trailing empty strings, so "a/" splits into "a" and "" and is
            // refused like "a//b".
            for (String part : relative.split("/", -1)) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                    throw new IOException("Invalid library path: " + relative);
                }
                result = result.resolve(part);
            }
        } catch (InvalidPathException invalid) {
            throw new IOException("Invalid library path: " + relative, invalid);
        }
        Path existing = result;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) existing = existing.getParent();
        // Only that existing part can lead elsewhere: if base/x is a link to a folder outside
        // base, the key "x/a.wav" stops at base/x, whose real path is outside base, and is
        // refused.
        if (existing != null && existing.startsWith(base) && !existing.toRealPath().startsWith(base)) {
            throw new IOException("Library path leaves the library: " + relative);
        }
        return result;
    }

    /** Leaves the interrupt flag set, so the caller that cancelled still sees it. */
    static void checkInterrupted() throws InterruptedIOException {
        // Called between items and between hash buffers, so a cancel takes effect within one 64
        // KiB read.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Library Sync was cancelled.");
    }

    /** full rereads every audio file instead of trusting the hash cache. */
    Map<String, SyncPlan.Item> inventory(boolean full) throws IOException {
        // Show metadata mode has its own item set; nothing below applies to it.
        if (showMetadata) return new ShowMetadataSync(settings).inventory();
        // Without a Project Library folder there is nothing to compare, which yields an empty
        // inventory instead of an error.
        if (!Files.isDirectory(settings.projectLibrary())) return Map.of();
        Map<String, SyncPlan.Item> items = new LinkedHashMap<>();
        for (String path : definitions.paths()) {
            checkInterrupted();
            // Entries for which read returns null are left out; the revision of a library data
            // item is just the SHA-256 of its bytes, with no problem text.
            SyncMetadata.Entry entry = definitions.read(path);
            if (entry != null) items.put(path, new SyncPlan.Item(path, sha256(entry.bytes()), entry.bytes().length,
                    entry.modified(), entry.dependencies(), "", entry.name()));
        }
        for (Path file : projects()) {
            checkInterrupted();
            // Project ids are library-relative paths with "/" separators, so the same project has
            // the same id on both computers.
            String id = relative(file);
            items.put(id, project(id, file, full).item());
        }
        // Written once after all projects were hashed, and only if a hash was computed or changed.
        hashes.save();
        return Map.copyOf(items);
    }

    private List<Path> projects() throws IOException {
        List<Path> result = new ArrayList<>();
        // Devices not enabled in settings are skipped; Stereo Songs is walked afterwards
        // regardless of devices.
        for (var device : ProjectLibraryLayout.devices()) {
            if (!settings.devices().contains(device)) continue;
            for (var category : ProjectLibraryLayout.categories(device)) {
                walk(ProjectLibraryLayout.devicePath(settings, device).resolve(category.folderName()),
                        category.extension(), result);
            }
        }
        walk(ProjectLibraryLayout.stereoSongsPath(settings), ProjectLibraryLayout.Category.STEREO_SONGS.extension(),
                result);
        return result;
    }

    private static void walk(Path folder, String extension, List<Path> result) throws IOException {
        // A missing folder, or one that is a symbolic link, adds no projects.
        if (!Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> files = Files.walk(folder)) {
            // Links are not followed for files either, and each folder's files are sorted so the
            // order is stable between runs.
            files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                    && extension(file.getFileName().toString(), extension)).sorted().forEach(result::add);
        }
    }

    private String relative(Path file) {
        // Expects a file below the Project Library; "\" becomes "/" so ids match across operating
        // systems.
        return settings.projectLibrary().relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    /** A project that cannot be read is still listed, with a problem, so it is never overwritten blindly. */
    private Project project(String id, Path file, boolean full) throws IOException {
        try {
            return read(id, file, full);
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (IOException | SAXException | ParserConfigurationException | RuntimeException failure) {
            byte[] raw = Files.readAllBytes(file);
            String message = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
            // The revision of an unreadable project is "unreadable:" plus the hash of its raw
            // bytes, so it still changes when the file changes; the problem text makes outgoing()
            // refuse to send it.
            return new Project(new SyncPlan.Item(id, "unreadable:" + sha256(raw), raw.length,
                    Files.getLastModifiedTime(file).toMillis(), List.of(), "Could not read this project · " + message),
                    null, null, List.of());
        }
    }

    private Project read(String id, Path file, boolean full)
            throws IOException, SAXException, ParserConfigurationException {
        // Playlist or song is decided by the id's extension alone.
        boolean playlist = extension(id, ".playlistprj");
        Path sidecar = sidecar(file);
        Properties values = SyncMetadata.readProperties(sidecar);
        // Empty properties give zero bytes, and with them an empty properties revision.
        byte[] properties = values.isEmpty() ? new byte[0] : SyncMetadata.encode(values);
        List<String> dependencies = new ArrayList<>();
        String problem = "", label;
        // Maps each audio key to its absolute source path, or to null once two different files
        // claim the key; TreeMap keeps the keys sorted.
        Map<String, Path> sources = new TreeMap<>();
        Path library = settings.audioFileLibrary();
        byte[] project;
        // References are rewritten in this temporary copy, so the project file on disk is left
        // unchanged; the copy is deleted in the finally block.
        Path portable = Files.createTempFile("usongmanage-sync-", playlist ? ".playlistprj" : ".songprj");
        try {
            Files.copy(file, portable, StandardCopyOption.REPLACE_EXISTING);
            // Parsing and saving run under the lock on the MapShortNames instance, after
            // mappings(settings) has been applied.
            synchronized (MapShortNames.getInstance()) {
                ProjectEditorSupport.mappings(settings);
                String root = settings.projectLibrary().toString();
                if (playlist) {
                    // Songs are kept as references only; their files are not read.
                    var list = new uToolPlaylist(portable.toString(), root,
                            (song, libraryRoot) -> new uToolSongProject(Constants.DEVICE_TYPE.NONE, song, libraryRoot));
                    // A missing name or project type is taken as a failed parse.
                    if (list.getPlaylistName() == null || list.getProjectType() == null) {
                        throw new IOException("The playlist could not be parsed.");
                    }
                    label = list.getPlaylistName();
                    for (var entry : list.getSongs()) {
                        Path song = Path.of(entry.project.getFileName());
                        // Songs inside the library become dependencies by id; each song outside
                        // sets the problem, and the last such song's message is the one kept.
                        if (song.startsWith(settings.projectLibrary())) dependencies.add(relative(song));
                        else problem = "A song of this playlist is outside the Project Library: " + song;
                    }
                    // save() reports failure by returning false, so that is turned into an
                    // exception here.
                    if (!list.save()) throw new IOException("The playlist could not be written.");
                } else {
                    var song = uToolSongProject.loadMetadata(portable.toString(), root);
                    label = song.getSongName() == null ? "" : song.getSongName();
                    // The stem is the file name without ".songprj" in any case: "Intro.SONGPRJ"
                    // gives "Intro"; it names the folder for audio kept outside the Audio File
                    // Library.
                    String stem = file.getFileName().toString().replaceFirst("(?i)\\.songprj$", "");
                    for (var track : song.getTracks()) {
                        if (track.audioFile == null || track.audioFile.file == null) continue;
                        String key = key(stem, track.audioFile.file.toPath(), sources);
                        // The reference now names the key's place inside the Audio File Library,
                        // which is also where the receiving side installs the file.
                        track.audioFile = WavFile.WavInformation.reference(library.resolve(key).toString());
                    }
                    // The MIDI file is treated like an audio file: it gets a key, is hashed and is
                    // transferred.
                    if (song.getMidiFileName() != null && !song.getMidiFileName().isBlank()) {
                        song.setMidiFileName(library.resolve(key(stem, Path.of(song.getMidiFileName()), sources))
                                .toString());
                    }
                    song.save();
                }
            }
            // The item carries these rewritten bytes, not the bytes of the original file.
            project = Files.readAllBytes(portable);
        } finally {
            Files.deleteIfExists(portable);
        }
        // A clashing key makes the project unsendable; the loop below skips its null source.
        if (sources.containsValue(null)) problem = "Two audio sources share one name. Copy the sources to the "
                + "Audio File Library first.";
        if (!playlist) dependencies.addAll(definitions.projectDependencies(false, values));
        else dependencies.addAll(definitions.projectDependencies(true, values));
        // audio maps key to hash for the revision; present collects keys whose source already sits
        // inside the Audio File Library.
        Map<String, String> audio = new TreeMap<>();
        Set<String> present = new HashSet<>();
        List<Audio> files = new ArrayList<>();
        boolean portableReferences = true;
        // The item size counts project, properties and every readable audio file: 2,000 + 100
        // bytes plus a 50,000-byte WAV gives 52,100.
        long bytes = project.length + properties.length;
        for (var source : sources.entrySet()) {
            checkInterrupted();
            Path path = source.getValue();
            if (path == null) continue;
            // A missing source sets the problem and stays out of the revision map and the file
            // list.
            if (!Files.isRegularFile(path)) {
                problem = "Audio file is missing: " + path;
                continue;
            }
            // Comes from the cache when size and modification time are unchanged, unless full is
            // set.
            String revision = hashes.hash(path, full);
            long size = Files.size(path);
            audio.put(source.getKey(), revision);
            files.add(new Audio(source.getKey(), revision, size, Files.getLastModifiedTime(path).toMillis(), path));
            bytes += size;
            if (path.startsWith(library)) present.add(source.getKey());
            else portableReferences = false;
        }
        String projectRevision = sha256(project);
        String propertiesRevision = properties.length == 0 ? "" : sha256(properties);
        long modified = Files.getLastModifiedTime(file).toMillis();
        // The item counts as modified when either the project or its sidecar changed, whichever is
        // later.
        if (Files.exists(sidecar)) modified = Math.max(modified, Files.getLastModifiedTime(sidecar).toMillis());
        var item = new SyncPlan.Item(id, revision(projectRevision, propertiesRevision, audio), bytes, modified,
                dependencies.stream().distinct().toList(), problem, label, projectRevision, propertiesRevision,
                Map.copyOf(audio), Set.copyOf(present), portableReferences);
        return new Project(item, project, properties, List.copyOf(files));
    }

    /** Records source under its key; a key that two different files claim maps to null. */
    private String key(String stem, Path source, Map<String, Path> sources) {
        Path file = source.toAbsolutePath().normalize();
        Path library = settings.audioFileLibrary();
        // Inside the library the key is the relative path: with library /L, /L/drums/kick.wav
        // gives "drums/kick.wav"; /X/kick.wav in project "Intro" gives "Intro/kick.wav". The
        // library folder itself falls to the second form.
        String key = file.startsWith(library) && !file.equals(library)
                ? library.relativize(file).toString().replace('\\', '/') : stem + "/" + file.getFileName();
        // The same file under the same key is fine; a different file turns the entry to null, and
        // it stays null because no file equals null.
        if (!sources.containsKey(key)) sources.put(key, file);
        else if (!file.equals(sources.get(key))) sources.put(key, null);
        return key;
    }

    private static String revision(String project, String properties, Map<String, String> audio) {
        // Project revision, newline, properties revision, newline, then "key TAB hash" lines in
        // key order; both computers build the same text from the same values, which lets Incoming
        // recompute it from the header.
        StringBuilder text = new StringBuilder(project).append('\n').append(properties).append('\n');
        // The TreeMap copy fixes the key order whatever map is passed in.
        new TreeMap<>(audio).forEach((key, value) -> text.append(key).append('\t').append(value).append('\n'));
        return sha256(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Path sidecar(Path project) {
        // A playlist's properties live in its shows file, a song's in its property sidecar.
        return extension(project.getFileName().toString(), ".playlistprj")
                ? SetlistLibrary.showsFile(project) : SetlistLibrary.songSidecar(project);
    }

    /** The revision of path on this computer now, "" when it does not exist. */
    private String current(String path) throws IOException {
        // Library data is compared by the hash of its bytes; projects are rebuilt through
        // project(), using cached audio hashes.
        if (SyncMetadata.includes(path)) {
            SyncMetadata.Entry entry = definitions.read(path);
            return entry == null ? "" : sha256(entry.bytes());
        }
        Path file = catalog.project(path);
        // A missing project, or one that is not a regular file, reads as "" like an item that was
        // never there.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) ? project(path, file, false).item().revision() : "";
    }

    /** Refuses when the item no longer has the revision that the comparison recorded. */
    Outgoing outgoing(String path, String revision) throws IOException {
        String changed = "The item changed on the sending computer. Compare again.";
        if (showMetadata) {
            // In metadata mode path and revision go to ShowMetadataSync.write, and its output is
            // sent as the project bytes with no properties or audio.
            var buffer = new ByteArrayOutputStream();
            new ShowMetadataSync(settings).write(path, revision, buffer);
            return new Outgoing(buffer.toByteArray(), new byte[0], List.of());
        }
        if (SyncMetadata.includes(path)) {
            SyncMetadata.Entry entry = definitions.read(path);
            // A vanished entry or different bytes since the comparison refuses the transfer.
            if (entry == null || !sha256(entry.bytes()).equals(revision)) throw new IOException(changed);
            return new Outgoing(entry.bytes(), new byte[0], List.of());
        }
        Path file = catalog.project(path);
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException(changed);
        Project current = project(path, file, false);
        // The revision is checked before the problem, so a changed item reports that first; a
        // project with a problem is never sent even if unchanged.
        if (!current.item().revision().equals(revision)) throw new IOException(changed);
        if (!current.item().problem().isEmpty()) throw new IOException(current.item().problem());
        return new Outgoing(current.project(), current.properties(), current.audio());
    }

    /**
     * Prepares to receive path. previous is the revision the comparison saw here ("" for none);
     * revision is the sending side's. The header is Outgoing.header() from the sending side.
     */
    Incoming incoming(String path, String previous, String revision, JSONObject header) throws IOException {
        // All checks happen in the constructor, so a stale item fails here before any bytes are
        // requested.
        return new Incoming(path, previous, revision, header);
    }

    /** Deletes a project and its properties here. Audio and MIDI source files stay in place. */
    void remove(String path, String revision) throws IOException {
        // Library data and show metadata cannot be removed through this path.
        if (showMetadata || SyncMetadata.includes(path)) throw new IOException("Only projects can be deleted.");
        Path file = catalog.project(path);
        // The local revision must still equal the one the comparison recorded.
        if (!current(path).equals(revision)) throw new IOException("The project changed. Compare again.");
        // The sidecar goes first, so a failure leaves the project file and a later comparison
        // still sees it.
        Files.deleteIfExists(sidecar(file));
        Files.delete(file);
    }

    /**
     * One item being received: construct it through incoming(), send needed() to the other side,
     * then call receive() for the streamed bytes.
     */
    final class Incoming {
        private final String path, previous, revision;
        private final JSONObject header;
        /**
         * audio is the header's full list in its order; needed is the subset this side lacks.
         */
        private final List<Audio> audio = new ArrayList<>();
        private final List<String> needed = new ArrayList<>();

        private Incoming(String path, String previous, String revision, JSONObject header) throws IOException {
            this.path = path;
            this.previous = previous;
            this.revision = revision;
            this.header = header;
            // Project and properties are held in memory, so their announced lengths are bounded
            // before anything is read.
            if (header.getLong("project") < 0 || header.getLong("project") > LIMIT
                    || header.getLong("properties") < 0 || header.getLong("properties") > LIMIT) {
                throw new IOException("Library Sync item is too large.");
            }
            // Show metadata checks its destination itself when it installs.
            if (showMetadata) return;
            // previous is what the comparison saw here; any local change since then stops the
            // item.
            if (!current(path).equals(previous)) {
                throw new IOException("The item changed on the receiving computer. Compare again.");
            }
            // Library data items carry no audio list.
            if (SyncMetadata.includes(path)) return;
            catalog.project(path);
            JSONArray files = header.getJSONArray("audio");
            Map<String, String> revisions = new TreeMap<>();
            for (int i = 0; i < files.length(); i++) {
                JSONArray file = files.getJSONArray(i);
                var entry = new Audio(file.getString(0), file.getString(1), file.getLong(2), file.getLong(3), null);
                // put returns the earlier value, so a repeated key, like a negative size, rejects
                // the whole list.
                if (entry.size() < 0 || revisions.put(entry.key(), entry.revision()) != null) {
                    throw new IOException("Invalid audio list.");
                }
                audio.add(entry);
                // Keys are confined to the Audio File Library; a file already there with the
                // announced hash is not requested.
                Path target = confined(settings.audioFileLibrary(), entry.key());
                if (!Files.isRegularFile(target) || !hashes.hash(target, false).equals(entry.revision())) {
                    needed.add(entry.key());
                }
            }
            // Rebuilding the revision from the header ties the header's project, properties and
            // audio hashes to the revision the comparison recorded.
            if (!revision(header.getString("projectRevision"), header.getString("propertiesRevision"), revisions)
                    .equals(revision)) {
                throw new IOException("The project changed on the sending computer. Compare again.");
            }
        }

        /** The audio keys that the sending side must stream, in the header's order. */
        List<String> needed() {
            // Returned as a copy, so callers cannot change which files receive() reads.
            return List.copyOf(needed);
        }

        /**
         * Reads everything the sending side streams for this item (even after a local failure, so
         * the connection stays in step), verifies it and installs it. progress gets the item's
         * cumulative bytes, counting audio that was already in place.
         */
        void receive(DataInputStream input, Consumer<Long> progress) throws IOException {
            // An array so stage() can add to the same running total.
            long[] done = {0};
            // The casts are in range because of the LIMIT check; a short stream raises Broken.
            byte[] project = readExactly(input, (int) header.getLong("project"));
            byte[] properties = readExactly(input, (int) header.getLong("properties"));
            done[0] += project.length + properties.length;
            progress.accept(done[0]);
            // Key to temporary file; the finally block removes any that install() did not move.
            Map<String, Path> staged = new HashMap<>();
            IOException failure = null;
            try {
                for (Audio file : audio) {
                    // A file not requested is not on the wire, but its size still counts toward
                    // progress, as on the sending side.
                    if (!needed.contains(file.key())) {
                        done[0] += file.size();
                        progress.accept(done[0]);
                        continue;
                    }
                    try {
                        // A local failure is remembered and the loop goes on, so the remaining
                        // audio bytes are still consumed; Broken is not caught and ends the
                        // session.
                        staged.put(file.key(), stage(input, file, done, progress));
                    } catch (LocalFailure local) {
                        if (failure == null) failure = local.failure;
                    }
                }
                // Only the first local failure is reported, and nothing is installed.
                if (failure != null) throw failure;
                install(project, properties, staged);
            } finally {
                // Files that install() moved no longer exist there, so deleteIfExists only removes
                // leftovers.
                for (Path file : staged.values()) Files.deleteIfExists(file);
            }
        }

        /** Copies one audio file into a temporary file beside its place, checking its hash. */
        private Path stage(DataInputStream input, Audio file, long[] done, Consumer<Long> progress)
                throws IOException, LocalFailure {
            Path target = confined(settings.audioFileLibrary(), file.key());
            Path staged = null;
            OutputStream output = null;
            IOException failure = null;
            // Setup failures are held back so the file's bytes are still read from the stream.
            try {
                Files.createDirectories(target.getParent());
                staged = Files.createTempFile(target.getParent(), ".sync-", ".part");
                output = Files.newOutputStream(staged);
            } catch (IOException local) {
                failure = local;
            }
            MessageDigest digest = digest();
            byte[] buffer = new byte[1 << 16];
            boolean complete = false;
            try {
                // Reads exactly the announced size; a read error or early end of stream means the
                // stream is out of step, so it is Broken.
                for (long left = file.size(); left > 0; ) {
                    int read;
                    try {
                        read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    } catch (IOException connection) {
                        throw new Broken(connection);
                    }
                    if (read < 0) throw new Broken(null);
                    left -= read;
                    digest.update(buffer, 0, read);
                    // After a write failure the remaining bytes are still hashed and read, just
                    // not written.
                    if (failure == null) {
                        try {
                            output.write(buffer, 0, read);
                        } catch (IOException local) {
                            failure = local;
                        }
                    }
                    done[0] += read;
                    progress.accept(done[0]);
                }
                complete = true;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException local) {
                        if (failure == null) failure = local;
                    }
                }
                // When the stream broke mid-file, the partial temporary file is removed here.
                if (!complete && staged != null) Files.deleteIfExists(staged);
            }
            // The hash is compared only when nothing failed; a mismatch becomes a local failure,
            // since the stream itself stayed in step.
            if (failure == null && !HexFormat.of().formatHex(digest.digest()).equals(file.revision())) {
                failure = new IOException("Audio verification failed: " + file.key());
            }
            if (failure != null) {
                if (staged != null) Files.deleteIfExists(staged);
                throw new LocalFailure(failure);
            }
            return staged;
        }

        private void install(byte[] project, byte[] properties, Map<String, Path> staged) throws IOException {
            // In metadata mode the received bytes and both revisions go to
            // ShowMetadataSync.receive, which does its own checks.
            if (showMetadata) {
                new ShowMetadataSync(settings).receive(path, previous, revision, new ByteArrayInputStream(project));
                return;
            }
            Files.createDirectories(settings.projectLibrary());
            if (SyncMetadata.includes(path)) {
                // Library data bytes must hash to the item's revision itself.
                if (!sha256(project).equals(revision)) throw new IOException("Library data verification failed.");
                definitions.install(path, project);
                return;
            }
            // The header hashes were tied to the compared revision in the constructor, so this
            // links the received bytes to that revision.
            if (!sha256(project).equals(header.getString("projectRevision"))
                    || !(properties.length == 0 ? "" : sha256(properties)).equals(header.getString("propertiesRevision"))) {
                throw new IOException("Project verification failed.");
            }
            Path file = catalog.project(path);
            // Audio is moved in before the project is written; files that were already in place
            // have no staged entry.
            for (Audio audioFile : audio) {
                Path source = staged.get(audioFile.key());
                if (source == null) continue;
                Path target = confined(settings.audioFileLibrary(), audioFile.key());
                // The installed file carries the sending side's modification time.
                Files.setLastModifiedTime(source, FileTime.fromMillis(audioFile.modified()));
                // The temporary file was created in the target's folder, so the move can replace
                // the target atomically.
                Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                // Caches the verified hash against the installed file's size and time, so it is
                // not read again.
                hashes.put(target, audioFile.revision());
            }
            Path sidecar = sidecar(file);
            // A project with no properties loses any sidecar it had here.
            if (properties.length == 0) {
                Files.deleteIfExists(sidecar);
            } else {
                SyncMetadata.writeAtomic(sidecar, SyncMetadata.propertyBytes(SyncMetadata.decode(properties)));
            }
            // The project is written last, after its audio and properties are in place.
            SyncMetadata.writeAtomic(file, project);
            // A metadata-only copy of this project is replaced by the complete project.
            Path shadow = catalog.shadow(path);
            Files.deleteIfExists(sidecar(shadow));
            Files.deleteIfExists(shadow);
            // Stores the hashes added by put().
            hashes.save();
        }
    }

    private static byte[] readExactly(DataInputStream input, int length) throws Broken {
        try {
            // readNBytes returns fewer bytes only when the stream ends, which counts as a broken
            // connection.
            byte[] bytes = input.readNBytes(length);
            if (bytes.length != length) throw new Broken(null);
            return bytes;
        } catch (Broken broken) {
            throw broken;
        } catch (IOException failure) {
            throw new Broken(failure);
        }
    }

    /** The connection failed in the middle of an item, so the session cannot go on. */
    static final class Broken extends IOException {
        /**
         * cause is null when the stream simply ended early.
         */
        Broken(IOException cause) {
            super("The connection closed during the transfer.", cause);
        }
    }

    /** A failure on this computer's side of a transfer, raised after the incoming bytes were read. */
    private static final class LocalFailure extends Exception {
        /**
         * Kept as an IOException so receive() can rethrow it after reading the rest of the item.
         */
        final IOException failure;

        LocalFailure(IOException failure) {
            super(failure);
            this.failure = failure;
        }
    }

    /** Writes exactly each needed file's announced size (a file that shrank is padded, and then fails verification). */
    static void send(OutputStream output, Outgoing outgoing, List<String> needed, Consumer<Long> progress)
            throws IOException {
        // Progress starts after project and properties, matching the receiving side's count.
        long done = outgoing.project().length + outgoing.properties().length;
        output.write(outgoing.project());
        output.write(outgoing.properties());
        progress.accept(done);
        byte[] buffer = new byte[1 << 16];
        for (Audio file : outgoing.audio()) {
            // Files not requested are skipped but counted; the receiving side skips the same keys.
            if (!needed.contains(file.key())) {
                done += file.size();
                continue;
            }
            long left = file.size();
            try (InputStream input = Files.newInputStream(file.file())) {
                while (left > 0) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    // A file shorter than announced stops here; the rest is padded below.
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    left -= read;
                    done += read;
                    progress.accept(done);
                }
            } catch (IOException unreadable) {
                // Padded below; the receiving side reports the failed verification.
            }
            // Zeros fill the gap: a file announced as 100 bytes that now has 60 gets 40 zero
            // bytes, keeping the stream in step for the next item.
            Arrays.fill(buffer, (byte) 0);
            while (left > 0) {
                int count = (int) Math.min(buffer.length, left);
                output.write(buffer, 0, count);
                left -= count;
                done += count;
            }
            progress.accept(done);
        }
        // Flushed so the receiving side gets the whole item before it answers.
        output.flush();
    }

    /**
     * SHA-256 of audio files by absolute path, kept in a properties file between runs. An entry is
     * reused while the file's size and modification time stay the same.
     */
    static final class Hashes {
        /**
         * known maps an absolute normalized path to "size millis hash"; dirty marks entries not
         * yet written to file.
         */
        private final Path file;
        private final Map<String, String> known = new ConcurrentHashMap<>();
        private volatile boolean dirty;

        Hashes(Path file) {
            this.file = file;
            try {
                Properties stored = SyncMetadata.readProperties(file);
                // Loaded once at construction; later changes are written by save().
                for (String name : stored.stringPropertyNames()) known.put(name, stored.getProperty(name));
            } catch (IOException unreadable) {
                // A damaged cache only means that the audio is read again.
            }
        }

        String hash(Path audio, boolean full) throws IOException {
            // The stamp looks like "4096 1234 ", and the cached value is that stamp followed by
            // the hash.
            String stamp = stamp(audio), name = audio.toAbsolutePath().normalize().toString();
            String cached = known.get(name);
            // The cached hash is used only while size and modification time match the stored
            // stamp; full skips the cache.
            if (!full && cached != null && cached.startsWith(stamp)) return cached.substring(stamp.length());
            MessageDigest digest = digest();
            byte[] buffer = new byte[1 << 16];
            try (InputStream input = Files.newInputStream(audio)) {
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    checkInterrupted();
                    digest.update(buffer, 0, read);
                }
            }
            String hash = HexFormat.of().formatHex(digest.digest());
            // Stored with the stamp taken before reading, so a file changed during hashing fails
            // the next stamp check.
            known.put(name, stamp + hash);
            dirty = true;
            return hash;
        }

        void put(Path audio, String hash) throws IOException {
            // Stamps the installed file's current attributes with a hash that was already
            // verified.
            known.put(audio.toAbsolutePath().normalize().toString(), stamp(audio) + hash);
            dirty = true;
        }

        synchronized void save() throws IOException {
            if (!dirty) return;
            // The flag is cleared before writing, so hashes computed during the write mark the
            // cache dirty again.
            dirty = false;
            Properties stored = new Properties();
            stored.putAll(known);
            SyncMetadata.writeAtomic(file, SyncMetadata.propertyBytes(stored));
        }

        private static String stamp(Path audio) throws IOException {
            var attributes = Files.readAttributes(audio, BasicFileAttributes.class);
            // Size and modification time in milliseconds, each followed by a space, form the
            // prefix that hash() compares.
            return attributes.size() + " " + attributes.lastModifiedTime().toMillis() + " ";
        }
    }

    static String sha256(byte[] bytes) {
        // Lowercase hex, the same form that stage() and hash() produce, so revisions compare as
        // plain strings.
        return HexFormat.of().formatHex(digest().digest(bytes));
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this is not expected to
            // happen.
            throw new IllegalStateException(error);
        }
    }
}
