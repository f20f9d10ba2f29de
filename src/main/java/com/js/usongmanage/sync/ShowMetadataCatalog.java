/*
 * Reads and writes the local catalog under the project library: JSON summary copies of song and
 * playlist projects and a properties file of USB paths for each project. Project keys are
 * library-relative paths with forward slashes; allowed limits them to Stereo Songs song projects
 * and to projects in a known category of an enabled device. Each path is built through
 * SyncLibrary.confined from that key. entries decodes and checks every summary copy, and other
 * sync code uses the path helpers and the USB path records.
 */
package com.js.usongmanage.sync;

import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.setlist.SetlistLibrary;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local summary copies of song and playlist metadata, plus their recorded USB paths. */
public final class ShowMetadataCatalog {
   /**
    * Location of the summary copies, relative to the project library root.
    */
   public static final String DIRECTORY = ".usongmanage/show-metadata";

   /**
    * One playlist row: the song's project key, display name, start mode (possibly empty) and a
    * delay that must not be negative.
    */
   public record Song(String project, String name, String startMode, int delay) {}
   /**
    * playlist comes from the project's extension, and complete records whether the project file
    * itself exists locally.
    */
   public record Entry(String project, String name, boolean playlist, List<Song> songs,
            String usbPath, boolean verifiedUsbPath, Path file, boolean complete) {}

   private final ApplicationSettings settings;

   public ShowMetadataCatalog(ApplicationSettings settings) {
      this.settings = settings;
   }

   /**
    * Walks the catalog in sorted path order, reading only regular .json files that are not links.
    * Entries for projects that are not allowed are skipped. A file stored at the wrong path, a bad
    * reference or malformed JSON fails the whole listing.
    */
   public List<Entry> entries() throws IOException {
      Path directory = settings.projectLibrary().resolve(DIRECTORY);
      if (!Files.isDirectory(directory)) {
         return List.of();
      }
      ArrayList<Entry> result = new ArrayList<>();
      try (var paths = Files.walk(SyncLibrary.confined(settings.projectLibrary(), DIRECTORY))) {
         for (Path file : paths.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                  .filter(path -> path.getFileName().toString().endsWith(".json"))
                  .sorted().toList()) {
            JSONObject object = new JSONObject(Files.readString(file));
            String project = object.getString("project");
            if (!allowed(project)) {
               continue;
            }
            Path expected = shadow(project);
            // A file whose "project" field maps to a different summary path aborts the listing
            // rather than being skipped.
            if (!expected.equals(file)) {
               throw new IOException("Show metadata path does not match its project.");
            }
            Entry entry = decode(object, directory.resolve(project + ".json"),
                     Files.isRegularFile(project(project)));
            validate(entry);
            result.add(entry);
         }
      } catch (JSONException error) {
         throw new IOException("Invalid local show metadata.", error);
      }
      return List.copyOf(result);
   }

   /**
    * Each "songs" element must be an array of project, name, start mode and delay; a missing
    * "songs" key gives no rows, and a value of the wrong type raises JSONException.
    */
   static Entry decode(JSONObject object, Path file, boolean complete) {
      ArrayList<Song> songs = new ArrayList<>();
      JSONArray array = object.optJSONArray("songs");
      if (array != null) {
         for (int index = 0; index < array.length(); index++) {
            JSONArray row = array.getJSONArray(index);
            songs.add(new Song(row.getString(0), row.getString(1), row.getString(2),
                     row.getInt(3)));
         }
      }
      String project = object.getString("project");
      return new Entry(project, object.getString("name"),
               SyncLibrary.extension(project, ".playlistprj"), List.copyOf(songs),
               object.optString("usbPath"), object.optBoolean("verifiedUsbPath"),
               file, complete);
   }

   /**
    * Each row must reference a .songprj with a non-negative delay and a known or empty start mode;
    * project also rejects references outside an allowed category.
    */
   void validate(Entry entry) throws IOException {
      for (Song song : entry.songs()) {
         if (!SyncLibrary.extension(song.project(), ".songprj") || song.delay() < 0
                  || !List.of("", "WAIT_FOR_BUTTON_PRESS", "NO_WAIT", "WAIT_PERIOD")
                  .contains(song.startMode())) {
            throw new IOException("Invalid playlist metadata reference.");
         }
         project(song.project());
      }
   }

   /**
    * Stores the device's USB path for one project, writing only when it changes. For example,
    * relativePath "Shows\A" is recorded as "/Shows/A".
    */
   public static void recordUsbPath(ApplicationSettings settings, SupportedDevice device,
            Path project, Path relativePath) throws IOException {
      ShowMetadataCatalog catalog = new ShowMetadataCatalog(settings);
      String key = settings.projectLibrary().relativize(project.toAbsolutePath().normalize())
               .toString().replace('\\', '/');
      Path file = catalog.exportRecord(key);
      var properties = SyncMetadata.readProperties(file);
      String path = "/" + relativePath.toString().replace('\\', '/');
      if (!path.equals(properties.getProperty(device.name()))) {
         properties.setProperty(device.name(), path);
         SyncMetadata.writeAtomic(file, SyncMetadata.propertyBytes(properties));
      }
   }

   /**
    * Maps each device name in the project's record to its recorded USB path.
    */
   JSONObject exportedPaths(String project) throws IOException {
      JSONObject result = new JSONObject();
      var properties = SyncMetadata.readProperties(exportRecord(project));
      for (String device : properties.stringPropertyNames()) {
         result.put(device, properties.getProperty(device));
      }
      return result;
   }

   /**
    * Records live under .usongmanage/usb-show-paths, named after the project key with
    * ".properties" added; the key is checked first.
    */
   private Path exportRecord(String project) throws IOException {
      project(project);
      return SyncLibrary.confined(settings.projectLibrary(),
               ".usongmanage/usb-show-paths/" + project + ".properties");
   }

   /**
    * Rejects a key that allowed refuses, then builds the library path through
    * SyncLibrary.confined.
    */
   Path project(String project) throws IOException {
      if (!allowed(project)) {
         throw new IOException("Project category is unavailable: " + project);
      }
      return SyncLibrary.confined(settings.projectLibrary(), project);
   }

   Path shadow(String project) throws IOException {
      project(project);
      return SyncLibrary.confined(settings.projectLibrary(),
               DIRECTORY + "/" + project + ".json");
   }

   /**
    * Uses the real project file when it is a regular file and not a link, otherwise the summary
    * copy. Playlists use the shows file and songs use the song sidecar, and the result is confined
    * again relative to the real library root.
    */
   Path valuesFile(String project) throws IOException {
      Path xml = project(project);
      Path source = Files.isRegularFile(xml, LinkOption.NOFOLLOW_LINKS)
               ? xml : shadow(project);
      Path sidecar = SyncLibrary.extension(project, ".playlistprj")
               ? SetlistLibrary.showsFile(source)
               : SetlistLibrary.songSidecar(source);
      Path root = settings.projectLibrary().toRealPath();
      return SyncLibrary.confined(root, root.relativize(sidecar).toString().replace('\\', '/'));
   }

   boolean allowed(String project) {
      // The -1 limit keeps empty trailing parts, so a key ending in "/" still yields an empty last
      // part.
      String[] parts = project.split("/", -1);
      // Stereo songs are allowed whatever devices are enabled, as in "Stereo Songs/a.songprj".
      if (parts.length >= 2 && parts[0].equals("Stereo Songs")
               && SyncLibrary.extension(project, ".songprj")) {
         return true;
      }
      for (SupportedDevice device : ProjectLibraryLayout.devices()) {
         // Other keys need at least three parts: an enabled device's folder, one of its category
         // folders, and that category's extension.
         if (parts.length >= 3 && settings.devices().contains(device) && parts[0].equals(
                  ProjectLibraryLayout.directoryName(device)) && ProjectLibraryLayout.categories(device)
                  .stream().anyMatch(category -> parts[1].equals(category.folderName())
                  && SyncLibrary.extension(project, category.extension()))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Turns a summary path back into a project key: ".usongmanage/show-metadata/Stereo
    * Songs/a.songprj.json" gives "Stereo Songs/a.songprj". Any other string is returned unchanged.
    */
   public static String projectKey(String shadow) {
      String prefix = DIRECTORY + "/";
      return shadow.startsWith(prefix) && shadow.endsWith(".json")
               ? shadow.substring(prefix.length(), shadow.length() - ".json".length()) : shadow;
   }
}
