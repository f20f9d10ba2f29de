/*
 * Lists a chosen target directory into an immutable snapshot of entries relative to its real path.
 * Each entry records size, identity, modification time and a hidden flag, and the snapshot also
 * holds free space and block size for allocation estimates. A directory's identity is its file key
 * and creation time, read without following links. scan compares that identity before and after
 * walking, and requireSame checks it again later against the path as chosen. delete treats a
 * displayed snapshot as the authority: it re-validates the target, re-scans, and deletes only an
 * unchanged subtree made of plain files and directories.
 */
package com.js.usongmanage.export;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Reads destination metadata without traversing into symbolic links. */
public final class ExportTargetService {
  /**
   * Tells a directory apart from a replacement at the same path. fileKey may be null on file
   * systems without one.
   */
  public record Identity(Object fileKey, FileTime created) {}
  public record Entry(Path relative, boolean directory, boolean safe, long bytes, Identity identity,
      FileTime modified, boolean hidden) {
    /**
     * This constructor derives the hidden flag from dot-prefixed components only.
     */
    public Entry(Path relative, boolean directory, boolean safe, long bytes, Identity identity, FileTime modified) {
      this(relative, directory, safe, bytes, identity, modified, dotHidden(relative));
    }
  }

  /** A path component starting with a dot makes that path hidden on POSIX file systems. */
  static boolean dotHidden(Path relative) {
    // Checks every name component: music/.cache/x.wav is hidden, music/a.b is not.
    for (Path part : relative) if (part.toString().startsWith(".")) return true;
    return false;
  }

  public record Snapshot(Path root, Identity identity, long freeBytes, long blockSize,
      List<Entry> entries, Path selectedRoot) {
    public Snapshot(Path root, Identity identity, long freeBytes, long blockSize, List<Entry> entries) {
      this(root, identity, freeBytes, blockSize, entries, root);
    }
    /**
     * Copies the list, so later changes to the caller's list cannot alter the snapshot.
     */
    public Snapshot { entries = List.copyOf(entries); }

    /**
     * Matches by whole components and counts directories as zero bytes. addExact throws on
     * overflow.
     */
    public long bytesBelow(Path relative) {
      return entries.stream().filter(e -> e.relative().startsWith(relative) && !e.directory())
          .mapToLong(Entry::bytes).reduce(0L, Math::addExact);
    }

    /**
     * Counts one block per directory and rounds each file up to whole blocks. With 4096-byte
     * blocks, a directory holding 1-byte and 5000-byte files needs 4096 + 4096 + 8192 = 16384.
     */
    public long allocatedBelow(Path relative) {
      return entries.stream().filter(e -> e.relative().startsWith(relative))
          .mapToLong(e -> e.directory() ? blockSize : allocated(e.bytes(), blockSize))
          .reduce(0L, Math::addExact);
    }
  }

  public Snapshot scan(Path selected) throws IOException {
    interrupted();
    // The walk starts at the resolved directory. walkFileTree does not follow links by default, so
    // links below the root are listed but not entered.
    Path root = selected.toRealPath();
    if (!Files.isDirectory(root) || !Files.isReadable(root))
      throw new IOException("Target is not a readable directory.");
    Identity identity = identity(root);
    Map<Path, Entry> listed = new LinkedHashMap<>();
    // The root itself is never listed (see preVisitDirectory), so entries hold only descendants.
    Files.walkFileTree(root, new SimpleFileVisitor<>() {
      // Re-adding an already listed path replaces it without counting against the limit.
      private void add(Path path, BasicFileAttributes attrs) throws IOException {
        interrupted();
        // Caps the snapshot at 100,000 entries to bound memory and time on large targets.
        if (listed.size() >= 100000 && !listed.containsKey(path))
          throw new IOException("Target has more than 100,000 entries; choose a smaller export directory.");
        boolean hidden = dotHidden(root.relativize(path));
        // Files.isHidden is consulted only when no component starts with a dot, and a failure
        // there leaves the entry visible.
        if (!hidden) { try { hidden = Files.isHidden(path); } catch (IOException ignored) {} }
        // An unreadable entry (attrs null) becomes an unsafe zero-byte directory with a
        // placeholder identity, so delete refuses any selection that contains it.
        listed.put(path, attrs == null
            ? new Entry(root.relativize(path), true, false, 0, new Identity(null, FileTime.fromMillis(0)),
                FileTime.fromMillis(0), hidden)
            : new Entry(root.relativize(path), attrs.isDirectory(),
                !attrs.isSymbolicLink() && (attrs.isDirectory() || attrs.isRegularFile()),
                attrs.isRegularFile() ? attrs.size() : 0,
                new Identity(attrs.fileKey(), attrs.creationTime()), attrs.lastModifiedTime(), hidden));
      }

      @Override
      public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
        interrupted();
        if (!path.equals(root)) add(path, attrs);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
        add(path, attrs);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path path, IOException ex) throws IOException {
        // A failure on the root aborts the scan; any other failure is recorded and the walk goes
        // on.
        if (path.equals(root)) throw ex;
        add(path, null);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path path, IOException ex) throws IOException {
        // A directory whose listing failed partway is replaced by an unsafe entry.
        if (ex != null) { if (path.equals(root)) throw ex; add(path, null); }
        return FileVisitResult.CONTINUE;
      }
    });
    // Catches a root that was removed, replaced or remounted during the walk.
    if (!identity.equals(identity(root))) throw new IOException("Target changed while listing it.");
    FileStore store = Files.getFileStore(root);
    long block;
    // Uses at least 512 bytes per block, and 4096 when the store cannot report a block size.
    try { block = Math.max(512, store.getBlockSize()); }
    catch (UnsupportedOperationException ex) { block = 4096; }
    List<Entry> entries = new ArrayList<>(listed.values());
    entries.sort(Comparator.comparing(e -> e.relative().toString(), String.CASE_INSENSITIVE_ORDER));
    // selectedRoot keeps the path as chosen, so requireSame can check that it still resolves to
    // this root.
    return new Snapshot(root, identity, store.getUsableSpace(), block, entries,
        selected.toAbsolutePath().normalize());
  }

  /**
   * A link or a non-directory throws TargetChangedException instead of returning an identity.
   */
  public static Identity identity(Path root) throws IOException {
    BasicFileAttributes attrs = Files.readAttributes(root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    if (!attrs.isDirectory() || attrs.isSymbolicLink()) throw new TargetChangedException();
    return new Identity(attrs.fileKey(), attrs.creationTime());
  }

  /** Thrown when the selected path no longer names the displayed directory. */
  static final class TargetChangedException extends IOException {
    TargetChangedException() { super("The selected target was removed or replaced."); }
    TargetChangedException(IOException cause) {
      super("The selected target is no longer mounted at its original location.", cause);
    }
  }

  /**
   * Fails when the chosen path now resolves elsewhere, for example to another mount, or when the
   * root's identity changed. A vanished path is reported as the same exception.
   */
  public static void requireSame(Snapshot snapshot) throws IOException {
    try {
      if (!snapshot.selectedRoot().toRealPath().equals(snapshot.root())
          || !snapshot.identity().equals(identity(snapshot.root())))
        throw new TargetChangedException();
    } catch (NoSuchFileException | NotDirectoryException error) {
      throw new TargetChangedException(error);
    }
  }

  /**
   * Rounds up to whole blocks: 5000 bytes with 4096-byte blocks gives (5000 + 4095) / 4096 = 2
   * blocks, or 8192. Zero bytes need no block.
   */
  public static long allocated(long bytes, long block) {
    return bytes == 0 ? 0 : Math.multiplyExact(Math.addExact(bytes, block - 1) / block, block);
  }

  /** Deletes only a validated selection; containment is always verified with rooted paths. */
  public void delete(Snapshot displayed, Path relative) throws IOException {
    interrupted();
    requireSame(displayed);
    // Accepts only a non-empty, relative, already normalized path that does not start with ..;
    // a/../b is rejected because normalizing changes it.
    if (relative == null || relative.isAbsolute() || relative.getNameCount() == 0
        || relative.toString().isEmpty() || !relative.normalize().equals(relative)
        || relative.startsWith("..")) throw new IOException("Select an item inside the target.");
    Path path = displayed.root().resolve(relative);
    // Checks the target and each ancestor below the root, so no link anywhere on the way is
    // followed.
    for (Path current = path; !current.equals(displayed.root()); current = current.getParent()) {
      if (Files.isSymbolicLink(current)) throw new IOException("Deletion through symbolic links is not allowed.");
    }
    // Re-scan immediately before deletion: neither a newly added path nor a
    // replacement of any previously listed descendant may be deleted.
    Snapshot current = scan(displayed.root());
    Map<Path, Entry> before = below(displayed, relative);
    Map<Path, Entry> after = below(current, relative);
    // An empty map means the item was not in the displayed snapshot. Entry equality covers
    // identity, size and modification time.
    if (before.isEmpty() || !before.equals(after))
      throw new IOException("This content changed since it was displayed. Refresh before deleting.");
    // Refuses the deletion if VirtualPlaylistSupport.managed accepts any listed path.
    if (before.keySet().stream().anyMatch(candidate -> VirtualPlaylistSupport.managed(displayed.root(), candidate)))
      throw new IOException("This selection includes uRemoteManage work files.");
    if (before.values().stream().anyMatch(e -> !e.safe()))
      throw new IOException("Delete symbolic/special entries outside this application.");
    // Reverse order puts children before their parents, so each directory is already empty when it
    // is deleted. The target is re-validated before every single delete.
    try (Stream<Path> paths = Files.walk(path)) { for (Path entry : paths.sorted(Comparator.reverseOrder()).toList()) {
      interrupted();
      requireSame(displayed);
      Files.delete(entry);
    } }
  }

  /**
   * Includes the entry itself and all its descendants, keyed by relative path.
   */
  private static Map<Path, Entry> below(Snapshot snapshot, Path relative) {
    Map<Path, Entry> result = new LinkedHashMap<>();
    snapshot.entries().stream().filter(e -> e.relative().startsWith(relative))
        .forEach(e -> result.put(e.relative(), e));
    return result;
  }

  /**
   * Reads the flag without clearing it, so callers further up still see the interruption.
   */
  static void interrupted() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Export cancelled.");
  }
}
