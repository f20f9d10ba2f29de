/*
 * Drives the "Recordings from USB" import tab and hosts two sibling import tabs, either in its own
 * modal window or as an embedded page. The user picks a USB drive or folder; the source is scanned
 * into a checkbox tree, and the checked entries are inspected and then previewed after a short
 * pause. Import then runs with progress and cancellation, as a normal import or as a synchronized
 * multi-take import. All background work runs one task at a time on a single worker thread, and
 * its results come back on the FX thread. The flags `loading`, `importing` and `disposed` gate
 * what may start and which late callbacks are ignored.
 */
package com.js.usongmanage.importer;

import com.js.base.wav.WavFile;
import com.js.usongmanage.AppIcons;
import com.js.usongmanage.WorkspacePage;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.editor.SyncFoldersDialog;
import com.js.usongmanage.editor.TreeSearch;
import com.js.usongmanage.export.SharedUsbSelection;
import com.js.usongmanage.export.TargetScanCache;
import com.js.usongmanage.export.UsbDriveService;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.File;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

/** Page for importing audio and compatible projects from a USB recorder. */
public final class TakeImportWindow implements WorkspacePage {
  private final Stage stage;
  private final BorderPane workspace;
  private final VirtualPlaylistImportPane virtualPlaylists;
  private final Tab virtualTab;
  private final Tab wavTab;
  private final BatchSongImportPane wavImport;
  private final boolean embedded;
  private boolean disposed;
  /**
   * Shared by every background task below; its calls run only on the worker thread.
   */
  private final UsbImportService service = new UsbImportService();
  private final ApplicationSettings settings;
  private final Runnable onProjectsImported;
  private final TextField session =
      new TextField(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
  private final TextField maximum = new TextField();
  private final CheckBox markers = new CheckBox("Split at WAV markers");
  private final CheckBox projects = new CheckBox("Import to Project Library");
  /**
   * A single daemon thread, so scans, inspections, previews and imports run strictly one after
   * another in submission order. Being a daemon, it does not keep the JVM alive once the UI has
   * gone.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(
          runnable -> {
            Thread thread = new Thread(runnable, "usongmanage-take-import");
            thread.setDaemon(true);
            return thread;
          });
  private final ComboBox<SupportedDevice> sourceDevice = new ComboBox<>();
  private final Button synchronizedImport = new Button("Import Synchronized…");
  /**
   * Revision of the shared USB selection that this page last adopted or set aside. It starts at
   * -1, meaning nothing has been adopted yet.
   */
  private long usbSelectionRevision = -1;
  /**
   * Set when `onShown` arrives while a read is still running. `applyPendingUsbSelection` replays
   * it once that read finishes.
   */
  private boolean pendingUsbSelection;
  private final ComboBox<UsbDriveService.Drive> drives = new ComboBox<>();
  private final TreeView<Path> takes = new TreeView<>();
  private final TextField takeSearch =
      DetailLayout.listSearch("import-usb-search", "Find recordings or projects");
  /**
   * Only nodes whose value is an absolute path are matched by file name. Intermediate tree nodes
   * hold relative name components, so they search as an empty string.
   */
  private final TreeSearch<Path> takeFilter =
      new TreeSearch<>(
          takes,
          takeSearch,
          path -> path.isAbsolute() && path.getFileName() != null ? path.getFileName().toString() : "");
  private final Label source = new Label("No source selected");
  private final Label destinationLabel = new Label();
  private final Label details = new Label("Select a take");
  private final VBox detailRows = new VBox(6);
  private final Label status = new Label();
  private final ProgressBar progress = new ProgressBar(0);
  private final Button refreshDrives = new Button("Refresh USB");
  private final Button sourceFolder = new Button("Choose source folder…");
  private final Button destinationFolder = new Button("Choose destination…");
  private final Button start = new Button("Import");
  private final Button cancel = new Button("Cancel import");
  /**
   * Written on the FX thread and polled by the import on the worker thread through
   * `cancelled::get`, hence atomic.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private Path destination;
  private List<UsbImportService.Selection> selected = List.of();
  private UsbImportService.Preview currentPreview;
  private Task<UsbImportService.Preview> previewTask;
  /**
   * Debounce for previews: each `displayTake` restarts this 180 ms timer, so a burst of edits
   * yields one preview.
   */
  private final PauseTransition previewDelay = new PauseTransition(Duration.millis(180));
  /**
   * True while a `run` task is outstanding. It disables the inputs and makes `inspectChecked` and
   * `onShown` defer.
   */
  private boolean loading;
  /**
   * An observable property because the other tabs' disabling and the progress bar's visibility are
   * bound to it.
   */
  private final SimpleBooleanProperty importing = new SimpleBooleanProperty();
  /**
   * Raised while the drive combo box is changed by code, so its action handler does not treat the
   * change as a user choice.
   */
  private boolean updatingDrives;
  /**
   * The checked paths and device last sent for inspection; `inspectChecked` skips the work when
   * both are unchanged.
   */
  private List<Path> inspectedPaths = List.of();
  private SupportedDevice inspectedDevice;

  /** Shows a modal import workspace using the supplied application settings. */
  public static void show(
      Window owner, ApplicationSettings settings, Runnable onProjectsImported) {
    new TakeImportWindow(owner, settings, onProjectsImported);
  }

  /** Creates an embedded import workspace for the single-window shell. */
  public static TakeImportWindow createPage(
      Stage owner, ApplicationSettings settings, Runnable onProjectsImported) {
    return new TakeImportWindow(owner, settings, onProjectsImported, true);
  }

  private TakeImportWindow(
      Window owner, ApplicationSettings settings, Runnable onProjectsImported) {
    this(owner, settings, onProjectsImported, false);
  }

  private TakeImportWindow(
      Window owner, ApplicationSettings settings, Runnable onProjectsImported, boolean embedded) {
    this.settings = settings;
    this.onProjectsImported = onProjectsImported;
    this.embedded = embedded;
    destination = settings.audioFileLibrary();
    destinationLabel.setText(destination.toString());
    // `createPage` only accepts a `Stage`, so the cast holds in embedded mode. The windowed path
    // gets its own stage.
    stage = embedded ? (Stage) owner : new Stage();
    Tab recordings = new Tab("Recordings from USB", build());
    wavImport = new BatchSongImportPane(stage, settings, onProjectsImported);
    wavTab = new Tab("Batch Songs from WAV", wavImport);
    virtualPlaylists = new VirtualPlaylistImportPane(stage, settings, onProjectsImported);
    virtualTab = new Tab("Virtual Playlists", virtualPlaylists);
    TabPane tabs = new TabPane(recordings, wavTab, virtualTab);
    tabs.getStyleClass().addAll("themed-tabs", "import-tabs");
    tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    // Switching tabs starts discovery only for the virtual-playlist tab and only while the tabs
    // are in a scene. Returning to the recordings tab re-syncs it through `onShown`.
    tabs.getSelectionModel()
        .selectedItemProperty()
        .addListener(
            (observable, before, after) -> {
              virtualPlaylists.setDiscoveryVisible(
                  after == virtualTab && tabs.getScene() != null);
              if (after == recordings) onShown();
            });
    // Keeps discovery off whenever the tab pane leaves its scene, and back on when it returns with
    // the virtual tab selected.
    tabs.sceneProperty()
        .addListener(
            (observable, before, after) ->
                virtualPlaylists.setDiscoveryVisible(
                    after != null && virtualTab.isSelected()));
    // Each tab is locked while either of the other two is busy, so only one kind of import runs at
    // a time. The recordings tab is not bound to its own `importing` flag.
    recordings.disableProperty().bind(virtualPlaylists.busyProperty().or(wavImport.busyProperty()));
    wavTab.disableProperty().bind(importing.or(virtualPlaylists.busyProperty()));
    virtualTab.disableProperty().bind(importing.or(wavImport.busyProperty()));
    workspace = new BorderPane(tabs);
    BorderPane.setMargin(tabs, new Insets(8, 0, 0, 0));
    if (!embedded) {
      stage.initOwner(owner);
      AppIcons.apply(stage);
      stage.initModality(Modality.WINDOW_MODAL);
      stage.setTitle("Import · uSongManage");
      stage.setMinWidth(1000);
      stage.setMinHeight(480);
      stage.setScene(new Scene(workspace, 1200, 780));
      stage.getScene()
          .getStylesheets()
          .add(getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());
      // A close request during an import only asks for cancellation. Because `isBusy` stays true
      // until the worker reports back, the window stays open and must be closed again once the
      // import has ended.
      stage.setOnCloseRequest(
          event -> {
            if (importing.get()) {
              cancelImport();
            }
            if (isBusy()) {
              event.consume();
            }
          });
      // Hiding the window disposes the page: pending callbacks are dropped and the worker is shut
      // down.
      stage.setOnHidden(event -> close());
      stage.show();
    }
    refreshDrives();
  }

  @Override
  public Node view() {
    return workspace;
  }

  @Override
  public void onShown() {
    // No-op while an import runs or while the WAV tab is showing. On the virtual tab, showing it
    // only resumes discovery.
    if (disposed || importing.get() || wavTab.isSelected()) return;
    if (virtualTab.isSelected()) {
      virtualPlaylists.setDiscoveryVisible(true);
      return;
    }
    if (loading) {
      pendingUsbSelection = true;
      return;
    }
    SharedUsbSelection shared = SharedUsbSelection.INSTANCE;
    // Another page chose a drive newer than ours that this list does not contain yet, so the drive
    // list is rescanned first. Otherwise the shared drive is adopted when possible.
    if (shared.revision() > 0
        && usbSelectionRevision != shared.revision()
        && shared.find(drives.getItems()) == null) {
      refreshDrives();
    } else if (!syncUsbSelection()) {
      // Clearing `inspectedDevice` defeats the unchanged-selection shortcut, so the checked takes
      // are inspected again even if they look unchanged.
      inspectedDevice = null;
      inspectChecked();
    }
  }

  @Override
  public boolean isBusy() {
    return importing.get()
        || wavImport.busyProperty().get()
        || virtualPlaylists.busyProperty().get();
  }

  @Override
  public void close() {
    // Set first so every success or failure handler that is still queued returns early.
    // `shutdownNow` then interrupts the running task.
    disposed = true;
    virtualPlaylists.close();
    previewDelay.stop();
    if (previewTask != null) previewTask.cancel();
    worker.shutdownNow();
  }

  private BorderPane build() {
    sourceDevice.getItems().setAll(ProjectLibraryLayout.devices());
    // LR_16 is offered as a source only when it is enabled in the settings.
    if (settings.devices().contains(SupportedDevice.LR_16)) {
      sourceDevice.getItems().add(SupportedDevice.LR_16);
    }
    sourceDevice.setConverter(
        new StringConverter<>() {
          @Override
          public String toString(SupportedDevice device) {
            return device == null ? "" : device.getDisplayName();
          }

          @Override
          public SupportedDevice fromString(String value) {
            throw new UnsupportedOperationException();
          }
        });
    sourceDevice.setValue(SupportedDevice.UTRACK24);
    sourceDevice.setOnAction(event -> inspectChecked());
    drives.setPromptText("Choose USB drive");
    drives.setPrefWidth(330);
    // A user pick invalidates the cached scan for that root and publishes the choice to other
    // pages. It records the new revision so `syncUsbSelection` does not adopt the same choice a
    // second time.
    drives.setOnAction(
        event -> {
          UsbDriveService.Drive drive = drives.getValue();
          if (!updatingDrives && drive != null) {
            TargetScanCache.SHARED.invalidate(drive.root());
            SharedUsbSelection.INSTANCE.choose(drive);
            usbSelectionRevision = SharedUsbSelection.INSTANCE.revision();
            browse(drive.root());
          }
        });
    for (Button button :
        List.of(
            synchronizedImport, sourceFolder, destinationFolder, start, cancel)) {
      button.setGraphic(LibraryIcons.action(button.getText()));
    }
    refreshDrives.setText("");
    refreshDrives.setGraphic(LibraryIcons.refresh());
    refreshDrives.setTooltip(new Tooltip("Refresh USB drives"));
    refreshDrives.setAccessibleText("Refresh USB drives");
    refreshDrives.setOnAction(event -> refreshDrives());
    sourceFolder.setOnAction(
        event -> {
          Path folder = chooseDirectory("Choose USB root, MultiTrack folder or take");
          if (folder == null) {
            return;
          }
          // Setting aside the current shared revision keeps a later `onShown` from replacing this
          // manual folder with the shared drive. The guarded clear stops the drive handler from
          // firing.
          usbSelectionRevision = SharedUsbSelection.INSTANCE.revision();
          updatingDrives = true;
          drives.getSelectionModel().clearSelection();
          updatingDrives = false;
          browse(folder);
        });
    destinationFolder.setOnAction(
        event -> {
          Path folder = chooseDirectory("Choose import destination");
          if (folder != null) {
            destination = folder;
            destinationLabel.setText(folder.toString());
            // A new destination changes the output paths and the free space, so the preview is
            // rebuilt.
            displayTake();
          }
        });
    // Null arguments select the normal import path, which checks the Import button's state first.
    start.setOnAction(event -> importSelected(null, null));
    synchronizedImport.setOnAction(event -> chooseSynchronized());
    cancel.setOnAction(event -> cancelImport());

    takes.setShowRoot(false);
    takes.getStyleClass().add("usb-import-tree");
    // The cast holds because `showSources` builds the tree only from `CheckBoxTreeItem` nodes.
    // Each cell shows the last name element of its value.
    takes.setCellFactory(
        CheckBoxTreeCell.forTreeView(
            item -> ((CheckBoxTreeItem<Path>) item).selectedProperty(),
            new StringConverter<TreeItem<Path>>() {
              @Override
              public String toString(TreeItem<Path> item) {
                return item == null || item.getValue() == null
                    ? ""
                    : item.getValue().getFileName().toString();
              }

              @Override
              public TreeItem<Path> fromString(String value) {
                throw new UnsupportedOperationException();
              }
            }));

    previewDelay.setOnFinished(event -> loadPreview());
    // Any change to the session, the size limit, the projects option or the markers option
    // invalidates the current preview and schedules a new one.
    session.textProperty().addListener((observable, before, after) -> displayTake());
    maximum.textProperty().addListener((observable, before, after) -> displayTake());
    projects.selectedProperty().addListener((observable, before, after) -> displayTake());
    markers.selectedProperty().addListener((observable, before, after) -> displayTake());
    maximum.setPromptText("No size splitting");
    // The presets write MiB counts into `maximum`; "Custom MiB" keeps the text and reveals the
    // field. For example, "2 GiB" gives "2048", which `options` turns into 2048 × 1,048,576 =
    // 2,147,483,648 bytes.
    ComboBox<String> limits = new ComboBox<>();
    limits
        .getItems()
        .setAll("No Splitting", "1 GiB", "2 GiB", "4 GiB", "Custom MiB");
    limits.getSelectionModel().selectFirst();
    maximum.visibleProperty().bind(limits.valueProperty().isEqualTo("Custom MiB"));
    maximum.managedProperty().bind(maximum.visibleProperty());
    // The limit menu is locked and unlocked together with the text field, which `updateControls`
    // toggles.
    limits.disableProperty().bind(maximum.disableProperty());
    limits.setOnAction(
        event -> {
          switch (limits.getSelectionModel().getSelectedIndex()) {
            case 0 -> maximum.clear();
            case 1 -> maximum.setText("1024");
            case 2 -> maximum.setText("2048");
            case 3 -> maximum.setText("4096");
            default -> {}
          }
        });
    projects.setTooltip(
        new Tooltip(
            "Create editable song and playlist projects from the imported audio."));
    source.setWrapText(true);
    destinationLabel.setWrapText(true);
    details.setWrapText(true);
    status.setWrapText(true);

    HBox sourceControls =
        new HBox(
            10,
            DetailLayout.key("Device"), sourceDevice,
            DetailLayout.key("USB drive"), drives, refreshDrives, sourceFolder);
    sourceControls.setAlignment(Pos.CENTER_LEFT);
    drives.setMaxWidth(Double.MAX_VALUE);
    drives.setMinWidth(100);
    HBox.setHgrow(drives, Priority.ALWAYS);
    VBox header =
        DetailLayout.card("Source", sourceControls, DetailLayout.row("Location", source));
    header.getStyleClass().add("compact-detail-card");
    header.setSpacing(4);

    VBox takeList =
        DetailLayout.searchableCard("Takes, songs and playlists", takeSearch, takes);
    VBox.setVgrow(takes, Priority.ALWAYS);
    HBox.setHgrow(takeList, Priority.ALWAYS);
    VBox preview =
        new VBox(10,
            DetailLayout.card("Import details", details, detailRows),
            DetailLayout.card(
                "Destination",
                DetailLayout.row("Audio folder", destinationLabel),
                destinationFolder,
                DetailLayout.row("Session", session),
                projects),
            DetailLayout.card(
                "Audio splitting", markers, DetailLayout.row("Maximum size", limits), maximum));
    preview.setPrefWidth(360);
    ScrollPane previewScroll = new ScrollPane(preview);
    previewScroll.setFitToWidth(true);
    SplitPane center = new SplitPane(takeList, previewScroll);
    center.setDividerPositions(.5);
    DetailLayout.footerText(status);
    progress.setPrefWidth(100);
    progress.setMaxWidth(100);
    progress.visibleProperty().bind(importing);
    progress.managedProperty().bind(progress.visibleProperty());
    HBox feedback = new HBox(10, status, progress);
    feedback.setAlignment(Pos.CENTER_LEFT);
    HBox footer = DetailLayout.footer(feedback, cancel, synchronizedImport, start);
    // Only the standalone window gets a Close button, placed second in the footer. During an
    // import it cancels instead of closing.
    if (!embedded) {
      Button close = new Button("Close", LibraryIcons.action("Close"));
      close.setOnAction(
          event -> {
            if (importing.get()) cancelImport();
            else stage.close();
          });
      footer.getChildren().add(1, close);
    }
    BorderPane root = new BorderPane(center, header, null, footer, null);
    BorderPane.setMargin(header, new Insets(8, 18, 0, 18));
    BorderPane.setMargin(center, new Insets(8, 18, 12, 18));
    updateControls();
    return root;
  }

  /**
   * Rescans the connected drives and keeps the previous choice if it is still present. The list is
   * updated under `updatingDrives` so no browse is triggered, and the shared selection is adopted
   * only when no import is running.
   */
  private void refreshDrives() {
    run(UsbDriveService::connected, found -> {
      UsbDriveService.Drive selectedDrive = drives.getValue();
      updatingDrives = true;
      drives.getItems().setAll(found);
      if (selectedDrive != null && found.contains(selectedDrive)) {
        drives.setValue(selectedDrive);
      }
      updatingDrives = false;
      if (!importing.get()) {
        syncUsbSelection();
      }
      status.setText(
          found.isEmpty() ? "No USB drives found. You can choose a source folder." : "");
    });
  }

  /**
   * Replays a deferred `onShown` once no read or import is running, unless the page has been
   * disposed.
   */
  private void applyPendingUsbSelection() {
    if (pendingUsbSelection && !loading && !importing.get() && !disposed) {
      pendingUsbSelection = false;
      onShown();
    }
  }

  /**
   * Returns true only when a newer shared drive was found in this list and a browse of it has
   * started. The caller uses false to re-inspect the current checks instead.
   */
  private boolean syncUsbSelection() {
    SharedUsbSelection shared = SharedUsbSelection.INSTANCE;
    if (usbSelectionRevision == shared.revision()) return false;
    UsbDriveService.Drive selected = shared.find(drives.getItems());
    if (selected == null) {
      return false;
    }
    usbSelectionRevision = shared.revision();
    updatingDrives = true;
    // `finally` guarantees the handler-suppression flag is lowered even if setting the value
    // throws.
    try {
      drives.setValue(selected);
    } finally {
      updatingDrives = false;
    }
    browse(selected.root());
    return true;
  }

  /**
   * Clears the tree, the selection and the inspection memory before scanning, so stale takes
   * cannot be previewed. The real path is resolved on the worker, and that resolved root becomes
   * the tree root.
   */
  private void browse(Path folder) {
    selected = List.of();
    takeFilter.setRoot(null);
    inspectedPaths = List.of();
    source.setText(folder.toString());
    displayTake();
    run(() -> {
      Path root = folder.toRealPath();
      return Map.entry(root, service.find(root));
    }, found -> showSources(found.getKey(), found.getValue()));
  }

  /**
   * Builds the tree from each found path relative to the scanned root, reusing nodes with equal
   * name components. After the walk, the last node's value is replaced by the full path. For
   * example, root /u with found /u/MultiTrack/T1 gives the chain "MultiTrack" → "T1", and the "T1"
   * node then holds /u/MultiTrack/T1.
   */
  private void showSources(Path folder, List<Path> found) {
    CheckBoxTreeItem<Path> root = new CheckBoxTreeItem<>(folder);
    for (Path path : found) {
      CheckBoxTreeItem<Path> parent = root;
      // A path outside the root, or equal to it, is placed directly under the root by its file
      // name.
      Path relative =
          path.startsWith(folder) && !path.equals(folder)
              ? folder.relativize(path)
              : path.getFileName();
      for (Path component : relative) {
        CheckBoxTreeItem<Path> next = new CheckBoxTreeItem<>(component);
        for (TreeItem<Path> existing : parent.getChildren()) {
          if (existing.getValue().equals(component)) {
            next = (CheckBoxTreeItem<Path>) existing;
            break;
          }
        }
        // Adds the node only if it was newly created here rather than found among the existing
        // children.
        if (!parent.getChildren().contains(next)) parent.getChildren().add(next);
        parent = next;
      }
      parent.setValue(path);
    }
    root.setExpanded(true);
    // Checkbox events bubble up to the root, so one handler sees every change. `runLater` delays
    // inspection until a cascaded parent or child update has finished.
    root.addEventHandler(
        CheckBoxTreeItem.checkBoxSelectionChangedEvent(),
        event -> {
          if (event.wasSelectionChanged()) {
            Platform.runLater(this::inspectChecked);
          }
        });
    takeFilter.setRoot(root);
  }

  /**
   * Collects checked leaves whose value is an absolute path, meaning the found entries. Checking a
   * folder node reaches this only through the cascade to its leaves.
   */
  private static void checkedPaths(CheckBoxTreeItem<Path> item, List<Path> paths) {
    if (item.isLeaf()) {
      if (item.isSelected() && item.getValue().isAbsolute()) {
        paths.add(item.getValue());
      }
      return;
    }
    for (TreeItem<Path> child : item.getChildren()) {
      checkedPaths((CheckBoxTreeItem<Path>) child, paths);
    }
  }

  private void inspectChecked() {
    // Inspection is skipped while the page is disposed or hidden, the tree is empty, or a read or
    // import is in progress. `onShown` and `applyPendingUsbSelection` catch up on it later.
    if (disposed || !stage.isShowing() || takeFilter.root() == null || loading || importing.get()) return;
    List<Path> paths = new ArrayList<>();
    checkedPaths((CheckBoxTreeItem<Path>) takeFilter.root(), paths);
    SupportedDevice device = sourceDevice.getValue();
    if (paths.equals(inspectedPaths) && device == inspectedDevice) {
      return;
    }
    // A copy, so later edits to the local list cannot change the remembered set.
    inspectedPaths = List.copyOf(paths);
    inspectedDevice = device;
    // Drops the old inspection result first so the details show a prompt and no stale preview
    // while the new paths are inspected.
    selected = List.of();
    displayTake();
    if (paths.isEmpty()) return;
    run(
        () -> {
          List<UsbImportService.Selection> selections = new ArrayList<>();
          for (Path path : paths) {
            selections.add(service.inspect(path, device));
          }
          return List.copyOf(selections);
        },
        inspected -> {
          selected = inspected;
          displayTake();
        });
  }

  /**
   * Entry point for every input change. It cancels any scheduled or running preview, clears the
   * details, and restarts the debounce only when something is selected.
   */
  private void displayTake() {
    previewDelay.stop();
    if (previewTask != null) previewTask.cancel();
    // A null preview keeps Import disabled in `updateControls` until a fresh preview arrives.
    currentPreview = null;
    detailRows.getChildren().clear();
    details.setText(
        selected.isEmpty()
            ? "Check one or more takes, songs or playlists."
            : "Calculating import preview…");
    updateControls();
    if (!selected.isEmpty()) previewDelay.playFromStart();
  }

  /**
   * Converts the MiB text to bytes, with blank meaning 0, which is the "No size splitting" state.
   * For example, "1" gives 1,048,576. Non-numbers throw NumberFormatException and overflow throws
   * ArithmeticException. "0" or "-5" give bytes <= 0 and are rejected with NumberFormatException,
   * so callers catch both kinds of exception.
   */
  private UsbImportService.Options options() {
    long bytes =
        maximum.getText().isBlank()
            ? 0
            : Math.multiplyExact(
                Long.parseLong(maximum.getText().strip()), 1024L * 1024L);
    if (!maximum.getText().isBlank() && bytes <= 0) {
      throw new NumberFormatException();
    }
    return new UsbImportService.Options(
        session.getText(), new TakeImportService.Split(markers.isSelected(), bytes), projects.isSelected());
  }

  private void loadPreview() {
    UsbImportService.Options options;
    try {
      options = options();
    } catch (NumberFormatException | ArithmeticException ex) {
      details.setText("Enter a positive whole number of MiB or leave the limit blank.");
      return;
    }
    // The selection, device and destination are copied into locals so the worker reads a fixed
    // snapshot, even if the fields change before the task runs.
    List<UsbImportService.Selection> sources = selected;
    SupportedDevice device = sourceDevice.getValue();
    Path parent = destination;
    Task<UsbImportService.Preview> task =
        new Task<>() {

          @Override
          protected UsbImportService.Preview call() throws Exception {
            // `isCancelled` lets a later `displayTake` stop a preview that is already running.
            return service.preview(sources, parent, options, settings, device, () -> isCancelled());
          }
        };
    previewTask = task;
    task.setOnSucceeded(
        event -> {
          if (disposed) return;
          // An earlier preview can finish after a newer one was requested; only the latest task's
          // result is shown.
          if (previewTask != task) return;
          currentPreview = task.getValue();
          showPreview(currentPreview);
          updateControls();
        });
    task.setOnFailed(
        event -> {
          if (disposed) {
            return;
          }
          if (previewTask == task) {
            details.setText(errorMessage(task.getException()));
          }
        });
    worker.execute(task);
  }

  /**
   * Builds the preview as text, then turns it into cards. A blank line starts a new card titled by
   * the next line. A "key: value" line becomes a row split at the first ": ", and any other line
   * becomes a plain label. For example, "\n\nTake01\nUSB / source path: /u/T1" gives a "Take01"
   * card with the row "USB / source path" → "/u/T1". Lines before the first blank go directly into
   * `detailRows`.
   */
  private void showPreview(UsbImportService.Preview preview) {
    StringBuilder text = new StringBuilder();
    text.append("Selected audio output: ")
        .append(size(preview.bytes()))
        .append("\nFree space at audio destination: ")
        .append(size(preview.free()));
    // The same comparison disables Import in `updateControls`; here it only adds a warning.
    if (preview.bytes() > preview.free()) {
      text.append("\nNot enough free space.");
    }
    for (UsbImportService.Selection selection : selected) {
      if (!selection.playlist().isEmpty()) {
        text.append("\nPlaylist source: ").append(selection.path());
      }
    }
    for (UsbImportService.AudioPreview item : preview.audio()) {
      UsbImportService.Audio audio = item.source();
      text.append("\n\n")
          .append(audio.name())
          .append("\nUSB / source path: ")
          .append(audio.path())
          .append("\nLocal audio directory: ")
          .append(item.destination());
      if (audio.isStereo()) {
        WavFile.WavInformation wave = audio.stereo();
        text.append("\nStereo · ")
            .append(LibraryRowInfo.rate(Math.round(wave.sampleRate)))
            .append(" · ")
            .append(wave.resolution)
            .append("-bit · ")
            .append(LibraryRowInfo.formatDuration(wave.durationInSeconds))
            .append("\nOutput: Stereo.wav");
      } else {
        TakeImportService.Take take = audio.take();
        text.append("\n")
            .append(take.format().channels())
            .append(" channels · ")
            .append(LibraryRowInfo.rate((int) take.format().sampleRate()))
            .append(" · ")
            .append(take.format().bits())
            .append("-bit · ")
            .append(LibraryRowInfo.formatDuration(take.duration()))
            .append("\nMarkers: ")
            .append(
                item.markers().isEmpty()
                    ? "None"
                    : String.join(
                        ", ",
                        item.markers().stream()
                            .map(LibraryRowInfo::formatDuration)
                            .toList()))
            .append("\nOutput: ")
            .append(item.parts().size())
            .append(" part(s), mono WAV per channel");
      }
      // Part paths are listed only when splitting yields more than one file.
      if (item.parts().size() > 1) {
        for (Path part : item.parts()) {
          text.append("\n  ").append(part);
        }
      }
      for (Path project : item.projects()) {
        text.append("\nLocal song project: ").append(project);
      }
    }
    for (Path path : preview.playlists()) {
      text.append("\nLocal playlist project: ").append(path);
    }
    detailRows.getChildren().clear();
    VBox group = detailRows;
    boolean nextTitle = false;
    for (String line : text.toString().split("\\R")) {
      if (line.isBlank()) {
        nextTitle = true;
        continue;
      }
      if (nextTitle) {
        group = DetailLayout.card(line);
        detailRows.getChildren().add(group);
        nextTitle = false;
        continue;
      }
      int separator = line.indexOf(": ");
      Label value = new Label(separator < 0 ? line : line.substring(separator + 2));
      value.setWrapText(true);
      value.setMinWidth(0);
      group.getChildren().add(
          separator < 0 ? value : DetailLayout.row(line.substring(0, separator), value));
    }
    details.setText("");
  }

  /**
   * Uses decimal units: 1,500,000,000 gives "1.50 GB" and 250,000,000 gives "250.00 MB".
   * `Locale.ROOT` fixes "." as the decimal point.
   */
  private static String size(long bytes) {
    return bytes >= 1_000_000_000
        ? String.format(Locale.ROOT, "%.2f GB", bytes / 1_000_000_000.0)
        : String.format(Locale.ROOT, "%.2f MB", bytes / 1_000_000.0);
  }

  private void chooseSynchronized() {
    // The disabled state guarantees exactly one non-playlist selection whose first audio entry has
    // a take, so `getFirst` below is valid.
    if (synchronizedImport.isDisabled()) return;
    TakeImportService.Take master = selected.getFirst().audio().getFirst().take();
    SyncFoldersDialog.Selection units =
        SyncFoldersDialog.choose(stage, "Import Synchronized uTrack24 Takes",
            "Preview Import", master.directory(), List.of());
    // A null result means the folder dialog was dismissed.
    if (units == null) return;
    UsbImportService.Options options;
    try {
      options = options();
    } catch (NumberFormatException | ArithmeticException ex) {
      status.setText("Enter a positive whole number of MiB or leave the limit blank.");
      return;
    }
    Path parent = destination;
    // The synchronized preview runs as a plain read whose cancel check always answers false. It is
    // never interrupted by the preview debounce.
    run(
        () -> service.previewSynchronized(
            master, units, parent, options, settings, () -> false),
        preview -> {
          Alert dialog = EditorDialogs.alert(Alert.AlertType.CONFIRMATION, "");
          dialog.initOwner(stage);
          dialog.setTitle("Synchronized Import Preview");
          dialog.setHeaderText(
              preview.mode() == SyncFoldersDialog.Mode.STACKED
                  ? "Stacked import"
                  : "Redundant import");
          StringBuilder text =
              new StringBuilder()
                  .append("Audio destination: ")
                  .append(preview.session())
                  .append("\nAudio to write: ")
                  .append(size(preview.bytes()))
                  .append("\nFree space: ")
                  .append(size(preview.free()));
          if (preview.bytes() > preview.free()) {
            text.append("\nNot enough free space.");
          }
          for (UsbImportService.SyncUnit unit : preview.units()) {
            text.append("\n\n")
                .append(unit.role())
                .append(": ")
                .append(unit.take().directory())
                .append("\nOutput channels: ")
                .append(
                    unit.channels().stream()
                        .map(channel -> channel + 1)
                        .toList())
                .append("\nAudio files:");
            for (Path wave : unit.waves()) {
              text.append("\n  ").append(preview.session().relativize(wave));
            }
          }
          List<Path> projects =
              preview.units().stream()
                  .flatMap(unit -> unit.projects().stream())
                  .distinct()
                  .toList();
          if (!projects.isEmpty()) {
            text.append("\n\nProject files:");
            for (Path project : projects) {
              text.append("\n  ").append(project);
            }
          }
          TextArea summary = new TextArea(text.toString());
          summary.setEditable(false);
          summary.setWrapText(true);
          summary.setPrefSize(670, 420);
          dialog.getDialogPane().setContent(summary);
          dialog.setResizable(true);
          ButtonType confirm = new ButtonType("Import", ButtonBar.ButtonData.OK_DONE);
          dialog.getButtonTypes().setAll(confirm, ButtonType.CANCEL);
          // Import cannot be confirmed when the audio would exceed the free space.
          dialog.getDialogPane()
              .lookupButton(confirm)
              .setDisable(preview.bytes() > preview.free());
          // Runs in the success handler, after `loading` has been cleared, so the import can start
          // from inside the dialog result.
          if (dialog.showAndWait().orElse(ButtonType.CANCEL) == confirm) {
            importSelected(units, preview);
          }
        });
  }

  private void importSelected(
      SyncFoldersDialog.Selection units, UsbImportService.SyncPreview syncPreview) {
    // The synchronized path passes non-null units and skips this check, because its own dialog has
    // already gated it.
    if (units == null && start.isDisabled()) return;
    UsbImportService.Options options = options();
    List<UsbImportService.Selection> sources = selected;
    // The progress denominator is the total source frames. The normal path reads them from the
    // preview, which is non-null whenever Import is enabled; the synchronized path sums the frames
    // of each unit's take.
    long framesTotal =
        syncPreview == null
            ? currentPreview.audio().stream().mapToLong(item -> item.source().frames()).sum()
            : syncPreview.units().stream()
                .mapToLong(unit -> unit.take().frames())
                .sum();
    SupportedDevice device = sourceDevice.getValue();
    Path parent = destination;
    cancelled.set(false);
    importing.set(true);
    status.setText("Importing " + sources.size() + " selected item(s)…");
    updateControls();
    Task<Path> task =
        new Task<>() {

          @Override
          protected Path call() throws Exception {
            if (units != null) {
              updateProgress(0, framesTotal);
              return service.importSynchronized(
                  sources.getFirst().audio().getFirst().take(),
                  units,
                  parent,
                  options,
                  settings,
                  syncPreview,
                  cancelled::get,
                  frames -> updateProgress(frames, framesTotal));
            }
            updateProgress(0, framesTotal);
            return service.importSelections(
                sources,
                parent,
                options,
                settings,
                device,
                cancelled::get,
                frames -> updateProgress(frames, framesTotal));
          }
        };
    // Task progress is updated from the worker and applied on the FX thread, so binding to it
    // keeps the bar current.
    progress.progressProperty().bind(task.progressProperty());
    task.setOnSucceeded(
        event -> {
          if (disposed) return;
          finishImport("Imported to " + task.getValue(), 1);
          // Only an import that created projects notifies the host.
          if (options.addProjects()) onProjectsImported.run();
        });
    task.setOnFailed(
        event -> finishImport(errorMessage(task.getException()), 0));
    worker.execute(task);
  }

  /**
   * The bar is unbound first because a bound property cannot be set. `displayTake` then rebuilds
   * the preview for the new state of the destination.
   */
  private void finishImport(String message, double completion) {
    progress.progressProperty().unbind();
    progress.setProgress(completion);
    importing.set(false);
    status.setText(message);
    displayTake();
  }

  /**
   * Only raises the flag that the running import polls. The import ends through its own success or
   * failure, which then resets `importing`.
   */
  private void cancelImport() {
    cancelled.set(true);
    status.setText("Cancelling import…");
    updateControls();
  }

  /**
   * Runs a read on the worker while `loading` disables the inputs. Results are dropped once the
   * page is disposed.
   */
  private <T> void run(Callable<T> work, Consumer<T> success) {
    if (disposed) {
      return;
    }
    loading = true;
    status.setText("Reading source…");
    updateControls();
    Task<T> task =
        new Task<>() {

          @Override
          protected T call() throws Exception {
            return work.call();
          }
        };
    task.setOnSucceeded(
        event -> {
          if (disposed) return;
          // `loading` is cleared before the callback so the callback can start follow-up work such
          // as `browse` or `inspectChecked`, which both depend on it being false.
          loading = false;
          status.setText("");
          success.accept(task.getValue());
          updateControls();
          applyPendingUsbSelection();
        });
    task.setOnFailed(
        event -> {
          if (disposed) {
            return;
          }
          loading = false;
          // Forgets the last inspection so the same checks are inspected again after a failure.
          inspectedPaths = List.of();
          status.setText(errorMessage(task.getException()));
          updateControls();
          applyPendingUsbSelection();
        });
    worker.execute(task);
  }

  /**
   * Recomputes every control's enabled state from `loading`, `importing`, the current preview, the
   * selection and the device.
   */
  private void updateControls() {
    boolean busy = loading || importing.get();
    drives.setDisable(busy);
    refreshDrives.setDisable(busy);
    sourceFolder.setDisable(busy);
    takes.setDisable(busy);
    destinationFolder.setDisable(busy);
    session.setDisable(busy);
    markers.setDisable(busy);
    maximum.setDisable(busy);
    sourceDevice.setDisable(busy);
    // Projects can be created only for devices enabled in the settings, other than LR_16.
    // Otherwise the option is also unchecked, so `options` reports it as off.
    boolean canAddProjects =
        sourceDevice.getValue() != SupportedDevice.LR_16
            && settings.devices().contains(sourceDevice.getValue());
    if (!canAddProjects) {
      projects.setSelected(false);
    }
    projects.setDisable(busy || !canAddProjects);
    start.setDisable(
        busy
            || currentPreview == null
            || currentPreview.bytes() > currentPreview.free());
    // Synchronized import needs a uTrack24 source and one non-playlist selection whose first audio
    // entry carries a take.
    synchronizedImport.setDisable(
        busy
            || sourceDevice.getValue() != SupportedDevice.UTRACK24
            || selected.size() != 1
            || !selected.getFirst().playlist().isEmpty()
            || selected.getFirst().audio().getFirst().take() == null);
    // Cancel is available only during an import, and only until cancellation has been requested.
    cancel.setDisable(!importing.get() || cancelled.get());
  }

  private Path chooseDirectory(String title) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(title);
    File directory = chooser.showDialog(stage);
    // Returns null when the chooser is dismissed, which callers treat as "no change".
    return directory == null ? null : directory.toPath();
  }

  private static String errorMessage(Throwable failure) {
    // An interrupted read or write is reported as a cancellation. Otherwise the exception's
    // message is used, falling back to its `toString` when there is no message.
    if (failure instanceof InterruptedIOException) return "Import cancelled.";
    return failure.getMessage() == null ? failure.toString() : failure.getMessage();
  }
}
