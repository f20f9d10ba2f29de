/*
 * Builds a preview for importing a Virtual Playlist, either from a local JSON file or from
 * playlists fetched from a uRemoteManage host on the local network, and hands a resolved draft to
 * the playlist editor for saving. While discovery is visible, a three-second timer starts
 * discovery passes on virtual threads and updates the host label and buttons. Fetching, duration
 * estimation and song matching all go through run, which keeps one current task, raises busy to
 * disable the input cards, and drops results from tasks it has replaced. The chosen source sits in
 * file or remoteJson, and loadPreview reads remoteJson when both are set. close stops discovery
 * and cancels pending work.
 */
package com.js.usongmanage.importer;

import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.playlist.PlaylistEditorWindow;
import com.js.usongmanage.playlist.VirtualPlaylistImport;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

final class VirtualPlaylistImportPane extends VBox implements AutoCloseable {
    private final Window owner;
    private final ApplicationSettings settings;
    private final Runnable onSaved;
    /**
     * Shared by discovery passes and playlist fetches.
     */
    final RemotePlaylistClient remote = new RemotePlaylistClient();
    /**
     * Host shown in the status label; finishDiscovery keeps the same host across passes while its
     * id is still found.
     */
    private RemotePlaylistClient.Host discoveredHost;
    private final Button importRemote = new Button("Get playlists");
    private final Button manualAddress = new Button("Enter address…");
    private final ProgressIndicator discoveryProgress = new ProgressIndicator();
    private final Label discoveryStatus = new Label();
    private final ListView<RemotePlaylistClient.Playlist> remotePlaylists = new ListView<>();
    /**
     * Estimated seconds keyed by a playlist's JSON text; a missing or non-finite value makes its
     * cell read "Duration unavailable".
     */
    private final Map<String, Double> remoteDurations = new HashMap<>();
    private final Timeline discoveryTimer;
    /**
     * Discovery pass in flight; while non-null, discover starts no new pass, and finishDiscovery
     * uses it to ignore completions from a pass it no longer tracks.
     */
    private Task<List<RemotePlaylistClient.Host>> discovery;
    /**
     * System.nanoTime() value that starts the 30-second "Looking for…" window in renderDiscovery.
     */
    private long lookingSince;
    /**
     * Normalized endpoint of the last request, used to prefill the address dialog.
     */
    private String lastAddress = "";
    /**
     * JSON of the previewed remote playlist.
     */
    private String remoteJson;
    private final ComboBox<SupportedDevice> devices = new ComboBox<>();
    private final Label fileLabel = new Label("No file selected");
    private final Label status = new Label();
    private final Label playlistName = new Label();
    private final TableView<VirtualPlaylistImport.PreviewSong> songs = new TableView<>();
    private final Button edit = new Button("Edit & Save…");
    /**
     * True from the moment run starts a task until that task succeeds or fails, or until close.
     */
    private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper();
    private Path file;
    /**
     * Last matching result; Edit & Save is enabled only when it carries a draft.
     */
    private VirtualPlaylistImport.Result preview;
    /**
     * Task started most recently by run; completions from any other task are ignored.
     */
    private Task<?> task;

    VirtualPlaylistImportPane(Window owner, ApplicationSettings settings, Runnable onSaved) {
        this.owner = owner;
        this.settings = settings;
        this.onSaved = onSaved;

        Button open = new Button("Open file…");
        open.setOnAction(event -> chooseFile());

        // Offers only uTrack24 and uTrack-X32, and only those enabled in settings; if neither is
        // enabled the box stays empty and updateActions shows a hint.
        devices.getItems().setAll(List.of(SupportedDevice.UTRACK24, SupportedDevice.UTRACK_X32).stream()
                .filter(settings.devices()::contains).toList());
        devices.setPromptText("Choose device");
        devices.setConverter(new StringConverter<>() {
            @Override public String toString(SupportedDevice device) {
                return device == null ? "" : device.getDisplayName();
            }

            @Override public SupportedDevice fromString(String label) {
                // The box is not editable, so only toString is used.
                throw new UnsupportedOperationException();
            }
        });
        // Preselects the first enabled device so a preview can start without a choice; with no
        // devices nothing is selected.
        devices.getSelectionModel().selectFirst();
        // A new device changes both duration estimates and song matching, so deviceChanged reruns
        // them.
        devices.setOnAction(event -> deviceChanged());

        VBox source = DetailLayout.card("From File", new FlowPane(8, 8, open, fileLabel));

        discoveryProgress.setPrefSize(18, 18);
        discoveryProgress.setMaxSize(18, 18);
        // Binding managed to visible stops the hidden spinner from taking space in the row.
        discoveryProgress.managedProperty().bind(discoveryProgress.visibleProperty());
        discoveryStatus.getStyleClass().add("settings-hint");
        // Stays disabled until renderDiscovery has a host to offer.
        importRemote.setDisable(true);
        importRemote.setOnAction(event -> {
            // The null check covers a click arriving after the host was forgotten but before the
            // button was disabled.
            if (discoveredHost != null) requestPlaylists(discoveredHost.endpoint());
        });
        manualAddress.setOnAction(event -> requestAddress());
        FlowPane remoteButtons = new FlowPane(8, 8, discoveryProgress, discoveryStatus, importRemote, manualAddress);
        remoteButtons.setAlignment(Pos.CENTER_LEFT);
        remotePlaylists.setAccessibleText("Virtual Playlists from uRemoteManage");
        remotePlaylists.getStyleClass().add("remote-playlist-list");
        // Must match the 52-pixel row height used in the preferred-height binding below.
        remotePlaylists.setFixedCellSize(52.0);
        remotePlaylists.setMinHeight(Control.USE_PREF_SIZE);
        // Show between one and three rows, plus a small border allowance
        remotePlaylists.prefHeightProperty().bind(Bindings.createDoubleBinding(
                () -> 6.0 + 52 * Math.clamp(remotePlaylists.getItems().size(), 1, 3),
                remotePlaylists.getItems()));
        // Equals the preferred height for three rows: 6 + 52 × 3 = 162, so a list of five
        // playlists scrolls instead of growing.
        remotePlaylists.setMaxHeight(162.0);
        remotePlaylists.setCellFactory(listView -> new ListCell<>() {
            private final Label title = new Label();
            private final Label metadata = new Label();
            private final Label action = new Label("Preview ›");
            private final VBox details = new VBox(2, title, metadata);
            private final HBox row = new HBox(10, details, action);

            {
                row.setAlignment(Pos.CENTER_LEFT);
                HBox.setHgrow(details, Priority.ALWAYS);
                details.setMinWidth(0);
                title.setMaxWidth(Double.MAX_VALUE);
                title.getStyleClass().add("remote-playlist-title");
                metadata.getStyleClass().add("settings-hint");
                action.getStyleClass().add("remote-playlist-action");
            }

            @Override protected void updateItem(RemotePlaylistClient.Playlist playlist, boolean empty) {
                super.updateItem(playlist, empty);
                if (empty || playlist == null) {
                    setGraphic(null);
                    setAccessibleText(null);
                    return;
                }

                title.setText(playlist.toString());

                int count = playlist.songCount();
                // A playlist with zero songs counts as zero seconds without a lookup; any other
                // playlist with no stored estimate gets NaN.
                double seconds = count == 0 ? 0 : remoteDurations.getOrDefault(playlist.json(), Double.NaN);
                String duration = Double.isFinite(seconds)
                        ? "Est. " + LibraryRowInfo.formatDuration(seconds)
                        : "Duration unavailable";
                // For example, one song with an estimate reads "1 song · Est. …", while three
                // songs with no estimate read "3 songs · Duration unavailable".
                metadata.setText(count + (count == 1 ? " song" : " songs") + " · " + duration);
                setAccessibleText(playlist + ", " + metadata.getText() + ", preview playlist");
                setGraphic(row);
            }
        });
        // Choosing a row starts its preview; clearing the selection elsewhere fires with null,
        // which is ignored here.
        remotePlaylists.getSelectionModel().selectedItemProperty().addListener((observable, before, selected) -> {
            if (selected != null) previewRemotePlaylist(selected);
        });
        VBox results = DetailLayout.card("Playlists from uRemoteManage", remotePlaylists);
        // Hides the results card, and through managed its space too, until a fetch returns at
        // least one playlist.
        results.visibleProperty().bind(Bindings.isNotEmpty(remotePlaylists.getItems()));
        results.managedProperty().bind(results.visibleProperty());
        VBox network = DetailLayout.card("From uRemoteManage (local network)", remoteButtons, results);
        // Blocks discovery buttons and list selection while a background task runs.
        network.disableProperty().bind(busy);

        // The timer fires every three seconds, but discover returns early while a previous pass is
        // still running.
        discoveryTimer = new Timeline(new KeyFrame(Duration.seconds(3), event -> discover()));
        // Runs until setDiscoveryVisible(false) or close stops it.
        discoveryTimer.setCycleCount(Animation.INDEFINITE);

        VBox destination = DetailLayout.card("Project Library",
                new FlowPane(8, 8, new Label("Device"), devices));

        source.disableProperty().bind(busy);
        destination.disableProperty().bind(busy);
        fileLabel.setWrapText(true);
        status.getStyleClass().add("settings-hint");

        playlistName.getStyleClass().add("detail-key");
        playlistName.setWrapText(true);
        songs.getStyleClass().add("song-table");
        songs.setPlaceholder(new Label("Choose a Virtual Playlist to preview its songs."));
        songs.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        TableColumn<VirtualPlaylistImport.PreviewSong, String> number = column("#", song -> Integer.toString(song.number()), 48);
        number.setMaxWidth(60);
        TableColumn<VirtualPlaylistImport.PreviewSong, String> project = column("Project Library", song ->
                song.problem() == null ? song.projectPath().toString() : song.problem(), 320);
        project.setCellFactory(ignored -> new TableCell<>() {
            @Override protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                // Long paths are cut off in the cell, so the full text is repeated in a tooltip.
                setTooltip(empty || value == null ? null : new Tooltip(value));
            }
        });
        songs.getColumns().setAll(List.of(
                number,
                column("Song", VirtualPlaylistImport.PreviewSong::title, 250),
                column("Start mode", VirtualPlaylistImportPane::startMode, 170),
                project));
        VBox.setVgrow(songs, Priority.ALWAYS);
        // Edit rereads the source with the current device before opening the editor rather than
        // reusing the shown preview.
        edit.setOnAction(event -> loadPreview(true));
        VBox review = DetailLayout.card("Playlist preview", playlistName, songs);
        VBox.setVgrow(review, Priority.ALWAYS);

        VBox body = new VBox(12, source, network, destination, review);
        body.setPadding(new Insets(12, 18, 12, 18));
        VBox.setVgrow(body, Priority.ALWAYS);
        DetailLayout.footerText(status);
        getChildren().addAll(body, DetailLayout.footer(status, edit));
        // Edit depends on busy as well as the preview, so any change of busy reevaluates it.
        busy.addListener(observable -> updateActions());
        updateActions();
    }

    private static TableColumn<VirtualPlaylistImport.PreviewSong, String> column(
            String title,
            Function<VirtualPlaylistImport.PreviewSong, String> value,
            double width
    ) {
        TableColumn<VirtualPlaylistImport.PreviewSong, String> column = new TableColumn<>(title);
        // Each row gets a new read-only property computed once from the song; columns cannot be
        // sorted or moved, which keeps playlist order.
        column.setCellValueFactory(row -> new ReadOnlyStringWrapper(value.apply(row.getValue())));
        column.setPrefWidth(width);
        column.setSortable(false);
        column.setReorderable(false);
        return column;
    }

    private static String startMode(VirtualPlaylistImport.PreviewSong song) {
        // A song with no mode shows a dash; a wait period shows its delay, for example "Delay · 5
        // s".
        return song.mode() == null ? "—" : switch (song.mode()) {
            case WAIT_FOR_BUTTON_PRESS -> "Wait for Play";
            case NO_WAIT -> "No Wait";
            case WAIT_PERIOD -> "Delay · " + song.delaySeconds() + " s";
        };
    }

    ReadOnlyBooleanProperty busyProperty() { return busy.getReadOnlyProperty(); }

    private void chooseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Open Virtual Playlist");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "uRemoteManage Virtual Playlist", "*.virtual-playlist.json", "*.json"));
        File selected = chooser.showOpenDialog(owner);
        // Cancelling the chooser leaves the current source and preview as they are.
        if (selected == null) return;
        // Dropping the remote selection and JSON makes loadPreview read the file; the selection
        // listener ignores the null this fires.
        remotePlaylists.getSelectionModel().clearSelection();
        remoteJson = null;
        file = selected.toPath();
        fileLabel.setText(file.toString());
        loadPreview(false);
    }

    void setDiscoveryVisible(boolean visible) {
        // Restarting only when the timer is not running keeps repeated show calls from resetting
        // the 30-second search window.
        if (visible && discoveryTimer.getStatus() != Animation.Status.RUNNING) {
            lookingSince = System.nanoTime();
            renderDiscovery();
            discoveryTimer.playFromStart();
            // Starts a pass at once instead of waiting for the first three-second tick.
            discover();
        } else if (!visible) {
            discoveryTimer.stop();
            // Clearing discovery makes finishDiscovery ignore any late result from the cancelled
            // pass.
            if (discovery != null) discovery.cancel();
            discovery = null;
            discoveredHost = null;
            importRemote.setDisable(true);
            manualAddress.setDisable(false);
            discoveryProgress.setVisible(false);
        }
    }

    private void discover() {
        // Allows only one discovery pass at a time.
        if (discovery != null) return;
        renderDiscovery();
        Task<List<RemotePlaylistClient.Host>> job = new Task<>() {
            @Override protected List<RemotePlaylistClient.Host> call() throws Exception {
                return remote.discover();
            }
        };
        discovery = job;
        job.setOnSucceeded(event -> finishDiscovery(job, job.getValue()));
        // A failed pass counts as finding no hosts.
        job.setOnFailed(event -> finishDiscovery(job, List.of()));
        Thread.ofVirtual().name("usongmanage-find-uremote").start(job);
    }

    private void finishDiscovery(Task<List<RemotePlaylistClient.Host>> job, List<RemotePlaylistClient.Host> found) {
        // Results from a pass that was cancelled or replaced are dropped.
        if (discovery != job) return;
        discovery = null;
        RemotePlaylistClient.Host previous = discoveredHost;
        // Keeps the previous host if a host with the same id is found again; otherwise takes the
        // first one found, or null when none are.
        discoveredHost = found.stream()
                .filter(host -> previous != null && host.id().equals(previous.id()))
                .findFirst()
                .orElse(found.isEmpty() ? null : found.getFirst());
        // Losing a host that was shown restarts the search window, so the spinner and "Looking
        // for…" return for another 30 seconds.
        if (discoveredHost == null && previous != null) lookingSince = System.nanoTime();
        renderDiscovery();
    }

    private void renderDiscovery() {
        // Searching means no host and under 30 seconds since lookingSince; after that the label
        // reads "not found", though the timer keeps starting passes.
        boolean searching = discoveredHost == null
                && System.nanoTime() - lookingSince < java.time.Duration.ofSeconds(30).toNanos();
        discoveryProgress.setVisible(searching);
        discoveryStatus.setText(discoveredHost != null ? discoveredHost.toString()
                : searching ? "Looking for uRemoteManage…" : "uRemoteManage not found");
        importRemote.setDisable(discoveredHost == null);
        // Manual entry is offered only while no host is known; the Get playlists button works only
        // once a host is known.
        manualAddress.setDisable(discoveredHost != null);
    }

    private void requestAddress() {
        TextInputDialog dialog = new TextInputDialog(lastAddress);
        configure(dialog, "Connect to uRemoteManage");
        dialog.setContentText("Address");
        dialog.getEditor().setPromptText("192.168.1.20:8080");
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Get playlists");
        // Only a confirmed dialog fetches; cancelling does nothing.
        dialog.showAndWait().ifPresent(this::requestPlaylists);
    }

    private void requestPlaylists(String address) {
        // Normalizes the typed address; if that throws, its message goes to the footer and nothing
        // is fetched.
        try { lastAddress = RemotePlaylistClient.endpoint(address).toString(); }
        catch (IOException error) {
            status.setText(error.getMessage());
            return;
        }
        // Copied into a local so the background lambda does not read the field, which a later
        // request may overwrite.
        String endpoint = lastAddress;
        status.setText("Getting playlists from uRemoteManage…");
        // The device is read on the FX thread before the work moves to a background thread.
        SupportedDevice device = devices.getValue();
        run(() -> {
            List<RemotePlaylistClient.Playlist> playlists = remote.fetch(endpoint);
            // Fetching and estimating happen in one background call, so the list and its durations
            // arrive together.
            return new RemoteResults(playlists, estimate(playlists, device));
        }, result -> {
            List<RemotePlaylistClient.Playlist> playlists = result.playlists();
            applyDurations(playlists, result.durations());
            // Clearing the selection before replacing the items keeps the old selection from
            // starting a preview.
            remotePlaylists.getSelectionModel().clearSelection();
            remotePlaylists.getItems().setAll(playlists);
            // A remote playlist preview is discarded because that playlist may be missing from the
            // new list; a file preview stays.
            if (remoteJson != null) {
                remoteJson = null;
                fileLabel.setText("No file selected");
                preview = null;
                playlistName.setText("");
                songs.getItems().clear();
                updateActions();
            }
            status.setText(playlists.isEmpty()
                    ? "No Virtual Playlists are available in uRemoteManage."
                    : "");
        });
    }

    private List<Double> estimate(List<RemotePlaylistClient.Playlist> playlists, SupportedDevice device)
            throws InterruptedIOException {
        // Returns one estimate per playlist in list order, which applyDurations relies on when it
        // pairs them by index.
        return new VirtualPlaylistImport().estimateDurations(
                playlists.stream().map(RemotePlaylistClient.Playlist::json).toList(), settings, device);
    }

    private void applyDurations(List<RemotePlaylistClient.Playlist> playlists, List<Double> durations) {
        remoteDurations.clear();
        for (int i = 0; i < playlists.size(); i++) remoteDurations.put(playlists.get(i).json(), durations.get(i));
        // The map is not observable, so cells are redrawn to show the new durations.
        remotePlaylists.refresh();
    }

    private void deviceChanged() {
        // A snapshot lets the background estimate and applyDurations work on the same list even if
        // the items change meanwhile.
        List<RemotePlaylistClient.Playlist> playlists = List.copyOf(remotePlaylists.getItems());
        if (playlists.isEmpty()) {
            // With no remote playlists, only a file preview needs matching against the new device.
            loadPreview(false);
            return;
        }
        SupportedDevice device = devices.getValue();
        run(() -> estimate(playlists, device), durations -> {
            applyDurations(playlists, durations);
            RemotePlaylistClient.Playlist selected = remotePlaylists.getSelectionModel().getSelectedItem();
            // Previews the selected remote playlist again with the new device, or otherwise
            // whatever file is set.
            if (selected != null) previewRemotePlaylist(selected);
            else loadPreview(false);
        });
    }

    private void previewRemotePlaylist(RemotePlaylistClient.Playlist selected) {
        file = null;
        remoteJson = selected.json();
        fileLabel.setText("No file selected");
        // An empty playlist needs no matching: its name and a message are shown without background
        // work, and Edit stays disabled.
        if (selected.songCount() == 0) {
            preview = null;
            playlistName.setText(selected.toString());
            songs.getItems().clear();
            status.setText("This playlist has no songs.");
            updateActions();
        } else loadPreview(false);
    }

    private void configure(Dialog<?> dialog, String title) {
        dialog.initOwner(owner);
        dialog.setTitle(title);
        // Dialogs have their own scene, so the application theme is added to each one.
        dialog.getDialogPane().getStylesheets().add(getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());
    }

    private void updateActions() {
        // Edit needs no task running and a preview that produced a draft.
        edit.setDisable(busy.get() || preview == null || preview.draft() == null);
        // While no supported device is enabled, this hint replaces whatever status was set.
        if (devices.getItems().isEmpty())
            status.setText("Enable uTrack24 or uTrack-X32 in Settings to import a Virtual Playlist.");
    }

    private void loadPreview(boolean openEditor) {
        SupportedDevice device = devices.getValue();
        // Source and device are captured on the FX thread so the background read ignores later
        // changes.
        Path selectedFile = file;
        String selectedJson = remoteJson;
        // The old preview is cleared first, so nothing stale stays shown when there is nothing to
        // read.
        preview = null;
        playlistName.setText("");
        songs.getItems().clear();
        status.setText("");
        updateActions();
        // Needs a file or remote JSON and a device; otherwise the view stays empty.
        if ((selectedFile == null && selectedJson == null) || device == null) return;
        status.setText("Matching songs in the Project Library…");
        VirtualPlaylistImport importer = new VirtualPlaylistImport();
        // Reads remoteJson when it is set, otherwise the file.
        run(() -> selectedJson == null
                ? importer.read(selectedFile, settings, device)
                : importer.readJson(selectedJson, settings, device), result -> {
            preview = result;
            playlistName.setText(result.name());
            songs.getItems().setAll(result.songs());
            status.setText(result.problems().isEmpty()
                    ? ""
                    : "Resolve the listed songs in the Project Library, then import the playlist again.");
            updateActions();
            // The editor opens only on an Edit request and only when matching produced a draft;
            // otherwise the listed problems stay on screen.
            if (openEditor && result.draft() != null) showEditor(result);
        });
    }

    private void showEditor(VirtualPlaylistImport.Result result) {
        PlaylistEditorWindow.showImportedProject(owner, settings, result.draft(), path -> {
            // After a save the library is told to refresh and the preview is cleared, which
            // disables Edit until the playlist is previewed again.
            onSaved.run();
            status.setText("Saved to Project Library · " + path.getFileName());
            preview = null;
            updateActions();
        });
    }

    private <T> void run(Callable<T> operation, Consumer<T> success) {
        Task<T> job = new Task<>() {
            @Override protected T call() throws Exception { return operation.call(); }
        };
        // A new task replaces the current one; an older task keeps running, but its handlers
        // return early.
        task = job;
        busy.set(true);
        job.setOnSucceeded(event -> {
            if (task != job) return;
            task = null;
            // Busy is cleared before the success handler runs, so a handler that calls run again,
            // as deviceChanged does through loadPreview, sets busy back to true.
            busy.set(false);
            success.accept(job.getValue());
        });
        job.setOnFailed(event -> {
            if (task != job) return;
            task = null;
            busy.set(false);
            Throwable error = job.getException();
            // Uses the exception's string form when it has no message.
            status.setText(error.getMessage() == null ? error.toString() : error.getMessage());
        });
        Thread.ofVirtual().name("usongmanage-virtual-playlist-import").start(job);
    }

    @Override public void close() {
        setDiscoveryVisible(false);
        // Cancelling the task and clearing the field makes any late completion fail the identity
        // check in run.
        if (task != null) task.cancel();
        task = null;
        busy.set(false);
    }

    /**
     * Carries one background result: the fetched playlists and their estimates in the same order.
     */
    private record RemoteResults(List<RemotePlaylistClient.Playlist> playlists, List<Double> durations) {}
}
