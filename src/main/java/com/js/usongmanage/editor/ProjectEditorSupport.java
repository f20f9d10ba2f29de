/*
 * Helpers for the project editor: registering library path placeholders, mapping the device chosen
 * in settings to the base library's device type, and checking folder choices and names before
 * files are created. Failures are reported as IOException with a message meant for the user.
 */
package com.js.usongmanage.editor;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Locale;

public final class ProjectEditorSupport {
  private ProjectEditorSupport() {}

  public static void mappings(ApplicationSettings settings) {
    // Registers the configured audio and project library paths under placeholder short names; both
    // settings must be set before this runs.
    MapShortNames.getInstance().addShortName("{$AudioLib}", settings.audioFileLibrary().toString());
    MapShortNames.getInstance()
        .addShortName(
            "{$ProjectLib}", settings.projectLibrary().toString());
  }

  /** Converts the selected device to the corresponding base device type. */
  public static Constants.DEVICE_TYPE baseDevice(SupportedDevice device) {
    if (device == null) {
      return Constants.DEVICE_TYPE.NONE;
    }
    return switch (device) {
      case UTRACK24 -> Constants.DEVICE_TYPE.UTRACK24;
      case LP_16 -> Constants.DEVICE_TYPE.LP16;
      // LR-16 cannot be a target device, so asking for its base type throws.
      case LR_16 ->
          throw new IllegalArgumentException("LR-16 is an import source.");
      case UTRACK_X32 -> Constants.DEVICE_TYPE.UTRACK_X32;
    };
  }

  public static void checkDirectory(Path directory, Path parent) throws IOException {
    // Checks both the lexical path and the real path with symbolic links resolved, so a link
    // inside the library that points outside is rejected; toRealPath also throws if either path
    // does not exist.
    if (!directory.toAbsolutePath().normalize().startsWith(parent.toAbsolutePath().normalize())
        || !directory.toRealPath().startsWith(parent.toRealPath())
        || !Files.isDirectory(directory)) {
      throw new IOException("Choose a folder inside the configured library.");
    }
  }

  /** Rejects names that are not valid file names on common filesystems. */
  public static void validateName(String name, String type) throws IOException {
    // Example: "Song." fails on the trailing dot, "aux.wav" fails because the part before its
    // first dot is a reserved device name, and " Live" fails on the leading space.
    if (name == null
        || name.isBlank()
        || !name.equals(name.strip())
        || name.endsWith(".")
        || name.equals(".")
        || name.equals("..")
        || name.length() > 180
        || name.chars().anyMatch(ch -> ch < 32 || "\\/:*?\"<>|".indexOf(ch) >= 0)
        || name.split("\\.", 2)[0]
            .toUpperCase(Locale.ROOT)
            .matches("CON|PRN|AUX|NUL|COM[1-9\u00B9\u00B2\u00B3]|LPT[1-9\u00B9\u00B2\u00B3]")) {
      throw new IOException(
          "Enter a valid " + type + " name without reserved characters, surrounding spaces or a trailing dot.");
    }
  }

  /** Normal form prevents visually identical character sequences from aliasing one another. */
  public static String nameKey(String value) {
    // Example: "é" typed as "e" plus a combining accent and "é" typed as one precomposed character
    // give the same key, and letter case is ignored as well.
    return Normalizer.normalize(value, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
  }
}
