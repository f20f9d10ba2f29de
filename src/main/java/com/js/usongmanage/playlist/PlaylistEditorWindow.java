/*
 * Edits one playlist in a window-modal JavaFX stage: a draft is loaded on a background thread, and
 * then a tree of available songs is shown on the left and a table of playlist rows on the right.
 * Songs reach the table, and rows move within it, by drag and drop, double-click or buttons. Each
 * edit goes to the draft first; rebuild() then re-syncs the table and updateState() refreshes the
 * status, title and button states. Background work (load, song browsing, save) runs one task at a
 * time through run(), which applies results on the FX thread only while the window is open. A null
 * target means a Project Library playlist; otherwise the playlist lives on an export target.
 */
package com.js.usongmanage.playlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.AppIcons;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.library.LibraryDetails;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.library.ProjectLibraryPane;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.setlist.SetlistDialog;
import com.js.usongmanage.setlist.SongPropertyIcons;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/** Window-modal playlist editor with song drag/drop and reordering. */
public final class PlaylistEditorWindow {
  /**
   * Pseudo-classes set on the row under the pointer during a drag, so the stylesheet can mark the
   * insertion point above or below it; clearDrop() removes both.
   */
  private static final PseudoClass BEFORE =
      PseudoClass.getPseudoClass("drop-before");
  private static final PseudoClass AFTER =
      PseudoClass.getPseudoClass("drop-after");

  /**
   * Table model for one draft item: the draft item itself, a per-row checkbox state, and display
   * info computed once from the song. rebuild() reuses the same Row for an item it already shows,
   * so checked state survives edits.
   */
  private static final class Row {
    final PlaylistDraft.Item item;
    final BooleanProperty checked = new SimpleBooleanProperty();
    final LibraryRowInfo info;

    Row(PlaylistDraft.Item item) {
      this.item = item;
      this.info = LibraryRowInfo.from(item.song());
    }
  }

  /**
   * Shown at construction, before the draft loads, so the "Loading playlist…" label is visible
   * while the load task runs.
   */
  private final Stage stage = new Stage();
  private final BorderPane root = new BorderPane();
  private final PlaylistEditorService service = new PlaylistEditorService();
  private final ApplicationSettings settings;
  private final ExportTargetService.Snapshot target;
  private final TargetPlaylistEditorService targetService = new TargetPlaylistEditorService();
  private final Consumer<Path> onSaved;
  private final Label location = new Label();
  /**
   * A single daemon thread runs tasks in submission order, so a load, browse or save never
   * overlaps another. It is shut down when the stage is hidden.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "usongmanage-playlist-editor");
    thread.setDaemon(true);
    return thread;
  });
  private final TreeView<LibraryNode> songs = new TreeView<>();
  private final TableView<Row> playlist = new TableView<>();
  private final MenuButton columnMenu = new MenuButton("Columns");
  /**
   * Visibility of the Icons column is looked up under the Project Library pane's key, not this
   * window's key.
   */
  private final BooleanProperty showSongIcons = DetailLayout.columnVisibility(
      ProjectLibraryPane.class, "library-column-icons");
  /**
   * Replaced by each browse result, and starts empty until the first song load finishes. Icon
   * cells read it on every refresh.
   */
  private SongPropertyIcons propertyIcons = SongPropertyIcons.empty();
  private final TextField name = new TextField();
  private final Label count = new Label();
  private final Label duration = new Label();
  private final Label state = new Label();
  private final Circle light = new Circle(5.0);
  private final Label message = new Label();
  private final Label hint = new Label("Drag songs between rows or to the end of the playlist");
  private final Button save = new Button("Save", LibraryIcons.action("Save"));
  private final Button add = new Button("Add selected songs");
  private final Button refresh = new Button("Refresh songs");
  private final Button remove = new Button("Remove selected songs");
  /**
   * Random per window; drag strings are this token plus ":songs" or ":rows", so validDrag rejects
   * drags started in other windows or applications.
   */
  private final String dragToken = UUID.randomUUID().toString();
  /**
   * At most one of draggedSongs and draggedRows is non-empty: each drag start fills one and
   * empties the other, and finishDrag() empties both.
   */
  private List<LibraryNode> draggedSongs = List.of();
  private List<Integer> draggedRows = List.of();
  /**
   * The row currently showing a drop marker, or null, so clearDrop() can reset exactly that row.
   */
  private TableRow<Row> highlighted;
  /**
   * Null until the load task succeeds; updateActions() and canClose() check for null because they
   * can run before then.
   */
  private PlaylistDraft draft;
  /**
   * True only while a save runs; it blocks drags, inserts, start-mode edits, browsing and closing.
   */
  private boolean busy;
  /**
   * True while available songs load, so a second browse cannot start and Add/Refresh stay
   * disabled.
   */
  private boolean browsing;
  /**
   * Set when the stage is hidden; run() then discards late task results instead of touching the
   * closed UI.
   */
  private boolean disposed;

  /** Opens a playlist document from the Project Library. */
  public static void show(Window owner, LibraryNode node, ApplicationSettings settings,
      boolean edit, Runnable onSaved, BooleanProperty iconsVisible) {
    // The caller's Runnable ignores the saved path, so it is adapted to the Consumer the
    // constructor expects.
    PlaylistEditorWindow window = new PlaylistEditorWindow(owner, node, settings, null, null, null,
        edit, false, path -> onSaved.run());
    // Keep newly opened playlist songs aligned with the visibility of the
    // Project Library's song-properties column until this editor closes.
    window.shareIconVisibility(iconsVisible);
  }

  /** Opens a playlist document with the name field focused and selected for renaming. */
  public static void showForRename(Window owner, LibraryNode node, ApplicationSettings settings,
      Runnable onSaved, BooleanProperty iconsVisible) {
    PlaylistEditorWindow window = new PlaylistEditorWindow(owner, node, settings, null, null, null,
        true, true, path -> onSaved.run());
    window.shareIconVisibility(iconsVisible);
  }

  private void shareIconVisibility(BooleanProperty iconsVisible) {
    // This editor follows the shared property instead of copying an initial
    // value and losing later toggles.
    showSongIcons.bindBidirectional(iconsVisible);
    // Unbinding when the window hides means later toggles of the shared property no longer reach
    // this closed editor.
    stage.addEventHandler(WindowEvent.WINDOW_HIDDEN,
        event -> showSongIcons.unbindBidirectional(iconsVisible));
  }

  /** Opens or creates a uTrack24 playlist on the target. */
  public static void showTarget(Window owner, ExportTargetService.Snapshot target,
      Path relative, Consumer<Path> onSaved) {
    // Without a device argument the target editor uses UTRACK24.
    showTarget(owner, target, relative, SupportedDevice.UTRACK24, onSaved);
  }

  /** Opens or creates a playlist on the selected target device. */
  public static void showTarget(Window owner, ExportTargetService.Snapshot target,
      Path relative, SupportedDevice device, Consumer<Path> onSaved) {
    // Defaults stereo to false.
    showTarget(owner, target, relative, device, false, onSaved);
  }

  /** Opens or creates a playlist on the selected target device and project family. */
  public static void showTarget(Window owner, ExportTargetService.Snapshot target,
      Path relative, SupportedDevice device, boolean stereo, Consumer<Path> onSaved) {
    // A null relative path means create a new target playlist (edit false); a non-null path opens
    // that existing file.
    new PlaylistEditorWindow(owner, null, null, target, relative, device, stereo,
        relative != null, false, onSaved);
  }

  /** Opens an imported project as an unsaved project-library playlist editor. */
  public static void showImportedProject(Window owner, ApplicationSettings settings,
      PlaylistDraft draft, Consumer<Path> onSaved) {
    // The imported draft is handed straight to the load step, so nothing is read from disk.
    // Because edit is false, the window is titled "New Playlist" until a name is set.
    new PlaylistEditorWindow(owner, null, settings, null, null, draft.device(),
        false, false, false, onSaved, draft);
  }

  private PlaylistEditorWindow(Window owner, LibraryNode node, ApplicationSettings settings,
      ExportTargetService.Snapshot target, Path relative, SupportedDevice device,
      boolean edit, boolean focusName, Consumer<Path> onSaved) {
    // Forwards with stereo false.
    this(owner, node, settings, target, relative, device, false, edit, focusName, onSaved);
  }

  private PlaylistEditorWindow(Window owner, LibraryNode node, ApplicationSettings settings,
      ExportTargetService.Snapshot target, Path relative, SupportedDevice device,
      boolean stereo, boolean edit, boolean focusName, Consumer<Path> onSaved) {
    this(owner, node, settings, target, relative, device, stereo, edit, focusName, onSaved, null);
  }

  private PlaylistEditorWindow(Window owner, LibraryNode node, ApplicationSettings settings,
      ExportTargetService.Snapshot target, Path relative, SupportedDevice device,
      boolean stereo, boolean edit, boolean focusName, Consumer<Path> onSaved,
      PlaylistDraft imported) {
    this.settings = settings;
    this.target = target;
    this.onSaved = onSaved;
    stage.initOwner(owner);
    AppIcons.apply(stage);
    stage.initModality(Modality.WINDOW_MODAL);
    stage.setTitle(edit ? "Edit Playlist" : "New Playlist");
    stage.setMinWidth(950);
    stage.setMinHeight(600);
    Scene scene = new Scene(root, 1_400, 850);
    scene.getStylesheets().add(PlaylistEditorWindow.class
        .getResource("/com/js/usongmanage/theme.css").toExternalForm());
    stage.setScene(scene);
    stage.setMaximized(true);
    root.setCenter(new Label("Loading playlist…"));
    // A window-close request is vetoed when canClose() refuses, for example while saving or when
    // the user keeps unsaved changes.
    stage.setOnCloseRequest(event -> { if (!canClose()) event.consume(); });
    // shutdownNow() interrupts a running task; disposed makes run() drop any result that still
    // arrives.
    stage.setOnHidden(event -> { disposed = true; worker.shutdownNow(); });
    stage.show();
    // The load source is chosen in this order: the imported draft, the Project Library (no
    // target), an existing target file (edit), or a new target playlist built for the given device
    // and stereo flag.
    Callable<PlaylistDraft> load = imported != null ? () -> imported
        : target == null ? () -> service.open(node, settings, edit)
        : edit ? () -> targetService.open(target, relative, device)
        : () -> targetService.create(target, device, stereo);

    // build() needs the draft, so it runs only after load succeeds; browse() then fills the song
    // tree. For renaming, the name text is focused and fully selected.
    run(load, opened -> {
      draft = opened;
      build();
      if (focusName) { name.requestFocus(); name.selectAll(); }
      browse();
    }, error -> {
      // On failure the window keeps only an error message and a Close button. No draft is set, so
      // canClose() lets it close.
      root.setCenter(new Label("Could not open the playlist: " + error.getMessage()));
      Button close = new Button("Close", LibraryIcons.action("Close"));
      close.setOnAction(event -> stage.close());
      root.setBottom(new ToolBar(close));
    });
  }

  private void build() {
    name.setPromptText("Playlist name");
    name.setText(draft.name());
    name.setMaxWidth(Double.MAX_VALUE);
    GridPane fields = new GridPane();
    fields.setHgap(24);
    fields.setVgap(6);
    fields.addRow(0, new Label("Playlist name"), new Label("Song count"),
        new Label("Playlist duration"));
    DetailLayout.boldHeaders(fields);
    fields.addRow(1, name, count, duration);
    GridPane.setHgrow(name, Priority.ALWAYS);
    Label title = new Label("Playlist · " + draft.device().getDisplayName());
    title.getStyleClass().add("library-title");
    HBox status = new HBox(8, light, state);
    status.setAlignment(Pos.CENTER_LEFT);
    VBox header = new VBox(14, new HBox(18, title, status), fields);
    if (target != null) {
      // A new target draft has no file yet, so its directory is shown instead.
      location.setText("Target: " + (draft.isNew() ? draft.directory : draft.file()));
      location.setWrapText(true);
      location.getStyleClass().add("settings-hint");
      header.getChildren().add(location);
    }
    header.setPadding(new Insets(20));
    root.setTop(header);

    configureSongs();
    configurePlaylist();
    // Add appends the accepted selected songs at the end of the playlist.
    add.setOnAction(event -> insert(playlist.getItems().size(), selectedSongs()));
    refresh.setOnAction(event -> browse());
    // Refresh shows only an icon; the tooltip and accessible text keep its name available.
    refresh.setText("");
    refresh.setGraphic(LibraryIcons.refresh());
    refresh.setTooltip(new Tooltip("Refresh songs"));
    refresh.setAccessibleText("Refresh songs");
    VBox left = new VBox(10,
        new Label(target == null
            ? "Available songs · " + draft.device().getDisplayName()
            : "Available songs on target"),
        songs, new HBox(8, add, refresh));
    left.setMinWidth(250);
    left.setPadding(new Insets(16));
    VBox.setVgrow(songs, Priority.ALWAYS);

    // Removes the checked rows, or the selected rows if none are checked, then rebuilds the table
    // from the draft.
    remove.setOnAction(event -> {
      draft.remove(selectedIndices());
      rebuild();
      message.setText("Removed from playlist. Song files are preserved.");
    });
    Button clear = new Button("Clear selection");
    clear.setOnAction(event -> {
      // Unchecks every row as well as clearing the selection, because checked rows take precedence
      // over the selection in selectedIndices().
      playlist.getItems().forEach(row -> row.checked.set(false));
      playlist.getSelectionModel().clearSelection();
    });
    hint.getStyleClass().add("settings-hint");
    hint.setWrapText(true);
    Label durationHint = new Label("Duration includes timers. Waiting for a button press has no fixed duration.");
    durationHint.getStyleClass().add("settings-hint");
    durationHint.setWrapText(true);
    HBox playlistActions = new HBox(8, remove, clear);
    ToggleButton toggleSongs = new ToggleButton();
    toggleSongs.setId("playlist-toggle-available-songs");
    HBox playlistHeading = new HBox(14, new Label("Playlist items"),
        toggleSongs, PlaylistClipboard.action(() -> PlaylistClipboard.text(draft)));
    playlistHeading.setAlignment(Pos.CENTER_LEFT);
    columnMenu.setId("playlist-columns");
    playlistHeading.getChildren().add(columnMenu);
    VBox right = new VBox(10, playlistHeading, hint,
        playlist, playlistActions, durationHint);
    // Setlists are offered only for Project Library playlists.
    if (target == null) {
      Button setlist = new Button("Create Setlist…");
      setlist.setOnAction(event -> {
        // The setlist is built from the saved playlist, so pending changes
        // are saved first.
        if (!draft.needsSave()) openSetlist();
        else if (EditorDialogs.confirm(stage, "Save playlist",
            "Save the playlist before opening its setlist?", "Save and Continue"))
          save(this::openSetlist);
      });
      playlistActions.getChildren().add(setlist);
    }
    right.setMinWidth(560);
    right.setPadding(new Insets(16));
    VBox.setVgrow(playlist, Priority.ALWAYS);
    SplitPane split = new SplitPane(left, right);
    split.setDividerPositions(0.32);
    DetailLayout.collapsibleSide(split, left, toggleSongs, "Available songs");
    root.setCenter(split);
    // As the default button, Save also fires on Enter; save() still checks the disabled state
    // first.
    save.setDefaultButton(true);
    save.setOnAction(event -> save());
    Button close = new Button("Close", LibraryIcons.action("Close"));
    close.setOnAction(event -> { if (canClose()) stage.close(); });
    message.setWrapText(true);
    message.setMaxWidth(Double.MAX_VALUE);
    HBox.setHgrow(message, Priority.ALWAYS);
    HBox footer = new HBox(14, message, save, close);
    footer.setAlignment(Pos.CENTER_LEFT);
    footer.setPadding(new Insets(14, 20, 14, 20));
    footer.getStyleClass().add("status-bar");
    root.setBottom(footer);
    // The listener is added after the initial setText, so loading the name does not itself update
    // the draft. Every later keystroke updates the draft name and the status.
    name.textProperty().addListener((observable, previous, value) -> {
      draft.setName(value);
      updateState();
    });
    // Fills the table and status for the first time.
    rebuild();
  }

  private void configureSongs() {
    songs.setShowRoot(false);
    songs.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    songs.setCellFactory(view -> {
      TreeCell<LibraryNode> cell = new TreeCell<>() {
        @Override protected void updateItem(LibraryNode node, boolean empty) {
          super.updateItem(node, empty);
          // Cells are reused for other nodes, so text, graphic and tooltip are cleared before each
          // update.
          setText(null);
          setGraphic(null);
          setTooltip(null);
          if (empty || node == null) return;
          setText(node.name());
          setGraphic(LibraryIcons.entry(node.kind()));
          setTooltip(new Tooltip(node.problem() != null ? node.problem() : node.path().toString()));
          // Songs the draft does not accept are shown at half opacity; other kinds of node stay
          // fully opaque.
          setOpacity(node.kind() == LibraryNode.Kind.SONG && !draft.accepts(node) ? .5 : 1);
        }
      };
      // Drags start only from song cells. Pressing an unselected song narrows the selection to it,
      // so the drag carries what the pointer started on.
      cell.setOnDragDetected(event -> {
        if (cell.isEmpty() || cell.getItem().kind() != LibraryNode.Kind.SONG) return;
        if (!songs.getSelectionModel().getSelectedItems().contains(cell.getTreeItem())) {
          songs.getSelectionModel().clearSelection();
          songs.getSelectionModel().select(cell.getTreeItem());
        }
        // selectedSongs() keeps only accepted songs, so a drag of only rejected songs stops here
        // without starting.
        draggedSongs = selectedSongs();
        draggedRows = List.of();
        if (draggedSongs.isEmpty()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(dragToken + ":songs");
        // COPY, because songs are not removed from the available list.
        cell.startDragAndDrop(TransferMode.COPY).setContent(content);
        event.consume();
      });
      cell.setOnDragDone(event -> finishDrag());
      // A primary double-click on an accepted node appends just that node at the end.
      cell.setOnMouseClicked(event -> {
        if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2
            && !cell.isEmpty() && draft.accepts(cell.getItem())) {
          insert(draft.items.size(), List.of(cell.getItem()));
          event.consume();
        }
      });
      return cell;
    });
    // Selection changes re-evaluate whether Add can be enabled.
    songs.getSelectionModel().getSelectedItems().addListener(
        (ListChangeListener<TreeItem<LibraryNode>>) change -> updateActions());
  }

  private void configurePlaylist() {
    playlist.setEditable(true);
    playlist.getStyleClass().add("song-table");
    playlist.setFixedCellSize(39);
    playlist.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    playlist.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    playlist.setPlaceholder(new Label("Drop songs here, or use Add selected songs"));
    TableColumn<Row, Boolean> checked = new TableColumn<>("");
    checked.setMinWidth(40); checked.setMaxWidth(40);
    // The checkbox edits Row.checked directly; the table is editable so the checkbox can be
    // toggled.
    checked.setCellValueFactory(value -> value.getValue().checked);
    checked.setCellFactory(CheckBoxTableCell.forTableColumn(checked));
    TableColumn<Row, Number> number = new TableColumn<>("#");
    number.setMinWidth(44); number.setMaxWidth(54);
    // The position is recomputed from the row's index on each refresh, so numbers follow moves and
    // removals; rebuild() always refreshes.
    number.setCellValueFactory(value -> new ReadOnlyIntegerWrapper(
        playlist.getItems().indexOf(value.getValue()) + 1));
    TableColumn<Row, Row> mode = new TableColumn<>("Start mode");
    mode.setMinWidth(100); mode.setMaxWidth(125);
    // These columns take the whole Row as their value so their cells can read the item, song and
    // info together.
    mode.setCellValueFactory(value -> new ReadOnlyObjectWrapper<>(value.getValue()));
    mode.setCellFactory(column -> new TableCell<>() {
      @Override protected void updateItem(Row value, boolean empty) {
        super.updateItem(value, empty);
        setGraphic(null);
        setText(null);
        if (empty || value == null) return;
        uToolPlaylist.uToolPlaylistSong item = value.item.entry();
        // The button shows a delay only for WAIT_PERIOD, for example "5 s" when startModeDelay is
        // 5; other modes show only the icon.
        Button button = new Button(item.startMode == uToolPlaylist.START_MODE.WAIT_PERIOD
            ? item.startModeDelay + " s" : "", LibraryIcons.startMode(item.startMode));
        String description = LibraryDetails.startModeDescription(item);
        button.setTooltip(new Tooltip(description + " · Click to change"));
        button.setAccessibleText(description);
        button.setMaxWidth(Double.MAX_VALUE);
        // Clicking opens the start-mode dialog for this row.
        button.setOnAction(event -> startMode(value));
        setGraphic(button);
      }
    });
    TableColumn<Row, Row> title = new TableColumn<>("Song name");
    title.setMinWidth(150); title.setPrefWidth(250);
    title.setCellValueFactory(value -> new ReadOnlyObjectWrapper<>(value.getValue()));
    title.setCellFactory(column -> new TableCell<>() {
      @Override protected void updateItem(Row value, boolean empty) {
        super.updateItem(value, empty);
        setText(null);
        setTooltip(null);
        setGraphic(null);
        if (empty || value == null) return;
        LibraryNode song = value.item.song();
        setText(song.name());
        // The tooltip shows the song's problem if it has one, otherwise its path.
        setTooltip(new Tooltip(song.problem() == null ? song.path().toString() : song.problem()));
        if (song.problem() != null) setGraphic(LibraryIcons.entry(LibraryNode.Kind.ERROR));
      }
    });
    TableColumn<Row, Row> icons = new TableColumn<>("Icons");
    icons.setMinWidth(135); icons.setMaxWidth(135);
    icons.setCellValueFactory(value -> new ReadOnlyObjectWrapper<>(value.getValue()));
    icons.setCellFactory(column -> new TableCell<>() {
      @Override protected void updateItem(Row value, boolean empty) {
        super.updateItem(value, empty);
        // Songs with a problem get no icons; the others are looked up in propertyIcons by path.
        setGraphic(empty || value == null || value.item.song().problem() != null
            ? null : propertyIcons.graphic(value.item.song().path()));
      }
    });
    // The Icons column can be toggled only for Project Library playlists; for a target it stays
    // hidden.
    if (target == null) DetailLayout.addColumnOption(columnMenu, icons, showSongIcons);
    else icons.setVisible(false);
    TableColumn<Row, Row> metadata = new TableColumn<>("Audio / MIDI");
    metadata.setMinWidth(115); metadata.setPrefWidth(145);
    metadata.setCellValueFactory(value -> new ReadOnlyObjectWrapper<>(value.getValue()));
    metadata.setCellFactory(column -> new TableCell<>() {
      @Override protected void updateItem(Row value, boolean empty) {
        super.updateItem(value, empty);
        setText(null);
        setGraphic(null);
        setTooltip(null);
        if (empty || value == null) return;
        // A song with a problem shows "Unavailable song" as plain text in the library, but in a
        // target editor it shows a styled "Missing Song" label with the problem as tooltip.
        if (value.item.song().problem() != null) {
          if (target == null) setText("Unavailable song");
          else {
            Label warning = new Label("Missing Song");
            warning.getStyleClass().add("library-error");
            setGraphic(warning);
            setTooltip(new Tooltip(value.item.song().problem()));
          }
          return;
        }
        Label text = new Label(value.info.sampleRate() + " · " + value.info.audioDetails());
        text.setMinWidth(0);
        StackPane midi = new StackPane();
        // Empty and filled MIDI cells use the same fixed-width slot.
        midi.setMinWidth(20);
        midi.setPrefWidth(20);
        midi.setMaxWidth(20);
        if (value.info.midiLinked()) midi.getChildren().add(LibraryIcons.midi());
        HBox box = new HBox(5, text, midi);
        box.setAlignment(Pos.CENTER_LEFT);
        setGraphic(box);
        // When MIDI is linked, the tooltip adds the MIDI path on a second line.
        setTooltip(new Tooltip(text.getText() + (value.info.midiLinked()
            ? "\n" + value.info.midiPath() : "")));
      }
    });
    TableColumn<Row, String> time = new TableColumn<>("Duration");
    time.setMinWidth(75); time.setMaxWidth(95);
    time.setCellValueFactory(value -> {
      Row row = value.getValue();
      // Only library songs with a problem show a dash; target rows always show the computed
      // duration.
      return new ReadOnlyStringWrapper(target == null && row.item.song().problem() != null
          ? "—" : row.info.duration());
    });
    // Audio and Duration visibility is kept under this window's own keys.
    DetailLayout.addColumnOption(columnMenu, metadata,
        DetailLayout.columnVisibility(PlaylistEditorWindow.class, "playlist-column-audio"));
    DetailLayout.addColumnOption(columnMenu, time,
        DetailLayout.columnVisibility(PlaylistEditorWindow.class, "playlist-column-duration"));
    playlist.getColumns().setAll(List.of(checked, number, mode, title, icons, metadata, time));
    playlist.getColumns().forEach(column -> {
      // Table positions are passed to the draft as playlist positions, so the visible order must
      // stay the draft's order; sorting and reordering are disabled.
      column.setSortable(false);
      column.setReorderable(false);
    });
    playlist.getSelectionModel().getSelectedItems().addListener(
        (ListChangeListener<Row>) change -> updateActions());
    playlist.setRowFactory(view -> dropRow());
    // Drag-over events not consumed by a row land here and target the end of the playlist.
    playlist.setOnDragOver(event -> {
      if (!validDrag(event)) return;
      event.acceptTransferModes(TransferMode.COPY, TransferMode.MOVE);
      clearDrop();
      hint.setText("Drop at end of playlist");
      event.consume();
    });
    // A drop that no row handled appends at the end.
    playlist.setOnDragDropped(event -> { if (validDrag(event)) drop(event, playlist.getItems().size()); });
    // Only an exit from the table itself clears the marker, not exits between its child rows.
    playlist.setOnDragExited(event -> { if (event.getTarget() == playlist) clearDrop(); });
  }

  private TableRow<Row> dropRow() {
    final TableRow<Row> row = new TableRow<>();
    row.setOnDragOver(event -> {
      if (!validDrag(event)) return;
      event.acceptTransferModes(TransferMode.COPY, TransferMode.MOVE);
      clearDrop();
      highlighted = row;
      // The lower half of a filled row means "after". Empty filler rows always mean the end.
      boolean after = !row.isEmpty() && event.getY() >= row.getHeight() / 2.0;
      row.pseudoClassStateChanged(after ? AFTER : BEFORE, true);
      // Example with 4 items and a row height of 39: hovering at y=25 over row index 2 gives
      // boundary 3 and "Drop before song 4". The lower half of row index 3 gives boundary 4, which
      // is "Drop at end of playlist".
      int boundary = row.isEmpty() ? playlist.getItems().size() : row.getIndex() + (after ? 1 : 0);
      hint.setText(boundary >= playlist.getItems().size() ? "Drop at end of playlist"
          : "Drop before song " + (boundary + 1));
      event.consume();
    });
    row.setOnDragDropped(event -> {
      if (!validDrag(event)) return;
      // The boundary is recomputed at drop time with the same half-height rule used for the hint.
      int boundary = row.isEmpty() ? playlist.getItems().size()
          : row.getIndex() + (event.getY() >= row.getHeight() / 2.0 ? 1 : 0);
      drop(event, boundary);
    });
    // Clears only when the exiting row is the highlighted one, so a late exit from the previous
    // row cannot clear the new marker.
    row.setOnDragExited(event -> { if (highlighted == row) clearDrop(); });
    row.setOnDragDetected(event -> {
      if (busy || row.isEmpty()) return;
      // Pressing a row that is neither selected nor checked selects just that row. Checked rows
      // still win in selectedIndices(), so while any row is checked the drag carries the checked
      // rows.
      if (!playlist.getSelectionModel().getSelectedItems().contains(row.getItem())
          && !row.getItem().checked.get()) {
        playlist.getSelectionModel().clearSelection();
        playlist.getSelectionModel().select(row.getIndex());
      }
      draggedRows = selectedIndices();
      draggedSongs = List.of();
      if (draggedRows.isEmpty()) return;
      ClipboardContent content = new ClipboardContent();
      content.putString(dragToken + ":rows");
      // MOVE, because rows change position rather than being copied.
      row.startDragAndDrop(TransferMode.MOVE).setContent(content);
      event.consume();
    });
    row.setOnDragDone(event -> finishDrag());
    return row;
  }

  private boolean validDrag(DragEvent event) {
    // Only this window's own token is accepted, and only when its list is non-empty; busy blocks
    // every drop during a save.
    if (busy || !event.getDragboard().hasString()) return false;
    String token = event.getDragboard().getString();
    return (token.equals(dragToken + ":songs") && !draggedSongs.isEmpty())
        || (token.equals(dragToken + ":rows") && !draggedRows.isEmpty());
  }

  private void drop(DragEvent event, int boundary) {
    boolean completed = false;
    try {
      // The row move gets the boundary in pre-move positions; the draft performs the reorder.
      if (event.getDragboard().getString().equals(dragToken + ":rows")) {
        draft.move(draggedRows, boundary);
        rebuild();
        completed = true;
      } else {
        completed = insert(boundary, draggedSongs);
      }
    } catch (IllegalArgumentException ex) {
      message.setText(ex.getMessage());
    }
    // Drag state is cleared here and again in the drag-done handler; clearing twice has no further
    // effect.
    finishDrag();
    event.setDropCompleted(completed);
    event.consume();
  }

  /**
   * Returns whether songs were added. On success the new rows are selected: selectRange excludes
   * its end, so boundary 2 with 3 songs selects rows 2, 3 and 4.
   */
  private boolean insert(int boundary, List<LibraryNode> selected) {
    if (busy || selected.isEmpty()) return false;
    try {
      draft.insert(boundary, selected);
      rebuild();
      playlist.getSelectionModel().clearSelection();
      playlist.getSelectionModel().selectRange(boundary, boundary + selected.size());
      playlist.scrollTo(boundary);
      message.setText("Added " + selected.size() + " song(s)");
      return true;
    } catch (IllegalArgumentException ex) {
      message.setText(ex.getMessage());
      return false;
    }
  }

  /**
   * Tree selections are sorted by visible row, so songs keep tree order whatever order they were
   * clicked in. Nodes the draft does not accept are dropped.
   */
  private List<LibraryNode> selectedSongs() {
    return songs.getSelectionModel().getSelectedItems().stream()
        .sorted(Comparator.comparingInt(songs::getRow)).map(TreeItem::getValue)
        .filter(draft::accepts).toList();
  }

  /**
   * Checked rows take precedence: with rows 1 and 4 checked, the result is [1, 4] whatever is
   * selected. Otherwise the selected indices are returned in ascending order.
   */
  private List<Integer> selectedIndices() {
    List<Integer> checked = IntStream.range(0, playlist.getItems().size())
        .filter(index -> playlist.getItems().get(index).checked.get()).boxed().toList();
    return checked.isEmpty()
        ? playlist.getSelectionModel().getSelectedIndices().stream().sorted().toList() : checked;
  }

  private void startMode(Row clicked) {
    if (busy) return;
    int index = playlist.getItems().indexOf(clicked);
    // Checked rows, or else the table selection, can also receive the chosen mode.
    List<Integer> selected = selectedIndices();
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.initOwner(stage);
    dialog.setTitle("Start mode");
    dialog.setHeaderText("Song " + (index + 1) + " · " + clicked.item.song().name());
    dialog.getDialogPane().getStylesheets().addAll(stage.getScene().getStylesheets());
    ToggleGroup group = new ToggleGroup();
    VBox modes = new VBox(14);
    for (uToolPlaylist.START_MODE candidate : List.of(uToolPlaylist.START_MODE.NO_WAIT,
        uToolPlaylist.START_MODE.WAIT_FOR_BUTTON_PRESS, uToolPlaylist.START_MODE.WAIT_PERIOD)) {
      String label = switch (candidate) {
        case NO_WAIT -> "No Delay";
        case WAIT_FOR_BUTTON_PRESS -> "Wait for Button Press";
        case WAIT_PERIOD -> "Wait for timer";
      };
      RadioButton option = new RadioButton(label);
      option.setGraphic(LibraryIcons.startMode(candidate));
      option.setUserData(candidate);
      option.setToggleGroup(group);
      if (candidate == clicked.item.entry().startMode) option.setSelected(true);
      modes.getChildren().add(option);
    }
    // If the current mode is none of the three listed, "Wait for Button Press" is preselected.
    if (group.getSelectedToggle() == null) group.selectToggle(group.getToggles().get(1));
    // The field starts at no less than 1, so a stored delay of 0 shows as "1".
    TextField seconds = new TextField(String.valueOf(Math.max(1, clicked.item.entry().startModeDelay)));
    seconds.setPromptText("Seconds (> 0)");
    seconds.setPrefColumnCount(9);
    // Accepts only digits, up to 10 and possibly none. Ten digits can exceed int range, and
    // positiveSeconds() treats that as invalid.
    seconds.setTextFormatter(new TextFormatter<String>(change ->
        change.getControlNewText().matches("[0-9]{0,10}") ? change : null));
    Label error = new Label("Enter a whole number of seconds greater than zero.");
    error.getStyleClass().add("library-error");
    VBox content = new VBox(16, modes, new HBox(8, seconds, new Label("seconds")), error);
    content.setPadding(new Insets(16));
    dialog.getDialogPane().setContent(content);
    ButtonType apply = new ButtonType("Apply to this song",
        ButtonBar.ButtonData.OK_DONE);
    ButtonType applySelected = new ButtonType("Apply to selected songs (" + selected.size() + ")",
        ButtonBar.ButtonData.OTHER);
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, apply);
    // The multi-row button appears only when more than one row is targeted and the clicked row is
    // among them.
    boolean multiple = selected.size() > 1 && selected.contains(index);
    if (multiple) dialog.getDialogPane().getButtonTypes().add(applySelected);
    // Seconds are needed, and the field enabled, only for the timer mode. The error label is made
    // unmanaged when hidden so it takes no space, and the apply buttons are disabled while the
    // input is invalid.
    Runnable validate = () -> {
      Toggle selectedMode = group.getSelectedToggle();
      boolean timer = selectedMode != null
          && selectedMode.getUserData() == uToolPlaylist.START_MODE.WAIT_PERIOD;
      boolean valid = selectedMode != null && (!timer || positiveSeconds(seconds.getText()));
      seconds.setDisable(!timer);
      error.setVisible(!valid);
      error.setManaged(!valid);
      dialog.getDialogPane().lookupButton(apply).setDisable(!valid);
      if (multiple) dialog.getDialogPane().lookupButton(applySelected).setDisable(!valid);
    };
    group.selectedToggleProperty().addListener((o, p, c) -> validate.run());
    seconds.textProperty().addListener((o, p, c) -> validate.run());
    validate.run();
    ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
    if (result == apply || result == applySelected) {
      uToolPlaylist.START_MODE mode = (uToolPlaylist.START_MODE)
          group.getSelectedToggle().getUserData();
      draft.setStartMode(result == applySelected ? selected : List.of(index), mode,
          mode == uToolPlaylist.START_MODE.WAIT_PERIOD ? Integer.parseInt(seconds.getText()) : 0);
      // Refresh redraws the mode buttons; updateState() updates the dirty status and duration.
      playlist.refresh();
      updateState();
    }
  }

  /**
   * An empty or out-of-range string throws NumberFormatException and counts as invalid, as does
   * "0".
   */
  private static boolean positiveSeconds(String value) {
    try {
      return Integer.parseInt(value) > 0;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  /**
   * Carries both background results, the song tree and its icons, back to the FX thread in one
   * value.
   */
  private record SongBrowse(LibraryNode library, SongPropertyIcons icons) {}

  private void browse() {
    if (browsing || busy) return;
    browsing = true;
    updateActions();
    message.setText("Loading available songs…");
    // Item paths are read from the draft on the FX thread before the task starts, so the task
    // works from a fixed list.
    List<Path> itemPaths = draft.items().stream().map(item -> item.song().path()).toList();
    run(() -> {
      LibraryNode node = target == null
          ? new ProjectLibraryService().loadPlaylistSongs(settings, draft.device())
          : targetService.availableSongs(target, draft.device());
      // Property icons are loaded only for library playlists; target editors keep empty icons.
      SongPropertyIcons icons = target == null ? SongPropertyIcons.load(settings.projectLibrary(),
          node, itemPaths) : SongPropertyIcons.empty();
      return new SongBrowse(node, icons);
    }, result -> {
      LibraryNode node = result.library();
      propertyIcons = result.icons();
      // Redraws the table so the Icons column uses the newly loaded icons.
      playlist.refresh();
      // For a target, the draft checks its songs against the new listing, and the table is rebuilt
      // to show the result.
      if (target != null) { draft.refreshTargetSongs(node); rebuild(); }
      TreeItem<LibraryNode> tree = songTree(node);
      tree.setExpanded(true);
      songs.setRoot(tree);
      browsing = false;
      updateActions();
      message.setText("");
    }, error -> {
      browsing = false;
      updateActions();
      message.setText("Could not load songs: " + error.getMessage());
    });
  }

  /**
   * Copies the node tree recursively, skipping stereo-song categories for a multitrack playlist
   * and multitrack-song categories for a stereo playlist. Category nodes are expanded.
   */
  private TreeItem<LibraryNode> songTree(LibraryNode node) {
    TreeItem<LibraryNode> result = new TreeItem<>(node);
    for (LibraryNode child : node.children()) {
      if ((child.category() == ProjectLibraryLayout.Category.STEREO_SONGS
              && draft.project.getProjectType() == uToolPlaylist.PROJECT_TYPE.MULTITRACK_PLAYLIST)
          || (child.category() == ProjectLibraryLayout.Category.MULTITRACK_SONGS
              && draft.project.getProjectType() == uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST)) {
        continue;
      }
      result.getChildren().add(songTree(child));
    }
    if (node.kind() == LibraryNode.Kind.CATEGORY) result.setExpanded(true);
    return result;
  }

  private void rebuild() {
    // Existing rows are indexed by draft item so that rows for unchanged items, with their checked
    // state and listener, are reused. Rows for removed items are simply not carried over.
    Map<PlaylistDraft.Item, Row> previous = new HashMap<>();
    playlist.getItems().forEach(row -> previous.put(row.item, row));
    List<Row> rows = draft.items().stream().map(item -> previous.computeIfAbsent(item, value -> {
      Row row = new Row(value);
      // Each new row's checkbox re-evaluates Remove, because checked rows count as its targets.
      row.checked.addListener((observable, old, checked) -> updateActions());
      return row;
    })).toList();
    playlist.getItems().setAll(rows);
    playlist.refresh();
    updateState();
  }

  private void updateState() {
    boolean dirty = draft.isDirty();
    // A new draft shows blue whether or not it is dirty. An existing one shows orange when dirty
    // and green when saved.
    state.setText(draft.isNew() ? dirty ? "New · Unsaved changes" : "New · Not saved"
        : dirty ? "Unsaved changes" : "Saved");
    light.setFill(draft.isNew() ? Color.web("#66b9e8")
        : dirty ? Color.web("#ef8c24") : Color.web("#72c68c"));
    light.setAccessibleText(state.getText());
    count.setText(String.valueOf(draft.items.size()));
    double total = draft.duration();
    duration.setText(LibraryRowInfo.formatDuration(total));
    // The tooltip for an unknown duration is shown when draft.duration() returns NaN.
    duration.setTooltip(new Tooltip(Double.isNaN(total)
        ? "Duration is unknown because a song is unavailable."
        : "Song durations plus timers"));
    // A leading dot in the title marks pending changes; a blank name falls back to "New Playlist".
    stage.setTitle((draft.needsSave() ? "● " : "")
        + (draft.name().isBlank() ? "New Playlist" : draft.name()) + " · uSongManage");
    updateActions();
  }

  private void updateActions() {
    // Listeners can fire before the draft loads; there is nothing to enable until then.
    if (draft == null) return;
    add.setDisable(busy || browsing || selectedSongs().isEmpty());
    refresh.setDisable(busy || browsing);
    remove.setDisable(busy || selectedIndices().isEmpty());
    // Save is disabled while saving; for targets also while browsing, or when a new playlist has a
    // blank name or no items; and whenever nothing needs saving. Example: a new target draft named
    // "Live" with zero items cannot be saved.
    save.setDisable(busy || (target != null && (browsing || (draft.isNew()
        && (draft.name().isBlank() || draft.items.isEmpty())))) || !draft.needsSave());
  }

  private void openSetlist() {
    // Uses the draft's saved file, which the setlist button makes sure exists first. browse() runs
    // as the dialog's callback to reload the songs and their icons.
    SetlistDialog.show(stage, settings.projectLibrary(), draft.file(), draft.name(),
        draft.items().stream().map(PlaylistDraft.Item::entry).toList(), this::browse);
  }

  private void save() { save(() -> {}); }

  private void save(Runnable afterSave) {
    // Honors the same rules as the button, so Enter or the setlist path cannot save while Save is
    // disabled.
    if (save.isDisabled()) return;
    busy = true;
    // Header and panes are disabled during the save so the draft is not edited while the worker
    // writes it.
    root.getTop().setDisable(true);
    root.getCenter().setDisable(true);
    save.setDisable(true);
    message.setText("Saving playlist…");
    run(() -> target == null ? service.save(draft, settings)
        : targetService.save(draft, target), path -> {
          busy = false;
          root.getTop().setDisable(false);
          root.getCenter().setDisable(false);
          if (target != null) location.setText("Target: " + path);
          updateState();
          message.setText("Saved: " + path.getFileName());
          onSaved.accept(path);
          afterSave.run();
    }, error -> {
      // On failure the UI is re-enabled and updateState() restores Save's enabled state, so the
      // user can retry.
      busy = false;
      root.getTop().setDisable(false);
      root.getCenter().setDisable(false);
      updateState();
      message.setText("Could not save: " + error.getMessage());
    });
  }

  private boolean canClose() {
    // Closing is refused outright while saving.
    if (busy) { message.setText("Please wait until saving has finished."); return false; }
    // Without a loaded draft, or with nothing to save, the window closes directly; otherwise the
    // user must confirm discarding changes.
    return draft == null || !draft.needsSave()
        // An untouched, newly created target playlist closes without a prompt.
        || (target != null && draft.isNew() && !draft.isDirty())
        || EditorDialogs.confirm(stage, "Unsaved playlist",
            "This playlist has not been saved. Close without saving?", "Close without saving");
  }

  private void clearDrop() {
    if (highlighted != null) {
      highlighted.pseudoClassStateChanged(BEFORE, false);
      highlighted.pseudoClassStateChanged(AFTER, false);
      highlighted = null;
    }
  }

  /**
   * Resets the hint text, which drag-over handlers change while the pointer moves.
   */
  private void finishDrag() {
    clearDrop();
    draggedSongs = List.of();
    draggedRows = List.of();
    hint.setText("Drag songs between rows or to the end of the playlist");
  }

  private <T> void run(Callable<T> action, Consumer<T> success, Consumer<Throwable> failure) {
    // The Task wraps the Callable so it runs on the worker thread; its succeeded and failed
    // handlers run on the JavaFX application thread.
    Task<T> task = new Task<>() { @Override protected T call() throws Exception { return action.call(); } };
    // Results that arrive after the window is hidden are ignored, because the UI they would update
    // is gone.
    task.setOnSucceeded(event -> { if (!disposed) success.accept(task.getValue()); });
    task.setOnFailed(event -> { if (!disposed) failure.accept(task.getException()); });
    worker.submit(task);
  }
}
