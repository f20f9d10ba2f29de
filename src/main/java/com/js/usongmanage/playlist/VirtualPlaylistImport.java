/*
 * Parses a Virtual Playlist JSON document (version 1, a name and a songs array) and maps each
 * listed USB song to exactly one project-library song whose default export destination has the
 * same key. read caps the file size and hands the text to the private readJson. That method opens
 * a fresh PlaylistDraft for the device, indexes the library through collectLibrary and
 * collectSongs unless an index is passed in, and records one PreviewSong per non-reserved entry.
 * The mapped songs and their start modes are written into the draft only when no entry has a
 * problem. estimateDurations builds the index once and reuses it for every JSON string, and
 * interruption checks throughout raise InterruptedIOException.
 */
package com.js.usongmanage.playlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.export.ExportTargetView;
import com.js.usongmanage.export.VirtualPlaylistSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Reads uRemoteManage's Virtual Playlist JSON and maps listed USB songs to project-library songs. Songs that
/// cannot be mapped are reported as problems instead of producing a draft.
public final class VirtualPlaylistImport {
  /**
   * One row per non-reserved entry: number is its 1-based position among rows, so skipped reserved
   * entries use no number. projectPath is relative to the project library and is null when problem
   * is set; mode is null if the entry failed before its timing was read.
   */
  public record PreviewSong(
      int number, String title,
      uToolPlaylist.START_MODE mode, int delaySeconds,
      Path projectPath, String problem) {}

  /**
   * draft is null whenever any song has a problem, so callers must check problems() or draft
   * before using the draft.
   */
  public record Result(String name, PlaylistDraft draft, List<PreviewSong> songs) {
    public Result {
      songs = List.copyOf(songs);
    }

    /**
     * Formats each failed row, e.g. song 3 titled Intro with no match becomes "Song 3 · Intro — No
     * matching song in the Project Library: …".
     */
    public List<String> problems() {
      return songs
          .stream()
          .filter(song -> song.problem() != null)
          .map(song -> "Song " + song.number() + " · " + song.title() + " — " + song.problem())
          .toList();
    }
  }

  /**
   * 2 MiB, i.e. 2,097,152 bytes; read checks the file bytes and readJson checks the UTF-8 encoding
   * of the string.
   */
  private static final int MAX_BYTES = 2 * 1024 * 1024;

  public VirtualPlaylistImport() {
  }

  public Result read(
      Path file, ApplicationSettings settings, SupportedDevice device) throws Exception {
    // Reads at most one byte beyond the limit so oversized files are detected without loading them fully.
    try (InputStream input = Files.newInputStream(file)) {
      byte[] bytes = input.readNBytes(MAX_BYTES + 1);
      if (bytes.length > MAX_BYTES) {
        throw new IOException("Virtual Playlist file exceeds 2 MiB.");
      }
      return readJson(new String(bytes, StandardCharsets.UTF_8), settings, device);
    }
  }

  /**
   * Passes no prebuilt index, so each call scans the library again.
   */
  public Result readJson(String json, ApplicationSettings settings, SupportedDevice device)
      throws Exception {
    return readJson(json, settings, device, null);
  }

  /// Estimates the total duration of each playlist JSON. JSON that cannot be read or mapped completely yields NaN.
  /// A null device or an unavailable library yields NaN for every input.
  public List<Double> estimateDurations(
      List<String> playlists, ApplicationSettings settings, SupportedDevice device)
          throws InterruptedIOException {
    if (playlists.isEmpty()) {
      return List.of();
    }
    if (device == null) {
      return Collections.nCopies(playlists.size(), Double.NaN);
    }
    Map<String, List<LibraryNode>> candidates;
    try {
      candidates = collectLibrary(settings, newDraft(settings, device));
    } catch (InterruptedIOException cancelled) {
      throw cancelled;
    } catch (Exception unavailable) {
      return Collections.nCopies(playlists.size(), Double.NaN);
    }
    ArrayList<Double> durations = new ArrayList<>();
    for (String json : playlists) {
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("Playlist import cancelled.");
      }
      try {
        // A draft is null when some song has a problem, which counts as an incomplete mapping and
        // yields NaN.
        PlaylistDraft draft = readJson(json, settings, device, candidates).draft();
        durations.add(draft == null ? Double.NaN : draft.duration());
      } catch (InterruptedIOException cancelled) {
        throw cancelled;
      } catch (Exception invalid) {
        durations.add(Double.NaN);
      }
    }
    // The result has one entry per input string, in input order.
    return List.copyOf(durations);
  }

  private Result readJson(String json, ApplicationSettings settings,
      SupportedDevice device, Map<String, List<LibraryNode>> existingCandidates)
          throws Exception {
    // The device is checked first, so an unsupported device fails before any parsing; in
    // estimateDurations that failure becomes NaN for each playlist.
    if (device != SupportedDevice.UTRACK24 && device != SupportedDevice.UTRACK_X32) {
      throw new IOException("Choose a uTrack24 or uTrack-X32 library.");
    }
    // Needed because the public readJson(String, …) bypasses the file-size check in read.
    if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
      throw new IOException("Virtual Playlist file exceeds 2 MiB.");
    }
    try {
      JSONObject root = new JSONObject(json);
      // integer accepts 1 or 1.0 but rejects "1", 1.5 or a missing key.
      if (integer(root, "version") != 1) {
        throw new IOException("Unsupported Virtual Playlist version.");
      }
      String name = root.getString("name");
      if (name.isBlank()) {
        name = "Virtual Playlist";
      }
      ProjectEditorSupport.validateName(name, "playlist");
      // The name is checked in the form it would take as a saved playlist under #PLAYLISTS with a
      // .play suffix.
      if (VirtualPlaylistSupport.reserved(
          Path.of("#PLAYLISTS", name + ".play"))) {
        throw new IOException("Choose a name other than uRemoteManage for this playlist.");
      }
      JSONArray jsonSongs = root.getJSONArray("songs");
      if (jsonSongs.isEmpty()) {
        throw new IOException("The Virtual Playlist must contain at least one song.");
      }

      ArrayList<PreviewSong> preview = new ArrayList<>();
      ArrayList<LibraryNode> mapped = new ArrayList<>();
      ArrayList<Timing> timings = new ArrayList<>();
      // The draft is opened even when an index is supplied, because it is the target that the
      // mapped songs are inserted into.
      PlaylistDraft draft = newDraft(settings, device);
      Map<String, List<LibraryNode>> candidates = existingCandidates == null
          ? collectLibrary(settings, draft) : existingCandidates;

      for (int index = 0; index < jsonSongs.length(); index++) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Playlist import cancelled.");
        }
        // Set before parsing so that a row for a malformed entry still has a label.
        String title = "—";
        Timing timing = null;
        try {
          JSONObject song = jsonSongs.getJSONObject(index);
          title = song.optString("title", "—");
          // Timing is parsed before the path, so a bad path still shows the entry's start mode in
          // its problem row.
          timing = timing(song);
          String rawPath = song.getString("path");
          Path usbPath = TargetPlaylistEditorService.songLocation(
              rawPath.startsWith("/") ? rawPath.substring(1) : rawPath);
          if (VirtualPlaylistSupport.reserved(usbPath)) {
            // A reserved entry gets neither a row nor a mapping. If every entry is reserved,
            // mapped stays empty and the check below throws.
            continue;
          }
          ExportTargetView.Section section = ExportTargetView.section(usbPath);
          String type = song.getString("type");
          // Only two pairings pass: type WAV in the stereo section, or MULTITRACK in the
          // multitrack section.
          if (!(type.equals("WAV") && section == ExportTargetView.Section.STEREO)
              && !(type.equals("MULTITRACK")
                  && section == ExportTargetView.Section.MULTITRACK)) {
            throw new IOException("Unsupported USB song path or type: " + usbPath);
          }
          Path relativeSong = Path.of(type.equals("WAV") ? "Music" : "MultiTrack",
              usbPath.getFileName().toString());
          List<LibraryNode> matches =
              candidates.getOrDefault(pathKey(relativeSong), List.of());
          if (matches.isEmpty()) {
            throw new IOException("No matching song in the Project Library: " + usbPath);
          }
          if (matches.size() > 1) {
            throw new IOException("Multiple song projects match " + usbPath + ": "
                + String.join(", ", matches.stream()
                    .map(node -> settings.projectLibrary().relativize(node.path()).toString())
                    .toList()));
          }
          LibraryNode node = matches.getFirst();
          mapped.add(node);
          timings.add(timing);
          preview.add(new PreviewSong(preview.size() + 1, title, timing.mode(), timing.seconds(),
              settings.projectLibrary().relativize(node.path()), null));
        } catch (JSONException | IOException | IllegalArgumentException e) {
          preview.add(new PreviewSong(preview.size() + 1, title,
              timing == null ? null : timing.mode(), timing == null ? 0 : timing.seconds(),
              null, e.getMessage()));
        }
      }

      if (preview.stream().anyMatch(song -> song.problem() != null)) {
        return new Result(name, null, preview);
      }
      if (mapped.isEmpty()) {
        throw new IOException("The Virtual Playlist contains no playable entries.");
      }
      draft.setName(name);
      // mapped and timings are filled together, so index i in timings belongs to the song inserted
      // at position i.
      draft.insert(0, mapped);
      for (int index = 0; index < timings.size(); index++) {
        Timing timing = timings.get(index);
        draft.setStartMode(List.of(index), timing.mode(), timing.seconds());
      }
      return new Result(name, draft, preview);
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException("Invalid Virtual Playlist: " + e.getMessage(), e);
    }
  }

  /**
   * Builds a PLAYLISTS category node under the device's library path and opens an editor draft on
   * it. The draft supplies the device and the accepts test used for indexing, and it becomes the
   * import target.
   */
  private static PlaylistDraft newDraft(ApplicationSettings settings, SupportedDevice device)
      throws Exception {
    Path playlists = ProjectLibraryLayout.devicePath(settings, device)
        .resolve(ProjectLibraryLayout.Category.PLAYLISTS.folderName());
    LibraryNode destination = new LibraryNode(
        ProjectLibraryLayout.Category.PLAYLISTS.folderName(), playlists, LibraryNode.Kind.CATEGORY,
        device, ProjectLibraryLayout.Category.PLAYLISTS, null, null, null, List.of());
    return new PlaylistEditorService().open(destination, settings, false);
  }

  /// Indexes the library songs the draft accepts by their default export destination.
  private static Map<String, List<LibraryNode>> collectLibrary(
      ApplicationSettings settings, PlaylistDraft draft) throws IOException {
    // The keys come from pathKey, the same function readJson uses for lookups; otherwise no entry
    // could match.
    Map<String, List<LibraryNode>> candidates = new HashMap<>();
    collectSongs(new ProjectLibraryService().loadPlaylistSongs(settings, draft.device()),
        draft, candidates);
    return candidates;
  }

  private static void collectSongs(
      LibraryNode node, PlaylistDraft draft, Map<String, List<LibraryNode>> candidates)
          throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Playlist import cancelled.");
    }
    // Only accepted nodes are indexed, but the recursion still enters every node's children.
    if (draft.accepts(node)) {
      // The category decides whether the default destination is computed as a stereo or a
      // multitrack song.
      boolean stereo = node.category() == ProjectLibraryLayout.Category.STEREO_SONGS;
      try {
        Path destination = ExportPlanService.defaultSongDestination(
            node.song().getSongName(), stereo, draft.device());
        // Songs that share a destination key accumulate in one list, and readJson then reports
        // them as "Multiple song projects".
        candidates.computeIfAbsent(pathKey(destination), ignored -> new ArrayList<>()).add(node);
      } catch (IOException | IllegalArgumentException ignored) {
        // Songs without a valid export destination cannot be matched.
      }
    }
    for (LibraryNode child : node.children()) {
      collectSongs(child, draft, candidates);
    }
  }

  private static String pathKey(Path path) {
    return ProjectEditorSupport.nameKey(path.toString());
  }

  private record Timing(uToolPlaylist.START_MODE mode, int seconds) {}

  private static Timing timing(JSONObject song) throws IOException {
    uToolPlaylist.START_MODE mode = switch (song.getString("startAction")) {
      case "WAIT" -> uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS;
      case "NO_WAIT" -> uToolPlaylist.START_MODE.NO_WAIT;
      case "DELAYED_PLAY" -> uToolPlaylist.START_MODE.WAIT_PERIOD;
      default -> throw new IOException("Unknown start mode.");
    };
    int seconds = integer(song, "delaySeconds");
    // The delay must be 0 for WAIT and NO_WAIT and positive for DELAYED_PLAY; e.g. DELAYED_PLAY
    // with 0, or NO_WAIT with 5, is rejected.
    if (seconds < 0 || (seconds > 0) != (mode == uToolPlaylist.START_MODE.WAIT_PERIOD)) {
      throw new IOException("Invalid start delay.");
    }
    return new Timing(mode, seconds);
  }

  private static int integer(JSONObject object, String key) throws IOException {
    // object.get throws JSONException for a missing key. A fractional value fails the comparison,
    // e.g. 2.5 gives 2.5 != 2, and so does a long outside int range, whose narrowed int differs
    // from its double.
    if (!(object.get(key) instanceof Number value)
        || value.doubleValue() != value.intValue()) {
      throw new IOException("Expected a whole number for " + key + ".");
    }
    return value.intValue();
  }
}
