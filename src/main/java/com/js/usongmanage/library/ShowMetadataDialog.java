/*
 * Lists show-catalog entries whose projects are not complete in a JavaFX dialog, split into Songs
 * and Playlists tabs, and shows details for the entry selected in the visible tab. The constructor
 * builds the layout, fills both lists from ShowMetadataCatalog, selects the first item of each and
 * then calls update. Every tab or list selection change calls update again, which reads selected()
 * and rewrites the detail card and both buttons. The edit button opens song properties or a
 * setlist editor for the entry. The full-project button closes the dialog and hands the entry's
 * project string to the supplied callback.
 */
package com.js.usongmanage.library;

import com.js.base.Constants;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.setlist.SetlistDialog;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.sync.ShowMetadataCatalog;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class ShowMetadataDialog extends Dialog<Void> {
    private final ApplicationSettings settings;
    private final ShowMetadataCatalog catalog;
    private final ListView<ShowMetadataCatalog.Entry> songs = list("No songs in the show catalog.");
    private final ListView<ShowMetadataCatalog.Entry> playlists = list("No playlists in the show catalog.");
    private final TabPane tabs;
    private final Label path = new Label();
    private final Label availability = new Label();
    private final ListView<String> entries = new ListView<>();
    private final Button edit = new Button("Song Properties…");
    private final Button full = new Button("Get full project");
    /**
     * Receives entry.project() from the full-project button, and is called only after the dialog
     * has closed.
     */
    private final Consumer<String> getFullProject;

    ShowMetadataDialog(Window owner, ApplicationSettings settings, Consumer<String> getFullProject)
            throws java.io.IOException {
        this.settings = settings;
        this.getFullProject = getFullProject;
        catalog = new ShowMetadataCatalog(settings);
        initOwner(owner);
        setTitle("Metadata-only Projects");
        setResizable(true);
        DialogPane pane = getDialogPane();
        // Copies the owner scene's stylesheets so the dialog uses the same theme; owner must
        // already have a scene, since getScene() is dereferenced here.
        pane.getStylesheets().setAll(owner.getScene().getStylesheets());
        pane.setPrefSize(910, 540);
        pane.getButtonTypes().add(ButtonType.CLOSE);

        Label heading = new Label("Metadata-only Projects");
        heading.getStyleClass().add("workspace-heading");
        Label hint = new Label("Metadata-only entries support song properties and setlist PDFs. "
                + "Audio editing, mixing and USB export require the full project.");
        hint.setWrapText(true); hint.getStyleClass().add("settings-hint");
        tabs = new TabPane(new Tab("Songs", songs), new Tab("Playlists", playlists));
        tabs.getStyleClass().add("themed-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // A tab change alone must refresh the details because selected() reads the tab index, even
        // when neither list selection moves.
        tabs.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> update());
        for (var list : List.of(songs, playlists))
            list.getSelectionModel().selectedItemProperty().addListener((o, a, b) -> update());
        path.setWrapText(true); availability.setWrapText(true);
        entries.setPlaceholder(new Label("Playlist order and start modes appear here."));
        VBox.setVgrow(entries, Priority.ALWAYS);
        VBox detail = DetailLayout.card("Details", path, availability, entries,
                new HBox(8, edit, full));
        HBox.setHgrow(tabs, Priority.ALWAYS); HBox.setHgrow(detail, Priority.ALWAYS);
        tabs.setPrefWidth(390); detail.setPrefWidth(470);
        HBox columns = new HBox(10, tabs, detail); VBox.setVgrow(columns, Priority.ALWAYS);
        VBox content = new VBox(10, heading, hint, columns); content.setPadding(new Insets(14));
        pane.setContent(content);

        edit.setOnAction(event -> open());
        full.setOnAction(event -> {
            ShowMetadataCatalog.Entry entry = selected();
            // Closing first means the dialog is gone before the callback runs; the null check
            // covers a press with no selected entry.
            if (entry != null) { close(); getFullProject.accept(entry.project()); }
        });

        // Only entries with complete() false are shown, and the playlist flag routes each one to
        // exactly one of the two lists.
        for (ShowMetadataCatalog.Entry entry : catalog.entries())
            if (!entry.complete())
                (entry.playlist() ? playlists : songs).getItems().add(entry);
        // With no songs but at least one playlist, the dialog opens on the Playlists tab (index 1)
        // so the user starts on content.
        if (songs.getItems().isEmpty() && !playlists.getItems().isEmpty())
            tabs.getSelectionModel().select(1);
        // Both lists get a selection so that switching tabs shows details at once instead of a
        // disabled, empty card.
        songs.getSelectionModel().selectFirst();
        playlists.getSelectionModel().selectFirst();
        update();
    }

    private static ListView<ShowMetadataCatalog.Entry> list(String empty) {
        var list = new ListView<ShowMetadataCatalog.Entry>();
        list.setPlaceholder(new Label(empty));
        // Cells are reused, so empty or null items must clear both text and tooltip; filled cells
        // add the "Metadata only" suffix and show the project string on hover.
        list.setCellFactory(ignored -> new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(ShowMetadataCatalog.Entry entry, boolean empty) {
                super.updateItem(entry, empty);
                setText(empty || entry == null ? null : entry.name() + " · Metadata only");
                setTooltip(empty || entry == null ? null : new Tooltip(entry.project()));
            }
        });
        return list;
    }

    /**
     * Index 1 is the Playlists tab; any other index, including -1 when no tab is selected, falls
     * back to the Songs list.
     */
    private ShowMetadataCatalog.Entry selected() {
        return tabs.getSelectionModel().getSelectedIndex() == 1
                ? playlists.getSelectionModel().getSelectedItem()
                : songs.getSelectionModel().getSelectedItem();
    }

    /**
     * Rebuilds the whole detail card from the current selection, so it can be called any number of
     * times in any order.
     */
    private void update() {
        ShowMetadataCatalog.Entry entry = selected();
        edit.setDisable(entry == null); full.setDisable(entry == null);
        boolean playlist = entry != null && entry.playlist();
        edit.setText(playlist ? "Open Setlist…" : "Song Properties…");
        entries.setVisible(entry != null);
        // Unmanaged as well as invisible, so the hidden list gives up its layout space instead of
        // leaving a gap.
        entries.setManaged(entries.isVisible());
        entries.setPlaceholder(new Label(playlist ? "No songs in this playlist."
                : "No song properties are available."));
        path.setText(entry == null ? "" : entry.project());
        entries.getItems().clear();
        if (playlist) {
            // Counts songs whose project resolves to a regular file in the project library; for
            // example, three songs with two files present gives "2 of 3 playlist entries have a
            // complete local song project."
            long complete = entry.songs().stream()
                    .filter(song -> java.nio.file.Files.isRegularFile(
                            settings.projectLibrary().resolve(song.project()))).count();
            availability.setText((complete) + " of " + entry.songs().size()
                    + " playlist entries have a complete local song project.");
            for (ShowMetadataCatalog.Song song : entry.songs())
                entries.getItems().add(song.name() + " · " + startMode(song));
        } else {
            // A blank USB path leaves the line empty; otherwise the verified flag chooses between
            // the "Exported" and "Expected" prefix.
            availability.setText(entry == null || entry.usbPath().isBlank() ? ""
                    : ((entry.verifiedUsbPath() ? "Exported USB path · "
                                                : "Expected USB path · ") + entry.usbPath()));
            if (entry != null) try {
                for (var value : com.js.usongmanage.setlist.SetlistLibrary.songValues(
                        settings.projectLibrary(), entry.file()))
                    entries.getItems().add(value.label() + " · " + value.value());
            } catch (java.io.IOException | RuntimeException error) {
                entries.getItems().add("Song properties could not be read · "
                        + error.getMessage());
            }
        }
    }

    /**
     * Turns a stored start-mode name into display text. A delay of 3 gives "Wait 3 s", an empty
     * name waits for Play as in the setlist, and unrecognised names show "Unknown start mode".
     */
    private static String startMode(ShowMetadataCatalog.Song song) {
        return switch (song.startMode()) {
            case "", "WAIT_FOR_BUTTON_PRESS" -> "Wait for Play";
            case "NO_WAIT" -> "Play immediately";
            case "WAIT_PERIOD" -> "Wait " + song.delay() + " s";
            default -> "Unknown start mode";
        };
    }

    private void open() {
        ShowMetadataCatalog.Entry entry = selected();
        if (entry == null) return;
        // Child dialogs are owned by this dialog's window, so they open above it rather than above
        // the main window.
        Window owner = getDialogPane().getScene().getWindow();
        if (!entry.playlist()) {
            // A true result from the properties dialog triggers update so the detail list shows
            // the edited values.
            if (com.js.usongmanage.setlist.SongPropertiesDialog.show(owner,
                    settings.projectLibrary(), entry.file(), entry.name())) update();
            return;
        }
        // Converts each catalog song into a playlist song that SetlistDialog can show, using
        // either the full project or the stored metadata copy.
        List<uToolPlaylist.uToolPlaylistSong> songs = entry.songs().stream().map(song -> {
            var item = new uToolPlaylist.uToolPlaylistSong();
            java.nio.file.Path project = settings.projectLibrary().resolve(song.project());
            // Without a full local project, fall back to the stored metadata copy.
            if (!java.nio.file.Files.isRegularFile(project))
                project = settings.projectLibrary().resolve(".usongmanage/show-metadata")
                        .resolve(song.project() + ".json");
            // The project is opened with device type NONE, with the project library as its base
            // directory.
            item.project = new uToolSongProject(Constants.DEVICE_TYPE.NONE, project.toString(),
                    settings.projectLibrary().toString());
            item.project.setSongName(song.name());
            // An empty name maps to WAIT_FOR_BUTTON_PRESS, matching "Wait for Play" in startMode;
            // any other name must match a START_MODE constant, since valueOf throws for anything
            // else.
            item.startMode = song.startMode().isEmpty()
                    ? uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS
                    : uToolPlaylist.START_MODE.valueOf(song.startMode());
            item.startModeDelay = song.delay();
            return item;
        }).toList();
        // The callback passed is a no-op, so nothing in this dialog is refreshed after the setlist
        // dialog closes.
        SetlistDialog.show(owner, settings.projectLibrary(), entry.file(), entry.name(),
                songs, () -> {});
    }
}
