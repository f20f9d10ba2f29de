// Stands for the maker's base library (com.js.base), which cannot be had: only what the program calls.
package com.js.base.utool.project;

import com.js.base.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Compares a song project with its song folder on a target ({@link uToolSongExporter} describes the folder).
 * <ul>
 * <li>no folder: {@link Action#CREATE};</li>
 * <li>the WAV files (names and sizes), the MIDI copy, or the SET file's media part (everything but
 * {@code <song_name>}, {@code <sync_device>}, {@code <mix>}, {@code <markers>}; it records the sources' sizes and
 * modification times) differ, or the SET file is missing or unreadable: {@link Action#FULL_EXPORT};</li>
 * <li>only the SET file differs otherwise: {@link Action#UPDATE_SETTINGS};</li>
 * <li>else {@link Action#NONE}.</li>
 * </ul>
 */
public final class uToolSongExportCheck {
    private uToolSongExportCheck() {
    }

    public enum Status {
        CHECKED, NOT_CHECKED, CANNOT_EXPORT
    }

    public enum Action {
        NONE, CREATE, UPDATE_SETTINGS, FULL_EXPORT
    }

    public record Detail(String message) {
    }

    /** The outcome; {@code source} is null when the song cannot be exported, {@code songDirectory} when there is no root. */
    public record Result(Status status, Action action, uToolSongExporter.SourceInfo source, Path songDirectory,
                         List<Detail> details) {
    }

    /**
     * Checks {@code project} (its device set) against the target at {@code targetRoot}; with a null root only the
     * source figures are worked out ({@link Status#NOT_CHECKED}).
     */
    public static Result check(uToolSongProject project, Path targetRoot) throws IOException {
        uToolSongExporter.Layout layout = uToolSongExporter.layout(project);
        if (!layout.problems().isEmpty()) {
            return new Result(Status.CANNOT_EXPORT, Action.NONE, null, null,
                    layout.problems().stream().map(Detail::new).toList());
        }
        var info = layout.info();
        if (targetRoot == null) {
            return new Result(Status.NOT_CHECKED, Action.CREATE, info, null, List.of(new Detail("No target to compare.")));
        }
        Path directory = songDirectory(project, targetRoot);
        if (!Files.isDirectory(targetRoot)) {
            return new Result(Status.NOT_CHECKED, Action.CREATE, info, directory,
                    List.of(new Detail("The target is not available.")));
        }
        var details = new ArrayList<Detail>();
        Action action = compare(project, info, directory, details);
        return new Result(Status.CHECKED, action, info, directory, List.copyOf(details));
    }

    /** {@code <root>/MultiTrack/<song>}, LP-16 {@code <root>/Recording/<song>}. */
    static Path songDirectory(uToolSongProject project, Path root) {
        String section = project.getDeviceType() == Constants.DEVICE_TYPE.LP16 ? "Recording" : "MultiTrack";
        return root.resolve(section).resolve(project.getSongName());
    }

    private static Action compare(uToolSongProject project, uToolSongExporter.SourceInfo info, Path directory,
                                  List<Detail> details) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            details.add(new Detail("The song is not on the target."));
            return Action.CREATE;
        }
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            details.add(new Detail("The song folder on the target is not a folder."));
            return Action.FULL_EXPORT;
        }
        var expected = new HashSet<String>();
        for (int i = 0; i < info.waveNames().size(); i++) {
            String name = info.waveNames().get(i);
            expected.add(name.toLowerCase(Locale.ROOT));
            Path wave = directory.resolve(name);
            if (!Files.isRegularFile(wave, LinkOption.NOFOLLOW_LINKS) || Files.size(wave) != info.bytesInWave(i)) {
                details.add(new Detail("Audio differs: " + name));
                return Action.FULL_EXPORT;
            }
        }
        try (Stream<Path> files = Files.list(directory)) {
            var extra = files.map(file -> file.getFileName().toString())
                    .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".wav")
                            && !expected.contains(name.toLowerCase(Locale.ROOT)))
                    .findFirst();
            if (extra.isPresent()) {
                details.add(new Detail("The target holds other audio: " + extra.get()));
                return Action.FULL_EXPORT;
            }
        }
        var midi = project.getMidiFile();
        if (midi != null) {
            Path copy = directory.resolve(info.setData().midiName());
            if (!Files.isRegularFile(copy, LinkOption.NOFOLLOW_LINKS)
                    || Files.mismatch(midi.getFile().toPath(), copy) != -1) {
                details.add(new Detail("MIDI differs."));
                return Action.FULL_EXPORT;
            }
        }
        Path set = directory.resolve(info.settingsName());
        byte[] expectedSet = project.getSetBytes(info.setData());
        byte[] current = readSet(set);
        if (current == null) {
            details.add(new Detail("The settings file is missing."));
            return Action.FULL_EXPORT;
        }
        if (Arrays.equals(expectedSet, current)) {
            details.add(new Detail("The target is up to date."));
            return Action.NONE;
        }
        String currentMedia = media(current);
        if (currentMedia == null || !currentMedia.equals(media(expectedSet))) {
            details.add(new Detail("Audio sources changed."));
            return Action.FULL_EXPORT;
        }
        details.add(new Detail("Settings differ."));
        return Action.UPDATE_SETTINGS;
    }

    private static byte[] readSet(Path set) throws IOException {
        if (!Files.isRegularFile(set, LinkOption.NOFOLLOW_LINKS)) return null;
        try (InputStream input = Files.newInputStream(set, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(1_048_577);
            return bytes.length > 1_048_576 ? null : bytes;
        }
    }

    /** The SET file's media part in a canonical form; null when it cannot be parsed. */
    private static String media(byte[] set) {
        try {
            Document document = uToolSongProject.parse(set);
            Element root = document.getDocumentElement();
            var text = new StringBuilder(root.getTagName());
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element element)) continue;
                switch (element.getTagName()) {
                    case "song_name", "sync_device", "mix", "markers" -> { }
                    default -> canonical(element, text);
                }
            }
            return text.toString();
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static void canonical(Element element, StringBuilder text) {
        text.append('<').append(element.getTagName());
        var attributes = element.getAttributes();
        var names = new ArrayList<String>();
        for (int i = 0; i < attributes.getLength(); i++) names.add(attributes.item(i).getNodeName());
        names.sort(null);
        for (String name : names) text.append(' ').append(name).append("=\"").append(element.getAttribute(name)).append('"');
        text.append('>');
        boolean children = false;
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element child) {
                canonical(child, text);
                children = true;
            }
        }
        if (!children) text.append(element.getTextContent().strip());
        text.append("</").append(element.getTagName()).append('>');
    }
}
