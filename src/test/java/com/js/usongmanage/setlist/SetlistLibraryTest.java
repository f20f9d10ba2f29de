/*
 * Checks how the setlist library stores its data under a temporary root: fields, logos and
 * profiles go into property files under .usongmanage, shows go into the file that showsFile
 * derives from the playlist path, and a fresh instance reads all of them back equal. Further tests
 * pin the fallbacks that callers depend on, the rule that saving a new remote default clears the
 * flag on the previous profile and show, and the raw values, icons and thumbnails prepared for the
 * remote side. The image helper supplies small test pictures, both here and for the jobs test.
 */
package com.js.usongmanage.setlist;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

class SetlistLibraryTest {
    @TempDir Path root;

    /**
     * Draws the left half of a width × height picture red, leaves the right half black, and writes
     * the picture in the given ImageIO format; e.g. 200 × 50 gives a 100-pixel-wide red band.
     */
    static Path image(Path file, String format, int width, int height) throws Exception {
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        ImageIO.write(image, format, file.toFile());
        return file;
    }

    /** Everything is stored in the files and keys that the sync classes read, and reads back equal. */
    @Test void storageRoundTripInTheSyncLayout() throws Exception {
        var library = new SetlistLibrary(root);
        var fx = new SetlistLibrary.Field("fx", "Pyro", "", SetlistLibrary.Type.Checkbox, List.of(), "Flame");
        var key = new SetlistLibrary.Field("key", "Key", "Tuning", SetlistLibrary.Type.Dropdown, List.of("E", "Drop D"), "");
        library.saveFields(List.of(fx, key));
        // A fresh instance over the same root reads the fields back in saved order, so the check
        // does not depend on in-memory state.
        assertEquals(List.of(fx, key), new SetlistLibrary(root).fields());

        // A JPEG source is accepted and stored under a generated name of 36 hex digits and dashes
        // plus .png.
        String logo = library.importLogo(image(root.resolve("band.jpg"), "jpg", 40, 20));
        assertTrue(logo.matches("[0-9a-f-]{36}\\.png"));
        byte[] png = Files.readAllBytes(root.resolve(".usongmanage/images/" + logo));
        // The stored bytes must start with the PNG signature, so the JPEG source was re-encoded
        // and not copied as is.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Arrays.copyOf(png, 8));
        // The logo's display name is the source file name without its extension, kept in
        // logos.properties under the stored file name.
        assertEquals(List.of(new SetlistLibrary.Logo(logo, "band")), library.logos());
        assertEquals("band", SetlistLibrary.read(root.resolve(".usongmanage/logos.properties")).getProperty(logo));

        var profile = library.createProfile(" Big ", SetlistLibrary.defaultProfile());
        var edited = new SetlistLibrary.Profile(profile.id(), "Big", logo, "Serif", 30, 4, 25,
                SetlistLibrary.RowStyle.PLAIN, false, true, "key",
                List.of(new SetlistLibrary.Column("song", false), new SetlistLibrary.Column("fx", true)), true);
        var show = new SetlistLibrary.Show(SetlistLibrary.id(), "Club", LocalDate.of(2024, 5, 1), profile.id(),
                "a#1", Set.of("b#1", "c#2"), true);
        Path playlist = root.resolve("uTrack24/Playlists/Set.playlistprj");
        // One call saves both the show, under the playlist, and the edited profile.
        library.saveShowAndProfile(playlist, show, edited);

        var reread = new SetlistLibrary(root);
        // Default stays first in the profile list, followed by the created profile in its edited
        // form.
        assertEquals(List.of(SetlistLibrary.defaultProfile(), edited), reread.profiles());
        assertEquals(List.of(show), reread.shows(playlist));
        Properties profiles = SetlistLibrary.read(root.resolve(".usongmanage/setlist-profiles.properties"));
        // The ids key lists the profile ids one per line, with Default first.
        assertEquals("Default\n" + profile.id(), profiles.getProperty("ids"));
        assertEquals(logo, profiles.getProperty(profile.id() + ".logo"));
        // Each columns line carries one leading character before the field id, so stripping it
        // leaves song and then fx, in column order.
        assertEquals(List.of("song", "fx"), profiles.getProperty(profile.id() + ".columns").lines()
                .map(line -> line.substring(1)).toList());
        Properties shows = SetlistLibrary.read(SetlistLibrary.showsFile(playlist));
        assertEquals(show.id(), shows.getProperty("ids"));
        assertEquals("Club", shows.getProperty(show.id() + ".title"));
        assertEquals(profile.id(), shows.getProperty(show.id() + ".profile"));

        // Renaming keeps the id; deleting falls back to "Default".
        assertEquals(profile.id(), reread.renameProfile(edited, "Huge").id());
        // After the deletion the show still names the removed id, and profileFor resolves that id
        // to Default.
        reread.deleteProfile(edited);
        assertEquals("Default", SetlistLibrary.profileFor(reread.profiles(), show.profile()).id());
    }

    @Test void rulesTheCallersRelyOn() throws Exception {
        var library = new SetlistLibrary(root);
        // A null song gives empty values, an empty or missing image name gives null, and a null
        // song gives an empty key.
        assertTrue(library.values(null).isEmpty());
        assertNull(library.image(""));
        assertNull(library.image("missing.png"));
        assertEquals("", library.songKey(null));

        // profileFor never returns null, not even for an empty list.
        assertEquals("Default", SetlistLibrary.profileFor(List.of(), "gone").id());
        var only = SetlistLibrary.defaultProfile().withIdentity("x", "X");
        // With a single profile that does not match, profileFor returns that same instance rather
        // than a new Default.
        assertSame(only, SetlistLibrary.profileFor(List.of(only), "gone"));

        // Every profile keeps the song column.
        var noSong = new SetlistLibrary.Profile("p", "P", "", "Serif", 20, 10, 40, SetlistLibrary.RowStyle.PLAIN,
                true, true, "", List.of(new SetlistLibrary.Column("fx", true)), false);
        assertEquals(List.of("song", "fx"), noSong.columns().stream().map(SetlistLibrary.Column::field).toList());

        // A show keeps its own copy of the excluded songs.
        var live = new HashSet<>(Set.of("a#1"));
        var show = new SetlistLibrary.Show("", "", null, "Default", "", live, false);
        // The source set is changed after construction; the show's copy must not see b#1.
        live.add("b#1");
        assertEquals(Set.of("a#1"), show.excludedSongs());

        // A metadata copy has the key of its project.
        Path song = root.resolve("Stereo Songs/A.songprj");
        // A song key is the project path relative to the library root.
        assertEquals("Stereo Songs/A.songprj", library.songKey(song));
        // The metadata copy's path, under .usongmanage/show-metadata with .json appended, maps
        // back to the key of the project it belongs to.
        assertEquals(library.songKey(song), library.songKey(root.resolve(".usongmanage/show-metadata/Stereo Songs/A.songprj.json")));

        // A file named .png that holds plain text is refused with an IOException and not stored.
        assertThrows(java.io.IOException.class, () -> library.importImage(Files.writeString(root.resolve("x.png"), "text")));
    }

    /** Only one profile and one show of a playlist stay the uRemoteManage default. */
    @Test void remoteDefaultsStayUnique() throws Exception {
        var library = new SetlistLibrary(root);
        Path playlist = root.resolve("Set.playlistprj");
        // Each pass creates a profile and saves a show whose id is the same letter, both flagged
        // as remote default; the second pass must clear the flag from the first pair.
        for (String name : List.of("A", "B")) {
            var profile = library.createProfile(name, SetlistLibrary.defaultProfile());
            library.saveShowAndProfile(playlist, new SetlistLibrary.Show(name, "", null, profile.id(), "", Set.of(), true),
                    new SetlistLibrary.Profile(profile.id(), name, "", "Serif", 21, 12, 42,
                            SetlistLibrary.RowStyle.PLAIN, true, true, "", List.of(), true));
        }
        assertEquals(List.of("B"), library.profiles().stream()
                .filter(SetlistLibrary.Profile::remoteDefault).map(SetlistLibrary.Profile::name).toList());
        assertEquals(List.of("B"), library.shows(playlist).stream()
                .filter(SetlistLibrary.Show::remoteDefault).map(SetlistLibrary.Show::id).toList());
    }

    /** remoteProperties, remotePropertyIcons and pngThumbnail give what the uRemoteManage snapshot carries. */
    @Test void remoteValues() throws Exception {
        var library = new SetlistLibrary(root);
        library.saveFields(List.of(
                new SetlistLibrary.Field("fx", "Pyro", "", SetlistLibrary.Type.Checkbox, List.of(), "Flame"),
                new SetlistLibrary.Field("bpm", "Tempo", "", SetlistLibrary.Type.Text, List.of(), "")));
        Path song = root.resolve("Stereo Songs/A.songprj");
        var values = new Properties();
        values.setProperty("fx", "true");
        library.saveValues(song, values);

        // remoteProperties maps each given song to its set values in raw form: "true" rather than
        // the "Yes" shown by songValues, and bpm is absent because it has no value.
        var properties = SetlistLibrary.remoteProperties(root, Set.of(song));
        assertEquals(List.of(new SetlistLibrary.Value("fx", "Pyro", "true")), properties.get(song));
        // The icons are keyed by field id, and only fx, the field created with a non-empty final
        // argument, gets one.
        var icons = (JSONObject) SetlistLibrary.remotePropertyIcons(root);
        assertEquals(Set.of("fx"), icons.keySet());
        // Each icon is a Base64 string that decodes to an image 96 pixels wide.
        var icon = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(icons.getString("fx"))));
        assertEquals(96, icon.getWidth());

        // A 1024 × 256 picture limited to 512 keeps its 4:1 ratio: both sides are halved, giving
        // 512 × 128.
        var big = ImageIO.read(image(root.resolve("big.png"), "png", 1024, 256).toFile());
        var thumbnail = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(
                (String) SetlistLibrary.pngThumbnail(big, 512))));
        assertEquals(List.of(512, 128), List.of(thumbnail.getWidth(), thumbnail.getHeight()));
    }
}
