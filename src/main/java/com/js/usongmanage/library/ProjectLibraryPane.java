/*
 * Builds the Project Library page: a tree table of library nodes with name, property-icon, MIDI,
 * audio and duration columns, a toolbar whose buttons follow the selected node, and a details pane
 * that is rebuilt on each selection change. A library scan runs on the single-threaded `loader`
 * executor and is turned into TreeItems, while an identity map (`rowInfo`) supplies the metadata
 * columns for each node instance. Selection details, source timing and missing-audio checks run on
 * the separate `detailLoader`; a new selection cancels them, and a result is dropped when its task
 * is no longer the current one. Changes to project files go through runProjectAction, which marks
 * the page busy, records undoable changes and then rescans with a path to reselect. Most result
 * handlers also check `closed` or compare the tree root, and close() cancels pending work and
 * shuts down both executors.
 */
package com.js.usongmanage.library;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.WorkspacePage;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.DetailsSplitPane;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.export.ExportPlanService;
import com.js.usongmanage.midi.MidiDialogs;
import com.js.usongmanage.mixer.MixerWindow;
import com.js.usongmanage.playlist.PlaylistClipboard;
import com.js.usongmanage.playlist.PlaylistEditorService;
import com.js.usongmanage.playlist.PlaylistEditorWindow;
import com.js.usongmanage.setlist.BatchSongPropertiesDialog;
import com.js.usongmanage.setlist.SetlistDialog;
import com.js.usongmanage.setlist.SetlistLibrary;
import com.js.usongmanage.setlist.SongPropertiesDialog;
import com.js.usongmanage.setlist.SongPropertyIcons;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SettingsService;
import com.js.usongmanage.song.SongEditorService;
import com.js.usongmanage.song.SongEditorWindow;
import com.js.usongmanage.song.StereoSongService;
import com.js.usongmanage.sync.ShowMetadataCatalog;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.skin.ScrollPaneSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Project Library page: a tree of devices, categories, folders, songs and playlists with a details pane,
 * project actions and background loading.
 */
public final class ProjectLibraryPane extends BorderPane implements WorkspacePage {

    /**
     * Read with getCurrent() to take a settings snapshot before background work starts; several
     * result handlers compare that snapshot with equals against the current value and discard
     * results when the settings have changed.
     */
    private final SettingsService settings;
    /**
     * The root is hidden, so the first visible rows are the root's children. While a search is
     * active the root is a filtered copy, and the full hierarchy is kept in unfilteredRoot.
     */
    private final TreeTableView<LibraryNode> tree = new TreeTableView<>();
    /**
     * Visibility flag of the Icons column. It is also passed to playlist editor windows, and a
     * listener in the constructor redraws the cells and the playlist details whenever it changes.
     */
    private final BooleanProperty showSongIcons = DetailLayout.columnVisibility(ProjectLibraryPane.class,
            "library-column-icons");
    private final MenuButton columnMenu = new MenuButton("Columns");
    /** True while the library holds metadata-only projects, which shows their button. */
    private final BooleanProperty metadataOnly = new javafx.beans.property.SimpleBooleanProperty();
    /**
     * Replaced as a whole after each library load and each property edit. The Icons column and the
     * playlist song rows in the details pane both read from it.
     */
    private SongPropertyIcons propertyIcons = SongPropertyIcons.empty();
    /**
     * Keyed by LibraryNode identity, not equals. Whenever a TreeItem's value is replaced, the old
     * node must be removed and the new one added, as applyRefreshedProjects, syncAncestors and
     * renameFolder do; otherwise the MIDI, Audio and Duration cells receive null.
     */
    private final Map<LibraryNode, LibraryRowInfo> rowInfo = new IdentityHashMap<>();
    private final VBox details = new VBox(12);
    /**
     * Its disable state doubles as the page-wide busy signal: many dynamically created buttons and
     * links bind their disable property to it.
     */
    private final Button refresh = new Button();
    private final Button newFolder = new Button();
    private final Button newStereo = new Button("Add Stereo Song…");
    private final Button newSong = new Button("New MultiTrack Song");
    private final Button mixer = new Button("Mixer…");
    private final Button editSong = new Button("Edit Song");
    private final Button newPlaylist = new Button("New Playlist");
    private final Button editPlaylist = new Button("Edit Playlist");
    private final Button undo = new Button("Undo");
    private final Button redo = new Button("Redo");
    /**
     * Undo stack with the newest change at the end. Callers trim it to 20 entries by dropping the
     * oldest entry first.
     */
    private final ArrayDeque<ProjectManagement.Change> past = new ArrayDeque<>();

    /**
     * Redo stack, newest at the end. It is cleared whenever a new change is recorded, so redo is
     * possible only right after undo.
     */
    private final ArrayDeque<ProjectManagement.Change> future = new ArrayDeque<>();
    /**
     * Settings the undo and redo history belongs to; updateActions clears both stacks when the
     * current settings differ from these.
     */
    private ApplicationSettings historySettings;
    private final LibraryFolderService folders = new LibraryFolderService();
    /**
     * Kept so that selectVisible can focus the name cell and createFolder can start the inline
     * edit in this column.
     */
    private TreeTableColumn<LibraryNode, LibraryNode> nameColumn;
    /**
     * The one folder row that ProjectNameCell may edit inline. createFolder sets it; a commit,
     * Escape or a full refresh sets it back to null.
     */
    private TreeItem<LibraryNode> editableFolder;
    /**
     * Set while a project or folder operation runs on a background thread. It blocks further
     * actions, disables buttons via updateActions, and is what isBusy reports.
     */
    private boolean folderBusy;
    /**
     * Set once by close(); result handlers check it so that work finishing late does not touch the
     * page.
     */
    private boolean closed;
    /**
     * Current selection-detail task. Handlers compare themselves with this reference and do
     * nothing once cancelDetails or a newer selection has replaced it.
     */
    private Task<LibraryDetails> detailTask;
    private Task<Integer> missingAudioTask;

    /**
     * Project path mapped to whether its last missing-audio check found any missing files;
     * otherProjectActions offers relocation only for a true entry.
     */
    private final Map<Path, Boolean> missingAudio = new HashMap<>();
    private Task<ProjectManagement.Timing> timingTask;
    /**
     * The running full MIDI timing scan, or null when none is running; saved-song refreshes
     * consult it to decide whether to record their result in refreshedMidiTiming.
     */
    private Task<Map<Path, String>> midiTimingScan;
    /**
     * Path mapped to a MIDI timing warning and read by ProjectNameCell.render. It is replaced with
     * a new map rather than changed in place, since its initial value from Map.of is immutable.
     */
    private Map<Path, String> midiTimingErrors = Map.of();
    /**
     * Warnings from single-song refreshes that finished while a full scan was still running. An
     * empty string marks a song as healthy. The scan merges these entries over its own result.
     */
    private final Map<Path, String> refreshedMidiTiming = new HashMap<>();

    /**
     * One daemon thread for selection details, source timing and missing-audio checks, so these
     * tasks run one at a time and do not keep the JVM alive.
     */
    private final ExecutorService detailLoader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "usongmanage-selection-details");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Handed to the show metadata dialog; the one-argument constructor passes a consumer that does
     * nothing.
     */
    private final Consumer<String> getFullProject;
    private final TextField librarySearch = new TextField();
    private final Label emptyLibrary = new Label("No projects available");
    /**
     * The full tree while a search filter is shown, and null when no filter is active;
     * fullTreeRoot relies on this to return the real hierarchy.
     */
    private TreeItem<LibraryNode> unfilteredRoot;
    /**
     * Path that was selected when filtering began, restored when the query is emptied again.
     */
    private Path selectionBeforeSearch;
    private final ReadOnlyStringWrapper status = new ReadOnlyStringWrapper("Ready");
    /**
     * One daemon thread for library scans, project actions, folder operations, stereo imports and
     * saved-song refreshes, so changes to files on disk run one after another.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "usongmanage-library");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The current library scan. While it is non-null the page counts as busy, and a result from
     * any older scan is ignored.
     */
    private Task<LibraryScan> loading;

    /** Loads the project library tree. */
    final ProjectLibraryService libraryService = new ProjectLibraryService();

    /** Creates the Project Library without a full-project importer. */
    public ProjectLibraryPane(SettingsService settings, Runnable openSettings) {
        // The importer does nothing, so a full-project request from the metadata dialog has no
        // effect with this constructor.
        this(settings, openSettings, project -> {
        });
    }

    /** Creates the Project Library with a full-project importer used by the show metadata dialog. */
    public ProjectLibraryPane(SettingsService settings, Runnable openSettings, Consumer<String> getFullProject) {
        // The constructor builds, in order, the undo controls, the tree and its columns, the
        // selection listener, the toolbar buttons, the row factory, the search field and the
        // layout, and finally computes the initial button states.
        this.settings = settings;
        this.getFullProject = getFullProject;
        undo.setGraphic(LibraryIcons.history(false));
        redo.setGraphic(LibraryIcons.history(true));
        // true replays backwards, which is undo; false replays forwards, which is redo.
        undo.setOnAction(event -> replay(true));
        redo.setOnAction(event -> replay(false));
        undo.setDisable(true);
        redo.setDisable(true);
        // Shortcut+Z undoes and Shift+Shortcut+Z redoes. The shortcut is skipped while a cell is
        // being edited, so the folder-name text field still receives these keys.
        tree.setOnKeyPressed(event -> {
            if (tree.getEditingCell() == null && event.isShortcutDown() && event.getCode() == KeyCode.Z) {
                replay(!event.isShiftDown());
                event.consume();
            }
        });

        tree.setShowRoot(false);
        tree.setEditable(true);
        configureColumns();
        // Pending detail tasks are cancelled before the new details are built, so late results
        // from the previous selection cannot write into the rebuilt pane.
        tree.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            cancelDetails();
            if (selected != null) {
                showDetails(selected.getValue());
            } else {
                details.getChildren().clear();
            }
            updateActions();
        });

        refresh.setGraphic(LibraryIcons.refresh());
        refresh.setTooltip(new Tooltip("Refresh project library"));
        refresh.setAccessibleText("Refresh project library");
        refresh.setOnAction(event -> refresh());
        newFolder.setText("New Folder");
        newFolder.setGraphic(LibraryIcons.newFolder());
        newFolder.setTooltip(new Tooltip("New folder"));
        newFolder.setAccessibleText("New folder");
        newFolder.setOnAction(event -> createFolder());
        // Stays disabled until updateActions finds a selection that has a target directory for new
        // folders.
        newFolder.setDisable(true);
        // Icons are looked up by the button text, so renaming a button also changes which icon it
        // gets.
        for (Button button : List.of(newStereo, newSong, editSong, newPlaylist, editPlaylist, mixer)) {
            button.setGraphic(LibraryIcons.action(button.getText()));
        }
        newStereo.setOnAction(event -> addStereo());
        // The selection is checked again on click, because the selection may have changed since
        // updateActions last ran.
        mixer.setOnAction(event -> {
            TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
            if (selected != null && canOpenMixer(selected.getValue())) {
                MixerWindow.showProject(getScene().getWindow(), selected.getValue().path(),
                        settings.getCurrent(), this::refresh);
            }
        });
        // The create and edit buttons start hidden and unmanaged, so they take no toolbar space
        // until updateActions shows the ones that apply.
        newStereo.setVisible(false);
        newStereo.setManaged(false);
        newSong.setOnAction(event -> openSong(false));
        editSong.setOnAction(event -> openSong(true));
        newSong.setVisible(false);
        newSong.setManaged(false);
        editSong.setVisible(false);
        editSong.setManaged(false);
        newPlaylist.setOnAction(event -> openPlaylist(false));
        editPlaylist.setOnAction(event -> openPlaylist(true));
        newPlaylist.setVisible(false);
        newPlaylist.setManaged(false);
        editPlaylist.setVisible(false);
        editPlaylist.setManaged(false);

        // Rows are reused for different items, so both style classes are removed before the class
        // that fits the current item is added.
        tree.setRowFactory(view -> {
            var row = new TreeTableRow<LibraryNode>() {

                @Override
                protected void updateItem(LibraryNode item, boolean empty) {
                    super.updateItem(item, empty);
                    getStyleClass().removeAll("library-category-row", "library-playlist-row");
                    if (!empty && item != null
                            && (item.kind() == LibraryNode.Kind.ROOT || item.kind() == LibraryNode.Kind.FOLDER)
                            && item.category() != null) {
                        getStyleClass().add("library-category-row");
                    } else if (!empty && item != null && item.kind() == LibraryNode.Kind.PLAYLIST) {
                        getStyleClass().add("library-playlist-row");
                    }
                }
            };
            // No menu opens while a project action or a scan runs. The row is selected first so
            // that the menu actions and the details pane refer to the same node.
            row.setOnContextMenuRequested(event -> {
                if (row.isEmpty() || folderBusy || loading != null) {
                    return;
                }
                tree.getSelectionModel().select(row.getTreeItem());
                List<MenuItem> items = projectActions(row.getItem());
                if (items.isEmpty()) {
                    return;
                }
                new ContextMenu(items.toArray(MenuItem[]::new)).show(row, event.getScreenX(), event.getScreenY());
                event.consume();
            });
            // A primary double click opens the playlist editor for playlists and the song editor
            // for songs; rows that neither editor accepts, and busy states, are ignored.
            row.setOnMouseClicked(event -> {
                if (event.getButton() != MouseButton.PRIMARY || event.getClickCount() != 2
                        || row.isEmpty() || (!SongEditorService.canEdit(row.getItem())
                        && !PlaylistEditorService.canEdit(row.getItem())) || folderBusy || loading != null) {
                    return;
                }
                tree.getSelectionModel().select(row.getTreeItem());
                if (PlaylistEditorService.canEdit(row.getItem())) {
                    openPlaylist(true);
                } else {
                    openSong(true);
                }
                event.consume();
            });
            return row;
        });
        for (Button button : List.of(refresh, undo, redo)) {
            button.getStyleClass().add("library-toolbar-icon");
        }
        undo.setAccessibleText("Undo");
        redo.setAccessibleText("Redo");

        var searchMidi = new Button("Search MIDI…", LibraryIcons.action("Search"));
        searchMidi.setTooltip(new Tooltip("Search MIDI Files"));
        searchMidi.setOnAction(event -> MidiDialogs.search(getScene().getWindow(), settings.getCurrent()));
        var metadata = new Button("Metadata-only Projects…");
        // Visible and laid out only while the last scan found incomplete show metadata entries, or
        // could not read the catalog.
        metadata.visibleProperty().bind(metadataOnly);
        metadata.managedProperty().bind(metadataOnly);
        metadata.setOnAction(event -> openShowMetadata());
        var batchProperties = new Button("Batch Song Properties…", LibraryIcons.action("Edit"));
        batchProperties.setAccessibleText("Batch Update Song Properties");
        batchProperties.setTooltip(new Tooltip("Batch Update Song Properties"));
        // Shares the busy state of the refresh button.
        batchProperties.disableProperty().bind(refresh.disableProperty());
        // When the dialog reports changes, the icons are reloaded, and the details of a selected
        // song are rebuilt because they contain a Song Properties section.
        batchProperties.setOnAction(event -> {
            if (tree.getRoot() == null) {
                return;
            }
            if (BatchSongPropertiesDialog.show(getScene().getWindow(), settings.getCurrent(), batchPropertyScope())) {
                reloadPropertyIcons();
                TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
                if (selected != null && selected.getValue().song() != null) {
                    cancelDetails();
                    showDetails(selected.getValue());
                }
            }
        });
        columnMenu.setId("library-columns");
        // The cast selects the InvalidationListener overload of addListener; any change of the
        // flag redraws the icon views.
        showSongIcons.addListener((InvalidationListener) observable -> refreshSongIconViews());
        librarySearch.setId("library-search");
        librarySearch.setPromptText("Find songs or playlists");
        librarySearch.setAccessibleText("Filter songs and playlists by name");
        librarySearch.setPrefWidth(170);
        librarySearch.setMinWidth(170);
        // Escape clears a non-empty query, which restores the unfiltered tree through the text
        // listener; on an empty field the key is left to other handlers.
        librarySearch.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE && !librarySearch.getText().isEmpty()) {
                librarySearch.clear();
                event.consume();
            }
        });
        // Filtering runs on each text change, with no debounce.
        librarySearch.textProperty().addListener((obs, old, query) -> applyLibrarySearch());
        var toggleDetails = new ToggleButton();
        toggleDetails.setId("library-toggle-details");
        var gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // The empty region grows horizontally, which pushes the column menu and the details toggle
        // to the right edge.
        var tools = new HBox(6, refresh, undo, redo, librarySearch, newFolder, newSong, newStereo, newPlaylist,
                editSong, editPlaylist, mixer, searchMidi, batchProperties, metadata, gap, columnMenu, toggleDetails);
        tools.setId("library-toolbar");
        tools.setAlignment(Pos.CENTER_LEFT);
        tools.setMinWidth(Region.USE_PREF_SIZE);
        // A horizontal content bias makes layout ask for the preferred height at a given width, so
        // the toolbar's height can depend on whether it overflows.
        var toolsViewport = new ScrollPane(tools) {

            @Override
            public Orientation getContentBias() {
                return Orientation.HORIZONTAL;
            }

            @Override
            protected double computePrefHeight(double width) {
                // Example: with a width of 600 and insets of 10 on each side, 580 is available; if
                // the tools prefer 900, the scroll bar height is added to the height.
                double available = width - snappedLeftInset() - snappedRightInset();
                double height = super.computePrefHeight(width);
                // When the toolbar is wider than the viewport, reserve room for the horizontal scrollbar
                // using its reported height.
                if (width >= 0 && Math.ceil(available) < Math.ceil(tools.prefWidth(-1))
                        && getSkin() instanceof ScrollPaneSkin skin) {
                    height += snapSizeY(skin.getHorizontalScrollBar().prefHeight(-1));
                }
                return height;
            }
        };
        // Fit-to-width lets the toolbar stretch when space allows; the vertical bar is turned off,
        // so only horizontal scrolling can appear.
        toolsViewport.setFitToWidth(true);
        toolsViewport.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        toolsViewport.getStyleClass().addAll("detail-card", "library-toolbar-scroll");
        BorderPane.setMargin(toolsViewport, new Insets(8, 18, 8, 18));
        setTop(toolsViewport);

        // The details VBox scrolls vertically and follows the width of its panel.
        var scroll = new ScrollPane(details);
        scroll.setFitToWidth(true);
        tree.setMinWidth(0);
        scroll.setMinWidth(0);
        tree.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        scroll.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        var projects = new StackPane(tree);
        var information = new StackPane(scroll);
        for (StackPane panel : List.of(projects, information)) {
            panel.getStyleClass().add("detail-card");
            // Both panels keep at least 200 pixels of width so the split divider cannot collapse
            // either of them.
            panel.setMinSize(200, 0);
        }
        // The split pane takes the toggle button created above, which is used for showing and
        // hiding the details side.
        var split = new DetailsSplitPane("library-details-divider", projects, information, toggleDetails);
        setCenter(split);
        BorderPane.setMargin(split, new Insets(0, 18, 12, 18));
        // Computes the initial button states before any library has been loaded.
        updateActions();
    }

    /**
     * Errors from opening the dialog are shown in the status text rather than thrown to the
     * caller.
     */
    private void openShowMetadata() {
        try {
            new ShowMetadataDialog(getScene().getWindow(), settings.getCurrent(), getFullProject).showAndWait();
        } catch (IOException | RuntimeException e) {
            status.set("Could not open show metadata · " + e.getMessage());
        }
    }

    /**
     * Sets up five columns: Project (the tree column, editable for inline folder names), Icons,
     * MIDI, Audio and Duration. The last four can be toggled from the Columns menu.
     */
    private void configureColumns() {
        tree.getStyleClass().addAll("library-tree", "project-library-tree");
        // A fixed row height of 36 pixels lets the view skip measuring each row; the two-line
        // Audio cell has to fit in it.
        tree.setFixedCellSize(36);
        tree.setPlaceholder(emptyLibrary);
        tree.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        var name = new TreeTableColumn<LibraryNode, LibraryNode>("Project");
        nameColumn = name;
        name.setEditable(true);
        name.setMinWidth(180);
        name.setPrefWidth(380);
        name.setSortable(false);
        // The cell value is the LibraryNode itself, so the cell can read its kind, name and path.
        name.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()));
        name.setCellFactory(column -> new ProjectNameCell());
        tree.setTreeColumn(name);
        var properties = new TreeTableColumn<LibraryNode, LibraryNode>("Icons");
        properties.setMinWidth(65);
        properties.setPrefWidth(135);
        properties.setEditable(false);
        properties.setSortable(false);
        properties.setReorderable(false);
        properties.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue()));
        // Property icons are drawn only for SONG rows; all other rows get no graphic.
        properties.setCellFactory(column -> new TreeTableCell<>() {

            @Override
            protected void updateItem(LibraryNode node, boolean empty) {
                super.updateItem(node, empty);
                setGraphic(empty || node == null || node.kind() != LibraryNode.Kind.SONG ? null
                        : propertyIcons.graphic(node.path()));
            }
        });
        // The MIDI column is 56 pixels wide, since its minimum and maximum widths are equal.
        var midi = metadataColumn("MIDI", 56, 56);
        midi.setCellFactory(column -> new TreeTableCell<>() {

            @Override
            protected void updateItem(LibraryRowInfo item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER);
                setText(null);
                // The icon, tooltip and accessible text appear only when the row info reports a
                // linked MIDI file.
                boolean linked = !empty && item != null && item.midiLinked();
                setGraphic(linked ? LibraryIcons.midi() : null);
                setTooltip(linked ? new Tooltip("Linked MIDI file: " + item.midiPath()) : null);
                setAccessibleText(linked ? "MIDI file linked" : "");
            }
        });

        // The two labels and their VBox are created once per cell and reused across items; only
        // their text changes.
        var audio = metadataColumn("Audio", 132, 152);
        audio.setCellFactory(column -> new TreeTableCell<>() {

            private final Label rate = new Label();
            private final Label detail = new Label();
            private final VBox lines = new VBox(0, rate, detail);
            {
                rate.getStyleClass().add("library-audio-rate");
                detail.getStyleClass().add("library-audio-detail");
                lines.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(LibraryRowInfo item, boolean empty) {
                super.updateItem(item, empty);
                setText(null);
                // An empty sample-rate string hides the whole graphic and tooltip for that row.
                boolean visible = !empty && item != null && !item.sampleRate().isEmpty();
                rate.setText(visible ? item.sampleRate() : "");
                detail.setText(visible ? item.audioDetails() : "");
                setGraphic(visible ? lines : null);
                setTooltip(visible ? new Tooltip(item.sampleRate() + " · " + item.audioDetails()) : null);
            }
        });
        var duration = metadataColumn("Duration", 90, 90);
        duration.setCellFactory(column -> new TreeTableCell<>() {

            {
                getStyleClass().add("library-duration");
            }

            @Override
            protected void updateItem(LibraryRowInfo item, boolean empty) {
                super.updateItem(item, empty);
                setAlignment(Pos.CENTER_RIGHT);
                setGraphic(null);
                setText(empty || item == null ? null : item.duration());
            }
        });
        // Columns are added in display order, with Project first because it is the tree column.
        tree.getColumns().add(name);
        tree.getColumns().add(properties);
        tree.getColumns().add(midi);
        tree.getColumns().add(audio);
        tree.getColumns().add(duration);
        // The Icons column shares showSongIcons with the playlist editors; the other three get
        // their own visibility flags.
        DetailLayout.addColumnOption(columnMenu, properties, showSongIcons);
        DetailLayout.addColumnOption(columnMenu, midi, DetailLayout.columnVisibility(
                ProjectLibraryPane.class, "library-column-midi"));
        DetailLayout.addColumnOption(columnMenu, audio, DetailLayout.columnVisibility(
                ProjectLibraryPane.class, "library-column-audio"));
        DetailLayout.addColumnOption(columnMenu, duration, DetailLayout.columnVisibility(
                ProjectLibraryPane.class, "library-column-duration"));
    }

    /**
     * Builds a column whose value is the row's LibraryRowInfo, looked up in rowInfo by node
     * identity. The preferred width starts at the minimum and can grow to the given maximum.
     */
    private TreeTableColumn<LibraryNode, LibraryRowInfo> metadataColumn(String title, double minWidth,
            double maxWidth) {
        var column = new TreeTableColumn<LibraryNode, LibraryRowInfo>(title);
        column.setEditable(false);
        column.setMinWidth(minWidth);
        column.setPrefWidth(minWidth);
        column.setMaxWidth(maxWidth);
        column.setSortable(false);
        // Yields null when no row info is stored for this exact node instance; every cell factory
        // above handles a null item.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(rowInfo.get(cell.getValue().getValue())));
        return column;
    }

    /**
     * The pane itself is the page's view.
     */
    @Override
    public Node view() {
        return this;
    }

    @Override
    public boolean isBusy() {
        return folderBusy;
    }

    /**
     * Status text of the page's background work.
     *
     * @return read-only status text
     */
    public ReadOnlyStringProperty statusProperty() {
        return status.getReadOnlyProperty();
    }

    /**
     * Rescans the library without asking for a row to select; refresh(Path) then selects the first
     * top-level row.
     */
    public void refresh() {
        refresh(null);
    }

    /** Returns the full hierarchy rather than the read-only filtered presentation tree. */
    private TreeItem<LibraryNode> fullTreeRoot() {
        return unfilteredRoot == null ? tree.getRoot() : unfilteredRoot;
    }

    /**
     * Filters the displayed song/playlist hierarchy on each keystroke. Project folders remain as context and are
     * expanded; emptying the query restores the hierarchy and selection that was active before filtering.
     */
    private void applyLibrarySearch() {
        TreeItem<LibraryNode> root = fullTreeRoot();
        if (root == null) {
            return;
        }
        // Leading and trailing spaces are removed and the text is lowercased with the root locale,
        // so matching ignores case the same way on every system locale.
        String query = librarySearch.getText().strip().toLowerCase(Locale.ROOT);
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        // When nothing is selected during filtering, the path stored when filtering began is used
        // instead.
        Path path = selected == null ? selectionBeforeSearch : selected.getValue().path();
        // An empty query with no filter active leaves the tree untouched.
        if (query.isEmpty() && unfilteredRoot == null) {
            return;
        }
        // Only the first keystroke of a search records the selection; later keystrokes keep that
        // first value.
        if (!query.isEmpty() && unfilteredRoot == null) {
            selectionBeforeSearch = path;
        }
        unfilteredRoot = query.isEmpty() ? null : root;
        TreeItem<LibraryNode> view = query.isEmpty() ? root : matchingTree(root, query);
        // Clearing the selection before replacing the root makes the selection listener clear the
        // details, and reselecting a match below rebuilds them.
        tree.getSelectionModel().clearSelection();
        tree.setRoot(view);
        TreeItem<LibraryNode> match = path == null ? null : findItem(view, path);
        // The hidden root is never selected, even when its path matches the stored one.
        if (match != null && match != view) {
            for (TreeItem<LibraryNode> parent = match.getParent(); parent != null; parent = parent.getParent()) {
                parent.setExpanded(true);
            }
            tree.getSelectionModel().select(match);
        }
        if (query.isEmpty()) {
            selectionBeforeSearch = null;
        }
        // The placeholder text tells an empty library apart from a search that found nothing.
        emptyLibrary.setText(query.isEmpty()
                ? "No projects available" : "No matching songs or playlists");
    }

    /** Keeps matching projects together with necessary device and category ancestors. */
    private static TreeItem<LibraryNode> matchingTree(TreeItem<LibraryNode> source, String query) {
        LibraryNode node = source.getValue();
        if (node.kind() == LibraryNode.Kind.SONG || node.kind() == LibraryNode.Kind.PLAYLIST) {
            return node.name().toLowerCase(Locale.ROOT).contains(query) ? new TreeItem<>(node) : null;
        }
        TreeItem<LibraryNode> result = node.kind() == LibraryNode.Kind.ROOT ? new TreeItem<>(node) : null;
        for (TreeItem<LibraryNode> child : source.getChildren()) {
            TreeItem<LibraryNode> match = matchingTree(child, query);
            if (match == null) {
                continue;
            }
            if (result == null) {
                result = new TreeItem<>(node);
            }
            result.getChildren().add(match);
        }
        if (result != null) {
            result.setExpanded(true);
        }
        return result;
    }

    /** Replaces the rows of the given songs with the new values and rescans MIDI timing. */
    public void refreshSongs(List<LibraryNode> songs) {
        TreeItem<LibraryNode> root = fullTreeRoot();
        if (closed || root == null) {
            return;
        }
        applyRefreshedProjects(root, songs);
        // The MIDI timing of the whole library is scanned again, because the changed songs may
        // alter their warnings.
        scanMidiTiming(root.getValue(), settings.getCurrent());
    }

    /**
     * Replaces node values in the full tree by matching paths; projects whose path is not in the
     * tree are skipped. Each replaced node gets fresh row info, and its ancestors are rebuilt so
     * that their child lists and counts match.
     */
    private void applyRefreshedProjects(TreeItem<LibraryNode> root, List<LibraryNode> projects) {
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        LibraryNode selectedUpdate = null;
        for (LibraryNode project : projects) {
            TreeItem<LibraryNode> item = findItem(root, project.path());
            if (item == null) {
                continue;
            }
            rowInfo.remove(item.getValue());
            rowInfo.put(project, LibraryRowInfo.from(project));
            item.setValue(project);
            // The ancestors are rebuilt from their current children so that parent nodes report
            // the replaced child.
            syncAncestors(item.getParent());
            if (item == selected) {
                selectedUpdate = project;
            }
        }
        if (unfilteredRoot != null) {
            // Rebuild the filtered view from the updated full model so it shows the new values.
            applyLibrarySearch();
        } else if (selectedUpdate != null) {
            cancelDetails();
            showDetails(selectedUpdate);
        }
        // Redraws visible cells, which also picks up changed row info and timing warnings.
        tree.refresh();
    }

    /**
     * Refreshes a single saved song in the background instead of rescanning the whole library. A
     * save under a different path, or a path that is no longer in the tree, falls back to a full
     * refresh that selects the saved path.
     */
    private void refreshSavedSong(LibraryNode original, Path saved) {
        if (closed) {
            return;
        }
        TreeItem<LibraryNode> root = fullTreeRoot();
        if (root == null || !saved.equals(original.path()) || findItem(root, saved) == null) {
            // A renamed or moved song is only found by a full scan.
            refresh(saved);
            return;
        }
        LibraryNode library = root.getValue();
        // Snapshot taken before the task starts, used to recognise settings changes when the
        // result arrives.
        var snapshot = settings.getCurrent();
        var task = new SavedSongRefreshTask(this, original, library, snapshot, saved);
        task.setOnSucceeded(event -> {
            // The result is dropped if the page closed, the library was reloaded, or the settings
            // changed while the task ran.
            if (closed || fullTreeRoot() != root || !settings.getCurrent().equals(snapshot)) {
                return;
            }
            if (root.getValue() != library) {
                // The root node was replaced while this task was running; retry against the current model.
                refreshSavedSong(original, saved);
                return;
            }
            SavedSongRefresh result = task.getValue();
            // Copies the current warnings, applies this song's result and stores the new map, so
            // the existing map is never changed in place.
            var errors = new HashMap<>(midiTimingErrors);
            if (result.midiWarning().isEmpty()) {
                errors.remove(saved);
            } else {
                errors.put(saved, result.midiWarning());
            }
            midiTimingErrors = errors;
            // If a full scan is running, this result is recorded as well, so the scan's older data
            // for this song does not overwrite it when it finishes.
            if (midiTimingScan != null) {
                refreshedMidiTiming.put(saved, result.midiWarning());
            }
            applyRefreshedProjects(root, result.projects());
        });
        task.setOnFailed(event -> {
            if (!closed && fullTreeRoot() == root && settings.getCurrent().equals(snapshot)) {
                // Fall back to a full refresh when the single song could not be reloaded.
                refresh(saved);
            }
        });
        loader.submit(task);
    }

    /**
     * Only one full scan runs at a time: the previous one is cancelled and the recorded save
     * results are cleared before the new scan starts.
     */
    private void scanMidiTiming(LibraryNode library, ApplicationSettings snapshot) {
        if (midiTimingScan != null) {
            midiTimingScan.cancel(true);
        }
        refreshedMidiTiming.clear();
        var task = new TimingErrorsTask(this, library, snapshot);
        midiTimingScan = task;
        task.setOnSucceeded(event -> {
            // A result from a scan that has since been replaced or cancelled is ignored.
            if (closed || midiTimingScan != task) {
                return;
            }
            var errors = new HashMap<Path, String>(task.getValue());
            // Keep warnings from saves that completed while the full scan was reading unchanged
            // projects. A concurrently corrected MIDI is reported as healthy immediately.
            refreshedMidiTiming.forEach((path, warning) -> {
                if (warning.isEmpty()) {
                    errors.remove(path);
                } else {
                    errors.put(path, warning);
                }
            });
            refreshedMidiTiming.clear();
            midiTimingScan = null;
            midiTimingErrors = errors;
            tree.refresh();
        });
        // Failure clears the state only when this is still the current scan; a newer scan keeps
        // its own records.
        task.setOnFailed(event -> {
            if (midiTimingScan == task) {
                refreshedMidiTiming.clear();
                midiTimingScan = null;
            }
        });
        // The scan runs on its own virtual thread, outside both executors, so it neither waits
        // behind the loader nor blocks it; close() cancels it directly.
        Thread.ofVirtual().name("usongmanage-midi-timing-scan").start(task);
    }

    /**
     * Full reload: cancels detail work, the MIDI scan and any earlier scan, clears all cached row
     * data and the filter state, disables the actions and starts a new scan. When the scan
     * succeeds, `select` is selected if it is found in the new tree.
     */
    private void refresh(Path select) {
        cancelDetails();
        if (midiTimingScan != null) {
            midiTimingScan.cancel(true);
            midiTimingScan = null;
        }
        midiTimingErrors = Map.of();
        refreshedMidiTiming.clear();
        // Old TreeItems are discarded, so a pending inline folder edit no longer applies.
        editableFolder = null;
        if (loading != null) {
            loading.cancel(true);
        }
        var snapshot = settings.getCurrent();
        unfilteredRoot = null;
        selectionBeforeSearch = null;
        // Removing the root clears the selection, which in turn clears the details through the
        // selection listener; the loading label is put in afterwards.
        tree.setRoot(null);
        rowInfo.clear();
        missingAudio.clear();
        details.getChildren().setAll(new Label("Loading project library…"));
        // Disabled at once; updateActions then recomputes all states once `loading` is set.
        refresh.setDisable(true);
        newFolder.setDisable(true);
        newSong.setDisable(true);
        editSong.setDisable(true);
        newPlaylist.setDisable(true);
        editPlaylist.setDisable(true);
        status.set("Loading project library…");
        var task = new Task<LibraryScan>() {

            @Override
            protected LibraryScan call() throws Exception {
                // The library and its property icons are loaded in the same background task, so
                // the tree and icons appear together.
                LibraryNode library = libraryService.load(snapshot);
                return new LibraryScan(library,
                        SongPropertyIcons.load(snapshot.projectLibrary(), library, List.of()));
            }
        };
        loading = task;
        updateActions();
        task.setOnSucceeded(event -> {
            // A result from a scan that a later refresh replaced is ignored.
            if (loading != task) {
                return;
            }
            LibraryNode library = task.getValue().root();
            propertyIcons = task.getValue().icons();
            // Builds the TreeItems and fills rowInfo for every node of the new library.
            TreeItem<LibraryNode> root = treeItem(library);
            tree.setRoot(root);
            loading = null;
            // The requested path is selected if it exists and is not the hidden root; otherwise
            // the first top-level row is selected, if there is one.
            TreeItem<LibraryNode> item = select == null ? null : findItem(root, select);
            if (item != null && item != root) {
                selectVisible(item);
            } else if (!root.getChildren().isEmpty()) {
                tree.getSelectionModel().select(root.getChildren().getFirst());
            }
            // The search text survives a refresh, so a non-empty query filters the new tree again
            // and records the current selection as the one to restore.
            applyLibrarySearch();
            status.set(library.count(LibraryNode.Kind.SONG) + " songs · "
                    + library.count(LibraryNode.Kind.PLAYLIST) + " playlists · "
                    + library.count(LibraryNode.Kind.ERROR) + " errors");
            try {
                // The button is shown when any catalog entry is incomplete.
                metadataOnly.set(new ShowMetadataCatalog(snapshot).entries().stream().anyMatch(entry -> !entry.complete()));
            } catch (IOException | RuntimeException e) {
                // Shown, so that opening it reports why the catalog cannot be read.
                metadataOnly.set(true);
            }
            updateActions();
            // The timing scan starts after the tree is shown, so warnings appear in the cells
            // later.
            scanMidiTiming(library, snapshot);
        });
        // A failed scan leaves the tree empty and shows the exception text in the details pane.
        task.setOnFailed(event -> {
            if (loading != task) {
                return;
            }
            details.getChildren().setAll(new Label("Could not load the project library."),
                    wrapped(task.getException().toString()));
            status.set("Could not load project library");
            loading = null;
            updateActions();
        });
        loader.submit(task);
    }

    /**
     * Recursively mirrors the node tree into TreeItems and stores row info for each node, keyed by
     * that node instance.
     */
    private TreeItem<LibraryNode> treeItem(LibraryNode node) {

        rowInfo.put(node, LibraryRowInfo.from(node));
        TreeItem<LibraryNode> item = new TreeItem<>(node);
        for (LibraryNode child : node.children()) {
            item.getChildren().add(treeItem(child));
        }
        // Only the synthetic root starts expanded.
        item.setExpanded(node.kind() == LibraryNode.Kind.ROOT);
        return item;
    }

    /**
     * Rebuilds the details pane for one node: title and path, project actions, an Overview
     * section, and sections for the node's kind. Slower data is filled in by background tasks that
     * write into the labels and sections created here.
     */
    private void showDetails(LibraryNode node) {
        var title = wrapped(node.name());
        title.getStyleClass().add("library-title");
        var path = wrapped(node.path().toString());
        path.getStyleClass().add("settings-hint");
        // Playlists get a copy-to-clipboard action beside the title.
        if (node.playlist() != null) {
            // The title may shrink so the copy action next to it stays visible.
            title.setMinWidth(0);
            var heading = new HBox(8, title, PlaylistClipboard.action(() -> PlaylistClipboard.text(node.playlist())));
            heading.setAlignment(Pos.CENTER_LEFT);
            details.getChildren().setAll(heading, path);
        } else {
            details.getChildren().setAll(title, path);
        }
        var projectActions = new FlowPane(8, 8);
        // Rename, Duplicate and Delete are offered only for project nodes; Duplicate is hidden
        // when the project has a problem.
        if (ProjectManagement.isProject(node)) {
            if (SongEditorService.canEdit(node)) {
                addProjectButton(projectActions, "Rename…", () -> SongEditorWindow.showForRename(
                        getScene().getWindow(), node, settings.getCurrent(), this::refresh));
            } else if (PlaylistEditorService.canEdit(node)) {
                addProjectButton(projectActions, "Rename…", () -> PlaylistEditorWindow.showForRename(
                        getScene().getWindow(), node, settings.getCurrent(), this::refresh, showSongIcons));
            }
            if (node.problem() == null) {
                addProjectButton(projectActions, "Duplicate…", () -> duplicate(node));
            }
            addProjectButton(projectActions, "Delete", () -> deleteProject(node));
        }
        // Adds Prepare for Show, Setlists and the extra commands to the same action pane.
        renderOtherProjectActions(node, projectActions);
        details.getChildren().add(projectActions);

        // The missing-audio check may finish later and render the action pane again, adding the
        // relocate command.
        checkMissingAudio(node, projectActions);
        var summary = section("Overview");
        details.getChildren().add(summary);

        // The device row is shown for any node that has a device.
        if (node.device() != null) {
            summary.getChildren().add(detailRow("Device", node.device().getDisplayName()));
        }
        // A problem message replaces the song and playlist sections entirely.
        if (node.problem() != null) {
            var problem = wrapped(node.problem());
            problem.getStyleClass().add("library-error");
            summary.getChildren().add(problem);
        } else if (node.song() != null) {
            var song = node.song();
            summary.getStyleClass().add("compact-detail-card");
            summary.setSpacing(4);
            // Example: a song with resolution 24 and 8 used channels gives the rate text followed
            // by " · 24 bit · 8 ch".
            String audioFormat = LibraryRowInfo.rate(song.getSamplingRate())
                    + " · " + song.getResolution() + " bit"
                    + " · " + LibraryRowInfo.usedChannels(song) + " ch";
            summary.getChildren().add(detailRow("Target folder", defaultTargetPath(node)));
            var durationValue = new Label(LibraryRowInfo.formatDuration(song.getDurationSeconds()));
            summary.getChildren().addAll(detailRow("Audio", audioFormat), detailRow("Duration", durationValue));

            var midi = section("MIDI");
            details.getChildren().add(midi);
            // Relies on rowInfo holding an entry for this node instance, as it does for nodes
            // built by treeItem or replaced through the map updates.
            LibraryRowInfo info = rowInfo.get(node);
            if (info.midiLinked()) {
                String midiPath = info.midiPath();
                // Both slash styles are accepted. Example: "C:\Midi\song.mid" gives "song.mid"; a
                // path with no separator gives −1, so the whole string is used.
                int separator = Math.max(midiPath.lastIndexOf('/'), midiPath.lastIndexOf('\\'));
                var midiFile = wrapped(midiPath.substring(separator + 1));
                midiFile.setTooltip(new Tooltip(midiPath));
                var viewMidi = new Button("", LibraryIcons.action("View MIDI as Text"));
                viewMidi.setTooltip(new Tooltip("View MIDI as text"));
                viewMidi.setAccessibleText("View MIDI as text");
                viewMidi.setOnAction(event -> MidiDialogs.view(getScene().getWindow(), Path.of(midiPath)));
                var midiRow = new HBox(10, detailRow("File", midiFile), viewMidi);
                midiRow.setAlignment(Pos.CENTER_LEFT);
                midi.getChildren().add(midiRow);
            } else {
                midi.getChildren().add(wrapped("No MIDI file linked"));
            }

            // File size, modification time and source timing are loaded in the background.
            selectionDetails(node, durationValue, midi, summary);

            // Property values are read synchronously on the FX thread by showSongProperties.
            var properties = section("Song Properties");
            details.getChildren().add(properties);
            showSongProperties(node, properties);
        } else if (node.playlist() != null) {
            // Playlist totals come from the playlist's song list and the row info duration.
            summary.getChildren().addAll(
                    detailRow("Songs", Integer.toString(node.playlist().getSongs().size())),
                    detailRow("Total duration", rowInfo.get(node).duration()));
            selectionDetails(node, null, null, summary);
            var songs = section("Songs");
            details.getChildren().add(songs);
            // Songs are numbered from 1 in playlist order.
            int index = 1;
            for (var songEntry : node.playlist().getSongs()) {
                String description = LibraryDetails.startModeDescription(songEntry);
                // The delay in seconds is shown only for the WAIT_PERIOD start mode; other modes
                // show just their icon, with the description in the tooltip.
                var mode = new Label(songEntry.startMode == uToolPlaylist.START_MODE.WAIT_PERIOD
                        ? songEntry.startModeDelay + " s" : "", LibraryIcons.startMode(songEntry.startMode));
                mode.setMinWidth(68);
                mode.setPrefWidth(68);
                mode.setMaxWidth(68);
                mode.setTooltip(new Tooltip(description));
                mode.setAccessibleText(description);
                var number = new Label((index++) + ".");
                number.setMinWidth(36);
                var songTitle = wrapped(songEntry.project == null
                        ? "Unavailable song" : songEntry.project.getSongName());
                HBox.setHgrow(songTitle, Priority.ALWAYS);
                var line = new HBox(10, mode, number, songTitle);
                // Icons are added only when the Icons column is visible and the entry has a
                // non-blank file name; a null graphic adds nothing.
                if (showSongIcons.get() && songEntry.project != null && songEntry.project.getFileName() != null
                        && !songEntry.project.getFileName().isBlank()) {
                    Node icons = propertyIcons.wrappingGraphic(Path.of(songEntry.project.getFileName()));
                    if (icons != null) {
                        line.getChildren().add(icons);
                    }
                }
                line.setAlignment(Pos.CENTER_LEFT);
                line.getStyleClass().add("detail-list-row");
                songs.getChildren().add(line);
            }
        } else if (node.category() == ProjectLibraryLayout.Category.MULTITRACK_SONGS
                || node.category() == ProjectLibraryLayout.Category.STEREO_SONGS) {
            summary.getChildren().add(detailRow("Songs", Long.toString(node.count(LibraryNode.Kind.SONG))));
        } else if (node.category() == ProjectLibraryLayout.Category.PLAYLISTS
                || node.category() == ProjectLibraryLayout.Category.MULTITRACK_PLAYLISTS
                || node.category() == ProjectLibraryLayout.Category.STEREO_PLAYLISTS) {
            summary.getChildren().add(detailRow("Playlists", Long.toString(node.count(LibraryNode.Kind.PLAYLIST))));
        } else {
            summary.getChildren().addAll(detailRow("Songs", Long.toString(node.count(LibraryNode.Kind.SONG))),
                    detailRow("Playlists", Long.toString(node.count(LibraryNode.Kind.PLAYLIST))),
                    detailRow("Errors", Long.toString(node.count(LibraryNode.Kind.ERROR))));
        }
    }

    /** Picks the node whose songs the batch property dialog works on. */
    private LibraryNode batchPropertyScope() {
        TreeItem<LibraryNode> selection = tree.getSelectionModel().getSelectedItem();
        if (selection == null) {
            return tree.getRoot().getValue();
        }
        LibraryNode node = selection.getValue();
        if (node.kind() == LibraryNode.Kind.SONG
                || (node.kind() == LibraryNode.Kind.ERROR && node.category() != null
                && ".songprj".equals(node.category().extension()))) {
            // The parent is taken from the displayed tree, which may be the filtered copy; its
            // value is the same node as in the full tree.
            return selection.getParent().getValue();
        }
        if (node.category() != null && ".playlistprj".equals(node.category().extension())) {
            TreeItem<LibraryNode> device = selection.getParent();
            while (device != null && device.getValue().kind() != LibraryNode.Kind.DEVICE) {
                device = device.getParent();
            }
            return device == null ? node : device.getValue();
        }
        return node;
    }

    /**
     * Redraws the Icons column, and rebuilds playlist details, the only details that show property
     * icons.
     */
    private void refreshSongIconViews() {
        tree.refresh();
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        if (selected != null && selected.getValue().playlist() != null) {
            cancelDetails();
            showDetails(selected.getValue());
        }
    }

    /**
     * Reloads property icons on the loader thread from the full tree's library node. The result is
     * dropped if the page closed or the library was reloaded meanwhile.
     */
    private void reloadPropertyIcons() {
        TreeItem<LibraryNode> root = fullTreeRoot();
        if (root == null || closed) {
            return;
        }
        LibraryNode library = root.getValue();
        Path path = settings.getCurrent().projectLibrary();
        Task<SongPropertyIcons> task = new Task<>() {

            @Override
            protected SongPropertyIcons call() {
                return SongPropertyIcons.load(path, library, List.of());
            }
        };
        task.setOnSucceeded(event -> {
            if (!closed && fullTreeRoot() == root) {
                propertyIcons = task.getValue();
                refreshSongIconViews();
            }
        });
        loader.submit(task);
    }

    /** Populates one detail section without losing the section's heading. */
    private void showSongProperties(LibraryNode node, VBox properties) {
        Path root = settings.getCurrent().projectLibrary();
        properties.getChildren().remove(1, properties.getChildren().size());
        try {
            // Read errors are shown in the section instead of being thrown, and the Edit button is
            // still added.
            var values = SetlistLibrary.songValues(root, node.path());
            if (values.isEmpty()) {
                properties.getChildren().add(wrapped("No library properties defined"));
            }
            for (var value : values) {
                properties.getChildren().add(detailRow(value.label(), value.value()));
            }
        } catch (IOException | RuntimeException ex) {
            properties.getChildren().add(wrapped("Could not read song properties: " + ex.getMessage()));
        }
        var edit = new Button("Edit Properties…", LibraryIcons.action("Edit"));
        edit.setOnAction(event -> {
            // After a saved edit the section is rebuilt in place and the icons reloaded; the rest
            // of the details pane is left as it is.
            if (SongPropertiesDialog.show(getScene().getWindow(), root, node.path(), node.name())) {
                showSongProperties(node, properties);
                reloadPropertyIcons();
            }
        });
        properties.getChildren().add(edit);
    }

    /** Default export folder of a song on its device, or "Unavailable". */
    private static String defaultTargetPath(LibraryNode node) {
        try {
            return "/" + ExportPlanService.defaultSongDestination(node.song().getSongName(),
                    LibraryDetails.isStereo(node), node.device());
        } catch (IOException exception) {
            return "Unavailable";
        }
    }

    /**
     * Loads size, modification time, channels and related playlists in the background and ignores results of
     * tasks that are no longer current.
     */
    private void selectionDetails(LibraryNode node, Label durationValue, VBox midi, VBox summary) {
        var size = new Label("…");
        var modified = new Label("…");
        var extra = new VBox(8);
        if (durationValue != null) {
            var file = new Label();
            // The binding keeps the combined row in step with the two labels the task updates.
            file.textProperty().bind(size.textProperty()
                    .concat(" · Modified ")
                    .concat(modified.textProperty()));
            summary.getChildren().add(detailRow("Project file", file));
        } else {
            summary.getChildren().addAll(detailRow("Size", size), detailRow("Modified", modified));
        }
        details.getChildren().add(extra);
        // For a song with a linked MIDI file, timing results go into the existing MIDI section;
        // otherwise a new "Source timing" section is added to the extra area.
        if (durationValue != null) {
            boolean linkedMidi = !node.song().getMidiFileName().isBlank();
            VBox timing = linkedMidi ? midi : section("Source timing");
            if (!linkedMidi) {
                extra.getChildren().add(timing);
            }
            loadTiming(node, timing, durationValue);
        }
        // The library root is read on the FX thread before the task starts, so the background
        // thread does not touch the tree.
        LibraryNode library = fullTreeRoot().getValue();
        var task = new Task<LibraryDetails>() {

            @Override
            protected LibraryDetails call() throws Exception {
                return LibraryDetails.read(node, library);
            }
        };
        detailTask = task;
        task.setOnSucceeded(event -> {
            // A result from a superseded task is ignored, so it cannot write into a pane built for
            // another selection.
            if (detailTask != task) {
                return;
            }
            LibraryDetails info = task.getValue();
            size.setText(info.size());
            modified.setText(info.modified());
            // Channel rows are shown only for songs that are not stereo.
            if (node.song() != null && !LibraryDetails.isStereo(node)) {
                var channels = section("Channel View");
                channels.setSpacing(4);
                channels.getStyleClass().add("library-channel-details");
                extra.getChildren().add(channels);
                if (info.channels().isEmpty()) {
                    channels.getChildren().add(new Label("No assigned channels"));
                }
                for (String text : info.channels()) {
                    // Example: "1: Kick" becomes key "1" and value "Kick"; a text without ": "
                    // gets an empty key and the whole text as value.
                    int separator = text.indexOf(": ");
                    var row = detailRow(separator < 0 ? "" : text.substring(0, separator),
                            separator < 0 ? text : text.substring(separator + 2));
                    ((Label) row.getChildren().getFirst()).setMinWidth(32);
                    ((Label) row.getChildren().getFirst()).setPrefWidth(32);
                    row.getStyleClass().add("detail-list-row");
                    channels.getChildren().add(row);
                }
            }
            if (node.song() != null) {
                var playlists = section("Related playlists · " + info.relatedPlaylists().size());
                extra.getChildren().add(playlists);
                if (info.relatedPlaylists().isEmpty()) {
                    playlists.getChildren().add(new Label("None"));
                }
                for (LibraryDetails.RelatedPlaylist playlist : info.relatedPlaylists()) {
                    var link = new Hyperlink(playlist.name());
                    link.setWrapText(true);
                    link.setTooltip(new Tooltip(playlist.path().toString()));
                    link.disableProperty().bind(refresh.disableProperty());
                    // If the playlist is not in the displayed tree, clearing the search restores
                    // the full tree right away through the text listener, and the lookup is
                    // repeated there.
                    link.setOnAction(click -> {
                        if (findItem(tree.getRoot(), playlist.path()) == null) {
                            // The playlist may be hidden by the current filter; clear it to reach the target.
                            librarySearch.clear();
                        }
                        TreeItem<LibraryNode> item = findItem(tree.getRoot(), playlist.path());
                        if (item != null) {
                            selectVisible(item);
                        }
                    });
                    link.setGraphic(LibraryIcons.entry(LibraryNode.Kind.PLAYLIST));
                    link.getStyleClass().add("detail-playlist-link");
                    link.setMaxWidth(Double.MAX_VALUE);
                    playlists.getChildren().add(link);
                }
            }
        });
        // Failure replaces the placeholders with a dash; other sections are left unchanged.
        task.setOnFailed(event -> {
            if (detailTask != task) {
                return;
            }
            size.setText("—");
            modified.setText("—");
        });
        detailLoader.submit(task);
    }

    /** Shows the source timing check and, where possible, the timing update action. */
    private void loadTiming(LibraryNode node, VBox timingSection, Label durationValue) {
        var snapshot = settings.getCurrent();
        boolean linkedMidi = !node.song().getMidiFileName().isBlank();
        // The Logic correction applies only when the setting is on and a MIDI file is linked.
        boolean logicMidi = snapshot.fixLogicMidi() && linkedMidi;
        if (logicMidi) {
            // The Logic correction can change the song duration, so the stored value is not shown
            // until the measured one is known.
            durationValue.setText("Calculating…");
        }
        var label = wrapped("Checking source timing…");
        timingSection.getChildren().add(label);
        // Runs on detailLoader, so it waits behind any detail task queued before it.
        var task = new InspectTimingTask(this, node, snapshot);
        timingTask = task;
        task.setOnSucceeded(event -> {
            if (timingTask != task) {
                return;
            }
            ProjectManagement.Timing timing = task.getValue();
            if (logicMidi) {
                durationValue.setText(LibraryRowInfo.formatDuration(timing.measured()));
            }
            // Up-to-date timing removes the checking label. A linked MIDI file still gets a
            // disabled button whose tooltip confirms the state; without MIDI the whole section is
            // removed from its parent.
            if (!timing.stale()) {
                timingSection.getChildren().remove(label);
                if (linkedMidi) {
                    addProjectButtonToTiming(node, timingSection, snapshot, true, timing);
                } else if (timingSection.getParent() instanceof VBox parent) {
                    parent.getChildren().remove(timingSection);
                }
                return;
            }
            // Stale timing turns the label into an error for linked MIDI; otherwise it shows the
            // warning that needs review, or a note that a small correction is available.
            if (linkedMidi) {
                label.setText(ProjectManagement.midiTimingError(timing));
                label.getStyleClass().add("library-error");
            } else {
                label.setText(timing.needsReview() ? timing.warning()
                        : "A small timing correction is available.");
            }
            addProjectButtonToTiming(node, timingSection, snapshot, linkedMidi, timing);
        });
        // On failure the stored duration is restored and marked "(saved)", because "Calculating…"
        // was shown in its place.
        task.setOnFailed(event -> {
            if (timingTask != task) {
                return;
            }
            if (logicMidi) {
                durationValue.setText(LibraryRowInfo.formatDuration(node.song().getDurationSeconds()) + " (saved)");
            }
            label.setText("Source timing unavailable: " + task.getException().getMessage());
        });
        detailLoader.submit(task);
    }

    /**
     * Adds the timing button when ProjectManagement allows a timing update for this node and
     * snapshot. It is usable only when the timing is stale; its tooltip explains which change it
     * makes.
     */
    private void addProjectButtonToTiming(LibraryNode node, VBox timingSection, ApplicationSettings snapshot,
            boolean linkedMidi, ProjectManagement.Timing timing) {
        if (!ProjectManagement.canUpdateTiming(node, snapshot)) {
            return;
        }
        var sync = new Button(linkedMidi ? "Correct MIDI Timing…" : "Update Project Timing…");
        String action = !timing.stale() ? "MIDI and project timing are up to date"
                : timing.logicCorrection() ? "Correct the original MIDI file and update the song duration"
                        : "Update the timing stored in the song project";
        sync.setTooltip(new Tooltip(action));
        sync.setGraphic(LibraryIcons.action(sync.getText()));
        // A stale result enables the button together with the refresh button; an up-to-date one
        // keeps it disabled.
        if (timing.stale()) {
            sync.disableProperty().bind(refresh.disableProperty());
        } else {
            sync.setDisable(true);
        }
        sync.setOnAction(event -> {
            // Settings may have changed since the check, so they are read and tested again.
            var current = settings.getCurrent();
            if (!ProjectManagement.canUpdateTiming(node, current)) {
                return;
            }
            // With Fix Logic MIDI the original MIDI file is changed, so ask first.
            if (current.fixLogicMidi() && linkedMidi
                    && !EditorDialogs.confirm(getScene().getWindow(), "Update MIDI and song duration",
                            "Apply the correction to the original MIDI file and update the song?",
                            "Update MIDI and song")) {
                return;
            }
            // Uses runProjectAction directly, so the tree is refreshed even when no files changed;
            // only a change with files is recorded for undo, with the history capped at 20 entries
            // and redo cleared.
            runProjectAction("Updating project timing…", () -> ProjectManagement.repairTiming(node, current),
                    change -> {
                        if (!change.files().isEmpty()) {
                            past.addLast(change);
                            if (past.size() > 20) {
                                past.removeFirst();
                            }
                            future.clear();
                        }
                        refresh(node.path());
                    });
        });
        timingSection.getChildren().add(sync);
    }

    /**
     * The heading is always the first child; showSongProperties relies on this index.
     */
    private static VBox section(String title) {
        var box = new VBox(6, heading(title));
        box.getStyleClass().add("detail-card");
        return box;
    }

    /**
     * Wraps the string value in a label and builds the same row.
     */
    private static HBox detailRow(String key, String value) {
        return detailRow(key, wrapped(value));
    }

    /**
     * Key labels are fixed at 110 pixels so values line up across rows; the value wraps and takes
     * the remaining width.
     */
    private static HBox detailRow(String key, Label value) {
        var keyLabel = new Label(key);
        keyLabel.getStyleClass().add("detail-key");
        keyLabel.setMinWidth(110);
        keyLabel.setPrefWidth(110);
        value.setWrapText(true);
        value.setMinWidth(0);
        HBox.setHgrow(value, Priority.ALWAYS);
        HBox row = new HBox(12, keyLabel, value);
        row.setMinWidth(0);
        HBox.setHgrow(row, Priority.ALWAYS);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private static Label heading(String title) {
        var label = new Label(title);
        label.getStyleClass().add("library-section");
        return label;
    }

    /**
     * Cancels and forgets the missing-audio, timing and detail tasks. Their handlers compare
     * themselves with these fields, so a result that still arrives is ignored.
     */
    private void cancelDetails() {
        if (missingAudioTask != null) {
            missingAudioTask.cancel(true);
            missingAudioTask = null;
        }
        if (timingTask != null) {
            timingTask.cancel(true);
            timingTask = null;
        }
        if (detailTask != null) {
            detailTask.cancel(true);
            detailTask = null;
        }
    }

    /**
     * Recomputes every button state from the busy flags and the selection, and is called after
     * each change to them. The check for changed settings here also clears the undo history.
     */
    private void updateActions() {
        boolean busy = folderBusy || loading != null;
        refresh.setDisable(busy);
        if (!settings.getCurrent().equals(historySettings)) {
            // Undo history only applies to the settings it was recorded with; drop it when they change.
            past.clear();
            future.clear();
            historySettings = settings.getCurrent();
        }
        undo.setDisable(busy || past.isEmpty());
        redo.setDisable(busy || future.isEmpty());
        // Tooltips name the change that would be undone or redone, the last entry of each stack.
        undo.setTooltip(past.isEmpty() ? null : new Tooltip("Undo: " + past.getLast().label()));
        redo.setTooltip(future.isEmpty() ? null : new Tooltip("Redo: " + future.getLast().label()));
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        LibraryNode value = selected == null ? null : selected.getValue();
        // Each create or edit button is visible only when its service accepts the selected node,
        // and disabled while the page is busy.
        boolean addStereo = StereoSongService.canCreate(value);
        newStereo.setVisible(addStereo);
        newStereo.setManaged(addStereo);
        newStereo.setDisable(busy || !addStereo);
        boolean create = SongEditorService.canCreate(value);
        boolean edit = SongEditorService.canEdit(value);
        newSong.setVisible(create);
        newSong.setManaged(create);
        newSong.setDisable(busy || !create);
        editSong.setVisible(edit);
        editSong.setManaged(edit);
        editSong.setDisable(busy || !edit);
        boolean mixSong = canOpenMixer(value);
        mixer.setVisible(mixSong);
        mixer.setManaged(mixSong);
        mixer.setDisable(busy || !mixSong);
        boolean createPlaylist = PlaylistEditorService.canCreate(value);
        boolean editExistingPlaylist = PlaylistEditorService.canEdit(value);
        newPlaylist.setVisible(createPlaylist);
        newPlaylist.setManaged(createPlaylist);
        newPlaylist.setDisable(busy || !createPlaylist);
        editPlaylist.setVisible(editExistingPlaylist);
        editPlaylist.setManaged(editExistingPlaylist);
        editPlaylist.setDisable(busy || !editExistingPlaylist);
        // New Folder also requires that the folder service finds a target directory for the
        // selected node.
        newFolder.setDisable(busy || selected == null
                || folders.targetDirectory(selected.getValue(), settings.getCurrent()) == null);
    }

    /**
     * Builds the context menu: project management, song properties, show preparation, setlists,
     * then the extra commands. An empty list means no menu is shown.
     */
    private List<MenuItem> projectActions(LibraryNode node) {
        List<MenuItem> items = new ArrayList<>();

        if (ProjectManagement.isProject(node)) {

            if (node.problem() == null) {
                items.add(action("Duplicate…", () -> duplicate(node)));
            }
            items.add(action("Delete", () -> deleteProject(node)));
        }
        if (node.song() != null && node.problem() == null) {
            items.add(action("Song Properties…", () -> {
                if (SongPropertiesDialog.show(getScene().getWindow(),
                        settings.getCurrent().projectLibrary(), node.path(), node.name())) {
                    // The details are rebuilt directly here, without calling cancelDetails first.
                    showDetails(node);
                    reloadPropertyIcons();
                }
            }));
        }
        if (canPrepareShow(node)) {
            items.add(action("Prepare for Show…", () -> prepareShow(node)));
        }
        if (canOpenSetlists(node)) {
            items.add(action("Setlists…", () -> openSetlists(node)));
        }
        items.addAll(otherProjectActions(node));
        return items;
    }

    /**
     * Copy Sources is offered for any non-root node with at least one song below it. Relocation is
     * offered only after a missing-audio check for this path has found missing files.
     */
    private List<MenuItem> otherProjectActions(LibraryNode node) {
        List<MenuItem> items = new ArrayList<>();
        if (node.kind() != LibraryNode.Kind.ROOT && node.count(LibraryNode.Kind.SONG) > 0) {
            items.add(action(COPY_SOURCES_ACTION, () -> {
                var snapshot = settings.getCurrent();
                // Settings are read when the command runs, not when the menu is built.
                projectAction("Copying sources…", () -> ProjectManagement.collectAudio(node, snapshot));
            }));
        }
        // Boolean.TRUE.equals treats an unchecked path, which has no entry, as false.
        if (Boolean.TRUE.equals(missingAudio.get(node.path()))) {
            items.add(action("Relocate missing audio files…", () -> relocateAudio(node)));
        }
        return items;
    }

    /**
     * Setlists apply to playlists without a problem.
     */
    private static boolean canOpenSetlists(LibraryNode node) {
        return node.playlist() != null && node.problem() == null;
    }

    private void openSetlists(LibraryNode node) {
        SetlistDialog.show(getScene().getWindow(), settings.getCurrent().projectLibrary(),
                node.path(), node.playlist().getPlaylistName(), node.playlist().getSongs(),
                this::reloadPropertyIcons);
    }

    /**
     * Show preparation additionally needs the playlist to belong to a device.
     */
    private static boolean canPrepareShow(LibraryNode node) {
        return node.playlist() != null && node.device() != null && node.problem() == null;
    }

    /**
     * The dialog can refresh changed songs and reload icons through these callbacks.
     */
    private void prepareShow(LibraryNode node) {
        new ShowPreparationDialog(getScene().getWindow(), node, settings.getCurrent(),
                this::refreshSongs, this::reloadPropertyIcons).showAndWait();
    }

    /**
     * Serves as the menu text and as the key for giving the button a shorter label.
     */
    private static final String COPY_SOURCES_ACTION = "Copy Sources to Audio Library";

    /**
     * Earlier extras are removed first, so this can run again when the missing-audio check
     * completes. A single extra command becomes a plain button; two or more are grouped in an
     * "Actions" menu button.
     */
    private void renderOtherProjectActions(LibraryNode node, FlowPane buttons) {
        buttons.getChildren().removeIf(child -> child.getStyleClass().contains("project-extra-action"));
        if (canPrepareShow(node)) {
            var prepare = new Button("Prepare for Show…", LibraryIcons.action("Export"));
            prepare.getStyleClass().add("project-extra-action");
            prepare.disableProperty().bind(refresh.disableProperty());
            prepare.setOnAction(event -> prepareShow(node));
            buttons.getChildren().add(prepare);
        }
        if (canOpenSetlists(node)) {
            var setlists = new Button("Setlists…", LibraryIcons.action("Setlists"));
            setlists.getStyleClass().add("project-extra-action");
            setlists.disableProperty().bind(refresh.disableProperty());
            setlists.setOnAction(event -> openSetlists(node));
            buttons.getChildren().add(setlists);
        }
        List<MenuItem> commands = otherProjectActions(node);
        Node other = null;
        if (commands.size() == 1) {
            MenuItem command = commands.getFirst();
            var button = new Button(command.getText(), LibraryIcons.action(command.getText()));
            if (COPY_SOURCES_ACTION.equals(command.getText())) {
                // Short visible text; the full name stays in the tooltip and accessible text.
                button.setText("Copy Sources");
                button.setAccessibleText(COPY_SOURCES_ACTION);
                button.setTooltip(new Tooltip(COPY_SOURCES_ACTION));
            }
            // The button fires the menu item, which runs the same handler as the context menu.
            button.setOnAction(event -> command.fire());
            other = button;
        } else if (!commands.isEmpty()) {
            other = new MenuButton("Actions", LibraryIcons.action("Actions"), commands.toArray(MenuItem[]::new));
        }
        if (other != null) {
            other.getStyleClass().add("project-extra-action");
            other.disableProperty().bind(refresh.disableProperty());
            buttons.getChildren().add(other);
        }
        // The pane is hidden and takes no space when it holds no buttons at all.
        buttons.setVisible(!buttons.getChildren().isEmpty());
        buttons.setManaged(buttons.isVisible());
    }

    /** Counts missing audio files in the background and then offers the relocate action if needed. */
    private void checkMissingAudio(LibraryNode node, FlowPane actions) {
        if (node.kind() == LibraryNode.Kind.ROOT || !ProjectManagement.canRelocate(node)) {
            return;
        }
        var snapshot = settings.getCurrent();
        var task = new Task<Integer>() {

            @Override
            protected Integer call() throws Exception {
                return ProjectManagement.missingAudio(node, snapshot);
            }
        };
        missingAudioTask = task;
        task.setOnSucceeded(event -> {
            if (closed || missingAudioTask != task) {
                return;
            }
            // Stores whether any audio file is missing, then renders the actions again so the
            // command appears.
            missingAudio.put(node.path(), task.getValue() > 0);
            renderOtherProjectActions(node, actions);
        });
        detailLoader.submit(task);
    }

    /**
     * Two stages: the folder search runs in the background behind a progress dialog, then a
     * summary asks for confirmation, and the relocation itself runs as an undoable project action.
     */
    private void relocateAudio(LibraryNode node) {
        if (closed || folderBusy || loading != null) {
            return;
        }
        var chooser = new DirectoryChooser();
        chooser.setTitle("Find missing audio files in folder");
        var selected = chooser.showDialog(getScene().getWindow());
        if (selected == null) {
            return;
        }
        var snapshot = settings.getCurrent();
        // The page is busy during the search; each outcome below clears the flag before doing
        // anything else.
        folderBusy = true;
        status.set("Searching for missing audio files…");
        updateActions();
        var inspect = new Task<ProjectManagement.RelocationPlan>() {

            @Override
            protected ProjectManagement.RelocationPlan call() throws Exception {
                return ProjectManagement.planRelocation(node, selected.toPath(), snapshot);
            }
        };
        var progress = new Dialog<Void>();
        progress.initOwner(getScene().getWindow());
        progress.setTitle("Find missing audio files");
        progress.getDialogPane().setContent(new Label("Searching the selected folder and its subfolders…"));
        progress.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        progress.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        // Closing the progress dialog cancels the search. The handler is removed before the dialog
        // is closed in code, so closing after a result does not cancel anything.
        progress.setOnCloseRequest(event -> inspect.cancel(true));
        inspect.setOnCancelled(event -> {
            folderBusy = false;
            progress.setOnCloseRequest(null);
            progress.close();
            if (!closed) {
                status.set("Audio search cancelled. No project files were changed.");
                updateActions();
            }
        });
        // folderBusy is cleared before the summary opens, so runProjectAction accepts the
        // relocation afterwards.
        inspect.setOnSucceeded(event -> {
            folderBusy = false;
            progress.setOnCloseRequest(null);
            progress.close();
            if (closed) {
                return;
            }
            updateActions();
            var plan = inspect.getValue();
            // A confirmation is asked only when the plan can be applied; otherwise the dialog just
            // informs.
            var alert = EditorDialogs.alert(plan.canApply()
                    ? Alert.AlertType.CONFIRMATION : Alert.AlertType.INFORMATION, "");
            alert.initOwner(getScene().getWindow());
            alert.setTitle("Relocate missing audio files");
            alert.setHeaderText(plan.canApply()
                    ? "Reconnect " + plan.missing() + " missing audio links?"
                    : plan.missing() == 0 ? "No missing audio files" : "Some audio files could not be matched");
            var content = new StringBuilder("Only project links are updated. Audio files and MIDI links are kept. "
                    + "Song timing is checked again during export.\n\n");
            plan.matches().forEach(match -> content.append(match).append("\n\n"));
            plan.problems().forEach(problem -> content.append(problem).append("\n\n"));
            var summary = new TextArea(content.toString());
            summary.setEditable(false);
            summary.setWrapText(true);
            summary.setPrefSize(680, 320);
            alert.getDialogPane().setContent(summary);
            alert.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
            alert.setResizable(true);
            // The relocation runs only on OK for a plan that can be applied.
            if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK && plan.canApply()) {
                projectAction("Reconnecting audio files…", () -> ProjectManagement.applyRelocation(plan, snapshot));
            } else {
                status.set(plan.canApply() ? "Audio relocation cancelled." : "No project files were changed.");
            }
        });
        inspect.setOnFailed(event -> {
            folderBusy = false;
            if (closed) {
                return;
            }
            updateActions();
            progress.setOnCloseRequest(null);
            progress.close();
            status.set("Could not inspect missing audio files");
            warning("Relocate audio files", inspect.getException().getMessage());
        });
        // show() does not block, so the search is submitted while the progress dialog is open.
        progress.show();
        loader.submit(inspect);
    }

    /**
     * The button follows the busy state of the refresh button.
     */
    private void addProjectButton(FlowPane actions, String text, Runnable handler) {

        var button = new Button(text, LibraryIcons.action(text));
        button.disableProperty().bind(refresh.disableProperty());
        button.setOnAction(event -> handler.run());
        actions.getChildren().add(button);
    }

    private static MenuItem action(String text, Runnable handler) {
        var item = new MenuItem(text, LibraryIcons.action(text));
        item.setOnAction(event -> handler.run());
        return item;
    }

    /**
     * The default name is the project name followed by " Copy". The entered name is stripped;
     * cancelling the dialog does nothing.
     */
    private void duplicate(LibraryNode node) {
        if (folderBusy || loading != null) {
            return;
        }
        var dialog = new TextInputDialog(node.name() + " Copy");
        dialog.initOwner(getScene().getWindow());
        dialog.setTitle("Duplicate Project");
        dialog.setHeaderText("Name for the project copy");
        dialog.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        dialog.showAndWait().map(String::strip).ifPresent(name -> {
            var current = settings.getCurrent();
            projectAction("Duplicating project…", () -> ProjectManagement.duplicate(node, name, current));
        });
    }

    /**
     * The warning text depends on the category extension: songs mention playlists that use them,
     * playlists mention that their songs are kept.
     */
    private void deleteProject(LibraryNode node) {
        if (folderBusy || loading != null) {
            return;
        }
        var alert = EditorDialogs.alert(Alert.AlertType.CONFIRMATION, "");
        alert.initOwner(getScene().getWindow());
        alert.setTitle("Delete Project");
        alert.setHeaderText("Delete “" + node.name() + "” from the Project Library?");
        alert.setContentText(".songprj".equals(node.category().extension())
                ? "Audio files are kept. Playlists that use this song will show it as missing until the project is restored."
                : "The songs referenced by this playlist are kept.");
        alert.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            var current = settings.getCurrent();
            projectAction("Deleting project…", () -> ProjectManagement.delete(node, current));
        }
    }

    /**
     * Records the change for undo and refreshes, selecting the path the change names. A change
     * with no files is reported as already present in the Audio Library and is neither recorded
     * nor refreshed.
     */
    private void projectAction(String busyText, Callable<ProjectManagement.Change> action) {
        runProjectAction(busyText, action, change -> {
            if (change.files().isEmpty()) {
                status.set("All selected sources are already in the Audio Library.");
                return;
            }
            past.addLast(change);
            if (past.size() > 20) {
                past.removeFirst();
            }
            future.clear();
            refresh(change.select());
        });
    }

    /** Replays project-management actions without blocking the JavaFX Thread or bypassing page exclusivity. */
    private void replay(boolean backwards) {
        var from = backwards ? past : future;
        var to = backwards ? future : past;
        var snapshot = settings.getCurrent();
        if (!snapshot.equals(historySettings) || from.isEmpty()) {
            return;
        }
        // The change is only looked at here; it leaves its stack after success, so a failed replay
        // keeps it in place.
        var change = from.getLast();
        runProjectAction(backwards ? "Undoing project action…" : "Redoing project action…", () -> {
            if (backwards) {
                change.undo(snapshot);
            } else {
                change.redo(snapshot);
            }
            return change;
        }, completed -> {
            from.removeLast();
            to.addLast(completed);
            Path select = completed.select();
            // Example: undoing a duplicate that created one file (no "before" state) removes it,
            // so its parent folder is selected; for a single file that existed before, the file
            // itself is selected.
            if (backwards && completed.files().size() == 1) {
                var file = completed.files().getFirst();
                select = file.before() == null ? file.path().getParent() : file.path();
            }
            refresh(select);
        });
    }

    /** Runs one project action in the background while the page is marked busy. */
    private void runProjectAction(String busyText, Callable<ProjectManagement.Change> action,
                                  Consumer<ProjectManagement.Change> onSuccess) {
        if (closed || folderBusy || loading != null) {
            return;
        }
        folderBusy = true;
        status.set(busyText);
        updateActions();
        var task = new WorkTask(this, action);
        task.setOnSucceeded(event -> {
            folderBusy = false;
            if (closed) {
                return;
            }
            onSuccess.accept(task.getValue());
            updateActions();
        });
        task.setOnFailed(event -> {
            folderBusy = false;
            if (closed) {
                return;
            }
            updateActions();
            status.set("Project action failed");
            warning("Project action failed", task.getException().getMessage());
        });
        loader.submit(task);
    }

    /**
     * The mixer opens only for valid SONG nodes that carry song data.
     */
    private static boolean canOpenMixer(LibraryNode node) {
        return node != null && node.kind() == LibraryNode.Kind.SONG && node.song() != null && node.problem() == null;
    }

    /**
     * Asks for a WAV file and a song name, then creates the song in the background and rescans the
     * library with no row to select.
     */
    private void addStereo() {
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        if (closed || folderBusy || loading != null || selected == null
                || !StereoSongService.canCreate(selected.getValue())) {
            return;
        }
        Window owner = getScene().getWindow();
        FileChooser source = new FileChooser();
        source.setTitle("Choose stereo WAV");
        source.getExtensionFilters().add(new FileChooser.ExtensionFilter("WAV", "*.wav", "*.WAV"));
        File sourceFile = source.showOpenDialog(owner);
        if (sourceFile == null) {
            return;
        }
        // Example: "Take 1.WAV" suggests "Take 1"; the regular expression removes the extension in
        // any letter case.
        String defaultName = sourceFile.getName().replaceFirst("(?i)[.]wav$", "");
        TextInputDialog name = new TextInputDialog(defaultName);
        name.initOwner(owner);
        name.setTitle("Add Stereo Song");
        name.setHeaderText(null);
        name.setContentText("Song name");
        name.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        Optional<String> result = name.showAndWait();
        if (result.isEmpty()) {
            return;
        }
        var snapshot = settings.getCurrent();
        folderBusy = true;
        updateActions();
        var task = new Task<Path>() {

            @Override
            protected Path call() throws Exception {
                return StereoSongService.create(selected.getValue(), snapshot, sourceFile.toPath(), result.get());
            }
        };
        task.setOnSucceeded(event -> {
            folderBusy = false;
            if (!closed) {
                refresh();
            }
        });
        task.setOnFailed(event -> {
            folderBusy = false;
            if (!closed) {
                updateActions();
                warning("Could not add stereo song", task.getException().getMessage());
            }
        });
        loader.submit(task);
    }

    /**
     * The song editor reports each save and its closing separately, as the callback comment below
     * states.
     */
    private void openSong(boolean edit) {
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        if (closed || folderBusy || loading != null || selected == null) {
            return;
        }
        LibraryNode node = selected.getValue();
        if (edit ? !SongEditorService.canEdit(node) : !SongEditorService.canCreate(node)) {
            return;
        }
        // Each save in the editor refreshes only the saved song; the second callback does a full refresh.
        SongEditorWindow.showWithSaveNotification(getScene().getWindow(), node, settings.getCurrent(),
                edit, saved -> refreshSavedSong(node, saved), this::refresh);
    }

    /**
     * Re-checks busy state and the node before opening, since the button state may be out of date.
     */
    private void openPlaylist(boolean edit) {
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        if (closed || folderBusy || loading != null || selected == null) {
            return;
        }
        LibraryNode node = selected.getValue();
        if (edit ? !PlaylistEditorService.canEdit(node) : !PlaylistEditorService.canCreate(node)) {
            return;
        }
        PlaylistEditorWindow.show(getScene().getWindow(), node, settings.getCurrent(), edit, this::refresh,
                showSongIcons);
    }

    /**
     * Creates a folder in the background, inserts it into the tree without a full rescan, and
     * starts an inline name edit on it.
     */
    private void createFolder() {

        // A filtered tree is presentation only; clear the filter so the new folder lands in the full tree.
        if (unfilteredRoot != null) {
            librarySearch.clear();
        }
        TreeItem<LibraryNode> selected = tree.getSelectionModel().getSelectedItem();
        if (folderBusy || loading != null || selected == null) {
            return;
        }
        var snapshot = settings.getCurrent();
        Path target = folders.targetDirectory(selected.getValue(), snapshot);
        if (target == null) {
            return;
        }
        // The target must already be in the tree; otherwise nothing is created.
        TreeItem<LibraryNode> parent = findItem(tree.getRoot(), target);
        if (parent == null) {
            return;
        }
        // Kept so that a library reload during the task can be detected; in that case a full
        // refresh replaces the local insert.
        TreeItem<LibraryNode> originalRoot = tree.getRoot();
        LibraryNode selection = selected.getValue();
        folderBusy = true;
        updateActions();
        var task = new Task<Path>() {

            @Override
            protected Path call() throws Exception {
                return folders.create(selection, snapshot);
            }
        };
        task.setOnSucceeded(event -> {
            folderBusy = false;
            if (closed) {
                return;
            }
            if (tree.getRoot() != originalRoot) {
                refresh();
                return;
            }
            LibraryNode context = parent.getValue();
            Path path = task.getValue();
            // The new folder node takes device and category from its parent and has no children;
            // it is then sorted in and the ancestors are rebuilt.
            TreeItem<LibraryNode> created = treeItem(new LibraryNode(path.getFileName().toString(), path,
                    LibraryNode.Kind.FOLDER, context.device(), context.category(), null, null, null, List.of()));
            parent.getChildren().add(created);
            sortFolders(parent);
            syncAncestors(parent);
            selectVisible(created);
            // Marks the new row as the only folder ProjectNameCell may edit inline.
            editableFolder = created;
            updateActions();
            // Begin the inline edit on the next pulse, after the row is attached and selected.
            Platform.runLater(() -> {
                if (!closed && editableFolder == created && tree.getRoot() == originalRoot) {
                    tree.edit(tree.getRow(created), nameColumn);
                }
            });
        });
        task.setOnFailed(event -> {
            folderBusy = false;
            if (!closed) {
                updateActions();
                warning("Could not create folder", task.getException().getMessage());
            }
        });
        loader.submit(task);
    }

    /**
     * Only the folder marked for editing can be renamed. The mark is cleared at once so a focus
     * loss after Enter cannot start a second rename.
     */
    private void renameFolder(TreeItem<LibraryNode> item, String requestedName) {
        if (item != editableFolder || folderBusy) {
            return;
        }
        editableFolder = null;
        LibraryNode before = item.getValue();
        TreeItem<LibraryNode> originalRoot = tree.getRoot();
        folderBusy = true;
        updateActions();
        var task = new Task<Path>() {

            @Override
            protected Path call() throws Exception {
                return folders.rename(before.path(), requestedName);
            }
        };
        task.setOnSucceeded(event -> {
            folderBusy = false;
            if (closed) {
                return;
            }
            if (tree.getRoot() != originalRoot) {
                refresh();
                return;
            }
            Path path = task.getValue();
            rowInfo.remove(before);
            // Kind, device and category are carried over; song, playlist and problem are null and
            // the child list is empty, as for a newly created folder.
            LibraryNode renamed = new LibraryNode(path.getFileName().toString(), path, before.kind(),
                    before.device(), before.category(), null, null, null, List.of());
            item.setValue(renamed);
            rowInfo.put(renamed, LibraryRowInfo.from(renamed));
            sortFolders(item.getParent());
            syncAncestors(item.getParent());
            selectVisible(item);
            showDetails(renamed);
            tree.refresh();
            updateActions();
        });
        task.setOnFailed(event -> {
            folderBusy = false;
            if (closed) {
                return;
            }
            if (tree.getRoot() == originalRoot) {
                selectVisible(item);
                tree.refresh();
            }
            updateActions();
            // A name clash gets its own message; other failures show the exception message. Either
            // way the old name stays.
            warning("Folder name not changed", task.getException() instanceof FileAlreadyExistsException
                    ? "A folder or file with this name already exists. The previous name has been kept."
                    : task.getException().getMessage() + "\nThe previous name has been kept.");
        });
        loader.submit(task);
    }

    /**
     * Depth-first, pre-order search comparing paths with equals; returns the first match, or null
     * for a null start item or no match.
     */
    private static TreeItem<LibraryNode> findItem(TreeItem<LibraryNode> item, Path path) {
        if (item == null) {
            return null;
        }
        if (item.getValue().path().equals(path)) {
            return item;
        }
        for (TreeItem<LibraryNode> child : item.getChildren()) {
            TreeItem<LibraryNode> found = findItem(child, path);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Ancestors are expanded first, because the row index is only valid for visible items; then
     * the row is selected, focused in the name column and scrolled into view.
     */
    private void selectVisible(TreeItem<LibraryNode> item) {
        for (TreeItem<LibraryNode> parent = item.getParent(); parent != null; parent = parent.getParent()) {
            parent.setExpanded(true);
        }

        tree.getSelectionModel().select(item);
        int row = tree.getRow(item);
        tree.getFocusModel().focus(row, nameColumn);
        tree.scrollTo(row);
        tree.requestFocus();
    }

    /**
     * Folders come first, because false sorts before true, then names in case-insensitive order,
     * with a case-sensitive tie-break. Example: "beta", "Alpha" and the song "Aa" sort as Alpha,
     * beta, Aa.
     */
    private static void sortFolders(TreeItem<LibraryNode> parent) {
        parent.getChildren().sort(Comparator
                .comparing((TreeItem<LibraryNode> item) -> item.getValue().kind() != LibraryNode.Kind.FOLDER)
                .thenComparing(item -> item.getValue().name(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(item -> item.getValue().name()));
    }

    /**
     * Walks from the given item up to the root, replacing each node with a copy whose children are
     * the item's current child values, and moves the row info to the new node instance.
     */
    private void syncAncestors(TreeItem<LibraryNode> item) {
        while (item != null) {
            LibraryNode old = item.getValue();
            LibraryNode updated = new LibraryNode(old.name(), old.path(), old.kind(), old.device(),
                    old.category(), old.song(), old.playlist(), old.problem(),
                    item.getChildren().stream().map(TreeItem::getValue).toList());
            rowInfo.remove(old);
            item.setValue(updated);
            rowInfo.put(updated, LibraryRowInfo.from(updated));
            item = item.getParent();
        }
    }

    /**
     * The warning opens without blocking, owned by the page's window and styled with its
     * stylesheets when the page is attached to a scene.
     */
    private void warning(String title, String message) {
        var alert = new Alert(Alert.AlertType.WARNING);
        if (getScene() != null) {
            alert.initOwner(getScene().getWindow());
            alert.getDialogPane().getStylesheets().addAll(getScene().getStylesheets());
        }
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.setContentText(message);
        alert.show();
    }

    /**
     * Wrapping labels with an unbounded maximum width fill their row.
     */
    private static Label wrapped(String text) {
        var label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }
    /**
     * `closed` is set first so late handlers return early; shutdownNow then stops both executors,
     * cancelling anything still queued.
     */
    @Override
    public void close() {
        closed = true;
        cancelDetails();
        if (midiTimingScan != null) {
            midiTimingScan.cancel(true);
        }
        detailLoader.shutdownNow();
        if (loading != null) {
            loading.cancel(true);
        }
        loader.shutdownNow();
    }

    /**
     * Result of one library scan: the node tree and its property icons.
     */
    private record LibraryScan(LibraryNode root, SongPropertyIcons icons) {
    }

    /** Result of one saved song's single-row disk refresh and targeted MIDI timing validation. */
    record SavedSongRefresh(List<LibraryNode> projects, String midiWarning) {
    }

    /**
     * Name cell of the tree column. It allows an inline edit only for the folder in editableFolder
     * and passes the entered name to renameFolder.
     */
    private final class ProjectNameCell extends TreeTableCell<LibraryNode, LibraryNode> {

        private TextField editor;
        private TreeItem<LibraryNode> editingItem;

        @Override
        public void startEdit() {
            // Refuses to edit unless this row shows the folder marked for editing and no operation
            // runs.
            if (editableFolder == null || getTreeTableRow() == null || getItem() == null
                    || getTreeTableRow().getTreeItem() != editableFolder || folderBusy) {
                return;
            }
            super.startEdit();
            // The base class may decline to start editing; in that case no editor is installed.
            if (!isEditing()) {
                return;
            }
            editingItem = editableFolder;
            // Remembers the edited item, so a later commit still refers to it if the cell is
            // reused.
            editor = new TextField(getItem().name());
            // Return commits the new name.
            editor.setOnAction(event -> finishName());
            // Escape clears the mark before cancelling, so the focus loss that follows does not
            // commit the name.
            editor.setOnKeyPressed(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    editableFolder = null;
                    cancelEdit();
                    tree.requestFocus();
                    event.consume();
                }
            });
            // Losing focus commits the name while this folder is still the one marked for editing.
            editor.focusedProperty().addListener((focus, wasFocused, focused) -> {
                if (!focused && editingItem != null && editableFolder == editingItem && !folderBusy) {
                    finishName();
                }
            });
            setText(null);
            setGraphic(editor);
            // Focus is requested on the next pulse, after the editor is part of the scene, and all
            // text is selected for replacing.
            Platform.runLater(() -> {
                if (isEditing()) {
                    editor.requestFocus();
                    editor.selectAll();
                }
            });
        }

        /**
         * editingItem is cleared before cancelEdit, so the focus loss it causes finds nothing to
         * commit and a second rename cannot start.
         */
        private void finishName() {
            if (editingItem == null || editableFolder != editingItem) {
                return;
            }
            var item = editingItem;
            editingItem = null;
            String name = editor.getText();
            cancelEdit();
            renameFolder(item, name);
        }

        /**
         * Redraws the normal text and icon after the editor is removed.
         */
        @Override
        public void cancelEdit() {
            super.cancelEdit();
            render(getItem(), isEmpty());
        }

        /**
         * While editing, the editor graphic is left in place.
         */
        @Override
        protected void updateItem(LibraryNode item, boolean empty) {
            super.updateItem(item, empty);
            if (!isEditing()) {
                render(item, empty);
            }
        }

        /**
         * Cells are reused, so the error style is removed before being added again for ERROR rows
         * or rows with a MIDI timing warning, whose text then leads the tooltip.
         */
        private void render(LibraryNode item, boolean empty) {
            getStyleClass().remove("library-error");
            setText(empty || item == null ? null : item.toString());
            setGraphic(empty || item == null ? null : LibraryIcons.entry(item.kind()));
            String timingError = empty || item == null ? null : midiTimingErrors.get(item.path());
            setTooltip(empty || item == null ? null : new Tooltip(timingError == null
                    ? item.path().toString() : "MIDI timing error · " + timingError + "\n" + item.path()));
            setGraphicTextGap(8);
            if (!empty && item != null && (item.kind() == LibraryNode.Kind.ERROR || timingError != null)) {
                getStyleClass().add("library-error");
            }
        }
    }
}
