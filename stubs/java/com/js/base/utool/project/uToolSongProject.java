// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.wav.WavFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A uTool song project: a multitrack or stereo song made of WAV sources assigned to output channels.
 *
 * <h2>.songprj file</h2>
 * UTF-8 XML, read with DOM. Paths are stored through {@link MapShortNames#shorten} (so
 * {@code {$AudioLib}/Band/kick.wav}); on read {@code \} and {@code /} both separate. Unknown elements are ignored.
 * <pre>{@code
 * <songproject version="1">
 *   <device>UTRACK24</device>                 Constants.DEVICE_TYPE name
 *   <name>Song</name>
 *   <type>multitrack</type>                   "multitrack" or "stereo"
 *   <sampling_rate>48000</sampling_rate>
 *   <resolution>24</resolution>
 *   <duration>183.5</duration>                seconds
 *   <sync_units>1</sync_units>
 *   <midi_file>{$AudioLib}/Song/song.mid</midi_file>   empty: no MIDI
 *   <tracks>
 *     <track channel="0" source_index="0" name="Kick" sampling_rate="48000" validated="1700000000000"
 *            level="0.0" pan="0.0" mute="false">{$AudioLib}/Song/kick.wav</track>
 *   </tracks>
 *   <markers><marker>12.5</marker></markers>   seconds, ascending
 * </songproject>
 * }</pre>
 * {@code channel} is the 0-based output, {@code source_index} the channel inside the source WAV (-1: the stereo
 * pair of a stereo song), {@code level} dB, {@code pan} -1 (left) .. 1 (right), {@code validated} the source's
 * modification time in ms when it was assigned.
 *
 * <h2>SET file</h2>
 * {@link #getSetBytes} writes the device settings file of an exported song folder (name
 * {@link uToolSongExporter.SourceInfo#settingsName()}, {@code <song>.set}): UTF-8 XML, no DOCTYPE, deterministic.
 * <pre>{@code
 * <song_settings version="1">
 *   <song_name>Song</song_name>
 *   <sync_device>Master</sync_device>          Master, Slave1, Slave2, Slave3 (always present)
 *   <sampling_rate>48000</sampling_rate>
 *   <resolution>24</resolution>
 *   <frames>8808000</frames>                    frames per channel of the exported audio
 *   <midi_file>song.mid</midi_file>             file name in the song folder; empty: none
 *   <audio channels="6">                        interleaved channels (LP-16: 1 per file)
 *     <wave>Song.wav</wave>                     the song folder's WAV files in play order
 *   </audio>
 *   <sources>                                   what the audio was made from (compared by the export check)
 *     <source channel="0" index="0" size="123456" modified="1700000000000">kick.wav</source>
 *     <midi size="345" modified="1700000000000">song.mid</midi>
 *   </sources>
 *   <mix>
 *     <channel number="0" name="Kick" level="0.0" pan="0.0" mute="false"/>   0-based output channel
 *   </mix>
 *   <markers>
 *     <marker seconds="12.5"/>
 *   </markers>
 * </song_settings>
 * }</pre>
 * {@code <mix>} and {@code <markers>} are the device mix (the mixer may rewrite them in place, keeping every other
 * element as it is); everything else describes the media. The export check treats a difference only in
 * {@code <song_name>}, {@code <sync_device>}, {@code <mix>} or {@code <markers>} as a settings update and any other
 * difference as changed media.
 */
public class uToolSongProject {
    static final String ROOT = "songproject";

    private Constants.DEVICE_TYPE deviceType = Constants.DEVICE_TYPE.NONE;
    private String fileName;
    private final String projectLibRoot;
    private String songName = "";
    private String songType = "multitrack";
    private int samplingRate = 48000;
    private int resolution = 24;
    private double durationSeconds = Double.NaN;
    private int syncUnits = 1;
    private String midiFileName = "";
    private boolean audioConversionEnabled;
    private final List<uToolProjectTrack> tracks = new ArrayList<>();
    private List<Double> markers = new ArrayList<>();
    /** Set by {@link uToolSongExporter#forSyncUnit}: the unit's role written to the SET file. */
    String syncRole = "Master";
    /** Set by {@link uToolSongExporter#forSyncUnit}: the whole song's tracks, which set a unit's length. */
    List<uToolProjectTrack> lengthTracks;

    /** A track: one output channel fed by one channel of a WAV source. */
    public static class uToolProjectTrack {
        /** 0-based output channel. */
        public int channel;
        /** 0-based channel inside the source WAV; -1 (the default) for the stereo pair of a stereo song. */
        public int audioFileTrackIndex = -1;
        public WavFile.WavInformation audioFile;
        public String trackName = "";
        /** Mix level in dB. */
        public double level;
        /** Pan, -1 (left) to 1 (right). */
        public double pan;
        public boolean mute;
        private int samplingRate;
        private long validationTimestamp;

        public uToolProjectTrack() {
        }

        uToolProjectTrack(uToolProjectTrack other) {
            channel = other.channel;
            audioFileTrackIndex = other.audioFileTrackIndex;
            audioFile = other.audioFile;
            trackName = other.trackName;
            level = other.level;
            pan = other.pan;
            mute = other.mute;
            samplingRate = other.samplingRate;
            validationTimestamp = other.validationTimestamp;
        }

        /** The source file's own rate. */
        public void setSamplingRate(int samplingRate) {
            this.samplingRate = samplingRate;
        }

        /** The source file's modification time (ms) when it was assigned. */
        public void setValidationTimestamp(long validationTimestamp) {
            this.validationTimestamp = validationTimestamp;
        }
    }

    /** The linked MIDI file. */
    public static final class MidiFile {
        private final File file;

        MidiFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }

    /** A new, empty project bound to {@code projectFile}; does no I/O. */
    public uToolSongProject(Constants.DEVICE_TYPE deviceType, String projectFile, String projectLibRoot) {
        this.deviceType = deviceType == null ? Constants.DEVICE_TYPE.NONE : deviceType;
        this.fileName = absolute(projectFile);
        this.projectLibRoot = projectLibRoot;
    }

    /** Loads the project with every track's WAV header read (an unreadable WAV gives {@code isValid == false}). */
    public uToolSongProject(String projectFile, String projectLibRoot)
            throws IOException, SAXException, ParserConfigurationException {
        this(Constants.DEVICE_TYPE.NONE, projectFile, projectLibRoot);
        read(true);
    }

    /** Loads the project without opening its WAVs (track sources are references to their paths). */
    public static uToolSongProject loadMetadata(String projectFile, String projectLibRoot)
            throws IOException, SAXException, ParserConfigurationException {
        var project = new uToolSongProject(Constants.DEVICE_TYPE.NONE, projectFile, projectLibRoot);
        project.read(false);
        return project;
    }

    /** A copy sharing the sources (tracks are copied), bound to the same file. */
    uToolSongProject copy() {
        var copy = new uToolSongProject(deviceType, fileName, projectLibRoot);
        copy.songName = songName;
        copy.songType = songType;
        copy.samplingRate = samplingRate;
        copy.resolution = resolution;
        copy.durationSeconds = durationSeconds;
        copy.syncUnits = syncUnits;
        copy.midiFileName = midiFileName;
        copy.audioConversionEnabled = audioConversionEnabled;
        copy.markers = new ArrayList<>(markers);
        copy.syncRole = syncRole;
        copy.lengthTracks = lengthTracks;
        for (var track : tracks) copy.tracks.add(new uToolProjectTrack(track));
        return copy;
    }

    private void read(boolean full) throws IOException, SAXException, ParserConfigurationException {
        Document document = parse(Files.readAllBytes(Path.of(fileName)));
        Element root = document.getDocumentElement();
        if (!ROOT.equals(root.getTagName())) throw new IOException("Not a song project: " + fileName);
        MapShortNames names = MapShortNames.getInstance();
        String device = text(root, "device");
        if (device != null && !device.isBlank()) {
            try {
                deviceType = Constants.DEVICE_TYPE.valueOf(device.strip());
            } catch (IllegalArgumentException unknown) {
                deviceType = Constants.DEVICE_TYPE.NONE;
            }
        }
        songName = text(root, "name");
        String type = text(root, "type");
        songType = type == null ? "multitrack" : type;
        samplingRate = integer(text(root, "sampling_rate"), 48000);
        resolution = integer(text(root, "resolution"), 24);
        String duration = text(root, "duration");
        durationSeconds = duration == null || duration.isBlank() ? Double.NaN : Double.parseDouble(duration.strip());
        syncUnits = integer(text(root, "sync_units"), 1);
        String midi = text(root, "midi_file");
        midiFileName = midi == null || midi.isBlank() ? "" : names.expand(midi.strip());
        for (Element element : children(root, "tracks", "track")) {
            var track = new uToolProjectTrack();
            track.channel = integer(element.getAttribute("channel"), 0);
            track.audioFileTrackIndex = integer(element.getAttribute("source_index"), -1);
            track.trackName = element.getAttribute("name");
            track.samplingRate = integer(element.getAttribute("sampling_rate"), samplingRate);
            String validated = element.getAttribute("validated");
            track.validationTimestamp = validated.isBlank() ? 0L : Long.parseLong(validated.strip());
            track.level = decimal(element.getAttribute("level"));
            track.pan = decimal(element.getAttribute("pan"));
            track.mute = Boolean.parseBoolean(element.getAttribute("mute").strip());
            String stored = element.getTextContent().strip();
            if (!stored.isEmpty()) {
                String path = names.expand(stored);
                track.audioFile = full ? new WavFile.WavInformation(path) : WavFile.WavInformation.reference(path);
            }
            tracks.add(track);
        }
        for (Element element : children(root, "markers", "marker")) {
            markers.add(Double.parseDouble(element.getTextContent().strip()));
        }
    }

    /** Writes the project to its file (through a temporary file beside it); a failure throws. */
    public void save() throws IOException {
        writeAtomic(Path.of(fileName), toXml());
    }

    /** Replaces {@code target} with {@code bytes} through a temporary file beside it. */
    static void writeAtomic(Path target, byte[] bytes) throws IOException {
        Path temporary = Files.createTempFile(target.toAbsolutePath().getParent(), "." + target.getFileName() + "-", ".tmp");
        try {
            Files.write(temporary, bytes);
            Files.move(temporary, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    byte[] toXml() throws IOException {
        MapShortNames names = MapShortNames.getInstance();
        Document document = newDocument();
        Element root = document.createElement(ROOT);
        root.setAttribute("version", "1");
        document.appendChild(root);
        add(root, "device", deviceType.name());
        add(root, "name", songName == null ? "" : songName);
        add(root, "type", songType == null ? "" : songType);
        add(root, "sampling_rate", Integer.toString(samplingRate));
        add(root, "resolution", Integer.toString(resolution));
        add(root, "duration", Double.isFinite(durationSeconds) ? Double.toString(durationSeconds) : "");
        add(root, "sync_units", Integer.toString(syncUnits));
        add(root, "midi_file", midiFileName == null || midiFileName.isBlank() ? "" : names.shorten(midiFileName));
        Element list = add(root, "tracks", null);
        for (var track : tracks) {
            Element element = add(list, "track", track.audioFile == null || track.audioFile.file == null
                    ? "" : names.shorten(track.audioFile.file.getPath()));
            element.setAttribute("channel", Integer.toString(track.channel));
            element.setAttribute("source_index", Integer.toString(track.audioFileTrackIndex));
            element.setAttribute("name", track.trackName == null ? "" : track.trackName);
            element.setAttribute("sampling_rate", Integer.toString(track.samplingRate));
            element.setAttribute("validated", Long.toString(track.validationTimestamp));
            element.setAttribute("level", Double.toString(track.level));
            element.setAttribute("pan", Double.toString(track.pan));
            element.setAttribute("mute", Boolean.toString(track.mute));
        }
        Element markerList = add(root, "markers", null);
        for (double marker : markers) add(markerList, "marker", Double.toString(marker));
        return serialize(document);
    }

    /**
     * The SET file for an export of this project (layout in the class comment); {@code setData} is
     * {@link uToolSongExporter.SourceInfo#setData()}.
     */
    public byte[] getSetBytes(uToolSongExporter.SetData setData) throws IOException {
        Document document = newDocument();
        Element root = document.createElement("song_settings");
        root.setAttribute("version", "1");
        document.appendChild(root);
        add(root, "song_name", songName == null ? "" : songName);
        add(root, "sync_device", syncRole);
        add(root, "sampling_rate", Integer.toString(samplingRate));
        add(root, "resolution", Integer.toString(setData.resolution()));
        add(root, "frames", Long.toString(setData.frames()));
        add(root, "midi_file", setData.midiName() == null ? "" : setData.midiName());
        Element audio = add(root, "audio", null);
        audio.setAttribute("channels", Integer.toString(setData.channels()));
        for (String wave : setData.waveNames()) add(audio, "wave", wave);
        Element sources = add(root, "sources", null);
        for (var source : setData.sources()) {
            Element element = add(sources, "source", source.name());
            element.setAttribute("channel", Integer.toString(source.channel()));
            element.setAttribute("index", Integer.toString(source.index()));
            element.setAttribute("size", Long.toString(source.size()));
            element.setAttribute("modified", Long.toString(source.modified()));
        }
        if (setData.midi() != null) {
            Element element = add(sources, "midi", setData.midi().name());
            element.setAttribute("size", Long.toString(setData.midi().size()));
            element.setAttribute("modified", Long.toString(setData.midi().modified()));
        }
        Element mix = add(root, "mix", null);
        for (var track : tracks.stream().sorted(java.util.Comparator.comparingInt(t -> t.channel)).toList()) {
            Element channel = add(mix, "channel", null);
            channel.setAttribute("number", Integer.toString(track.channel));
            channel.setAttribute("name", track.trackName == null ? "" : track.trackName);
            channel.setAttribute("level", Double.toString(track.level));
            channel.setAttribute("pan", Double.toString(track.pan));
            channel.setAttribute("mute", Boolean.toString(track.mute));
        }
        Element markerList = add(root, "markers", null);
        for (double marker : markers.stream().sorted().toList()) {
            add(markerList, "marker", null).setAttribute("seconds", Double.toString(marker));
        }
        return serialize(document);
    }

    // --- XML helpers shared with uToolPlaylist and the export check

    static Document parse(byte[] bytes) throws IOException, SAXException, ParserConfigurationException {
        var factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        var builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
        return builder.parse(new ByteArrayInputStream(bytes));
    }

    static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException exception) {
            throw new IOException(exception);
        }
    }

    static byte[] serialize(Document document) throws IOException {
        try {
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            var bytes = new ByteArrayOutputStream();
            bytes.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
            transformer.transform(new DOMSource(document), new StreamResult(bytes));
            return bytes.toByteArray();
        } catch (TransformerException exception) {
            throw new IOException(exception);
        }
    }

    static Element add(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    /** The text of the first direct child named {@code name}, or null. */
    static String text(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && name.equals(element.getTagName())) return element.getTextContent();
        }
        return null;
    }

    /** The {@code item} children of the first direct child named {@code list}. */
    static List<Element> children(Element parent, String list, String item) {
        var result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && list.equals(element.getTagName())) {
                NodeList items = element.getChildNodes();
                for (int i = 0; i < items.getLength(); i++) {
                    if (items.item(i) instanceof Element child && item.equals(child.getTagName())) result.add(child);
                }
                break;
            }
        }
        return result;
    }

    static int integer(String value, int fallback) {
        return value == null || value.isBlank() ? fallback : Integer.parseInt(value.strip());
    }

    private static double decimal(String value) {
        return value == null || value.isBlank() ? 0d : Double.parseDouble(value.strip());
    }

    static String absolute(String path) {
        return path == null ? null : Path.of(path).toAbsolutePath().normalize().toString();
    }

    // --- getters and setters

    Constants.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Constants.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType == null ? Constants.DEVICE_TYPE.NONE : deviceType;
    }

    /** The absolute project path. */
    public String getFileName() {
        return fileName;
    }

    /** Points the project at {@code <directory>/<songName>.songprj}. */
    public void setFullFileName(String directory) {
        fileName = absolute(Path.of(directory, songName + ".songprj").toString());
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    /** "multitrack" or "stereo". */
    public String getSongType() {
        return songType;
    }

    public void setSongType(String songType) {
        this.songType = songType;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    /** Bits per sample, 16 or 24. */
    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /** The stored duration; NaN when none is stored. */
    public double getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(double durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    /** Stacked sync units, 1 by default. */
    public int getSyncUnits() {
        return syncUnits;
    }

    public void setSyncUnits(int syncUnits) {
        this.syncUnits = syncUnits;
    }

    /** The linked MIDI file's path, or "". */
    public String getMidiFileName() {
        return midiFileName;
    }

    /** Links a MIDI file; null or blank unlinks. */
    public void setMidiFileName(String midiFileName) {
        this.midiFileName = midiFileName == null || midiFileName.isBlank() ? "" : midiFileName;
    }

    /** The linked MIDI file, or null when there is none. */
    public MidiFile getMidiFile() {
        if (midiFileName == null || midiFileName.isBlank()) return null;
        return new MidiFile(new File(midiFileName.replace('\\', File.separatorChar)));
    }

    boolean isAudioConversionEnabled() {
        return audioConversionEnabled;
    }

    /** Whether an export may convert sources whose rate or resolution differs from the project's. */
    public void setAudioConversionEnabled(boolean audioConversionEnabled) {
        this.audioConversionEnabled = audioConversionEnabled;
    }

    /** The live track list. */
    public List<uToolProjectTrack> getTracks() {
        return tracks;
    }

    /** A new track at the project's rate; not added. */
    public uToolProjectTrack newTrack() {
        var track = new uToolProjectTrack();
        track.samplingRate = samplingRate;
        return track;
    }

    public void addTrack(uToolProjectTrack track) {
        tracks.add(track);
    }

    /** Marker positions in seconds (a copy). */
    public List<Double> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void setMarkers(List<Double> markers) {
        this.markers = new ArrayList<>(markers == null ? List.of() : markers);
    }
}
