// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base.utool.project;

import com.js.base.Constants;
import com.js.base.MapShortNames;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A uTool playlist: an ordered list of song projects, each with a start mode.
 *
 * <h2>.playlistprj file</h2>
 * UTF-8 XML, read with DOM; song paths stored through {@link MapShortNames#shorten}, {@code \} accepted on read.
 * <pre>{@code
 * <playlistproject version="1">
 *   <device>UTRACK24</device>                   Constants.DEVICE_TYPE name
 *   <name>Set A</name>
 *   <type>PLAYLIST</type>                       PROJECT_TYPE name
 *   <songs>
 *     <song start_mode="WAIT_FOR_BUTTON_PRESS" delay="0">{$ProjectLib}/uTrack24/Multitrack Songs/X.songprj</song>
 *   </songs>
 * </playlistproject>
 * }</pre>
 *
 * <h2>PLAY file</h2>
 * Written by {@link #getPlayBytes} and {@link #saveAsPlay} (the same bytes): UTF-8 without BOM, lines ended by
 * {@code \n} (the last line too), fields separated by one TAB:
 * <pre>
 * line 1:     uToolPlay	1                       (magic "uToolPlay", format version 1)
 * line 2:     &lt;playlist name&gt;
 * line 3..:   &lt;song name&gt;	&lt;media path&gt;	&lt;duration&gt;	&lt;start mode&gt;	&lt;delay&gt;
 * </pre>
 * one song line per entry, in playlist order. Media path: relative to the device root with {@code /}
 * ({@code MultiTrack/X}, {@code Recording/X}, {@code Music/X.wav}), empty for LP-16. Duration: seconds with exactly
 * three decimals and {@code .} ({@code 183.500}). Start mode: the {@link START_MODE} name. Delay: whole seconds,
 * 0 except for WAIT_PERIOD. No field may hold a TAB, CR or LF (getPlayBytes refuses such a name).
 */
public class uToolPlaylist {
    private static final Logger LOG = Logger.getLogger(uToolPlaylist.class.getName());
    static final String ROOT = "playlistproject";
    /** The first line of a PLAY file. */
    public static final String PLAY_MAGIC = "uToolPlay\t1";

    /** How an entry starts after the previous one. */
    public enum START_MODE {
        WAIT_FOR_BUTTON_PRESS, NO_WAIT, WAIT_PERIOD
    }

    /** Which songs a playlist holds (its library folder). */
    public enum PROJECT_TYPE {
        PLAYLIST, MULTITRACK_PLAYLIST, STEREO_PLAYLIST
    }

    /** Loads a song project referenced by a playlist. */
    @FunctionalInterface
    public interface SongLoader {
        uToolSongProject load(String songFile, String projectLibRoot)
                throws IOException, SAXException, ParserConfigurationException;
    }

    /** One playlist entry. */
    public static class uToolPlaylistSong {
        public uToolSongProject project;
        public START_MODE startMode = START_MODE.WAIT_FOR_BUTTON_PRESS;
        /** Seconds; 0 except for WAIT_PERIOD. */
        public int startModeDelay;

        public uToolPlaylistSong() {
        }
    }

    /** One song as exported, for the PLAY file. */
    public record PlayExportSong(String songName, String mediaPath, double durationSeconds) {
    }

    private Constants.DEVICE_TYPE deviceType = Constants.DEVICE_TYPE.NONE;
    private String fileName;
    private final String projectLibRoot;
    private String playlistName;
    private PROJECT_TYPE projectType;
    private final List<uToolPlaylistSong> songs = new ArrayList<>();

    /** Parses {@code file}, loading each song's metadata; a failure is logged and leaves the name or type null. */
    public uToolPlaylist(String file, String projectLibRoot) {
        this.fileName = uToolSongProject.absolute(file);
        this.projectLibRoot = projectLibRoot;
        try {
            read(uToolSongProject::loadMetadata);
        } catch (InterruptedIOException interrupted) {
            Thread.currentThread().interrupt();
            LOG.log(Level.FINE, "Playlist load interrupted: " + file, interrupted);
        }
    }

    /**
     * Parses {@code file}, loading songs through {@code loader}; a parse failure is logged and leaves the name or
     * type null. A song the loader cannot supply is kept as an empty project bound to its stored path (named after
     * the file) and logged; an interruption of the loader is rethrown.
     */
    public uToolPlaylist(String file, String projectLibRoot, SongLoader loader) throws IOException {
        this.fileName = uToolSongProject.absolute(file);
        this.projectLibRoot = projectLibRoot;
        read(loader);
    }

    /** A new, empty playlist bound to {@code file}, named after it; does no I/O. */
    public uToolPlaylist(Constants.DEVICE_TYPE deviceType, String file, String projectLibRoot) {
        this.deviceType = deviceType == null ? Constants.DEVICE_TYPE.NONE : deviceType;
        this.fileName = uToolSongProject.absolute(file);
        this.projectLibRoot = projectLibRoot;
        this.playlistName = Path.of(file).getFileName().toString().replaceFirst("(?i)\\.playlistprj$", "");
        this.projectType = PROJECT_TYPE.PLAYLIST;
    }

    private void read(SongLoader loader) throws InterruptedIOException {
        Element root;
        try {
            Document document = uToolSongProject.parse(Files.readAllBytes(Path.of(fileName)));
            root = document.getDocumentElement();
            if (!ROOT.equals(root.getTagName())) throw new IOException("Not a playlist project");
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (Exception exception) {
            LOG.log(Level.WARNING, "Could not parse playlist " + fileName, exception);
            return;
        }
        MapShortNames names = MapShortNames.getInstance();
        var entries = new ArrayList<uToolPlaylistSong>();
        try {
            String device = uToolSongProject.text(root, "device");
            if (device != null && !device.isBlank()) deviceType = Constants.DEVICE_TYPE.valueOf(device.strip());
            for (Element element : uToolSongProject.children(root, "songs", "song")) {
                var entry = new uToolPlaylistSong();
                entry.startMode = START_MODE.valueOf(element.getAttribute("start_mode").strip());
                entry.startModeDelay = uToolSongProject.integer(element.getAttribute("delay"), 0);
                String path = names.expand(element.getTextContent().strip());
                try {
                    entry.project = loader.load(path, projectLibRoot);
                } catch (InterruptedIOException interrupted) {
                    throw interrupted;
                } catch (Exception exception) {
                    LOG.log(Level.WARNING, "Could not load playlist song " + path, exception);
                    entry.project = new uToolSongProject(Constants.DEVICE_TYPE.NONE, path, projectLibRoot);
                    entry.project.setSongName(Path.of(path).getFileName().toString()
                            .replaceFirst("(?i)\\.songprj$", ""));
                }
                entries.add(entry);
            }
            String type = uToolSongProject.text(root, "type");
            projectType = type == null ? null : PROJECT_TYPE.valueOf(type.strip());
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (RuntimeException exception) {
            LOG.log(Level.WARNING, "Could not parse playlist " + fileName, exception);
            return;
        }
        songs.addAll(entries);
        playlistName = uToolSongProject.text(root, "name");
    }

    /** Writes the playlist to its file; false (logged) on failure. */
    public boolean save() throws IOException {
        try {
            MapShortNames names = MapShortNames.getInstance();
            Document document = uToolSongProject.newDocument();
            Element root = document.createElement(ROOT);
            root.setAttribute("version", "1");
            document.appendChild(root);
            uToolSongProject.add(root, "device", deviceType.name());
            uToolSongProject.add(root, "name", playlistName == null ? "" : playlistName);
            uToolSongProject.add(root, "type", (projectType == null ? PROJECT_TYPE.PLAYLIST : projectType).name());
            Element list = uToolSongProject.add(root, "songs", null);
            for (var song : songs) {
                Element element = uToolSongProject.add(list, "song", names.shorten(song.project.getFileName()));
                element.setAttribute("start_mode", song.startMode.name());
                element.setAttribute("delay", Integer.toString(song.startModeDelay));
            }
            byte[] bytes = uToolSongProject.serialize(document);
            uToolSongProject.writeAtomic(Path.of(fileName), bytes);
            return true;
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (IOException | RuntimeException exception) {
            LOG.log(Level.WARNING, "Could not save playlist " + fileName, exception);
            return false;
        }
    }

    /**
     * The PLAY file for {@code exported} (one per entry of {@link #getSongs()}, same order; start modes and delays
     * come from the entries). Layout in the class comment.
     */
    public byte[] getPlayBytes(List<PlayExportSong> exported) throws IOException {
        if (exported.size() != songs.size()) {
            throw new IOException("The exported songs do not match the playlist entries.");
        }
        var text = new StringBuilder(PLAY_MAGIC).append('\n');
        text.append(field(playlistName == null ? "" : playlistName)).append('\n');
        for (int i = 0; i < exported.size(); i++) {
            PlayExportSong song = exported.get(i);
            uToolPlaylistSong entry = songs.get(i);
            START_MODE mode = entry.startMode == null ? START_MODE.WAIT_FOR_BUTTON_PRESS : entry.startMode;
            text.append(field(song.songName())).append('\t')
                    .append(field(song.mediaPath())).append('\t')
                    .append(String.format(Locale.ROOT, "%.3f", song.durationSeconds())).append('\t')
                    .append(mode.name()).append('\t')
                    .append(mode == START_MODE.WAIT_PERIOD ? entry.startModeDelay : 0).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String field(String value) throws IOException {
        String text = value == null ? "" : value;
        if (text.indexOf('\t') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
            throw new IOException("A PLAY field cannot hold tabs or line breaks: " + text.strip());
        }
        return text;
    }

    /** Writes {@link #getPlayBytes} to {@code destination} (through a temporary file beside it). */
    public void saveAsPlay(Path destination, List<PlayExportSong> exported) throws IOException {
        uToolSongProject.writeAtomic(destination, getPlayBytes(exported));
    }

    /** {@code <playlist name>.play}. */
    public String getTargetPlayFileName() throws IOException {
        if (playlistName == null || playlistName.isBlank()) throw new IOException("The playlist has no name.");
        return playlistName + ".play";
    }

    /** The sum of the entries' finite song durations plus their timers. */
    public double getTotalDurationInSeconds() {
        double total = 0;
        for (var song : songs) {
            if (song.project != null && Double.isFinite(song.project.getDurationSeconds())) {
                total += song.project.getDurationSeconds();
            }
            // Timers (WAIT_PERIOD delays) count; the other start modes carry no delay.
            if (song.startMode == START_MODE.WAIT_PERIOD) {
                total += song.startModeDelay;
            }
        }
        return total;
    }

    /** Points the playlist at {@code <directory>/<playlist name>.playlistprj}. */
    public void setFullFileName(String directory) {
        fileName = uToolSongProject.absolute(Path.of(directory, playlistName + ".playlistprj").toString());
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public PROJECT_TYPE getProjectType() {
        return projectType;
    }

    public void setProjectType(PROJECT_TYPE projectType) {
        this.projectType = projectType;
    }

    public Constants.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Constants.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType == null ? Constants.DEVICE_TYPE.NONE : deviceType;
    }

    /** The live, mutable entry list. */
    public List<uToolPlaylistSong> getSongs() {
        return songs;
    }
}
