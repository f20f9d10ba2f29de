/*
 * This pane lets the user pick a folder holding one subfolder per song and a destination folder
 * for a device, scan the songs into a preview tree, and save the ticked songs. The folder and
 * format controls feed options(). Scan runs service.scan on a background thread through run() and
 * builds one top-level row per song, with child rows for channels, MIDI and problems. Import runs
 * service.save for each ticked song and writes each outcome back into that song's row. A change of
 * source, destination, device, rate or bit depth calls clearPreview, so a preview is dropped when
 * the folder or format settings it was scanned with change.
 */
package com.js.usongmanage.importer;

import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryRowInfo;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;
import com.js.usongmanage.song.BatchSongImport;
import com.js.usongmanage.song.SongDraft;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

final class BatchSongImportPane extends VBox {

  private final Window owner;
  private final ComboBox<SupportedDevice> device = new ComboBox<>();
  private final ComboBox<Integer> rate = new ComboBox<>();
  private final ComboBox<Integer> bits = new ComboBox<>();
  private final CheckBox keepMixer = new CheckBox("Keep mixer settings and markers when updating");
  private final CheckBox override = new CheckBox("Override track level");
  private final ComboBox<Integer> volume = new ComboBox<>();
  private final Button scan = new Button("Scan folders");
  private final Button start = new Button("Import selected songs");
  private final Label status = new Label();
  private final Label sourcePath = new Label("Choose a folder containing one subfolder per song.");
  private final Label destinationPath = new Label();
  private final TreeTableView<Entry> rows = new TreeTableView<>();
  private final TextField filter = DetailLayout.listSearch("import-wav-search", "Find songs or WAV files");
  private final Label counts = new Label();
  private final CheckBox problemsOnly = new CheckBox("Problems only");
  private final Label channelLimit = new Label();
  /**
   * Every scanned song row in scan order, including rows the filter hides. The tree root shows
   * only the filtered subset of this list.
   */
  private final List<TreeItem<Entry>> songRows = new ArrayList<>();
  private final HBox resultTools = new HBox(8);
  /**
   * True once an import has finished. It keeps Import disabled and switches the counts to
   * saved/failed totals until clearPreview resets it.
   */
  private boolean results;
  /**
   * Pairs each song row's Entry with the scanned Song, so the rows the user ticks can be mapped
   * back to the songs to save.
   */
  private final List<Selection> selections = new ArrayList<>();
  private final ApplicationSettings settings;
  private final BatchSongImport service;
  private final Runnable onImported;
  private final VBox controls;
  /**
   * Null until a source folder is chosen, and Scan stays disabled until then.
   */
  private Path source;
  /**
   * Set by choosing a device, which points it at that device's multitrack songs folder, or by
   * browsing.
   */
  private Path destination;
  /**
   * True while a background task runs. Other code sees it only through busyProperty.
   */
  private final ReadOnlyBooleanWrapper busy = new ReadOnlyBooleanWrapper();

  BatchSongImportPane(
      Window owner, ApplicationSettings settings, Runnable onImported) {
    this.owner = owner;
    this.settings = settings;
    this.onImported = onImported;
    service = new BatchSongImport(settings);
    Button chooseSource = new Button("Browse…", LibraryIcons.action("Open folder"));
    chooseSource.setOnAction(
        event -> {
          // The chooser starts in the settings' audio file library until a source has been picked,
          // and after that in the last source.
          Path selected =
              choose(
                  "Choose the folder containing song folders",
                  source == null ? settings.audioFileLibrary() : source);
          // Cancelling the dialog leaves the current source and preview unchanged.
          if (selected == null) {
            return;
          }
          source = selected;
          sourcePath.setText(source.toString());
          clearPreview();
        });
    Button chooseDestination = new Button("Browse…", LibraryIcons.action("Open folder"));
    chooseDestination.setOnAction(
        event -> {
          // destination may still be null here, in which case the chooser opens without an initial
          // folder.
          Path selected = choose("Choose a folder under Multitrack Songs", destination);
          if (selected == null) {
            return;
          }
          destination = selected;
          destinationPath.setText(selected.toString());
          clearPreview();
        });
    device.setConverter(
        new StringConverter<>() {
          @Override
          public String toString(SupportedDevice value) {
            return value == null ? "" : value.getDisplayName();
          }

          @Override
          public SupportedDevice fromString(String value) {
            throw new UnsupportedOperationException();
          }
        });
    // The device list leaves out LR_16 and is sorted by the device type's natural order.
    device.getItems()
        .setAll(
            settings.devices().stream()
                .filter(item -> item != SupportedDevice.LR_16)
                .sorted(Comparator.naturalOrder())
                .toList());
    device
        .valueProperty()
        .addListener(
            (obs, previous, current) -> {
              // A null device is ignored, so rate, bits and destination keep their last values.
              if (current == null) {
                return;
              }
              // The rate and bit depth choices depend on the device, so they are refilled and
              // reset to 48000 and 24 whenever the device changes.
              rate.getItems().setAll(SongDraft.rates(current));
              bits.getItems().setAll(SongDraft.resolutions(current));
              rate.setValue(48000);
              bits.setValue(24);
              destination =
                  ProjectLibraryLayout.devicePath(settings, current)
                      .resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName());
              destinationPath.setText(destination.toString());
              clearPreview();
            });
    keepMixer.setSelected(true);
    // The volume choices run from 0 down to -12 dB in 1 dB steps: rangeClosed(0, 12) gives 0..12,
    // and negating each gives 0, -1, …, -12.
    volume
        .getItems()
        .setAll(IntStream.rangeClosed(0, 12).map(i -> -i).boxed().toList());
    volume.setValue(-12);
    // The level can only be edited while Override is ticked. options() passes null as the level
    // otherwise.
    volume.disableProperty().bind(override.selectedProperty().not());
    rate.valueProperty().addListener((obs, before, after) -> clearPreview());
    bits.valueProperty().addListener((obs, before, after) -> clearPreview());
    scan.setGraphic(LibraryIcons.refresh());
    start.setGraphic(LibraryIcons.action("Assign"));
    rate.setConverter(
        new StringConverter<>() {
          @Override
          public String toString(Integer value) {
            return value == null ? "" : LibraryRowInfo.rate(value);
          }

          @Override
          public Integer fromString(String value) {
            throw new UnsupportedOperationException();
          }
        });
    // The channel limit depends on both the device and the rate. It shows a dash while either is
    // missing.
    rate
        .valueProperty()
        .addListener(
            (obs, before, after) ->
                channelLimit.setText(
                    after == null || device.getValue() == null
                        ? "—"
                        : SongDraft.channelLimit(device.getValue(), after) + " channels maximum"));
    sourcePath.setWrapText(true);
    destinationPath.setWrapText(true);
    Label naming =
        new Label(
            "Name WAV files by output channel, for example 01_Kick.wav or 03_04_Keys.wav for"
                + " stereo.");
    naming.setWrapText(true);
    GridPane locations = new GridPane();
    locations.setHgap(12);
    locations.setVgap(8);
    locations.addRow(0, key("Source"), sourcePath, chooseSource);
    locations.addRow(1, key("Destination"), destinationPath, chooseDestination);
    GridPane.setHgrow(sourcePath, Priority.ALWAYS);
    GridPane.setHgrow(destinationPath, Priority.ALWAYS);
    sourcePath.setMaxWidth(Double.MAX_VALUE);
    destinationPath.setMaxWidth(Double.MAX_VALUE);
    // Each path label shows its full text as a tooltip, because a long path may not fit the label.
    sourcePath
        .textProperty()
        .addListener((obs, before, after) -> sourcePath.setTooltip(new Tooltip(after)));
    destinationPath
        .textProperty()
        .addListener((obs, before, after) -> destinationPath.setTooltip(new Tooltip(after)));
    FlowPane format =
        new FlowPane(
            12,
            8,
            key("Device"),
            device,
            channelLimit,
            key("Sample rate"),
            rate,
            key("Bit depth"),
            bits);
    controls =
        new VBox(
            10,
            DetailLayout.card("Folders", locations, naming),
            DetailLayout.card(
                "Song settings",
                format,
                new HBox(10, keepMixer, override, volume, new Label("dB")),
                scan));
    // The first device is selected only after its listener and the rate listener are registered.
    // That one call therefore fills the rates and bit depths, the destination and the channel
    // limit.
    device.getSelectionModel().selectFirst();
    // A destination can only be browsed once a device is chosen.
    chooseDestination.disableProperty().bind(device.valueProperty().isNull());

    configureResults();
    filter.textProperty().addListener((obs, before, after) -> filterRows());
    Button select = new Button("Select visible", LibraryIcons.action("Add"));
    select.setOnAction(event -> setSelection(true));
    Button clear = new Button("Clear visible", LibraryIcons.action("Close"));
    clear.setOnAction(event -> setSelection(false));
    problemsOnly.selectedProperty().addListener((obs, before, after) -> filterRows());
    resultTools.getChildren().setAll(select, clear, problemsOnly, counts);
    resultTools.setAlignment(Pos.CENTER_LEFT);
    ToggleButton expandSongs = DetailLayout.panelSizeToggle("import-wav-expand", "Songs");
    // The Songs toggle hides the controls card. Because managed follows visible, the hidden card
    // takes no space and the song list fills the pane.
    controls.visibleProperty().bind(expandSongs.selectedProperty().not());
    controls.managedProperty().bind(controls.visibleProperty());
    VBox resultGroup = DetailLayout.card("Songs", resultTools, rows);
    DetailLayout.cardHeaderActions(resultGroup, filter, expandSongs);
    VBox.setVgrow(rows, Priority.ALWAYS);
    VBox.setVgrow(resultGroup, Priority.ALWAYS);
    VBox body = new VBox(12, controls, resultGroup);
    body.setPadding(new Insets(12, 18, 12, 18));
    VBox.setVgrow(body, Priority.ALWAYS);
    DetailLayout.footerText(status);
    getChildren().addAll(body, DetailLayout.footer(status, start));
    scan.setOnAction(event -> preview());
    start.setOnAction(event -> importSongs());
    // Sets the initial button state. Scan starts disabled because no source is chosen yet.
    updateButtons();
  }

  /**
   * Returns the chosen folder as an absolute, normalized path, or null if the dialog is cancelled.
   */
  private Path choose(String title, Path initial) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(title);
    // The initial folder is set only when it exists as a directory.
    if (initial != null && Files.isDirectory(initial)) {
      chooser.setInitialDirectory(initial.toFile());
    }
    File file = chooser.showDialog(owner);
    return file == null ? null : file.toPath().toAbsolutePath().normalize();
  }

  /**
   * Takes a snapshot of the current controls for one scan or import. The track level is null
   * unless Override is ticked.
   */
  private BatchSongImport.Options options() {
    return new BatchSongImport.Options(
        device.getValue(),
        destination,
        rate.getValue(),
        bits.getValue(),
        keepMixer.isSelected(),
        override.isSelected() ? volume.getValue() : null);
  }

  /**
   * Drops every scanned row and selection and leaves result mode. The tree also gets a fresh empty
   * root, so no old rows remain in view.
   */
  private void clearPreview() {
    selections.clear();
    songRows.clear();
    results = false;
    rows.setRoot(new TreeItem<>());
    counts.setText("");
    status.setText("");
    updateButtons();
  }

  private void updateButtons() {
    // Scan needs a source and a device.
    scan.setDisable(busy.get() || source == null || device.getValue() == null);
    // Import needs the pane to be idle, not in result mode, and at least one ticked song. A ticked
    // song hidden by the filter still counts.
    start.setDisable(
        busy.get()
            || results
            || selections.stream().noneMatch(row -> row.entry().selected.get()));
    if (results) {
      // In result mode, "not imported" is every row that is neither Saved nor Failed, such as
      // unticked songs and songs that could not be imported. For example, 10 rows with 6 saved and
      // 1 failed show 3 not imported.
      long saved = songRows.stream().filter(item -> "Saved".equals(item.getValue().status)).count();
      long failed = songRows.stream().filter(item -> "Failed".equals(item.getValue().status)).count();
      counts.setText(
          saved + " saved · " + failed + " failed · " + (songRows.size() - saved - failed) + " not imported");
    } else {
      // Both totals count all scanned songs, not only the ones the filter shows.
      counts.setText(
          songRows.size() + " songs · " + selections.stream().filter(row -> row.entry().selected.get()).count()
              + " selected");
    }
  }

  /**
   * Rescans from scratch. The options and source are captured before the task starts, so later
   * changes to the controls do not change what is scanned.
   */
  private void preview() {
    clearPreview();
    BatchSongImport.Options options = options();
    Path folder = source;
    status.setText("Scanning song folders…");
    run(
        () -> service.scan(folder, options),
        songs -> {
          for (BatchSongImport.Song song : songs) {
            // A song with an error is marked Cannot import. Otherwise it is New when no existing
            // project was found, and Update when one was.
            String action =
                song.error() != null
                    ? "Cannot import"
                    : song.existing() == null ? "New" : "Update";
            // The detail sums the channel counts of all tracks. For example, one mono track and
            // one stereo track give "3 assigned channels".
            Entry entry =
                new Entry(
                    song.name(),
                    song.error() == null
                        ? song.tracks().stream().mapToInt(BatchSongImport.Track::count).sum()
                            + " assigned channels"
                        : song.error(),
                    action,
                    song.error() == null ? LibraryRowInfo.formatDuration(song.duration()) : "—",
                    song.error() == null);
            // Only new songs without errors start ticked, so updates to existing songs must be
            // ticked by hand.
            entry.selected.set(song.error() == null && song.existing() == null);
            // Each tick change refreshes the Import button and the selected count.
            entry.selected.addListener((obs, before, after) -> updateButtons());
            selections.add(new Selection(entry, song));
            TreeItem<Entry> item = new TreeItem<>(entry);
            for (BatchSongImport.Track track : song.tracks()) {
              // Channels are zero-based in the track. A stereo track at channel 2 is shown as
              // "Channel 3–4".
              int first = track.channel() + 1;
              item.getChildren()
                  .add(
                      new TreeItem<>(
                          new Entry(
                              "Channel " + first + (track.count() == 2 ? "–" + (first + 1) : ""),
                              track.path().toString(),
                              "WAV",
                              LibraryRowInfo.formatDuration(track.wav().durationInSeconds),
                              false)));
            }
            // The MIDI row says timing will be corrected only when the fixLogicMidi setting is on
            // and the song's timing needs correction.
            if (song.midi() != null) {
              item.getChildren()
                  .add(
                      new TreeItem<>(
                          new Entry(
                              "MIDI",
                              song.midi().toString(),
                              settings.fixLogicMidi() && song.timing().needsCorrection()
                                  ? "Timing correction on import"
                                  : "Linked",
                              LibraryRowInfo.formatDuration(song.timing().seconds()),
                              false)));
            }
            if (song.error() != null) {
              item.getChildren().add(new TreeItem<>(new Entry("Problem", song.error(), "", "", false)));
            }
            songRows.add(item);
          }
          // Applies the current search and problems-only filter to the new rows.
          filterRows();
          status.setText(songs.isEmpty() ? "No song subfolders found." : "Select the songs you want to create or update.");
        });
  }

  private static Label key(String name) {
    Label label = new Label(name);
    label.getStyleClass().add("detail-key");
    return label;
  }

  /**
   * The root is hidden, so each song row is a direct child of the root, and channel, MIDI and
   * problem rows sit one level below their song.
   */
  private void configureResults() {
    rows.setShowRoot(false);
    rows.setRoot(new TreeItem<>());
    rows.setPlaceholder(new Label("Choose folders and scan to preview the songs."));
    rows.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    rows.getStyleClass().addAll("library-tree", "batch-song-results");
    TreeTableColumn<Entry, String> name = column("Song / channel", entry -> entry.name, 260);
    name.setCellFactory(
        column ->
            new TreeTableCell<>() {
              @Override
              protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(null);
                setGraphic(null);
                // The cell value is only the name text, so the whole Entry is read from the row to
                // know whether it is a selectable song.
                Entry entry =
                    empty || getTreeTableRow() == null ? null : getTreeTableRow().getItem();
                if (entry == null) {
                  return;
                }
                // Only a song row that can be imported gets a checkbox; every other row shows
                // plain text.
                boolean song = getTreeTableRow().getTreeItem().getParent() == rows.getRoot();
                if (song && entry.selectable) {
                  // The checkbox is rebuilt on each update from the Entry's current selected value
                  // and writes back to it on click. It does not follow later changes to that
                  // value, so code that changes selections calls rows.refresh.
                  CheckBox check = new CheckBox(value);
                  check.setSelected(entry.selected.get());
                  check.setOnAction(event -> entry.selected.set(check.isSelected()));
                  setGraphic(check);
                } else {
                  setText(value);
                }
              }
            });
    rows.getColumns()
        .setAll(
            name,
            column("Status", entry -> entry.status, 150),
            column("Duration", entry -> entry.duration, 95),
            column("Source / details", entry -> entry.detail, 350));
  }

  /**
   * Builds a text column that reads one plain Entry field. The cell value does not track later
   * changes to that field, which is why status changes are followed by rows.refresh.
   */
  private static TreeTableColumn<Entry, String> column(
      String title, Function<Entry, String> value, double width) {
    TreeTableColumn<Entry, String> column = new TreeTableColumn<>(title);
    column.setPrefWidth(width);
    column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue().getValue())));
    column.setCellFactory(
        ignored ->
            new TreeTableCell<>() {
              @Override
              protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                setText(empty ? null : text);
                // The tooltip repeats the full text, so a truncated value can still be read. Blank
                // cells get no tooltip.
                setTooltip(empty || text == null || text.isBlank() ? null : new Tooltip(text));
              }
            });
    return column;
  }

  /**
   * Rebuilds the visible song rows from songRows in scan order. Channel rows stay attached to
   * their song, so only top-level rows are filtered.
   */
  private void filterRows() {
    String query = DetailLayout.searchKey(filter.getText());
    rows.getRoot()
        .getChildren()
        .setAll(
            songRows.stream()
                .filter(
                    item ->
                        DetailLayout.searchKey(item.getValue().name).contains(query)
                            || item.getChildren().stream()
                                .anyMatch(
                                    child ->
                                        "WAV".equals(child.getValue().status)
                                            && DetailLayout.searchKey(
                                                    child.getValue().detail)
                                                .contains(query)))
                .filter(
                    item ->
                        !problemsOnly.isSelected()
                            || "Cannot import".equals(item.getValue().status)
                            || "Failed".equals(item.getValue().status))
                .toList());
    updateButtons();
  }

  /**
   * Changes only the songs currently shown and skips those that cannot be selected. After an
   * import every row is unselectable, so this has no effect then.
   */
  private void setSelection(boolean selected) {
    for (TreeItem<Entry> item : rows.getRoot().getChildren()) {
      if (item.getValue().selectable) {
        item.getValue().selected.set(selected);
      }
    }
    // Refresh is needed because the checkboxes do not listen to the selected property.
    rows.refresh();
    updateButtons();
  }

  private void importSongs() {
    BatchSongImport.Options options = options();
    // Ticked songs are collected in scan order, including ticked songs the filter currently hides.
    List<BatchSongImport.Song> songs =
        selections.stream().filter(row -> row.entry().selected.get()).map(Selection::song).toList();
    status.setText("Importing " + songs.size() + " songs…");
    run(
        () -> {
          ArrayList<Outcome> outcomes = new ArrayList<>();
          for (BatchSongImport.Song song : songs) {
            // Each song is saved in its own try, so one failure records its message and the
            // remaining songs are still attempted.
            try {
              outcomes.add(new Outcome(song, service.save(song, options), null));
            } catch (Exception error) {
              // A failure without a message is recorded as "Import failed".
              outcomes.add(
                  new Outcome(song, null, Objects.toString(error.getMessage(), "Import failed")));
            }
          }
          return outcomes;
        },
        outcomes -> {
          // After an import, every row is unticked and locked. Songs that scanned cleanly are
          // marked Not imported first. The loop below then overwrites that status for songs that
          // have an outcome. Cannot import rows keep their status.
          results = true;
          long saved = outcomes.stream().filter(outcome -> outcome.error() == null).count();
          selections.forEach(
              selection -> {
                selection.entry().selected.set(false);
                selection.entry().selectable = false;
                if (selection.song().error() == null) {
                  selection.entry().status = "Not imported";
                }
              });
          // Outcomes are keyed by object identity, so each is matched to the exact Song instance
          // from the scan whatever Song's equals does.
          IdentityHashMap<BatchSongImport.Song, Outcome> bySong = new IdentityHashMap<>();
          outcomes.forEach(outcome -> bySong.put(outcome.song(), outcome));
          for (TreeItem<Entry> item : songRows) {
            // Every song row was added together with a Selection holding the same Entry, so the
            // lookup by identity finds one.
            Selection selection =
                selections.stream()
                    .filter(row -> row.entry() == item.getValue())
                    .findFirst()
                    .orElseThrow();
            Outcome outcome = bySong.get(selection.song());
            if (outcome != null) {
              item.getValue().status = outcome.error() == null ? "Saved" : "Failed";
              // The project path or error goes above the channel rows. Only failed songs are
              // expanded, so their error is visible at once.
              item.getChildren()
                  .addFirst(
                      new TreeItem<>(
                          new Entry(
                              outcome.error() == null ? "Project" : "Problem",
                              outcome.error() == null ? outcome.file().toString() : outcome.error(),
                              "",
                              "",
                              false)));
              item.setExpanded(outcome.error() != null);
            }
          }
          // Refiltering lets Problems only pick up Failed songs. The refresh redraws the statuses,
          // which the cells read from plain fields.
          filterRows();
          rows.refresh();
          status.setText(
              "Saved "
                  + saved
                  + " of "
                  + songs.size()
                  + " songs. Scan again to import more songs.");
          // The import callback runs only when at least one song was saved.
          if (saved > 0) {
            onImported.run();
          }
        });
  }

  /**
   * Marks the pane busy, then runs the action on a virtual thread. JavaFX runs the success and
   * failure handlers on the FX thread, and both clear busy before using the result.
   */
  private <T> void run(Callable<T> action, Consumer<T> success) {
    setBusy(true);
    Task<T> task =
        new Task<>() {
          @Override
          protected T call() throws Exception {
            return action.call();
          }
        };
    task.setOnSucceeded(
        event -> {
          setBusy(false);
          success.accept(task.getValue());
          updateButtons();
        });
    task.setOnFailed(
        event -> {
          setBusy(false);
          // On failure only the exception message is shown. A failed scan leaves the preview
          // empty, since clearPreview already ran.
          status.setText(task.getException().getMessage());
        });
    Thread.ofVirtual().start(task);
  }

  ReadOnlyBooleanProperty busyProperty() {
    return busy.getReadOnlyProperty();
  }

  /**
   * The footer's Import button sits outside the disabled containers, so its state is set through
   * updateButtons instead.
   */
  private void setBusy(boolean value) {
    busy.set(value);
    controls.setDisable(value);
    rows.setDisable(value);
    resultTools.setDisable(value);
    filter.setDisable(value);
    updateButtons();
  }

  private record Selection(Entry entry, BatchSongImport.Song song) {}

  /**
   * Holds either the saved project file or an error message for one song; the other is null.
   */
  private record Outcome(BatchSongImport.Song song, Path file, String error) {}

  /**
   * Backs one tree row of any kind. status and selectable can change because an import rewrites
   * them, while the other fields are fixed when the row is built.
   */
  private static final class Entry {
    final String name;
    final String detail;
    final String duration;
    String status;
    boolean selectable;
    /**
     * Is ticked; it has meaning only on song rows.
     */
    final SimpleBooleanProperty selected = new SimpleBooleanProperty();

    Entry(String name, String detail, String status, String duration, boolean selectable) {
      this.name = name;
      this.detail = detail;
      this.status = status;
      this.duration = duration;
      this.selectable = selectable;
    }
  }
}
