/*
 * Builds the JSON snapshot of songs and setlists sent to remote clients. For each enabled device,
 * it walks the export library tree and adds song and playlist nodes. It then adds catalog entries
 * whose local project file is missing, using their summary copies. Each song gets a USB path: the
 * recorded export path, then a verified path from the catalog, then a default destination. Songs
 * are then joined with their remote properties, and setlists are passed to RemoteSetlists.
 */
package com.js.usongmanage.sync;

import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.setlist.RemoteSetlists;
import com.js.usongmanage.setlist.SetlistLibrary;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds one remote snapshot of song and setlist exports. */
final class RemoteSongMetadata {
   /**
    * One output song: its local file, its title, the device name and its USB path with forward
    * slashes.
    */
   private record Song(Path file, String name, String device, String usbPath) {}

   static JSONObject snapshot(ApplicationSettings settings) throws IOException {
      ProjectLibraryService library = new ProjectLibraryService();
      ShowMetadataCatalog catalog = new ShowMetadataCatalog(settings);
      ArrayList<Song> projects = new ArrayList<>();
      ArrayList<RemoteSetlists.Playlist> playlists = new ArrayList<>();
      if (Files.isDirectory(settings.projectLibrary())) {
         // Incomplete entries are summary copies whose project file is absent locally; they are
         // read once and checked again for each device.
         List<ShowMetadataCatalog.Entry> shadows = catalog.entries().stream()
                  .filter(entry -> !entry.complete()).toList();
         // Devices not enabled in the settings are skipped, so their songs and setlists are left
         // out entirely.
         for (SupportedDevice device : ProjectLibraryLayout.devices()) {
            if (!settings.devices().contains(device)) {
               continue;
            }
            collect(library.loadExportLibrary(settings, device), settings, catalog, device,
                     projects, playlists);
            for (var entry : shadows) {
               if (entry.playlist()) {
                  if (entry.project().startsWith(ProjectLibraryLayout.directoryName(device) + "/")) {
                     var rows = new ArrayList<RemoteSetlists.Song>();
                     for (var row : entry.songs()) {
                        // A row points at the real project if it exists, otherwise at its summary
                        // JSON, so the setlist can still show the song.
                        Path file = catalog.project(row.project());
                        if (!Files.isRegularFile(file)) {
                           file = catalog.shadow(row.project());
                        }
                        rows.add(new RemoteSetlists.Song(row.name(), file,
                                 "WAIT_FOR_BUTTON_PRESS".equals(row.startMode())));
                     }
                     String remote = catalog.exportedPaths(entry.project()).optString(device.name());
                     // For playlists, the catalog's USB path is used only when verified; otherwise
                     // the remote path stays blank.
                     if (remote.isBlank() && entry.verifiedUsbPath()) {
                        remote = entry.usbPath();
                     }
                     playlists.add(new RemoteSetlists.Playlist(entry.project(), entry.name(),
                              device.name(), remote, entry.file(), rows));
                  }
                  continue;
               }
               // Stereo entries match every device, so one stereo summary is listed once for each
               // enabled device.
               boolean stereo = entry.project().startsWith("Stereo Songs/");
               if (stereo || entry.project().startsWith(
                        ProjectLibraryLayout.directoryName(device) + "/")) {
                  String remote = catalog.exportedPaths(entry.project()).optString(device.name());
                  if (remote.isBlank()) {
                     remote = entry.verifiedUsbPath() ? entry.usbPath() : "";
                  }
                  add(projects, entry.file(), entry.name(), device, stereo, remote);
               }
            }
         }
      }
      // Remote properties are looked up once for all collected files and then matched by path; a
      // song with none gets an empty list.
      var properties = SetlistLibrary.remoteProperties(settings.projectLibrary(),
               projects.stream().map(Song::file).collect(Collectors.toSet()));
      var result = new JSONArray();
      for (Song project : projects) {
         var values = new JSONArray();
         for (var property : properties.getOrDefault(project.file(), List.of())) {
            values.put(new JSONObject().put("id", property.id()).put("label", property.label())
                     .put("value", property.value()));
         }
         result.put(new JSONObject().put("title", project.name())
                  .put("device", project.device()).put("path", project.usbPath())
                  .put("properties", values));
      }
      // The songs, property icons and setlists are wrapped in an object marked as version 1.
      return new JSONObject().put("version", 1).put("songs", result)
               .put("icons", SetlistLibrary.remotePropertyIcons(
                        settings.projectLibrary()))
               .put("setlists", RemoteSetlists.snapshot(settings.projectLibrary(), playlists));
   }

   /**
    * Walks the library tree depth-first, adding loaded songs and problem-free playlists to the two
    * lists passed in.
    */
   private static void collect(LibraryNode node, ApplicationSettings settings,
            ShowMetadataCatalog catalog, SupportedDevice device, List<Song> destination,
            List<RemoteSetlists.Playlist> playlists) throws IOException {
      if (node.kind() == LibraryNode.Kind.SONG && node.song() != null) {
         boolean stereo = node.category() == ProjectLibraryLayout.Category.STEREO_SONGS;
         // Keys are library-relative with forward slashes, such as "Stereo Songs/a.songprj", so
         // they match the catalog's record keys on any OS.
         String key = settings.projectLibrary().relativize(node.path()).toString()
                  .replace('\\', '/');
         add(destination, node.path(), node.song().getSongName(), device, stereo,
                  catalog.exportedPaths(key).optString(device.name()));
      }
      if (node.playlist() != null && node.problem() == null) {
         var rows = node.playlist().getSongs().stream().map(entry -> {
            var project = entry.project;
            String name = project == null ? null : project.getFileName();
            // A playlist row with no project, or a blank file name, keeps a null file and a
            // placeholder title.
            Path file = name == null || name.isBlank() ? null : Path.of(name);
            String title = project == null || project.getSongName() == null
                     ? "Unavailable song" : project.getSongName();
            return new RemoteSetlists.Song(title, file, entry.startMode != null
                     && entry.startMode.name().equals("WAIT_FOR_BUTTON_PRESS"));
         }).toList();
         String key = settings.projectLibrary().relativize(node.path()).toString()
                  .replace('\\', '/');
         String remote = catalog.exportedPaths(key).optString(device.name());
         playlists.add(new RemoteSetlists.Playlist(key, node.name(), device.name(), remote,
                  node.path(), rows));
      }
      for (LibraryNode child : node.children()) {
         collect(child, settings, catalog, device, destination, playlists);
      }
   }

   /**
    * When no path is recorded, the default destination from ExportPlanService is used with a
    * leading slash. Backslashes become slashes either way.
    */
   private static void add(List<Song> destination, Path source, String title, SupportedDevice device,
            boolean stereo, String path) {
      try {
         path = path.isBlank()
                  ? "/" + ExportPlanService.defaultSongDestination(title, stereo, device) : path;
         destination.add(new Song(source, title, device.name(), path.replace('\\', '/')));
      } catch (IOException | IllegalArgumentException ignored) {
         // A song without a usable destination is left out of the snapshot.
      }
   }
}
