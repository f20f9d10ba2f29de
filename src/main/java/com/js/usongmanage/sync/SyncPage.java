/*
 * Lets the user pick another computer found on the local network, compare the two project
 * libraries over a session, review every differing item in three tables, and then copy or delete
 * the chosen items. A comparison runs through run() on a virtual thread; when it succeeds, the
 * session is stored and showChanges fills byPath and the per-table source lists. Every checkbox or
 * direction change flows back through updateButtons, which recomputes dependency-driven selection
 * with updateRequiredSelection and prerequisites before rebuilding the footer summary. synchronize
 * turns the selected rows into ordered Work, and execute performs it on a worker thread, posting
 * progress to the transfer view with Platform.runLater. Only one background task runs at a time,
 * tracked in running, and most actions return early while it is set.
 */
package com.js.usongmanage.sync;

import com.js.usongmanage.AppIcons;
import com.js.usongmanage.WorkspacePage;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.ProjectLibraryLayout;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/** Local Library Sync workspace. */
public final class SyncPage extends BorderPane implements WorkspacePage {
    /**
     * May be null; then the constructor shows unavailableMessage, updateButtons keeps the peer,
     * mode and compare controls disabled, and refreshPeers returns at once.
     */
    private final SyncNetwork network;
    /**
     * Run on the FX thread after every sync, whether it succeeded or failed, once the session and
     * the change rows have been cleared.
     */
    private final Runnable refreshed;
    /**
     * Index 0 compares complete projects; index 1 compares show metadata only, and in that mode
     * updateButtons disables Full Recheck.
     */
    private final ComboBox<String> mode = new ComboBox<>();
    private final ComboBox<SyncDiscovery.Peer> peers = new ComboBox<>();
    private final Button compare = new Button("Compare Libraries"), disconnect = new Button(),
            cancelCompare = new Button("Cancel Comparison"), start = new Button("Start Sync"),
            cancelSync = new Button("Cancel Sync");
    /**
     * Read only when a comparison starts in project mode, and unchecked right away, so each full
     * recheck covers exactly one comparison.
     */
    private final CheckBox fullRecheck = new CheckBox("Full Recheck");
    /**
     * Written on the FX thread by Cancel Sync and polled by execute on the worker thread before
     * each step; compareAndSet records a cancellation at most once per sync.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    /**
     * Becomes true when execute starts saving the sync history; from then on the Cancel Sync
     * handler returns without asking.
     */
    private boolean savingSync;
    /**
     * Its checked state is never trusted as input: updateButtons resets it so it is checked only
     * when every selectable row is selected.
     */
    private final CheckBox all = new CheckBox("Select all transferable changes");
    private final Label status = new Label(), peerStatus = new Label(), localName = new Label(),
            summary = new Label();
    /**
     * Detail text for the row selected in the visible tab; an empty value hides the detail row
     * under the tabs.
     */
    private final StringProperty detail = new SimpleStringProperty("");
    private final ProgressIndicator compareProgress = new ProgressIndicator();
    private final SyncTransferView transferView = new SyncTransferView();
    private final TableView<Row> stereoSongs = table("No stereo song changes."),
            multitrackSongs = table("No multitrack song changes."),
            playlists = table("No playlist changes.");
    /**
     * The list order must match the tab order built below, because selectedTable looks up a table
     * by the selected tab index.
     */
    private final List<TableView<Row>> tables =
            List.of(multitrackSongs, playlists, stereoSongs);
    /**
     * Holds each table's unfiltered source list. The table itself shows a filtered, sorted view of
     * it, so rows are added and cleared here, never through getItems().
     */
    private final Map<TableView<Row>, ObservableList<Row>> changesByTable = new LinkedHashMap<>();
    private final TextField changesSearch = DetailLayout.listSearch("sync-changes-search",
            "Find songs or playlists");
    private final javafx.scene.control.MenuButton columnMenu =
            new javafx.scene.control.MenuButton("Columns");
    /**
     * Column visibility settings shared by all three tables; configure wires them to each table's
     * Path, Changes and Size columns.
     */
    private final javafx.beans.property.BooleanProperty showPath =
            DetailLayout.columnVisibility(SyncPage.class, "sync-changes-column-path");
    private final javafx.beans.property.BooleanProperty showChangeDetails =
            DetailLayout.columnVisibility(SyncPage.class, "sync-changes-column-changes");
    private final javafx.beans.property.BooleanProperty showSize =
            DetailLayout.columnVisibility(SyncPage.class, "sync-changes-column-size");
    private final TabPane tabs;
    /**
     * Polls for peers once per second while the page is in a scene; see the scene listener in the
     * constructor.
     */
    private final Timeline discoveryTimer;
    /**
     * Every row from the last comparison, keyed by change path in comparison order. It also holds
     * metadata rows, which never appear in a table but can be pulled in as prerequisites.
     */
    private final Map<String, Row> byPath = new LinkedHashMap<>();
    /**
     * The open session kept after a successful comparison; null when none. It is only read and
     * replaced on the FX thread.
     */
    private SyncNetwork.Session session;
    /**
     * The comparison in progress, or null. Completion handlers and status updates compare against
     * it, so results from an older attempt are ignored.
     */
    private ComparisonAttempt comparisonAttempt;
    /**
     * The single background task; non-null means the page is busy, and isBusy reports exactly
     * this.
     */
    private Task<?> running;
    /**
     * updatingSelection stops the row selected listeners from copying forced values back into
     * requested; checkingSession stops the timer from starting overlapping stillOpen checks.
     */
    private boolean updatingSelection, checkingSession;
    /**
     * Path set by prepareFullProject. After the next successful comparison only that row stays
     * selected, and the field is cleared again.
     */
    private String requestedProject;
    /**
     * Metadata rows needed by a selected item whose choice is still CONFLICT; synchronize makes
     * the user pick a side for each one before any work starts.
     */
    private Set<Row> unresolvedRequired = Set.of();

    /**
     * Builds the whole layout and its bindings. unavailableMessage is shown only when network is
     * null, and renameThisInstance runs when the user follows the Change in Settings link.
     */
    public SyncPage(SyncNetwork network, String unavailableMessage, Runnable refreshed,
            Runnable renameThisInstance) {
        this.network = network;
        this.refreshed = refreshed;
        getStyleClass().add("sync-workspace");
        peers.setId("sync-peer");
        peers.setPromptText("Looking for uSongManage…");
        peers.setPrefWidth(340);
        peers.setOnAction(event -> updateButtons());
        compare.setOnAction(event -> compare());
        disconnect.setId("sync-disconnect");
        disconnect.setGraphic(LibraryIcons.action("Unlink"));
        disconnect.setAccessibleText("Disconnect");
        disconnect.setTooltip(new javafx.scene.control.Tooltip("Disconnect"));
        disconnect.getStyleClass().add("sync-disconnect");
        disconnect.setOnAction(event -> disconnect());
        cancelCompare.setId("sync-cancel-compare");
        cancelCompare.setVisible(false);
        cancelCompare.managedProperty().bind(cancelCompare.visibleProperty());
        cancelCompare.setOnAction(event -> cancelComparison());
        start.setOnAction(event -> synchronize());
        start.getStyleClass().add("sync-start");
        cancelSync.setId("sync-cancel");
        // The guard is checked before the modal dialog and again after it, because the sync can
        // finish, or reach its saving phase, while the dialog is open.
        cancelSync.setOnAction(event -> {
            if (savingSync || cancelRequested.get()) {
                return;
            }
            var decision = EditorDialogs.confirm(getScene().getWindow(),
                    "Cancel Library Sync?", "The current item will finish. Items already "
                            + "synced will remain in place. The remaining items will be cancelled.",
                    "Cancel Sync");
            if (decision && cancelSync.isVisible() && !savingSync
                    && cancelRequested.compareAndSet(false, true)) {
                // Disabling the button marks the cancel as accepted; execute stops before its next
                // item, and the item in progress runs to completion.
                cancelSync.setDisable(true);
                transferView.cancelling();
            }
        });
        all.setAllowIndeterminate(false);
        // Checking selects every selectable row, but rows currently set to DELETE keep their
        // earlier state, so Select all never adds a deletion. Unchecking clears requested on every
        // row, deletions included.
        all.setOnAction(event -> {
            boolean value = all.isSelected();
            byPath.values().forEach(row -> {
                if (!value || row.choice.get() != SyncPlan.Direction.DELETE) {
                    row.requested = value && row.selectable();
                }
            });
            // Only requested is written here; updateButtons derives each row's selected value from
            // requested plus any dependency that is required.
            updateButtons();
            refreshDetail();
        });
        mode.getItems().setAll("Complete projects", "Show metadata only");
        mode.getSelectionModel().selectFirst();
        mode.setAccessibleText("Library Sync mode");
        fullRecheck.setTooltip(new javafx.scene.control.Tooltip(
                "Read and verify all audio on both computers again."));
        FlowPane controlsRow = new FlowPane(8, 4, peers, mode, compare, fullRecheck, disconnect);
        mode.getSelectionModel().selectedIndexProperty().addListener(
                (observable, previous, now) -> updateButtons());
        peerStatus.getStyleClass().add("settings-hint");
        peerStatus.setWrapText(true);
        // Shown only while the text is non-empty, and bound as managed so a hidden hint takes no
        // space.
        peerStatus.textProperty().addListener((observable, previous, now) ->
                peerStatus.setVisible(!now.isEmpty()));
        peerStatus.managedProperty().bind(peerStatus.visibleProperty());
        peerStatus.setVisible(false);
        Hyperlink rename = new Hyperlink("Change in Settings");
        rename.setId("sync-edit-name");
        rename.setAccessibleText("Change Instance Name in Settings");
        rename.setOnAction(event -> renameThisInstance.run());
        localName.getStyleClass().add("settings-hint");
        HBox identityRow = new HBox(6, localName, rename);
        identityRow.setAlignment(Pos.CENTER_RIGHT);
        Label targetTitle = new Label("Other computer");
        targetTitle.getStyleClass().add("library-section");
        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, Priority.ALWAYS);
        HBox headerRow = new HBox(8, targetTitle, topSpacer, identityRow);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        VBox controls = new VBox(4, headerRow, controlsRow, peerStatus);
        controls.getStyleClass().addAll("detail-card", "compact-detail-card");
        ToggleButton syncChangesExpansion = DetailLayout.panelSizeToggle("sync-expand-changes",
                "Changes");
        // The identity row and the controls card give way to the transfer view. Expanding the
        // Changes panel hides the controls, except while a transfer is shown.
        identityRow.visibleProperty().bind(
                localName.textProperty().isNotEmpty().and(transferView.visibleProperty().not()));
        controls.visibleProperty().bind(syncChangesExpansion.selectedProperty().not()
                .or(transferView.visibleProperty()));
        controls.managedProperty().bind(controls.visibleProperty());
        identityRow.managedProperty().bind(identityRow.visibleProperty());
        tabs = new TabPane(new Tab("Multitrack Songs", multitrackSongs),
                new Tab("Playlists", playlists), new Tab("Stereo Songs", stereoSongs));
        tabs.getSelectionModel().selectedIndexProperty().addListener(
                (observable, previous, now) -> refreshDetail());
        tabs.getStyleClass().add("themed-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        Label changeRowSummary = new Label();
        changeRowSummary.setId("sync-changes-row-summary");
        changeRowSummary.getStyleClass().add("settings-hint");
        changeRowSummary.setMinWidth(0);
        changeRowSummary.setMaxWidth(Double.MAX_VALUE);
        // Multi-line detail text is joined with " · " so it fits in one summary line; the info
        // button opens the full text.
        changeRowSummary.textProperty().bind(Bindings.createStringBinding(
                () -> detail.get().lines().collect(java.util.stream.Collectors.joining(" · ")),
                detail));
        HBox.setHgrow(changeRowSummary, Priority.ALWAYS);
        Button changeRowDetails = new Button("", LibraryIcons.action("Info"));
        changeRowDetails.setId("sync-changes-row-info");
        changeRowDetails.getStyleClass().add("library-toolbar-icon");
        changeRowDetails.setTooltip(new javafx.scene.control.Tooltip("Show full row details"));
        changeRowDetails.setAccessibleText("Show full row details");
        // Uses the row selected in the visible tab only; with no selection the button does
        // nothing.
        changeRowDetails.setOnAction(event -> {
            Row selected = selectedTable().getSelectionModel().getSelectedItem();
            if (selected != null) {
                showDetailDialog("Sync Row Details", selected.change.name(), detail.get());
            }
        });
        HBox changeDetailRow = new HBox(6, changeRowSummary, changeRowDetails);
        changeDetailRow.setAlignment(Pos.CENTER_LEFT);
        changeDetailRow.visibleProperty().bind(detail.isNotEmpty());
        changeDetailRow.managedProperty().bind(changeDetailRow.visibleProperty());
        // Each table gets source, then FilteredList, then SortedList. The sort is bound to the
        // table's comparator, so clicking a header reorders only the view and leaves the source in
        // comparison order.
        for (TableView<Row> table : tables) {
            var source = FXCollections.<Row>observableArrayList();
            changesByTable.put(table, source);
            var filtered = new FilteredList<>(source);
            // A new predicate is built on every search edit. The same searchKey normalization is
            // applied to the query and to each row name, so matching is a substring test on
            // normalized text.
            filtered.predicateProperty().bind(Bindings.createObjectBinding(() -> {
                String query = DetailLayout.searchKey(changesSearch.getText());
                return row -> DetailLayout.searchKey(row.change.name()).contains(query);
            }, changesSearch.textProperty()));
            var sorted = new SortedList<>(filtered);
            sorted.comparatorProperty().bind(table.comparatorProperty());
            table.setItems(sorted);
            configure(table);
            // Only the visible tab may update the detail text, so selection changes in a hidden
            // table cannot overwrite it.
            table.getSelectionModel().selectedItemProperty().addListener(
                    (observable, previous, selected) -> {
                        if (selectedTable() == table) {
                            showDetails(selected);
                        }
                    });
        }
        javafx.scene.control.Tooltip modeHelp = new javafx.scene.control.Tooltip();
        // The tooltip text follows the mode: index 1 explains the metadata-only mode, any other
        // index the project mode.
        modeHelp.textProperty().bind(Bindings.when(mode.getSelectionModel().selectedIndexProperty()
                .isEqualTo(1)).then("Only show information is transferred. Audio and playback "
                        + "projects stay in place.").otherwise(
                                "Synced audio always goes into the receiving Audio File Library."));
        mode.setTooltip(modeHelp);
        Label changesHeading = new Label("Changes");
        changesHeading.getStyleClass().add("library-section");
        Region changeSpacer = new Region();
        HBox.setHgrow(changeSpacer, Priority.ALWAYS);
        columnMenu.setId("sync-changes-columns");
        HBox changesHeader = new HBox(12, changesHeading, all, changeSpacer, changesSearch,
                columnMenu, syncChangesExpansion);
        changesHeader.setAlignment(Pos.CENTER_LEFT);
        VBox changes = new VBox(8, changesHeader, tabs, changeDetailRow);
        changes.getStyleClass().add("detail-card");
        // The changes card and the transfer view share one StackPane, and the bindings keep
        // exactly one of them visible.
        changes.visibleProperty().bind(transferView.visibleProperty().not());
        changes.managedProperty().bind(changes.visibleProperty());
        StackPane main = new StackPane(changes, transferView);
        VBox.setVgrow(main, Priority.ALWAYS);
        VBox center = new VBox(6, controls, main);
        center.setPadding(new Insets(8, 18, 12, 18));
        setCenter(center);

        DetailLayout.footerText(status);
        DetailLayout.footerText(summary);
        summary.getStyleClass().add("settings-hint");
        compareProgress.setId("sync-compare-progress");
        compareProgress.setMinSize(20, 20);
        compareProgress.setPrefSize(20, 20);
        compareProgress.setMaxSize(20, 20);
        compareProgress.setAccessibleText("Comparing project libraries");
        compareProgress.managedProperty().bind(compareProgress.visibleProperty());
        compareProgress.setVisible(false);
        HBox statusBox = new HBox(8, compareProgress, status);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(status, Priority.ALWAYS);
        summary.visibleProperty().bind(transferView.visibleProperty().not());
        start.visibleProperty().bind(transferView.visibleProperty().not());
        start.managedProperty().bind(start.visibleProperty());
        statusBox.visibleProperty().bind(transferView.visibleProperty().not());
        statusBox.managedProperty().bind(statusBox.visibleProperty());
        // The summary takes space only when it is visible and has text; before any comparison its
        // text is empty.
        summary.managedProperty().bind(summary.visibleProperty()
                .and(summary.textProperty().isNotEmpty()));
        VBox summaryColumn = new VBox(0, summary, statusBox);
        summaryColumn.setAlignment(Pos.CENTER_LEFT);
        Hyperlink syncHistory = new Hyperlink("Sync History");
        syncHistory.setId("sync-history");
        // History is read through network.recentSessions, so the link stays disabled without a
        // network.
        syncHistory.setDisable(network == null);
        syncHistory.setOnAction(event -> showHistory());
        syncHistory.setMinWidth(Region.USE_PREF_SIZE);
        HBox statusFooter = new HBox(12, summaryColumn, syncHistory);
        statusFooter.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(summaryColumn, Priority.ALWAYS);
        cancelSync.setVisible(false);
        cancelSync.managedProperty().bind(cancelSync.visibleProperty());
        setBottom(DetailLayout.footer(statusFooter, cancelCompare, cancelSync, start));
        // Started when the page enters a scene and stopped when it leaves one, so peers are polled
        // only while the page is attached.
        discoveryTimer = new Timeline(new KeyFrame(Duration.seconds(1), event -> refreshPeers()));
        discoveryTimer.setCycleCount(Timeline.INDEFINITE);
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                discoveryTimer.stop();
            } else {
                discoveryTimer.play();
            }
        });
        if (network == null) {
            status.setText(unavailableMessage);
        }
        updateButtons();
    }

    /**
     * Shared setup for the three change tables; the placeholder text appears when the filtered
     * view is empty.
     */
    private static TableView<Row> table(String empty) {
        TableView<Row> table = new TableView<>();
        table.setEditable(true);
        table.getStyleClass().add("song-table");
        table.setPlaceholder(new Label(empty));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.setMinHeight(90);
        return table;
    }

    /**
     * Builds seven columns: the Sync checkbox, Name, Project Library, Difference, the direction
     * chooser, Changes and Size. Text columns come from column(), so they refresh whenever a row's
     * choice changes.
     */
    private void configure(TableView<Row> table) {
        TableColumn<Row, Boolean> select = new TableColumn<>("Sync");
        select.setCellValueFactory(data -> data.getValue().selected);
        select.setCellFactory(tableColumn -> new TableCell<>() {
            private final CheckBox control = new CheckBox();
            private Row bound;

            @Override
            protected void updateItem(Boolean value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused for other rows as the table scrolls. The old bindings are
                // removed first; otherwise a reused cell would keep toggling the previous row's
                // selected property.
                if (bound != null) {
                    control.selectedProperty().unbindBidirectional(bound.selected);
                }
                control.disableProperty().unbind();
                control.tooltipProperty().unbind();
                bound = !empty && getTableRow() != null ? getTableRow().getItem() : null;
                if (bound == null) {
                    setGraphic(null);
                    return;
                }
                control.selectedProperty().bindBidirectional(bound.selected);
                Row current = bound;
                // The disable binding listens to choice as well as required, because selectable()
                // reads choice: picking a usable version enables the checkbox, and a required row
                // stays locked on.
                control.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        !current.selectable() || current.required.get(),
                        current.choice, current.required));
                control.tooltipProperty().bind(Bindings.when(current.required)
                        .then(new javafx.scene.control.Tooltip(
                                "Included automatically because another selected item needs it."))
                        .otherwise((javafx.scene.control.Tooltip) null));
                setGraphic(control);
            }
        });
        select.setMinWidth(76);
        select.setPrefWidth(84);
        select.setMaxWidth(96);
        select.setSortable(false);
        TableColumn<Row, String> name = column("Name", row -> row.change.name(), 225);
        // Shows the parent folder of the change path; for example "Stereo Songs/Live/Encore" gives
        // "Stereo Songs/Live".
        TableColumn<Row, String> location = column("Project Library", row -> {
            String path = row.change.path();
            return path.substring(0, path.lastIndexOf('/'));
        }, 270);
        String conflict = "Resolve conflict";
        // The checks run in priority order: metadata-only, then a modified removal, then a side
        // that is missing, then the compared direction. A change with no local item reads "Missing
        // here" whatever its direction.
        TableColumn<Row, String> difference = column("Difference", row -> {
            SyncPlan.Change change = row.change;
            if (row.metadataOnly) {
                return "Linked data changed";
            }
            if (change.removal() != null && change.removal().modified()) {
                return row.choice.get() == SyncPlan.Direction.CONFLICT
                        ? conflict : "Version chosen";
            }
            if (change.local() == null) {
                return "Missing here";
            }
            if (change.remote() == null) {
                return "Missing on peer";
            }
            return switch (change.direction()) {
                case CONFLICT -> row.choice.get() == SyncPlan.Direction.CONFLICT
                        ? conflict : "Version chosen";
                case SEND -> "Changed here";
                case RECEIVE -> "Changed on peer";
                case SAME -> "Identical";
                case DELETE -> "Marked for removal";
            };
        }, 155);
        // The "!" icon appears only when the text is exactly the conflict label, so a chosen
        // version shows plain text.
        difference.setCellFactory(tableColumn -> new TableCell<>() {
            private final Label icon = new Label("!");

            {
                icon.getStyleClass().add("sync-conflict-icon");
                setGraphicTextGap(7);
            }

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                setGraphic(empty || !conflict.equals(value) ? null : icon);
            }
        });
        // Shows a drop-down for conflicts and removals, and read-only text for every other row.
        TableColumn<Row, SyncPlan.Direction> direction =
                new TableColumn<>("Direction / version to keep");
        direction.setPrefWidth(265);
        direction.setSortable(false);
        direction.setCellValueFactory(data -> data.getValue().choice);
        direction.setCellFactory(tableColumn -> new TableCell<>() {
            private final ComboBox<SyncPlan.Direction> choices = new ComboBox<>();
            private Row bound;

            {
                choices.setMaxWidth(Double.MAX_VALUE);
                // Turns each direction into words from the user's view; a null value and CONFLICT
                // both read as a prompt to choose.
                choices.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(SyncPlan.Direction value) {
                        if (value == null || value == SyncPlan.Direction.CONFLICT) {
                            return "Choose version…";
                        }
                        if (value == SyncPlan.Direction.DELETE) {
                            return "Delete from " + removalComputer(bound.change);
                        }
                        // For removal rows, SEND and RECEIVE mean copying the remaining project to
                        // the computer that lacks it, so they are labelled with the receiving
                        // computer.
                        if (bound != null && bound.change.removal() != null) {
                            return "Copy to " + (value == SyncPlan.Direction.SEND
                                    ? peerName() : network.displayName());
                        }
                        return value == SyncPlan.Direction.SEND
                                ? "↑ Use this computer's version"
                                : "↓ Use " + peerName() + "'s version";
                    }

                    @Override
                    public SyncPlan.Direction fromString(String value) {
                        throw new UnsupportedOperationException();
                    }
                });
            }

            @Override
            protected void updateItem(SyncPlan.Direction value, boolean empty) {
                super.updateItem(value, empty);
                setGraphic(null);
                setText(null);
                setTooltip(null);
                Row row = !empty && getTableRow() != null ? getTableRow().getItem() : null;
                if (row == null) {
                    return;
                }
                // The handler is removed before items and value are replaced, because changing the
                // ComboBox value fires its action; otherwise setting up this row could write into
                // the previously bound row's choice.
                if (row.change.direction() == SyncPlan.Direction.CONFLICT
                        || row.change.removal() != null) {
                    choices.setOnAction(null);
                    bound = row;
                    choices.setTooltip(null);
                    // A plain conflict offers the prompt plus both sides. A removal starts from
                    // the compared direction, puts CONFLICT first when the remaining copy was
                    // modified, and adds DELETE only when removal is allowed.
                    if (row.change.removal() == null) {
                        choices.getItems().setAll(SyncPlan.Direction.CONFLICT,
                                SyncPlan.Direction.SEND, SyncPlan.Direction.RECEIVE);
                    } else {
                        choices.getItems().setAll(row.change.direction());
                        if (row.change.removal().modified()) {
                            choices.getItems().addFirst(SyncPlan.Direction.CONFLICT);
                        }
                        if (row.change.removal().allowed()) {
                            choices.getItems().add(SyncPlan.Direction.DELETE);
                        }
                        // When deletion is not allowed, the tooltip lists the references that
                        // block it.
                        choices.setTooltip(row.change.removal().allowed() ? null
                                : new javafx.scene.control.Tooltip("Song may be in use by: "
                                        + String.join(", ", row.change.removal().references())));
                    }
                    choices.setValue(value);
                    // Writing row.choice triggers the choice listener added in showChanges, which
                    // updates requested, the buttons and the detail text.
                    choices.setOnAction(event -> row.choice.set(choices.getValue()));
                    setGraphic(choices);
                } else if (row.metadataOnly) {
                    setText("Sync linked data");
                } else if (!row.transferable()) {
                    setText("Unavailable");
                    setTooltip(new javafx.scene.control.Tooltip(problem(row)));
                } else {
                    setTooltip(null);
                    setText(value == SyncPlan.Direction.SEND ? "↑ To " + peerName()
                            : "↓ From " + peerName());
                }
            }
        });
        // Size of the source item for the chosen direction; it is blank for deletions and for rows
        // that cannot transfer.
        TableColumn<Row, String> size = column("Size", row -> row.transferable()
                && row.choice.get() != SyncPlan.Direction.DELETE
                        ? bytes(row.change.source(row.choice.get()).bytes()) : "", 95);
        // Summarizes the file differences for the chosen direction; delete, conflict and
        // metadata-only rows get fixed text instead.
        TableColumn<Row, String> changes = column("Changes", row -> {
            if (row.metadataOnly) {
                return "Linked data";
            }
            if (row.choice.get() == SyncPlan.Direction.DELETE) {
                return "Delete project";
            }
            return row.choice.get() == SyncPlan.Direction.CONFLICT ? "Choose a version"
                    : SyncFileChanges.compare(row.change, row.choice.get()).summary();
        }, 152);
        changes.setCellFactory(tableColumn -> new TableCell<>() {
            private final Hyperlink link = new Hyperlink();

            {
                link.setGraphic(new Label("ⓘ"));
            }

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setGraphic(null);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                Row row = getTableRow().getItem();
                // A blank summary still gets a clickable "Details" link, so every row can open
                // showFileChanges.
                link.setText(value == null || value.isBlank() ? "Details" : value);
                link.setAccessibleText("Changes for " + row.change.name());
                link.setOnAction(event -> showFileChanges(row));
                setGraphic(link);
            }
        });
        // Only the multitrack table's columns are registered in the Columns menu; the other two
        // tables bind to the same three properties, so all tables follow one setting.
        if (table == multitrackSongs) {
            DetailLayout.addColumnOption(columnMenu, location, showPath);
            DetailLayout.addColumnOption(columnMenu, changes, showChangeDetails);
            DetailLayout.addColumnOption(columnMenu, size, showSize);
        } else {
            location.visibleProperty().bind(showPath);
            changes.visibleProperty().bind(showChangeDetails);
            size.visibleProperty().bind(showSize);
        }
        table.getColumns().setAll(List.of(select, name, location, difference, direction, changes,
                size));
    }

    /**
     * The cell value is bound to the row's choice, so Difference, Size and Changes recompute as
     * soon as the user picks a direction.
     */
    private TableColumn<Row, String> column(String title, java.util.function.Function<Row, String> value, int width) {
        TableColumn<Row, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> {
            var text = new javafx.beans.property.ReadOnlyStringWrapper();
            text.bind(Bindings.createStringBinding(() -> value.apply(data.getValue()),
                    data.getValue().choice));
            return text;
        });
        return column;
    }

    /**
     * Asks the session whether it is still open without blocking the FX thread; the answer is
     * handled through Platform.runLater. The session is dropped only if it is closed, is still the
     * current session, and no task is using it.
     */
    private void checkSession() {
        if (checkingSession) {
            return;
        }
        checkingSession = true;
        SyncNetwork.Session checked = session;
        checked.stillOpen().thenAccept(active -> Platform.runLater(() -> {
            checkingSession = false;
            if (!active && session == checked && running == null) {
                checked.release();
                session = null;
                clearChanges();
                status.setText("Connection to " + checked.peer.name()
                        + " closed. Compare again when it is available.");
                refreshPeers();
            }
        }));
    }

    /**
     * Called by the timer, by onShown and after each successful task. While a session exists only
     * its liveness is checked, so the peer list stays frozen during review.
     */
    private void refreshPeers() {
        if (network == null || running != null) {
            return;
        }
        if (session != null) {
            checkSession();
            return;
        }
        var visible = network.peers();
        SyncDiscovery.Peer previous = peers.getValue();
        // Keeps the previous choice by id when that peer is still visible; otherwise picks the
        // only peer if exactly one is visible, else nothing. With two peers and the old one gone,
        // the selection becomes null.
        SyncDiscovery.Peer selected = visible.stream()
                .filter(peer -> previous != null && previous.id().equals(peer.id()))
                .findFirst()
                .orElse(visible.size() == 1 ? visible.getFirst() : null);
        // The lists are compared by id plus display text, so an unchanged discovery result does
        // not reset the combo box items and selection every second.
        var oldItems = peers.getItems().stream().map(SyncPage::peerEndpoint).toList();
        var newItems = visible.stream().map(SyncPage::peerEndpoint).toList();
        if (!oldItems.equals(newItems)) {
            peers.getItems().setAll(visible);
            peers.setValue(selected);
        }
        peers.setPromptText("Choose a computer");
        peerStatus.setText(network.sameProfileDetected()
                ? "Another instance is using this profile. Restart it with "
                        + "--profile=rehearsal to sync on this computer."
                : visible.isEmpty()
                        ? "Looking for another uSongManage on this local network…" : "");
        updateButtons();
    }

    /**
     * Joins the id with the peer's toString, so a peer whose display text changes under the same
     * id still counts as a change.
     */
    private static String peerEndpoint(SyncDiscovery.Peer peer) {
        return peer.id() + " · " + peer;
    }

    /**
     * Public entry point that prepares a comparison for one project without starting it. It is
     * ignored while a task runs, switches to project mode and clears the previous results.
     */
    public void prepareFullProject(String path) {
        if (running != null) {
            return;
        }
        requestedProject = path;
        mode.getSelectionModel().selectFirst();
        clearChanges();
        transferView.setVisible(false);
        status.setText("Compare libraries to get the complete project for " + path + ".");
        updateButtons();
    }

    /**
     * Starts a comparison with the chosen peer. An open session is reused if it is still alive;
     * otherwise a new connection is made with this attempt's request id. Results are applied on
     * the FX thread unless the attempt was cancelled.
     */
    private void compare() {
        SyncDiscovery.Peer target = peers.getValue();
        if (target == null || network == null || running != null) {
            return;
        }
        transferView.setVisible(false);
        SyncNetwork.Session retained = session;
        ComparisonAttempt attempt = new ComparisonAttempt();
        comparisonAttempt = attempt;
        tabs.getSelectionModel().selectFirst();
        clearChanges();
        compareProgress.setVisible(true);
        cancelCompare.setVisible(true);
        // Full recheck applies only in project mode, and the checkbox is cleared as soon as its
        // value is taken.
        boolean metadataDiff = mode.getSelectionModel().getSelectedIndex() == 1;
        boolean detailedRecheck = !metadataDiff && fullRecheck.isSelected();
        fullRecheck.setSelected(false);
        String progressMessage = (metadataDiff
                ? "Comparing show metadata with " : "Comparing project and audio files with ")
                        + target.name() + "…";
        // With no session, the first status says the peer must accept; with a reused session it
        // goes straight to the progress text.
        status.setText(retained == null ? "Waiting for " + target.name() + " to accept…"
                : progressMessage);
        run(() -> {
            SyncNetwork.Session connection = retained;
            boolean completed = false;
            try {
                // Blocks the worker thread until the liveness check answers; a closed session is
                // released and a new connection is opened below.
                if (connection != null && !connection.stillOpen().get()) {
                    connection.release();
                    connection = null;
                }
                if (attempt.cancelled) {
                    return null;
                }
                if (connection == null) {
                    // Use the latest discovery entry for the chosen peer.
                    SyncDiscovery.Peer connectionTarget = network.peers().stream()
                            .filter(peer -> peer.id().equals(target.id())).findFirst()
                            .orElse(target);
                    // connecting is set only while network.connect is pending, so cancel() knows
                    // which peer to withdraw the request from; the finally block clears it even
                    // when connect throws.
                    attempt.connecting = connectionTarget;
                    updateComparisonStatus(attempt, "Waiting for " + connectionTarget.name()
                            + " to accept…");
                    try {
                        if (attempt.cancelled) {
                            return null;
                        }
                        connection = network.connect(connectionTarget, attempt.requestId);
                    } finally {
                        attempt.connecting = null;
                    }
                }
                // beginScan records this thread for interruption, or refuses if cancel() already
                // ran, so a cancel is never missed between the check and the scan.
                if (!attempt.beginScan()) {
                    return null;
                }
                updateComparisonStatus(attempt, progressMessage);
                List<SyncPlan.Change> changes = connection.compare(metadataDiff, detailedRecheck);
                // A cancel that arrives while compare is running marks the result as incomplete,
                // so the finally block closes the connection and null is returned.
                completed = !attempt.cancelled;
                return completed ? new Comparison(connection, changes) : null;
            } finally {
                attempt.endScan();
                // Clear an interrupt left by a cancelled scan.
                Thread.interrupted();
                // Any unfinished outcome, whether failure, cancel or early return, closes the
                // connection here, including a reused session.
                if (!completed && connection != null) {
                    connection.close();
                }
            }
        }, result -> {
            // The handler may run late, after a cancel dialog closes. A cancel can also land after
            // completed was computed, so a non-null result is closed on a background task here.
            endComparison();
            if (attempt.cancelled) {
                session = null;
                if (result != null) {
                    run(() -> {
                        result.session().close();
                        return null;
                    }, ignored -> { }, failure -> { });
                }
                return;
            }
            session = result.session();
            showChanges(result.changes());
            // For a prepared project, every other row is deselected and the requested one is kept
            // only if selectable.
            if (requestedProject != null) {
                Row requested = byPath.get(requestedProject);
                // Only the requested project stays selected.
                byPath.values().forEach(row -> row.requested =
                        row == requested && row.selectable());
                if (requested != null) {
                    TableView<Row> targetTable = requested.change.playlist() ? playlists
                            : requested.change.path().startsWith(
                                    "Stereo Songs/") ? stereoSongs : multitrackSongs;
                    // If the search filter hides the requested row, the search is cleared and the
                    // check repeated before switching to its tab.
                    if (!targetTable.getItems().contains(requested)) {
                        changesSearch.clear();
                    }
                    if (targetTable.getItems().contains(requested)) {
                        tabs.getSelectionModel().select(tables.indexOf(targetTable));
                        targetTable.getSelectionModel().select(requested);
                    }
                }
                requestedProject = null;
                updateButtons();
            }
            // Tables can be empty while changes exist, because identical items and metadata rows
            // are never listed; that case reads as a match, and only an empty change list reads as
            // empty.
            status.setText(changesByTable.values().stream().allMatch(List::isEmpty)
                    ? result.changes().isEmpty()
                            ? "Both Project Libraries are empty."
                            : "Both Project Libraries match. Nothing needs to be copied."
                    : "Review why each item differs and choose what to sync.");
        }, failure -> {
            endComparison();
            session = null;
            clearChanges();
            // A cancelled attempt already set its own status in cancelComparison, so its failure
            // message is suppressed.
            if (!attempt.cancelled) {
                status.setText(SyncNetwork.message(failure));
            }
        });
    }

    /**
     * Called from the worker thread; the text is applied on the FX thread only if this attempt is
     * still current and not cancelled.
     */
    private void updateComparisonStatus(ComparisonAttempt attempt, String text) {
        Platform.runLater(() -> {
            if (comparisonAttempt == attempt && !attempt.cancelled) {
                status.setText(text);
            }
        });
    }

    private void endComparison() {
        comparisonAttempt = null;
        compareProgress.setVisible(false);
        cancelCompare.setVisible(false);
    }

    /**
     * Asks before aborting. While the dialog is open, completeTask stores any task completion
     * instead of running it; the finally block runs it afterwards, whether or not the user
     * confirmed.
     */
    private void cancelComparison() {
        var attempt = comparisonAttempt;
        if (attempt == null || attempt.confirming) {
            return;
        }
        attempt.confirming = true;
        try {
            boolean confirmed = EditorDialogs.confirm(getScene().getWindow(),
                    "Abort Library Comparison?",
                    "This will abort the comparison and discard any results. "
                            + "You will return to the start of Library Sync.",
                    "Abort Comparison");
            if (!confirmed) {
                return;
            }
            // Setting cancelled before the deferred completion runs makes a late success take the
            // cancelled path and close its session.
            attempt.cancel();
            compareProgress.setVisible(false);
            cancelCompare.setVisible(false);
            requestedProject = null;
            changesSearch.clear();
            tabs.getSelectionModel().selectFirst();
            clearChanges();
            status.setText("Comparison cancelled. Compare again when ready.");
        } finally {
            attempt.confirming = false;
            if (attempt.deferredCompletion != null) {
                attempt.deferredCompletion.run();
            }
        }
    }

    /**
     * Drops all rows and the detail text but leaves session untouched; callers decide separately
     * whether the session ends.
     */
    private void clearChanges() {
        byPath.clear();
        changesByTable.values().forEach(List::clear);
        detail.set("");
    }

    /**
     * Builds one row per change. Metadata paths stay only in byPath. An identical item is listed
     * only when its linked data differs, and then starts selected as metadata-only.
     */
    private void showChanges(List<SyncPlan.Change> changes) {
        clearChanges();
        for (SyncPlan.Change change : changes) {
            byPath.put(change.path(), new Row(change));
        }
        for (Row row : byPath.values()) {
            SyncPlan.Change change = row.change;
            if (SyncMetadata.includes(change.path())) {
                continue;
            }
            // For example, an identical song whose linked library data changed on either side
            // becomes metadataOnly, and the user syncs just that data.
            if (change.direction() == SyncPlan.Direction.SAME) {
                row.metadataOnly = hasLinkedChanges(change.local(), SyncPlan.Direction.SEND)
                        || hasLinkedChanges(change.remote(), SyncPlan.Direction.RECEIVE);
                if (!row.metadataOnly) {
                    continue;
                }
                row.requested = true;
                row.selected.set(true);
            }
            // Copies user clicks into requested. Writes made by updateRequiredSelection are
            // skipped, so a forced selection never becomes a user request.
            row.selected.addListener((observable, previous, selected) -> {
                if (!updatingSelection) {
                    row.requested = selected;
                    updateButtons();
                    refreshDetail();
                }
            });
            // Choosing a usable version requests the row automatically, and choosing the conflict
            // prompt again drops it.
            row.choice.addListener((observable, previous, chosen) -> {
                row.requested = row.selectable();
                updateButtons();
                refreshDetail();
            });
            // Playlists go to their own tab; other changes are routed by whether the path starts
            // with the stereo songs category folder, and everything else is a multitrack song.
            TableView<Row> output = change.playlist() ? playlists
                    : change.path().startsWith(ProjectLibraryLayout.Category.STEREO_SONGS.folderName()
                            + "/") ? stereoSongs : multitrackSongs;
            changesByTable.get(output).add(row);
        }
    }

    /**
     * Picks one explanation per row, in priority order: metadata-only, deletion, blocked deletion,
     * unresolved conflict, item problem or warnings, forced inclusion, then a prerequisite report.
     */
    private void showDetails(Row row) {
        if (row == null) {
            detail.set("");
        } else if (row.metadataOnly) {
            detail.set("The project matches. Only its linked library data will sync.");
        } else if (row.choice.get() == SyncPlan.Direction.DELETE) {
            detail.set("Delete from " + removalComputer(row.change)
                    + ". Audio and MIDI source files stay in place.");
        } else if (row.change.removal() != null && !row.change.removal().allowed()) {
            detail.set("Deletion is unavailable. Song may be in use by: "
                    + String.join(", ", row.change.removal().references()));
        } else if (row.choice.get() == SyncPlan.Direction.CONFLICT) {
            detail.set("This computer · " + version(row.change.local()) + "     |     "
                    + peerName() + " · " + version(row.change.remote()));
        } else {
            SyncPlan.Item source = row.change.source(row.choice.get());
            if (!problem(row).isEmpty()) {
                detail.set(problem(row));
            } else if (row.required.get()) {
                detail.set("Included automatically because another selected item needs it.");
            } else if (source.dependencies().isEmpty()) {
                detail.set("");
            } else {
                // Each incomplete prerequisite is either waiting, meaning it is selected in the
                // same direction and will transfer, or missing; any missing item takes priority in
                // the message.
                var waiting = new ArrayList<String>();
                var missing = new ArrayList<String>();
                for (String path : prerequisites(source, row.choice.get(), true)) {
                    Row dependency = byPath.get(path);
                    if (dependency != null && dependency.selected.get()
                            && dependency.choice.get() == row.choice.get()) {
                        waiting.add(dependency.change.name());
                    } else {
                        missing.add(dependency == null ? path : dependency.change.name());
                    }
                }
                detail.set(!missing.isEmpty()
                        ? "Required items still need a version or source: "
                        + String.join(", ", missing)
                        : waiting.isEmpty() ? "All required items are on the destination."
                                : "These items will transfer first: "
                                        + String.join(", ", waiting));
            }
        }
    }

    /**
     * A null item means that side no longer has the project; an item with a problem shows the
     * problem instead of its time and size.
     */
    private static String version(SyncPlan.Item item) {
        return item == null ? "Deleted"
                : item.problem().isEmpty() ? formatTime(Instant.ofEpochMilli(
                        item.modified()).toString()) + " · " + bytes(item.bytes()) : item.problem();
    }

    /**
     * The selected index is -1 when no tab is selected, so it is clamped to the first table.
     */
    private TableView<Row> selectedTable() {
        return tables.get(Math.max(0, tabs.getSelectionModel().getSelectedIndex()));
    }

    private void refreshDetail() {
        showDetails(selectedTable().getSelectionModel().getSelectedItem());
    }

    /**
     * True when any prerequisite for moving the item in that direction is linked library data.
     */
    private boolean hasLinkedChanges(SyncPlan.Item item, SyncPlan.Direction movement) {
        return prerequisites(item, movement, false).stream().anyMatch(SyncMetadata::includes);
    }

    /**
     * Walks dependency paths breadth-first and returns those that still need attention at the
     * destination: paths with no usable destination item, changed linked data, or, when
     * incompleteOnly is set, paths already scheduled in this direction. A path whose destination
     * copy is fine is not reported; its dependencies are followed instead. The seen set stops
     * cycles and repeats.
     */
    private Set<String> prerequisites(SyncPlan.Item item, SyncPlan.Direction movement,
            boolean incompleteOnly) {
        var pending = new ArrayDeque<>(item.dependencies());
        var seen = new HashSet<String>();
        var output = new LinkedHashSet<String>();
        while (!pending.isEmpty()) {
            String path = pending.removeFirst();
            if (!seen.add(path)) {
                continue;
            }
            Row row = byPath.get(path);
            SyncPlan.Item destination = row == null ? null : row.change.target(movement);
            SyncPlan.Item source = row == null ? null : row.change.source(movement);
            boolean scheduled = row != null && row.selected.get()
                    && row.choice.get() == movement;
            // Changed linked library data always counts as a prerequisite.
            boolean linkedData = SyncMetadata.includes(path) && row != null
                    && row.choice.get() != SyncPlan.Direction.SAME && (!incompleteOnly
                            || row.choice.get() == movement
                            || row.choice.get() == SyncPlan.Direction.CONFLICT);
            // For example, a song needing an audio file the receiving side lacks reports that
            // file's path; if the receiving side has it with no problem, the walk continues into
            // that file's own dependencies.
            if (destination == null || !destination.problem().isEmpty() || linkedData
                    || incompleteOnly && scheduled) {
                output.add(path);
                continue;
            }
            pending.addAll(destination.dependencies());
            // The source's dependencies are followed as well only when both sides hold the same
            // revision, since only then do the two dependency lists describe the same content.
            if (source != null && source.revision().equals(destination.revision())) {
                pending.addAll(source.dependencies());
            }
        }
        return output;
    }

    /**
     * Starts from every requested, selectable, non-deletion row and follows prerequisites
     * transitively. A metadata-only row seeds both sides, its local item sending and its remote
     * item receiving.
     */
    private void updateRequiredSelection() {
        var pending = new ArrayDeque<TransferSource>();
        var visited = new HashSet<TransferSource>();
        var selected = new HashSet<Row>();
        var skipped = new LinkedHashSet<Row>();
        for (Row row : byPath.values()) {
            if (row.requested && row.selectable() && row.choice.get() != SyncPlan.Direction.DELETE) {
                if (row.metadataOnly) {
                    pending.add(new TransferSource(row.change.local(), SyncPlan.Direction.SEND));
                    pending.add(new TransferSource(row.change.remote(),
                            SyncPlan.Direction.RECEIVE));
                } else {
                    pending.add(new TransferSource(row.change.source(row.choice.get()),
                            row.choice.get()));
                }
            }
        }
        while (!pending.isEmpty()) {
            TransferSource entry = pending.removeFirst();
            if (!visited.add(entry)) {
                continue;
            }
            for (String path : prerequisites(entry.item(), entry.direction(), false)) {
                Row dependency = byPath.get(path);
                if (dependency == null) {
                    continue;
                }
                // Linked data is pulled in whatever its own direction, but one still in CONFLICT
                // is set aside for the user; other items count only if they move in the same
                // direction. Any dependency must be transferable to be selected.
                boolean metadata = SyncMetadata.includes(path);
                SyncPlan.Direction movement = dependency.choice.get();
                if (metadata && movement == SyncPlan.Direction.CONFLICT) {
                    skipped.add(dependency);
                    continue;
                }
                if (!(metadata || movement == entry.direction()) || !dependency.transferable()) {
                    continue;
                }
                selected.add(dependency);
                pending.add(new TransferSource(dependency.change.source(movement), movement));
            }
        }
        unresolvedRequired = skipped;
        updatingSelection = true;
        try {
            for (Row row : byPath.values()) {
                row.required.set(selected.contains(row));
                // A row ends up selected if the user asked for it and can sync it, or if it is
                // required; required rows also get a locked checkbox.
                row.selected.set((row.requested && row.selectable()) || row.required.get());
            }
        } finally {
            updatingSelection = false;
        }
    }

    /**
     * Shows a value preview when one exists, otherwise the time and size. A 300-character preview
     * becomes its first 237 characters plus an ellipsis.
     */
    private static String conflictVersion(SyncPlan.Item item) {
        String preview = item.valuePreview();
        if (preview.isEmpty()) {
            return version(item);
        }
        return preview.length() <= 240 ? preview : preview.substring(0, 237) + "…";
    }

    /**
     * Asks about one unresolved linked-data conflict at a time. Cancel stops the sync before it
     * starts.
     */
    private boolean resolveLibraryDataConflicts() {
        while (!unresolvedRequired.isEmpty()) {
            Row row = unresolvedRequired.iterator().next();
            var keepThis = new ButtonType("Use this computer's version");
            var keepPeer = new ButtonType("Use " + peerName() + "'s version");
            var dialog = EditorDialogs.alert(Alert.AlertType.CONFIRMATION,
                    "This computer · " + conflictVersion(row.change.local()) + "\n"
                            + peerName() + " · " + conflictVersion(row.change.remote()),
                    keepThis, keepPeer, ButtonType.CANCEL);
            dialog.setTitle("Library Sync");
            dialog.setHeaderText(row.change.name());
            if (getScene() != null) {
                dialog.initOwner(getScene().getWindow());
                dialog.getDialogPane().getStylesheets().addAll(getScene().getStylesheets());
            }
            var answer = dialog.showAndWait().orElse(ButtonType.CANCEL);
            if (answer == ButtonType.CANCEL) {
                return false;
            }
            // Metadata rows have no choice listener, since showChanges skips them, so
            // updateButtons is called explicitly to recompute unresolvedRequired; a new choice can
            // pull in further conflicts that the loop then asks about.
            row.choice.set(answer == keepThis ? SyncPlan.Direction.SEND
                    : SyncPlan.Direction.RECEIVE);
            updateButtons();
        }
        return true;
    }

    /**
     * Lists the selected, transferable rows in byPath order, one Work per path, including required
     * metadata rows.
     */
    private Collection<Work> work() {
        var output = new LinkedHashMap<String, Work>();
        for (Row row : byPath.values()) {
            if (row.selected.get() && row.transferable()) {
                SyncPlan.Direction direction = row.choice.get();
                output.put(row.change.path(), new Work(row.change.path(), row.change, direction));
            }
        }
        return output.values();
    }

    /**
     * Starts the sync for the current session. Copies run first, then playlist deletions, then
     * other deletions; the sort is stable, so byPath order holds inside each group.
     */
    private void synchronize() {
        if (session == null || running != null || !resolveLibraryDataConflicts()) {
            return;
        }
        SyncNetwork.Session retained = session;
        List<Work> work = work().stream()
                .sorted(java.util.Comparator.comparingInt(entry -> entry.direction()
                        != SyncPlan.Direction.DELETE ? 0 : entry.change().playlist() ? 1 : 2))
                .toList();
        // The deletion dialog is modal, so the session and busy state are checked again
        // afterwards; the timer may have dropped a closed session meanwhile.
        if (!confirmRemovals(work) || session != retained || running != null) {
            return;
        }
        cancelRequested.set(false);
        savingSync = false;
        cancelSync.setDisable(false);
        // With no work, Start acts as Finish Comparison: execute still runs and saves history, but
        // there is nothing to cancel.
        cancelSync.setVisible(!work.isEmpty());
        // Seeds the revision map handed to session.finish with every identical, problem-free path
        // mapped to its local revision; execute adds copied revisions and an empty string for each
        // deletion.
        var unchanged = new LinkedHashMap<String, String>();
        byPath.values().stream().map(row -> row.change)
                .filter(change -> change.direction() == SyncPlan.Direction.SAME
                        && change.local().problem().isEmpty()
                        && change.remote().problem().isEmpty())
                .forEach(change -> unchanged.put(change.path(), change.local().revision()));
        // Prerequisites are computed here on the FX thread, so execute can check them without
        // reading Row properties from the worker thread.
        var requiredByPath = new HashMap<String, Set<String>>();
        for (Work item : work) {
            if (item.direction() == SyncPlan.Direction.DELETE) {
                continue;
            }
            requiredByPath.put(item.path(), prerequisites(item.change().source(item.direction()),
                    item.direction(), true));
        }
        // Rows that will not sync but are worth reporting: unselected items with their reason.
        // Metadata and plain identical rows are left out.
        var finalItems = new ArrayList<SyncTransferView.Entry>();
        for (Row row : byPath.values()) {
            if (SyncMetadata.includes(row.change.path())
                    || !row.metadataOnly && row.change.direction() == SyncPlan.Direction.SAME
                    || row.selected.get()) {
                continue;
            }
            String outcome = row.choice.get() == SyncPlan.Direction.CONFLICT
                    ? "No version selected." : "Not selected.";
            if (!row.transferable() && !row.metadataOnly
                    && row.choice.get() != SyncPlan.Direction.CONFLICT) {
                outcome = problem(row);
            }
            String destination = row.transferable() ? workLabel(new Work(row.change.path(),
                    row.change, row.choice.get()), retained.peer.name()) : "—";
            finalItems.add(new SyncTransferView.Entry(row.change.path(), row.change.name(),
                    destination, outcome));
        }
        // Planned work is listed first with a blank outcome, followed by the not-selected rows,
        // which execute counts as skipped.
        var planned = new ArrayList<SyncTransferView.Entry>();
        for (Work item : work) {
            planned.add(new SyncTransferView.Entry(item.path(), item.change().name(),
                    workLabel(item, retained.peer.name()), ""));
        }
        planned.addAll(finalItems);
        transferView.begin(planned, work.size());
        run(() -> execute(retained, work, unchanged, requiredByPath, finalItems), result -> {
            // Both outcomes end the session, because execute closes it, so the rows are cleared
            // and the caller is told to refresh.
            session = null;
            clearChanges();
            cancelSync.setVisible(false);
            transferView.finish(result.warning(), result.cancelled());
            refreshed.run();
            showSyncCompletion();
        }, failure -> {
            session = null;
            clearChanges();
            cancelSync.setVisible(false);
            transferView.fail(SyncNetwork.message(failure));
            refreshed.run();
            showSyncCompletion();
        });
    }

    /**
     * Lists every deletion, labelled with the computer it affects, and returns true only when the
     * user presses Delete and Sync.
     */
    private boolean confirmRemovals(List<Work> work) {
        var removals = work.stream()
                .filter(item -> item.direction() == SyncPlan.Direction.DELETE).toList();
        if (removals.isEmpty()) {
            return true;
        }
        var delete = new ButtonType("Delete and Sync", ButtonBar.ButtonData.OK_DONE);
        var dialog = EditorDialogs.alert(Alert.AlertType.CONFIRMATION,
                "Audio and MIDI source files will remain on disk.", delete, ButtonType.CANCEL);
        dialog.setTitle("Library Sync");
        dialog.setHeaderText("Delete " + removals.size() + " project"
                + (removals.size() == 1 ? "" : "s") + "?");
        if (getScene() != null) {
            dialog.initOwner(getScene().getWindow());
            dialog.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        }
        var list = new javafx.scene.control.TextArea(removals.stream()
                .map(item -> removalComputer(item.change()) + " · " + item.path())
                .collect(java.util.stream.Collectors.joining("\n")));
        list.setEditable(false);
        list.setPrefRowCount(Math.min(8, removals.size()));
        dialog.getDialogPane().setContent(new VBox(8, new Label(dialog.getContentText()), list));
        ((Button) dialog.getDialogPane().lookupButton(delete)).setDefaultButton(false);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL)).setDefaultButton(true);
        return dialog.showAndWait().orElse(ButtonType.CANCEL) == delete;
    }

    /**
     * A change with no local item is deleted on the peer, otherwise on this computer.
     */
    private String removalComputer(SyncPlan.Change change) {
        return change.local() == null ? peerName() : network.displayName();
    }

    private String workLabel(Work item, String peer) {
        return item.direction() == SyncPlan.Direction.DELETE
                ? "Delete from " + removalComputer(item.change())
                : directionLabel(item.direction(), peer);
    }

    /**
     * Skipped when the page has no window or it is closed; show() keeps the result dialog
     * non-blocking.
     */
    private void showSyncCompletion() {
        var window = getScene() == null ? null : getScene().getWindow();
        if (window == null || !window.isShowing()) {
            return;
        }
        var result = EditorDialogs.alert(transferView.completedSuccessfully()
                ? Alert.AlertType.INFORMATION : Alert.AlertType.WARNING,
                transferView.resultSummary(), ButtonType.OK);
        result.initOwner(window);
        result.setTitle("Library Sync");
        result.setHeaderText(transferView.resultHeading());
        result.setGraphic(AppIcons.logo(36));
        result.getDialogPane().getStylesheets().setAll(getScene().getStylesheets());
        result.show();
    }

    private static String directionLabel(SyncPlan.Direction direction, String peer) {
        return direction == SyncPlan.Direction.SEND ? "↑ To " + peer : "↓ From " + peer;
    }

    /**
     * Runs on the worker thread. It performs the steps in order, reports each outcome to the
     * transfer view through Platform.runLater, then saves the revisions and the detail log with
     * session.finish.
     */
    private SyncResult execute(SyncNetwork.Session session, List<Work> steps,
            Map<String, String> recorded, Map<String, Set<String>> requiredByPath,
            List<SyncTransferView.Entry> finalItems) {
        // The total counts only copies; deletions move no bytes and add nothing to the progress
        // bar.
        long total = steps.stream().filter(step -> step.direction() != SyncPlan.Direction.DELETE)
                .mapToLong(step -> step.change().source(step.direction()).bytes()).sum();
        long[] completed = {0};
        long started = System.nanoTime();
        // Unselected items start in skipped, so the summary counts them next to items skipped at
        // run time.
        int copied = 0, failed = 0, skipped = finalItems.size(), deleted = 0, cancelled = 0;
        ArrayList<String> details = new ArrayList<>();
        var transferred = new HashMap<String, SyncPlan.Direction>();
        int position = 0;
        SyncResult result;
        // The session closes once the sync finishes.
        try (session) {
            for (Work step : steps) {
                var change = step.change();
                // Cancellation is checked only between steps; each remaining step is marked
                // cancelled, and the loop keeps going to label them all.
                if (cancelRequested.get()) {
                    updateOutcome(step.path(), SyncTransferView.State.CANCELLED,
                            "Sync stopped before this item.");
                    details.add("Cancelled · " + step.path());
                    cancelled++;
                    continue;
                }
                if (step.direction() == SyncPlan.Direction.DELETE) {
                    String computer = change.local() == null
                            ? session.peer.name() : network.displayName();
                    position++;
                    showProgress(position + " / " + steps.size() + " · Delete from " + computer
                            + " · " + change.name(), completed[0], total, started);
                    updateOutcome(step.path(), SyncTransferView.State.COPYING,
                            "Deleting project…");
                    try {
                        session.remove(change);
                        // An empty revision records the path as deleted for session.finish.
                        recorded.put(step.path(), "");
                        details.add("Deleted · " + computer + " · " + step.path());
                        updateOutcome(step.path(), SyncTransferView.State.DELETED,
                                "Deleted from " + computer);
                        deleted++;
                    } catch (Exception exception) {
                        String reason = SyncNetwork.message(exception);
                        details.add("Failed · Delete from " + computer + " · " + step.path());
                        details.add("    " + reason);
                        updateOutcome(step.path(), SyncTransferView.State.FAILED, reason);
                        failed++;
                    }
                    continue;
                }
                SyncPlan.Item item = change.source(step.direction());
                long before = completed[0];
                String label = step.direction() == SyncPlan.Direction.SEND
                        ? network.displayName() + " → " + session.peer.name()
                        : session.peer.name() + " → " + network.displayName();
                position++;
                String progressPhase = position + " / " + steps.size() + " · " + label
                        + " · " + change.name();
                showProgress(progressPhase, before, total, started);
                updateOutcome(step.path(), SyncTransferView.State.COPYING, "");
                try {
                    // A prerequisite counts as satisfied only if an earlier step in this run
                    // transferred it in the same direction; otherwise the item is skipped rather
                    // than copied without it.
                    var missing = requiredByPath.get(step.path()).stream()
                            .filter(path -> transferred.get(path) != step.direction()).toList();
                    if (!missing.isEmpty()) {
                        String sourceProblem = "Required items were not transferred: "
                                + String.join(", ", missing);
                        details.add("Skipped · " + step.path());
                        details.add("    " + sourceProblem);
                        updateOutcome(step.path(), SyncTransferView.State.SKIPPED, sourceProblem);
                        skipped++;
                        continue;
                    }
                    AtomicLong lastProgressUpdate = new AtomicLong();
                    // Progress callbacks are throttled to one update every 150 ms, and bytesSent
                    // is capped at the item size, so one item cannot push the bar past its share.
                    session.transfer(change, step.direction(), bytesSent -> {
                        long now = System.nanoTime();
                        if (now - lastProgressUpdate.get() <= 150_000_000L) {
                            return;
                        }
                        lastProgressUpdate.set(now);
                        showProgress(progressPhase,
                                before + Math.min(item.bytes(), bytesSent),
                                total, started);
                    });
                    transferred.put(step.path(), step.direction());
                    recorded.put(step.path(), item.revision());
                    details.add("Copied · " + label + " · " + step.path());
                    SyncFileChanges.compare(change, step.direction()).details().forEach(
                            detail -> details.add("    " + detail));
                    updateOutcome(step.path(), SyncTransferView.State.COPIED, "");
                    copied++;
                } catch (Exception exception) {
                    String reason = SyncNetwork.message(exception);
                    details.add("Failed · " + label + " · " + step.path());
                    details.add("    " + reason);
                    updateOutcome(step.path(), SyncTransferView.State.FAILED, reason);
                    failed++;
                } finally {
                    // The item's full size is added even when it was skipped or failed, so the
                    // next item's progress starts from the right offset.
                    completed[0] += item.bytes();
                }
            }
            for (var skippedItem : finalItems) {
                details.add("Skipped · " + skippedItem.path());
                details.add("    " + skippedItem.skippedReason());
            }
            // The totals line goes first in the log; deleted and cancelled counts appear only when
            // non-zero.
            details.addFirst(copied + " copied · " + failed + " failed · " + skipped + " skipped"
                    + (deleted == 0 ? "" : " · " + deleted + " deleted")
                    + (cancelled == 0 ? "" : " · " + cancelled + " cancelled"));
            Platform.runLater(() -> {
                // From here the Cancel Sync handler returns early, because only saving is left.
                savingSync = true;
                cancelSync.setDisable(true);
                transferView.progress(0.99, "Saving Sync History…");
            });
            try {
                session.finish(recorded, details);
                result = new SyncResult("", cancelled > 0);
            } catch (Exception exception) {
                // A failure to save becomes a warning result rather than a task failure; leaving
                // the try block still closes the session.
                return new SyncResult("Could not save the Sync result on both computers · "
                        + SyncNetwork.message(exception), cancelled > 0);
            }
        }
        return result;
    }

    private void updateOutcome(String path, SyncTransferView.State state, String reason) {
        Platform.runLater(() -> transferView.outcome(path, state, reason));
    }

    /**
     * Remaining time is elapsed × (1 / fraction − 1): after 30 s at 25%, 30 × 3 = 90 s, shown as
     * "1:30". It is hidden during the first 2 s and when the fraction is 0 or 1.
     */
    private void showProgress(String label, long done, long total, long startedNanoseconds) {
        double elapsedSeconds = (System.nanoTime() - startedNanoseconds) / 1_000_000_000.0;
        double fraction = total == 0 ? 0 : (double) done / total;
        String eta = elapsedSeconds < 2 || fraction <= 0 || fraction >= 1
                ? "" : " · ETA " + duration((long) (elapsedSeconds * (1 / fraction - 1)));
        Platform.runLater(() -> transferView.progress(fraction, label + " · "
                + bytes(done) + " / " + bytes(total) + eta));
    }

    /**
     * Minutes are not wrapped into hours, so 3725 seconds reads "62:05".
     */
    private static String duration(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Uses binary units with one decimal: 1536 reads "1.5 KiB", and anything under 1024 is shown
     * in plain bytes.
     */
    private static String bytes(long value) {
        if (value < 1024) return value + " B";
        if (value < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KiB", value / 1024.0);
        if (value < 1024 * 1024 * 1024)
            return String.format(Locale.ROOT, "%.1f MiB", value / (1024.0 * 1024.0));
        return String.format(Locale.ROOT, "%.1f GiB",
                value / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Closes the session on a background task; the rows are cleared only after the close succeeds.
     */
    private void disconnect() {
        if (session == null || running != null) {
            return;
        }
        var finished = session;
        run(() -> { finished.close(); return true; }, ignored -> {
            session = null;
            clearChanges();
            status.setText("Disconnected.");
        }, failure -> status.setText(SyncNetwork.message(failure)));
    }

    /**
     * Runs work on a named virtual thread and marks the page busy. Task handlers run on the FX
     * thread, clear running, call the matching callback and refresh the buttons; only success also
     * refreshes peers.
     */
    private <T> void run(Callable<T> work, Consumer<T> success, Consumer<Throwable> failure) {
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return work.call();
            }
        };
        running = task;
        updateButtons();
        task.setOnSucceeded(event -> completeTask(() -> {
            running = null;
            success.accept(task.getValue());
            refreshPeers();
            updateButtons();
        }));
        task.setOnFailed(event -> completeTask(() -> {
            running = null;
            failure.accept(task.getException());
            updateButtons();
        }));
        Thread.ofVirtual().name("usongmanage-sync").start(task);
    }

    /**
     * While the cancel-comparison dialog is open, a completion is stored instead of run;
     * cancelComparison runs it once the dialog closes.
     */
    private void completeTask(Runnable completion) {
        if (comparisonAttempt != null && comparisonAttempt.confirming) {
            comparisonAttempt.deferredCompletion = completion;
        } else {
            completion.run();
        }
    }

    /**
     * Central refresh after any state change: it sets control states, recomputes required
     * selection, and rebuilds the Start label and the footer summary.
     */
    private void updateButtons() {
        boolean busy = running != null;
        peers.setDisable(network == null || session != null || busy);
        mode.setDisable(network == null || session != null || busy);
        fullRecheck.setDisable(network == null || busy
                || mode.getSelectionModel().getSelectedIndex() == 1);
        compare.setDisable(network == null || peers.getValue() == null || busy
                || network.receivingSession());
        disconnect.setDisable(session == null || busy);
        tables.forEach(table -> table.setDisable(busy));
        updateRequiredSelection();
        Collection<Work> work = work();
        long enabled = byPath.values().stream().filter(Row::selectable).count();
        long checked = byPath.values().stream().filter(Row::selectable)
                .filter(row -> row.selected.get()).count();
        all.setDisable(busy || enabled == 0);
        all.setSelected(enabled > 0 && checked == enabled);
        // With a session but nothing to send and no open conflicts, Start becomes Finish
        // Comparison, which still runs synchronize to close the session.
        start.setText(session != null && work.isEmpty() && unresolvedRequired.isEmpty()
                ? "Finish Comparison" : "Start Sync");
        start.setDisable(session == null || busy);
        // Unresolved counts listed rows still in CONFLICT plus linked-data conflicts required by a
        // selected item.
        long unresolved = byPath.values().stream()
                .filter(row -> !SyncMetadata.includes(row.change.path()))
                .filter(row -> row.choice.get() == SyncPlan.Direction.CONFLICT).count()
                + unresolvedRequired.size();
        long equal = byPath.values().stream()
                .filter(row -> !SyncMetadata.includes(row.change.path()) && !row.metadataOnly
                        && row.change.direction() == SyncPlan.Direction.SAME).count();
        summary.setText(session == null ? "" : checked + " selected · "
                + bytes(work.stream().filter(step -> step.direction() != SyncPlan.Direction.DELETE)
                        .mapToLong(step -> step.change().source(step.direction()).bytes()).sum())
                + " · " + equal + " unchanged · " + unresolved + " unresolved"
                + (byPath.values().stream().anyMatch(row -> row.required.get())
                        ? " · Required items included automatically" : ""));
    }

    /**
     * Falls back to generic wording when no session is open.
     */
    private String peerName() {
        return session == null ? "other computer" : session.peer.name();
    }

    /**
     * Returns the source item's problem if it has one, else the warnings for that direction joined
     * by newlines; empty when there is no source item.
     */
    private static String problem(Row row) {
        SyncPlan.Item item = row.change.source(row.choice.get());
        return item == null ? "" : item.problem().isEmpty()
                ? String.join("\n", row.change.warnings(row.choice.get())) : item.problem();
    }

    /**
     * Builds a plain-text report for one row; an unresolved conflict lists the changes for each
     * direction so the two can be compared.
     */
    private void showFileChanges(Row row) {
        var items = new ArrayList<String>();
        if (row.metadataOnly) {
            items.add("Only linked library data changes.");
        } else if (row.choice.get() == SyncPlan.Direction.DELETE) {
            items.add("Delete from " + removalComputer(row.change));
            items.add(row.change.path());
        } else if (row.choice.get() == SyncPlan.Direction.CONFLICT
                && row.change.removal() != null) {
            items.add("The remaining project changed since the previous sync.");
        } else if (row.choice.get() == SyncPlan.Direction.CONFLICT) {
            for (SyncPlan.Direction side : List.of(SyncPlan.Direction.SEND,
                    SyncPlan.Direction.RECEIVE)) {
                items.add(directionLabel(side, peerName()));
                items.addAll(SyncFileChanges.compare(row.change, side).details());
                items.add("");
            }
        } else {
            items.addAll(SyncFileChanges.compare(row.change, row.choice.get()).details());
        }
        // warnings(...) being empty means problem() is the item's own problem, which the file
        // comparison does not show, so it is appended.
        if (!problem(row).isEmpty() && row.change.warnings(row.choice.get()).isEmpty()) {
            items.add(problem(row));
        }
        showDetailDialog("Sync Changes", row.change.name(), String.join("\n", items));
    }

    /**
     * Modal read-only viewer with wrapped text, styled like the main scene.
     */
    private void showDetailDialog(String title, String subject, String body) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(getScene().getWindow());
        dialog.setTitle(title);
        DialogPane pane = dialog.getDialogPane();
        pane.getStylesheets().setAll(getScene().getStylesheets());
        pane.setPrefWidth(660);
        pane.getButtonTypes().add(ButtonType.CLOSE);
        var list = new javafx.scene.control.TextArea(body);
        list.setEditable(false);
        list.setWrapText(true);
        list.getStyleClass().add("sync-file-changes");
        pane.setContent(new VBox(8, new Label(subject), list));
        dialog.showAndWait();
    }

    /**
     * A failure to read the history is shown in the status line instead of a dialog.
     */
    private void showHistory() {
        try {
            new SyncHistoryDialog(getScene().getWindow(),
                    network.recentSessions()).showAndWait();
        } catch (Exception exception) {
            status.setText(SyncNetwork.message(exception));
        }
    }

    /**
     * Parses an ISO-8601 instant and formats it in the system time zone as day, short month, year
     * and 24-hour time.
     */
    public static String formatTime(String storage) {
        return DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(storage));
    }

    @Override
    public Node view() {
        return this;
    }

    @Override
    public void onShown() {
        // Refreshed on every show, so a name changed in Settings appears when the user returns.
        localName.setText(network == null ? "" : "Visible as " + network.displayName());
        refreshPeers();
    }

    @Override
    public boolean isBusy() {
        return running != null;
    }

    @Override
    public String busyNavigationMessage() {
        return "Library Sync is running. You can switch screens when this step finishes.";
    }

    /**
     * Stops discovery and closes an idle session on a virtual thread, so the UI does not wait on
     * the network; a session in use by a running task is left to that task.
     */
    @Override
    public void close() {
        discoveryTimer.stop();
        var active = session;
        if (active != null && running == null) {
            Thread.ofVirtual().start(active::close);
        }
    }

    /**
     * Per-change UI state: requested is what the user asked for, selected is the effective value
     * shown in the checkbox, and required marks rows forced on by a dependency.
     */
    private static final class Row {
        final SyncPlan.Change change;
        final SimpleBooleanProperty selected = new SimpleBooleanProperty(), required = new SimpleBooleanProperty();
        boolean requested;
        boolean metadataOnly;

        final SimpleObjectProperty<SyncPlan.Direction> choice;

        Row(SyncPlan.Change change) {
            this.change = change;
            // A removal whose remaining copy was modified starts unresolved, so the user must
            // decide between keeping and deleting.
            choice = new SimpleObjectProperty<>(change.removal() != null
                    && change.removal().modified()
                    ? SyncPlan.Direction.CONFLICT : change.direction());
            // Transferable differences start selected.
            requested = !SyncMetadata.includes(change.path()) && transferable();
            selected.set(requested);
        }

        /**
         * Metadata paths are never user-selectable; metadata-only rows are, even though their own
         * choice is SAME.
         */
        boolean selectable() {
            return !SyncMetadata.includes(change.path()) && (metadataOnly || transferable());
        }

        /**
         * A row can transfer only when its choice is a real movement and the source is clean. For
         * example, SEND with a source problem, or any CONFLICT or SAME choice, returns false.
         */
        boolean transferable() {
            var direction = choice.get();
            if (direction == SyncPlan.Direction.DELETE) {
                return change.removal() != null && change.removal().allowed();
            }
            return (direction == SyncPlan.Direction.SEND || direction == SyncPlan.Direction.RECEIVE)
                    && change.source(direction).problem().isEmpty()
                    && change.warnings(direction).isEmpty();
        }
    }

    private record Work(String path, SyncPlan.Change change, SyncPlan.Direction direction) {
    }

    /**
     * Record equality lets the visited set in updateRequiredSelection expand each item and
     * direction pair only once.
     */
    private record TransferSource(SyncPlan.Item item, SyncPlan.Direction direction) {
    }

    /**
     * An empty warning means the sync history was saved on both computers.
     */
    private record SyncResult(String warning, boolean cancelled) {
    }

    private record Comparison(SyncNetwork.Session session, List<SyncPlan.Change> changes) {
    }

    /**
     * Shared between the FX thread and the worker: the volatile fields cross threads, while
     * confirming and deferredCompletion are used only on the FX thread.
     */
    private final class ComparisonAttempt {
        /**
         * Sent with connect and with cancelConnection, so a cancel withdraws this exact pending
         * request.
         */
        final String requestId = UUID.randomUUID().toString();
        volatile SyncDiscovery.Peer connecting;
        volatile boolean cancelled;
        boolean confirming;
        Runnable deferredCompletion;
        private Thread scanner;

        /**
         * Synchronized with cancel, so either the scan is refused or its thread is registered in
         * time to be interrupted.
         */
        synchronized boolean beginScan() {
            if (cancelled) {
                return false;
            }
            scanner = Thread.currentThread();
            return true;
        }

        synchronized void endScan() {
            scanner = null;
        }

        /**
         * Interrupts a running scan. If a connection is still pending, a background thread retries
         * cancelConnection up to 25 times, 200 ms apart (about 5 s), stopping early once it
         * succeeds or connecting clears.
         */
        synchronized void cancel() {
            cancelled = true;
            if (scanner != null) {
                scanner.interrupt();
            }
            SyncDiscovery.Peer target = connecting;
            if (target == null) {
                return;
            }
            Thread.ofVirtual().name("usongmanage-cancel-compare").start(() -> {
                // Keep withdrawing the pending request while the connection attempt is open.
                for (int attempts = 0; attempts < 25 && connecting != null; attempts++) {
                    if (network.cancelConnection(target, requestId)) {
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            });
        }
    }
}
