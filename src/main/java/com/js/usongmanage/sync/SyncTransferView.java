/*
 * Shows the per-item results of a library sync as a filterable, sortable table with a progress bar
 * and a running summary. A caller calls begin with the plan, then reports each item through
 * outcome and overall progress through progress, may call cancelling, and ends with finish or
 * fail. Rows are kept by path in byPath, and counts holds how many rows are in each State; both
 * feed the summary and the final verdict. The table shows rows through a filter and then a sort,
 * and auto-scroll follows the latest in-progress row until the user scrolls or navigates.
 */
package com.js.usongmanage.sync;

import com.js.usongmanage.editor.DetailLayout;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.css.PseudoClass;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

final class SyncTransferView extends VBox {
    private static final PseudoClass COPIED = PseudoClass.getPseudoClass("copied");
    private static final PseudoClass FAILED = PseudoClass.getPseudoClass("failed");
    private static final PseudoClass COPYING = PseudoClass.getPseudoClass("copying");
    /**
     * Keeps plan order, so rows first appear in the order begin received them; outcome looks rows
     * up here by path.
     */
    private final Map<String,Row> byPath = new LinkedHashMap<>();
    /**
     * Number of rows per State; a missing key means zero, hence getOrDefault. A count decremented
     * to 0 stays as a 0 entry rather than being removed.
     */
    private final EnumMap<State,Integer> counts = new EnumMap<>(State.class);
    /**
     * The custom skin exposes reveal, which followTransfer needs to position the VirtualFlow
     * directly.
     */
    private final TableView<Row> table = new TableView<>() {
        @Override
        protected TableViewSkin<Row> createDefaultSkin() {
            return new TransferTableSkin(this);
        }
    };
    private final Label heading = new Label();
    private final Label summary = new Label();
    private final Label activity = new Label();
    private final ProgressBar progress = new ProgressBar();
    private final TextField search = new TextField();
    private final ComboBox<String> filter = new ComboBox<>();
    private final Label detail = new Label();
    private final CheckBox autoScroll = new CheckBox("Auto-scroll");
    /**
     * The extractor fires list updates when a row's state or details change, so the filter and
     * sort are re-evaluated as results arrive.
     */
    private final ObservableList<Row> rows = FXCollections.observableArrayList(row -> new Observable[]{row.state, row.details});
    private final FilteredList<Row> visible = new FilteredList<>(rows);
    /**
     * Supplied by the caller rather than taken from the plan size; it is the denominator of the
     * summary and the target for a successful finish.
     */
    private int planned;
    private boolean completedSuccessfully;
    private boolean cancelling;
    private Row latestTransfer;
    /**
     * Collapses bursts of follow requests into a single pending runLater.
     */
    private boolean followScheduled;

    SyncTransferView() {
        super(5);
        setId("sync-transfer-view");
        getStyleClass().addAll("detail-card", "sync-transfer-card");

        heading.getStyleClass().add("library-section");
        summary.setId("sync-transfer-summary");
        summary.getStyleClass().add("settings-hint");

        activity.getStyleClass().add("settings-hint");
        activity.setMinWidth(0);
        Tooltip activityTip = new Tooltip();
        activityTip.textProperty().bind(activity.textProperty());
        activity.setTooltip(activityTip);
        progress.getStyleClass().add("sync-transfer-progress");
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.setAccessibleText("Library Sync progress");

        table.setId("sync-transfer-table");
        table.getStyleClass().add("song-table");
        table.setMinHeight(100);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        Label empty = new Label();
        // Tells apart a plan with no rows from a search or filter that hides every row.
        empty.textProperty().bind(Bindings.when(Bindings.isEmpty(rows))
                .then("No items needed transferring.")
                .otherwise("No items match."));
        table.setPlaceholder(empty);
        SortedList<Row> sorted = new SortedList<>(visible);
        // Binding to the table's comparator lets header clicks sort the view without reordering
        // rows or byPath.
        sorted.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sorted);
        // Item and Direction are fixed per row and get a fresh wrapper; Result and Details return
        // the row's own wrapper, so their cells update live.
        TableColumn<Row,String> direction = column("Direction", 145, row -> new ReadOnlyStringWrapper(row.entry.direction()));
        TableColumn<Row,String> details = column("Details", 320, row -> row.details);
        MenuButton columnMenu = new MenuButton("Columns");
        columnMenu.setId("sync-result-columns");
        // Only Direction and Details are offered in the Columns menu; Item and Result are always
        // shown.
        DetailLayout.addColumnOption(columnMenu, direction, DetailLayout.columnVisibility(
                SyncTransferView.class, "sync-result-column-direction"));
        DetailLayout.addColumnOption(columnMenu, details, DetailLayout.columnVisibility(
                SyncTransferView.class, "sync-result-column-details"));
        table.getColumns().setAll(List.of(
                column("Item", 230, row -> new ReadOnlyStringWrapper(row.entry.name())),
                direction,
                column("Result", 118, row -> row.state), details));
        VBox.setVgrow(table, Priority.ALWAYS);
        table.getSelectionModel().selectedItemProperty().addListener((observable, before, after) -> {
            // A bound property cannot be set, so the old binding is dropped before setting or
            // rebinding. With details "Disk full" the text reads "path · Disk full"; with empty
            // details it is just the path.
            detail.textProperty().unbind();
            if (after == null) {
                detail.setText("");
            } else {
                detail.textProperty().bind(Bindings.when(after.details.isEmpty())
                        .then(after.entry.path())
                        .otherwise(after.entry.path() + " · ").concat(after.details));
            }
        });
        detail.setId("sync-transfer-row-detail");
        detail.setWrapText(true);
        detail.setMinHeight(Region.USE_PREF_SIZE);
        detail.getStyleClass().add("settings-hint");
        // The detail line disappears and gives up its layout space while nothing is selected or
        // the text is empty.
        detail.visibleProperty().bind(detail.textProperty().isNotEmpty());
        detail.managedProperty().bind(detail.visibleProperty());

        search.setPromptText("Find an item…");
        search.textProperty().addListener((observable, before, after) -> updateFilter());
        filter.setId("sync-transfer-filter");
        filter.getItems().setAll("All results", State.WAITING.label, State.COPYING.label,
                State.COPIED.label, State.SKIPPED.label, State.FAILED.label, State.DELETED.label,
                State.CANCELLED.label);
        filter.getSelectionModel().selectFirst();
        filter.valueProperty().addListener((observable, before, after) -> updateFilter());
        autoScroll.setId("sync-transfer-auto-scroll");
        autoScroll.setSelected(true);
        autoScroll.selectedProperty().addListener((observable, before, after) -> {
            if (after) followTransfer();
        });
        // Wheel scrolling, pressing inside the vertical scroll bar and keyboard navigation all
        // turn auto-scroll off, so following never fights the user.
        table.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.getDeltaY() != 0) autoScroll.setSelected(false);
        });
        table.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // Walks up from the pressed node to the table, checking for a vertical ScrollBar; a
            // horizontal bar does not count.
            Node node = event.getTarget() instanceof Node start ? start : null;
            while (node != null && node != table) {
                if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL) {
                    autoScroll.setSelected(false);
                    break;
                }
                node = node.getParent();
            }
        });
        table.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            switch (event.getCode()) {
                case UP, DOWN, PAGE_UP, PAGE_DOWN, HOME, END -> autoScroll.setSelected(false);
                default -> {
                }
            }
        });
        FlowPane controls = new FlowPane(8, 4, search, autoScroll, filter, columnMenu);
        controls.setAlignment(Pos.CENTER_LEFT);

        HBox progressHeader = new HBox(12, heading, summary);
        progressHeader.setAlignment(Pos.CENTER_LEFT);
        progressHeader.getStyleClass().add("sync-transfer-heading");
        getChildren().addAll(progressHeader, progress, activity, controls, table, detail);
        // The view takes no space while hidden, and it stays hidden until begin.
        managedProperty().bind(visibleProperty());
        setVisible(false);
    }

    /**
     * Builds a text column whose cells show a tooltip with the full text, which helps when a cell
     * is truncated; blank text gets none.
     */
    private TableColumn<Row,String> column(String title, int width, Function<Row,ReadOnlyStringWrapper> value) {
        TableColumn<Row,String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> value.apply(cell.getValue()));
        column.setCellFactory(ignored -> new TableCell<>() {
            @Override protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                setText(empty ? null : text);
                setTooltip(!empty && text != null && !text.isBlank() ? new Tooltip(text) : null);
                // Only the Result column gets state pseudo-classes, matched by label text. Each is
                // reset on every update because cells are reused across rows.
                if (title.equals("Result")) {
                    pseudoClassStateChanged(COPIED, !empty && State.COPIED.label.equals(text));
                    pseudoClassStateChanged(FAILED, !empty && State.FAILED.label.equals(text));
                    pseudoClassStateChanged(COPYING, !empty && State.COPYING.label.equals(text));
                }
            }
        });
        return column;
    }

    /**
     * Resets all state for a new run. Rows start as WAITING or, when the entry has a skipped
     * reason, SKIPPED. With three entries, one pre-skipped, and planned 3, the summary reads "1 /
     * 3 processed · 0 copied · 0 failed · 1 skipped".
     */
    void begin(List<Entry> plan, int planned) {
        this.planned = planned;
        cancelling = false;
        latestTransfer = null;
        byPath.clear();
        counts.clear();
        for (Entry entry : plan) {
            Row row = new Row(entry);
            byPath.put(entry.path(), row);
            counts.merge(row.outcome, 1, Integer::sum);
        }
        rows.setAll(byPath.values());
        // If the search text or the filter choice changes here, its listener recomputes the
        // predicate.
        search.clear();
        filter.getSelectionModel().selectFirst();
        heading.setText("Sync in progress");
        activity.setText(planned == 0 ? "Saving comparison…" : "Preparing transfers…");
        progress.setProgress(0);
        updateSummary();
        setVisible(true);
        // Starts at the top of the list.
        if (autoScroll.isSelected() && !rows.isEmpty()) table.scrollTo(0);
    }

    /**
     * Paths not in the plan are ignored. One count moves from the row's old state to the new one,
     * so counts always matches the rows.
     */
    void outcome(String path, State state, String explanation) {
        Row row = byPath.get(path);
        if (row == null) return;
        counts.merge(row.outcome, -1, Integer::sum);
        counts.merge(state, 1, Integer::sum);
        row.outcome = state;
        row.details.set(explanation);
        row.state.set(state.label);
        updateSummary();
        // Only an item entering COPYING becomes the row to follow.
        if (state == State.COPYING) {
            latestTransfer = row;
            followTransfer();
        }
    }

    void progress(double fraction, String label) {
        // Capped below 1 so the bar reads full only after finish.
        progress.setProgress(Math.min(fraction, 0.99));
        // While stopping, the "Stopping…" text stays, and only the history-save label may replace
        // it.
        if (!cancelling || label.equals("Saving Sync History…")) activity.setText(label);
    }

    void cancelling() {
        cancelling = true;
        activity.setText("Stopping after the current item…");
    }

    void finish(String warning, boolean cancelled) {
        // Success needs COPIED plus DELETED to equal planned, with no warning and no cancellation.
        // For example, planned 5 with 4 copied and 1 deleted succeeds, but a single skipped item
        // does not.
        int successful = counts.getOrDefault(State.COPIED, 0) + counts.getOrDefault(State.DELETED, 0);
        completedSuccessfully = !cancelled && successful == planned && warning.isEmpty();
        heading.setText(cancelled ? "Library Sync cancelled"
                : completedSuccessfully ? "Library Sync complete"
                : "Library Sync completed with issues");
        progress.setProgress(1);
        // Priority order: warning, cancellation, nothing planned, full success (worded by whether
        // any deletion was counted), and then issues.
        activity.setText(!warning.isEmpty() ? warning
                : cancelled ? "Completed items were kept. Remaining items were cancelled."
                : planned == 0 ? "No transfers were needed."
                : completedSuccessfully ? counts.containsKey(State.DELETED)
                ? "All selected changes were applied."
                : "All selected items were copied."
                : "Review the failed or skipped items below.");
    }
    boolean completedSuccessfully() { return completedSuccessfully; }
    String resultHeading() { return heading.getText(); }
    /**
     * Joins the counts line and the activity text for callers that report the result elsewhere.
     */
    String resultSummary() { return summary.getText() + "\n" + activity.getText(); }

    /**
     * Remaining WAITING and COPYING rows become SKIPPED through outcome, so counts and the summary
     * stay consistent. Only row fields change during the loop, never the map itself.
     */
    void fail(String message) {
        completedSuccessfully = false;
        heading.setText("Library Sync interrupted");
        activity.setText(message);
        for (Row row : byPath.values()) {
            if (row.outcome != State.WAITING && row.outcome != State.COPYING) continue;
            outcome(row.entry.path(), State.SKIPPED, "Sync was interrupted.");
        }
    }

    private void updateSummary() {
        int copied = counts.getOrDefault(State.COPIED, 0);
        int failed = counts.getOrDefault(State.FAILED, 0);
        int skipped = counts.getOrDefault(State.SKIPPED, 0);
        int waiting = counts.getOrDefault(State.WAITING, 0);
        int copying = counts.getOrDefault(State.COPYING, 0);
        int deleted = counts.getOrDefault(State.DELETED, 0);
        int cancelled = counts.getOrDefault(State.CANCELLED, 0);
        // Processed means planned minus rows still waiting, in progress or cancelled. For example,
        // planned 10 with 3 waiting and 1 copying gives "6 / 10 processed". The deleted and
        // cancelled parts appear only when nonzero.
        summary.setText(planned - waiting - copying - cancelled + " / " + planned + " processed · "
                + copied + " copied · " + failed + " failed · " + skipped + " skipped"
                + (deleted == 0 ? "" : " · " + deleted + " deleted")
                + (cancelled == 0 ? "" : " · " + cancelled + " cancelled"));
    }

    private void followTransfer() {
        if (!autoScroll.isSelected() || latestTransfer == null || followScheduled) return;
        followScheduled = true;
        // Deferred so the table has taken in list changes before the index is looked up.
        Platform.runLater(() -> {
            followScheduled = false;
            // Conditions are checked again because the view may have been hidden, or auto-scroll
            // turned off, before this ran.
            if (!isVisible() || !autoScroll.isSelected() || latestTransfer == null) return;
            // The index is within the sorted, filtered items, and it is -1 when the row is
            // filtered out, in which case nothing scrolls.
            int index = table.getItems().indexOf(latestTransfer);
            if (index >= 0 && table.getSkin() instanceof TransferTableSkin skin) skin.reveal(index);
        });
    }

    private void updateFilter() {
        // An empty query matches every row, since contains("") is true. Matching ignores case
        // using Locale.ROOT.
        String query = search.getText().strip().toLowerCase(Locale.ROOT);
        String state = filter.getValue();
        // The first filter item ("All results") disables state filtering; otherwise rows match by
        // their outcome label.
        visible.setPredicate(row -> (state == null || filter.getItems().getFirst().equals(state) || row.outcome.label.equals(state))
                && (row.entry.name().toLowerCase(Locale.ROOT).contains(query)
                || row.entry.path().toLowerCase(Locale.ROOT).contains(query)));
        // Filtering shifts row positions, so the followed row is revealed again.
        followTransfer();
    }

    /**
     * Labels are both display text and match keys: the Result pseudo-classes and the filter
     * compare against them.
     */
    enum State {
        WAITING("Waiting"), COPYING("In progress"), COPIED("Copied"), SKIPPED("Skipped"), FAILED("Failed"),
        DELETED("Deleted"), CANCELLED("Cancelled");

        final String label;
        State(String label) { this.label = label; }
    }

    /**
     * A non-empty skippedReason marks the item as skipped before any transfer starts.
     */
    record Entry(String path, String name, String direction, String skippedReason) {}

    /**
     * outcome is the row's actual state, and state mirrors its label for display. outcome is
     * changed only through SyncTransferView.outcome, so counts stays aligned.
     */
    private static final class Row {
        final Entry entry;
        final ReadOnlyStringWrapper state = new ReadOnlyStringWrapper();
        final ReadOnlyStringWrapper details = new ReadOnlyStringWrapper();
        State outcome;

        Row(Entry entry) {
            this.entry = entry;
            this.outcome = entry.skippedReason().isEmpty() ? State.WAITING : State.SKIPPED;
            state.set(outcome.label);
            details.set(entry.skippedReason());
        }
    }

    private static final class TransferTableSkin extends TableViewSkin<Row> {
        TransferTableSkin(TableView<Row> table) { super(table); }

        // Scrolls the row into view; rows not yet laid out are brought to the bottom edge.
        void reveal(int index) {
            VirtualFlow<TableRow<Row>> flow = getVirtualFlow();
            // Forces pending layout so getVisibleCell reflects the current item positions.
            flow.layout();
            TableRow<Row> cell = flow.getVisibleCell(index);
            if (cell != null) {
                flow.scrollTo(cell);
                return;
            }
            // scrollTo places the row near the top, and after another layout the cell exists and
            // can be aligned to the bottom edge.
            flow.scrollTo(index);
            flow.layout();
            flow.scrollToBottom(flow.getVisibleCell(index));
        }
    }

}
