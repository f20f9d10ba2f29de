package com.js.usongmanage.export;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * Holds the user's explicit target choice independently of device visibility.
 *
 * <p>Drive list refreshes keep a selected USB only while the same drive
 * remains present. Reconnecting an identical volume never selects it implicitly.</p>
 */
public final class ExportTargetChoice {
  public enum Type { USB, DIRECTORY }

  private Type type = Type.USB;
  private List<UsbDriveService.Drive> drives = List.of();
  private UsbDriveService.Drive usb;
  private Path directory;
  /**
   * Increments only when the effective target changes. Edits to the inactive type's selector leave
   * it unchanged.
   */
  private long revision;

  public Type type() { return type; }
  public List<UsbDriveService.Drive> drives() { return drives; }
  public UsbDriveService.Drive usb() { return usb; }
  public Path directory() { return directory; }
  public Path target() { return type == Type.USB ? usb == null ? null : usb.root() : directory; }
  public long revision() { return revision; }

  public void type(Type value) {
    if (type != value) {
      type = value;
      revision++;
    }
  }

  public void directory(Path value) {
    Path normalized = value == null ? null : value.toAbsolutePath().normalize();
    if (!Objects.equals(directory, normalized)) {
      directory = normalized;
      if (type == Type.DIRECTORY) revision++;
    }
  }

  /** Selects a drive; only a currently listed drive is accepted. */
  public void usb(UsbDriveService.Drive value) {
    // Null is always accepted and clears the USB selection.
    if (value != null && !drives.contains(value))
      throw new IllegalArgumentException("USB drive is no longer connected.");
    if (!Objects.equals(usb, value)) {
      usb = value;
      if (type == Type.USB) revision++;
    }
  }

  /**
   * Updates the presentation list. A selected USB must match both volume
   * identity and mount path; otherwise the explicit selection is dropped.
   */
  public boolean drives(List<UsbDriveService.Drive> values) {
    long before = revision;
    drives = List.copyOf(values);
    if (usb != null) {
      // A drive with the same id but a different mount root drops the selection.
      UsbDriveService.Drive replacement = drives.stream()
          .filter(d -> d.id().equals(usb.id()) && d.root().equals(usb.root()))
          .findFirst().orElse(null);
      // The matching drive is stored directly, without a revision bump, because id and root are
      // unchanged. The method returns true only if the selection was dropped while USB is active.
      if (replacement == null) usb(null); else usb = replacement;
    }
    return revision != before;
  }

  /** Clears the selector of the current target type. */
  public void unavailable() {
    if (type == Type.USB) usb(null); else directory(null);
  }
}
