/*
 * Tests `MixerPresets`, which stores named mixes as properties files in one folder. `save` records
 * each channel's mix under its channel number, and `names` lists the stored presets. `apply` maps
 * a preset onto the current mixes by channel number, not by position. It keeps each channel's
 * current solo and leaves a channel without a stored level unchanged. A save whose name differs
 * from an existing one only in case is refused, and a preset whose values do not parse makes
 * `apply` throw.
 */
package com.js.usongmanage.mixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.js.usongmanage.mixer.MixerDocument.Channel;
import com.js.usongmanage.mixer.MixerDocument.Mix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixerPresetsTest {
  @TempDir Path dir;

  /**
   * Channel numbers 0 and 3 are not consecutive, so matching by number gives different results
   * from matching by position.
   */
  private static final List<Channel> CHANNELS = List.of(channel(0), channel(3));

  /** Mixer presets: save, list, apply by channel number (solo kept), delete. */
  @Test
  void presetsSaveApplyAndDelete() throws Exception {
    MixerPresets presets = new MixerPresets(dir.resolve("mixer-presets"));
    assertEquals(List.of(), presets.names());
    // The first mix has solo set, which the preset does not keep.
    presets.save("loud", CHANNELS, List.of(new Mix(3, -0.5, false, true), new Mix(-12, 0, true, false)));
    presets.save("Ballad", CHANNELS, List.of(new Mix(0, 0, false, false), new Mix(0, 0, false, false)));
    assertEquals(List.of("Ballad", "loud"), presets.names());

    List<Mix> current = List.of(new Mix(0, 0, false, false), new Mix(0, 0, false, true));
    // The preset's solo is ignored and the current solo is kept, so solo ends up false, true.
    assertEquals(List.of(new Mix(3, -0.5, false, false), new Mix(-12, 0, true, true)),
        presets.apply("loud", CHANNELS, current));
    // Matched by number: a song whose only channel is 3 takes channel 3's values.
    assertEquals(List.of(new Mix(-12, 0, true, false)),
        presets.apply("loud", List.of(channel(3)), List.of(new Mix(0, 0, false, false))));

    presets.delete("loud");
    assertEquals(List.of("Ballad"), presets.names());
  }

  @Test
  void aNameThatExistsInAnyCaseIsRefused() throws Exception {
    // The preset folder is the temp directory itself here.
    MixerPresets presets = new MixerPresets(dir);
    presets.save("Live", CHANNELS, List.of(new Mix(1, 0, false, false), new Mix(1, 0, false, false)));
    assertThrows(IOException.class, () -> presets.save("LIVE", CHANNELS,
        List.of(new Mix(2, 0, false, false), new Mix(2, 0, false, false))));
    assertEquals(List.of("Live"), presets.names());
    assertEquals(new Mix(1, 0, false, false),
        presets.apply("Live", CHANNELS, List.of(new Mix(0, 0, false, false), new Mix(0, 0, false, false))).getFirst());
  }

  @Test
  void presetsWithBadValuesAreInvalidAndChannelsWithoutLevelKeepTheirMix() throws Exception {
    MixerPresets presets = new MixerPresets(dir);
    List<Mix> current = List.of(new Mix(-4, 0.2, true, false), new Mix(0, 0, false, false));
    // Keys have the form `<channel number>.<field>`. Channel 0 has no level entry, so its current
    // mix comes back unchanged, while channel 3 takes the stored values.
    Files.writeString(dir.resolve("partial.properties"), "3.level=-1.5\n3.pan=0.0\n3.mute=false\n");
    assertEquals(List.of(current.getFirst(), new Mix(-1.5, 0, false, false)),
        presets.apply("partial", CHANNELS, current));
    // `mute=yes` is not a boolean, so the whole preset is rejected, with the message checked
    // below.
    Files.writeString(dir.resolve("bad.properties"), "0.level=0\n0.pan=0\n0.mute=yes\n");
    IOException error = assertThrows(IOException.class, () -> presets.apply("bad", CHANNELS, current));
    assertEquals("Invalid mixer preset: bad", error.getMessage());
  }

  private static Channel channel(int number) {
    // Left index 0 and right index -1 describe a mono channel with one source, starting from a
    // zero mix.
    return new Channel(number, "Ch " + number, 0, -1, List.of(Path.of("a.wav")), new Mix(0, 0, false, false));
  }
}
