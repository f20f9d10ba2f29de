/*
 * Shows a modal review of song property changes for the songs under one library node, then writes
 * the songs the user keeps checked. `show` loads the field schema and profile rules, builds the
 * dialog, starts a preview and blocks until the dialog closes. `preview` runs `service.compare` on
 * a virtual thread and turns each result into a `Row`. `applySelected` runs `service.apply` for
 * each checked row on a worker and posts per-row results back with `Platform.runLater`. The flags
 * `running`, `writing` and `applied` are shared between tasks, table cells and the close handler.
 * Every task must go through `start` and end with `finishTask` so `updateButtons` sees consistent
 * state.
 */
package com.js.usongmanage.setlist;

import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Window;

/// Reviews and applies batch song property updates for the songs
/// under a library node.
public final class BatchSongPropertiesDialog {

    /// Review state for one song's complete property update.
    static final class Row {

        /// Current values and proposed correction.
        final BatchSongProperties.Preview preview;

        /// Execution outcome displayed after Update.
        final SimpleStringProperty result = new SimpleStringProperty();

        /// Indicates whether every available change is applied
        /// together.
        boolean selected;

        /// Captures one song's generated changes.
        Row(BatchSongProperties.Preview preview) {
            // A row starts checked exactly when it has changes, so rows without changes can never
            // be selected (their cell shows no checkbox). The result text reads "Update available"
            // when there are changes, "No changes" when there are neither changes nor notes, and
            // "No update" when only notes exist.
            this.preview = preview;
            this.selected = !preview.changes().isEmpty();
            result.set(selected ? "Update available"
                : preview.notes().isEmpty() ? "No changes" : "No update");
        }
    }

    /// Song metadata update work.
    final BatchSongProperties service;

    /// Library node whose songs are reviewed.
    final LibraryNode scope;

    /// Modal update review.
    private final Dialog<ButtonType> dialog;

    /// Songs and proposed metadata changes.
    final TableView<Row> table = new TableView<>();

    /// Details of the selected song's changes.
    private final VBox detail = new VBox(6);

    /// Result and blocking-error summary.
    private final Label status = new Label();

    /// Opens the batch property profile editor.
    private final Button profileButton = new Button(
        "Edit Profile…", LibraryIcons.action("Edit"));

    /// Recalculates proposed changes.
    private final Button previewButton = new Button(
        "Refresh Preview", LibraryIcons.refresh());

    /// Check or uncheck every song with changes.
    private final Button checkAll = new Button("Check All");
    private final Button uncheckAll = new Button("Uncheck All");

    /// Progress of the running background task.
    private final ProgressBar progress = new ProgressBar();

    /// Applies the reviewed property update.
    private final Button update;

    /// Closes the dialog.
    private final Button close;

    /// Song-property field schema.
    List<SetlistLibrary.Field> fields;

    /// Profile rules keyed by field id.
    Map<String, BatchSongProperties.Rule> rules;

    /// Current preview or update task.
    private Task<?> running;

    /// Indicates that an update is writing; closing is blocked
    /// meanwhile.
    private boolean writing;

    /// Indicates that the current preview has already been applied.
    private boolean applied;

    /// Indicates that at least one song was updated.
    private boolean changed;

    /// Update errors keyed by row identity.
    final Map<Row, String> errors = new IdentityHashMap<>();

    /// Shows the dialog and returns whether any song was updated.
    public static boolean show(Window owner, ApplicationSettings settings,
                               LibraryNode scope) {
        // Fields are loaded before rules because `rules(fields)` needs the schema, and the
        // constructor receives both as its starting profile.
        BatchSongProperties service = new BatchSongProperties(settings);
        try {
            List<SetlistLibrary.Field> fields = service.fields();
            BatchSongPropertiesDialog popup =
                new BatchSongPropertiesDialog(
                    owner, service, scope, fields, service.rules(fields));
            // Preview starts before `showAndWait` so its background work fills the table while the
            // modal dialog is open. `preview` only launches a task and returns at once.
            popup.preview();
            popup.dialog.showAndWait();
            // Any task still running after the dialog closes is cancelled with interruption.
            // Closing is vetoed while writing, so normally only a preview can remain here.
            if (popup.running != null) popup.running.cancel(true);
            return popup.changed;
        } catch (Exception ex) {
            // A failure while loading fields or rules, or while building the dialog, is reported
            // and counts as no song updated.
            SongPropertiesDialog.error(owner, ex);
            return false;
        }
    }

    /// Builds the batch update dialog.
    private BatchSongPropertiesDialog(
        Window owner, BatchSongProperties service, LibraryNode scope,
        List<SetlistLibrary.Field> fields,
        Map<String, BatchSongProperties.Rule> rules) {
        this.service = service;
        this.scope = scope;
        this.fields = fields;
        this.rules = rules;

        dialog = SongPropertiesDialog.dialog(owner, "Batch Update Song Properties");
        ButtonType updateType = new ButtonType(
            "Update", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(
            updateType, ButtonType.CLOSE);
        // `lookupButton` returns the node the dialog pane created for the button type, which is
        // cast so it can be restyled and enabled or disabled directly.
        update = (Button) dialog.getDialogPane().lookupButton(updateType);
        update.setGraphic(LibraryIcons.action("Save"));
        // The button is not the default, so pressing Enter in the dialog cannot start a write.
        update.setDefaultButton(false);
        // The filter consumes the action before the dialog sees it, so the dialog does not close
        // with an OK result. `applySelected` runs instead and the dialog stays open to show
        // per-song results.
        update.addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            applySelected();
        });
        close = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        close.setGraphic(LibraryIcons.action("Close"));
        // Window close or Escape is refused while an update writes. Together with
        // `close.setDisable(writing)`, this keeps the dialog open until writing finishes.
        dialog.setOnCloseRequest(event -> {
            if (writing) event.consume();
        });

        profileButton.setOnAction(event -> {
            // A new preview runs only when the profile editor actually saved new rules.
            if (editProfile()) preview();
        });
        previewButton.setOnAction(event -> preview());
        progress.setMaxWidth(Double.MAX_VALUE);
        // Visibility follows `managed`, so toggling `setManaged` in `start` and `finishTask` both
        // hides the bar and removes its layout space.
        progress.visibleProperty().bind(progress.managedProperty());
        progress.setManaged(false);
        progress.setAccessibleText("Song property update progress");
        status.setWrapText(true);
        status.setId("batch-property-status");

        configureTable();
        checkAll.setOnAction(event -> selectAll(true));
        uncheckAll.setOnAction(event -> selectAll(false));
        // The library root is shown as "Project Library"; any other scope is shown relative to the
        // root. For example, root /lib and scope /lib/Rock/Live give "Rock/Live".
        String scopePath = scope.path().equals(service.libraryRoot())
            ? "Project Library"
            : service.libraryRoot().relativize(scope.path()).toString();
        HBox location = DetailLayout.row("Location", wrapped(scopePath));
        FlowPane toolbar = new FlowPane(8, 6,
            profileButton, previewButton, checkAll, uncheckAll);
        VBox review = DetailLayout.card("Songs", toolbar, table);
        review.setMinWidth(345);
        review.setMinHeight(220);
        VBox.setVgrow(table, Priority.ALWAYS);

        ScrollPane detailScroll = new ScrollPane(detail);
        detailScroll.setFitToWidth(true);
        detail.setPadding(new Insets(8));
        VBox.setVgrow(detailScroll, Priority.ALWAYS);
        VBox selectedSong = DetailLayout
            .card("Selected Song", detailScroll);
        selectedSong.setMinWidth(210);
        SplitPane split = new SplitPane(review, selectedSong);
        split.setId("batch-property-review");
        // The song table gets 74% of the split. The detail pane is not resized with the window, so
        // extra width goes to the table.
        split.setDividerPositions(0.74);
        SplitPane.setResizableWithParent(selectedSong, false);
        VBox.setVgrow(split, Priority.ALWAYS);

        Label heading = new Label("Batch Update Song Properties");
        heading.getStyleClass().add("library-title");
        VBox content = new VBox(8,
            heading, location, status, progress, split);
        content.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(content);
        // The size is based on the first screen that overlaps the owner window, falling back to
        // the primary screen. Visual bounds exclude areas such as task bars.
        Rectangle2D screen = Screen.getScreensForRectangle(
                owner.getX(), owner.getY(),
                owner.getWidth(), owner.getHeight())
            .stream().findFirst().orElse(Screen.getPrimary())
            .getVisualBounds();
        // The preferred size is capped at 1340×880 and keeps a margin. For example, 1280×720
        // visual bounds give 1248×672.
        dialog.getDialogPane().setPrefSize(
            Math.min(1340, screen.getWidth() - 32),
            Math.min(880, screen.getHeight() - 48));
        dialog.getDialogPane().setMinWidth(600);
        // These calls set the placeholder detail text and the initial disabled states before any
        // preview result arrives.
        showDetails(null);
        updateButtons();
    }

    /// Configures one checkbox per complete song property update
    /// plus preview and result status.
    private void configureTable() {
        table.setId("batch-property-songs");
        table.getStyleClass().add("song-table");
        table.setPlaceholder(new Label("No songs to review."));
        table.setMinHeight(112);
        table.setColumnResizePolicy(
            TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // This column's value is the `Row` itself, so the checkbox cell can write `selected`
        // straight into the row.
        TableColumn<Row, Row> include = new TableColumn<>("Update");
        include.setMinWidth(76);
        include.setMaxWidth(84);
        include.setSortable(false);
        include.setCellValueFactory(cell ->
            new ReadOnlyObjectWrapper<>(cell.getValue()));
        include.setCellFactory(column -> new TableCell<>() {
            private final CheckBox check = new CheckBox();

            {
                setAlignment(Pos.CENTER);
                // The null check covers reused empty cells. `updateButtons` runs after each toggle
                // so Update and Check All reflect the new selection.
                check.setOnAction(event -> {
                    if (getItem() == null) return;
                    getItem().selected = check.isSelected();
                    updateButtons();
                });
            }

            @Override
            protected void updateItem(Row row, boolean empty) {
                super.updateItem(row, empty);
                // No checkbox is shown for empty cells or rows without changes, so such rows can
                // never become selected.
                if (empty || row == null || row.preview.changes().isEmpty()) {
                    setGraphic(null);
                    return;
                }
                check.setSelected(row.selected);
                // Checkboxes lock after an apply and while any task runs. `start` and `selectAll`
                // call `table.refresh`, and the update success handler does too, so cells
                // recompute this state.
                check.setDisable(applied || running != null);
                check.setAccessibleText(
                    "Update all properties for " + row.preview.name());
                setGraphic(check);
            }
        });

        TableColumn<Row, String> name = textColumn(
            "Song", 260, row -> row.preview.name());
        name.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // The path comes from the table row because this cell's value is only the song
                // name.
                Row row = getTableRow() == null
                    ? null : getTableRow().getItem();
                setTooltip(empty || row == null ? null
                    : new Tooltip(row.preview.path().toString()));
            }
        });
        TableColumn<Row, String> result = new TableColumn<>("Result");
        result.setPrefWidth(148);
        // The cell is bound to the row's own property, so `runLater` calls from the update task
        // change the visible text without a refresh.
        result.setCellValueFactory(cell -> cell.getValue().result);
        result.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : item);
                // Reused cells may carry a previous row's style, so both classes are removed
                // first. The matched strings are exactly the results set by `applySelected`.
                getStyleClass().removeAll(
                    "library-error", "batch-property-updated");
                if (!empty && "Failed".equals(item)) {
                    getStyleClass().add("library-error");
                }
                if (!empty && "✓ Updated".equals(item)) {
                    getStyleClass().add("batch-property-updated");
                }
            }
        });
        // Rows without changes show their notes joined by " · ". Rows with changes show each
        // change description joined by "   |   ".
        TableColumn<Row, String> changes = textColumn("Changes", 350,
            row -> row.preview.changes().isEmpty()
                ? String.join(" · ", row.preview.notes())
                : String.join("   |   ",
                    row.preview.changes().stream().map(
                        BatchSongProperties.Change::description).toList()));
        changes.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Blank text becomes null so no empty tooltip appears. The tooltip repeats the
                // full text, which may be cut off in a narrow column.
                setText(empty || item == null || item.isBlank()
                    ? null : item);
                setTooltip(getText() == null
                    ? null : new Tooltip(getText()));
            }
        });
        table.getColumns().setAll(List.of(include, name, result, changes));
        // Every selection change rebuilds the detail pane; clearing the selection passes null and
        // shows the placeholder.
        table.getSelectionModel().selectedItemProperty()
            .addListener((obs, before, row) -> showDetails(row));
    }

    /// Creates one read-only presentation column.
    private static TableColumn<Row, String> textColumn(
        String title, int width, Function<Row, String> value) {
        TableColumn<Row, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The text is computed once into a fresh property, so these columns do not follow later
        // row changes. Only the Result column is live.
        column.setCellValueFactory(cell ->
            new SimpleStringProperty(value.apply(cell.getValue())));
        return column;
    }

    /// Lists the selected song's current and proposed values, its
    /// notes and any update error.
    final void showDetails(Row row) {
        // The pane is rebuilt from scratch. It is called on selection change and again when an
        // update error arrives for the selected row.
        detail.getChildren().clear();
        if (row == null) {
            detail.getChildren().add(wrapped(
                "Select a song to review its property changes."));
            return;
        }
        Label name = wrapped(row.preview.name());
        name.getStyleClass().add("library-section");
        detail.getChildren().add(name);
        if (!row.preview.changes().isEmpty()) {
            GridPane values = new GridPane();
            values.setHgap(16);
            values.setVgap(8);
            // Three columns (property, current, proposed) split the width 34/33/33 percent, which
            // totals 100.
            for (int width : new int[] {34, 33, 33}) {
                ColumnConstraints column = new ColumnConstraints();
                column.setPercentWidth(width);
                values.getColumnConstraints().add(column);
            }
            values.addRow(0,
                DetailLayout.key("Property"),
                DetailLayout.key("Current"),
                DetailLayout.key("Proposed"));
            // Grid row 0 holds the headers, so change rows start at index 1.
            int index = 1;
            for (BatchSongProperties.Change change : row.preview.changes()) {
                values.addRow(index++,
                    DetailLayout.key(change.name()),
                    wrapped(change.display(change.before())),
                    wrapped(change.display(change.after())));
            }
            detail.getChildren().add(values);
        } else if (row.preview.notes().isEmpty()) {
            detail.getChildren().add(wrapped("No property changes."));
        }
        row.preview.notes().forEach(note ->
            detail.getChildren().add(wrapped(note)));
        // Errors are keyed by row identity and are inserted first, so a failure appears above the
        // song name.
        String error = errors.get(row);
        if (error != null) {
            Label label = wrapped(error);
            label.getStyleClass().add("library-error");
            detail.getChildren().addFirst(label);
        }
    }

    /// Edits and saves the batch property rules; returns whether they
    /// were saved.
    private boolean editProfile() {
        // The editor is owned by the batch dialog's own window so it stays modal over it.
        Window owner = dialog.getDialogPane().getScene().getWindow();
        Dialog<ButtonType> editor = SongPropertiesDialog.dialog(
            owner, "Edit Batch Property Profile");
        VBox rulesEditor = new VBox(8);
        Label hint = wrapped(
            "Choose a source for each property. For MIDI, enter one complete "
            + "track name per line. Any listed name matches, regardless of "
            + "capitalization.");
        Label fieldsHint = wrapped(
            "For title rules, the last non-empty parentheses are used. Checkboxes "
            + "accept On/Off or Yes/No from titles. A readable MIDI with no "
            + "matching track turns a MIDI checkbox off.");
        ArrayList<RuleEditor> rows = new ArrayList<>();
        try {
            // Fields are reloaded, so properties created since the dialog opened appear. Each one
            // is paired with its current rule found by field id.
            List<SetlistLibrary.Field> currentFields = service.fields();
            for (SetlistLibrary.Field field : currentFields) {
                BatchSongProperties.Rule rule =
                    BatchSongProperties.ruleFor(rules, field.id());
                ComboBox<BatchSongProperties.Source> source =
                    new ComboBox<>(FXCollections.observableArrayList(
                        BatchSongProperties.Source.values()));
                source.setValue(rule.source());
                source.setAccessibleText(field.name() + " source");
                TextArea tracks = new TextArea(String.join("\n", rule.tracks()));
                tracks.setPrefRowCount(3);
                tracks.setPromptText("One track name per line");
                tracks.setAccessibleText(field.name() + " MIDI track names");
                // The track-name box is shown only for the MIDI source. `managed` follows
                // visibility, so hidden boxes take no space.
                tracks.visibleProperty().bind(source.valueProperty()
                    .isEqualTo(BatchSongProperties.Source.MIDI));
                tracks.managedProperty().bind(tracks.visibleProperty());
                rows.add(new RuleEditor(field, source, tracks));
                rulesEditor.getChildren().add(DetailLayout.card(
                    field.name() + " · " + field.type(), source, tracks));
            }
            // With no fields there is nothing to configure, and the hint points to where
            // properties are created.
            if (rows.isEmpty()) {
                rulesEditor.getChildren().add(wrapped(
                    "Create reusable properties in Song Properties first."));
            }
            ScrollPane scroll = new ScrollPane(rulesEditor);
            scroll.setFitToWidth(true);
            scroll.setPrefViewportHeight(330);
            VBox content = new VBox(10,
                DetailLayout.pageHeader("Edit Batch Property Profile"),
                hint, fieldsHint, scroll);
            content.setPadding(new Insets(8));
            editor.getDialogPane().setContent(content);
            editor.getDialogPane().setPrefWidth(615);
            // The callback builds rules in field order and throws an `IOException` naming the
            // first MIDI rule without track names. Fields and rules are reassigned only after
            // `saveRules` returns, so a failed save leaves the in-memory profile as it was.
            SongPropertiesDialog.saveWith(editor, () -> {
                LinkedHashMap<String, BatchSongProperties.Rule> updated =
                    new LinkedHashMap<>();
                for (RuleEditor row : rows) {
                    BatchSongProperties.Rule rule = BatchSongProperties.rule(
                        row.source().getValue(), row.tracks().getText());
                    if (rule.source() == BatchSongProperties.Source.MIDI
                        && rule.tracks().isEmpty()) {
                        throw new IOException(
                            "Enter at least one MIDI track name for "
                            + row.field().name() + ".");
                    }
                    // Unchanged sources are left out, so an empty map means the profile has no
                    // rules and `preview` will not start a task.
                    if (rule.source() != BatchSongProperties.Source.UNCHANGED) {
                        updated.put(row.field().id(), rule);
                    }
                }
                service.saveRules(updated);
                fields = currentFields;
                // `Map.copyOf` stores an unmodifiable snapshot, which the background tasks read
                // without it changing under them.
                rules = Map.copyOf(updated);
            });
            // Returns true only for an OK result; a dialog closed without a result counts as
            // Cancel.
            return editor.showAndWait().orElse(ButtonType.CANCEL)
                == ButtonType.OK;
        } catch (Exception ex) {
            // A failure to load the fields is reported and treated as nothing saved.
            SongPropertiesDialog.error(owner, ex);
            return false;
        }
    }

    /// Calculates the proposed changes in the background without
    /// writing any song.
    private void preview() {
        // A second preview is ignored while any task runs; the button is also disabled then.
        if (running != null) return;
        // The old rows, errors and applied flag are reset, so a new preview can be applied even
        // after an earlier update.
        table.getItems().clear();
        errors.clear();
        applied = false;
        // Without rules no task starts. The message depends on whether any fields exist at all.
        if (rules.isEmpty()) {
            status.setText(fields.isEmpty()
                ? "Create reusable song properties before setting up this profile."
                : "This profile has no rules. Use Edit Profile to choose which "
                    + "properties to update.");
            updateButtons();
            return;
        }
        status.setText("Checking song titles, MIDI and existing properties…");
        Task<List<BatchSongProperties.Preview>> task =
            new Task<>() {
                @Override
                protected List<BatchSongProperties.Preview> call() throws Exception {
                    // This runs on the worker thread. It reads `fields` and `rules` safely only
                    // because the profile button stays disabled while a task runs.
                    return service.compare(scope, fields, rules);
                }
            };
        // This handler runs on the FX thread. `finishTask` goes first so `running` is null before
        // the cells build their checkboxes and before `updateButtons`.
        task.setOnSucceeded(event -> {
            finishTask();
            table.getItems().setAll(task.getValue().stream()
                .map(Row::new).toList());
            // Because `selected` starts true exactly for rows with changes, this count is the
            // number of songs with changes. For example, 40 rows with 7 changed gives "40 songs
            // checked · 7 with changes".
            long pending = table.getItems().stream()
                .filter(row -> row.selected).count();
            status.setText(table.getItems().size() + " songs checked · "
                + pending + " with changes. Clear a song’s checkbox "
                + "to skip all its changes.");
            // The first row with changes is selected so the detail pane opens on something to
            // review.
            table.getItems().stream().filter(row -> row.selected)
                .findFirst().ifPresent(table.getSelectionModel()::select);
            updateButtons();
        });
        task.setOnFailed(event -> {
            finishTask();
            // After a failed preview the table stays empty, so Update remains disabled.
            status.setText("Could not build the preview · "
                + BatchSongProperties.message(task.getException()));
        });
        start(task, false);
    }

    /// Updates the checked songs in the background and marks the
    /// unchecked ones with changes as skipped.
    private void applySelected() {
        // The filter sees the action event directly, so the enabled check is repeated before any
        // write begins.
        if (update.isDisabled()) return;
        // The checked rows are captured on the FX thread as an unmodifiable list that the worker
        // iterates.
        List<Row> selected = table.getItems().stream()
            .filter(row -> row.selected).toList();
        // Unchecked rows that had changes are marked Skipped before writing begins; rows without
        // changes keep their preview text.
        table.getItems().stream()
            .filter(row -> !row.selected && !row.preview.changes().isEmpty())
            .forEach(row -> row.result.set("Skipped"));
        status.setText("Updating " + selected.size() + " songs…");
        Task<Integer> task = new Task<>() {
            @Override
            protected Integer call() {
                int updated = 0;
                int processed = 0;
                // Each song is applied on its own, so one failure records "Failed" for that song
                // and the loop continues with the rest.
                for (Row row : selected) {
                    String result;
                    try {
                        service.apply(row.preview, fields, rules);
                        updated++;
                        result = "✓ Updated";
                    } catch (Exception ex) {
                        result = "Failed";
                        String problem = BatchSongProperties.message(ex);
                        // The error map and detail pane are touched only on the FX thread. The
                        // message is computed on the worker and captured in the lambda.
                        Platform.runLater(() -> {
                            errors.put(row, problem);
                            if (table.getSelectionModel().getSelectedItem()
                                == row) showDetails(row);
                        });
                    }
                    // The result is copied into an effectively final local so the lambda can
                    // capture it.
                    String outcome = result;
                    Platform.runLater(() -> row.result.set(outcome));
                    processed++;
                    // Progress is processed over total; for example, after 3 of 12 songs the bar
                    // shows 0.25.
                    updateProgress(processed, selected.size());
                }
                // Only successes are counted. The success handler derives failures as the
                // selection size minus this count, e.g. 12 selected and 10 updated gives 2 failed.
                return updated;
            }
        };
        task.setOnSucceeded(event -> {
            // `applied` is set before `finishTask` so `updateButtons` keeps Update and the check
            // buttons disabled until a new preview runs.
            applied = true;
            finishTask();
            int updated = task.getValue();
            // `changed` accumulates across updates in the same dialog and becomes the return value
            // of `show`.
            changed |= updated > 0;
            int failed = selected.size() - updated;
            status.setText(failed == 0
                ? "Update complete · " + updated + " songs updated."
                : "Update finished with issues · " + updated
                    + " updated · " + failed + " failed.");
            // A refresh makes the checkbox cells re-read `applied` and lock.
            table.refresh();
            updateButtons();
        });
        task.setOnFailed(event -> {
            // Songs may already have been written before the task stopped, so this preview is also
            // marked applied and cannot be run again.
            applied = true;
            finishTask();
            status.setText("Update stopped · "
                + BatchSongProperties.message(task.getException()));
        });
        start(task, true);
    }

    /// Binds progress and prevents dismissal while writing.
    private void start(Task<?> task, boolean write) {
        // These are the shared flags read by `updateButtons`, the close handler and the checkbox
        // cells. They are set before the refresh so the cells lock at once.
        running = task;
        writing = write;
        // The bar follows the task's own progress until `finishTask` unbinds it.
        progress.progressProperty().bind(task.progressProperty());
        progress.setManaged(true);
        table.refresh();
        updateButtons();
        // The task runs on a named virtual thread. Its success and failure handlers run back on
        // the FX thread.
        Thread.ofVirtual().name("usongmanage-batch-song-properties").start(task);
    }

    /// Returns controls to their non-working state.
    private void finishTask() {
        // Clearing `running` re-enables preview and profile actions. Clearing `writing` lets the
        // dialog close again.
        running = null;
        writing = false;
        progress.progressProperty().unbind();
        progress.setManaged(false);
        updateButtons();
    }

    /// Checks or unchecks every song that has changes.
    private void selectAll(boolean selected) {
        // Bulk toggling is ignored while busy or after an apply, matching the locked checkboxes.
        if (running != null || applied) return;
        // Only rows with changes are toggled, so rows without changes stay unselected.
        table.getItems().stream()
            .filter(row -> !row.preview.changes().isEmpty())
            .forEach(row -> row.selected = selected);
        table.refresh();
        updateButtons();
    }

    /// Enables only actions that match capability and progress.
    private void updateButtons() {
        boolean busy = running != null;
        // Editing the profile needs at least one field; previewing needs at least one rule.
        profileButton.setDisable(busy || fields.isEmpty());
        previewButton.setDisable(busy || rules.isEmpty());
        boolean anySelected = table.getItems().stream()
            .anyMatch(row -> row.selected);
        // Only rows with changes count as unchecked, so Check All disables once all of them are
        // checked.
        boolean anyUnselected = table.getItems().stream()
            .anyMatch(row -> !row.selected && !row.preview.changes().isEmpty());
        checkAll.setDisable(busy || applied || !anyUnselected);
        uncheckAll.setDisable(busy || applied || !anySelected);
        // Update needs no running task, an unapplied preview and at least one checked row.
        update.setDisable(busy || applied || !anySelected);
        // Close is disabled exactly while writing, matching the close-request veto.
        close.setDisable(writing);
    }

    /// Prevents long file names or notes from changing width.
    private static Label wrapped(String text) {
        // A zero minimum width lets the label shrink and wrap instead of widening its container.
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMinWidth(0);
        return label;
    }

    /// Editor controls for one field's rule.
    private record RuleEditor(
        SetlistLibrary.Field field,
        ComboBox<BatchSongProperties.Source> source,
        TextArea tracks) {
    }
}
