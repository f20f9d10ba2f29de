/*
 * A modal JavaFX editor for one multitrack song draft. The left pane browses WAV files under a
 * root folder, the right pane maps them onto numbered output channels, the header edits name,
 * sampling rate, resolution and unit count, and the footer saves, undoes, redoes and opens the
 * mixer. Opening, browsing, MIDI inspection, saving and reloading after the mixer all go through
 * run() on one daemon worker, and their callbacks come back on the FX thread. Per-feature request
 * counters drop results that a newer request has made stale. The updating flag mutes listeners
 * while code writes to controls, and updateState must follow every change to the draft so that the
 * status, buttons, durations and title stay consistent.
 */
package com.js.usongmanage.song;

import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.AppIcons;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.midi.MidiDialogs;
import com.js.usongmanage.mixer.MixerWindow;
import com.js.usongmanage.setlist.SongPropertiesDialog;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** External modal editor for MultiTrack Song projects. */
public final class SongEditorWindow {
    /**
     * The window is created once per editor and owns the whole editing session; closing it ends
     * the worker thread through the hidden handler.
     */
    private final Stage stage = new Stage();
    private final BorderPane root = new BorderPane();
    private final ApplicationSettings settings;
    /**
     * The service performs the file work (open, browse, save); it is called only from worker
     * tasks.
     */
    private final SongEditorService service = new SongEditorService();
    /**
     * Receives the path written by a successful save or by a reload after the mixer, so the caller
     * can refresh its view of the library.
     */
    private final Consumer<Path> onSaved;
    private final Runnable onPropertiesChanged;
    /**
     * A single thread runs background tasks strictly in submission order, so a save can never
     * overlap another task. As a daemon thread it does not keep the JVM alive if the window is
     * never closed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "usongmanage-song-editor");
        thread.setDaemon(true);
        return thread;
    });
    private final TableView<AudioRow> audio = new TableView<>();
    private final TableView<ChannelRow> channels = new TableView<>();
    private final TextField name = new TextField();
    private final ComboBox<Integer> rate = new ComboBox<>();
    private final ComboBox<Integer> resolution = new ComboBox<>();
    private final TextField midi = new TextField();
    private final Label songDuration = new Label("—");
    /**
     * Result of the latest LogicMidi.inspect for the current MIDI path and sample rate. It is null
     * while an inspection runs, when no MIDI file is linked, or after a failed read. Saving is
     * blocked in that state when the Logic MIDI fix is enabled and a MIDI path is set.
     */
    private LogicMidi.Preview midiPreview;
    private final Label midiDuration = new Label("—");
    /**
     * Shows the pending or applied Logic Pro timing correction; the label hides itself when its
     * text is empty.
     */
    private final Label midiCorrection = new Label();
    private final Label message = new Label();
    private final Label state = new Label();
    private final Circle light = new Circle(5);
    private final Label browserPath = new Label();
    private final Label dropHint = new Label("Drag WAV files onto a channel, or use Assign selected");
    private final Label channelTitle = new Label("Channel View");
    private final Button up = new Button("Up");
    private final ComboBox<Integer> units = new ComboBox<>();
    private final Button undo = new Button("Undo");
    private final Button redo = new Button("Redo");
    private final Button save = new Button("Save", LibraryIcons.action("Save"));
    private final Button assign = new Button("Assign to selected channel");
    private final Button remove = new Button("Remove channel assignments");
    private final Button mixer = new Button("Mixer");
    private final Button properties = new Button("Song Properties…");
    /**
     * Stays null until service.open succeeds, so any code reached before build() must check it
     * first.
     */
    private SongDraft draft;
    /**
     * Folder whose entries the audio table currently shows. It changes only when a browse request
     * succeeds.
     */
    private Path directory;
    /**
     * Browsing is confined to this folder. It starts as the audio library and is replaced by the
     * home button or by Choose Folder.
     */
    private Path browserRoot;
    /**
     * True while a save or a post-mixer reload runs. It disables most actions and makes canClose
     * refuse to close the window.
     */
    private boolean busy;
    /**
     * Set while code writes values into controls, so their listeners neither copy the values back
     * into the draft nor reject them.
     */
    private boolean updating;
    /**
     * True while a newly chosen MIDI file is being inspected. Undo, redo, save, assign, remove and
     * the mixer stay disabled until that result arrives.
     */
    private boolean midiChoosing;
    private boolean disposed;
    /**
     * Incremented for each browse. A result is applied only if its captured number still matches,
     * so when folders are clicked quickly the last click wins.
     */
    private long browserRequest;
    /**
     * Incremented by each MIDI inspection and by Unlink. A stale inspection result is ignored when
     * it arrives.
     */
    private long midiRequest;
    /**
     * Audio selection captured when a drag starts. Rows read it during drag-over and drop because
     * the dragboard carries only the token string.
     */
    private List<WavFile.WavInformation> dragged = List.of();
    /**
     * A random string placed on the dragboard. Channel rows accept a drag only when the dragboard
     * string equals it, which limits drops to drags started from this window's audio table.
     */
    private final String dragToken = UUID.randomUUID().toString();
    /**
     * First highlighted channel index during a drag. A value of -1 with dropCount 0 means nothing
     * is highlighted.
     */
    private int dropFirst = -1;
    private int dropCount;

    /**
     * Passes the same callback both as the save notification, ignoring the saved path, and as the
     * song-properties callback.
     */
    public static void show(Window owner, LibraryNode node, ApplicationSettings settings, boolean edit, Runnable onSaved) {
        showWithSaveNotification(owner, node, settings, edit, saved -> onSaved.run(), onSaved);
    }

    /**
     * Always opens in edit mode with focusName set, so the name field gets focus and is fully
     * selected once the draft has loaded.
     */
    public static void showForRename(Window owner, LibraryNode node, ApplicationSettings settings,
                                     Runnable onSaved) {
        new SongEditorWindow(owner, node, settings, true, true, saved -> onSaved.run(), onSaved);
    }

    public static void showWithSaveNotification(Window owner, LibraryNode node, ApplicationSettings settings, boolean edit,
                                                Consumer<Path> onSaved, Runnable onPropertiesChanged) {
        new SongEditorWindow(owner, node, settings, edit, false, onSaved, onPropertiesChanged);
    }

    /**
     * Shows the window at once with a loading placeholder, then loads the draft on the worker.
     * build() runs only after the load succeeds. On failure the centre shows the error and the
     * footer offers only Close.
     */
    private SongEditorWindow(Window owner, LibraryNode node, ApplicationSettings settings, boolean edit,
                             boolean focusName, Consumer<Path> onSaved, Runnable onPropertiesChanged) {
        this.settings = settings;
        this.browserRoot = settings.audioFileLibrary();
        this.onSaved = onSaved;
        this.onPropertiesChanged = onPropertiesChanged;
        stage.initOwner(owner);
        AppIcons.apply(stage);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.setTitle(edit ? "Edit MultiTrack Song" : "New MultiTrack Song");
        stage.setMinWidth(850);
        stage.setMinHeight(600);
        Scene scene = new Scene(root, 1200, 800);
        scene.getStylesheets().add(SongEditorWindow.class.getResource("/com/js/usongmanage/theme.css").toExternalForm());
        stage.setScene(scene);
        stage.setMaximized(true);
        root.setCenter(new Label("Loading song…"));
        // Consuming the close request keeps the window open when canClose refuses, for example
        // during a save or when the user declines to discard changes.
        stage.setOnCloseRequest(event -> { if (!canClose()) event.consume(); });
        // Marking the editor disposed makes run() drop any callbacks that arrive later.
        // shutdownNow interrupts the running task and discards queued ones.
        stage.setOnHidden(event -> {
            disposed = true;
            worker.shutdownNow();
        });
        stage.show();
        run(() -> service.open(node, settings, edit), value -> {
            draft = value;
            build();
            if (focusName) {
                name.requestFocus();
                name.selectAll();
            }
            // The one-argument browse uses browserRoot, which the constructor set to the audio
            // library, so the initial listing is the library root.
            browse(settings.audioFileLibrary());
        }, error -> {
            root.setCenter(new Label("Could not open the song: " + error.getMessage()));
            Button close = new Button("Close", LibraryIcons.action("Close"));
            close.setOnAction(event -> stage.close());
            root.setBottom(new ToolBar(close));
        });
    }

    /**
     * Fills the controls from the draft and assembles the header, the split panes and the footer.
     * updating stays true while the initial values are set, so the listeners attached here ignore
     * them. It is cleared only just before the channel rows, MIDI duration and state are computed.
     */
    private void build() {
        updating = true;
        name.setText(draft.name);
        name.setPromptText("Song name");
        rate.getItems().setAll(SongDraft.rates(draft.device()));
        // The converter only renders rates through LibraryRowInfo.rate. The combo box is not
        // editable, so fromString is never expected to be called.
        rate.setConverter(new StringConverter<>() {
            @Override public String toString(Integer value) { return value == null ? "" : LibraryRowInfo.rate(value); }
            @Override public Integer fromString(String value) { throw new UnsupportedOperationException(); }
        });
        rate.setValue(draft.sampleRate);
        resolution.getItems().setAll(SongDraft.resolutions(draft.device()));
        resolution.setValue(draft.resolution);

        GridPane fields = new GridPane();
        fields.setHgap(14);
        fields.setVgap(3);
        fields.addRow(0, new Label("Song name"), new Label("Sampling rate"), new Label("Resolution (bit)"));
        fields.addRow(1, name, rate, resolution);
        // Only uTrack24 songs get the unit selector, limited to 1–4 units. When
        // draft.changeSyncUnits refuses a value, the old value is restored under updating so the
        // listener ignores its own revert, and the user is told which assignments block the
        // change.
        if (draft.device() == SupportedDevice.UTRACK24) {
            units.getItems().setAll(1, 2, 3, 4);
            units.setValue(draft.syncUnits);
            units.valueProperty().addListener((ChangeListener<Integer>) (observable, before, after) -> {
                if (updating || after == null) return;
                if (!draft.changeSyncUnits(after)) {
                    updating = true;
                    units.setValue(before);
                    updating = false;
                    message.setText("Remove assignments on the units you want to drop.");
                } else {
                    rebuildChannels();
                    updateState();
                }
            });
            fields.add(new Label("uTrack24 units"), 3, 0);
            fields.add(units, 3, 1);
        }
        DetailLayout.boldHeaders(fields);
        GridPane.setHgrow(name, Priority.ALWAYS);
        name.setMaxWidth(Double.MAX_VALUE);

        Label title = new Label("MultiTrack Song · " + draft.device().getDisplayName());
        title.getStyleClass().add("library-title");
        HBox status = new HBox(8, light, state);
        status.setAlignment(Pos.CENTER_LEFT);
        VBox header = new VBox(6, new HBox(12, title, status), fields);
        header.setPadding(new Insets(10, 16, 8, 16));
        root.setTop(header);

        configureAudio();
        configureChannels();
        Button home = new Button("Audio Library");
        // Resets both the target and the browsing root to the audio library. This undoes any
        // narrower root set through Choose Folder.
        home.setOnAction(event -> browse(settings.audioFileLibrary(), settings.audioFileLibrary()));
        Button chooseFolder = new Button("Choose Folder…");
        chooseFolder.setGraphic(LibraryIcons.action("Folder"));
        chooseFolder.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Choose a folder with WAV files");
            if (directory != null && Files.isDirectory(directory)) chooser.setInitialDirectory(directory.toFile());
            File selected = chooser.showDialog(stage);
            if (selected != null) {
                // The chosen folder becomes the new root, so Up cannot leave it. The absolute,
                // normalized form keeps the startsWith check in browse consistent.
                Path folder = selected.toPath().toAbsolutePath().normalize();
                browse(folder, folder);
            }
        });
        up.setDisable(true);
        // browse rejects a null parent and any parent outside the current root, so Up does nothing
        // at the top. The button is also disabled at the root after each successful browse.
        up.setOnAction(event -> { if (directory != null) browse(directory.getParent()); });
        browserPath.getStyleClass().add("settings-hint");
        browserPath.setMaxWidth(Double.MAX_VALUE);
        assign.setGraphic(LibraryIcons.action("Assign"));
        assign.setOnAction(event -> assignSelection());
        assign.setTooltip(new Tooltip("Select WAV files on the left and the first destination channel on the right."));
        Button clearAudio = new Button("Clear selection");
        clearAudio.setOnAction(event -> {
            // Clears both kinds of choice, checkboxes and table highlight, because selectedAudio
            // prefers checked rows and falls back to the highlighted ones.
            audio.getItems().forEach(row -> row.checked.set(false));
            audio.getSelectionModel().clearSelection();
        });
        Label audioTitle = new Label("Audio Files");
        audioTitle.getStyleClass().add("song-editor-section");
        VBox left = new VBox(5, audioTitle, new FlowPane(6, 4, home, chooseFolder, up), browserPath, audio,
                new HBox(8, assign, clearAudio));
        VBox.setVgrow(audio, Priority.ALWAYS);

        remove.setGraphic(LibraryIcons.action("Remove"));
        remove.setOnAction(event -> removeChannels());
        remove.setTooltip(new Tooltip("Clear the selected channel assignments. Audio files are kept."));
        mixer.setGraphic(LibraryIcons.action("Mixer"));
        mixer.setTooltip(new Tooltip("Mix the saved song. Save song changes first."));
        mixer.setOnAction(event -> openMixer());
        channelTitle.getStyleClass().add("song-editor-section");
        channelTitle.setMinWidth(Region.USE_PREF_SIZE);
        dropHint.getStyleClass().add("settings-hint");
        dropHint.setMinWidth(0);
        HBox channelHeading = new HBox(10, channelTitle, dropHint);
        channelHeading.setAlignment(Pos.CENTER_LEFT);
        VBox right = new VBox(5, channelHeading, channels, remove);
        // The MIDI card is shown for every device except uTrack X32. An X32 song gets the card
        // only if it already links a MIDI file, and then Choose stays disabled so the link can
        // only be viewed or removed.
        if (draft.device() != SupportedDevice.UTRACK_X32 || !draft.midiPath.isBlank()) right.getChildren().add(midiPane());
        VBox.setVgrow(channels, Priority.ALWAYS);
        left.setPadding(new Insets(8, 12, 8, 12));
        right.setPadding(new Insets(8, 12, 8, 12));
        left.setMinWidth(300);
        right.setMinWidth(360);
        SplitPane split = new SplitPane(left, right);
        split.setDividerPositions(0.48);
        root.setCenter(split);

        // As the default button, Save also fires when Enter is pressed in a control that does not
        // consume it.
        save.setDefaultButton(true);
        save.setOnAction(event -> save());
        Button close = new Button("Close", LibraryIcons.action("Close"));
        close.setOnAction(event -> { if (canClose()) stage.close(); });
        properties.setOnAction(event -> {
            // The callback runs only when the properties dialog reports a change.
            if (SongPropertiesDialog.show(stage, settings.projectLibrary(), draft.file, draft.name)) onPropertiesChanged.run();
        });
        message.setWrapText(true);
        message.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(message, Priority.ALWAYS);
        // Shortcut+Z undoes and Shift+Shortcut+Z redoes. Text inputs are excluded so they keep
        // their own text undo. The event is consumed even while the editor is busy, so the
        // shortcut never reaches other handlers during a save.
        root.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown() && event.getCode() == KeyCode.Z
                    && !(event.getTarget() instanceof TextInputControl)) {
                if (!busy && !midiChoosing) replay(!event.isShiftDown());
                event.consume();
            }
        });
        undo.setGraphic(LibraryIcons.history(false));
        redo.setGraphic(LibraryIcons.history(true));
        undo.setOnAction(event -> replay(true));
        redo.setOnAction(event -> replay(false));
        HBox footer = new HBox(14, message, undo, redo, mixer, properties, save, close);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(14, 20, 14, 20));
        footer.getStyleClass().add("status-bar");
        root.setBottom(footer);

        // Every typed change goes straight into the draft, and updateState lets the draft record
        // the edit and refresh the dirty marker.
        name.textProperty().addListener((ChangeListener<String>) (observable, before, after) -> {
            if (!updating) { draft.name = after; updateState(); }
        });
        resolution.valueProperty().addListener((ChangeListener<Integer>) (observable, before, after) -> {
            if (!updating && after != null) { draft.resolution = after; updateState(); }
        });
        // A rate change can alter how many channels exist, so draft.changeSampleRate may refuse
        // it. The combo box is then reverted under updating. With more than one sync unit the
        // message asks to clear assignments; otherwise it names the channel limit at the requested
        // rate.
        rate.valueProperty().addListener((ChangeListener<Integer>) (observable, before, after) -> {
            if (updating || after == null) return;
            if (!draft.changeSampleRate(after)) {
                updating = true;
                rate.setValue(before);
                updating = false;
                message.setText(draft.syncUnits > 1
                        ? "Clear channel assignments before changing the channels per unit."
                        : "Remove assigned channels above " + SongDraft.channelLimit(draft.device(), after)
                            + " before changing the sampling rate.");
            } else {
                rebuildChannels();
                // MIDI durations are computed for a given sample rate, so the file is inspected
                // again. During a pending MIDI choice this is skipped, because that callback
                // compares the rates itself.
                if (!midiChoosing) updateMidiDuration();
                updateState();
            }
        });
        updating = false;
        rebuildChannels();
        updateMidiDuration();
        updateState();
    }

    /**
     * Builds the MIDI card: a read-only path field, choose, unlink and view buttons, and the MIDI
     * and song durations.
     */
    private Node midiPane() {
        midi.setEditable(false);
        midi.setText(draft.midiPath);
        midi.setPromptText("No MIDI file linked");
        midi.setTooltip(new Tooltip(draft.midiPath));
        Button choose = new Button("Choose…", LibraryIcons.action("Add"));
        choose.setDisable(draft.device() == SupportedDevice.UTRACK_X32);
        choose.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Choose MIDI file");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("MIDI files",
                    "*.mid", "*.midi", "*.MID", "*.MIDI"));
            File selected = chooser.showOpenDialog(stage);
            if (selected == null) return;
            String path = selected.getAbsolutePath();
            // Bumping the counter invalidates any inspection already in flight, and the rate is
            // captured so the callback can tell whether it changed meanwhile.
            long request = ++midiRequest;
            int selectedRate = draft.sampleRate;
            midiChoosing = true;
            updateState();
            // The draft's MIDI path is set only after the inspection succeeds. A failed read
            // leaves the previous link and only shows the error.
            run(() -> LogicMidi.inspect(path, selectedRate, settings), preview -> {
                if (request != midiRequest) return;
                midiChoosing = false;
                draft.midiPath = path;
                midi.setText(path);
                midi.setTooltip(new Tooltip(path));
                midiPreview = preview;
                // If the rate changed while the file was being read, the preview belongs to the
                // old rate, so the file is inspected again instead of showing it.
                if (draft.sampleRate != selectedRate) updateMidiDuration();
                else showMidiDuration();
                updateState();
            }, error -> {
                if (request == midiRequest) { midiChoosing = false; updateState(); message.setText("Could not read MIDI file: " + error.getMessage()); }
            });
        });
        Button clear = new Button("Unlink MIDI", LibraryIcons.action("Unlink"));
        // Unlink and View are bound to the path text, so they are disabled whenever no MIDI file
        // is linked.
        clear.disableProperty().bind(midi.textProperty().isEmpty());
        clear.setTooltip(new Tooltip("Remove the MIDI assignment from this song. The MIDI file is kept."));
        clear.setOnAction(event -> {
            // Bumping the counter makes any pending inspection result arrive stale. The preview,
            // path and labels are then cleared together, so the song duration falls back to the
            // WAV length.
            midiRequest++;
            midiChoosing = false;
            midiPreview = null;
            draft.midiPath = "";
            midi.clear();
            midi.setTooltip(null);
            midiDuration.setText("—");
            midiCorrection.setText("");
            updateState();
        });
        HBox line = new HBox(8, midi, choose, clear);
        HBox.setHgrow(midi, Priority.ALWAYS);
        midiCorrection.setWrapText(true);
        midiCorrection.getStyleClass().add("settings-hint");
        // Binding managed to visible means the empty correction label also takes no layout space.
        midiCorrection.visibleProperty().bind(midiCorrection.textProperty().isNotEmpty());
        midiCorrection.managedProperty().bind(midiCorrection.visibleProperty());
        Button viewMidi = new Button("", LibraryIcons.action("View MIDI as Text"));
        viewMidi.setTooltip(new Tooltip("View MIDI as text"));
        viewMidi.setAccessibleText("View MIDI as text");
        viewMidi.disableProperty().bind(midi.textProperty().isEmpty());
        viewMidi.setOnAction(event -> MidiDialogs.view(stage, Path.of(draft.midiPath)));
        Label midiTitle = new Label("MIDI");
        midiTitle.getStyleClass().add("library-section");
        Label midiLabel = new Label("MIDI duration");
        midiLabel.getStyleClass().add("detail-key");
        Label songLabel = new Label("Song duration");
        songLabel.getStyleClass().add("detail-key");
        HBox durations = new HBox(5, midiLabel, midiDuration, songLabel, songDuration);
        durations.setAlignment(Pos.CENTER_LEFT);
        FlowPane heading = new FlowPane(8, 4, midiTitle, viewMidi, durations);
        heading.setAlignment(Pos.CENTER_LEFT);
        VBox pane = new VBox(4, heading, line, midiCorrection);
        pane.getStyleClass().addAll("detail-card", "compact-detail-card");
        return pane;
    }

    /**
     * Sets up the multi-select audio table: a checkbox column, a name column with a wave or folder
     * icon, and a duration column. Double-clicking a folder opens it, and dragging the selection
     * starts a copy drag.
     */
    private void configureAudio() {
        audio.getStyleClass().addAll("song-table", "song-editor-data");
        audio.setEditable(true);
        audio.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        audio.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        audio.getSelectionModel().getSelectedItems().addListener((ListChangeListener<AudioRow>) change -> updateSelectionActions());
        TableColumn<AudioRow, Boolean> check = new TableColumn<>();
        check.setGraphic(selectAllAudio());
        check.setPrefWidth(40);
        check.setMaxWidth(40);
        check.setSortable(false);
        check.setCellValueFactory(cell -> cell.getValue().checked);
        // Directories and empty rows get no checkbox, so folders can never be checked for
        // assignment.
        check.setCellFactory(column -> new CheckBoxTableCell<>() {
            @Override public void updateItem(Boolean value, boolean empty) {
                super.updateItem(value, empty);
                AudioRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (empty || row == null || row.entry.directory()) setGraphic(null);
            }
        });
        TableColumn<AudioRow, String> file = new TableColumn<>("File name");
        file.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().entry.name()));
        file.setCellFactory(column -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused, so text, graphic and tooltip are reset before the row's own
                // values are applied.
                setText(empty ? null : value); setGraphic(null); setTooltip(null);
                AudioRow row = getTableRow() == null ? null : getTableRow().getItem();
                if (!empty && row != null) {
                    WavFile.WavInformation info = row.entry.information();
                    setGraphic(row.entry.directory() ? new Label("▸") : wave(info.channels > 1));
                    String detail = row.entry.path().toString();
                    if (info != null) {
                        detail += info.isValid
                                ? "\n" + info.channels + " channels · " + LibraryRowInfo.rate((int) info.sampleRate)
                                    + " · " + info.resolution + " bit"
                                : "\nUnreadable WAV";
                        // The hint is added when the file fails usable(), for example when it is
                        // unsupported or has more channels than the song allows.
                        if (!usable(row)) detail += "\nChoose a supported WAV file.";
                    }
                    setTooltip(new Tooltip(detail));
                }
            }
        });
        file.setPrefWidth(310);
        TableColumn<AudioRow, String> duration = new TableColumn<>("Duration");
        duration.setMaxWidth(100);
        // Folders show nothing, readable WAVs show their formatted length, and unreadable ones
        // show a dash.
        duration.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().entry.directory() ? ""
                : cell.getValue().entry.information().isValid ? LibraryRowInfo.formatDuration(cell.getValue().entry.information().durationInSeconds) : "—"));
        audio.getColumns().add(check);
        audio.getColumns().add(file);
        audio.getColumns().add(duration);
        audio.setRowFactory(table -> {
            TableRow<AudioRow> row = new TableRow<>();
            // A double-click browses inside the current root, so navigation cannot escape it.
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty() && row.getItem().entry.directory()) {
                    browse(row.getItem().entry.path());
                }
            });
            return row;
        });
        // A drag starts only when selectedAudio returns files, which it does only if every chosen
        // row is usable. The files are kept in a field and the dragboard carries just the token.
        audio.setOnDragDetected(event -> {
            List<WavFile.WavInformation> selection = selectedAudio();
            if (selection.isEmpty()) return;
            dragged = selection;
            ClipboardContent content = new ClipboardContent();
            content.putString(dragToken);
            audio.startDragAndDrop(TransferMode.COPY).setContent(content);
            event.consume();
        });
        // Clears the captured files and the highlight whether or not the drop was accepted.
        audio.setOnDragDone(event -> { dragged = List.of(); clearDrop(); });
    }

    /**
     * Select-all affects only usable rows in both directions, so folders and unsupported files are
     * never checked.
     */
    private CheckBox selectAllAudio() {
        CheckBox all = new CheckBox();
        all.setAccessibleText("Select all audio files");
        all.setOnAction(event -> audio.getItems().forEach(row -> {
            if (usable(row)) row.checked.set(all.isSelected());
        }));
        return all;
    }

    /**
     * Sets up the channel table: checkbox, 1-based number, editable channel name and audio source
     * columns. Its rows act as drop targets for audio drags.
     */
    private void configureChannels() {
        channels.getStyleClass().addAll("song-table", "song-editor-data");
        channels.setEditable(true);
        channels.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        channels.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channels.getSelectionModel().selectedItemProperty().addListener((observable, before, after) -> updateSelectionActions());
        // Selection changes and checkbox changes both refresh the Assign and Remove buttons,
        // because the destination comes from either.
        channels.getSelectionModel().getSelectedItems().addListener((ListChangeListener<ChannelRow>) change -> updateSelectionActions());
        TableColumn<ChannelRow, Boolean> check = new TableColumn<>();
        CheckBox all = new CheckBox();
        all.setAccessibleText("Select all channels");
        all.setOnAction(event -> channels.getItems().forEach(row -> row.checked.set(all.isSelected())));
        check.setGraphic(all);
        check.setPrefWidth(40); check.setMaxWidth(40); check.setSortable(false);
        check.setCellValueFactory(cell -> cell.getValue().checked);
        check.setCellFactory(CheckBoxTableCell.forTableColumn(check));
        TableColumn<ChannelRow, Number> number = new TableColumn<>("Ch");
        // ChannelRow.number is a zero-based index into draft.channels. Adding 1 shows Ch 1 for
        // index 0.
        number.setCellValueFactory(cell -> new ReadOnlyIntegerWrapper(cell.getValue().number + 1));
        number.setMaxWidth(60); number.setSortable(false);
        TableColumn<ChannelRow, String> title = new TableColumn<>("Channel name (editable)");
        title.setSortable(false);
        // Unassigned channels have a null track and show an empty name.
        title.setCellValueFactory(cell -> {
            uToolSongProject.uToolProjectTrack track = draft.channels[cell.getValue().number];
            return new ReadOnlyStringWrapper(track == null ? "" : track.trackName);
        });
        title.setCellFactory(column -> new TableCell<>() {
            private TextField editor;
            // Editing is refused on unassigned channels. Every non-blank change is written
            // straight to the track, so the dirty state updates while typing. Escape restores the
            // name captured when editing began. Blank text is never stored, so clearing the field
            // keeps the last non-blank name.
            @Override public void startEdit() {
                if (getTableRow().getItem() == null
                        || draft.channels[getTableRow().getItem().number] == null) return;
                super.startEdit();
                if (!isEditing()) return;
                uToolSongProject.uToolProjectTrack track = draft.channels[getTableRow().getItem().number];
                String before = track.trackName;
                editor = new TextField(getItem());
                editor.textProperty().addListener((observable, old, value) -> {
                    if (!value.isBlank()) {
                        track.trackName = value;
                        updateState();
                    }
                });
                editor.setOnAction(event -> commitEdit(editor.getText()));
                editor.setOnKeyPressed(event -> {
                    if (event.getCode() == KeyCode.ESCAPE) {
                        track.trackName = before;
                        cancelEdit();
                        updateState();
                        event.consume();
                    }
                });
                // Losing focus commits the edit, so clicking elsewhere keeps the typed name
                // instead of dropping it.
                editor.focusedProperty().addListener((observable, old, focused) -> {
                    if (!focused && isEditing()) commitEdit(editor.getText());
                });
                setText(null); setGraphic(editor);
                // Deferred so the editor is in the scene before it requests focus and selects its
                // text.
                Platform.runLater(() -> { if (isEditing()) { editor.requestFocus(); editor.selectAll(); } });
            }
            @Override public void cancelEdit() { super.cancelEdit(); setGraphic(null); setText(getItem()); }
            @Override public void commitEdit(String value) { super.commitEdit(value); setGraphic(null); setText(getItem()); }
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (!isEditing()) { setGraphic(null); setText(empty ? null : value); }
            }
        });
        // A blank commit is ignored, and the refresh then redraws the cell with the name still
        // stored in the track.
        title.setOnEditCommit(event -> {
            uToolSongProject.uToolProjectTrack track = draft.channels[event.getRowValue().number];
            if (track != null && !event.getNewValue().isBlank()) { track.trackName = event.getNewValue(); updateState(); }
            channels.refresh();
        });
        title.setPrefWidth(270);
        TableColumn<ChannelRow, String> source = new TableColumn<>("Audio source");
        source.setSortable(false);
        source.setCellValueFactory(cell -> {
            uToolSongProject.uToolProjectTrack track = draft.channels[cell.getValue().number];
            if (track == null) return new ReadOnlyStringWrapper("");
            String filename = track.audioFile.file.getName();
            // A case-insensitive .wav suffix is stripped before comparing. For example, file
            // Kick.wav with channel name Kick shows "Same as channel name". A multichannel source
            // also shows its 1-based channel, so index 1 becomes " · Ch 2".
            String base = filename.replaceFirst("(?i)\\.wav$", "");
            String sourceName = track.trackName.equals(base) || track.trackName.equals(filename)
                    ? "Same as channel name" : filename;
            return new ReadOnlyStringWrapper(sourceName + (track.audioFile.channels > 1
                    ? " · Ch " + (track.audioFileTrackIndex + 1) : ""));
        });
        source.setCellFactory(column -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty); setText(empty ? null : value);
                ChannelRow row = getTableRow() == null ? null : getTableRow().getItem();
                uToolSongProject.uToolProjectTrack track = empty || row == null ? null : draft.channels[row.number];
                setTooltip(track == null ? null : new Tooltip(track.audioFile.file.getAbsolutePath()
                        + "\nSource channel " + (track.audioFileTrackIndex + 1)));
            }
        });
        source.setPrefWidth(210);
        channels.getColumns().add(check);
        channels.getColumns().add(number);
        channels.getColumns().add(title);
        channels.getColumns().add(source);
        channels.setRowFactory(table -> new TableRow<>() {
            { setOnDragOver(event -> {
                if (!isEmpty() && dragToken.equals(event.getDragboard().getString()) && !dragged.isEmpty()) {
                    int first = getItem().number;
                    int count = SongDraft.requiredChannels(dragged);
                    if (first + count <= draft.channelLimit()) {
                        event.acceptTransferModes(TransferMode.COPY);
                        showDrop(first, count);
                    } else {
                        clearDrop();
                        dropHint.setText("Not enough channels for this drop");
                    }
                    event.consume();
                }
            });
            setOnDragDropped(event -> {
                boolean accepted = false;
                // The drop is reported as completed only if assign succeeds. assign may still
                // refuse because the files do not fit, the user declines to replace channels, or
                // the draft rejects them.
                if (!isEmpty() && dragToken.equals(event.getDragboard().getString()) && !dragged.isEmpty()) accepted = assign(getItem().number, dragged);
                event.setDropCompleted(accepted);
                clearDrop();
                event.consume();
            }); }
            @Override protected void updateItem(ChannelRow row, boolean empty) {
                super.updateItem(row, empty);
                // Rows in the half-open range from dropFirst to dropFirst + dropCount get the
                // drop-target pseudo-class. With -1 and 0, no row matches.
                pseudoClassStateChanged(PseudoClass.getPseudoClass("drop-target"),
                        !empty && row != null && row.number >= dropFirst && row.number < dropFirst + dropCount);
                uToolSongProject.uToolProjectTrack track = empty || row == null ? null : draft.channels[row.number];
                setTooltip(track == null ? null : new Tooltip(track.audioFile.file.getAbsolutePath()
                        + "\nSource channel " + (track.audioFileTrackIndex + 1)));
            }
        });
        // The highlight is cleared only when the pointer is really outside the table's bounds.
        channels.setOnDragExited(event -> {
            if (!channels.contains(channels.sceneToLocal(event.getSceneX(), event.getSceneY()))) clearDrop();
        });
    }

    /**
     * Creates one row per channel up to the draft's current limit, replacing all rows. Checkbox
     * states therefore reset whenever the rate, units or history change.
     */
    private void rebuildChannels() {
        List<ChannelRow> rows = new ArrayList<>();
        for (int n = 0; n < draft.channelLimit(); n++) {
            ChannelRow row = new ChannelRow(n);
            row.checked.addListener((observable, before, after) -> updateSelectionActions());
            rows.add(row);
        }
        channels.getItems().setAll(rows);
        updateSelectionActions();
    }

    private void browse(Path target) { browse(target, browserRoot); }

    /**
     * Lists a folder on the worker. The target must normalize to a path under root, and null
     * targets are ignored. root and directory change only when the newest request succeeds.
     */
    private void browse(Path target, Path root) {
        if (target == null || !target.normalize().startsWith(root)) return;
        long request = ++browserRequest;
        browserPath.setText("Loading…");
        run(() -> service.browse(target, root), entries -> {
            if (request != browserRequest) return;
            browserRoot = root;
            directory = target;
            browserPath.setText(target.toString());
            browserPath.setTooltip(new Tooltip(target.toString()));
            audio.getItems().setAll(entries.stream().map(entry -> {
                AudioRow row = new AudioRow(entry);
                row.checked.addListener((observable, before, after) -> updateSelectionActions());
                return row;
            }).toList());
            updateSelectionActions();
            audio.setPlaceholder(new Label("No WAV files in this folder"));
            // Up is disabled exactly when the listed folder equals the root.
            up.setDisable(target.equals(root));
        }, error -> {
            if (request == browserRequest) {
                // On failure the path label shows the last folder that loaded, and the error goes
                // to the footer.
                browserPath.setText(directory == null ? "Audio folder unavailable" : directory.toString());
                message.setText(error.getMessage());
            }
        });
    }

    /**
     * A row can be assigned only if it is a readable, supported WAV file whose channel count is
     * from 1 up to the song's whole channel limit.
     */
    private boolean usable(AudioRow row) {
        WavFile.WavInformation info = row.entry.information();
        return !row.entry.directory() && info != null && info.isValid && info.isSupported
                && info.channels >= 1 && info.channels <= draft.channelLimit();
    }

    /**
     * Checked rows take precedence over highlighted rows. If any chosen row is unusable, including
     * a folder, the result is empty, so nothing is ever partly assigned. Files come back in table
     * order, not in the order they were picked.
     */
    private List<WavFile.WavInformation> selectedAudio() {
        List<AudioRow> checked = audio.getItems().stream().filter(row -> row.checked.get()).toList();
        List<AudioRow> selected = checked.isEmpty() ? List.copyOf(audio.getSelectionModel().getSelectedItems()) : checked;
        if (selected.isEmpty()) return List.of();
        if (selected.stream().anyMatch(row -> !usable(row))) return List.of();
        return audio.getItems().stream().filter(selected::contains).map(row -> row.entry.information()).toList();
    }

    /**
     * Prefers the highlighted channel row and otherwise uses the first checked row in table order.
     */
    private ChannelRow destinationChannel() {
        ChannelRow first = channels.getSelectionModel().getSelectedItem();
        return first != null ? first : channels.getItems().stream().filter(row -> row.checked.get()).findFirst().orElse(null);
    }

    /** Enables assignment/removal only when the current table selection can be acted upon. */
    private void updateSelectionActions() {
        // The table listeners can fire before the draft has loaded, so this returns early while it
        // is null.
        if (draft == null) return;
        List<WavFile.WavInformation> files = selectedAudio();
        ChannelRow first = destinationChannel();
        // Example: two files needing 2 channels in total, with Ch 16 selected (number 15) and a
        // limit of 16, give 15 + 2 = 17 > 16, so Assign stays disabled.
        assign.setDisable(busy || midiChoosing || first == null || files.isEmpty()
                || first.number + SongDraft.requiredChannels(files) > draft.channelLimit());
        List<ChannelRow> checked = channels.getItems().stream().filter(row -> row.checked.get()).toList();
        // Remove uses checked rows when there are any, otherwise the highlighted ones. It is
        // enabled only if at least one of them holds an assignment.
        List<ChannelRow> selected = checked.isEmpty() ? channels.getSelectionModel().getSelectedItems() : checked;
        remove.setDisable(busy || midiChoosing || selected.stream()
                .noneMatch(row -> draft.channels[row.number] != null));
    }

    /**
     * The mixer works on the saved file, so it opens only when nothing is pending. edit(-1, null)
     * first ends any channel-name edit so that its text counts toward that check.
     */
    private void openMixer() {
        if (mixer.isDisabled()) return;
        channels.edit(-1, null);
        if (needsSave()) { updateState(); return; }
        // When the mixer runs this callback, the editor is locked and the draft is reloaded from
        // the saved file. The new draft replaces the old one, so earlier undo history held by the
        // old draft goes with it.
        MixerWindow.showProject(stage, draft.file, settings, () -> {
            busy = true;
            root.getTop().setDisable(true);
            root.getCenter().setDisable(true);
            updateState();
            // Builds a library node describing the saved song so that service.open can reload it
            // in edit mode.
            LibraryNode node = new LibraryNode(draft.name, draft.file, LibraryNode.Kind.SONG,
                    draft.device(), ProjectLibraryLayout.Category.MULTITRACK_SONGS,
                    draft.project, null, null, List.of());
            run(() -> service.open(node, settings, true), reloaded -> {
                draft = reloaded;
                busy = false;
                root.getTop().setDisable(false);
                root.getCenter().setDisable(false);
                rebuildChannels();
                updateMidiDuration();
                updateState();
                onSaved.accept(draft.file);
            }, error -> {
                busy = false;
                root.getTop().setDisable(false);
                root.getCenter().setDisable(false);
                message.setText("Could not reload mixer changes. Close and reopen this song: " + error.getMessage());
                updateState();
            });
        });
    }

    /**
     * Uses the same destination rule as destinationChannel: the highlighted row first, then the
     * first checked row.
     */
    private void assignSelection() {
        List<WavFile.WavInformation> selected = selectedAudio();
        if (selected.isEmpty()) return;
        ChannelRow first = channels.getSelectionModel().getSelectedItem();
        if (first == null) first = channels.getItems().stream().filter(row -> row.checked.get()).findFirst().orElse(null);
        if (first == null) { message.setText("Choose the first destination channel."); return; }
        assign(first.number, selected);
    }

    /**
     * Checks that the files fit, asks once for confirmation if any target channel is occupied,
     * then lets the draft assign them. An IllegalArgumentException from the draft is shown as the
     * message and counts as failure.
     */
    private boolean assign(int first, List<WavFile.WavInformation> files) {
        int count = SongDraft.requiredChannels(files);
        if (first + count > draft.channelLimit()) { message.setText("These files do not fit in the available channels."); return false; }
        for (int n = first; n < first + count; n++) {
            if (draft.channels[n] == null) continue;
            // Example: first 4 and count 2 read "Channels 5–6". The loop breaks after the first
            // occupied channel, so at most one dialog appears.
            if (!confirm("Replace assigned channels?", "Channels " + (first + 1) + "–" + (first + count) + " contain audio. Replace their assignments?", "Replace")) return false;
            break;
        }
        try {
            draft.assign(first, files);
            channels.refresh();
            message.setText("Assigned channels " + (first + 1) + "–" + (first + count));
            updateState();
            return true;
        } catch (IllegalArgumentException e) { message.setText(e.getMessage()); return false; }
    }

    /**
     * Clears the chosen channel assignments and unchecks those rows. The WAV files themselves are
     * not touched. The selection list is copied first so the refresh cannot change it
     * mid-iteration.
     */
    private void removeChannels() {
        List<ChannelRow> checked = channels.getItems().stream().filter(row -> row.checked.get()).toList();
        List<ChannelRow> selected = checked.isEmpty() ? List.copyOf(channels.getSelectionModel().getSelectedItems()) : checked;
        selected.forEach(row -> { draft.channels[row.number] = null; row.checked.set(false); });
        channels.refresh();
        updateState();
    }

    /**
     * Drag-over fires repeatedly, so the refresh is skipped while the range is unchanged.
     */
    private void showDrop(int first, int count) {
        if (dropFirst == first && dropCount == count) return;
        dropFirst = first;
        dropCount = count;
        channels.refresh();
        dropHint.setText("Drop onto channels " + (first + 1) + "–" + (first + count));
    }

    private void clearDrop() {
        dropFirst = -1;
        dropCount = 0;
        channels.refresh();
        dropHint.setText("Drag WAV files onto a channel, or use Assign selected");
    }

    /**
     * Ends any channel-name edit, locks the header and tables, and writes the draft and MIDI
     * preview on the worker. On success or failure the UI is unlocked and the MIDI file is
     * inspected again.
     */
    private void save() {
        if (busy || midiChoosing) return;
        channels.edit(-1, null);
        busy = true;
        root.getTop().setDisable(true);
        root.getCenter().setDisable(true);
        // Disabled here directly, because updateState is not called until the save finishes.
        save.setDisable(true);
        message.setText("Saving song…");
        // The correction summary is taken from the preview before saving. After the save it is
        // passed to updateMidiDuration, which shows it only if the fresh inspection no longer
        // needs correction.
        String correction = midiCorrectionSummary();
        run(() -> service.save(draft, settings, midiPreview), path -> {
            busy = false;
            root.getTop().setDisable(false);
            root.getCenter().setDisable(false);
            updateMidiDuration(correction.isEmpty() ? "" : correction + " · Applied to MIDI file");
            updateState();
            message.setText("Saved: " + path.getFileName());
            onSaved.accept(path);
        }, error -> {
            busy = false;
            root.getTop().setDisable(false);
            root.getCenter().setDisable(false);
            updateMidiDuration();
            updateState();
            message.setText("Could not save: " + error.getMessage());
        });
    }

    /**
     * Closing is refused while busy. With a loaded draft and pending changes, the user must
     * confirm discarding them.
     */
    private boolean canClose() {
        if (busy) { message.setText("Please wait until saving has finished."); return false; }
        return draft == null || !needsSave() || confirm("Unsaved song", "This song has not been saved. Close without saving?", "Close without saving");
    }

    private boolean confirm(String title, String text, String action) {
        return EditorDialogs.confirm(stage, title, text, action);
    }

    /**
     * The draft steps its own history. Controls are then rewritten under updating so their
     * listeners do not treat the restored values as new edits. The channel rows and MIDI duration
     * are rebuilt because the rate, units or assignments may have changed.
     */
    private void replay(boolean backwards) {
        draft.replay(backwards);
        updating = true;
        name.setText(draft.name);
        rate.setValue(draft.sampleRate);
        resolution.setValue(draft.resolution);
        units.setValue(draft.syncUnits);
        midi.setText(draft.midiPath);
        updating = false;
        rebuildChannels();
        updateMidiDuration();
        updateState();
    }

    /**
     * observeEdit is called before canUndo and canRedo are read. The song duration is the longer
     * of the longest valid assigned WAV and the MIDI preview; for example, WAVs of 180 s and 200 s
     * with 210 s of MIDI give 210 s. A dash is shown while a linked MIDI file has no preview.
     */
    private void updateState() {
        draft.observeEdit();
        undo.setDisable(busy || midiChoosing || !draft.canUndo());
        redo.setDisable(busy || midiChoosing || !draft.canRedo());
        boolean dirty = draft.isDirty() || midiCorrectionPending();
        double wav = Arrays.stream(draft.channels).filter(Objects::nonNull)
                .filter(track -> track.audioFile.isValid).mapToDouble(track -> track.audioFile.durationInSeconds)
                .max().orElse(0);
        songDuration.setText(draft.midiPath.isBlank() || midiPreview != null
                ? LibraryRowInfo.formatDuration(Math.max(wav, midiPreview == null ? 0 : midiPreview.seconds()))
                : "—");
        state.setText(draft.isNew() ? (dirty ? "New · Unsaved changes" : "New · Not saved")
                : (dirty ? "Unsaved changes" : "Saved"));
        light.setFill(draft.isNew() ? Color.web("#66b9e8")
                : (dirty ? Color.web("#ef8c24") : Color.web("#72c68c")));
        light.setAccessibleText(state.getText());
        // Save needs something to save, an idle editor, and a MIDI preview whenever the Logic fix
        // is on and a MIDI file is linked.
        save.setDisable(busy || midiChoosing || !needsSave()
                || (settings.fixLogicMidi() && !draft.midiPath.isBlank() && midiPreview == null));
        updateSelectionActions();
        properties.setDisable(busy || draft.file == null);
        // The mixer needs a saved file with no pending changes and at least one assigned channel.
        mixer.setDisable(busy || midiChoosing || draft.file == null || needsSave()
                || Arrays.stream(draft.channels).allMatch(Objects::isNull));
        // A leading bullet in the title marks unsaved changes, and an empty name falls back to the
        // generic title.
        stage.setTitle((needsSave() ? "● " : "")
                + (draft.name.isBlank() ? "New MultiTrack Song" : draft.name) + " · uSongManage");
    }

    /**
     * A correction counts as pending only when the setting is on and the current preview reports
     * it is needed.
     */
    private boolean midiCorrectionPending() {
        return settings.fixLogicMidi() && midiPreview != null && midiPreview.needsCorrection();
    }

    /**
     * A pending MIDI correction counts as unsaved, so Save is available even when the draft itself
     * has not changed.
     */
    private boolean needsSave() {
        return draft.needsSave() || midiCorrectionPending();
    }

    /**
     * Returns empty when no correction is pending, or when the corrected and original durations
     * format to the same text.
     */
    private String midiCorrectionSummary() {
        if (!midiCorrectionPending()) return "";
        String duration = LibraryRowInfo.formatDuration(midiPreview.seconds());
        String original = LibraryRowInfo.formatDuration(midiPreview.originalSeconds());
        return duration.equals(original) ? "" : "Logic Pro MIDI correction " + original + " → " + duration;
    }

    /**
     * Requires a non-null midiPreview. Callers call it only right after setting one.
     */
    private void showMidiDuration() {
        midiDuration.setText(LibraryRowInfo.formatDuration(midiPreview.seconds()));
        String correction = midiCorrectionSummary();
        midiCorrection.setText(correction.isEmpty() ? "" : correction + " · Will apply to MIDI file on Save");
    }

    private void updateMidiDuration() { updateMidiDuration(""); }

    /**
     * Clears the correction text and the preview, then inspects the current path at the current
     * rate. A newer request or an Unlink makes the result stale. A blank path shows a dash without
     * starting a task.
     */
    private void updateMidiDuration(String appliedCorrection) {
        midiCorrection.setText("");
        long request = ++midiRequest;
        String path = draft.midiPath;
        int sampleRate = draft.sampleRate;
        midiPreview = null;
        if (path.isBlank()) { midiDuration.setText("—"); return; }
        midiDuration.setText("Loading…");
        run(() -> LogicMidi.inspect(path, sampleRate, settings), preview -> {
            if (request != midiRequest) return;
            midiPreview = preview;
            showMidiDuration();
            // The applied-correction note replaces the correction text only once the new preview
            // no longer needs correction.
            if (!appliedCorrection.isEmpty() && !midiCorrectionPending()) midiCorrection.setText(appliedCorrection);
            updateState();
        }, error -> {
            if (request != midiRequest) return;
            midiDuration.setText("Unavailable");
            updateState();
        });
    }

    /**
     * Wraps the action in a Task whose success and failure handlers run on the FX thread. Results
     * arriving after the window is hidden are dropped. The single worker runs tasks one after
     * another.
     */
    private <T> void run(Callable<T> action, Consumer<T> success, Consumer<Throwable> failure) {
        Task<T> task = new Task<>() { @Override protected T call() throws Exception { return action.call(); } };
        task.setOnSucceeded(event -> { if (!disposed) success.accept(task.getValue()); });
        task.setOnFailed(event -> { if (!disposed) failure.accept(task.getException()); });
        worker.submit(task);
    }

    /**
     * Draws a small waveform icon: two stacked traces for a multichannel file, one centred trace
     * for mono. The accessible text names which one it is.
     */
    private static Node wave(boolean stereo) {
        SVGPath path = new SVGPath();
        path.setContent(stereo
                ? "M1 5 L3 5 L5 1 L7 9 L9 3 L11 7 L13 5 L17 5 M1 15 L3 15 L5 11 L7 19 L9 13 L11 17 L13 15 L17 15"
                : "M1 10 L3 10 L5 4 L7 16 L9 6 L11 14 L13 10 L17 10");
        path.setFill(Color.TRANSPARENT);
        path.setStroke(Color.web("#ef9b45"));
        path.setStrokeWidth(1.4);
        StackPane box = new StackPane(path);
        box.setMinSize(22, 24); box.setPrefSize(22, 24);
        box.setAccessibleText(stereo ? "Stereo WAV" : "Mono WAV");
        return box;
    }

    /**
     * One table entry for a folder or WAV file, plus its checkbox state.
     */
    private static final class AudioRow {
        final SongEditorService.AudioEntry entry;
        final BooleanProperty checked = new SimpleBooleanProperty();
        AudioRow(SongEditorService.AudioEntry entry) { this.entry = entry; }
    }

    /**
     * One row per output channel. number indexes draft.channels from zero, and the checkbox marks
     * the row for assign or remove.
     */
    private static final class ChannelRow {
        final int number;
        final BooleanProperty checked = new SimpleBooleanProperty();
        ChannelRow(int number) { this.number = number; }
    }
}
