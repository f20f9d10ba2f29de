package com.js.usongmanage.mixer;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One song opened in the mixer: a library song (its .songprj holds each track's level, pan and
 * mute and the markers) or a device song folder on a target (its WAVs, and the mix and markers in
 * the SET file whose layout uToolSongProject documents).
 */
final class MixerDocument {
  private static final Pattern LP16_TRACK = Pattern.compile(".+_([0-9]{2})\\.wav",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern PART = Pattern.compile("(.+)\\(([0-9]{4})\\)\\.wav",
      Pattern.CASE_INSENSITIVE);

  /** A channel's mix; solo only affects local playback and is never saved. */
  record Mix(double db, double pan, boolean mute, boolean solo) {
    Mix persistent() {
      return new Mix(db, pan, mute, false);
    }
  }

  /**
   * One output channel: left and right are channel indexes inside the sources (right negative for
   * mono); sources are WAV parts played back to back.
   */
  record Channel(int number, String name, int left, int right, List<Path> sources, Mix initial) {
    Channel {
      sources = List.copyOf(sources);
    }
  }

  /** Runs before a replacement writes anything; throwing refuses it. */
  @FunctionalInterface
  interface Check {
    void run() throws IOException;
  }

  /** File state that verifyCurrent compares: size and modification time, or absent. */
  private record Stamp(long size, FileTime modified) {}

  final String name;
  final int rate;
  final double duration;
  final List<Channel> channels;
  /** Sorted marker seconds as last loaded or saved. */
  volatile List<Double> markers;
  /** The .songprj, or the device song's SET file (which may not exist yet). */
  private final Path file;
  private final Map<Path, Stamp> sources = new HashMap<>();
  /** The file's bytes as last loaded or saved; null when it does not exist. */
  private volatile byte[] contents;
  private final ApplicationSettings settings;
  private final ExportTargetService.Snapshot target;
  /** For a library song: index in getTracks() of each channel. */
  private final int[] tracks;

  private MixerDocument(String name, int rate, double duration, List<Channel> channels,
      List<Double> markers, Path file, byte[] contents, ApplicationSettings settings,
      ExportTargetService.Snapshot target, int[] tracks) throws IOException {
    this.name = name;
    this.rate = rate;
    this.duration = duration;
    this.channels = channels;
    this.markers = sorted(markers);
    this.file = file;
    this.contents = contents;
    this.settings = settings;
    this.target = target;
    this.tracks = tracks;
    for (Channel channel : channels) {
      for (Path source : channel.sources()) sources.put(source, stamp(source));
    }
  }

  static MixerDocument project(Path songprj, ApplicationSettings settings) throws Exception {
    synchronized (MapShortNames.getInstance()) {
      ProjectEditorSupport.mappings(settings);
      byte[] contents = Files.readAllBytes(songprj);
      uToolSongProject project =
          new uToolSongProject(songprj.toString(), settings.projectLibrary().toString());
      List<uToolSongProject.uToolProjectTrack> all = project.getTracks();
      // Tracks without audio cannot be played or mixed and are left out.
      List<Integer> order = new ArrayList<>();
      for (int i = 0; i < all.size(); i++) {
        if (all.get(i).audioFile != null && all.get(i).audioFile.file != null) order.add(i);
      }
      if (order.isEmpty()) throw new IOException("This song has no tracks to mix.");
      order.sort(Comparator.comparingInt(index -> all.get(index).channel));
      List<Channel> channels = new ArrayList<>();
      double longest = 0;
      for (int index : order) {
        uToolSongProject.uToolProjectTrack track = all.get(index);
        // A negative source index is the stereo pair of a stereo song.
        boolean stereo = track.audioFileTrackIndex < 0;
        channels.add(new Channel(track.channel, track.trackName,
            stereo ? 0 : track.audioFileTrackIndex, stereo ? 1 : -1,
            List.of(track.audioFile.file.toPath()),
            new Mix(track.level, track.pan, track.mute, false)));
        if (track.audioFile.isValid) longest = Math.max(longest, track.audioFile.durationInSeconds);
      }
      String name = project.getSongName() == null || project.getSongName().isBlank()
          ? stem(songprj) : project.getSongName();
      double duration = Double.isFinite(project.getDurationSeconds())
          && project.getDurationSeconds() >= 0 ? project.getDurationSeconds() : longest;
      return new MixerDocument(name, project.getSamplingRate(), duration, List.copyOf(channels),
          project.getMarkers(), songprj, contents, settings, null,
          order.stream().mapToInt(Integer::intValue).toArray());
    }
  }

  static MixerDocument target(ExportTargetService.Snapshot snapshot, Path song,
      SupportedDevice device) throws Exception {
    ExportTargetService.requireSame(snapshot);
    Path folder = snapshot.root().resolve(song);
    String name = song.getFileName().toString();
    Path set = folder.resolve(name + ".set");
    byte[] contents = Files.exists(set) ? Files.readAllBytes(set) : null;
    Element settings = contents == null ? null : parse(contents).getDocumentElement();
    List<Path> waves = new ArrayList<>();
    Element audio = settings == null ? null : child(settings, "audio");
    if (audio != null) {
      for (Element wave : children(audio, "wave")) waves.add(folder.resolve(wave.getTextContent().strip()));
    }
    if (waves.isEmpty()) waves = waves(folder);
    if (waves.isEmpty()) throw new IOException("This device song has no WAV files.");
    Map<Integer, Element> stored = new HashMap<>();
    Element mix = settings == null ? null : child(settings, "mix");
    if (mix != null) {
      for (Element channel : children(mix, "channel")) {
        stored.put(Integer.parseInt(channel.getAttribute("number").strip()), channel);
      }
    }
    List<Channel> channels = new ArrayList<>();
    int rate = 0;
    double duration = 0;
    if (device == SupportedDevice.LP_16) {
      // LP-16: one mono WAV per channel, numbered by its _NN suffix from 01.
      for (Path wave : waves) {
        Matcher match = LP16_TRACK.matcher(wave.getFileName().toString());
        if (!match.matches()) throw new IOException("Expected an LP-16 track filename ending in _NN.wav: "
            + wave.getFileName());
        WavFile.WavInformation information = information(wave);
        rate = Math.round(information.sampleRate);
        duration = Math.max(duration, information.durationInSeconds);
        int number = Integer.parseInt(match.group(1)) - 1;
        channels.add(channel(number, 0, List.of(wave), stored.get(number)));
      }
    } else {
      // uTrack24 and uTrack-X32: one interleaved WAV, continued in further parts.
      WavFile.WavInformation first = information(waves.getFirst());
      rate = Math.round(first.sampleRate);
      for (Path wave : waves) duration += information(wave).frames / (double) rate;
      for (int number = 0; number < first.channels; number++) {
        channels.add(channel(number, number, waves, stored.get(number)));
      }
    }
    channels.sort(Comparator.comparingInt(Channel::number));
    List<Double> markers = new ArrayList<>();
    Element markerList = settings == null ? null : child(settings, "markers");
    if (markerList != null) {
      for (Element marker : children(markerList, "marker")) {
        markers.add(Double.parseDouble(marker.getAttribute("seconds").strip()));
      }
    }
    return new MixerDocument(name, rate, duration, List.copyOf(channels), markers, set, contents,
        null, snapshot, null);
  }

  /** Refuses when the song's file or any of its WAVs changed since it was loaded or saved. */
  void verifyCurrent() throws IOException {
    if (target != null) ExportTargetService.requireSame(target);
    byte[] now = Files.exists(file) ? Files.readAllBytes(file) : null;
    boolean changed = !Arrays.equals(now, contents);
    for (Map.Entry<Path, Stamp> source : sources.entrySet()) {
      changed |= !Objects.equals(stamp(source.getKey()), source.getValue());
    }
    if (changed) {
      throw new IOException("The song changed on disk after the mixer opened it. Close the mixer "
          + "and open it again.");
    }
  }

  /** Writes the mixes (indexed like channels, solo ignored) and the markers into the song. */
  void save(List<Mix> mixes, List<Double> markers) throws Exception {
    List<Double> sorted = sorted(markers);
    if (target == null) {
      synchronized (MapShortNames.getInstance()) {
        ProjectEditorSupport.mappings(settings);
        verifyCurrent();
        uToolSongProject project =
            new uToolSongProject(file.toString(), settings.projectLibrary().toString());
        for (int i = 0; i < channels.size(); i++) {
          uToolSongProject.uToolProjectTrack track = project.getTracks().get(tracks[i]);
          track.level = mixes.get(i).db();
          track.pan = mixes.get(i).pan();
          track.mute = mixes.get(i).mute();
        }
        project.setMarkers(sorted);
        project.save();
        contents = Files.readAllBytes(file);
      }
    } else {
      byte[] bytes = settingsBytes(mixes, sorted);
      replace(file, bytes, this::verifyCurrent);
      contents = bytes;
    }
    this.markers = sorted;
  }

  /**
   * Replaces file with bytes through a temporary file beside it, after check has passed; a
   * refused or failed write leaves the file as it was.
   */
  static void replace(Path file, byte[] bytes, Check check) throws IOException {
    check.run();
    Path temporary = Files.createTempFile(file.toAbsolutePath().getParent(), ".usong-mixer-", ".tmp");
    try {
      Files.write(temporary, bytes);
      Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  /**
   * The SET file with its mix and markers replaced and every other element kept; a song without
   * one gets a SET file holding only those.
   */
  private byte[] settingsBytes(List<Mix> mixes, List<Double> markers) throws Exception {
    Document document;
    if (contents != null) {
      document = parse(contents);
    } else {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElement("song_settings");
      root.setAttribute("version", "1");
      document.appendChild(root);
      add(root, "song_name").setTextContent(name);
    }
    Element root = document.getDocumentElement();
    Element mix = child(root, "mix");
    if (mix == null) mix = add(root, "mix");
    for (int i = 0; i < channels.size(); i++) {
      Channel channel = channels.get(i);
      Element element = null;
      for (Element candidate : children(mix, "channel")) {
        if (candidate.getAttribute("number").strip().equals(Integer.toString(channel.number()))) {
          element = candidate;
        }
      }
      if (element == null) {
        element = add(mix, "channel");
        element.setAttribute("number", Integer.toString(channel.number()));
        element.setAttribute("name", channel.name());
      }
      element.setAttribute("level", Double.toString(mixes.get(i).db()));
      element.setAttribute("pan", Double.toString(mixes.get(i).pan()));
      element.setAttribute("mute", Boolean.toString(mixes.get(i).mute()));
    }
    Element markerList = child(root, "markers");
    if (markerList == null) markerList = add(root, "markers");
    while (markerList.hasChildNodes()) markerList.removeChild(markerList.getFirstChild());
    for (double marker : markers) add(markerList, "marker").setAttribute("seconds", Double.toString(marker));
    // Whitespace between elements is dropped so that indenting writes the layout getSetBytes
    // writes.
    strip(root);
    var transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    // The declaration is written by hand: the transformer puts none on a line of its own.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    var output = new ByteArrayOutputStream();
    output.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
    transformer.transform(new DOMSource(document), new StreamResult(output));
    return output.toByteArray();
  }

  private static Channel channel(int number, int left, List<Path> sources, Element stored) {
    String name = stored == null || stored.getAttribute("name").isBlank()
        ? String.format(Locale.ROOT, "Channel %02d", number + 1) : stored.getAttribute("name");
    Mix mix = stored == null ? new Mix(0, 0, false, false)
        : new Mix(decimal(stored.getAttribute("level")), decimal(stored.getAttribute("pan")),
            Boolean.parseBoolean(stored.getAttribute("mute").strip()), false);
    return new Channel(number, name, left, -1, sources, mix);
  }

  /**
   * The folder's WAVs when no SET file lists them: an unnumbered file first, then its (0001),
   * (0002)… continuations.
   */
  private static List<Path> waves(Path folder) throws IOException {
    try (var entries = Files.list(folder)) {
      return entries.filter(path -> !path.getFileName().toString().startsWith("."))
          .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".wav"))
          .sorted(Comparator.comparing((Path path) -> {
            Matcher match = PART.matcher(path.getFileName().toString());
            return match.matches() ? Integer.parseInt(match.group(2)) : 0;
          }).thenComparing(path -> path.getFileName().toString()))
          .toList();
    }
  }

  private static WavFile.WavInformation information(Path wave) throws IOException {
    WavFile.WavInformation information = new WavFile.WavInformation(wave.toString());
    if (!information.isValid || !information.isSupported || information.sampleRate <= 0) {
      throw new IOException("Unreadable WAV file in the device song: " + wave.getFileName());
    }
    return information;
  }

  private static Stamp stamp(Path path) throws IOException {
    try {
      BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
      return new Stamp(attributes.size(), attributes.lastModifiedTime());
    } catch (NoSuchFileException missing) {
      return null;
    }
  }

  private static List<Double> sorted(List<Double> markers) {
    return markers.stream().sorted().toList();
  }

  private static String stem(Path file) {
    String name = file.getFileName().toString();
    int dot = name.lastIndexOf('.');
    return dot > 0 ? name.substring(0, dot) : name;
  }

  private static double decimal(String value) {
    return value.isBlank() ? 0 : Double.parseDouble(value.strip());
  }

  private static Document parse(byte[] bytes) throws Exception {
    var factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    var builder = factory.newDocumentBuilder();
    builder.setErrorHandler(null);
    return builder.parse(new ByteArrayInputStream(bytes));
  }

  private static Element child(Element parent, String name) {
    List<Element> found = children(parent, name);
    return found.isEmpty() ? null : found.getFirst();
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && element.getTagName().equals(name)) result.add(element);
    }
    return result;
  }

  private static Element add(Element parent, String name) {
    Element element = parent.getOwnerDocument().createElement(name);
    parent.appendChild(element);
    return element;
  }

  private static void strip(Node node) {
    for (Node child = node.getFirstChild(); child != null; ) {
      Node next = child.getNextSibling();
      // Blank text beside other nodes is indentation; a lone text value is kept.
      if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()
          && node.getChildNodes().getLength() > 1) {
        node.removeChild(child);
      } else {
        strip(child);
      }
      child = next;
    }
  }
}
