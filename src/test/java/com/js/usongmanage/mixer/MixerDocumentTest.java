/*
 * Tests `MixerDocument`, the model behind the mixer for one song, in two forms. One is a library
 * song project, opened with `project`. The other is a song folder on an export target, opened with
 * `target` through an `ExportTargetService` snapshot. Both forms turn tracks or WAV channels into
 * `Channel` records sorted by channel number, each carrying its sources and its initial `Mix`.
 * `save` then writes the mixes and markers back, with solo dropped and markers sorted. Before any
 * write, the document checks that the files it was opened from are unchanged, and on a mismatch it
 * throws an `IOException` and leaves the files as they are. `replace` is the write step that runs
 * such a check just before it writes.
 */
package com.js.usongmanage.mixer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.js.base.Constants;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.mixer.MixerDocument.Channel;
import com.js.usongmanage.mixer.MixerDocument.Mix;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MixerDocumentTest {
  @TempDir Path dir;

  /** Mixer on a library song: tracks become channels sorted by number; the mix and markers save. */
  @Test
  void librarySongLoadsAndSavesItsMixAndMarkers() throws Exception {
    ApplicationSettings settings = settings();
    Path song = librarySong(settings, "Song");
    // Opens the song built by `librarySong`, where bass was added before kick.
    MixerDocument document = MixerDocument.project(song, settings);
    assertEquals("Song", document.name);
    assertEquals(48000, document.rate);
    // Kick is on channel 0 and bass on channel 1. The order here is by channel number, not by the
    // order the tracks were added.
    assertEquals(List.of(0, 1), document.channels.stream().map(Channel::number).toList());
    Channel bass = document.channels.get(1);
    assertEquals("Bass", bass.name());
    assertEquals(List.of(dir.resolve("audio/bass.wav")), bass.sources());
    // A right index of -1 is what a mono source gives here, because only the left index is used.
    assertEquals(-1, bass.right());
    assertEquals(new Mix(-6, 0.5, true, false), bass.initial());
    // The markers were stored as 2.5, 1.0 and come back sorted.
    assertEquals(List.of(1.0, 2.5), document.markers);
    // None of the stored mixes has solo set, so `persistent()` leaves each one unchanged.
    for (Channel channel : document.channels) assertEquals(channel.initial(), channel.initial().persistent());

    // The mixes are given in channel order and the markers unsorted. Solo on the first mix is
    // written as false, which the reopened document shows.
    document.save(List.of(new Mix(-3.5, -1, false, true), new Mix(0, 0, false, false)), List.of(3.0, 0.5));
    assertEquals(List.of(0.5, 3.0), document.markers);
    // This passes right after a save, so the save must refresh the file state that `verifyCurrent`
    // compares against.
    document.verifyCurrent();
    MixerDocument reopened = MixerDocument.project(song, settings);
    assertEquals(new Mix(-3.5, -1, false, false), reopened.channels.getFirst().initial());
    assertEquals(new Mix(0, 0, false, false), reopened.channels.get(1).initial());
    assertEquals(List.of(0.5, 3.0), reopened.markers);
  }

  /** Mixer on a device song: WAV parts and the SET file's mix; a save rewrites only mix and markers. */
  @Test
  void deviceSongLoadsAndSavesTheSetFile() throws Exception {
    Path folder = Files.createDirectories(dir.resolve("target/MultiTrack/Live"));
    // The parts add up: 4800 frames is 0.1 s and 2400 frames is 0.05 s at 48000 Hz, giving the
    // 0.15 s duration checked below.
    wav(folder.resolve("Live(0001).wav"), 3, 4800);
    wav(folder.resolve("Live(0002).wav"), 3, 2400);
    Path set = folder.resolve("Live.set");
    // Only channel 0 has a mix entry, so channels 1 and 2 get generated names and a zero mix.
    Files.writeString(set, """
        <song_settings version="1"><song_name>Live</song_name><sync_device>Master</sync_device>
        <audio channels="3"><wave>Live(0001).wav</wave><wave>Live(0002).wav</wave></audio>
        <sources><source channel="0" index="0" size="1" modified="2">kick.wav</source></sources>
        <mix><channel number="0" name="Kick" level="-2.0" pan="0.0" mute="false"/></mix>
        <markers><marker seconds="0.1"/></markers></song_settings>""");
    ExportTargetService.Snapshot snapshot = new ExportTargetService().scan(dir.resolve("target"));
    MixerDocument document =
        MixerDocument.target(snapshot, Path.of("MultiTrack", "Live"), SupportedDevice.UTRACK24);
    assertEquals("Live", document.name);
    assertEquals(0.15, document.duration, 1e-9);
    // A channel without a stored name gets "Channel" plus its 1-based number in two digits. For
    // example, channel 1 becomes "Channel 02".
    assertEquals(List.of("Kick", "Channel 02", "Channel 03"),
        document.channels.stream().map(Channel::name).toList());
    // A multi-part song feeds every part to each channel, and `left()` is the channel's position
    // within the three interleaved channels.
    assertEquals(List.of(folder.resolve("Live(0001).wav"), folder.resolve("Live(0002).wav")),
        document.channels.get(2).sources());
    assertEquals(2, document.channels.get(2).left());
    assertEquals(new Mix(-2, 0, false, false), document.channels.getFirst().initial());
    assertEquals(List.of(0.1), document.markers);

    // Only channel 1's mix changes. Reopening the document shows the new values, and the markers
    // are replaced by the single marker given.
    document.save(List.of(new Mix(-2, 0, false, false), new Mix(-10, 0.25, true, false),
        new Mix(0, 0, false, false)), List.of(0.05));
    MixerDocument reopened =
        MixerDocument.target(snapshot, Path.of("MultiTrack", "Live"), SupportedDevice.UTRACK24);
    assertEquals(new Mix(-10, 0.25, true, false), reopened.channels.get(1).initial());
    assertEquals(List.of(0.05), reopened.markers);
    String saved = Files.readString(set);
    // The layout of getSetBytes, so that an unchanged mix leaves the export check at NONE.
    assertTrue(saved.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<song_settings"), saved);
    // In the source element, the attributes come back ordered modified-then-size rather than as
    // written, and the unrelated `sync_device` element is kept.
    assertTrue(saved.contains("<source channel=\"0\" index=\"0\" modified=\"2\" size=\"1\">kick.wav</source>"), saved);
    assertTrue(saved.contains("<sync_device>Master</sync_device>"), saved);
  }

  @Test
  void lp16SongNumbersChannelsByFileSuffix() throws Exception {
    Path folder = Files.createDirectories(dir.resolve("target/Recording/Take"));
    wav(folder.resolve("Take_03.wav"), 1, 480);
    wav(folder.resolve("Take_01.wav"), 1, 960);
    ExportTargetService.Snapshot snapshot = new ExportTargetService().scan(dir.resolve("target"));
    MixerDocument document =
        MixerDocument.target(snapshot, Path.of("Recording", "Take"), SupportedDevice.LP_16);
    assertEquals(List.of(0, 2), document.channels.stream().map(Channel::number).toList());
    assertEquals(List.of(folder.resolve("Take_03.wav")), document.channels.get(1).sources());
    assertEquals(0.02, document.duration, 1e-9);
    // Without a SET file a save writes one holding the mix and markers.
    document.save(List.of(new Mix(-1, 0, false, false), new Mix(0, 0, true, false)), List.of());
    // Reopening shows that the SET file written by the save holds channel 2's mute.
    assertTrue(MixerDocument.target(snapshot, Path.of("Recording", "Take"), SupportedDevice.LP_16)
        .channels.get(1).initial().mute());
  }

  @Test
  void changedFilesAreRefusedAndNothingIsWritten() throws Exception {
    ApplicationSettings settings = settings();
    Path song = librarySong(settings, "Song");
    MixerDocument document = MixerDocument.project(song, settings);
    Path wave = dir.resolve("audio/kick.wav");
    Files.setLastModifiedTime(wave, FileTime.fromMillis(Files.getLastModifiedTime(wave).toMillis() - 5000));
    assertThrows(IOException.class, document::verifyCurrent);

    document = MixerDocument.project(song, settings);
    // The song file is edited after opening. The save must then throw, leave the edited bytes
    // untouched and keep the in-memory markers as they were.
    Files.writeString(song, Files.readString(song).replace("<name>Song</name>", "<name>Other</name>"));
    byte[] edited = Files.readAllBytes(song);
    MixerDocument stale = document;
    assertThrows(IOException.class,
        () -> stale.save(List.of(new Mix(1, 0, false, false), new Mix(1, 0, false, false)), List.of()));
    assertArrayEquals(edited, Files.readAllBytes(song));
    assertEquals(List.of(1.0, 2.5), stale.markers);
  }

  @Test
  void aSongWithoutTracksIsRefused() throws Exception {
    ApplicationSettings settings = settings();
    Path song = dir.resolve("library/Empty.songprj");
    uToolSongProject project =
        new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, song.toString(), settings.projectLibrary().toString());
    project.setSongName("Empty");
    project.save();
    IOException error = assertThrows(IOException.class, () -> MixerDocument.project(song, settings));
    assertEquals("This song has no tracks to mix.", error.getMessage());
  }

  @Test
  void replaceRunsTheCheckBeforeWriting() throws Exception {
    Path file = dir.resolve("preset.properties");
    Files.writeString(file, "old");
    assertThrows(IOException.class, () -> MixerDocument.replace(file, "new".getBytes(StandardCharsets.UTF_8),
        () -> { throw new IOException("refused"); }));
    assertEquals("old", Files.readString(file));
    MixerDocument.replace(file, "new".getBytes(StandardCharsets.UTF_8), () -> { });
    assertEquals("new", Files.readString(file));
    try (var files = Files.list(dir)) {
      assertEquals(List.of(file), files.toList());
    }
  }

  @Test
  void persistentDropsSolo() {
    assertEquals(new Mix(-3, 0.5, true, false), new Mix(-3, 0.5, true, true).persistent());
  }

  /**
   * Creates the library, audio and buffer folders under the temp directory, for uTrack24 only.
   */
  private ApplicationSettings settings() throws IOException {
    return new ApplicationSettings(Set.of(SupportedDevice.UTRACK24),
        Files.createDirectories(dir.resolve("library")), Files.createDirectories(dir.resolve("audio")),
        Files.createDirectories(dir.resolve("buffer")), AudioPlayback.DEFAULT, Set.of(), false);
  }

  /** Two mono WAVs assigned to channels 1 and 0 (in that order) with a stored mix and markers. */
  private Path librarySong(ApplicationSettings settings, String name) throws Exception {
    Path song = settings.projectLibrary().resolve(name + ".songprj");
    uToolSongProject project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24, song.toString(),
        settings.projectLibrary().toString());
    project.setSongName(name);
    project.setSamplingRate(48000);
    project.setDurationSeconds(0.1);
    // Bass is added first on channel 1, so the sorting test has something to reorder.
    for (String wave : List.of("bass", "kick")) {
      // 4800 frames at 48000 Hz is 0.1 s, which matches the duration stored in the project.
      Path file = wav(settings.audioFileLibrary().resolve(wave + ".wav"), 1, 4800);
      uToolSongProject.uToolProjectTrack track = project.newTrack();
      track.channel = wave.equals("bass") ? 1 : 0;
      track.audioFileTrackIndex = 0;
      track.trackName = wave.equals("bass") ? "Bass" : "Kick";
      track.audioFile = new WavFile.WavInformation(file.toString());
      if (wave.equals("bass")) {
        track.level = -6;
        track.pan = 0.5;
        track.mute = true;
      }
      project.addTrack(track);
    }
    // The markers are stored out of order on purpose, to test sorting on load.
    project.setMarkers(List.of(2.5, 1.0));
    project.save();
    return song;
  }

  /**
   * Writes a silent 16-bit, 48000 Hz WAV, because the zero-filled frame array is written as is.
   */
  static Path wav(Path file, int channels, int frames) throws Exception {
    try (WavFile wav = WavFile.newWavFile(file.toFile(), channels, frames, 16, 48000)) {
      wav.writeFrames(new double[channels][frames], frames);
    }
    return file;
  }
}
