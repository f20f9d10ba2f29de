/*
 * Shares one process-wide USB drive choice, with a revision that rises only when a non-null drive
 * different from the current one is chosen, so callers spot changes by comparing revisions.
 */
package com.js.usongmanage.export;

import java.util.List;
import java.util.Objects;

public final class SharedUsbSelection
{
    public static final SharedUsbSelection INSTANCE = new SharedUsbSelection();

    private UsbDriveService.Drive selected;
    private long revision;

    public synchronized long revision()
    {
        return revision;
    }

    public synchronized void choose(UsbDriveService.Drive drive)
    {
        if (drive != null && !Objects.equals(selected, drive))
        {
            selected = drive;
            revision++;
        }
    }

    /**
     * Matches by id in a fresh drive list, so a rescanned drive object still counts as the chosen
     * one.
     */
    public synchronized UsbDriveService.Drive find(
            List<UsbDriveService.Drive> drives)
    {
        if (selected == null)
        {
            return null;
        }
        return drives.stream()
                .filter(drive -> drive.id().equals(selected.id()))
                .findFirst()
                .orElse(null);
    }
}
