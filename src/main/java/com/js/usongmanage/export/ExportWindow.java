/*
 * Builds a JavaFX page that copies projects from the project library to a USB drive or folder for
 * a chosen playback device. In edit-target mode it instead browses a target and edits or deletes
 * the playlists and songs already on it. Any change to the device, target, mode or source
 * checkboxes goes through selectionChanged or targetChanged. These drop the current plan and start
 * a debounced preview, which scans the target on a worker thread, builds a plan and hands it back
 * to the FX thread to draw the target tree, space figures and buttons. Long actions run between
 * beginAction and endAction, which set the busy flag and show a cancellable progress dialog. A
 * scheduled monitor polls USB drives and free space, and version counters let late background
 * results be discarded.
 */
package com.js.usongmanage.export;

import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongExportCheck;
import com.js.usongmanage.AppIcons;
import com.js.usongmanage.WorkspacePage;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.DetailsSplitPane;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.editor.SyncFoldersDialog;
import com.js.usongmanage.editor.TreeSearch;
import com.js.usongmanage.library.LibraryDetails;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.library.ProjectLibraryService;
import com.js.usongmanage.library.ProjectManagement;
import com.js.usongmanage.mixer.MixerWindow;
import com.js.usongmanage.playlist.PlaylistClipboard;
import com.js.usongmanage.playlist.PlaylistDescription;
import com.js.usongmanage.playlist.PlaylistEditorWindow;
import com.js.usongmanage.playlist.TargetPlaylistEditorService;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;
import com.js.usongmanage.song.SongEditorService;
import com.js.usongmanage.song.SongEditorWindow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Instances come only from the static factories, which differ in mode, in whether the library is
 * loaded at once and in whether the page owns its own window; every factory starts the USB
 * monitor.
 */
public final class ExportWindow implements WorkspacePage {

    /**
     * Either a window created here or, when embedded, the owner cast to Stage; it becomes the
     * owner of every dialog, chooser and editor window this page opens.
     */
    final Stage stage;
    /**
     * When true, no Scene, close-request handler, hidden handler or Close button is installed, so
     * the host must call close to stop the workers.
     */
    private final boolean embedded;
    final BorderPane root = new BorderPane();

    private final ApplicationSettings settings;
    /**
     * Selects the Target Explorer mode: no source library is shown, preview builds no plan, and
     * the footer offers playlist, mixer and delete tools instead of export.
     */
    private final boolean editTarget;
    /**
     * Normalized key (ExportSelection.key) of the playlist marked as startup, or null; it is
     * passed to the planner and dropped by selectionChanged once that playlist is no longer
     * selected.
     */
    private Path startupProject;
    /**
     * Source project whose planned destination renderTarget should select; it is kept until a plan
     * exists, because only the plan can map a source path to a target path.
     */
    private Path sourceToReveal;
    private final ExportTargetChoice choice = new ExportTargetChoice();
    private final ExportPlanService plans = new ExportPlanService();
    private final ExportTargetService targets = new ExportTargetService();
    /**
     * Each worker is a single daemon thread, so work of one kind runs in submission order;
     * target-detail loads share libraryWorker with library loads.
     */
    private final ExecutorService previewWorker = executor("export-preview");
    private final ExecutorService libraryWorker = executor("export-library");
    private final ExecutorService actionWorker = executor("export-writer");
    /**
     * Polls drives and free space off the FX thread; its results are applied only through
     * Platform.runLater.
     */
    private final ScheduledExecutorService monitor = Executors.newSingleThreadScheduledExecutor(runnable ->
        daemon(runnable, "export-usb-monitor"));
    private final PauseTransition debounce = new PauseTransition(Duration.millis(250));

    /**
     * Offers only the layout's devices that are enabled in settings; its value is null when none
     * are enabled.
     */
    private final ComboBox<SupportedDevice> device = new ComboBox<>();
    private final ComboBox<UsbDriveService.Drive> drives = new ComboBox<>();
    private final ToggleButton usb = new ToggleButton("USB", icon(true)),
        directory = new ToggleButton("Directory", icon(false));
    private final Button browse = new Button("Choose folder…", LibraryIcons.entry(LibraryNode.Kind.FOLDER));
    private final Label directoryPath = new Label("No directory selected");
    private final RadioButton quick = new RadioButton("Quick Export");
    private final RadioButton forced = new RadioButton("Force Overwrite");

    private final TreeView<LibraryNode> sourceTree = new TreeView<>();
    private final TreeView<ExportTargetView.Row> targetTree = new TreeView<>();
    private final TextField sourceSearch = DetailLayout.listSearch("export-source-search", "Find songs or playlists"),
        targetSearch = DetailLayout.listSearch("edit-target-search", "Find songs or playlists");
    /**
     * The key function returns the name only for project nodes; folders and other rows yield an
     * empty string, so they are never matched by their own names.
     */
    private final TreeSearch<LibraryNode> sourceFilter = new TreeSearch<>(sourceTree, sourceSearch,
        node -> ExportSelection.isProject(node) ? node.name() : "");
    /**
     * Only song and playlist rows supply their name to the search; folder and file rows give an
     * empty string.
     */
    private final TreeSearch<ExportTargetView.Row> targetFilter = new TreeSearch<>(targetTree, targetSearch,
        row -> row.kind() == ExportTargetView.Kind.SONG
            || row.kind() == ExportTargetView.Kind.PLAYLIST ? row.name() : "");
    /**
     * The em dash means "unknown"; clearSpace restores it, and selectionChanged shows an ellipsis
     * while a new plan is computed.
     */
    private final Label selectedSpace = new Label("—"), writeSpace = new Label("—"),
        freeSpace = new Label("—"), afterSpace = new Label("—");
    private final Label sourceStatus = new Label("Loading project library…"),
        targetStatus = new Label("No target selected");
    private final Label message = new Label();
    private final Button export = new Button("Export");
    private final Button delete = new Button("Delete…");
    private final Button refresh = new Button("Refresh target");
    private final Button cleanup = new Button("Clean up old items…", LibraryIcons.action("Delete"));
    private final Button batch = new Button("Batch Export…");
    private final Button newPlaylist = new Button("New Playlist…");
    private final Button mixer = new Button("Mixer…");
    private final Button editPlaylist = new Button("Edit Playlist…");
    private final Button issues = new Button("Review export plan…");
    private final UsbDriveService usbService = new UsbDriveService();
    private final Button eject = new Button("", ejectIcon());
    /**
     * True while an eject runs, so applyDrives ignores drive lists from the monitor until the
     * worker reports back.
     */
    private boolean ejecting;
    /**
     * Set while a preview for a chosen target is pending; renderTarget then returns early, cleanup
     * and delete stay disabled, and the monitor does not replace the drive list.
     */
    private boolean refreshingOverview;
    private final HBox usbControls = new HBox(8, drives, eject);
    private final HBox directoryControls = new HBox(12, browse, directoryPath);
    private final StackPane targetControls = new StackPane(usbControls, directoryControls);
    private final VBox header = new VBox();
    private final VBox targetDetails = new VBox(10);
    /**
     * Song details currently shown in the edit-mode details pane; song deletion needs this set and
     * reporting no unreadable playlists.
     */
    private TargetPlaylistEditorService.SongPreview selectedSongDetails;
    /**
     * Cancellation flag shared with the running action: beginAction resets it, requestCancellation
     * sets it, and the services and loops poll it.
     */
    private final AtomicBoolean cancellation = new AtomicBoolean();

    /**
     * Null until the first library load finishes, and set back to null when the device changes so
     * no stale project survives a device switch.
     */
    ExportSelection selection;
    private ExportTargetService.Snapshot target;
    private ExportPlanService.Plan plan;
    /**
     * Maps a normalized project key to its plan item for the source cells' badges and tooltips; it
     * is an empty map, never null, when there is no plan.
     */
    private Map<Path, ExportPlanService.Item> plannedByProject = Map.of();
    private Future<?> pendingPreview, pendingLibrary, pendingTargetDetails;
    /**
     * Written by the worker at the start and end of an action and read on the FX thread by
     * requestCancellation, hence volatile.
     */
    private volatile Thread actionThread;
    /**
     * Snapshot the monitor thread checks for removal and free space; a monitor result is discarded
     * when this field has changed since the check began.
     */
    private volatile ExportTargetService.Snapshot monitoredTarget;
    /**
     * Each counter is bumped on the FX thread when older results become unwanted; a background
     * task captures the value and its callback applies results only if it still matches.
     */
    private long previewVersion, libraryVersion, targetDetailsVersion;
    /**
     * Guards programmatic drives.setValue calls so the combo box's action handler does not treat
     * them as a user choice.
     */
    private boolean updatingDrives;
    private boolean busy;
    /**
     * False until the first drive list is applied, so the first applyDrives call proceeds even
     * when the list equals the choice's initial one.
     */
    private boolean hasDriveList;
    /**
     * Last SharedUsbSelection revision this page applied or produced itself; syncUsbSelection does
     * nothing while it still equals the shared revision.
     */
    private long usbSelectionRevision = -1;
    /**
     * Read by the monitor thread, so volatile; every runLater callback checks it before touching
     * the UI.
     */
    private volatile boolean disposed;
    /**
     * The progress dialog and its parts exist only between beginAction and endAction; progress
     * checks progressText for null to detect that window.
     */
    private Dialog<Void> progressDialog;
    private Label progressText;
    private ProgressBar projectProgress;
    private Button cancel;
    /**
     * Target-relative path of a playlist just saved in the editor; the next renderTarget selects
     * and reveals it once, then clears it.
     */
    private Path savedPlaylist;
    /**
     * Playlist to preselect on the first displayLibrary; it is consumed there so later reloads do
     * not reselect it.
     */
    private Path initialPlaylist;
    /**
     * Which top-level target section renderTarget should expand next; it is reset to NONE once
     * applied.
     */
    private ExportTargetView.Section revealSection = ExportTargetView.Section.NONE;
    /**
     * Receives the nodes whose timing was updated; the default does nothing, so callers may skip
     * it.
     */
    private Consumer<List<LibraryNode>> onTimingUpdated = nodes -> { };

    /**
     * Shows the export window, or only an information alert when no device listed by the layout is
     * enabled in settings. After the window appears, the library load and the drive monitor are
     * started.
     */
    public static void show(Window owner, ApplicationSettings settings,
                            SupportedDevice initialDevice,
                            Consumer<List<LibraryNode>> onTimingUpdated) {
        if (ProjectLibraryLayout.devices().stream().noneMatch(settings.devices()::contains)) {
            Alert notice = new Alert(Alert.AlertType.INFORMATION,
                "Enable a playback device in Settings to export.");
            if (owner != null) notice.initOwner(owner);
            notice.showAndWait();
            return;
        }
        ExportWindow window = new ExportWindow(owner, settings, initialDevice);
        window.onTimingUpdated = onTimingUpdated;
        window.stage.show();
        window.loadLibrary();
        window.startMonitor();
    }

    /**
     * Opens the export window with one playlist preselected. initialPlaylist must be set before
     * loadLibrary so displayLibrary can find and check it. onClosed runs every time the window is
     * hidden.
     */
    public static void showPlaylist(Window owner, ApplicationSettings settings,
        SupportedDevice device, Path playlist, Consumer<List<LibraryNode>> onTimingUpdated,
        Runnable onClosed) {
        ExportWindow window = new ExportWindow(owner, settings, device);
        window.initialPlaylist = playlist;
        window.onTimingUpdated = onTimingUpdated;
        window.stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> onClosed.run());
        window.stage.show();
        window.loadLibrary();
        window.startMonitor();
    }

    /**
     * Opens edit-target mode; UTRACK24 is only a preferred device, and the constructor falls back
     * to the first enabled one. No library is loaded because this mode shows no source tree.
     */
    public static void showEditTarget(Window owner, ApplicationSettings settings) {
        ExportWindow window = new ExportWindow(owner, settings,
            SupportedDevice.UTRACK24, true);
        window.stage.show();
        window.startMonitor();
    }

    /**
     * Creates an embedded page on the host stage. Export mode needs an enabled device and throws
     * otherwise; edit mode may end up with no device, which build handles by disabling the header.
     * The library is loaded later by onShown.
     */
    public static ExportWindow createPage(Stage owner, ApplicationSettings settings,
            boolean editTarget, Consumer<List<LibraryNode>> onTimingUpdated) {
        if (!editTarget && ProjectLibraryLayout.devices().stream()
                .noneMatch(settings.devices()::contains)) {
            throw new IllegalStateException("Enable a playback device in Settings to export.");
        }
        ExportWindow page = new ExportWindow(owner, settings,
            SupportedDevice.UTRACK24, editTarget, true);
        page.onTimingUpdated = onTimingUpdated;
        page.startMonitor();
        return page;
    }

    @Override
    public Node view() { return root; }

    /**
     * Called each time the host shows the page. It first applies a USB choice made on another
     * page; export mode then reloads the library while keeping the tree state, and edit mode
     * rescans only when the shared cache no longer matches the shown target.
     */
    @Override
    public void onShown() {
        syncUsbSelection();
        if (!editTarget) loadLibrary(true);
        else if (target != null && !TargetScanCache.SHARED.isCurrent(target))
            selectionChanged();
    }

    /**
     * Lets the host see that an action or cleanup is still running.
     */
    @Override
    public boolean isBusy() { return busy; }

    /**
     * Embedded pages have no hidden handler, so this is the only path that stops their executors.
     */
    @Override
    public void close() { dispose(); }

    /**
     * Package-private constructor for a standalone export window.
     */
    ExportWindow(Window owner, ApplicationSettings settings, SupportedDevice initialDevice) { this(owner, settings, initialDevice, false); }

    private ExportWindow(Window owner, ApplicationSettings settings,
                 SupportedDevice initialDevice, boolean editTarget) {
        this(owner, settings, initialDevice, editTarget, false);
    }

    /**
     * The last flag chooses between owning a new modal Stage and reusing the owner, which must
     * then be a Stage. Device choices are filled before build, because build reads the device
     * value to decide whether the header starts disabled.
     */
    private ExportWindow(Window owner, ApplicationSettings settings,
                 SupportedDevice initialDevice, boolean editTarget,
                 boolean embedded) {
        this.settings = settings;
        this.editTarget = editTarget;
        this.embedded = embedded;
        // With embedded set, a non-Stage owner fails this cast.
        this.stage = embedded ? (Stage) owner : new Stage();
        if (!embedded) {
            if (owner != null) stage.initOwner(owner);
            AppIcons.apply(stage);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setTitle((editTarget ? "Edit Target" : "Export") + " · uSongManage");
            stage.setMinWidth(1000);
            stage.setMinHeight(650);
        }

        // Keeps the layout's device order and drops every device not enabled in settings.
        device.getItems().setAll(ProjectLibraryLayout.devices().stream()
            .filter(settings.devices()::contains).toList());
        // The combo box is not editable, so only toString is used; fromString is never expected to
        // be called.
        device.setConverter(new StringConverter<>() {
            @Override public String toString(SupportedDevice item) {
                return item == null ? "" : item.getDisplayName();
            }
            @Override public SupportedDevice fromString(String text) {
                throw new UnsupportedOperationException();
            }
        });
        // Keeps the requested device when it is offered, otherwise the first offered one, or null
        // when the list is empty.
        device.setValue(device.getItems().contains(initialDevice) ? initialDevice
            : device.getItems().stream().findFirst().orElse(null));
        build();
        if (!embedded) {
            Scene scene = new Scene(root, 1400, 860);
            scene.getStylesheets().add(stylesheet());
            stage.setScene(scene);
            stage.setMaximized(true);
            // While an action runs, closing is vetoed and cancellation is requested instead; the
            // user can close once endAction clears busy.
            stage.setOnCloseRequest(event -> {
                if (busy) {
                    requestCancellation(editTarget
                        ? "Cancelling deletion…" : "Cancelling export…");
                    event.consume();
                }
            });
            // Hiding the window shuts down the workers and the monitor.
            stage.setOnHidden(event -> dispose());
        }
        // Coalesces bursts of selection/target changes into one preview run.
        debounce.setOnFinished(event -> preview());
    }

    /**
     * Builds all controls, handlers and the layout once. Export mode gets a header with target and
     * option cards plus a source and target split; edit mode gets the target explorer with a
     * collapsible details pane. Button states are computed last.
     */
    private void build() {
        if (editTarget) {
            delete.setText("Delete Playlist…");
        }
        iconOnly(usb, "USB");
        iconOnly(directory, "Directory");
        iconOnly(eject, "Eject USB");
        ToggleGroup targetGroup = new ToggleGroup();
        usb.setToggleGroup(targetGroup);
        directory.setToggleGroup(targetGroup);
        usb.setSelected(true);
        // Clicking the already-selected toggle in a ToggleGroup clears the group, so it is
        // selected again to keep exactly one target type active.
        usb.setOnAction(event -> {
            if (targetGroup.getSelectedToggle() == null) usb.setSelected(true);
            setTargetType();
        });
        directory.setOnAction(event -> {
            if (targetGroup.getSelectedToggle() == null) directory.setSelected(true);
            setTargetType();
        });
        // Runs after the delete label change above, so in edit mode the delete icon is looked up
        // by the new text; refresh gets its own icon.
        for (Button button : List.of(export, delete, refresh, batch, newPlaylist, mixer,
            editPlaylist,
            issues)) {
            button.setGraphic(button == refresh ? LibraryIcons.refresh()
                : LibraryIcons.action(button.getText()));
        }
        drives.setPromptText("Choose a USB drive");
        drives.setPrefWidth(420);
        drives.setId("export-usb-drives");
        drives.setMinWidth(0);
        drives.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(drives, Priority.ALWAYS);
        eject.setMinWidth(Region.USE_PREF_SIZE);
        drives.getStyleClass().add("export-target-picker");
        browse.getStyleClass().add("export-target-picker");
        directoryControls.setAlignment(Pos.CENTER_LEFT);
        targetControls.setAlignment(Pos.CENTER_LEFT);
        usbControls.setAlignment(Pos.CENTER_LEFT);
        // Eject is offered only in export mode and only when the drive service reports it can
        // eject; binding managed to visible stops a hidden button from taking space.
        eject.setVisible(!editTarget && usbService.canEject());
        eject.managedProperty().bind(eject.visibleProperty());
        eject.setOnAction(event -> ejectUsb());
        eject.setId("export-eject-usb");
        // For a user pick, the new drive's cached scan is dropped so it is read fresh; the choice
        // is published to other pages, and its revision is stored so this page does not sync its
        // own change back.
        drives.setOnAction(event -> {
            if (!updatingDrives) {
                TargetScanCache.SHARED.invalidate(drives.getValue() == null ? null
                    : drives.getValue().root());
                choice.usb(drives.getValue());
                SharedUsbSelection.INSTANCE.choose(drives.getValue());
                usbSelectionRevision = SharedUsbSelection.INSTANCE.revision();
                targetChanged();
            }
        });
        device.setId("export-device");
        device.setPrefWidth(170);
        // In edit mode a device change only re-renders the target with the playlists section
        // revealed. In export mode the plan, selection and source tree are cleared and the library
        // is reloaded for the new device.
        device.setOnAction(event -> {
            if (editTarget) { revealSection = ExportTargetView.Section.PLAYLISTS;
                renderTarget(); updateButtons(); return; }
            invalidatePreview();
            revealSection = ExportTargetView.Section.NONE;
            selection = null; sourceFilter.setRoot(null); renderTarget(); loadLibrary();
        });
        // A cancelled chooser returns null and leaves the current directory and target untouched.
        browse.setOnAction(event -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(editTarget ? "Choose target directory" : "Choose export directory");
            File selected = chooser.showDialog(stage);
            if (selected != null) {
                choice.directory(selected.toPath());
                directoryPath.setText(selected.getAbsolutePath());
                targetChanged();
            }
        });
        directoryPath.setMinWidth(0);
        directoryPath.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(directoryPath, Priority.ALWAYS);

        // Switching between quick and forced export re-plans through selectionChanged, because the
        // forced flag is read by preview.
        ToggleGroup modeGroup = new ToggleGroup();
        quick.setToggleGroup(modeGroup);
        forced.setToggleGroup(modeGroup);
        quick.setSelected(true);
        quick.setTooltip(new Tooltip("Skip matching songs; update settings or rebuild media when needed."));
        forced.setTooltip(new Tooltip("Rebuild every selected project. Other target projects are kept."));
        modeGroup.selectedToggleProperty().addListener((value, old, current) -> selectionChanged());

        HBox targetType = new HBox(6, usb, directory);
        targetType.setAlignment(Pos.CENTER_LEFT);
        device.setAccessibleText("Target Device Type");
        device.setTooltip(new Tooltip("Target Device Type"));
        device.setMinWidth(112);
        device.setPrefWidth(130);
        targetControls.setMinWidth(0);
        // In edit mode the target controls are capped at the drive picker's preferred width; in
        // export mode they may grow.
        targetControls.setPrefWidth(editTarget ? drives.getPrefWidth() : 225);
        targetControls.setMaxWidth(editTarget
            ? drives.getPrefWidth() : Double.MAX_VALUE);
        HBox.setHgrow(targetControls, Priority.ALWAYS);
        HBox targetInput = new HBox(9, device, targetType, targetControls);
        targetInput.setAlignment(Pos.CENTER_LEFT);
        VBox targetCard = DetailLayout.card("Target", targetInput);
        if (editTarget) targetCard.getStyleClass().add("compact-detail-card");
        targetCard.setMinWidth(0);
        HBox.setHgrow(targetCard, Priority.ALWAYS);

        Node summary = targetCard;
        // The Export Options card with mode and space figures exists only in export mode.
        if (!editTarget) {
            VBox mode = new VBox(4, quick, forced);
            HBox spaceBox = new HBox(12, space("Selected", selectedSpace),
                space("To Copy", writeSpace), space("Free", freeSpace),
                space("Free After", afterSpace));
            spaceBox.setAlignment(Pos.CENTER_LEFT);
            HBox content = new HBox(14, mode, spaceBox);
            content.setAlignment(Pos.CENTER_LEFT);
            VBox options = DetailLayout.card("Export Options", content);
            summary = new HBox(10, targetCard, options);
        }
        // Runs once so that only the controls for the default USB target type are visible.
        updateTargetControls();
        header.getChildren().setAll(summary);
        VBox.setMargin(summary, editTarget ? new Insets(6, 18, 6, 18)
            : new Insets(8, 18, 10, 18));
        root.setTop(header);

        sourceTree.setShowRoot(false);
        sourceTree.setId("export-source-tree");
        sourceTree.getStyleClass().add("export-tree");
        sourceTree.setCellFactory(view -> sourceCell());
        // Selecting a project row makes the target tree reveal that project's section and, once a
        // plan exists, its planned destination.
        sourceTree.getSelectionModel().selectedItemProperty().addListener((value, old, current) -> {
            if (current != null && ExportSelection.isProject(current.getValue())) {
                revealSection = ExportTargetView.section(current.getValue());
                sourceToReveal = current.getValue().path();
                renderTarget();
            }
        });
        targetTree.setShowRoot(false);
        targetTree.setId("export-target-tree");
        targetTree.getStyleClass().add("export-tree");
        // In edit mode a double primary click on an editable playlist selects it and opens the
        // editor; other rows and modes keep the default click handling.
        targetTree.setCellFactory(view -> {
            TreeCell<ExportTargetView.Row> cell = targetCell();
            if (editTarget) {
                cell.setOnMouseClicked(event -> {
                    if (event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 2
                        && canEditTargetPlaylist(cell.getItem())) {
                        targetTree.getSelectionModel().select(cell.getTreeItem());
                        openTargetPlaylist();
                        event.consume();
                    }
                });
            }
            return cell;
        });
        // Button states depend on the selected target row; edit mode also loads that row's
        // details.
        targetTree.getSelectionModel().selectedItemProperty().addListener((value, old, current) -> {
            updateButtons();
            if (editTarget) loadTargetDetails();
        });
        cleanup.setId("cleanup-old-items");
        // The cleanup dialog receives the target captured now and two callbacks: one after
        // changes, which drops the cache and re-plans, and one that brackets the work.
        cleanup.setOnAction(event -> {
            Path selectedTarget = choice.target();
            if (!busy && selectedTarget != null) {
                TargetCleanupDialog.show(stage, selectedTarget, settings,
                    () -> {
                        TargetScanCache.SHARED.invalidate(selectedTarget);
                        selectionChanged();
                    },
                    changing -> {
                        if (changing) invalidatePreview();
                        busy = changing; header.setDisable(changing);
                        sourceTree.refresh(); updateButtons();
                        if (!changing) selectionChanged();
                    });
            }
        });
        delete.setOnAction(event -> deleteSelected());
        refresh.setOnAction(event -> refreshTarget());
        editPlaylist.setOnAction(event -> openTargetPlaylist());
        // The mixer gets the current target snapshot and the selected song's relative path; when
        // it reports back, the target is rescanned and the plan rebuilt.
        mixer.setOnAction(event -> {
            TreeItem<ExportTargetView.Row> item = targetTree.getSelectionModel()
                .getSelectedItem();
            if (item != null && canOpenMixer(item.getValue())) {
                MixerWindow.showTarget(stage, target, item.getValue().relative(),
                    device.getValue(), () -> {
                        TargetScanCache.SHARED.invalidate(choice.target());
                        selectionChanged();
                    });
            }
        });
        // For LP_16 the user picks a multitrack or stereo playlist first, and cancelling opens
        // nothing; other devices open the editor for a new multitrack playlist.
        newPlaylist.setOnAction(event -> {
            if (target == null) return;
            if (device.getValue() == SupportedDevice.LP_16) {
                ChoiceDialog<String> type = new ChoiceDialog<>("Multitrack",
                    List.of("Multitrack", "Stereo"));
                type.initOwner(stage); type.setTitle("New LP-16 Playlist");
                type.setHeaderText("Choose the playlist type");
                type.showAndWait().ifPresent(value ->
                    showTargetPlaylist(null, value.equals("Stereo")));
            } else showTargetPlaylist(null);
        });

        FlowPane targetTools = new FlowPane(8, 6, refresh, cleanup);
        // Export mode shows delete beside refresh and cleanup; edit mode puts it in the footer
        // instead.
        if (!editTarget) targetTools.getChildren().add(delete);
        VBox source = DetailLayout.searchableCard("Project Library",
            sourceSearch, sourceStatus, sourceTree);
        ToggleButton expand = DetailLayout.panelSizeToggle(
            editTarget ? "edit-target-expand" : "export-expand",
            editTarget ? "Target Explorer" : "project lists");
        // While the expand toggle is selected the header is hidden and, through the managed
        // binding, gives its height to the lists.
        header.visibleProperty().bind(expand.selectedProperty().not());
        header.managedProperty().bind(header.visibleProperty());
        VBox targetVBox = DetailLayout.card(editTarget ? "Target Explorer" : "Target content",
            targetTools, targetStatus, targetTree);
        if (!editTarget) DetailLayout.cardHeaderActions(targetVBox, expand);
        source.setMinWidth(0); targetVBox.setMinWidth(0);
        sourceTree.setMinWidth(0); targetTree.setMinWidth(0);
        sourceStatus.setWrapText(true); targetStatus.setWrapText(true);
        sourceStatus.getStyleClass().add("settings-hint");
        targetStatus.getStyleClass().add("settings-hint");
        VBox.setVgrow(sourceTree, Priority.ALWAYS);
        VBox.setVgrow(targetTree, Priority.ALWAYS);
        // Edit mode pairs the target card with a details card in a split pane whose toggle shows
        // or hides the details.
        if (editTarget) {
            targetDetails.getChildren().add(new Label(
                "Select a playlist to view its details."));
            VBox detailCard = DetailLayout.card("Details", targetDetails);
            targetDetails.setMinHeight(0);
            VBox.setVgrow(targetDetails, Priority.ALWAYS);
            ToggleButton toggle = new ToggleButton();
            toggle.setId("edit-target-toggle-details");
            DetailLayout.cardHeaderActions(targetVBox, targetSearch, toggle, expand);
            targetVBox.setMinWidth(255); detailCard.setMinWidth(200);
            root.setCenter(new DetailsSplitPane("edit-target-details-divider",
                targetVBox, detailCard, toggle));
        } else {
            SplitPane split = new SplitPane(source, targetVBox);
            split.setDividerPositions(.5);
            root.setCenter(split);
        }
        BorderPane.setMargin(root.getCenter(), new Insets(0, 18, 12, 18));

        export.setId("export-start");
        // As the default button, Enter starts the export whenever the button is enabled.
        export.setDefaultButton(true);
        export.setOnAction(event -> startExport());
        batch.setOnAction(event -> startBatch());
        issues.setOnAction(event -> showIssues());
        DetailLayout.footerText(message);
        // Each mode gets its own footer buttons beside the message label.
        HBox actions = editTarget
            ? DetailLayout.footer(message, delete, newPlaylist, mixer, editPlaylist)
            : DetailLayout.footer(message, issues, batch, export);
        // Only a standalone window gets a Close button; it is inserted at position 1 of the
        // footer's children.
        if (!embedded) {
            Button close = new Button("Close", LibraryIcons.action("Close"));
            close.setOnAction(event -> stage.close());
            actions.getChildren().add(1, close);
        }
        root.setBottom(actions);
        // With no enabled device, the target controls are disabled and the page only shows this
        // message.
        if (device.getValue() == null) {
            header.setDisable(true);
            message.setText("Enable a playback device in Settings to edit a target.");
        }
        updateButtons();
    }

    /**
     * Label styled as a heading; the issues dialog uses it for entries without a linked project.
     */
    private static Label heading(String text) { Label item = new Label(text);
        item.getStyleClass().add("settings-heading"); return item; }
    private static Region spacer() { Region item = new Region();
        HBox.setHgrow(item, Priority.ALWAYS); return item; }
    /**
     * Stacks a caption above a value label; the value label is kept so its text can be updated
     * later.
     */
    private static VBox space(String title, Label value) {
        Label label = new Label(title); label.getStyleClass().add("settings-hint");
        value.getStyleClass().add("export-space-value");
        return new VBox(3, label, value);
    }
    /**
     * Draws the target-type icon from one of two SVG outlines, styled like the library icons at 20
     * by 20.
     */
    private static Node icon(boolean usb) {
        SVGPath path = new SVGPath();
        path.setContent(usb ? "M10 19 V2 M7 5 L10 2 L13 5 M10 13 L5 9 V6 M10 16 L15 12 V8 M13 8 H17 M5 5 A1 1 0 1 0 5 7 A1 1 0 1 0 5 5"
            : "M1 5 H8 L10 8 H19 V18 H1 Z");
        path.getStyleClass().add("icon-line");
        StackPane icon = new StackPane(path);
        icon.getStyleClass().add("library-icon");
        icon.setPrefSize(20, 20);
        return icon;
    }
    /**
     * Removes the visible text but keeps the description for screen readers and as a tooltip.
     */
    private static void iconOnly(ButtonBase button,
                                 String description) {
        button.setText("");
        button.setAccessibleText(description);
        button.setTooltip(new Tooltip(description));
        button.getStyleClass().add("export-icon-button");
    }
    private static Node ejectIcon() {
        SVGPath path = new SVGPath();
        path.setContent("M3 12 L10 3 L17 12 Z M3 16 H17");
        path.getStyleClass().add("icon-line");
        StackPane icon = new StackPane(path);
        icon.getStyleClass().add("library-icon");
        icon.setPrefSize(20, 20);
        return icon;
    }

    /**
     * Records the target type and swaps the visible controls. When syncUsbSelection has already
     * adopted a shared drive, it has also called targetChanged, so that call is not repeated.
     */
    private void setTargetType() {
        choice.type(usb.isSelected() ? ExportTargetChoice.Type.USB : ExportTargetChoice.Type.DIRECTORY);
        updateTargetControls();
        if (!syncUsbSelection()) targetChanged();
    }

    /**
     * Both control groups share a StackPane, so only visibility is switched here.
     */
    private void updateTargetControls() {
        boolean usbTarget = choice.type() == ExportTargetChoice.Type.USB;
        usbControls.setVisible(usbTarget);
        directoryControls.setVisible(!usbTarget);
    }

    private void loadLibrary() { loadLibrary(false); }

    /**
     * Loads the device's library on libraryWorker, cancelling any earlier load. The device is read
     * before submitting, so the worker never touches controls. With preserveState and an existing
     * selection, the tree is rebased and keeps its state; otherwise it is rebuilt. Either way a
     * new preview follows.
     */
    private void loadLibrary(boolean preserveState) {
        // Incremented before submitting; a callback whose captured version is no longer current
        // discards its result.
        long version = ++libraryVersion;
        if (pendingLibrary != null) pendingLibrary.cancel(true);
        SupportedDevice selectedDevice = device.getValue();
        sourceStatus.setText("Loading " + selectedDevice.getDisplayName() + " projects…");
        pendingLibrary = libraryWorker.submit(() -> {
            try {
                LibraryNode loaded = new ProjectLibraryService()
                    .loadExportLibrary(settings, selectedDevice);
                Platform.runLater(() -> {
                    if (disposed || libraryVersion != version) return;
                    if (preserveState && selection != null) refreshLibrary(loaded);
                    else displayLibrary(loaded);
                    selectionChanged();
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (!disposed && libraryVersion == version) {
                        sourceStatus.setText("Could not load library: " + ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Starts a fresh selection on the loaded tree and clears the startup and reveal state. When an
     * initial playlist is pending, the project with the same normalized key is checked, revealed
     * in the source tree and marked for reveal on the target side; if none matches, nothing is
     * selected.
     */
    void displayLibrary(LibraryNode loaded) {
        startupProject = null; sourceToReveal = null;
        selection = new ExportSelection(loaded);
        sourceFilter.setRoot(sourceItem(loaded));
        if (initialPlaylist != null) {
            Path path = ExportSelection.key(initialPlaylist); initialPlaylist = null;
            selection.allProjects().stream().filter(node ->
                    ExportSelection.key(node.path()).equals(path)).findFirst()
                .ifPresent(node -> { selection.toggle(node, true);
                    revealSection = ExportTargetView.section(node);
                    sourceToReveal = path; revealSourceProject(path); });
        }
        sourceStatus.setText("Select projects or entire folders. Playlist songs stay selected while required.");
    }

    // Rebuilds the source tree while keeping expansion, selection and scroll position.
    private void refreshLibrary(LibraryNode loaded) {
        Map<Path, Boolean> expanded = new HashMap<>();
        rememberSourceExpansion(sourceFilter.root(), expanded);
        TreeItem<LibraryNode> selected = sourceTree.getSelectionModel().getSelectedItem();
        Path selectedPath = selected == null ? null : selected.getValue().path();
        // The scroll bar exists only after the tree's skin is built, so a null lookup is treated
        // as position zero.
        ScrollBar scroll = (ScrollBar) sourceTree.lookup(".scroll-bar:vertical");
        double scrollValue = scroll == null ? 0 : scroll.getValue();
        // The selection is rebased onto the new tree instead of replaced, and the new TreeItems
        // get the old expansion states before the filter is given the new root.
        selection = selection.rebase(loaded);
        TreeItem<LibraryNode> refreshed = sourceItem(loaded);
        restoreSourceState(refreshed, expanded);
        sourceFilter.setRoot(refreshed);
        restoreSourceSelection(sourceTree.getRoot(), selectedPath);
        sourceStatus.setText("Select projects or entire folders. Playlist songs stay selected while required.");
        // The old scroll position is restored on a later pulse, after the new root has been laid
        // out; the step is skipped when another refresh has replaced the root in the meantime.
        Platform.runLater(() -> {
            if (!disposed && sourceTree.getRoot() == refreshed) {
                ScrollBar bar = (ScrollBar) sourceTree.lookup(".scroll-bar:vertical");
                if (bar != null) bar.setValue(scrollValue);
            }
        });
    }
    /**
     * Records expansion by node path for the whole subtree; a null root records nothing.
     */
    private static void rememberSourceExpansion(TreeItem<LibraryNode> item, Map<Path, Boolean> expanded) {
        if (item == null) return;
        expanded.put(item.getValue().path(), item.isExpanded());
        item.getChildren().forEach(child -> rememberSourceExpansion(child, expanded));
    }
    /**
     * Nodes whose path was not recorded keep the default chosen by sourceItem.
     */
    private void restoreSourceState(TreeItem<LibraryNode> item, Map<Path, Boolean> expanded) {
        if (expanded.containsKey(item.getValue().path())) {
            item.setExpanded(expanded.get(item.getValue().path()));
        }
        item.getChildren().forEach(child -> restoreSourceState(child, expanded));
    }
    /**
     * Selects every node whose path equals the remembered one; with single selection the last
     * match wins.
     */
    private void restoreSourceSelection(TreeItem<LibraryNode> item, Path selected) {
        if (item != null && selected != null && selected.equals(item.getValue().path())) {
            sourceTree.getSelectionModel().select(item);
        }
        if (item != null) item.getChildren().forEach(child -> restoreSourceSelection(child, selected));
    }

    /**
     * Builds the TreeItem tree recursively, with only DEVICE nodes starting expanded.
     */
    private TreeItem<LibraryNode> sourceItem(LibraryNode node) {
        TreeItem<LibraryNode> item = new TreeItem<>(node);
        node.children().forEach(child -> item.getChildren().add(sourceItem(child)));
        item.setExpanded(node.kind() == LibraryNode.Kind.DEVICE);
        return item;
    }

    /**
     * Cells are reused, so updateItem rebuilds text, tooltip, context menu and badges on every
     * call instead of keeping earlier values.
     */
    private TreeCell<LibraryNode> sourceCell() {
        return new TreeCell<>() {
            private final CheckBox check = new CheckBox();
            private final Label name = new Label(), state = new Label(), dependency = new Label(),
                midi = new Label();
            private final Label rateInfo = new Label(), audioInfo = new Label(),
                duration = new Label();
            private final VBox audio = new VBox(0, rateInfo, audioInfo);
            private final HBox box = new HBox(8, check, name, dependency, midi, audio, duration,
                column(state, 118, Pos.CENTER_RIGHT));
            {
                box.setAlignment(Pos.CENTER_LEFT); box.setMinWidth(0);
                box.setPrefWidth(0); name.setMinWidth(0); name.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(name, Priority.ALWAYS);
                rateInfo.getStyleClass().add("library-audio-rate");
                audioInfo.getStyleClass().add("library-audio-detail");
                audio.setAlignment(Pos.CENTER_RIGHT);
                duration.getStyleClass().add("library-duration");
                fixedColumn(midi, 22, Pos.CENTER); fixedColumn(audio, 83, Pos.CENTER_RIGHT);
                fixedColumn(duration, 58, Pos.CENTER_RIGHT); setAlignment(Pos.CENTER_LEFT);
                check.setAllowIndeterminate(false);
                state.getStyleClass().add("export-action");
                dependency.getStyleClass().add("playlist-dependency");
                dependency.setGraphic(LibraryIcons.action("Linked")); fixedColumn(dependency, 22, Pos.CENTER);
                // Checking a row first marks its section, and for a project its path, for reveal;
                // the selection is then toggled, which may also change dependent rows, and a new
                // preview is started.
                check.setOnAction(event -> {
                    if (selection != null && getItem() != null) {
                        if (check.isSelected()) {
                            revealSection = ExportTargetView.section(getItem());
                            if (ExportSelection.isProject(getItem())) sourceToReveal = getItem().path();
                        }
                        selection.toggle(getItem(), check.isSelected());
                        selectionChanged();
                    }
                });
            }
            @Override protected void updateItem(LibraryNode item, boolean empty) {
                super.updateItem(item, empty); setText(null); setTooltip(null); setContextMenu(null);
                if (empty || item == null || selection == null) { setGraphic(null); return; }
                // The two counts come from the selection for this subtree. With 3 against 3 the
                // box is checked, with 1 against 3 it is indeterminate, and with 0 against 0 it is
                // unchecked and also disabled by the check below.
                int[] counts = selection.state(item);
                check.setSelected(counts[1] > 0 && counts[0] == counts[1]);
                check.setIndeterminate(counts[0] > 0 && counts[0] < counts[1]);
                // A project is locked while a selected playlist requires it, so it cannot be
                // unchecked on its own.
                boolean locked = ExportSelection.isProject(item)
                    && selection.locked(item.path());
                check.setDisable(busy || counts[1] == 0 || locked);
                check.setAccessibleText("Export " + item.name());
                // Marks the row whose normalized key matches the startup playlist so the name
                // shows the Startup suffix.
                boolean startup = item.path() != null
                    && ExportSelection.key(item.path()).equals(startupProject);
                name.setText(item.name() + (startup ? " · Startup" : ""));
                name.setGraphic(LibraryIcons.entry(item.kind()));
                LibraryRowInfo info = LibraryRowInfo.from(item);
                midi.setGraphic(info.midiLinked() ? LibraryIcons.midi() : null);
                midi.setTooltip(info.midiLinked() ? new Tooltip(info.midiPath()) : null);
                midi.setAccessibleText(info.midiLinked()
                    ? "Linked MIDI file: " + info.midiPath() : "");
                rateInfo.setText(info.sampleRate()); audioInfo.setText(info.audioDetails());
                duration.setText(info.duration());
                // Only playlist rows get a context menu. The startup choice is offered for
                // UTRACK24 playlists without a problem, and it is disabled while busy.
                if (item.playlist() != null) {
                    MenuItem description = new MenuItem("Playlist Description…");
                    description.setOnAction(event ->
                        PlaylistDescription.show(stage, item.playlist()));
                    ContextMenu menu = new ContextMenu(description);
                    if (device.getValue() == SupportedDevice.UTRACK24 && item.problem() == null) {
                        MenuItem auto = new MenuItem(startup
                            ? "Clear Startup Selection" : "Set as Startup Playlist");
                        auto.setDisable(busy);
                        // Setting a startup playlist also checks it and reveals the playlists
                        // section; clearing only drops the mark. Either way the plan is rebuilt.
                        auto.setOnAction(event -> {
                            if (busy) return;
                            if (startup) startupProject = null;
                            else {
                                startupProject = ExportSelection.key(item.path());
                                selection.toggle(item, true);
                                revealSection = ExportTargetView.Section.PLAYLISTS;
                            }
                            selectionChanged();
                        });
                        menu.getItems().add(auto);
                    }
                    setContextMenu(menu);
                }
                // Plan data is looked up by normalized key, so rows for projects outside the plan
                // get no badge.
                ExportPlanService.Item planned = item.path() == null ? null
                    : plannedByProject.get(ExportSelection.key(item.path()));
                boolean staleTiming = planned != null && planned.timing() != null
                    && planned.timing().needsReview();
                dependency.setText(""); dependency.setVisible(locked);
                dependency.setAccessibleText(locked ? "Required by playlist" : "");
                dependency.setTooltip(!locked ? null : new Tooltip("Required by: "
                    + String.join(", ", selection.requiredBy(item.path()))));
                // The timing badge takes precedence over the plan's label; with no plan item the
                // badge is blank and hidden.
                badge(state, staleTiming ? "Timing differs"
                    : planned == null ? "" : planned.label());
                // The tooltip is built in layers: the plan reason, or the node's problem when
                // unplanned, then the required-by list in front, then any timing warning in front
                // of everything.
                String detail = planned == null ? item.problem() : planned.reason();
                if (locked) detail = "Required by: "
                    + String.join(", ", selection.requiredBy(item.path()))
                    + (detail == null || detail.isBlank() ? "" : "\n" + detail);
                if (staleTiming) detail = planned.timing().warning()
                    + (detail == null ? "" : "\n" + detail);
                setTooltip(detail == null || detail.isBlank() ? null : new Tooltip(detail));
                setGraphic(box);
            }
            // The box's preferred width is zero, so it is resized here to fill from its layout
            // position to the cell's right inset, keeping the fixed columns right-aligned.
            @Override protected void layoutChildren() {
                super.layoutChildren();
                if (getGraphic() == box) {
                    box.resize(Math.max(0, getWidth() - snappedRightInset() - box.getLayoutX()),
                        box.getHeight());
                }
            }
        };
    }

    /**
     * Wraps content in a StackPane of fixed width so labels of different lengths still line up as
     * a column.
     */
    private static StackPane column(Node content, double width, Pos alignment) {
        StackPane stack = new StackPane(content); stack.setAlignment(alignment);
        fixedColumn(stack, width, alignment); return stack;
    }
    /**
     * Equal minimum, preferred and maximum widths stop the layout from growing or shrinking the
     * column.
     */
    private static void fixedColumn(Region node, double width, Pos alignment) {
        node.setMinWidth(width); node.setPrefWidth(width); node.setMaxWidth(width);
        if (node instanceof Label label) label.setAlignment(alignment);
    }

    /**
     * Target rows show a name with a kind icon and an action badge; folder and playlist rows get
     * their own icons, and every other kind gets the song icon.
     */
    private TreeCell<ExportTargetView.Row> targetCell() {
        return new TreeCell<>() {
            private final Label name = new Label(), action = new Label();
            private final HBox box = new HBox(8, name, action);
            {
                box.setAlignment(Pos.CENTER_LEFT); box.setMinWidth(0); box.setPrefWidth(0);
                name.setMinWidth(0); name.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(name, Priority.ALWAYS); action.setMinWidth(Region.USE_PREF_SIZE);
                action.getStyleClass().add("export-action");
            }
            @Override protected void updateItem(ExportTargetView.Row row, boolean empty) {
                super.updateItem(row, empty); setText(null); setTooltip(null);
                if (empty || row == null) { setGraphic(null); return; }
                name.setText(row.name());
                name.setGraphic(LibraryIcons.entry(row.kind() == ExportTargetView.Kind.FOLDER
                    ? LibraryNode.Kind.FOLDER : row.kind() == ExportTargetView.Kind.PLAYLIST
                    ? LibraryNode.Kind.PLAYLIST : LibraryNode.Kind.SONG));
                // The pending style is removed first because the cell may last have shown a
                // pending row.
                name.getStyleClass().remove("export-pending-name");
                if (row.pending()) name.getStyleClass().add("export-pending-name");
                // A row with no action whose path is the startup playlist path is labelled
                // Startup.
                badge(action, row.action().isBlank()
                    && PlaylistExportSupport.STARTUP.equals(row.relative())
                    ? "Startup" : row.action());
                setTooltip(new Tooltip(row.detail()));
                setGraphic(box);
            }
            @Override protected void layoutChildren() {
                super.layoutChildren();
                if (getGraphic() == box) {
                    box.resize(Math.max(0, getWidth() - snappedRightInset() - box.getLayoutX()),
                        box.getHeight());
                }
            }
        };
    }

    /**
     * Old badge style classes are removed before the one for the new text is added; blank text
     * also hides the label and removes it from layout.
     */
    private static void badge(Label label, String text) {
        label.setText(text); label.getStyleClass().removeIf(style -> style.startsWith("export-badge-"));
        label.getStyleClass().add(ExportTargetView.badgeStyle(text));
        label.setVisible(!text.isBlank()); label.setManaged(!text.isBlank());
    }

    /**
     * Makes any in-flight preview result stale, stops a scheduled one, cancels the running task
     * and clears the plan, so buttons never act on an outdated plan.
     */
    private void invalidatePreview() {
        previewVersion++; debounce.stop();
        if (pendingPreview != null) pendingPreview.cancel(true);
        setPlan(null); updateButtons();
    }

    /**
     * Does nothing while disposed or busy, which is why action completions call endAction first.
     * Edit mode only schedules a target rescan. Export mode hides the target tree, shows
     * placeholder texts and schedules a preview.
     */
    private void selectionChanged() {
        if (disposed || busy) return;
        invalidatePreview();
        if (editTarget) {
            clearTargetDetails("Refreshing target…");
            message.setText("Refreshing target…");
            debounce.playFromStart();
            return;
        }
        // A startup playlist that is no longer selected stops being the startup playlist.
        if (startupProject != null && (selection == null || !selection.selected(startupProject))) {
            startupProject = null;
        }
        sourceTree.refresh();
        // Hiding the tree and raising this flag makes renderTarget ignore calls until the new plan
        // arrives.
        refreshingOverview = choice.target() != null;
        targetTree.setVisible(false);
        targetStatus.setText(choice.target() == null ? "No target selected"
            : "Refreshing export overview…");
        message.setText(choice.target() == null ? "Choose a target to check the export."
            : "Checking selection…");
        updateButtons();
        selectedSpace.setText("…"); writeSpace.setText("…"); afterSpace.setText("…");
        // The last known free space stays visible while the other figures are recomputed.
        if (target != null) {
            freeSpace.setText(size(target.freeBytes()));
        }
        debounce.playFromStart();
    }

    /**
     * Dropping the cache entry makes the next preview rescan the target instead of reusing the
     * stored scan.
     */
    private void refreshTarget() { TargetScanCache.SHARED.invalidate(choice.target());
        selectionChanged(); }

    /**
     * Clears everything tied to the previous target: plan, snapshot, monitored target, tree,
     * details and space. Then it either explains that no target is chosen or schedules a scan of
     * the new one.
     */
    private void targetChanged() {
        if (device.getValue() == null) return;
        revealSection = editTarget ? ExportTargetView.Section.PLAYLISTS
            : ExportTargetView.Section.NONE;
        savedPlaylist = null; invalidatePreview(); target = null; monitoredTarget = null;
        targetFilter.setRoot(null);
        refreshingOverview = !editTarget && choice.target() != null;
        if (editTarget) clearTargetDetails("Select a playlist to view its details.");
        clearSpace();
        if (choice.target() == null) {
            // For a USB target with no drives listed, the status also says that no drive is
            // connected.
            targetStatus.setText(choice.type() == ExportTargetChoice.Type.USB
                && choice.drives().isEmpty() ? "No USB drive connected · No target selected"
                : "No target selected");
            message.setText(editTarget ? "Choose the USB drive or folder containing the playlist."
                : "Choose a target to check the export.");
        } else {
            targetTree.setVisible(false);
            targetStatus.setText(editTarget
                ? "Refreshing target…" : "Refreshing export overview…");
            debounce.playFromStart();
        }
        updateButtons();
    }

    // Scans the target and plans the export in the background; stale results are dropped by version.
    private void preview() {
        // Every input is read on the FX thread before submitting, so the worker uses only these
        // captured values.
        if (disposed || busy) return;
        long version = previewVersion;
        Path selectedTarget = choice.target();
        // The target revision is captured as well, so a result for a target that was replaced
        // during the scan is discarded.
        long targetRevision = choice.revision();
        List<LibraryNode> selected = selection == null ? List.of() : selection.selectedProjects();
        SupportedDevice selectedDevice = device.getValue();
        boolean force = forced.isSelected();
        Path startup = startupProject;
        pendingPreview = previewWorker.submit(() -> {
            try {
                // The scan goes through the shared cache, so the scan can be reused by other pages
                // until it is invalidated.
                ExportTargetService.Snapshot listed = selectedTarget == null ? null
                    : TargetScanCache.SHARED.get(selectedTarget);
                // Edit mode needs only the target listing, so no plan is built.
                ExportPlanService.Plan checked = editTarget ? null
                    : plans.plan(selected, settings, selectedDevice, listed, force, startup);
                Platform.runLater(() -> {
                    // The result is used only when neither the preview version nor the target
                    // revision moved in the meantime.
                    if (disposed || previewVersion != version
                        || choice.revision() != targetRevision) return;
                    if (editTarget) {
                        target = listed; monitoredTarget = listed; renderTarget();
                        updateButtons(); loadTargetDetails();
                        targetStatus.setText(listed == null ? "Select a target"
                            : listed.root().toString());
                        message.setText(listed == null ? "" :
                            "Select a playlist for the chosen device to edit it.");
                        return;
                    }
                    displayPlan(checked);
                    targetStatus.setText(listed == null ? "No target selected" : listed.root().toString());
                    // The message shows the first plan problem, then a space shortfall (only when
                    // a target exists), then timing warnings, else a summary; for example 5
                    // selected projects with 2 items that write bytes read "5 selected · 2 to
                    // export".
                    message.setText(!checked.problems().isEmpty() ? checked.problems().getFirst()
                        : !checked.enoughSpace() && listed != null
                            ? "Not enough free space, including temporary export space."
                            : !checked.playlistTiming().isEmpty()
                                ? "Review USB playlist timing warnings."
                            : selected.size() + " selected · "
                                + checked.items().stream().filter(i -> i.writeBytes() > 0).count()
                                + " to export");
                });
            } catch (Exception ex) {
                // On failure the target state is cleared so no action can run against an unchecked
                // target.
                Platform.runLater(() -> {
                    if (!disposed && previewVersion == version && choice.revision() == targetRevision) {
                        target = null; monitoredTarget = null; setPlan(null); refreshingOverview = false;
                        targetFilter.setRoot(null); clearSpace();
                        if (editTarget) clearTargetDetails("Target unavailable.");
                        targetStatus.setText("Target could not be loaded: " + ex.getMessage());
                        message.setText(editTarget ? "" :
                            "Export is unavailable until the target can be checked.");
                        updateButtons();
                    }
                });
            }
        });
    }

    /**
     * Adopts the snapshot the plan was built against as both the shown and the monitored target,
     * ends the refresh state, then redraws both trees and the space figures.
     */
    void displayPlan(ExportPlanService.Plan checked) {
        target = checked.target(); monitoredTarget = target; setPlan(checked); refreshingOverview = false;
        renderTarget(); sourceTree.refresh(); displaySpace(); updateButtons();
    }

    // The per-project index is only rebuilt when the plan's item list itself changed.
    private void setPlan(ExportPlanService.Plan updated) {
        // The lists are compared by reference, so a plan that carries the same items list object
        // reuses the existing index; putIfAbsent keeps the first item for each project key.
        if (updated == null) plannedByProject = Map.of();
        else if (plan == null || plan.items() != updated.items()) {
            HashMap<Path, ExportPlanService.Item> index = new HashMap<>();
            for (ExportPlanService.Item item : updated.items()) {
                index.putIfAbsent(ExportSelection.key(item.project().path()), item);
            }
            plannedByProject = index;
        }
        plan = updated;
    }

    /**
     * When any item is blocked, the selected total cannot be trusted and is replaced by "Check
     * issues". Free and free-after are coloured only when a target is known.
     */
    private void displaySpace() {
        if (plan == null) { clearSpace(); return; }
        boolean completeSize = plan.items().stream().noneMatch(ExportPlanService.Item::blocked);
        selectedSpace.setText(completeSize
            ? size(plan.selectedBytes()) : "Check issues");
        selectedSpace.setTooltip(new Tooltip(completeSize
            ? "Total payload of the unique selected exports, including playlist-owned songs."
            : "Some selected projects could not be sized or are unsupported. Review the issues first."));
        writeSpace.setText(size(plan.writeBytes()));
        freeSpace.setText(target == null ? "—" : size(target.freeBytes()));
        afterSpace.setText(target == null ? "—" : size(plan.freeAfter()));
        for (Label value : List.of(freeSpace, afterSpace)) {
            value.getStyleClass().removeAll("export-space-good", "export-space-bad");
            if (target != null) value.getStyleClass().add(plan.enoughSpace()
                ? "export-space-good" : "export-space-bad");
        }
        // The tooltip shows the plan's required free space, which covers temporary space and can
        // exceed what is written.
        Tooltip spaceTip = new Tooltip("Estimated after filesystem allocation. Free space must also cover the temporary replacement.\nRequired free before export: " + size(plan.requiredFree()));
        freeSpace.setTooltip(spaceTip); afterSpace.setTooltip(spaceTip);
    }

    /**
     * Resets text, tooltip and colour of all four figures.
     */
    private void clearSpace() {
        for (Label label : List.of(selectedSpace, writeSpace, freeSpace, afterSpace)) {
            label.setText("—");
            label.setTooltip(null);
            label.getStyleClass().removeAll("export-space-good", "export-space-bad");
        }
    }

    /**
     * Rebuilds the target tree from the snapshot and plan while keeping expansion by relative
     * path. The row to select is chosen in order: a just-saved playlist, then the planned
     * destination of the source to reveal, then the previously selected path.
     */
    private void renderTarget() {
        // While a new overview is pending, the old tree stays hidden and is not rebuilt.
        if (refreshingOverview) return;
        targetTree.setVisible(target != null);
        if (target == null) { targetFilter.setRoot(null); return; }
        Map<Path, Boolean> expanded = new HashMap<>();
        rememberExpansion(targetFilter.root(), expanded);
        TreeItem<ExportTargetView.Row> oldSelection =
            targetTree.getSelectionModel().getSelectedItem();
        boolean revealSaved = savedPlaylist != null;
        Path selectedPath = savedPlaylist;
        boolean revealSource = !revealSaved && sourceToReveal != null;
        if (revealSource) selectedPath = ExportTargetView.plannedDestination(plan, sourceToReveal);
        else if (selectedPath == null && oldSelection != null
            && oldSelection.getValue() != null) selectedPath = oldSelection.getValue().relative();
        // The saved playlist is consumed by this render, so later renders fall back to the normal
        // selection.
        savedPlaylist = null;
        Map<Path, TreeItem<ExportTargetView.Row>> nodes = new HashMap<>();
        TreeItem<ExportTargetView.Row> rootItem = new TreeItem<>();
        List<ExportTargetView.Row> rows = ExportTargetView.build(target, plan);
        for (ExportTargetView.Row row : rows) rootItem.getChildren().add(targetItem(row, nodes, expanded));
        Path reveal = ExportTargetView.revealRoot(rows, revealSection);
        // In edit mode for LP_16, revealing playlists expands each two-name path in the playlists
        // section whose second name is "#PLAYLISTS", and its parent, instead of one top-level
        // section.
        if (editTarget && revealSection == ExportTargetView.Section.PLAYLISTS
                && device.getValue() == SupportedDevice.LP_16) {
            for (Map.Entry<Path, TreeItem<ExportTargetView.Row>> entry : nodes.entrySet()) {
                Path path = entry.getKey();
                if (path.getNameCount() == 2
                        && ExportTargetView.section(path) == ExportTargetView.Section.PLAYLISTS
                        && path.getName(1).toString().equalsIgnoreCase("#PLAYLISTS")) {
                    entry.getValue().getParent().setExpanded(true);
                    entry.getValue().setExpanded(true);
                }
            }
            revealSection = ExportTargetView.Section.NONE;
        } else if (reveal != null) {
            for (TreeItem<ExportTargetView.Row> item : rootItem.getChildren()) {
                // Only the section to reveal stays expanded at the top level; all other top-level
                // rows are collapsed.
                item.setExpanded(item.getValue().relative().equals(reveal));
            }
            // In export mode without a plan the pending section is kept, so it is applied again
            // when the plan arrives.
            if (editTarget || plan != null) revealSection = ExportTargetView.Section.NONE;
        }
        rootItem.setExpanded(true); targetFilter.setRoot(rootItem);
        TreeItem<ExportTargetView.Row> selected = nodes.get(selectedPath);
        // The filter may hide the row; visibleItem maps it to the item actually shown, and a null
        // result means nothing is selected.
        if (selected != null) selected = targetFilter.visibleItem(selected.getValue());
        if (selected != null) {
            if (revealSaved || revealSource) {
                // Only explicit reveals expand ancestors and scroll; a kept previous selection
                // leaves the tree as the user had it.
                for (TreeItem<ExportTargetView.Row> parent = selected.getParent();
                     parent != null; parent = parent.getParent()) parent.setExpanded(true);
            }
            targetTree.getSelectionModel().select(selected);
            if (revealSaved || revealSource) targetTree.scrollTo(targetTree.getRow(selected));
        }
        // The source reveal is cleared only once a plan has mapped it, so a render without a plan
        // tries again later.
        if (revealSource && plan != null) sourceToReveal = null;
    }

    /**
     * Expansion is keyed by relative path; the root item has no value and is skipped.
     */
    private static void rememberExpansion(TreeItem<ExportTargetView.Row> node, Map<Path, Boolean> expanded) {
        if (node == null) return;
        if (node.getValue() != null) expanded.put(node.getValue().relative(), node.isExpanded());
        node.getChildren().forEach(child -> rememberExpansion(child, expanded));
    }

    /**
     * Builds the item subtree and registers every row by relative path, so renderTarget can find
     * selection and reveal targets directly.
     */
    private static TreeItem<ExportTargetView.Row> targetItem(ExportTargetView.Row row,
                                                            Map<Path, TreeItem<ExportTargetView.Row>> nodes,
                                                            Map<Path, Boolean> expanded) {
        TreeItem<ExportTargetView.Row> item = new TreeItem<>(row);
        nodes.put(row.relative(), item);
        row.children().forEach(child -> item.getChildren().add(targetItem(child, nodes, expanded)));
        item.setExpanded(expanded.getOrDefault(row.relative(), false));
        return item;
    }

    /**
     * Recomputes every button's disabled state from busy, plan, selection, target and the selected
     * row; it is called after nearly every state change.
     */
    private void updateButtons() {
        export.setDisable(busy || plan == null || !plan.canExport());
        // Batch export is offered only for UTRACK24, needs at least one selected project and is
        // not available while a startup playlist is set.
        batch.setDisable(busy || device.getValue() != SupportedDevice.UTRACK24
            || selection == null || selection.selectedProjects().isEmpty()
            || startupProject != null);
        refresh.setDisable(busy || choice.target() == null);
        eject.setDisable(busy || choice.type() != ExportTargetChoice.Type.USB
            || choice.usb() == null);
        cleanup.setDisable(busy || refreshingOverview || choice.target() == null);
        TreeItem<ExportTargetView.Row> selected = targetTree.getSelectionModel().getSelectedItem();
        ExportTargetView.Row row = selected == null ? null : selected.getValue();
        issues.setDisable(busy || plan == null || plan.reviewSections().isEmpty());
        if (editTarget) {
            boolean eligible = canEditTargetPlaylist(row);
            boolean playbackDevice = device.getValue() != null;
            for (Button control : List.of(newPlaylist, mixer, delete)) {
                control.setVisible(playbackDevice); control.setManaged(playbackDevice);
            }
            newPlaylist.setDisable(!playbackDevice || busy || target == null);
            editPlaylist.setDisable(!eligible); mixer.setDisable(!canOpenMixer(row));
            // Since both checks already require not busy, delete is enabled in edit mode when the
            // row is an editable playlist or the shown song can be deleted, and a device is
            // present with no refresh pending.
            delete.setDisable(refreshingOverview || !playbackDevice || !eligible && !canDeleteTargetSong());
        } else {
            // In export mode any row that exists on the target can be deleted, including
            // planned-only rows' parents, as long as no refresh or action is running.
            delete.setDisable(refreshingOverview || busy || target == null || row == null
                || !row.actual());
        }
    }

    /**
     * The mixer opens only for devices other than LR_16, on a song row that exists on the target
     * and matches a safe directory entry of the snapshot.
     */
    private boolean canOpenMixer(ExportTargetView.Row row) {
        return device.getValue() != SupportedDevice.LR_16 && !busy && target != null
            && row != null && row.actual() && row.kind() == ExportTargetView.Kind.SONG
            && target.entries().stream().anyMatch(entry -> entry.safe()
            && entry.directory() && entry.relative().equals(row.relative()));
    }

    /**
     * Bumping the version and cancelling the pending load stops an older details result from
     * replacing this message; clearing the song details also disables song deletion.
     */
    private void clearTargetDetails(String message) {
        selectedSongDetails = null;
        targetDetailsVersion++;
        if (pendingTargetDetails != null) pendingTargetDetails.cancel(true);
        Label status = new Label(message); status.setWrapText(true);
        targetDetails.getChildren().setAll(status); updateButtons();
    }

    private boolean canDeleteTargetSong() {
        return !busy && selectedSongDetails != null && selectedSongDetails.unreadablePlaylists() == 0;
    }

    /**
     * A target song is a song row, or a WAV file in the stereo section, matched
     * case-insensitively, so "intro.WAV" counts; the row must also exist on the target.
     */
    private boolean isTargetSong(ExportTargetView.Row row) {
        return !busy && target != null && row.actual()
            && (row.kind() == ExportTargetView.Kind.SONG
            || row.kind() == ExportTargetView.Kind.FILE
            && ExportTargetView.section(row.relative()) == ExportTargetView.Section.STEREO
            && row.name().toLowerCase(Locale.ROOT).endsWith(".wav"));
    }

    /**
     * The pane first shows a prompt and returns for rows that are neither songs nor editable
     * playlists. Otherwise the snapshot, device and row are captured, and a loading message is
     * shown.
     */
    private void loadTargetDetails() {
        clearTargetDetails("Select a song or playlist to view its details.");
        TreeItem<ExportTargetView.Row> selected =
            targetTree.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) return;
        boolean song = isTargetSong(selected.getValue());
        if (!song && !canEditTargetPlaylist(selected.getValue())) return;
        ExportTargetService.Snapshot snapshot = target;
        SupportedDevice profile = device.getValue();
        ExportTargetView.Row row = selected.getValue();
        clearTargetDetails("Loading " + row.name() + "…");
        // Read after the second clear, so only this load's callback matches the current version.
        long version = targetDetailsVersion;
        pendingTargetDetails = libraryWorker.submit(() -> {
            try {
                TargetPlaylistEditorService service = new TargetPlaylistEditorService();
                if (song) {
                    TargetPlaylistEditorService.SongPreview details = service.previewSong(snapshot, row.relative(), profile);
                    Platform.runLater(() -> {
                        if (!disposed && targetDetailsVersion == version) {
                            showSongDetails(details, profile);
                        }
                    });
                } else {
                    TargetPlaylistEditorService.Preview details = service.preview(snapshot, row.relative(), profile);
                    Platform.runLater(() -> {
                        if (!disposed && targetDetailsVersion == version) {
                            showTargetDetails(details, profile);
                        }
                    });
                }
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (!disposed && targetDetailsVersion == version) {
                        clearTargetDetails("Could not read selection: " + ex.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Fills the details pane for one song. Channels are 2 for a stereo song, else the track count.
     * The song details are stored only after the pane is built, and the button update then allows
     * deletion.
     */
    private void showSongDetails(TargetPlaylistEditorService.SongPreview details, SupportedDevice profile) {
        LibraryNode song = details.song();
        LibraryRowInfo info = LibraryRowInfo.from(song);
        VBox overview = DetailLayout.card("Overview",
            targetField("Type", profile.getDisplayName()
                + (LibraryDetails.isStereo(song) ? " stereo song" : " multitrack song")),
            targetField("Duration", info.duration()),
            targetField("Size", size(details.bytes())),
            targetField("Modified", targetDate(details.modified())));
        VBox audio = DetailLayout.card("Audio",
            targetField("Sample rate", info.sampleRate()),
            targetField("Resolution", song.song().getResolution() + " bit"),
            targetField("Channels", Integer.toString(LibraryDetails.isStereo(song)
                ? 2 : song.song().getTracks().size())));
        VBox playlists = DetailLayout.card("Related Playlists");
        if (details.playlists().isEmpty()) playlists.getChildren().add(new Label("None found"));
        for (TargetPlaylistEditorService.PlaylistLink playlist : details.playlists()) {
            Hyperlink link = new Hyperlink(playlist.name());
            link.setWrapText(true); link.getStyleClass().add("detail-playlist-link");
            link.setMaxWidth(Double.MAX_VALUE);
            link.setTooltip(new Tooltip(playlist.relative().toString()));
            // When the linked playlist is hidden by the target search, the search is cleared and
            // the lookup is tried once more.
            link.setOnAction(event -> {
                if (!revealPlaylist(targetTree.getRoot(), playlist.relative())
                        && !targetSearch.getText().isBlank()) {
                    targetSearch.clear();
                    revealPlaylist(targetTree.getRoot(), playlist.relative());
                }
            });
            playlists.getChildren().add(link);
        }
        // Unreadable playlists are reported here, and while their count is above zero
        // canDeleteTargetSong refuses deletion.
        if (details.unreadablePlaylists() > 0) {
            Label warning = new Label("Some playlists could not be checked.");
            warning.setWrapText(true); warning.getStyleClass().add("library-error");
            playlists.getChildren().add(warning);
        }
        targetDetails.getChildren().setAll(targetDetailsTitle(song.name()), overview, audio);
        if (info.midiLinked()) targetDetails.getChildren().add(DetailLayout.card("MIDI",
            targetField("File", Path.of(info.midiPath())
                .getFileName().toString())));
        targetDetails.getChildren().add(playlists);
        selectedSongDetails = details;
        updateButtons();
    }

    /**
     * Depth-first search for the row with this relative path; the first match is expanded into
     * view, selected and scrolled to.
     */
    private boolean revealPlaylist(TreeItem<ExportTargetView.Row> item, Path path) {
        if (item == null) return false;
        if (item.getValue() != null && item.getValue().relative().equals(path)) {
            for (TreeItem<ExportTargetView.Row> parent = item.getParent(); parent != null;
                 parent = parent.getParent()) parent.setExpanded(true);
            targetTree.getSelectionModel().select(item);
            targetTree.scrollTo(targetTree.getRow(item));
            return true;
        }
        for (TreeItem<ExportTargetView.Row> child : item.getChildren()) {
            if (revealPlaylist(child, path)) return true;
        }
        return false;
    }

    /**
     * Formats the time in the system zone as day, English month abbreviation, year and 24-hour
     * time.
     */
    private static String targetDate(FileTime modified) {
        return DateTimeFormatter
            .ofPattern("dd MMM yyyy, HH:mm", Locale.ENGLISH)
            .withZone(ZoneId.systemDefault())
            .format(modified.toInstant());
    }

    /**
     * Fills the details pane for a playlist with its type, song count, duration, size and date,
     * plus a numbered song list; the type falls back to the word "playlist" for other kinds.
     */
    private void showTargetDetails(TargetPlaylistEditorService.Preview details, SupportedDevice profile) {
        Label title = targetDetailsTitle(details.name());
        String type = switch (details.type()) {
            case MULTITRACK_PLAYLIST -> "multitrack playlist";
            case STEREO_PLAYLIST -> "stereo playlist";
            default -> "playlist";
        };
        ListView<TargetPlaylistEditorService.PreviewSong> songs = new ListView<>();
        songs.getItems().setAll(details.songs());
        songs.setCellFactory(view -> new ListCell<>() {
            @Override protected void updateItem(TargetPlaylistEditorService.PreviewSong song, boolean empty) {
                super.updateItem(song, empty); setGraphic(null); setTooltip(null);
                if (empty || song == null) return;
                Label name = new Label((getIndex() + 1) + ". " + song.name());
                name.setWrapText(true); name.setMinWidth(0);
                name.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(name, Priority.ALWAYS);
                String mode = LibraryDetails.startModeDescription(song.startMode(), song.delay());
                // Only the WAIT_PERIOD start mode shows its delay in seconds next to the icon; the
                // full description goes to the tooltip.
                Label start = new Label(song.startMode() == uToolPlaylist.START_MODE.WAIT_PERIOD
                    ? song.delay() + " s" : "", LibraryIcons.startMode(song.startMode()));
                start.setAccessibleText(mode); start.setTooltip(new Tooltip(mode));
                HBox row = new HBox(8, name, start); row.setAlignment(Pos.CENTER_LEFT);
                // Songs the playlist references but the service reports a problem for get a
                // Missing Song badge and the problem as tooltip.
                if (song.problem() != null) {
                    Label missing = new Label(); missing.getStyleClass().add("export-action");
                    badge(missing, "Missing Song"); row.getChildren().add(missing);
                    setTooltip(new Tooltip(song.problem()));
                }
                setGraphic(row);
            }
        });
        songs.setMinHeight(44); VBox.setVgrow(songs, Priority.ALWAYS);
        VBox songCard = DetailLayout.card("Songs", songs);
        songCard.setMinHeight(88); VBox.setVgrow(songCard, Priority.ALWAYS);
        title.setMinWidth(0);
        // The clipboard action builds its text only when triggered, from the details shown.
        HBox titleRow = new HBox(8, title,
            PlaylistClipboard.action(() ->
                PlaylistClipboard.text(details)));
        titleRow.setAlignment(Pos.CENTER_LEFT);
        targetDetails.getChildren().setAll(titleRow,
            DetailLayout.card("Overview",
                targetField("Type", profile.getDisplayName() + " " + type),
                targetField("Songs", Integer.toString(details.songs().size())),
                targetField("Duration", LibraryRowInfo
                    .formatDuration(details.duration())),
                targetField("Size", size(details.bytes())),
                targetField("Modified", targetDate(details.modified()))),
            songCard);
    }

    private static Label targetDetailsTitle(String text) {
        Label title = new Label(text); title.getStyleClass().add("library-title");
        title.setWrapText(true); return title;
    }
    /**
     * Wrapping value label in a labelled detail row.
     */
    private static HBox targetField(String name, String text) {
        Label value = new Label(text); value.setWrapText(true); value.setMinWidth(0);
        return DetailLayout.row(name, value);
    }

    /**
     * A playlist can be edited only when idle, when it exists on the target, when the editor
     * supports its path for the current device, and when the snapshot lists it as a safe
     * non-directory entry.
     */
    private boolean canEditTargetPlaylist(ExportTargetView.Row row) {
        return !busy && target != null && row != null && row.actual()
            && row.kind() == ExportTargetView.Kind.PLAYLIST
            && TargetPlaylistEditorService.supports(row.relative(), device.getValue())
            && target.entries().stream().anyMatch(entry -> entry.safe()
                && !entry.directory() && entry.relative().equals(row.relative()));
    }

    /**
     * Re-checks eligibility because the selection can change between the click and this call.
     */
    private void openTargetPlaylist() {
        TreeItem<ExportTargetView.Row> selected = targetTree.getSelectionModel().getSelectedItem();
        if (selected == null || !canEditTargetPlaylist(selected.getValue())) return;
        showTargetPlaylist(selected.getValue().relative());
    }

    private void showTargetPlaylist(Path relative) { showTargetPlaylist(relative, false); }

    /**
     * A null path creates a new playlist. The save callback is ignored when the shown target
     * changed since opening; otherwise the saved path is stored relative to the target root, the
     * cache entry is dropped and a preview is started so the render selects the saved playlist.
     */
    private void showTargetPlaylist(Path relative, boolean stereo) {
        ExportTargetService.Snapshot displayed = target;
        PlaylistEditorWindow.showTarget(stage, displayed, relative,
            device.getValue(), stereo, path -> {
                if (target == null || !target.identity().equals(displayed.identity())
                    || !target.root().equals(displayed.root())) return;
                savedPlaylist = displayed.root().relativize(path);
                TargetScanCache.SHARED.invalidate(displayed.root());
                selectionChanged();
            });
    }

    // Polls connected drives and the watched target's free space every two seconds.
    private void startMonitor() {
        // Starts from the last drive list known to the service, so the picker fills before the
        // first poll. The scheduled task does only I/O on the monitor thread and applies its
        // findings on the FX thread.
        List<UsbDriveService.Drive> known = UsbDriveService.lastKnown();
        if (!known.isEmpty()) applyDrives(known, null);
        monitor.scheduleWithFixedDelay(() -> {
            if (disposed) return;
            // Captured once, so the removal check, the free-space read and the callback's
            // staleness test all refer to the same snapshot.
            ExportTargetService.Snapshot watched = monitoredTarget;
            List<UsbDriveService.Drive> connected = null;
            String discoveryProblem = null;
            try {
                connected = UsbDriveService.connected();
            } catch (IOException ex) {
                discoveryProblem = ex.getMessage();
            }
            boolean changed = false;
            Long free = null;
            if (watched != null) {
                try {
                    // A removed or replaced target marks the change; other I/O errors only leave
                    // free space unknown.
                    ExportTargetService.requireSame(watched);
                    free = Files.getFileStore(watched.root()).getUsableSpace();
                } catch (ExportTargetService.TargetChangedException ex) {
                    changed = true;
                } catch (IOException ignored) { }
            }

            final List<UsbDriveService.Drive> found = connected;
            final String problem = discoveryProblem;
            final boolean targetChanged = changed;
            final Long updatedFree = free;
            Platform.runLater(() -> {
                // Results are dropped while disposed or busy, or when the monitored target changed
                // during the poll.
                if (disposed || busy || monitoredTarget != watched) return;
                if (targetChanged) targetUnavailable(
                    "The selected target was removed or replaced.");
                if (found != null) {
                    UsbDriveService.Drive selected = choice.usb();
                    // When the watched target is the selected drive's root, the new list is passed
                    // through keepMountedSelection with that drive; otherwise the list is applied
                    // only when no overview refresh is pending.
                    if (!targetChanged && watched != null && selected != null
                        && watched.selectedRoot().equals(
                        selected.root().toAbsolutePath().normalize())) {
                        applyDrives(UsbDriveService.keepMountedSelection(found, selected), null);
                    } else if (!refreshingOverview) applyDrives(found, null);
                } else if (problem != null) applyDrives(List.of(), problem);
                // A free-space change on the current plan's target updates the plan through
                // withFreeSpace without a rescan; for example, if a plan made with 500 MB free now
                // sees 300 MB, only the space figures, buttons and message change.
                if (updatedFree != null && target == watched && plan != null
                    && updatedFree.longValue() != watched.freeBytes()) {
                    setPlan(plan.withFreeSpace(updatedFree));
                    target = plan.target(); monitoredTarget = target; displaySpace(); updateButtons();
                    if (plan.problems().isEmpty()) {
                        message.setText(plan.enoughSpace()
                            ? plan.items().size() + " selected · "
                                + plan.items().stream().filter(i -> i.writeBytes() > 0).count()
                                + " to export"
                            : "Not enough free space, including temporary export space.");
                    }
                }
            });
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Adopts the drive chosen on another page when the shared revision moved and that drive is in
     * this page's list. It returns true only when the choice changed and targetChanged ran.
     */
    private boolean syncUsbSelection() {
        if (busy || choice.type() != ExportTargetChoice.Type.USB) return false;
        SharedUsbSelection shared = SharedUsbSelection.INSTANCE;
        if (usbSelectionRevision == shared.revision()) return false;
        UsbDriveService.Drive selected = shared.find(choice.drives());
        if (selected == null) return false;
        // The revision is recorded even when the shared drive is already chosen, so the same
        // revision is not checked again.
        usbSelectionRevision = shared.revision();
        if (selected.equals(choice.usb())) return false;
        choice.usb(selected); updatingDrives = true;
        try { drives.setValue(selected); } finally { updatingDrives = false; }
        targetChanged();
        return true;
    }

    /**
     * Runs the eject on actionWorker with busy set but without a progress dialog. On failure the
     * target is rescanned and an error is shown. On success the drive is removed from the list and
     * the status reports the eject.
     */
    private void ejectUsb() {
        if (eject.isDisabled()) return;
        UsbDriveService.Drive selected = choice.usb();
        // Clearing the monitored target makes any poll already in progress discard its result.
        invalidatePreview(); monitoredTarget = null; ejecting = true;
        busy = true; header.setDisable(true); targetStatus.setText("Ejecting "
            + selected.name() + "…"); updateButtons();
        actionWorker.submit(() -> {
            String failure = null;
            try { usbService.eject(selected); }
            catch (Exception ex) { failure = Objects.toString(ex.getMessage(), ex.toString()); }
            final String result = failure;
            Platform.runLater(() -> {
                if (disposed) return;
                // The eject flag is cleared before endAction so the following applyDrives call is
                // not ignored.
                ejecting = false; endAction();
                if (result != null) {
                    refreshTarget();
                    alert(Alert.AlertType.ERROR, "Eject USB",
                        "The USB drive could not be ejected", result).show();
                    return;
                }
                TargetScanCache.SHARED.invalidate(selected.root());
                // A drive is kept unless both its id and its root match the ejected one.
                applyDrives(choice.drives().stream().filter(drive -> !drive.id()
                    .equals(selected.id()) || !drive.root().equals(selected.root())).toList(),
                    null);
                targetStatus.setText(selected.name()
                    + " was safely ejected · No target selected");
                message.setText("Select another target to continue.");
            });
        });
    }

    /**
     * Applies a new drive list: ignored while ejecting and, after the first call, when unchanged.
     * Cached scans of drives that vanished are dropped; the picker is refilled with the guard flag
     * set; the shared choice is synced; and the target is re-evaluated when the chosen drive went
     * away or no USB target is chosen.
     */
    private void applyDrives(List<UsbDriveService.Drive> connected, String problem) {
        if (ejecting) return;
        if (problem != null) {
            if (choice.type() == ExportTargetChoice.Type.USB && choice.target() == null)
                targetStatus.setText("No target selected · " + problem);
            return;
        }
        if (hasDriveList && choice.drives().equals(connected)) return;
        hasDriveList = true;
        for (UsbDriveService.Drive known : choice.drives()) {
            if (connected.stream().noneMatch(drive -> drive.id().equals(known.id())
                && drive.root().equals(known.root()))) TargetScanCache.SHARED.invalidate(known.root());
        }
        UsbDriveService.Drive previousDrive = choice.usb();
        // Returns whether the chosen drive disappeared from the list.
        boolean removed = choice.drives(connected);
        if (removed && previousDrive != null) TargetScanCache.SHARED.invalidate(previousDrive.root());
        updatingDrives = true;
        try {
            drives.getItems().setAll(connected);
            drives.setValue(choice.usb());
        } finally { updatingDrives = false; }
        syncUsbSelection();
        drives.setPromptText(connected.isEmpty()
            ? "No USB drives connected" : "Choose a USB drive");
        // Reads as removed, or a USB target type with no target chosen.
        if (removed || choice.type() == ExportTargetChoice.Type.USB && choice.target() == null) targetChanged();
    }

    /**
     * Drops the cached scan and the choice's target, resets the directory label and resyncs the
     * picker. The status is set after targetChanged because targetChanged writes its own status
     * text.
     */
    private void targetUnavailable(String reason) {
        TargetScanCache.SHARED.invalidate(choice.target()); choice.unavailable();
        if (choice.type() == ExportTargetChoice.Type.DIRECTORY) directoryPath.setText("No directory selected");
        updatingDrives = true;
        try { drives.setValue(choice.usb()); }
        finally { updatingDrives = false; }
        targetChanged(); targetStatus.setText(reason);
    }

    /**
     * Re-checks the batch button's state in case it changed before the handler ran. The dialog is
     * offered the roots of the listed drives, and cancelling it starts nothing.
     */
    private void startBatch() {
        if (batch.isDisabled()) return;
        List<LibraryNode> selected = selection.selectedProjects();
        SyncFoldersDialog.Selection choices = SyncFoldersDialog.choose(stage,
            "Synchronized Batch Export", "Export Batch (Force Overwrite)", null,
            drives.getItems().stream().map(UsbDriveService.Drive::root).toList());
        if (choices == null) return;
        beginAction("Batch Export", "Checking all targets…");
        actionWorker.submit(() -> {
            actionThread = Thread.currentThread();
            ExportPlanService.Report result;
            try {
                result = new BatchExportService().executeWithProgress(selected, settings,
                    choices, cancellation,
                    (text, fraction) -> progress(text, fraction));
            } catch (Exception ex) {
                // A batch failure becomes a report with one failed outcome, carrying the current
                // cancellation state.
                result = new ExportPlanService.Report(List.of(new ExportPlanService.Outcome(
                    "Batch export", "Failed", false, Objects.toString(ex.getMessage(),
                    ex.toString()))), cancellation.get(), true);
            } finally {
                actionThread = null;
                // Clears any interrupt left by requestCancellation so the reused worker thread
                // starts its next task uninterrupted.
                Thread.interrupted();
            }
            ExportPlanService.Report report = result;
            Platform.runLater(() -> {
                if (disposed) return;
                endAction();
                // The batch may touch several targets, so every cached scan is dropped before the
                // report and rescan.
                TargetScanCache.SHARED.invalidateAll();
                showReport(report); refreshTarget();
            });
        });
    }

    /**
     * Exports the plan currently shown. Replacing a startup playlist's settings needs
     * confirmation, and the export stops when the plan was replaced while the dialog was open, for
     * example by a free-space update.
     */
    private void startExport() {
        if (plan == null || !plan.canExport() || busy) return;
        ExportPlanService.Plan approved = plan;
        SupportedDevice selectedDevice = device.getValue();
        if (approved.items().stream().anyMatch(item -> PlaylistExportSupport.STARTUP
            .equals(item.destination()) && item.action()
            == uToolSongExportCheck.Action.UPDATE_SETTINGS)) {
            Alert confirm = alert(Alert.AlertType.CONFIRMATION,
                "Replace Startup Playlist",
                "Replace the startup playlist on this target?",
                approved.target().root().toString());
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK
                || plan != approved) return;
        }
        beginAction("Exporting", "Rechecking the target, source files and available space.");
        actionWorker.submit(() -> {
            actionThread = Thread.currentThread();
            ExportPlanService.Report result;
            try {
                // The service receives the approved plan, so later plan changes on the FX thread
                // do not affect the run.
                result = plans.executeWithProgress(approved, settings, selectedDevice,
                    cancellation, (text, fraction) -> progress(text, fraction));
            } finally {
                actionThread = null;
                Thread.interrupted();
            }
            Platform.runLater(() -> {
                if (disposed) return;
                endAction(); TargetScanCache.SHARED.invalidate(approved.target().root());
                showReport(result); refreshTarget();
            });
        });
    }

    /**
     * Deletes one of three things: a song in edit mode (removing its playlist references), a
     * playlist file in edit mode, or any existing target entry in export mode. The snapshot, path
     * and song details are captured before confirmation so the worker acts on what was confirmed.
     */
    private void deleteSelected() {
        TreeItem<ExportTargetView.Row> selected =
            targetTree.getSelectionModel().getSelectedItem();
        ExportTargetView.Row row = selected == null ? null : selected.getValue();
        boolean song = editTarget && canDeleteTargetSong();
        // Edit mode never deletes on LR_16 and needs either a deletable song or an editable
        // playlist.
        if (busy || target == null || row == null || !row.actual()
            || editTarget && (device.getValue() == SupportedDevice.LR_16
            || !(song || canEditTargetPlaylist(row)))) return;
        TargetPlaylistEditorService.SongPreview songDetails = selectedSongDetails;
        SupportedDevice profile = device.getValue();
        ExportTargetService.Snapshot displayed = target;
        Path relative = row.relative();
        String title = song ? "Delete Song" : editTarget ? "Delete Playlist" : "Delete target content";
        String details = song
            ? "The song files will be deleted. References will be removed from these playlists:\n"
            + (songDetails.playlists().isEmpty() ? "None" : String.join("\n",
                songDetails.playlists().stream().map(link ->
                    link.name() + " (" + link.relative() + ")").toList()))
            : editTarget ? "Only this playlist file will be deleted. This cannot be undone."
            : "All files inside a selected folder will be deleted. This cannot be undone.";
        Alert confirm = alert(Alert.AlertType.CONFIRMATION, title,
            "Permanently delete “" + relative + "”?",
            "Target: " + displayed.root() + "\n" + details);
        if (confirm.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
        beginAction("Deleting", "Deleting " + relative + "…");
        actionWorker.submit(() -> {
            actionThread = Thread.currentThread(); String problem = null;
            try {
                // Cancellation is checked once before deleting starts; a running deletion is not
                // stopped by the flag here.
                if (!cancellation.get()) {
                    if (song) new TargetPlaylistEditorService()
                        .deleteSong(displayed, relative, profile, songDetails);
                    else if (editTarget) new TargetPlaylistEditorService()
                        .delete(displayed, relative);
                    else targets.delete(displayed, relative);
                }
            }
            catch (Exception ex) { problem = Objects.toString(ex.getMessage(), ex.toString()); }
            finally {
                actionThread = null;
                Thread.interrupted();
            }
            String failure = problem;
            Platform.runLater(() -> {
                // The target is rescanned after every attempt, successful or not, once the error
                // dialog, if any, is dismissed.
                if (!disposed) { endAction(); TargetScanCache.SHARED.invalidate(displayed.root());
                    if (failure != null) alert(Alert.AlertType.ERROR, title,
                        "Deletion did not finish", failure).showAndWait();
                    selectionChanged(); }
            });
        });
    }

    /**
     * The plan is dropped first so no button acts on it, then busy is set and the cancellation
     * flag cleared. Source cells are refreshed so their checkboxes become disabled, and a
     * non-modal progress dialog is shown.
     */
    private void beginAction(String title, String text) {
        invalidatePreview(); busy = true; cancellation.set(false);
        header.setDisable(true); sourceTree.refresh(); updateButtons();
        progressDialog = new Dialog<>(); progressDialog.initOwner(stage);
        progressDialog.setTitle(title); progressDialog.getDialogPane().getStylesheets().add(stylesheet());
        progressText = new Label(text);
        progressText.setWrapText(true);
        progressText.setMaxWidth(430);
        progressText.setMinHeight(78);
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(36, 36);
        projectProgress = new ProgressBar();
        projectProgress.setMaxWidth(Double.MAX_VALUE);
        projectProgress.setAccessibleText("Current export item progress");
        projectProgress.managedProperty().bind(projectProgress.visibleProperty());
        projectProgress.setVisible(false);
        VBox progressDetails = new VBox(8, progressText, projectProgress);
        progressDetails.setPrefWidth(395);
        HBox content = new HBox(18, spinner, progressDetails); content.setAlignment(Pos.CENTER_LEFT);
        content.setPadding(new Insets(20)); progressDialog.getDialogPane().setContent(content);
        progressDialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        cancel = (Button) progressDialog.getDialogPane().lookupButton(ButtonType.CANCEL);

        // Consuming the action keeps the dialog open after cancel, so it closes only in endAction
        // once the worker has stopped.
        cancel.addEventFilter(ActionEvent.ACTION, event -> {
            requestCancellation("Cancelling… Waiting for file cleanup or publication to finish.");
            event.consume();
        });
        progressDialog.setOnCloseRequest(event -> {
            if (busy) {
                requestCancellation("Cancelling…");
                event.consume();
            }
        });
        progressDialog.show();
    }

    /**
     * Sets the flag, shows the cancelling text, disables cancel, and interrupts the worker when
     * one has registered itself; eject and cleanup register none, so for them only the flag is
     * set.
     */
    private void requestCancellation(String text) {
        cancellation.set(true);
        if (progressText != null) progressText.setText(text);
        if (cancel != null) cancel.setDisable(true);
        Thread thread = actionThread;
        if (thread != null) thread.interrupt();
    }

    /**
     * Called from worker threads and posted to the FX thread. Updates stop after cancellation so
     * the cancelling text stays; a negative fraction hides the bar, and 0.25 shows it a quarter
     * full.
     */
    private void progress(String text, double fraction) {
        Platform.runLater(() -> {
            if (disposed || progressText == null || cancellation.get()) return;
            progressText.setText(text);
            projectProgress.setVisible(fraction >= 0);
            projectProgress.setProgress(fraction);
        });
    }

    /**
     * busy is cleared before the dialog closes, and the close handler is removed so closing is not
     * vetoed.
     */
    private void endAction() {
        busy = false; header.setDisable(false);
        if (progressDialog != null) {
            progressDialog.setOnCloseRequest(null);
            progressDialog.close();
            progressDialog = null;
        }
        progressText = null; projectProgress = null; cancel = null; sourceTree.refresh();
        updateButtons();
    }

    /**
     * Builds the issues dialog from the current plan. It finds playlists whose inclusion could
     * settle timing warnings and projects whose timing can be updated, shows one tab per section,
     * and adds matching buttons. A choice is acted on only if the plan is unchanged when the
     * dialog closes.
     */
    private void showIssues() {
        if (plan == null) return;
        ExportPlanService.Plan reviewed = plan;
        List<LibraryNode> matches = selection == null ? List.of()
            : PlaylistTimingReview.matchingProjects(plan.playlistTiming(), selection,
                device.getValue());
        // A project is offered for timing update when its timing needs attention, or it is blocked
        // with stale timing, and only if ProjectManagement allows updating it.
        List<LibraryNode> stale = plan.items().stream()
            .filter(item -> item.timing() != null && (item.timing().needsReview()
                || item.blocked() && item.timing().stale()))
            .map(ExportPlanService.Item::project)
            .filter(project -> ProjectManagement
                .canUpdateTiming(project, settings)).toList();
        Alert dialog = alert(Alert.AlertType.NONE, "Export review",
            "Review the export plan", "");
        TabPane tabs = new TabPane(); tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        for (ExportPlanService.ReviewSection section : reviewed.reviewSections()) {
            VBox entries = new VBox(10); entries.setPadding(new Insets(12));
            for (ExportPlanService.ReviewEntry entry : section.entries()) {
                VBox row = new VBox(5); row.getStyleClass().add("export-review-entry");
                // The entry's project is matched to a plan item by normalized key to obtain the
                // full library node for links and buttons.
                LibraryNode project = entry.project() == null ? null
                    : reviewed.items().stream().filter(item -> ExportSelection.key(
                        item.project().path()).equals(ExportSelection.key(entry.project())))
                        .map(ExportPlanService.Item::project).findFirst().orElse(null);
                if (project != null) {
                    Hyperlink link = new Hyperlink(entry.name(), LibraryIcons.entry(project.kind()));
                    link.setTooltip(new Tooltip("Show this project in the export selection"));
                    link.setOnAction(event -> { dialog.close(); revealSourceProject(project.path()); });
                    row.getChildren().add(link);
                } else if (!entry.name().isBlank()) {
                    row.getChildren().add(heading(entry.name()));
                }
                if (project != null) {
                    FlowPane actions = new FlowPane(8, 6);
                    addReviewSongAction(actions, project, dialog);
                    if (project.playlist() != null) {
                        // For a playlist, blocked plan items among its songs, matched by file name
                        // key, also get open-song buttons.
                        Set<Path> referenced = project.playlist().getSongs().stream()
                            .filter(song -> song.project != null && song.project.getFileName() != null)
                            .map(song -> ExportSelection.key(Path.of(
                                song.project.getFileName()))).collect(Collectors.toSet());
                        for (ExportPlanService.Item item : reviewed.items()) {
                            if (item.blocked() && referenced.contains(ExportSelection.key(
                                item.project().path()))) addReviewSongAction(actions, item.project(), dialog);
                        }
                    }
                    if (!actions.getChildren().isEmpty()) row.getChildren().add(actions);
                }
                Label summary = new Label(entry.summary()); summary.setWrapText(true); row.getChildren().add(summary);
                if (entry.details() != null && !entry.details().isBlank()) {
                    Label text = new Label(entry.details()); text.setWrapText(true);
                    TitledPane details = new TitledPane("Technical details", text);
                    details.getStyleClass().add("export-review-details");
                    details.setExpanded(false);
                    details.setAnimated(false);
                    row.getChildren().add(details);
                }
                entries.getChildren().add(row);
            }
            ScrollPane scroll = new ScrollPane(entries); scroll.setFitToWidth(true);
            tabs.getTabs().add(new Tab(section.title() + " (" + section.entries().size() + ")", scroll));
        }
        tabs.setPrefSize(820, 390); dialog.getDialogPane().setContent(tabs);
        dialog.getButtonTypes().setAll(ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE))
            .setGraphic(LibraryIcons.action("Close"));
        ButtonType repair = new ButtonType("Update Project Timing", ButtonBar.ButtonData.OTHER);
        ButtonType include = new ButtonType("Include Playlists in Export",
            ButtonBar.ButtonData.OTHER);
        if (!matches.isEmpty()) dialog.getButtonTypes().add(include);
        if (!stale.isEmpty()) dialog.getButtonTypes().add(repair);
        ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
        if (plan != reviewed) return;
        if (result == include) {
            matches.forEach(playlist -> selection.toggle(playlist, true));
            selectionChanged();
        } else if (result == repair) {
            // When any item's timing needs a logic correction, the user must confirm first,
            // because the original MIDI files change as well.
            boolean midiChanges = reviewed.items().stream().anyMatch(item ->
                item.timing() != null && item.timing().logicCorrection());
            if (midiChanges && !EditorDialogs.confirm(stage, "Correct MIDI and project timing",
                "Update the original MIDI files and project timing for the listed songs?",
                "Update MIDI and timing")) return;
            beginAction("Update Project Timing", "Reading current source timing…");
            actionWorker.submit(() -> {
                actionThread = Thread.currentThread();
                ArrayList<ExportPlanService.Outcome> outcomes = new ArrayList<>();
                ArrayList<LibraryNode> updated = new ArrayList<>();
                try {
                    // Songs are updated one at a time; cancellation is checked between songs, and
                    // a failure is recorded without stopping the rest.
                    for (LibraryNode song : stale) {
                        if (cancellation.get()) break;
                        try {
                            updated.add(ProjectManagement
                                .updateTiming(song, settings));
                            outcomes.add(new ExportPlanService.Outcome(song.name(),
                                "Timing checked", true, "Project timing is current."));
                        } catch (Exception ex) {
                            outcomes.add(new ExportPlanService.Outcome(song.name(),
                                "Update failed", false, ex.getMessage()));
                        }
                    }
                } finally {
                    actionThread = null;
                    Thread.interrupted();
                }
                boolean cancelled = cancellation.get();
                Platform.runLater(() -> {
                    if (disposed) return;
                    // The updated nodes replace the old ones in the selection and the tree before
                    // endAction, and endAction comes before selectionChanged because
                    // selectionChanged ignores calls while busy.
                    for (LibraryNode song : updated) selection.refreshSong(song);
                    refreshSourceSongs(sourceFilter.root(), updated.stream().collect(Collectors
                        .toMap(LibraryNode::path, node -> node)));
                    sourceFilter.refresh();
                    endAction(); selectionChanged();
                    if (!updated.isEmpty()) onTimingUpdated.accept(List.copyOf(updated));
                    if (outcomes.stream().anyMatch(outcome -> !outcome.successful())) {
                        List<String> errors = outcomes.stream()
                            .filter(outcome -> !outcome.successful())
                            .map(outcome -> outcome.name() + " · "
                                + outcome.detail()).toList();
                        alert(Alert.AlertType.ERROR, "Project timing",
                            "Some projects could not be updated",
                            String.join("\n", errors)).showAndWait();
                    } else if (!cancelled) message.setText("Project timing checked. Refreshing export plan…");
                });
            });
        }
    }

    /**
     * Adds a button only for projects the song editor accepts. It closes the issues dialog,
     * reveals the project, opens the editor and reloads the library with state kept when the
     * editor reports back.
     */
    private void addReviewSongAction(FlowPane actions, LibraryNode project, Alert review) {
        if (!SongEditorService.canEdit(project)) return;
        Button open = new Button("Open song: " + project.name(), LibraryIcons.action("Edit"));
        open.setOnAction(event -> {
            review.close();
            revealSourceProject(project.path());
            SongEditorWindow.show(stage, project,
                settings, true, () -> loadLibrary(true));
        });
        actions.getChildren().add(open);
    }

    /**
     * When the project is hidden by the source search, the search is cleared and the lookup
     * retried once.
     */
    private void revealSourceProject(Path path) {
        if (!revealSourceProject(sourceTree.getRoot(), path) && !sourceSearch.getText().isBlank()) {
            sourceSearch.clear();
            revealSourceProject(sourceTree.getRoot(), path);
        }
    }

    /**
     * Matches by normalized key, then expands ancestors, selects, scrolls and focuses the tree; it
     * returns false when nothing matches.
     */
    private boolean revealSourceProject(TreeItem<LibraryNode> item, Path path) {
        if (item == null) return false;
        if (ExportSelection.key(item.getValue().path()).equals(ExportSelection.key(path))) {
            for (TreeItem<LibraryNode> parent = item.getParent(); parent != null;
                 parent = parent.getParent()) parent.setExpanded(true);
            sourceTree.getSelectionModel().select(item);
            sourceTree.scrollTo(sourceTree.getRow(item));
            sourceTree.requestFocus(); return true;
        }
        for (TreeItem<LibraryNode> child : item.getChildren()) {
            if (revealSourceProject(child, path)) return true;
        }
        return false;
    }

    /**
     * Swaps in the updated node where a path matches and does not descend below a replaced node.
     */
    private static void refreshSourceSongs(TreeItem<LibraryNode> item, Map<Path, LibraryNode> updated) {
        if (item == null) return;
        LibraryNode replacement = updated.get(item.getValue().path());
        if (replacement != null) item.setValue(replacement);
        else item.getChildren().forEach(child -> refreshSourceSongs(child, updated));
    }

    /**
     * Lists each outcome in a table. With 4 outcomes of which 3 succeeded, the header reads
     * "Export finished · 3 completed · 1 failed / not started", and "stopped" replaces "finished"
     * when cancelled or stopped.
     */
    private void showReport(ExportPlanService.Report report) {
        Dialog<Void> dialog = new Dialog<>(); dialog.initOwner(stage);
        dialog.setTitle("Export results");
        long successful = report.outcomes().stream().filter(ExportPlanService.Outcome::successful).count();
        dialog.setHeaderText((report.cancelled() || report.stopped()
            ? "Export stopped" : "Export finished")
            + " · " + successful + " completed · "
            + (report.outcomes().size() - successful) + " failed / not started");
        TableView<ExportPlanService.Outcome> table = new TableView<>(); table.getStyleClass().add("song-table");
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        for (String column : List.of("Project", "Action", "Details")) {
            TableColumn<ExportPlanService.Outcome, String> field = new TableColumn<>(column);
            // The column's header text chooses which outcome field it shows.
            field.setCellValueFactory(cell -> new ReadOnlyStringWrapper(switch (column) {
                case "Project" -> cell.getValue().name();
                case "Action" -> cell.getValue().action();
                default -> cell.getValue().detail();
            }));
            field.setPrefWidth(column.equals("Details") ? 480 : 190);
            field.setCellFactory(c -> new TableCell<>() {
                @Override protected void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty); setText(empty ? null : value);
                    setTooltip(empty ? null : new Tooltip(value));
                }
            });
            table.getColumns().add(field);
        }
        table.getItems().setAll(report.outcomes()); table.setPrefSize(900, 440);
        dialog.getDialogPane().setContent(table);
        dialog.getDialogPane().getStylesheets().add(stylesheet());
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setGraphic(LibraryIcons.action("Close"));
        dialog.setResizable(true); dialog.show();
    }

    /**
     * Puts the text in a read-only wrapping TextArea so long messages scroll and can be copied.
     */
    private Alert alert(Alert.AlertType type, String title, String heading, String text) {
        Alert alert = EditorDialogs.alert(type, "");
        alert.initOwner(stage); alert.setTitle(title); alert.setHeaderText(heading);
        TextArea body = new TextArea(text);
        body.setEditable(false);
        body.setWrapText(true);
        body.setPrefSize(650, 230);
        alert.getDialogPane().setContent(body);
        alert.getDialogPane().getStylesheets().add(stylesheet()); alert.setResizable(true);
        return alert;
    }

    /**
     * Resolves the shared theme from the classpath for every scene and dialog this page creates.
     */
    private static String stylesheet() {
        return ExportWindow.class.getResource("/com/js/usongmanage/theme.css").toExternalForm();
    }

    /**
     * Marks the page disposed so pending callbacks do nothing, cancels pending tasks and shuts
     * down all executors, interrupting running work.
     */
    public void dispose() {
        disposed = true; debounce.stop();
        if (pendingPreview != null) pendingPreview.cancel(true);
        if (pendingLibrary != null) pendingLibrary.cancel(true);
        if (pendingTargetDetails != null) pendingTargetDetails.cancel(true);
        monitor.shutdownNow(); previewWorker.shutdownNow(); libraryWorker.shutdownNow(); actionWorker.shutdownNow();
    }

    private static ExecutorService executor(String name) {
        return Executors.newSingleThreadExecutor(runnable -> daemon(runnable, name));
    }

    /**
     * Daemon threads do not keep the JVM alive after the windows close.
     */
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, "usongmanage-" + name);
        thread.setDaemon(true); return thread;
    }

    /**
     * Uses decimal units. Negatives get a minus sign; values of one billion bytes or more use two
     * decimals, so 1_500_000_000 gives "1.50 GB"; zero gives "0 MB"; values under a million use
     * three decimals, so 250_000 gives "0.250 MB"; the rest use one, so 12_345_678 gives "12.3
     * MB".
     */
    static String size(long bytes) {
        if (bytes < 0) return "−" + size(-bytes);
        if (bytes >= 1_000_000_000L) return String.format(Locale.ROOT, "%.2f GB", bytes / 1_000_000_000.0);
        if (bytes == 0L) return "0 MB";
        return String.format(Locale.ROOT, bytes < 1_000_000L ? "%.3f MB" : "%.1f MB", bytes / 1_000_000.0);
    }
}
