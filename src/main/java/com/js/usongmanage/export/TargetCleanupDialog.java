/*
 * Scans a USB export target against the project library, lists old recognized exports, and deletes
 * the ones the user ticks after a confirmation. The constructor builds the layout and starts the
 * first scan. Both scanning and deleting go through run, which locks the controls, reports busy to
 * the caller, and runs the service call on a virtual thread. JavaFX then calls back on the FX
 * thread, where idle restores the controls and the result is applied. Every checkbox toggle calls
 * update, which asks the service whether the current selection is allowed and sets the delete
 * button and status text to match.
 */
package com.js.usongmanage.export;

import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.settings.ApplicationSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Compact scan-select-approve dialog for removing old unreferenced recognized exports. */
final class TargetCleanupDialog {
  private final Dialog<Void> dialog = new Dialog<>();
  private final TableView<Row> table = new TableView<>();
  private final TextField filter = new TextField();
  private final Label status = new Label();
  private final Label summary = new Label();
  private final Button remove = new Button("Delete selected…", LibraryIcons.action("Delete"));
  private final Button scan = new Button("Scan again", LibraryIcons.refresh());
  private final Button cancel = new Button("Cancel cleanup", LibraryIcons.action("Close"));
  private final Button selectVisible = new Button("Select available", LibraryIcons.action("Add"));
  private final Button clearVisible = new Button("Clear selection", LibraryIcons.action("Close"));
  /**
   * Shared between the FX thread and the worker: the cancel button sets it, and the deletion polls
   * it through cancelled::get.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean();
  private final Path target;
  private final ApplicationSettings settings;
  private final Runnable changed;
  private final Consumer<Boolean> parentBusy;
  private final TargetCleanupService service = new TargetCleanupService();
  private final List<Row> rows = new ArrayList<>();
  /**
   * Null until a scan succeeds, and reset to null when each scan starts, so run shows the cancel
   * button only for deletions.
   */
  private TargetCleanupService.Plan plan;
  /**
   * True while a task runs; it blocks closing and disables the selection and delete actions.
   */
  private boolean busy;
  /**
   * Set after a deletion or any failed task; it locks checkboxes and deletion until the next scan
   * resets it.
   */
  private boolean completed;

  /**
   * Shows the dialog without blocking the caller.
   */
  static void show(Window owner, Path target, ApplicationSettings settings, Runnable changed, Consumer<Boolean> busy) {
    new TargetCleanupDialog(owner, target, settings, changed, busy).dialog.show();
  }

  TargetCleanupDialog(
      Window owner, Path target, ApplicationSettings settings, Runnable changed, Consumer<Boolean> parentBusy) {
    this.target = target;
    this.settings = settings;
    this.changed = changed;
    this.parentBusy = parentBusy;
    dialog.initOwner(owner);
    dialog.setTitle("Clean up old items");
    dialog.setResizable(true);
    // The owner must already have a scene, otherwise this line throws.
    dialog.getDialogPane().getStylesheets().setAll(owner.getScene().getStylesheets());
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setGraphic(LibraryIcons.action("Close"));
    // Consuming the event keeps the dialog open while a worker task is still touching the target.
    dialog.setOnCloseRequest(event -> {
      if (busy) {
        event.consume();
      }
    });

    Label explanation =
        new Label("Choose USB exports that no longer have a project anywhere in the project library. Nothing is "
            + "selected automatically. Recordings, standalone stereo WAVs and unrecognized files are kept.");
    explanation.setWrapText(true);
    explanation.setMinHeight(Region.USE_PREF_SIZE);
    explanation.setMaxWidth(Double.MAX_VALUE);
    // The wrap width follows the pane width minus 60, with a floor of 200: a 1050-wide pane gives
    // 990.
    explanation.prefWidthProperty().bind(Bindings.max(200, dialog.getDialogPane().widthProperty().subtract(60)));
    Label targetLabel = new Label(target.toString());
    Label libraryLabel = new Label(settings.projectLibrary().toString());
    targetLabel.setWrapText(true);
    libraryLabel.setWrapText(true);
    targetLabel.setTooltip(new Tooltip(target.toString()));
    libraryLabel.setTooltip(new Tooltip(settings.projectLibrary().toString()));
    VBox heading = DetailLayout.card("Compare",
        DetailLayout.row("Target", targetLabel),
        DetailLayout.row("Project library", libraryLabel),
        explanation,
        summary);

    filter.setPromptText("Find an old item…");
    filter.textProperty().addListener((obs, before, after) -> filter());
    scan.setOnAction(event -> scan());
    // Ticks only rows that pass the current filter and are selectable. Each tick fires the row
    // listener and so calls update.
    selectVisible.setOnAction(event -> {
      table.getItems().stream().filter(row -> row.item.selectable()).forEach(row -> row.selected.set(true));
      table.refresh();
    });
    // Unlike select, this clears every row, including rows hidden by the filter.
    clearVisible.setOnAction(event -> {
      rows.forEach(row -> row.selected.set(false));
      table.refresh();
    });
    HBox tools = new HBox(10, filter, selectVisible, clearVisible, scan);
    HBox.setHgrow(filter, Priority.ALWAYS);

    table.getStyleClass().add("song-table");
    table.setEditable(true);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    table.setPlaceholder(new Label("No old recognized exports found."));
    TableColumn<Row, Boolean> check = new TableColumn<>();
    check.setMaxWidth(42);
    check.setMinWidth(42);
    check.setSortable(false);
    check.setCellValueFactory(cell -> cell.getValue().selected);
    check.setCellFactory(column -> new CheckBoxTableCell<>() {
      @Override
      public void updateItem(Boolean value, boolean empty) {
        super.updateItem(value, empty);
        // The table row can be null while the cell is still being attached, so a missing row is
        // treated like an empty one.
        Row row = getTableRow() == null ? null : getTableRow().getItem();
        setDisable(empty || row == null || !row.item.selectable() || completed);
      }
    });
    table.getColumns().add(check);
    table.getColumns().add(column("Name", row -> row.item.name(), 180));
    table.getColumns().add(column("Type", row -> row.item.kind() == TargetCleanupService.Kind.SONG ? "Song" : "Playlist", 80));
    table.getColumns().add(column("Size", row -> size(row.item.bytes()), 90));
    table.getColumns().add(column("Target path", row -> row.item.relative().toString(), 220));
    // Precedence: a deletion result first, then the protection reason, then no referencing
    // playlists, then the list of playlists that use the item.
    table.getColumns().add(column("References / status", row -> !row.result.isEmpty() ? row.result
        : row.item.protection() != null ? row.item.protection()
        : row.item.playlists().isEmpty() ? "No local project"
        : "Used by: " + String.join(", ", row.item.playlists().stream().map(Path::toString).toList()), 330));

    remove.setOnAction(event -> remove());
    cancel.setOnAction(event -> {
      cancelled.set(true);
      status.setText("Stopping after the current item…");
      cancel.setDisable(true);
    });
    status.setWrapText(true);
    status.setMaxWidth(Double.MAX_VALUE);
    HBox actions = new HBox(10, status, cancel, remove);
    actions.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(status, Priority.ALWAYS);
    VBox content = new VBox(12, heading, tools, table, actions);
    VBox.setVgrow(table, Priority.ALWAYS);
    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().setPrefSize(1050, 650);
    scan();
  }

  /**
   * Uses decimal units with one decimal place: 1_500_000 gives "1.5 MB". Locale.ROOT keeps the
   * decimal point regardless of the user's locale.
   */
  private static String size(long bytes) {
    if (bytes < 1000) return bytes + " B";
    if (bytes < 1_000_000) return String.format(Locale.ROOT, "%.1f KB", bytes / 1000.0);
    if (bytes < 1_000_000_000) return String.format(Locale.ROOT, "%.1f MB", bytes / 1_000_000.0);
    return String.format(Locale.ROOT, "%.1f GB", bytes / 1_000_000_000.0);
  }

  private static TableColumn<Row, String> column(String title, Function<Row, String> value, double width) {
    TableColumn<Row, String> column = new TableColumn<>(title);
    column.setPrefWidth(width);
    // The text is computed once into a read-only wrapper and not bound to the row, so later
    // changes to a row only show after table.refresh().
    column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
    column.setCellFactory(ignored -> new TableCell<>() {
      @Override
      protected void updateItem(String text, boolean empty) {
        super.updateItem(text, empty);
        setText(empty ? null : text);
        setTooltip(empty || text == null ? null : new Tooltip(text));
      }
    });
    return column;
  }

  /**
   * Clears the old state before starting the worker, so a stale plan or selection cannot be acted
   * on while the scan runs.
   */
  private void scan() {
    completed = false;
    summary.setText("");
    rows.clear();
    table.getItems().clear();
    plan = null;
    status.setText("Comparing the complete project library with the target…");
    run(() -> service.scan(target, settings), found -> {
      plan = found;
      for (TargetCleanupService.Item item : found.items()) {
        Row row = new Row(item);
        // Each row's listener makes every toggle re-check the selection.
        row.selected.addListener((obs, before, after) -> update());
        rows.add(row);
      }
      // For example, 12 projects and 5 items with 3 selectable give "12 local projects · 5 old
      // items · 3 available for cleanup".
      summary.setText(found.projectCount() + " local projects · " + found.items().size()
          + " old items · " + found.items().stream().filter(TargetCleanupService.Item::selectable).count()
          + " available for cleanup");
      status.setText("Select items to delete. Songs may only be deleted together with all their referencing playlists.");
      filter();
    });
  }

  private void filter() {
    // Matching is a case-insensitive substring test on the name plus the relative path. An empty
    // query matches every row.
    String query = filter.getText().strip().toLowerCase(Locale.ROOT);
    table.getItems().setAll(rows.stream().filter(row ->
        (row.item.name() + " " + row.item.relative()).toLowerCase(Locale.ROOT).contains(query)).toList());
    update();
  }

  private Set<Path> selected() {
    // Built from all rows, not just visible ones, so ticked rows hidden by the filter are still
    // deleted.
    return rows.stream().filter(row -> row.selected.get()).map(row -> row.item.relative()).collect(Collectors.toSet());
  }

  private void update() {
    Set<Path> selected = selected();
    // A non-null answer from the service is a message explaining why the selection cannot be
    // deleted, such as a song whose playlists are not all selected.
    String problem = plan == null ? null : TargetCleanupService.selectionProblem(plan, selected);
    remove.setDisable(busy || completed || selected.isEmpty() || problem != null);
    selectVisible.setDisable(busy || completed);
    clearVisible.setDisable(busy || completed);
    // The status text is only rewritten when idle and not completed, so progress, failure and
    // result messages stay visible.
    if (!busy && !completed && problem != null) {
      status.setText(problem);
    } else if (!busy && !completed) {
      status.setText(selected.isEmpty()
          ? "No items selected. Referenced songs require their playlists to be selected too."
          : selected.size() + " selected for deletion.");
    }
  }

  private void remove() {
    Set<Path> selected = selected();
    // Checks the button state again, so the rules update applied also hold here.
    if (remove.isDisabled() || plan == null) return;
    if (!EditorDialogs.confirm(dialog.getDialogPane().getScene().getWindow(), "Delete old USB exports",
        "Permanently delete " + selected.size() + " selected item(s) from " + target
            + "? Local projects and source audio are kept.", "Delete selected items")) return;
    // The approved plan is captured so the deletion works on exactly the plan the user confirmed.
    TargetCleanupService.Plan approved = plan;
    cancelled.set(false);
    status.setText("Deleting selected USB exports…");
    run(() -> service.delete(approved, selected, settings, cancelled::get), outcomes -> {
      completed = true;
      Map<String, String> results = new HashMap<>();
      // Results are keyed by outcome name and looked up by the row's relative path string, so the
      // two must match for a row to show its result.
      for (int i = 0; i < outcomes.size(); i++) {
        ExportPlanService.Outcome outcome = outcomes.get(i);
        results.put(outcome.name(), outcome.successful() ? "Deleted" : outcome.action() + ": " + outcome.detail());
      }
      rows.forEach(row -> {
        // Unticking fires update, but completed is already true, so the result status below is not
        // replaced.
        row.selected.set(false);
        row.result = results.getOrDefault(row.item.relative().toString(),
            selected.contains(row.item.relative()) ? "Not processed" : "Not selected");
      });
      table.refresh();
      // For example, 3 selected with 2 successful outcomes gives "Deleted 2 of 3 selected items".
      status.setText("Deleted " + outcomes.stream().filter(ExportPlanService.Outcome::successful).count()
          + " of " + selected.size() + " selected items. Scan again to review remaining items.");
      // The target changed on disk, so its cached scan is dropped before the owner is notified.
      TargetScanCache.SHARED.invalidate(approved.target().root());
      changed.run();
    });
  }

  /**
   * Must be called on the FX thread. The success callback also runs there, after idle has unlocked
   * the controls.
   */
  private <T> void run(Callable<T> work, Consumer<T> success) {
    busy = true;
    parentBusy.accept(true);
    // Called after busy is set, so the delete and selection buttons are disabled for the whole
    // task.
    update();
    table.setDisable(true);
    filter.setDisable(true);
    scan.setDisable(true);
    // Visible only when a plan exists, which in practice means a deletion, since scan clears plan
    // first.
    cancel.setVisible(plan != null);
    cancel.setManaged(cancel.isVisible());
    cancel.setDisable(false);
    dialog.getDialogPane().lookupButton(ButtonType.CLOSE).setDisable(true);
    Task<T> task = new Task<>() {
      @Override
      protected T call() throws Exception {
        return work.call();
      }
    };
    task.setOnSucceeded(event -> {
      idle();
      success.accept(task.getValue());
      update();
    });
    task.setOnFailed(event -> {
      // Marks the dialog completed so nothing more can be deleted until a fresh scan.
      completed = true;
      idle();
      status.setText("Cleanup stopped: " + task.getException().getMessage() + " Scan again before retrying.");
      // If a plan existed, a deletion may have partly run, so the cache is dropped and the owner
      // notified just as after a success.
      if (plan != null) {
        TargetScanCache.SHARED.invalidate(plan.target().root());
        changed.run();
      }
      update();
    });
    // JavaFX runs the task's success and failure handlers back on the FX thread.
    Thread.ofVirtual().name("target-cleanup").start(task);
  }

  /**
   * Leaves the delete and selection buttons alone; the update call after each callback sets them.
   */
  private void idle() {
    busy = false;
    parentBusy.accept(false);
    table.setDisable(false);
    filter.setDisable(false);
    scan.setDisable(false);
    cancel.setVisible(false);
    cancel.setManaged(false);
    dialog.getDialogPane().lookupButton(ButtonType.CLOSE).setDisable(false);
  }

  /**
   * Pairs a service item with its checkbox state. The result text is empty until a deletion
   * reports on the row.
   */
  private static final class Row {
    final TargetCleanupService.Item item;
    final SimpleBooleanProperty selected = new SimpleBooleanProperty();
    String result = "";
    Row(TargetCleanupService.Item item) {
      this.item = item;
    }
  }
}
