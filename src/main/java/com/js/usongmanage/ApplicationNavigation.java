/*
 * Builds a top bar with one toggle button per Page plus an application menu, and shows the
 * selected page in the centre of a BorderPane. Pages are made by the factory on their first visit
 * and cached, then reused until invalidate or close drops them. Any busy cached page blocks
 * switching and quitting: canLeave moves the view back to that page and sets the message. Callers
 * observe the active page and the message through read-only properties. After every attempt the
 * toggle selection is synced to the active page, whether the attempt succeeded or not.
 */
package com.js.usongmanage;

import java.util.EnumMap;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

/**
 * Owns the horizontal page navigation container.
 */
public final class ApplicationNavigation {

    /**
     * Owner for error alerts; no alert is shown while it is not showing.
     */
    private final Stage stage;
    private final Function<Page, WorkspacePage> factory;
    private final Runnable about;
    private final BorderPane root = new BorderPane();
    /**
     * A page is added only after its view is set and onShown succeeds, so every cached page has
     * been shown at least once.
     */
    private final EnumMap<Page, WorkspacePage> pages = new EnumMap<>(Page.class);
    /**
     * Filled by bar() in the constructor, one button per Page.
     */
    private final EnumMap<Page, ToggleButton> buttons = new EnumMap<>(Page.class);
    /**
     * Null until the first successful show.
     */
    private final ReadOnlyObjectWrapper<Page> active = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyStringWrapper message = new ReadOnlyStringWrapper("");

    public ApplicationNavigation(Stage stage, Function<Page, WorkspacePage> factory, Runnable about) {
        this.stage = stage;
        this.factory = factory;
        this.about = about;
        // bar() fills buttons here, before any show call can use them.
        this.root.setTop(bar());
    }

    public BorderPane view() {
        return root;
    }

    public ReadOnlyObjectProperty<Page> activePageProperty() {
        return active.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty messageProperty() {
        return message.getReadOnlyProperty();
    }

    /**
     * Returns whether the requested page became visible.
     */
    public boolean show(Page destination) {
        // Clicking the selected toggle in a ToggleGroup can deselect it, so the current page's
        // button is selected again.
        if (active.get() == destination) {
            buttons.get(destination).setSelected(true);
            return true;
        }
        // canLeave has already switched the view to the busy page, so only the toggles need
        // syncing.
        if (!canLeave()) {
            restoreSelection();
            return false;
        }
        // Kept so the old view can be put back if opening fails.
        var previousView = root.getCenter();
        WorkspacePage page = null;
        try {
            page = pages.get(destination);
            if (page == null) {
                page = factory.apply(destination);
            }
            root.setCenter(page.view());
            page.onShown();
        } catch (RuntimeException | LinkageError failure) {
            root.setCenter(previousView);
            if (page != null) {
                pages.remove(destination);
                try {
                    page.close();
                } catch (RuntimeException | LinkageError cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
            }
            reportOpenFailure(destination, failure);
            restoreSelection();
            return false;
        }
        // Cached only after onShown succeeds.
        pages.put(destination, page);
        active.set(destination);
        restoreSelection();
        message.set("");
        return true;
    }

    private void reportOpenFailure(Page destination, Throwable failure) {
        var summary = "Could not open " + destination.label;
        // The message is set and logged even with no visible window. When the exception has no
        // message the alert shows its simple class name, for example "NullPointerException".
        var detail = failure.getMessage();
        message.set(summary);
        System.getLogger(ApplicationNavigation.class.getName())
            .log(System.Logger.Level.ERROR, summary, failure);
        if (!stage.isShowing()) {
            return;
        }
        var alert = new Alert(Alert.AlertType.ERROR,
            detail == null || detail.isBlank() ? failure.getClass().getSimpleName() : detail);
        alert.initOwner(stage);
        alert.setTitle("uSongManage");
        alert.setHeaderText(summary);
        alert.getDialogPane().getStylesheets().setAll(stage.getScene().getStylesheets());
        // show() does not block, so navigation returns at once.
        alert.show();
    }

    /**
     * Closes and drops the given loaded pages unless they are busy.
     */
    public void invalidate(Page... destinations) {
        // Busy pages are kept so their work can finish; a dropped page is rebuilt by the factory
        // on its next show.
        for (var destination : destinations) {
            var page = pages.get(destination);
            if (page != null && !page.isBusy()) {
                pages.remove(destination);
                page.close();
            }
        }
    }

    public boolean canLeave() {
        // EnumMap iterates in Page order, so the first busy page in declaration order becomes
        // active and visible. An empty busy message gives the default, for example "Export is
        // busy. Wait for completion or use Cancel on this page."
        for (var entry : pages.entrySet()) {
            if (entry.getValue().isBusy()) {
                root.setCenter(entry.getValue().view());
                active.set(entry.getKey());
                var busyMessage = entry.getValue().busyNavigationMessage();
                message.set(busyMessage.isEmpty()
                    ? entry.getKey().label + " is busy. Wait for completion or use Cancel on this page."
                    : busyMessage);
                return false;
            }
        }
        return true;
    }

    public void close() {
        // Closes every cached page without checking whether it is busy.
        pages.values().forEach(WorkspacePage::close);
        pages.clear();
    }

    /**
     * Returns whether no loaded page is busy and every loaded page agrees to close.
     */
    public boolean canQuit() {
        if (!canLeave()) {
            return false;
        }
        // Stops at the first page that refuses, so later pages are not asked.
        for (var page : pages.values()) {
            if (!page.confirmClose()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exits the application if every page allows it; otherwise keeps the current selection.
     */
    public void quitCurrent() {
        if (canQuit()) {
            Platform.exit();
        } else {
            restoreSelection();
        }
    }

    private void restoreSelection() {
        // Selects only the active page's button; while no page is active, every button is
        // deselected.
        buttons.forEach((page, button) -> button.setSelected(page == active.get()));
    }

    private Node bar() {
        var destinations = new FlowPane(8, 6);
        destinations.getStyleClass().add("primary-destinations");
        var pageGroup = new ToggleGroup();
        for (var page : Page.values()) {
            var button = new ToggleButton(page.label, icon(page.path));
            button.setToggleGroup(pageGroup);
            button.getStyleClass().add("navigation-button");
            button.setAccessibleText(page.label);
            // Clicks go through show, which handles busy pages and open failures.
            button.setOnAction(event -> show(page));
            buttons.put(page, button);
            destinations.getChildren().add(button);
        }
        var showAbout = new MenuItem("About uSongManage");
        showAbout.setOnAction(event -> about.run());
        var quit = new MenuItem("Quit uSongManage");
        quit.setOnAction(event -> quitCurrent());
        var application = new MenuButton("uSongManage", AppIcons.logo(24),
            showAbout, new SeparatorMenuItem(), quit);
        application.getStyleClass().add("application-menu");

        var row = new HBox(16, destinations, application);
        HBox.setHgrow(destinations, Priority.ALWAYS);
        destinations.setMaxWidth(Double.MAX_VALUE);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("primary-navigation");
        return row;
    }

    /**
     * Fixed 24×24 box; it is mouse-transparent so clicks reach the enclosing button.
     */
    private static Node icon(String content) {
        var drawing = new SVGPath();
        drawing.setContent(content);
        drawing.getStyleClass().add("navigation-icon-path");
        var box = new StackPane(drawing);
        box.setMinSize(24, 24);
        box.setPrefSize(24, 24);
        box.setMaxSize(24, 24);
        box.setMouseTransparent(true);
        return box;
    }

    /**
     * Declaration order sets the button order and the order canLeave scans; path is SVG path data
     * for each button's icon.
     */
    public enum Page {
        LIBRARY("Library",
            "M3 3 H8 V8 H3 Z M12 3 H17 V8 H12 Z M3 12 H8 V17 H3 Z M12 12 H17 V17 H12 Z"),
        EXPORT("Export",
            "M3 12 V17 H17 V12 M10 13 V2 M6 6 L10 2 L14 6"),
        IMPORT("Import",
            "M3 12 V17 H17 V12 M10 2 V13 M6 9 L10 13 L14 9"),
        EDIT_TARGET("Edit Target",
            "M2 3 H15 V8 M2 3 V17 H9 M2 9 H9 M12 12 L17 7 L20 10 L15 15 L11 16 Z"),
        SYNC("Library Sync",
            "M3 6 H16 M12 2 L16 6 L12 10 M17 14 H4 M8 10 L4 14 L8 18"),
        SETTINGS("Settings",
            "M3 5 H17 M3 10 H17 M3 15 H17 M7 2 V8 M13 7 V13 M8 12 V18");

        final String label;
        final String path;

        Page(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }
}
