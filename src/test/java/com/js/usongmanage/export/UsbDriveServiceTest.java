/*
 * Feeds UsbDriveService.list a mount table in the Linux mountinfo line format. It checks which
 * mounts become removable drives and how each is keyed and labelled. It also checks how a selected
 * drive is kept when a new listing no longer contains it.
 */
package com.js.usongmanage.export;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class UsbDriveServiceTest {
    /**
     * Builds one mountinfo line: mount ID, parent ID 1, device major:minor, root /, mount point,
     * options, one optional field, the - separator, file system type and source.
     */
    private static String mount(int id, String device, String point, String type, String source) {
        return id + " 1 " + device + " / " + point + " rw,relatime shared:" + id + " - " + type + " " + source + " rw";
    }

    @Test void listsVolumesMountedUnderMediaByVolumeAndLeavesOutFixedDrives() {
        List<String> table = List.of(
                mount(20, "8:1", "/", "ext4", "/dev/sda1"),
                mount(21, "8:17", "/media/user/SHOW\\040USB", "vfat", "/dev/sdb1"),
                mount(22, "0:50", "/run/media/user/Backup", "tmpfs", "tmpfs"),
                mount(23, "8:33", "/media/Archive", "ext4", "/dev/sdc1"),
                mount(24, "8:49", "/mnt/stick", "vfat", "/dev/sdd1"),
                mount(25, "0:51", "/media", "tmpfs", "tmpfs"),
                mount(26, "0:60", "/media/Spare", "tmpfs", "tmpfs"),
                // A later mount on the same point hides the earlier one.
                mount(27, "0:61", "/media/Spare", "tmpfs", "tmpfs"));

        // The map gives /dev/sdb1 a volume UUID, and the set marks /media/Archive as a fixed
        // drive. The mounts /, /mnt/stick and /media itself are expected to be left out as well.
        List<UsbDriveService.Drive> drives = UsbDriveService.list(table,
                Map.of(Path.of("/dev/sdb1"), "1234-ABCD"), Set.of(Path.of("/media/Archive")));

        // The drive with a known UUID is keyed uuid:, and the others are keyed dev: plus their
        // device numbers, using mount 27 rather than 26 for /media/Spare. The \040 escape becomes
        // a space, and the last name of the mount point is the label.
        assertEquals(List.of(
                new UsbDriveService.Drive("dev:0:61", Path.of("/media/Spare"), "Spare"),
                new UsbDriveService.Drive("uuid:1234-ABCD", Path.of("/media/user/SHOW USB"), "SHOW USB"),
                new UsbDriveService.Drive("dev:0:50", Path.of("/run/media/user/Backup"), "Backup")), drives);
        assertEquals("SHOW USB (/media/user/SHOW USB)", drives.get(1).toString());
    }

    @Test void keepsTheSelectedDriveWhileAListingLeavesItOut() {
        var a = new UsbDriveService.Drive("dev:0:1", Path.of("/media/A"), "A");
        var b = new UsbDriveService.Drive("dev:0:2", Path.of("/media/B"), "B");
        // A selection missing from the listing is added, here ahead of b, while one already listed
        // is not repeated.
        assertEquals(List.of(a, b), UsbDriveService.keepMountedSelection(List.of(b), a));
        assertEquals(List.of(b), UsbDriveService.keepMountedSelection(List.of(b), b));
    }
}
