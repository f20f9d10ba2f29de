/*
 * Saves and loads mixer presets as properties files in one folder, one file per name. Each
 * channel's settings sit under keys "<number>.level", "<number>.pan" and "<number>.mute", where
 * the number is the channel's number rather than its position. Solo is never saved, and apply
 * keeps the current solo. Every name goes through ProjectEditorSupport.validateName before a path
 * is built from it.
 */
package com.js.usongmanage.mixer;

import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.mixer.MixerDocument.Channel;
import com.js.usongmanage.mixer.MixerDocument.Mix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class MixerPresets {

  private static final String EXTENSION = ".properties";

  private final Path folder;

  MixerPresets(Path folder) {
    this.folder = folder;
  }

  /**
   * A missing folder yields an empty list. Only regular, non-link .properties files count; their
   * names are listed without the extension and sorted ignoring case.
   */
  List<String> names() throws IOException {
    if (Files.notExists(folder)) return List.of();
    try (var files = Files.list(folder)) {
      return files
              .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
              .map(path -> path.getFileName().toString())
              .filter(file -> file.endsWith(EXTENSION))
              .map(file -> file.substring(0, file.length() - EXTENSION.length()))
              .sorted(String.CASE_INSENSITIVE_ORDER)
              .toList();
    }
  }

  /**
   * Channels without a level key keep their current Mix. If a level is present, mute must be
   * exactly "true" or "false" and pan must parse; a missing pan parses "" and fails. Any such
   * failure becomes an IOException. The result is unmodifiable and aligned with channels.
   */
  List<Mix> apply(String name, List<Channel> channels, List<Mix> current)
          throws IOException {
    var properties = new Properties();
    try (var input = Files.newInputStream(path(name), LinkOption.NOFOLLOW_LINKS)) {
      properties.load(input);
    }
    var result = new ArrayList<>(current);
    try {
      for (var i = 0; i < channels.size(); i++) {
        var key = Integer.toString(channels.get(i).number());
        var level = properties.getProperty(key + ".level");
        if (level == null) continue;
        var mute = properties.getProperty(key + ".mute");
        if (!"true".equals(mute) && !"false".equals(mute)) throw new IllegalArgumentException();
        result.set(
                i,
                new Mix(
                        Double.parseDouble(level),
                        Double.parseDouble(properties.getProperty(key + ".pan", "")),
                        Boolean.parseBoolean(mute),
                        current.get(i).solo()));
      }
    } catch (IllegalArgumentException ex) {
      throw new IOException("Invalid mixer preset: " + name, ex);
    }
    return List.copyOf(result);
  }

  /**
   * mix must align with channels. The bytes go through MixerDocument.replace with a check that
   * throws when any listed preset has the same nameKey as name.
   */
  void save(String name, List<Channel> channels, List<Mix> mix) throws IOException {
    var file = path(name);
    Files.createDirectories(folder);
    var properties = new Properties();
    for (var i = 0; i < channels.size(); i++) {
      var key = Integer.toString(channels.get(i).number());
      var setting = mix.get(i);
      properties.setProperty(key + ".level", Double.toString(setting.db()));
      properties.setProperty(key + ".pan", Double.toString(setting.pan()));
      properties.setProperty(key + ".mute", Boolean.toString(setting.mute()));
    }
    var output = new ByteArrayOutputStream();
    properties.store(output, null);
    MixerDocument.replace(
            file,
            output.toByteArray(),
            () -> {
              var newKey = ProjectEditorSupport.nameKey(name);
              if (names().stream()
                      .anyMatch(existing -> ProjectEditorSupport.nameKey(existing).equals(newKey)))
                throw new IOException("A mixer preset with this name already exists.");
            });
  }

  void delete(String name) throws IOException {
    // Throws if the preset file does not exist.
    Files.delete(path(name));
  }

  private Path path(String name) throws IOException {
    ProjectEditorSupport.validateName(name, "preset");
    return folder.resolve(name + EXTENSION);
  }
}
