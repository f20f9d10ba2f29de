package com.js.usongmanage.setlist;

import com.js.usongmanage.sync.ShowMetadataCatalog;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Song properties, setlist layout profiles, logos and saved shows of one Project Library.
 * Library-wide data lives under "<library>/.usongmanage/" in the registries that sync exchanges
 * (an "ids" property listing ids one per line, plus "<id>.<key>" entries; logos map the id to
 * its name) and in images/<uuid>.png. Song values and a playlist's shows are properties files
 * beside the project file, or beside its metadata copy.
 */
public final class SetlistLibrary {
    private static final String SONG = "song";
    private static final String DEFAULT = "Default";
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    public enum Type { Text, Dropdown, Checkbox }

    public enum RowStyle {
        PLAIN("Plain"), ALTERNATING("Alternating shading");

        private final String label;

        RowStyle(String label) {
            this.label = label;
        }

        @Override public String toString() { return label; }
    }

    /** icon is "", a built-in icon name or an image file name from importImage. */
    public record Field(String id, String name, String description, Type type, List<String> choices, String icon) {
        public Field {
            choices = List.copyOf(choices);
        }

        @Override public String toString() { return name; }
    }

    /** field is a Field id, or "song" for the song title. */
    public record Column(String field, boolean icon) {}

    /** The columns always include the song column; a list without it gets it first. */
    public record Profile(String id, String name, String logo, String font, int size, int spacing, int margin,
            RowStyle rowStyle, boolean lines, boolean start, String titleSuffixField, List<Column> columns,
            boolean remoteDefault) {
        public Profile {
            if (columns.stream().noneMatch(column -> column.field().equals(SONG))) {
                var all = new ArrayList<Column>();
                all.add(new Column(SONG, false));
                all.addAll(columns);
                columns = all;
            }
            columns = List.copyOf(columns);
        }

        public Profile withIdentity(String id, String name) {
            return new Profile(id, name, logo, font, size, spacing, margin, rowStyle, lines, start,
                    titleSuffixField, columns, remoteDefault);
        }

        @Override public String toString() { return name; }
    }

    /** An empty id marks an unsaved show; divider and excludedSongs hold "<key>#<n>" song keys. */
    public record Show(String id, String title, LocalDate date, String profile, String divider,
            Set<String> excludedSongs, boolean remoteDefault) {
        public Show {
            excludedSongs = Set.copyOf(excludedSongs);
        }

        @Override public String toString() {
            return (title.isBlank() ? "Untitled show" : title) + (date == null ? "" : " · " + date);
        }
    }

    /** id is the image file name under .usongmanage/images. */
    public record Logo(String id, String name) {
        @Override public String toString() { return name; }
    }

    /** One song property: a library detail row (label, value) or a remote snapshot entry. */
    public record Value(String id, String label, String value) {}

    private final Path root;

    public SetlistLibrary(Path root) {
        this.root = root;
    }

    public Path root() {
        return root;
    }

    public static String id() {
        return UUID.randomUUID().toString();
    }

    public static Path songSidecar(Path song) {
        return song.resolveSibling(song.getFileName() + ".properties");
    }

    public static Path showsFile(Path playlist) {
        return playlist.resolveSibling(playlist.getFileName() + ".shows.properties");
    }

    private Path data(String name) {
        return root.resolve(".usongmanage").resolve(name);
    }

    // ---- song properties ----

    public List<Field> fields() throws IOException {
        var stored = read(data("song-properties.properties"));
        var result = new ArrayList<Field>();
        for (String id : ids(stored)) {
            String choices = stored.getProperty(id + ".choices", "");
            result.add(new Field(id, stored.getProperty(id + ".name", id), stored.getProperty(id + ".description", ""),
                    Type.valueOf(stored.getProperty(id + ".type", Type.Text.name())),
                    choices.lines().filter(line -> !line.isBlank()).toList(), stored.getProperty(id + ".icon", "")));
        }
        return List.copyOf(result);
    }

    public void saveFields(List<Field> fields) throws IOException {
        var stored = new Properties();
        stored.setProperty("ids", String.join("\n", fields.stream().map(Field::id).toList()));
        for (Field field : fields) {
            stored.setProperty(field.id() + ".name", field.name());
            stored.setProperty(field.id() + ".description", field.description());
            stored.setProperty(field.id() + ".type", field.type().name());
            stored.setProperty(field.id() + ".choices", String.join("\n", field.choices()));
            stored.setProperty(field.id() + ".icon", field.icon());
        }
        write(data("song-properties.properties"), stored);
    }

    /** A null song (an unavailable playlist entry) has no values. */
    public Properties values(Path song) throws IOException {
        return song == null ? new Properties() : read(songSidecar(song));
    }

    public void saveValues(Path song, Properties values) throws IOException {
        write(songSidecar(song), values);
    }

    /**
     * The song's path relative to the library with "/", where a metadata copy gives the key of its
     * project; a song outside the library gives its absolute path, and null gives "".
     */
    public String songKey(Path song) {
        if (song == null) return "";
        Path file = song.toAbsolutePath().normalize();
        Path library = root.toAbsolutePath().normalize();
        if (!file.startsWith(library)) return file.toString().replace('\\', '/');
        return ShowMetadataCatalog.projectKey(library.relativize(file).toString().replace('\\', '/'));
    }

    /** One row per defined field, for the library details. */
    public static List<Value> songValues(Path root, Path song) throws IOException {
        var library = new SetlistLibrary(root);
        var values = library.values(song);
        var rows = new ArrayList<Value>();
        for (Field field : library.fields()) {
            String value = values.getProperty(field.id(), "");
            rows.add(new Value(field.id(), field.name(), field.type() == Type.Checkbox
                    ? Boolean.parseBoolean(value) ? "Yes" : "No"
                    : value.isBlank() ? "—" : value));
        }
        return rows;
    }

    /** The stored values of each song for uRemoteManage, keyed by the given paths; unset fields are left out. */
    public static Map<Path, List<Value>> remoteProperties(Path root, Set<Path> files) throws IOException {
        var library = new SetlistLibrary(root);
        var fields = library.fields();
        var result = new HashMap<Path, List<Value>>();
        for (Path file : files) {
            if (file == null) continue;
            var values = library.values(file);
            var list = new ArrayList<Value>();
            for (Field field : fields) {
                String value = values.getProperty(field.id(), "");
                if (!value.isBlank()) list.add(new Value(field.id(), field.name(), value));
            }
            result.put(file, List.copyOf(list));
        }
        return result;
    }

    /** Field id → PNG thumbnail of the field's icon, for every field with an icon that loads. */
    public static Object remotePropertyIcons(Path root) throws IOException {
        var library = new SetlistLibrary(root);
        var icons = new JSONObject();
        for (Field field : library.fields()) {
            if (field.icon().isBlank()) continue;
            try {
                var image = SetlistIcons.image(library, field.icon());
                if (image != null) icons.put(field.id(), pngThumbnail(image, 96));
            } catch (IOException ignored) {
                // an icon that cannot be read is left out
            }
        }
        return icons;
    }

    // ---- layout profiles ----

    public static Profile defaultProfile() {
        return new Profile(DEFAULT, DEFAULT, "", "SansSerif", 21, 12, 42, RowStyle.ALTERNATING, true, true, "",
                List.of(new Column(SONG, false)), false);
    }

    /** The stored profiles in order; with none stored, the built-in "Default" profile. */
    public List<Profile> profiles() throws IOException {
        var stored = read(data("setlist-profiles.properties"));
        var fallback = defaultProfile();
        var result = new ArrayList<Profile>();
        for (String id : ids(stored)) {
            String key = id + ".";
            var columns = stored.getProperty(key + "columns", "").lines().filter(line -> line.length() > 1)
                    .map(line -> new Column(line.substring(1), line.charAt(0) == 'I')).toList();
            result.add(new Profile(id, stored.getProperty(key + "name", id), stored.getProperty(key + "logo", ""),
                    stored.getProperty(key + "font", fallback.font()),
                    number(stored, key + "size", fallback.size()), number(stored, key + "spacing", fallback.spacing()),
                    number(stored, key + "margin", fallback.margin()),
                    RowStyle.valueOf(stored.getProperty(key + "rowStyle", fallback.rowStyle().name())),
                    Boolean.parseBoolean(stored.getProperty(key + "lines", "" + fallback.lines())),
                    Boolean.parseBoolean(stored.getProperty(key + "start", "" + fallback.start())),
                    stored.getProperty(key + "titleSuffixField", ""), columns,
                    Boolean.parseBoolean(stored.getProperty(key + "remoteDefault"))));
        }
        if (result.isEmpty()) result.add(fallback);
        return List.copyOf(result);
    }

    /** The profile with this id, else "Default", else the first; never null. */
    public static Profile profileFor(List<Profile> profiles, String id) {
        for (String wanted : List.of(id, DEFAULT))
            for (Profile profile : profiles)
                if (profile.id().equals(wanted)) return profile;
        return profiles.isEmpty() ? defaultProfile() : profiles.getFirst();
    }

    public Profile createProfile(String name, Profile template) throws IOException {
        var profiles = new ArrayList<>(profiles());
        var profile = unflagged(template.withIdentity(id(), profileName(name)));
        profiles.add(profile);
        saveProfiles(profiles);
        return profile;
    }

    public Profile renameProfile(Profile profile, String name) throws IOException {
        var profiles = new ArrayList<>(profiles());
        String renamed = profileName(name);
        profiles.replaceAll(existing -> existing.id().equals(profile.id()) ? existing.withIdentity(existing.id(), renamed) : existing);
        saveProfiles(profiles);
        return profileFor(profiles, profile.id());
    }

    /** Shows that used the profile fall back through profileFor. */
    public void deleteProfile(Profile profile) throws IOException {
        var profiles = new ArrayList<>(profiles());
        profiles.removeIf(existing -> existing.id().equals(profile.id()));
        saveProfiles(profiles);
    }

    private static Profile unflagged(Profile profile) {
        return new Profile(profile.id(), profile.name(), profile.logo(), profile.font(), profile.size(), profile.spacing(),
                profile.margin(), profile.rowStyle(), profile.lines(), profile.start(), profile.titleSuffixField(),
                profile.columns(), false);
    }

    private static String profileName(String name) throws IOException {
        if (name == null || name.isBlank()) throw new IOException("Enter a profile name.");
        return name.strip();
    }

    private void saveProfiles(List<Profile> profiles) throws IOException {
        var stored = new Properties();
        stored.setProperty("ids", String.join("\n", profiles.stream().map(Profile::id).toList()));
        for (Profile profile : profiles) {
            String key = profile.id() + ".";
            stored.setProperty(key + "name", profile.name());
            stored.setProperty(key + "logo", profile.logo());
            stored.setProperty(key + "font", profile.font());
            stored.setProperty(key + "size", Integer.toString(profile.size()));
            stored.setProperty(key + "spacing", Integer.toString(profile.spacing()));
            stored.setProperty(key + "margin", Integer.toString(profile.margin()));
            stored.setProperty(key + "rowStyle", profile.rowStyle().name());
            stored.setProperty(key + "lines", Boolean.toString(profile.lines()));
            stored.setProperty(key + "start", Boolean.toString(profile.start()));
            stored.setProperty(key + "titleSuffixField", profile.titleSuffixField());
            // One line per column: "I" (icon) or "T" (text), then the field id.
            stored.setProperty(key + "columns", String.join("\n", profile.columns().stream()
                    .map(column -> (column.icon() ? "I" : "T") + column.field()).toList()));
            stored.setProperty(key + "remoteDefault", Boolean.toString(profile.remoteDefault()));
        }
        write(data("setlist-profiles.properties"), stored);
    }

    // ---- shows ----

    /** The playlist's saved shows in stored order; a new show is appended. */
    public List<Show> shows(Path playlist) throws IOException {
        var stored = read(showsFile(playlist));
        var result = new ArrayList<Show>();
        for (String id : ids(stored)) {
            String key = id + ".", date = stored.getProperty(key + "date", "");
            result.add(new Show(id, stored.getProperty(key + "title", ""), date.isBlank() ? null : LocalDate.parse(date),
                    stored.getProperty(key + "profile", DEFAULT), stored.getProperty(key + "divider", ""),
                    new LinkedHashSet<>(stored.getProperty(key + "excludedSongs", "").lines()
                            .filter(line -> !line.isBlank()).toList()),
                    Boolean.parseBoolean(stored.getProperty(key + "remoteDefault"))));
        }
        return List.copyOf(result);
    }

    /**
     * Stores the show in the playlist's shows file and the profile in the library. Only one show of
     * the playlist and one profile stay the uRemoteManage default.
     */
    public void saveShowAndProfile(Path playlist, Show show, Profile profile) throws IOException {
        var profiles = new ArrayList<>(profiles());
        if (profile.remoteDefault()) profiles.replaceAll(SetlistLibrary::unflagged);
        int index = profiles.stream().map(Profile::id).toList().indexOf(profile.id());
        if (index < 0) profiles.add(profile);
        else profiles.set(index, profile);
        saveProfiles(profiles);

        Path file = showsFile(playlist);
        var stored = read(file);
        var ids = ids(stored);
        ids.add(show.id());
        if (show.remoteDefault())
            for (String other : ids) stored.remove(other + ".remoteDefault");
        String key = show.id() + ".";
        stored.keySet().removeIf(name -> name.toString().startsWith(key));
        stored.setProperty("ids", String.join("\n", ids));
        stored.setProperty(key + "title", show.title());
        stored.setProperty(key + "date", show.date() == null ? "" : show.date().toString());
        stored.setProperty(key + "profile", show.profile());
        stored.setProperty(key + "divider", show.divider());
        stored.setProperty(key + "excludedSongs", String.join("\n", show.excludedSongs().stream().sorted().toList()));
        stored.setProperty(key + "remoteDefault", Boolean.toString(show.remoteDefault()));
        write(file, stored);
    }

    // ---- logos and images ----

    public List<Logo> logos() throws IOException {
        var stored = read(data("logos.properties"));
        return ids(stored).stream().map(id -> new Logo(id, stored.getProperty(id, id))).toList();
    }

    /** Stores a PNG or JPEG as a PNG image, registers it as a logo named after the file, and returns its id. */
    public String importLogo(Path file) throws IOException {
        String id = importImage(file);
        Path registry = data("logos.properties");
        var stored = read(registry);
        var ids = ids(stored);
        ids.add(id);
        stored.setProperty("ids", String.join("\n", ids));
        String name = file.getFileName().toString();
        stored.setProperty(id, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        write(registry, stored);
        return id;
    }

    /** Stores an image as images/<uuid>.png (a PNG as is, anything else converted) and returns that name. */
    public String importImage(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) throw new IOException("Not a PNG or JPEG image: " + file.getFileName());
        if (bytes.length < PNG.length || !Arrays.equals(Arrays.copyOf(bytes, PNG.length), PNG)) bytes = png(image);
        String name = UUID.randomUUID() + ".png";
        writeAtomic(data("images").resolve(name), bytes);
        return name;
    }

    /** A stored image by file name; null for "" and for names that are not stored. */
    public BufferedImage image(String name) throws IOException {
        if (name == null || name.isBlank() || !Path.of(name).getFileName().toString().equals(name)
                || name.equals("..")) return null;
        Path file = data("images").resolve(name);
        return Files.isRegularFile(file) ? ImageIO.read(file.toFile()) : null;
    }

    /** A base64 PNG of the image, scaled down so that neither side exceeds maxSide. */
    public static Object pngThumbnail(BufferedImage image, int maxSide) throws IOException {
        double scale = Math.min(1, (double) maxSide / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        var thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var graphics = thumbnail.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return Base64.getEncoder().encodeToString(png(thumbnail));
    }

    private static byte[] png(BufferedImage image) throws IOException {
        var output = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "png", output)) throw new IOException("Could not write the PNG image.");
        return output.toByteArray();
    }

    // ---- files ----

    /** A missing file gives empty properties. */
    public static Properties read(Path file) throws IOException {
        var value = new Properties();
        if (Files.exists(file)) try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            value.load(reader);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid properties file: " + file.getFileName(), error);
        }
        return value;
    }

    /** Replaces the file atomically, creating its folder. */
    public static void write(Path file, Properties value) throws IOException {
        var output = new StringWriter();
        value.store(output, "uSongManage");
        writeAtomic(file, output.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeAtomic(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Path stage = Files.createTempFile(file.getParent(), ".setlist-", ".part");
        try {
            Files.write(stage, bytes);
            Files.move(stage, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(stage);
        }
    }

    private static LinkedHashSet<String> ids(Properties stored) {
        return new LinkedHashSet<>(stored.getProperty("ids", "").lines().filter(line -> !line.isBlank()).toList());
    }

    private static int number(Properties stored, String key, int fallback) {
        String value = stored.getProperty(key, "");
        return value.isBlank() ? fallback : Integer.parseInt(value.strip());
    }
}
