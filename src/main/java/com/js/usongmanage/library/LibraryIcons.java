/*
 * Builds small vector icons for the library UI from SVG path strings and simple shapes on a 20 by
 * 20 unit grid. Each public factory fills a Group and hands it to frame, which wraps it in a fixed
 * 22 pixel StackPane with the shared library-icon class plus a kind-specific class. Strokes get
 * the icon-line class and filled shapes icon-solid, so colours and widths come from the
 * stylesheet. Every call builds new nodes, because a JavaFX node can have only one parent.
 */
package com.js.usongmanage.library;

import com.js.base.utool.project.uToolPlaylist;

import java.util.Locale;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;

public final class LibraryIcons {
    private LibraryIcons() {}

    /**
     * Chooses the glyph and style class by node kind. CATEGORY and FOLDER fall to the default
     * outline and keep the folder-icon class.
     */
    public static Node entry(LibraryNode.Kind kind) {
        Group contents = new Group();
        String style = "folder-icon";
        switch (kind) {
            case ROOT -> contents.getChildren().add(line("M2 5 H7 L9 7 H18 V17 H2 Z M4 2 H15 V5"));
            case DEVICE -> {
                style = "device-icon";
                contents.getChildren().addAll(line("M2 3 H18 V17 H2 Z M2 10 H18 M6 7 H12 M6 14 H12"),
                        dot(new Circle(15, 7, 0.9)), dot(new Circle(15, 14, 0.9)));
            }
            case SONG -> {
                style = "song-icon";
                contents.getChildren().addAll(line("M8 14 V5 L16 3 V12 M8 8 L16 6"),
                        dot(new Ellipse(5.7, 14.5, 2.5, 1.8)), dot(new Ellipse(13.7, 12.5, 2.5, 1.8)));
            }
            case PLAYLIST -> {
                style = "playlist-icon";
                contents.getChildren().addAll(line("M5 4 H15 M5 9 H10 M5 14 H8 M15 16 V10 L19 9 V14"),
                        dot(new Circle(1.5, 4, 0.9)), dot(new Circle(1.5, 9, 0.9)), dot(new Circle(1.5, 14, 0.9)),
                        dot(new Ellipse(13.2, 16.5, 2, 1.4)), dot(new Ellipse(17.2, 14.5, 2, 1.4)));
            }
            case ERROR -> {
                style = "error-icon";
                contents.getChildren().addAll(line("M10 2 L19 18 H1 Z M10 7 V12"), dot(new Circle(10, 15, 0.8)));
            }
            default -> contents.getChildren().add(line("M2 4 H8 L10 7 H18 V17 H2 Z"));
        }
        return frame(contents, style);
    }

    /**
     * Plain folder outline with an added cross, under its own style class.
     */
    static Node newFolder() {
        return frame(new Group(line("M2 4 H8 L10 7 H18 V18 H2 Z M10 10 V16 M7 13 H13")), "new-folder-icon");
    }

    public static Node startMode(uToolPlaylist.START_MODE mode) {
        Group contents = new Group();
        // A null mode still returns a framed icon, so callers need no null check.
        if (mode == null) {
            contents.getChildren().add(line("M10 3 V12 M10 16 V17"));
        } else switch (mode) {
            // Both the bars here and the triangle in the next case are filled shapes via dot,
            // unlike the clock, which is stroked.
            case WAIT_FOR_BUTTON_PRESS -> contents.getChildren().add(dot(path("M5 4 H8 V17 H5 Z M12 4 H15 V17 H12 Z")));
            case NO_WAIT -> contents.getChildren().add(dot(path("M5 3 L18 10 L5 17 Z")));
            case WAIT_PERIOD -> contents.getChildren().add(line(
                    "M10 2 A8 8 0 1 0 10 18 A8 8 0 1 0 10 2 M10 5 V10 L13 12"));
        }
        return frame(contents, "start-mode-icon");
    }

    /**
     * Unstyled path, used only for shapes that dot then marks as solid.
     */
    private static SVGPath path(String value) { SVGPath path = new SVGPath(); path.setContent(value); return path; }

    public static Node midi() {
        Group contents = new Group();
        SVGPath socket = line("M7 16 V19 H13 V16 M3 10 A7 7 0 1 1 17 10 A7 7 0 1 1 3 10");
        contents.getChildren().add(socket);
        // Five pin positions as {x, y} in grid units, each drawn as a small solid circle.
        for (double[] point : new double[][]{{5.8, 11}, {7.2, 7}, {10, 5.6}, {12.8, 7}, {14.2, 11}}) {
            contents.getChildren().add(dot(new Circle(point[0], point[1], 0.8)));
        }
        return frame(contents, "midi-icon");
    }

    /**
     * hidden only swaps the direction of the arrow inside the same panel outline.
     */
    public static Node details(boolean hidden) {
        String arrow = hidden ? "M9 7 L6 10 L9 13" : "M6 7 L9 10 L6 13";
        return frame(new Group(line("M2 4 H18 V16 H2 Z M13 4 V16 " + arrow)), "details-icon");
    }

    private static Node frame(Group contents, String kindStyle) {
        Rectangle box = new Rectangle(0, 0, 20, 20);
        box.setFill(Color.TRANSPARENT);
        box.setStroke(null);
        // Inserting the transparent full-grid box at index 0 makes every Group's bounds cover the
        // whole 20 by 20 grid. Glyphs of different extents therefore sit at the same offset, and
        // the box is drawn beneath them.
        contents.getChildren().add(0, box);
        StackPane icon = new StackPane(contents);
        icon.setMinSize(22, 22);
        icon.setPrefSize(22, 22);
        icon.setMaxSize(22, 22);
        icon.getStyleClass().addAll("library-icon", kindStyle);
        // Clicks pass through the icon to the control that hosts it.
        icon.setMouseTransparent(true);
        return icon;
    }

    /**
     * Stroked outline, styled by the icon-line class.
     */
    private static SVGPath line(String data) {
        SVGPath path = new SVGPath();
        path.setContent(data);
        path.getStyleClass().add("icon-line");
        return path;
    }

    /**
     * Marks a shape as filled through the icon-solid class and returns the same shape.
     */
    private static Node dot(Shape shape) {
        shape.getStyleClass().add("icon-solid");
        return shape;
    }

    /**
     * redo uses the horizontally mirrored arrow of undo.
     */
    public static Node history(boolean redo) {
        return frame(new Group(line(redo ? "M14 3 L18 7 L14 11 M18 7 H9 A6 6 0 0 0 9 19"
                : "M6 3 L2 7 L6 11 M2 7 H11 A6 6 0 0 1 11 19")), "history-icon");
    }

    public static Node refresh() {
        return frame(new Group(line("M17 7 A7 7 0 1 0 17 13 M17 2 V7 H12")), "refresh-icon");
    }
    /**
     * Matches keywords in the label lower-cased with Locale.ROOT, and the first test that matches
     * wins. So "Add folder" gets the folder glyph before the "add" test is reached, and "Copy
     * text" gets the copy glyph before the text test. Labels matching nothing get the last path.
     */
    public static Node action(String label) {
        String normalized = label.toLowerCase(Locale.ROOT);
        String data = normalized.contains("linked") ? "M8 5 L10 3 A4 4 0 0 1 16 9 L12 13 M12 15 L10 17 A4 4 0 0 1 4 11 L8 7 M7 13 L13 7"
                : normalized.equals("move up") ? "M10 17 V3 M4 9 L10 3 L16 9"
                : normalized.equals("move down") ? "M10 3 V17 M4 11 L10 17 L16 11"
                : normalized.equals("info") ? "M18 10 A8 8 0 1 1 2 10 A8 8 0 1 1 18 10 M10 9 V14 M10 6 V6.2"
                : normalized.startsWith("search") ? "M13 8 A5 5 0 1 1 3 8 A5 5 0 1 1 13 8 M12 12 L17 17"
                : normalized.startsWith("print") ? "M5 7 V2 H15 V7 M5 15 H2 V7 H18 V15 H15 M5 12 H15 V19 H5 Z M15 10 H16"
                : normalized.equals("play") ? "M5 3 L17 10 L5 17 Z"
                : normalized.equals("stop") ? "M4 4 H16 V16 H4 Z"
                : normalized.contains("import") || normalized.contains("export") ? "M3 3 V17 H17 M10 2 V12 M6 8 L10 12 L14 8"
                : normalized.contains("cancel") ? "M4 4 L16 16 M16 4 L4 16"
                : normalized.contains("folder") || normalized.contains("destination") ? "M2 4 H8 L10 7 H18 V17 H2 Z"
                : normalized.startsWith("close") ? "M4 4 L16 16 M16 4 L4 16"
                : normalized.startsWith("save") ? "M3 2 H15 L18 5 V18 H3 Z M6 2 V8 H14 V2 M6 18 V12 H15 V18"
                : normalized.contains("unlink") ? "M8 5 L10 3 A4 4 0 0 1 16 9 L14 11 M12 15 L10 17 A4 4 0 0 1 4 11 L6 9 M3 3 L17 17"
                : normalized.contains("assign") ? "M2 10 H18 M12 4 L18 10 L12 16"
                : normalized.contains("remove") || normalized.contains("delete") ? "M4 6 H16 M8 3 H12 M6 6 L7 18 H13 L14 6 M9 9 V15 M11 9 V15"
                : normalized.contains("duplicate") || normalized.contains("copy") ? "M7 7 H18 V18 H7 Z M3 13 V3 H13"
                : normalized.contains("mixer") ? "M5 2 V18 M10 2 V18 M15 2 V18 M2 7 H8 M7 13 H13 M12 6 H18"
                : normalized.contains("text") || normalized.contains("description") || normalized.equals("setlists") ? "M4 2 H12 L17 7 V18 H4 Z M12 2 V7 H17 M7 10 H14 M7 14 H14"
                : normalized.contains("new") || normalized.contains("add") ? "M10 3 V17 M3 10 H17"
                : normalized.contains("relocate") ? "M2 5 H8 L10 7 H18 V18 H2 Z M6 12 H14 M11 9 L14 12 L11 15"
                : normalized.contains("timing") || normalized.contains("correct") ? "M10 2 A8 8 0 1 0 10 18 A8 8 0 1 0 10 2 M10 5 V10 L14 12"
                : "M4 13 L14 3 L18 7 L8 17 L3 18 Z M12 5 L16 9";
        return frame(new Group(line(data)), "action-icon");
    }

    /**
     * enlarge picks corner arrows pointing outward or inward under one style class.
     */
    public static Node panelSize(boolean enlarge) {
        String data = enlarge
                ? "M4 4 L8 8 M5 8 H8 V5 M16 4 L12 8 M12 5 V8 H15 M4 16 L8 12 M5 12 H8 V15 M16 16 L12 12 M12 15 V12 H15"
                : "M8 4 H4 V8 M4 4 L8 8 M12 4 H16 V8 M16 4 L12 8 M4 12 V16 H8 M4 16 L8 12 M12 16 H16 V12 M16 16 L12 12";
        return frame(new Group(line(data)), "panel-size-icon");
    }
}
