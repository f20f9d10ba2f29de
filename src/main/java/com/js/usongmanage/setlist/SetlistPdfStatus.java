/*
 * Keeps one receipt properties file per playlist to tell whether its exported PDF is still
 * current. record stores a fingerprint of every input that shapes the PDF, together with the show
 * id, the PDF path, the SHA-256 of the PDF and the save time. inspect reads the receipt back and
 * checks, in order, that a PDF was recorded, that the file exists, that the show still exists and
 * its inputs hash the same, and that the file's bytes hash the same. The receipt sits in a folder
 * beside the settings file and is named by a hash of the playlist's normalized absolute path.
 */
package com.js.usongmanage.setlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.settings.SettingsService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Stores and checks a receipt for the last PDF exported from a setlist. */
public final class SetlistPdfStatus {
  /**
   * pdf and saved are null only when no receipt names a PDF.
   */
  public record Status(String message, Path pdf, Instant saved) {}

  private SetlistPdfStatus() {}

  /**
   * The output digest is taken from the file as it is now, so this must run after the PDF is
   * written. fingerprint throws if the show is gone, which leaves the old receipt untouched.
   */
  static void record(Path root, Path playlist, List<uToolPlaylist.uToolPlaylistSong> entries, String showId,
      Path pdf) throws IOException {
    Properties properties = new Properties();
    properties.setProperty("input", fingerprint(root, playlist, entries, showId));
    properties.setProperty("show", showId);
    properties.setProperty("pdf", pdf.toAbsolutePath().normalize().toString());
    properties.setProperty("output", fileDigest(pdf));
    properties.setProperty("saved", Instant.now().toString());
    SetlistLibrary.write(receipt(playlist), properties);
  }

  public static Status inspect(Path root, Path playlist, List<uToolPlaylist.uToolPlaylistSong> entries)
      throws IOException {
    SetlistLibrary library = new SetlistLibrary(root);
    Properties properties = SetlistLibrary.read(receipt(playlist));
    String stored = properties.getProperty("pdf");
    if (stored == null) {
      // The message depends on whether any show is saved for this playlist.
      return new Status(library.shows(playlist).isEmpty()
          ? "No saved setlist. Open Setlist to create one." : "Setlist saved. Export a PDF to record its status.",
          null, null);
    }
    Path pdf = Path.of(stored);
    Instant saved = Instant.parse(properties.getProperty("saved"));
    if (!Files.isRegularFile(pdf)) {
      return new Status("Saved PDF is missing.", pdf, saved);
    }
    String showId = properties.getProperty("show", "");
    // The show check comes first, and || short-circuits, so fingerprint never runs for a missing
    // show, where it would throw.
    if (library.shows(playlist).stream().noneMatch(show -> show.id().equals(showId))
        || !properties.getProperty("input").equals(fingerprint(root, playlist, entries, showId))) {
      return new Status("Setlist inputs changed. Export the PDF again.", pdf, saved);
    }
    // Even when the inputs match, edited or replaced PDF bytes give a different hash.
    if (!properties.getProperty("output").equals(fileDigest(pdf))) {
      return new Status("Saved PDF changed. Export the PDF again to verify it.", pdf, saved);
    }
    return new Status("Setlist PDF is up to date.", pdf, saved);
  }

  private static Path receipt(Path playlist) {
    String key = digest(playlist.toAbsolutePath().normalize().toString());
    Path settings = SettingsService.getInstance().getSettingsFile();
    // For a settings file named app.properties, receipts go in a sibling folder named
    // app.properties.show-preparation.
    return settings.resolveSibling(settings.getFileName() + ".show-preparation").resolve(key + ".properties");
  }

  /**
   * Values are hashed in a fixed order. Excluded songs and per-song field ids are sorted first, so
   * set iteration order cannot change the result.
   */
  private static String fingerprint(Path root, Path playlist, List<uToolPlaylist.uToolPlaylistSong> entries,
      String showId) throws IOException {
    MessageDigest digest = sha256();
    SetlistLibrary library = new SetlistLibrary(root);
    SetlistLibrary.Show show = library.shows(playlist).stream().filter(candidate -> candidate.id().equals(showId))
        .findFirst().orElseThrow(() -> new IOException("The setlist is no longer saved."));
    SetlistLibrary.Profile profile = SetlistLibrary.profileFor(library.profiles(), show.profile());
    add(digest, fileDigest(playlist));
    add(digest, show.id());
    add(digest, show.title());
    add(digest, Objects.toString(show.date(), ""));
    add(digest, show.divider());
    show.excludedSongs().stream().sorted().forEach(song -> add(digest, song));
    for (Object value : List.of(profile.id(), profile.logo(), profile.font(), profile.size(),
        profile.spacing(), profile.margin(), profile.rowStyle(), profile.lines(), profile.start(),
        profile.titleSuffixField(), profile.columns())) {
      add(digest, value.toString());
    }

    // The set includes the title column's "song" id and the title suffix field, so their stored
    // values also feed the hash.
    Set<String> displayedFields = new HashSet<>();
    profile.columns().forEach(column -> displayedFields.add(column.field()));
    displayedFields.add(profile.titleSuffixField());
    TreeSet<String> images = new TreeSet<>();
    images.add(profile.logo());
    for (SetlistLibrary.Field field : library.fields()) {
      if (!displayedFields.contains(field.id())) {
        continue;
      }
      for (Object value : List.of(field.id(), field.name(), field.type(), field.choices(), field.icon())) {
        add(digest, value.toString());
      }
      // Only icons shown in an icon column count, since render loads icons only for those.
      if (profile.columns().stream().anyMatch(column -> column.field().equals(field.id()) && column.icon())) {
        images.add(field.icon());
      }
    }
    for (uToolPlaylist.uToolPlaylistSong item : entries) {
      // Entries without a project file name are skipped, and their contents do not affect the
      // fingerprint.
      if (item.project == null || item.project.getFileName() == null) {
        continue;
      }
      Path song = Path.of(item.project.getFileName());
      add(digest, library.songKey(song));
      add(digest, Objects.toString(item.project.getSongName(), ""));
      add(digest, Objects.toString(item.startMode, ""));
      Properties values = library.values(song);
      for (String field : new TreeSet<>(displayedFields)) {
        add(digest, values.getProperty(field, ""));
      }
    }
    for (String icon : images) {
      // Only names made of 36 lowercase hex digits or dashes plus .png have their file contents
      // hashed; other icon names contribute only their text.
      if (icon.matches("[0-9a-f-]{36}\\.png")) {
        add(digest, fileDigest(root.resolve(".usongmanage/images").resolve(icon)));
      }
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * The zero byte after each value keeps "ab","c" and "a","bc" from hashing alike.
   */
  private static void add(MessageDigest digest, String value) {
    digest.update(value.getBytes(StandardCharsets.UTF_8));
    digest.update((byte) 0);
  }

  private static String digest(String value) {
    MessageDigest digest = sha256();
    add(digest, value);
    return HexFormat.of().formatHex(digest.digest());
  }

  /**
   * A missing file yields "" instead of an exception, so it compares as a mismatch against any
   * stored hash of real content.
   */
  private static String fileDigest(Path file) throws IOException {
    if (Files.notExists(file)) {
      return "";
    }
    MessageDigest digest = sha256();
    try (DigestInputStream input = new DigestInputStream(Files.newInputStream(file), digest)) {
      input.transferTo(OutputStream.nullOutputStream());
    }
    return HexFormat.of().formatHex(digest.digest());
  }
}
