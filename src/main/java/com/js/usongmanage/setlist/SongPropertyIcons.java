/*
 * Builds a per-song summary of enabled checkbox properties as small icon labels. `load` reads the
 * library's checkbox fields that have icons and turns each icon into a 30-pixel thumbnail. It then
 * gathers song paths from the tree plus the extra list, reads each song's values and keeps the
 * enabled cues under the song's absolute, normalized path. `graphic` and `wrappingGraphic` look
 * paths up with the same normalization and build labels, converting each cue's image to a JavaFX
 * image once and caching it in `images`. A failure reading the field definitions yields an empty
 * instance, while a failure on one song only skips that song.
 */
package com.js.usongmanage.setlist;

import com.js.usongmanage.library.LibraryNode;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/** Summarizes checkbox song properties as icons for library songs. */
public final class SongPropertyIcons {
    /**
     * Holds the tooltip name and thumbnail shared by every song with that property enabled.
     */
    private record Cue(String name, BufferedImage image) {}

    private final Map<Path, List<Cue>> songs;
    private final Map<Cue, Image> images = new LinkedHashMap<>();

    private SongPropertyIcons(Map<Path, List<Cue>> songs) { this.songs = songs; }

    public static SongPropertyIcons empty() { return new SongPropertyIcons(Map.of()); }

    public static SongPropertyIcons load(Path root, LibraryNode tree, List<Path> extraSongs) {
        var library = new SetlistLibrary(root);
        var cues = new LinkedHashMap<String, Cue>();
        try {
            for (var field : library.fields()) {
                // Only checkbox fields with a non-blank icon produce a cue.
                if (field.type() != SetlistLibrary.Type.Checkbox || field.icon().isBlank())
                    continue;
                try {
                    var image = SetlistIcons.image(library, field.icon());
                    if (image != null)
                        cues.put(field.id(), new Cue(field.name(), thumbnail(image)));
                } catch (IOException ignored) {}
            }
        } catch (IOException | IllegalArgumentException ex) { return empty(); }
        // With no cues, no song can have icons, so the song scan is skipped.
        if (cues.isEmpty()) return empty();

        // The insertion-ordered set drops paths listed both in the tree and in `extraSongs`, and
        // keeps the cues in first-seen order.
        var paths = new LinkedHashSet<Path>();
        collectSongs(tree, paths);
        paths.addAll(extraSongs);
        var songs = new LinkedHashMap<Path, List<Cue>>();
        for (var path : paths) {
            // On interruption the scan stops and returns the songs processed so far.
            if (Thread.currentThread().isInterrupted())
                break;
            if (path == null)
                continue;
            try {
            var values = library.values(path);
            var enabled = new ArrayList<Cue>();
            cues.forEach((id, cue) -> {
                if (Boolean.parseBoolean(values.getProperty(id)))
                    enabled.add(cue);
            });
            // Songs with no enabled cue are not stored, so `fillGraphic` returns null for them.
            if (!enabled.isEmpty())
                songs.put(path.toAbsolutePath().normalize(), enabled);
            } catch (IOException | IllegalArgumentException ignored) {}
        }
        return new SongPropertyIcons(songs);
    }

    private static BufferedImage thumbnail(BufferedImage source) {
        // Scales the longer side to 30 pixels. For example, 120x60 gives scale 0.25 and a 30x15
        // result. `max(1, …)` keeps a thin side from rounding to 0: 300x4 gives 0.4, which becomes
        // 1.
        double scale = 30d / Math.max(source.getWidth(), source.getHeight());
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally { graphics.dispose(); }
        return image;
    }

    /**
     * Walks the tree depth-first and adds the path of every SONG node. A null node ends that
     * branch.
     */
    private static void collectSongs(LibraryNode node, Set<Path> paths) {
        if (node == null)
            return;
        if (node.kind() == LibraryNode.Kind.SONG)
            paths.add(node.path());
        node.children().forEach(child -> collectSongs(child, paths));
    }

    /**
     * Lays icons in a single row. Returns null when the song has no enabled icons.
     */
    public Node graphic(Path path) {
        var icons = new HBox(4);
        icons.setAlignment(Pos.CENTER_LEFT);
        return fillGraphic(path, icons);
    }

    /** Icons wrap within a fixed maximum width. */
    public Node wrappingGraphic(Path path) {
        // A 112-pixel wrap length with icons shown at 15 pixels and 4-pixel gaps fits about five
        // icons per line.
        var icons = new FlowPane(4, 4);
        icons.setAlignment(Pos.CENTER_LEFT);
        icons.setPrefWrapLength(112d);
        icons.setMaxWidth(112d);
        return fillGraphic(path, icons);
    }

    private Node fillGraphic(Path path, Pane icons) {
        // The path is normalized the same way as the keys stored by `load`, so relative or
        // unnormalized paths still match.
        var cues = path == null ? null : songs.get(path.toAbsolutePath().normalize());
        if (cues == null)
            return null;
        for (var cue : cues) {
            // Each cue's JavaFX image is created on first use and reused across every song that
            // shows it.
            var icon = new ImageView(images.computeIfAbsent(cue, key -> SetlistDialog.fxImage(key.image())));
            icon.setFitWidth(15);
            icon.setFitHeight(15);
            icon.setPreserveRatio(true);
            var label = new Label("", icon);
            label.getStyleClass().add("song-property-icon");
            label.setTooltip(new Tooltip(cue.name()));
            label.setAccessibleText(cue.name());
            icons.getChildren().add(label);
        }
        return icons;
    }
}
