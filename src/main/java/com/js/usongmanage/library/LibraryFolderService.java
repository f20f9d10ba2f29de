/*
 * Decides where a new folder may go for the current library selection, creates uniquely numbered
 * "New Folder" directories there, and renames folders after checking the name against Windows
 * naming rules. Name clashes are found case-insensitively by listing the parent directory, so
 * names differing only in case count as taken. create relies on targetDirectory accepting the
 * selection first.
 */
package com.js.usongmanage.library;

import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

public final class LibraryFolderService {
    /**
     * Returns null unless the selection is a problem-free node whose category has an extension, on
     * a configured device or in stereo songs, and inside that category folder. Songs and playlists
     * map to their category folder, and folders map to themselves.
     */
    public Path targetDirectory(LibraryNode selected, ApplicationSettings settings) {
        if (selected == null || selected.category() == null || selected.category().extension() == null
                || selected.problem() != null) return null;
        if (selected.device() != null && !settings.devices().contains(selected.device())) return null;
        Path category = selected.category() == ProjectLibraryLayout.Category.STEREO_SONGS
                ? ProjectLibraryLayout.stereoSongsPath(settings)
                : selected.device() == null ? null : ProjectLibraryLayout.devicePath(settings, selected.device())
                .resolve(selected.category().folderName());
        // Path.startsWith compares whole name elements, so a sibling folder whose name merely
        // begins with the category name is rejected.
        if (category == null || !selected.path().toAbsolutePath().normalize().startsWith(category)) return null;
        return switch (selected.kind()) {
            case CATEGORY -> category;
            case FOLDER -> selected.path();
            case SONG, PLAYLIST -> category;
            default -> null;
        };
    }

    public Path create(LibraryNode selected, ApplicationSettings settings) throws IOException {
        Path parent = targetDirectory(selected, settings);
        if (parent == null) throw new IOException("Select a song, playlist or project folder first.");
        // Tries "New Folder", "New Folder 2", "New Folder 3" and so on. If another process takes a
        // name between the check and the creation, the loop moves on to the next number.
        for (int number = 1; ; number++) {
            String name = number == 1 ? "New Folder" : "New Folder " + number;
            if (nameExists(parent, name, null)) continue;
            try { return Files.createDirectory(parent.resolve(name)); }
            catch (FileAlreadyExistsException race) { }
        }
    }

    public Path rename(Path source, String name) throws IOException {
        validateName(name);
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("The folder no longer exists.");
        Path destination = source.resolveSibling(name);
        if (source.equals(destination)) return source;
        // The source itself is excluded, so a rename that only changes letter case is not seen as
        // a clash.
        if (nameExists(source.getParent(), name, source))
            throw new FileAlreadyExistsException(destination.toString());
        return Files.move(source, destination);
    }

    private static boolean nameExists(Path parent, String name, Path except) throws IOException {
        try (Stream<Path> entries = Files.list(parent)) {
            return entries.anyMatch(path -> !path.equals(except) && path.getFileName().toString().equalsIgnoreCase(name));
        }
    }

    static void validateName(String name) throws IOException {
        if (name == null || name.isBlank() || name.equals(".") || name.equals("..")
                || name.endsWith(".") || name.endsWith(" ")
                || name.chars().anyMatch(c -> c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)) {
            throw new IOException("Enter a valid folder name without reserved characters or a trailing dot/space.");
        }
        // Windows reserves device names even with an extension, so only the part before the first
        // dot is checked. Example: "con.txt" gives "CON" and is rejected.
        String first = name.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        if (first.matches("CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³]"))
            throw new IOException("This folder name is reserved on Windows.");
    }
}
