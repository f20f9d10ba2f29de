/*
 * Exercises the setlist features on a temporary project library: custom song fields and their
 * values, batch filling of a field from song titles, rendering a show's setlist to a PDF, and the
 * status check that tells whether that PDF still matches its inputs. Both tests start from the
 * same two fields and from song projects written by the song helper. The second test also
 * redirects the home folder and clears the settings singleton's cached file, so that the status
 * calls look for their files inside the temporary folder, and it undoes both at the end.
 */
package com.js.usongmanage.setlist;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SettingsService;
import com.js.usongmanage.settings.SupportedDevice;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SetlistJobsTest {
    @TempDir Path root;

    /**
     * Dropdown field whose allowed values are "E" and "Drop D"; the batch check depends on "Drop
     * D" being one of them.
     */
    private final SetlistLibrary.Field key =
            new SetlistLibrary.Field("key", "Key", "", SetlistLibrary.Type.Dropdown, List.of("E", "Drop D"), "");
    /**
     * Checkbox field; the tests store a ticked value as the string "true".
     */
    private final SetlistLibrary.Field fx =
            new SetlistLibrary.Field("fx", "Pyro", "", SetlistLibrary.Type.Checkbox, List.of(), "Flame");

    /**
     * Writes an empty stereo song project under Stereo Songs and returns its file, which then
     * serves as the song's identity for values and keys.
     */
    private Path song(String name) throws Exception {
        Path file = root.resolve("Stereo Songs/" + name + ".songprj");
        Files.createDirectories(file.getParent());
        var project = new uToolSongProject(Constants.DEVICE_TYPE.NONE, file.toString(), root.toString());
        project.setSongName(name);
        project.setSongType("stereo");
        project.save();
        return file;
    }

    /**
     * Builds a playlist entry in memory, without saving, that points at an already written song
     * file; only the project, song name and start mode are filled in.
     */
    private static uToolPlaylist.uToolPlaylistSong entry(Path song, Path root) {
        var entry = new uToolPlaylist.uToolPlaylistSong();
        entry.project = new uToolSongProject(Constants.DEVICE_TYPE.NONE, song.toString(), root.toString());
        entry.project.setSongName(song.getFileName().toString().replace(".songprj", ""));
        entry.startMode = uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS;
        return entry;
    }

    /** Song properties: field definitions and song values feed the library details; batch fills values from titles. */
    @Test void songPropertiesAndBatchFromTitles() throws Exception {
        var library = new SetlistLibrary(root);
        library.saveFields(List.of(key, fx));
        Path opener = song("Opener (drop d)"), closer = song("Closer");
        var values = new Properties();
        values.setProperty("fx", "true");
        // Only fx gets a value, so that key stays unset for the display check below.
        library.saveValues(closer, values);
        // songValues lists every defined field in definition order: an unset field shows as "—"
        // and a ticked checkbox as "Yes".
        assertEquals(List.of(new SetlistLibrary.Value("key", "Key", "—"), new SetlistLibrary.Value("fx", "Pyro", "Yes")),
                SetlistLibrary.songValues(root, closer));
        var batch = new BatchSongProperties(new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), root,
                root.resolve("audio"), root.resolve("buffer")));
        // The key field takes its value from the song title, with an empty extra argument.
        var rules = Map.of("key", BatchSongProperties.rule(BatchSongProperties.Source.TITLE, ""));
        // A category node holding only Opener limits the batch to that song, so Closer is not
        // compared.
        var scope = new LibraryNode("Stereo Songs", opener.getParent(), LibraryNode.Kind.CATEGORY, null,
                ProjectLibraryLayout.Category.STEREO_SONGS, null, null, null, List.of(
                        new LibraryNode("Opener", opener, LibraryNode.Kind.SONG, null,
                                ProjectLibraryLayout.Category.STEREO_SONGS, null, null, null, List.of())));
        var fields = batch.fields();
        var preview = batch.compare(scope, fields, rules);
        // The title "Opener (drop d)" yields the dropdown option in its own spelling, "Drop D", as
        // the value after the change.
        assertEquals("Drop D", preview.getFirst().changes().getFirst().after());
        // compare only previews the change; the value reaches the library's stored values only
        // after apply.
        batch.apply(preview.getFirst(), fields, rules);
        assertEquals("Drop D", library.values(opener).getProperty("key"));
    }

    /** Setlists and Prepare for Show: a saved show with a logo and a second profile renders to a PDF, whose receipt is then checked. */
    @Test void setlistPdfAndPreparationStatus() throws Exception {
        var library = new SetlistLibrary(root);
        library.saveFields(List.of(key, fx));
        Path a = song("A"), b = song("B"), playlist = root.resolve("uTrack24/Playlists/Set.playlistprj");
        // The 200 × 50 PNG from the library test helper is imported, and the returned logo name is
        // put on the profile.
        String logo = library.importLogo(SetlistLibraryTest.image(root.resolve("logo.png"), "png", 200, 50));
        var base = library.createProfile("Big", SetlistLibrary.defaultProfile());
        var profile = new SetlistLibrary.Profile(base.id(), "Big", logo, "SansSerif", 30, 12, 42,
                SetlistLibrary.RowStyle.ALTERNATING, true, true, "key",
                List.of(new SetlistLibrary.Column("song", false), new SetlistLibrary.Column("fx", true)), false);
        // The show refers to the edited profile by id and has no date and no excluded songs.
        var show = new SetlistLibrary.Show(SetlistLibrary.id(), "Club", null, profile.id(), "", Set.of(), false);
        library.saveShowAndProfile(playlist, show, profile);
        // The playlist file itself is written only after its show and profile have been saved.
        Files.writeString(playlist, "<playlist/>");

        // A song key is the library key plus "#1", the same form that the shows' excluded-song
        // sets use.
        List<SetlistPages.Song> songs = List.of(new SetlistPages.Song("A", a, true, library.songKey(a) + "#1"),
                new SetlistPages.Song("B", b, false, library.songKey(b) + "#1"));
        // profiles().get(1) is the profile just created, because the built-in Default profile
        // comes first in the list.
        var pages = SetlistPages.render(library, library.profiles().get(1), library.fields(), songs, "Set",
                library.shows(playlist).getFirst());
        Path pdf = root.resolve("Club.pdf");
        SetlistPdf.save(pdf, pages);
        // Reading the bytes as ISO-8859-1 maps each byte to one character, so the text search
        // works on binary PDF content; "/Count 1" means the page tree holds a single page.
        assertTrue(new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1).contains("/Count 1"));

        // user.home is redirected and the service's cached settingsFile is cleared by reflection,
        // so the service resolves its file again under the temporary home while the status calls
        // run.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", root.resolve("home").toString());
        var cached = SettingsService.class.getDeclaredField("settingsFile");
        cached.setAccessible(true);
        cached.set(SettingsService.getInstance(), null);
        try {
            var entries = List.of(entry(a, root), entry(b, root));
            // Before anything is recorded, the status only reports that the setlist is saved.
            assertTrue(SetlistPdfStatus.inspect(root, playlist, entries).message().startsWith("Setlist saved."));
            // record stores a receipt of the current inputs together with the show id and the PDF
            // path.
            SetlistPdfStatus.record(root, playlist, entries, show.id(), pdf);
            assertEquals("Setlist PDF is up to date.", SetlistPdfStatus.inspect(root, playlist, entries).message());
            var values = new Properties();
            values.setProperty("fx", "true");
            // Changing one song's field values is enough on its own to make the recorded receipt
            // stale.
            library.saveValues(b, values);
            assertEquals("Setlist inputs changed. Export the PDF again.",
                    SetlistPdfStatus.inspect(root, playlist, entries).message());
        } finally {
            // The original home is restored and the cached file is cleared again, so later tests
            // in the same JVM do not keep the temporary path.
            System.setProperty("user.home", home);
            cached.set(SettingsService.getInstance(), null);
        }
    }
}
