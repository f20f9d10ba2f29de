/*
 * Catalogs every project node under a library tree by normalized absolute path and tracks which of
 * them the user explicitly chose. Each playlist records the songs it references as dependencies,
 * and referenced songs missing from the tree are added as synthetic song nodes. The effective
 * selection is the explicit set plus the dependencies of explicitly chosen playlists; selected,
 * state and selectedProjects all read it. A song needed by an explicitly chosen playlist is
 * locked, and unselecting that song alone is ignored.
 */
package com.js.usongmanage.export;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.library.LibraryNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed, recursive project membership. Synthetic folders never become opaque paths.
 */
public final class ExportSelection {
  private final LibraryNode root;
  /**
   * Kept in tree order, with synthetic songs appended after the indexed nodes.
   */
  private final Map<Path, LibraryNode> projects = new LinkedHashMap<>();
  /**
   * Maps each playlist key to an immutable set of song keys; only playlists have an entry.
   */
  private final Map<Path, Set<Path>> dependencies = new LinkedHashMap<>();
  /**
   * Holds user choices only; dependencies are derived on demand by effective().
   */
  private final Set<Path> explicit = new LinkedHashSet<>();

  public ExportSelection(LibraryNode root) {
    this.root = root;
    index(root);
    // Referenced songs must be exportable (and selectable as explicit
    // dependencies) even when they live outside the project library. Register
    // each as a synthetic node with no indexed parent; membership still comes
    // from the playlist's recorded dependency set, never from path shape.
    for (LibraryNode node : List.copyOf(projects.values())) {
      if (node.playlist() == null) continue;
      Set<Path> songs = new LinkedHashSet<>();
      for (uToolPlaylist.uToolPlaylistSong item : node.playlist().getSongs()) {
        // Items with no project or no file name are skipped and add no dependency.
        if (item.project == null || item.project.getFileName() == null) continue;
        Path path = key(Path.of(item.project.getFileName()));
        songs.add(path);
        // putIfAbsent keeps the indexed node when the song already exists in the tree.
        projects.putIfAbsent(path, new LibraryNode(item.project.getSongName(), path, LibraryNode.Kind.SONG,
            node.device(), null, item.project, null, "Referenced song is outside this export library.", List.of()));
      }
      dependencies.put(key(node.path()), Set.copyOf(songs));
    }
  }

  private void index(LibraryNode node) {
    // Non-project nodes are not cataloged, but their children are still indexed.
    if (isProject(node)) projects.put(key(node.path()), node);
    node.children().forEach(this::index);
  }

  /**
   * Keys every map in this class; for example a/../b.songprj becomes the absolute path of
   * b.songprj. Links are not resolved.
   */
  public static Path key(Path path) { return path.toAbsolutePath().normalize(); }

  public static boolean isProject(LibraryNode node) {
    return node.kind() == LibraryNode.Kind.SONG || node.kind() == LibraryNode.Kind.PLAYLIST
        || (node.kind() == LibraryNode.Kind.ERROR && node.path() != null
            && (node.path().toString().endsWith(".songprj") || node.path().toString().endsWith(".playlistprj")));
  }

  /** Rebuilds the catalog while preserving only explicit selections still present. */
  public ExportSelection rebase(LibraryNode refreshedRoot) {
    ExportSelection refreshed = new ExportSelection(refreshedRoot);
    // Explicit keys missing from the refreshed catalog are dropped; dependencies come from the new
    // tree.
    for (Path path : explicit) if (refreshed.projects.containsKey(path)) refreshed.explicit.add(path);
    return refreshed;
  }

  public LibraryNode root() { return root; }

  /** Replaces the cached node of an already known song. */
  void refreshSong(LibraryNode song) {
    // Does nothing when the path is not already in the catalog.
    projects.replace(key(song.path()), song);
  }

  public List<LibraryNode> allProjects() { return List.copyOf(projects.values()); }

  public boolean selected(Path path) { return effective().contains(key(path)); }

  /**
   * Lists only explicitly chosen playlists that contain the song, sorted case-insensitively.
   */
  public List<String> requiredBy(Path path) {
    Path song = key(path);
    return dependencies.entrySet().stream()
        .filter(e -> explicit.contains(e.getKey()) && e.getValue().contains(song))
        .map(e -> projects.get(e.getKey()).name())
        .sorted(String.CASE_INSENSITIVE_ORDER).toList();
  }

  public boolean locked(Path path) { return !requiredBy(path).isEmpty(); }

  public void toggle(LibraryNode node, boolean selected) {
    if (isProject(node)) {
      Path path = key(node.path());
      // Selecting always adds the path; unselecting a locked song leaves the explicit set
      // unchanged.
      if (selected) explicit.add(path); else if (!locked(path)) explicit.remove(path);
      return;
    }
    List<LibraryNode> descendants = new ArrayList<>();
    collect(node, descendants);
    // Folder toggles skip the lock check, but a song required by an explicit playlist outside the
    // folder stays effective through that playlist.
    if (selected) descendants.forEach(n -> explicit.add(key(n.path()))); else descendants.forEach(n -> explicit.remove(key(n.path())));
  }

  public int[] state(LibraryNode node) {
    List<LibraryNode> descendants = new ArrayList<>(); collect(node, descendants);
    Set<Path> effective = effective();
    // Returns {selected, total} over project descendants; a project node counts as its own single
    // descendant.
    return new int[] { (int) descendants.stream().filter(n -> effective.contains(key(n.path()))).count(), descendants.size() };
  }

  private static void collect(LibraryNode node, List<LibraryNode> result) {
    if (isProject(node)) result.add(node); else node.children().forEach(child -> collect(child, result));
  }

  private Set<Path> effective() {
    Set<Path> result = new LinkedHashSet<>(explicit);
    // Expands one level only: the dependencies of explicit paths. Songs have no dependency
    // entries.
    for (Path path : explicit) result.addAll(dependencies.getOrDefault(path, Set.of()));
    return result;
  }

  public List<LibraryNode> selectedProjects() {
    Set<Path> selected = effective();
    // Results follow catalog order, not the order of selection.
    return projects.entrySet().stream().filter(e -> selected.contains(e.getKey())).map(Map.Entry::getValue).toList();
  }

}
