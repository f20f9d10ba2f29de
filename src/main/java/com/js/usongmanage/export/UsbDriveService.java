package com.js.usongmanage.export;

import com.js.usongmanage.settings.SettingsService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists USB drives: on Linux, the volumes mounted below /media or /run/media (where desktop
 * systems mount removable drives), read from /proc/self/mountinfo. The roots that the settings
 * list as fixed drives are left out. A drive is identified by its volume: the file system UUID
 * from /dev/disk/by-uuid where the source device has one, otherwise the device number of the
 * mount. Eject unmounts the volume with umount.
 */
public final class UsbDriveService {
    private static final Path MOUNT_INFO = Path.of("/proc/self/mountinfo");
    private static final Path BY_UUID = Path.of("/dev/disk/by-uuid");
    private static final List<Path> REMOVABLE_ROOTS = List.of(Path.of("/media"), Path.of("/run/media"));
    private static volatile List<Drive> lastKnown = List.of();

    /** A mounted volume; id names the volume, root is its mount point. */
    public record Drive(String id, Path root, String name) {
        @Override
        public String toString() {
            return name + " (" + root + ")";
        }
    }

    /** Lists the mounted USB drives; safe to call from any thread. */
    public static List<Drive> connected() throws IOException {
        List<Drive> drives = list(Files.readAllLines(MOUNT_INFO, StandardCharsets.UTF_8), uuids(),
                SettingsService.getInstance().getCurrent().fixedDrives());
        lastKnown = drives;
        return drives;
    }

    /** The result of the last {@link #connected()} call, without any I/O. */
    public static List<Drive> lastKnown() {
        return lastKnown;
    }

    /** Keeps the selected drive listed while a listing briefly leaves it out. */
    public static List<Drive> keepMountedSelection(List<Drive> found, Drive selected) {
        if (selected == null || found.contains(selected)) return found;
        List<Drive> kept = new ArrayList<>(found);
        kept.add(selected);
        kept.sort(Comparator.comparing(drive -> drive.root().toString()));
        return List.copyOf(kept);
    }

    /** Eject needs the umount command. */
    public boolean canEject() {
        return umount() != null;
    }

    /** Unmounts the drive, provided the same volume is still mounted at its root. */
    public void eject(Drive drive) throws IOException, InterruptedException {
        if (!connected().contains(drive)) throw new IOException(drive.name() + " is no longer connected.");
        Path command = umount();
        if (command == null) throw new IOException("The umount command is not available.");
        Process process = new ProcessBuilder(command.toString(), drive.root().toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        int exit = process.waitFor();
        if (exit != 0) throw new IOException(output.isEmpty() ? "umount exited with status " + exit : output);
    }

    /**
     * Reads a mountinfo table: "id parent major:minor root mountpoint options [optional...] - type
     * source superoptions". A later mount on the same mount point hides an earlier one.
     *
     * @param uuids file system UUIDs by the real path of their device
     */
    static List<Drive> list(List<String> mountInfo, Map<Path, String> uuids, Set<Path> fixedDrives) {
        Map<Path, Drive> mounted = new LinkedHashMap<>();
        for (String line : mountInfo) {
            String[] fields = line.split(" ");
            int separator = List.of(fields).indexOf("-");
            if (separator < 6 || separator + 2 >= fields.length) continue;
            Path root = Path.of(unescape(fields[4])).normalize();
            mounted.remove(root);
            if (REMOVABLE_ROOTS.stream().noneMatch(parent -> root.startsWith(parent) && !root.equals(parent))
                    || fixedDrives.contains(root)) continue;
            String uuid = fields[separator + 2].startsWith("/dev/") ? uuids.get(real(Path.of(unescape(
                    fields[separator + 2])))) : null;
            mounted.put(root, new Drive(uuid != null ? "uuid:" + uuid : "dev:" + fields[2], root,
                    root.getFileName().toString()));
        }
        List<Drive> drives = new ArrayList<>(mounted.values());
        drives.sort(Comparator.comparing(drive -> drive.root().toString()));
        return List.copyOf(drives);
    }

    /** Mountinfo writes space, tab, newline and backslash as octal escapes such as \040. */
    private static String unescape(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 3 < value.length() && value.substring(i + 1, i + 4).matches("[0-7]{3}")) {
                result.append((char) Integer.parseInt(value.substring(i + 1, i + 4), 8));
                i += 3;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static Map<Path, String> uuids() {
        Map<Path, String> result = new HashMap<>();
        if (!Files.isDirectory(BY_UUID)) return result;
        try (DirectoryStream<Path> links = Files.newDirectoryStream(BY_UUID)) {
            for (Path link : links) result.put(real(link), link.getFileName().toString());
        } catch (IOException ignored) {
            // Without the links every drive is identified by its device number.
        }
        return result;
    }

    private static Path real(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException ex) {
            return path;
        }
    }

    private static Path umount() {
        for (String directory : List.of("/usr/bin", "/bin", "/usr/sbin", "/sbin")) {
            Path candidate = Path.of(directory, "umount");
            if (Files.isExecutable(candidate)) return candidate;
        }
        return null;
    }
}
