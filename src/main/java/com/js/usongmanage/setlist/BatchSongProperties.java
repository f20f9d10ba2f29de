/*
 * Computes, for every song below a library node, what each setlist property would become under a
 * per-field Rule: leave it, take parenthesized text from the song title, or look for configured
 * track names in the song's linked MIDI file. compare walks the tree, loads each song's stored
 * values and builds one Preview per song, sharing a cache of MIDI track lists across songs. apply
 * recomputes the preview for one song and writes its values only if the field definitions and
 * recomputed changes still equal what was approved. Rules persist in a properties profile under
 * the library root, and interruption checks raise InterruptedIOException.
 */
package com.js.usongmanage.setlist;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.midi.MidiInspection;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Derives song property values from song titles or linked MIDI track names, previews the resulting changes and
/// applies approved ones.
final class BatchSongProperties {
  /**
   * The label is shown through toString, while the profile stores name(), so labels can change
   * without breaking saved rules.
   */
  enum Source {
    UNCHANGED("Leave unchanged"),
    TITLE("Parentheses in song title"),
    MIDI("Linked MIDI track name");

    private final String label;

    Source(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  record Rule(Source source, List<String> tracks) {
    Rule {
      tracks = List.copyOf(tracks);
    }
  }

  /**
   * before and after are raw stored strings; an empty after makes apply remove the property.
   */
  record Change(String id, String name, SetlistLibrary.Type type, String before, String after) {
    String description() {
      return name + " · " + transition();
    }

    String transition() {
      return display(before) + " → " + display(after);
    }

    /**
     * Checkbox values show as On or Off, e.g. "true" is On and "" is Off; other empty values show
     * as "(empty)".
     */
    String display(String value) {
      if (type == SetlistLibrary.Type.Checkbox) {
        return Boolean.parseBoolean(value) ? "On" : "Off";
      }
      return value.isEmpty() ? "(empty)" : value;
    }
  }

  record Preview(Path path, String name, List<Change> changes, List<String> notes) {
    Preview {
      changes = List.copyOf(changes);
      notes = List.copyOf(notes);
    }
  }

  private record MidiTracks(List<String> names, String problem) {}

  private static final Rule DEFAULT_RULE = new Rule(Source.UNCHANGED, List.of());
  /**
   * Matches a parenthesized group with no parentheses inside, e.g. "Song (Live) (120)" yields
   * "Live" and then "120".
   */
  private static final Pattern PARENTHESES = Pattern.compile("\\(([^()]*)\\)");
  private final ApplicationSettings settings;
  private final SetlistLibrary library;
  private final Path profile;

  BatchSongProperties(ApplicationSettings settings) {
    this.settings = settings;
    library = new SetlistLibrary(settings.projectLibrary());
    profile = library.root().resolve(".usongmanage/song-property-batch.properties");
  }

  Path libraryRoot() {
    return library.root();
  }

  List<SetlistLibrary.Field> fields() throws IOException {
    return library.fields();
  }

  /**
   * Only currently defined fields are read, so saved entries for removed fields are ignored. An
   * unknown source name makes Source.valueOf throw IllegalArgumentException, and UNCHANGED rules
   * are left out.
   */
  Map<String, Rule> rules(List<SetlistLibrary.Field> fields) throws IOException {
    Properties stored = SetlistLibrary.read(profile);
    LinkedHashMap<String, Rule> rules = new LinkedHashMap<>();
    for (SetlistLibrary.Field field : fields) {
      String source = stored.getProperty(field.id() + ".source");
      if (source == null) {
        continue;
      }
      Rule rule = rule(
          Source.valueOf(source), stored.getProperty(field.id() + ".tracks", ""));
      if (rule.source() != Source.UNCHANGED) {
        rules.put(field.id(), rule);
      }
    }
    return Map.copyOf(rules);
  }

  /**
   * Track names are stored one per line and only for MIDI rules, matching how rule parses them
   * back.
   */
  void saveRules(Map<String, Rule> rules) throws IOException {
    Properties stored = new Properties();
    rules.forEach((id, rule) -> {
      if (rule.source() == Source.UNCHANGED) {
        return;
      }
      stored.setProperty(id + ".source", rule.source().name());
      if (rule.source() == Source.MIDI) {
        stored.setProperty(id + ".tracks", String.join("\n", rule.tracks()));
      }
    });
    SetlistLibrary.write(profile, stored);
  }

  static Rule rule(Source source, String tracks) {
    // E.g. " Click \n\nclick\nBass" becomes [Click, click, Bass]: lines are stripped, blank lines
    // dropped, and duplicates removed only when they match exactly.
    List<String> names = source == Source.MIDI
        ? tracks.lines().map(String::strip).filter(name -> !name.isEmpty()).distinct().toList()
        : List.of();
    return new Rule(source, names);
  }

  static Rule ruleFor(Map<String, Rule> rules, String id) {
    return rules.getOrDefault(id, DEFAULT_RULE);
  }

  /**
   * A song that cannot be checked yields a note instead of stopping the scan. The final sort by
   * case-insensitive name, then path, keeps the order stable.
   */
  List<Preview> compare(
      LibraryNode scope, List<SetlistLibrary.Field> fields, Map<String, Rule> rules)
      throws InterruptedIOException {
    ArrayList<LibraryNode> songs = new ArrayList<>();
    collectSongs(scope, songs);
    HashMap<Path, MidiTracks> midi = new HashMap<>();
    ArrayList<Preview> previews = new ArrayList<>();
    for (LibraryNode song : songs) {
      interrupted();
      try {
        previews.add(compareSong(
            song.path(), fields, rules, values(song.path()), midi));
      } catch (InterruptedIOException ex) {
        throw ex;
      } catch (Exception ex) {
        previews.add(new Preview(song.path(), song.name(), List.of(),
            List.of("Could not check song: " + message(ex))));
      }
    }
    previews.sort(Comparator.comparing(Preview::name, String.CASE_INSENSITIVE_ORDER)
        .thenComparing(Preview::path));
    return List.copyOf(previews);
  }

  private static void collectSongs(LibraryNode node, List<LibraryNode> songs)
      throws InterruptedIOException {
    interrupted();
    // ERROR nodes named *.songprj are kept so that unreadable projects appear with a "Could not
    // check song" note.
    if (node.kind() == LibraryNode.Kind.SONG
        || node.kind() == LibraryNode.Kind.ERROR
            && node.path().getFileName().toString().toLowerCase(Locale.ROOT)
                .endsWith(".songprj")) {
      songs.add(node);
    }
    for (LibraryNode child : node.children()) {
      collectSongs(child, songs);
    }
  }

  void apply(Preview approved, List<SetlistLibrary.Field> fields, Map<String, Rule> rules)
      throws Exception {
    interrupted();
    // A changed field list would make the approved changes refer to stale definitions.
    if (!fields.equals(library.fields())) {
      throw new IOException("Property definitions changed. Refresh the preview.");
    }
    Properties values = values(approved.path());
    // A fresh cache forces the MIDI file to be read again, so edits made since the preview are
    // detected.
    Preview current = compareSong(approved.path(), fields, rules, values, new HashMap<>());
    if (!approved.changes().equals(current.changes())) {
      throw new IOException("This song or its properties changed. Refresh the preview.");
    }
    for (Change change : approved.changes()) {
      // A Checkbox turned off maps to "", so it removes the key instead of storing false.
      if (change.after().isEmpty()) {
        values.remove(change.id());
      } else {
        values.setProperty(change.id(), change.after());
      }
    }
    if (!approved.changes().isEmpty()) {
      library.saveValues(approved.path(), values);
    }
  }

  private Properties values(Path path) throws IOException {
    // Rejects a song that is not a regular file, is a link, resolves outside the library root, or
    // has a linked sidecar.
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        || !path.toRealPath().startsWith(library.root().toRealPath())
        || Files.isSymbolicLink(SetlistLibrary.songSidecar(path))) {
      throw new IOException("The song or its property file is unavailable in the Project Library.");
    }
    return library.values(path);
  }

  private Preview compareSong(
      Path path, List<SetlistLibrary.Field> fields, Map<String, Rule> rules,
      Properties values, Map<Path, MidiTracks> cache) throws Exception {
    uToolSongProject song;
    // Holds the lock of the MapShortNames instance while mappings and loadMetadata run, so other
    // code that locks the same instance cannot run between the two steps.
    synchronized (MapShortNames.getInstance()) {
      ProjectEditorSupport.mappings(settings);
      song = uToolSongProject.loadMetadata(path.toString(), library.root().toString());
    }
    String name = song.getSongName();
    if (name == null || name.isBlank()) {
      name = path.getFileName().toString();
    }
    ArrayList<Change> changes = new ArrayList<>();
    ArrayList<String> notes = new ArrayList<>();
    MidiTracks midi = null;
    for (SetlistLibrary.Field field : fields) {
      Rule rule = ruleFor(rules, field.id());
      if (rule.source() == Source.UNCHANGED) {
        continue;
      }
      String result;
      if (rule.source() == Source.TITLE) {
        result = titleValue(name);
      } else {
        // The MIDI file is read at most once per song, and its problem note is added once however
        // many fields use MIDI.
        if (midi == null) {
          midi = readMidi(song.getMidiFileName(), cache);
          if (!midi.problem().isEmpty()) {
            notes.add(midi.problem());
          }
        }
        if (!midi.problem().isEmpty() || rule.tracks().isEmpty()) {
          continue;
        }
        String match = matchingTrack(rule.tracks(), midi.names());
        // A Checkbox gets "true" if any configured track is present, else "false", which
        // fieldValue turns into "". Other types get the matched name, or null when nothing
        // matches.
        result = field.type() == SetlistLibrary.Type.Checkbox
            ? Boolean.toString(match != null) : match;
      }
      // A missing result leaves the field alone, e.g. a title without parenthesized text changes
      // nothing.
      if (result == null || result.isEmpty()) {
        continue;
      }
      String after = fieldValue(field, result);
      if (after == null) {
        notes.add(field.name() + " · “" + result + "” is not a valid "
            + field.type().name().toLowerCase(Locale.ROOT) + " value.");
        continue;
      }
      String before = values.getProperty(field.id(), "");
      // Checkboxes compare parsed booleans, so a stored "false" and a new "" count as the same.
      boolean same = field.type() == SetlistLibrary.Type.Checkbox
          ? Boolean.parseBoolean(before) == Boolean.parseBoolean(after)
          : before.equals(after);
      if (!same) {
        changes.add(new Change(field.id(), field.name(), field.type(), before, after));
      }
    }
    return new Preview(path, name, changes, notes);
  }

  /**
   * The last non-blank group wins, e.g. "Song (Live) ( ) (Key E)" gives "Key E"; no group gives
   * null.
   */
  private static String titleValue(String title) {
    Matcher matches = PARENTHESES.matcher(title);
    String value = null;
    while (matches.find()) {
      if (!matches.group(1).isBlank()) {
        value = matches.group(1).strip();
      }
    }
    return value;
  }

  /**
   * The order of configured names sets priority, and the track's own stripped spelling is
   * returned.
   */
  private static String matchingTrack(List<String> configured, List<String> names) {
    for (String candidate : configured) {
      for (String name : names) {
        if (candidate.equalsIgnoreCase(name.strip())) {
          return name.strip();
        }
      }
    }
    return null;
  }

  /**
   * Dropdown input returns the choice's own spelling, e.g. "rock" gives "Rock", or null when no
   * choice matches. Unrecognized checkbox words give null, which becomes a note.
   */
  private static String fieldValue(SetlistLibrary.Field field, String input) {
    return switch (field.type()) {
      case Text -> input;
      case Dropdown -> field.choices().stream()
          .filter(input::equalsIgnoreCase).findFirst().orElse(null);
      case Checkbox -> switch (input.toLowerCase(Locale.ROOT)) {
        case "true", "yes", "on", "1" -> "true";
        case "false", "no", "off", "0" -> "";
        default -> null;
      };
    };
  }

  /**
   * A blank file name returns a problem without caching. Otherwise the normalized absolute path is
   * the cache key, and failures are cached too, so a bad file is read once per scan.
   */
  private static MidiTracks readMidi(String filename, Map<Path, MidiTracks> cache)
      throws InterruptedIOException {
    if (filename.isBlank()) {
      return new MidiTracks(List.of(), "No linked MIDI file. MIDI-derived properties stay unchanged.");
    }
    Path path = Path.of(filename).toAbsolutePath().normalize();
    MidiTracks existing = cache.get(path);
    if (existing != null) {
      return existing;
    }
    MidiTracks tracks;
    try {
      tracks = new MidiTracks(MidiInspection.trackNames(path), "");
    } catch (InterruptedIOException error) {
      throw error;
    } catch (Exception error) {
      tracks = new MidiTracks(
          List.of(), "Could not read linked MIDI · " + message(error));
    }
    cache.put(path, tracks);
    return tracks;
  }

  private static void interrupted() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedIOException("Song property scan cancelled.");
    }
  }

  /**
   * Falls back to the class name, e.g. "NullPointerException", when an exception has no message.
   */
  static String message(Throwable error) {
    return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
  }
}
