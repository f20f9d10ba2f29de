/*
 * Builds one JSON snapshot of saved shows for a remote view. For each given playlist it reads that
 * playlist's saved shows from a SetlistLibrary over the root and attaches the playlist's song rows
 * to every show. It then adds one layout per profile, with logo thumbnails collected in a shared
 * map so a logo already added is not encoded again. Song rows carry field values from a song's
 * sidecar only when that sidecar is a regular, non-link file whose real path lies under the root's
 * real path.
 */
package com.js.usongmanage.setlist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteSetlists {
    public record Song(String title, Path file, boolean waitForButton) {}
    public record Playlist(String id, String title, String device, String usbPath, Path file, List<Song> songs) {}

    private RemoteSetlists() {}

    /**
     * Field ids become the keys of "fields" and also the filter for which sidecar values reach the
     * song rows. defaultLayoutId is the id of the first profile flagged remoteDefault, or "" when
     * none is.
     */
    public static JSONObject snapshot(Path root, List<Playlist> playlists) throws IOException {
        var library = new SetlistLibrary(root);
        JSONArray shows = new JSONArray();
        JSONObject layouts = new JSONObject();
        JSONObject logos = new JSONObject();
        JSONObject fields = new JSONObject();
        for (SetlistLibrary.Field field : library.fields()) {
            fields.put(field.id(), new JSONObject().put("label", field.name()).put("type", field.type().name()));
        }
        List<SetlistLibrary.Profile> profiles = library.profiles();
        String defaultLayoutId = profiles.stream()
                .filter(SetlistLibrary.Profile::remoteDefault)
                .map(SetlistLibrary.Profile::id)
                .findFirst()
                .orElse("");
        for (Playlist playlist : playlists) {
            var savedShows = library.shows(playlist.file());
            // A playlist with no saved shows is skipped, so its songs and sidecars are never read.
            if (savedShows.isEmpty()) continue;
            // Rows are built once per playlist, and the same JSONArray is put into every show of
            // that playlist.
            JSONArray songRows = rows(library, playlist.songs(), fields.keySet());
            for (SetlistLibrary.Show show : savedShows) {
                var profile = SetlistLibrary.profileFor(profiles, show.profile());
                // A blank show title falls back to the playlist title, a missing date becomes JSON
                // null, and excluded songs are sorted so their output order does not depend on the
                // set's order.
                shows.put(new JSONObject()
                        .put("id", show.id())
                        .put("playlistId", playlist.id())
                        .put("playlistTitle", playlist.title())
                        .put("device", playlist.device())
                        .put("usbPath", playlist.usbPath())
                        .put("title", show.title().isBlank() ? playlist.title() : show.title())
                        .put("date", show.date() == null ? JSONObject.NULL : show.date().toString())
                        .put("remoteDefault", show.remoteDefault())
                        .put("layoutId", profile.id())
                        .put("divider", show.divider())
                        .put("excludedSongs", new JSONArray(show.excludedSongs().stream()
                                .sorted().toList()))
                        .put("songs", songRows));
            }
        }
        // Layouts and logos are filled only when at least one show was emitted, so a snapshot with
        // no shows carries no images.
        if (!shows.isEmpty()) {
            for (SetlistLibrary.Profile profile : profiles) {
                layouts.put(profile.id(), layout(library, profile, logos));
            }
        }
        return new JSONObject()
                .put("shows", shows)
                .put("layouts", layouts)
                .put("fields", fields)
                .put("logos", logos)
                .put("defaultLayoutId", defaultLayoutId);
    }

    /**
     * Each row key is the library's song key, or the title when that key is empty, plus a running
     * count per key: a song listed twice with key "abc" yields "abc#1" and then "abc#2".
     */
    private static JSONArray rows(SetlistLibrary library, List<Song> songs, Set<String> fieldIds) throws IOException {
        JSONArray rows = new JSONArray();
        var occurrences = new HashMap<String, Integer>();
        for (Song song : songs) {
            var key = library.songKey(song.file());
            if (key.isEmpty()) key = song.title();
            var values = new JSONObject();
            // Values are read only for a song with a file whose sidecar passes localFile;
            // otherwise the row gets an empty values object. Properties absent from the sidecar
            // are left out rather than written as null.
            if (song.file() != null && localFile(library, SetlistLibrary.songSidecar(song.file()))) {
                var props = library.values(song.file());
                for (String id : fieldIds) {
                    String value = props.getProperty(id);
                    if (value != null) values.put(id, value);
                }
            }
            // the occurrence count keeps keys unique when a song appears more than once
            rows.put(new JSONObject()
                    .put("key", key + "#" + occurrences.merge(key, 1, Integer::sum))
                    .put("title", song.title())
                    .put("waitForButton", song.waitForButton())
                    .put("values", values));
        }
        return rows;
    }

    /**
     * NOFOLLOW_LINKS makes a symbolic link fail the regular-file test, and comparing real paths
     * means ".." segments cannot place a file outside the root. Resolving the root's real path can
     * throw IOException, which callers pass on or catch.
     */
    private static boolean localFile(SetlistLibrary library, Path file) throws IOException {
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && file.toRealPath().startsWith(library.root().toRealPath());
    }

    private static JSONObject layout(SetlistLibrary library, SetlistLibrary.Profile profile, JSONObject logos) {
        String logo = profile.logo();
        if (!logo.isBlank() && !logos.has(logo)) {
            try {
                // The logo name is resolved under root/.usongmanage/images and must pass localFile
                // before library.image loads it; a null image also leaves the logo out.
                var source = library.root().resolve(".usongmanage").resolve("images").resolve(logo);
                if (localFile(library, source)) {
                    var image = library.image(logo);
                    if (image != null) {
                        logos.put(logo, SetlistLibrary.pngThumbnail(image, 512));
                    }
                }
            } catch (IOException ignored) {
                // an unreadable logo is simply left out
            }
        }
        JSONArray columns = new JSONArray();
        for (SetlistLibrary.Column column : profile.columns()) {
            columns.put(new JSONObject()
                    .put("field", column.field())
                    .put("icon", column.icon()));
        }
        // The "logo" value is "" unless the logos map really holds that name, so a client never
        // looks up a missing thumbnail.
        return new JSONObject()
                .put("name", profile.name())
                .put("logo", logos.has(logo) ? logo : "")
                .put("font", profile.font())
                .put("size", profile.size())
                .put("spacing", profile.spacing())
                .put("margin", profile.margin())
                .put("rowStyle", profile.rowStyle().name())
                .put("lines", profile.lines())
                .put("start", profile.start())
                .put("titleSuffixField", profile.titleSuffixField())
                .put("columns", columns);
    }
}
