/*
 * Builds the detail summary for a selected library node. For a song it gathers the named channels,
 * the total size of its distinct audio files, and the playlists under a songs root that reference
 * it. For a playlist it reads the file size, and for any node the localized modification time.
 * read calls checkInterrupted between steps, so an interrupted worker thread stops with
 * InterruptedIOException. The record copies its lists, so the details keep their own unmodifiable
 * snapshots.
 */
package com.js.usongmanage.library;

import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

public record LibraryDetails(List<String> channels,
                      List<RelatedPlaylist> relatedPlaylists,
                      String size,
                      String modified) {
    /**
     * Em dash shown when a size or modification time cannot be read.
     */
    private static final String UNAVAILABLE = "\u2014";

    public record RelatedPlaylist(String name, Path path) {}

    public LibraryDetails {
        channels = List.copyOf(channels);
        relatedPlaylists = List.copyOf(relatedPlaylists);
    }

    /**
     * && binds tighter than ||, so a node counts as stereo if it is in the stereo songs category,
     * or if it has a song whose type is "stereo" in any letter case.
     */
    public static boolean isStereo(LibraryNode node) {
        return node.category() == ProjectLibraryLayout.Category.STEREO_SONGS
                || node.song() != null && "stereo".equalsIgnoreCase(node.song().getSongType());
    }

    /**
     * Size stays the placeholder for nodes that are neither songs nor playlists. A null songsRoot
     * simply yields no related playlists.
     */
    public static LibraryDetails read(LibraryNode node, LibraryNode songsRoot) throws IOException {
        List<String> channels = new ArrayList<>();
        List<RelatedPlaylist> playlists = new ArrayList<>();
        String size = UNAVAILABLE;
        if (node.song() != null) {
            // The TreeMap keeps channels in ascending order, and putIfAbsent keeps the name of the
            // first track seen on each channel.
            TreeMap<Integer, String> named = new TreeMap<>();
            Set<Path> files = new HashSet<>();
            long bytes = 0;
            int missing = 0;
            for (uToolSongProject.uToolProjectTrack track : node.song().getTracks()) {
                checkInterrupted();
                // Tracks without a usable audio path are skipped entirely, so they neither name a
                // channel nor count as unavailable.
                if (track.audioFile == null || track.audioFile.file == null || track.audioFile.file.getPath().isBlank()) continue;
                if (track.channel >= 0) named.putIfAbsent(track.channel, track.trackName == null || track.trackName.isBlank() ? "Unnamed channel" : track.trackName);
                Path audio = track.audioFile.file.toPath().toAbsolutePath().normalize();
                // Resolving the real path makes links or differently written paths to one file
                // count once. If resolving fails, the normalized absolute path is used instead.
                try { audio = audio.toRealPath(); } catch (IOException | SecurityException ignored) {}
                if (!files.add(audio)) continue;
                try {
                    BasicFileAttributes attributes = Files.readAttributes(audio, BasicFileAttributes.class);
                    if (attributes.isRegularFile()) bytes += attributes.size();
                    else missing++;
                } catch (IOException | SecurityException ignored) { missing++; }
            }
            // Example: 2,500,000 bytes with one unreadable file gives "2.50 MB (1 unavailable)".
            // Anything that is not a regular file, such as a directory, also counts as
            // unavailable.
            size = formatBytes(bytes, true) + (missing == 0 ? "" : " (" + missing + " unavailable)");
            // Channels are shown 1-based, so channel 0 named Kick becomes "1: Kick". Stereo songs
            // list no channels.
            if (!isStereo(node)) named.forEach((channel, name) -> channels.add(channel + 1 + ": " + name));
            // The song path is normalized the same way as in playlistSongPath, so the equals test
            // in collectRelated can match.
            Path song = node.path().toAbsolutePath().normalize();
            collectRelated(songsRoot, song, playlists);
            // Sorts case-insensitively first, then case-sensitively, then by path. This gives a
            // stable order even for names that differ only in case or are identical.
            playlists.sort(Comparator.comparing(RelatedPlaylist::name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(RelatedPlaylist::name).thenComparing(RelatedPlaylist::path));
        } else if (node.playlist() != null) {
            try { size = formatBytes(Files.size(node.path()), false); } catch (IOException | SecurityException ignored) {}
        }
        checkInterrupted();
        String modified = UNAVAILABLE;
        try {
            modified = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    .withLocale(Locale.getDefault(Locale.Category.FORMAT))
                    .withZone(ZoneId.systemDefault())
                    .format(Files.getLastModifiedTime(node.path()).toInstant());
        } catch (IOException | SecurityException ignored) {}
        return new LibraryDetails(channels, playlists, size, modified);
    }

    /**
     * Depth-first walk over the whole subtree that adds each playlist node with an entry resolving
     * exactly to the song path. anyMatch stops at the first hit, so a playlist is added once even
     * if it lists the song several times.
     */
    private static void collectRelated(LibraryNode node, Path song, List<RelatedPlaylist> output) throws IOException {
        checkInterrupted();
        if (node == null) return;
        if (node.playlist() != null && node.playlist().getSongs().stream().map(LibraryDetails::playlistSongPath).anyMatch(song::equals)) {
            output.add(new RelatedPlaylist(node.name(), node.path()));
        }
        for (LibraryNode child : node.children()) collectRelated(child, song, output);
    }

    /**
     * Returns null when there is no project, no file name or an invalid path. Null never equals
     * the song path, so such entries never match.
     */
    static Path playlistSongPath(uToolPlaylist.uToolPlaylistSong entry) {
        if (entry.project == null || entry.project.getFileName() == null) return null;
        try { return Path.of(entry.project.getFileName()).toAbsolutePath().normalize(); }
        catch (InvalidPathException ignored) { return null; }
    }

    /**
     * Uses decimal units and Locale.ROOT so the separator is always a dot. Example: 1,234 bytes
     * with megabytes false gives "1.23 KB".
     */
    static String formatBytes(long bytes, boolean megabytes) {
        double divisor = megabytes ? 1_000_000 : 1_000;
        return String.format(Locale.ROOT, "%.2f %s", bytes / divisor, megabytes ? "MB" : "KB");
    }

    public static String startModeDescription(uToolPlaylist.uToolPlaylistSong song) {
        return startModeDescription(song.startMode, song.startModeDelay);
    }

    /**
     * A null mode yields a fallback text rather than an exception from the switch.
     */
    public static String startModeDescription(uToolPlaylist.START_MODE mode, int delaySeconds) {
        if (mode == null) return "Unknown start mode";
        return switch (mode) {
            case WAIT_FOR_BUTTON_PRESS -> "Wait for Play";
            case NO_WAIT -> "Play immediately";
            case WAIT_PERIOD -> "Play after delay (" + delaySeconds + " s)";
        };
    }

    /**
     * Reports interruption as an IOException subtype so it passes through the existing throws
     * clauses. The interrupt flag is left set.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Selection changed");
    }
}
