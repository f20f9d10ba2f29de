/*
 * Opens a window-modal mixer over one song and lets the user audition and edit per-channel level,
 * pan, mute and solo, plus a list of time markers. The constructor shows the window at once and
 * loads the song on a worker thread through run(), so every control stays disabled while song is
 * still null. Strip edits replace the immutable list held in current, and play() hands its audio
 * thread a supplier over that reference rather than a copy. Loading, saving and preset work go
 * through run(), which marks the window busy, and all results come back to the FX thread before
 * state changes.
 */
package com.js.usongmanage.mixer;

import com.js.usongmanage.AppIcons;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.export.ExportTargetService;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SettingsService;
import com.js.usongmanage.settings.SupportedDevice;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

/** Modal audition mixer for one loaded song or device song. */
public final class MixerWindow {
  private final Stage stage = new Stage();
  /**
   * Presets are kept in a "mixer-presets" path next to the settings file, resolved once when the
   * window is constructed.
   */
  private final MixerPresets presets =
      new MixerPresets(SettingsService.getInstance().getSettingsFile().resolveSibling("mixer-presets"));
  /**
   * Runs after each successful save so the caller can refresh its own view.
   */
  private final Runnable onSaved;
  private final BorderPane root = new BorderPane();
  private final HBox strips = new HBox(8);
  private final HBox banks = new HBox(6);
  private final ComboBox<String> preset = new ComboBox<>();
  private final ToggleButton post = new ToggleButton("Post");
  private final ComboBox<MixerPlayback.Mode> playbackMode = new ComboBox<>();
  private final Button play = new Button("Play", LibraryIcons.action("Play"));
  private final Button stop = new Button("Stop", LibraryIcons.action("Stop"));
  private final Button save = new Button("Save to Song", LibraryIcons.action("Save to Song"));
  private final Button revert = new Button("Revert changes");
  private final Button applyPreset = new Button("Apply");
  private final Button newPreset = new Button("New Preset…", LibraryIcons.action("Add"));
  private final Button deletePreset = new Button("Delete Preset…", LibraryIcons.action("Delete"));
  private final Label status = new Label("Loading song…");
  private final Label time = new Label("00:00.000");
  private final ComboBox<Double> marker = new ComboBox<>();
  /**
   * Working copy of the song's markers; it is compared with song.markers to detect unsaved
   * changes, and refreshMarkers keeps it sorted.
   */
  private final List<Double> editedMarkers = new ArrayList<>();
  private final HBox markerTools = new HBox(8);
  private final Slider timeline = new Slider();
  /**
   * Set while code moves the timeline itself, so the value listener does not treat that move as a
   * user seek.
   */
  private boolean updatingTimeline;
  /**
   * Set when the user seeks during playback; the audio thread's completion handler then calls
   * play() again from the new position.
   */
  private boolean restartAfterSeek;
  /**
   * One Mix per entry of song.channels, in the same order. edit() always swaps in a whole new
   * list, and playback reads it from its own thread, hence the atomic reference.
   */
  private final AtomicReference<List<MixerDocument.Mix>> current =
      new AtomicReference<>(List.of());
  /**
   * Cancellation flag that playback polls through stopped::get; play() clears it and
   * stopPlayback() sets it.
   */
  private final AtomicBoolean stopped = new AtomicBoolean();
  /**
   * Keyed by index into song.channels and holding only the strips of the visible bank, because
   * renderBank clears it on every redraw.
   */
  private final HashMap<Integer, MixerMeter> meters = new HashMap<>();
  /**
   * Last persisted mix: the baseline for changed() and the state that the revert button restores.
   */
  private List<MixerDocument.Mix> saved;
  private MixerDocument song;
  /**
   * Zero-based bank index; bank n shows channel numbers n*8 through n*8+7.
   */
  private int bank;
  /**
   * True while a run() task is in flight; it disables the controls and, once a song is loaded,
   * blocks closing.
   */
  private boolean busy;
  private boolean playing;
  /**
   * Non-null from play() until the completion handler clears it on the FX thread.
   */
  private Thread audioThread;

  public static void showProject(Window owner, Path project, ApplicationSettings settings,
      Runnable onSaved) {
    // The constructor itself shows the window; the loader only runs later on a worker thread.
    new MixerWindow(owner, () -> MixerDocument.project(project, settings), onSaved);
  }

  public static void showTarget(Window owner, ExportTargetService.Snapshot target, Path song,
      Runnable onSaved) {
    // Falls back to UTRACK24 as the device when none is given.
    showTarget(owner, target, song, SupportedDevice.UTRACK24, onSaved);
  }

  public static void showTarget(Window owner, ExportTargetService.Snapshot target, Path song,
      SupportedDevice device, Runnable onSaved) {
    new MixerWindow(owner, () -> MixerDocument.target(target, song, device), onSaved);
  }

  private MixerWindow(Window owner, Callable<MixerDocument> loader, Runnable onSaved) {
    this.onSaved = onSaved;
    stage.initOwner(owner);
    AppIcons.apply(stage);
    stage.initModality(Modality.WINDOW_MODAL);
    stage.setTitle("Mixer");
    Scene scene = new Scene(root, 990, 530);
    // Copies the owner's stylesheets, so the owner must already have a scene.
    scene.getStylesheets().setAll(owner.getScene().getStylesheets());
    stage.setScene(scene);
    stage.setMinWidth(850);
    stage.setMinHeight(410);
    stage.setMaximized(true);
    // While the song is still loading (song null) closing is allowed; after that, a running task
    // blocks it, and unsaved edits need a confirmation.
    stage.setOnCloseRequest(event -> {
      if (busy && song != null) event.consume();
      else if (song != null && changed() && !confirm("Discard unsaved mixer changes?"))
        event.consume();
    });
    // Hiding the window always signals the audio thread to stop, however the window was closed.
    stage.setOnHidden(event -> stopPlayback());
    build();
    stage.show();
    run("Loading song…", loader, loaded -> {
      song = loaded;
      timeline.setMax(song.duration);
      // The DIRECT and PRE_FADER modes are added only when every channel's right() is negative;
      // otherwise STEREO stays the sole item, and updateButtons keeps the box disabled.
      if (song.channels.stream().allMatch(channel -> channel.right() < 0)) {
        playbackMode.getItems().addAll(MixerPlayback.Mode.DIRECT, MixerPlayback.Mode.PRE_FADER);
      }
      stage.setTitle("Mixer — " + song.name);
      editedMarkers.addAll(song.markers);
      marker.getItems().setAll(editedMarkers);
      // current starts as this same list, so a revert right after loading has nothing to undo.
      saved = song.channels.stream().map(MixerDocument.Channel::initial).toList();
      current.set(saved);
      buildBanks();
      renderBank();
      // Fetches preset names without selecting any, which leaves Apply and Delete disabled.
      loadPresets(null);
    });
  }

  private void build() {
    root.setPadding(new Insets(14));
    preset.setPromptText("Choose a preset");
    preset.setAccessibleText("Mixer preset");
    preset.setPrefWidth(145);
    // Picking a preset enables Apply and Delete through updateButtons.
    preset.valueProperty().addListener((property, previous, value) -> updateButtons());
    ToggleButton pre = new ToggleButton("Pre");
    ToggleGroup meterMode = new ToggleGroup();
    pre.setToggleGroup(meterMode);
    post.setToggleGroup(meterMode);
    pre.setSelected(true);
    meterMode.selectedToggleProperty().addListener((property, previous, value) -> {
      // Clicking the selected toggle would leave neither Pre nor Post chosen, so the previous one
      // is selected again; peaks reset because the meters switch to a different array.
      if (value == null && previous != null) previous.setSelected(true);
      meters.values().forEach(meter -> meter.setPeak(0));
    });
    HBox presetTools = new HBox(8, DetailLayout.key("Presets"), preset, applyPreset, newPreset,
        deletePreset);
    presetTools.setAlignment(Pos.CENTER_LEFT);
    HBox meterTools = new HBox(8, new Label("Peak meters · dBFS"), pre, post);
    meterTools.setAlignment(Pos.CENTER_LEFT);
    FlowPane tools = new FlowPane(18, 8, presetTools, meterTools);
    tools.setAlignment(Pos.CENTER_LEFT);
    root.setTop(new VBox(10, tools, banks));
    BorderPane.setMargin(strips, new Insets(14, 0, 14, 0));
    root.setCenter(strips);
    Button close = new Button("Close", LibraryIcons.action("Close"));
    // Fires a close request instead of closing, so the same busy and unsaved-changes checks apply
    // as for the window's own close button.
    close.setOnAction(
        event -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    HBox.setHgrow(status, Priority.ALWAYS);
    status.setMaxWidth(Double.MAX_VALUE);
    // STEREO is always the first item and the default mode.
    playbackMode.getItems().add(MixerPlayback.Mode.STEREO);
    playbackMode.setValue(MixerPlayback.Mode.STEREO);
    playbackMode.setAccessibleText("Playback mode");
    playbackMode.setTooltip(new Tooltip(
        "Direct outputs uses the song's numbered outputs on the audio device selected in Settings."));
    HBox footer =
        new HBox(8, playbackMode, play, stop, time, status, revert, save, close);
    footer.setAlignment(Pos.CENTER_LEFT);
    timeline.setMin(0);
    timeline.setMax(0);
    timeline.setValue(0);
    timeline.setAccessibleText("Playback position");
    // The time label follows every user move, but a seek is only triggered once the value stops
    // changing; the end of a drag is handled by the valueChanging listener below.
    timeline.valueProperty().addListener((property, previous, value) -> {
      if (!updatingTimeline) showPosition(value.doubleValue());
      if (!updatingTimeline && !timeline.isValueChanging()) seekDuringPlayback();
    });
    timeline.valueChangingProperty().addListener((property, wasDragging, dragging) -> {
      if (!dragging) seekDuringPlayback();
    });
    marker.setPromptText("Markers");
    // Shows markers with millisecond precision, e.g. 12.5 becomes "12.500 s".
    marker.setConverter(new StringConverter<>() {
      @Override
      public String toString(Double value) {
        return value == null ? "" : String.format(Locale.ROOT, "%.3f s", value);
      }

      @Override
      public Double fromString(String value) {
        return Double.parseDouble(value);
      }
    });
    // setPlaybackPosition suppresses the timeline listener, so the restart for a running playback
    // is requested explicitly.
    marker.setOnAction(event -> {
      if (marker.getValue() != null) {
        setPlaybackPosition(marker.getValue());
        seekDuringPlayback();
      }
    });
    Button addMarker = new Button("Add marker");
    addMarker.setOnAction(event -> {
      // Rounds to whole milliseconds, e.g. 12.34567 s becomes 12.346 s; the duplicate check
      // compares these rounded values.
      double value = Math.round(timeline.getValue() * 1000) / 1000d;
      if (!editedMarkers.contains(value)) editedMarkers.add(value);
      refreshMarkers();
    });
    Button removeMarker = new Button("Remove marker");
    removeMarker.setOnAction(event -> {
      editedMarkers.remove(marker.getValue());
      refreshMarkers();
    });
    Button moveMarker = new Button("Move marker here");
    moveMarker.setOnAction(event -> {
      if (marker.getValue() != null) {
        editedMarkers.remove(marker.getValue());
        // Stored with the same millisecond rounding as Add marker.
        editedMarkers.add(Math.round(timeline.getValue() * 1000) / 1000d);
        refreshMarkers();
      }
    });
    markerTools.getChildren().setAll(marker, addMarker, moveMarker, removeMarker);
    root.setBottom(new VBox(6, markerTools, timeline, footer));
    play.setOnAction(event -> play());
    stop.setOnAction(event -> stopPlayback());
    save.setOnAction(event -> save());
    // Restores the saved mix and the song's original markers; renderBank rebuilds the strips so
    // their controls show the restored values.
    revert.setOnAction(event -> {
      current.set(saved);
      editedMarkers.clear();
      editedMarkers.addAll(song.markers);
      refreshMarkers();
      renderBank();
    });
    applyPreset.setOnAction(event -> applyPreset());
    newPreset.setOnAction(event -> createPreset());
    deletePreset.setOnAction(event -> deletePreset());
  }

  private void buildBanks() {
    ToggleGroup group = new ToggleGroup();
    // At least three banks are shown, more when the last channel's number needs them: a last
    // number of 19 gives 19/8+1 = 3 banks, and 30 gives 4.
    int bankCount = Math.max(3, song.channels.getLast().number() / 8 + 1);
    for (int index = 0; index < bankCount; index++) {
      final int selectedBank = index;
      ToggleButton button =
          new ToggleButton(index * 8 + 1 + "–" + (index * 8 + 8));
      button.setToggleGroup(group);
      button.setSelected(index == bank);
      button.setOnAction(event -> {
        // A second click on the selected toggle would clear it, so it is reselected and one bank
        // always stays chosen.
        button.setSelected(true);
        bank = selectedBank;
        renderBank();
      });
      banks.getChildren().add(button);
    }
  }

  private void renderBank() {
    // Rebuilds all eight slots; numbers without a channel become disabled placeholders showing
    // only the one-based number.
    strips.getChildren().clear();
    meters.clear();
    int first = bank * 8;
    for (int number = first; number < first + 8; number++) {
      int index = channelIndex(number);
      VBox strip = index < 0 ? new VBox(new Label(Integer.toString(number + 1))) : strip(index);
      strip.setAlignment(Pos.CENTER);
      strip.setDisable(index < 0);
      strip.setMinWidth(85);
      strip.setMaxWidth(Double.MAX_VALUE);
      strip.setPadding(new Insets(7));
      strip.setStyle("-fx-border-color: -fx-box-border; -fx-border-radius: 4;");
      HBox.setHgrow(strip, Priority.ALWAYS);
      strips.getChildren().add(strip);
    }
    updateButtons();
  }

  /**
   * Linear search from a zero-based channel number to its position in song.channels, or -1 when no
   * channel has that number.
   */
  private int channelIndex(int number) {
    for (int i = 0; i < song.channels.size(); i++) {
      if (song.channels.get(i).number() == number) return i;
    }
    return -1;
  }

  private VBox strip(int index) {
    MixerDocument.Channel channel = song.channels.get(index);
    // Reads the current mix, not the saved one, so redrawing a bank keeps unsaved edits.
    MixerDocument.Mix initial = current.get().get(index);
    Label label = new Label(channel.name());
    label.setTooltip(new Tooltip(channel.name()));
    label.setMaxWidth(102);
    ToggleButton solo = new ToggleButton("S");
    solo.setTooltip(new Tooltip("Solo for local playback"));
    solo.setSelected(initial.solo());
    ToggleButton mute = new ToggleButton("M");
    mute.setTooltip(new Tooltip("Mute"));
    mute.setSelected(initial.mute());
    HBox toggles = new HBox(5, solo, mute);
    toggles.setAlignment(Pos.CENTER);
    Slider pan = new Slider(-1, 1, initial.pan());
    pan.setAccessibleText("Pan");
    pan.setTooltip(new Tooltip("Stereo pan. Double-click to center."));
    // Pan only applies in STEREO mode, so the slider is disabled in every other mode.
    pan.disableProperty()
        .bind(playbackMode.valueProperty().isNotEqualTo(MixerPlayback.Mode.STEREO));
    pan.setMaxWidth(80);
    pan.setOnMouseClicked(event -> {
      if (event.getClickCount() == 2) pan.setValue(0);
    });
    Label panValue = new Label(panText(initial.pan()));
    // The fader's top is 0 dB unless the stored level is higher, up to 24 dB; a stored 6 dB gives
    // a range from -90 to 6.
    Slider fader = new Slider(-90, Math.clamp(initial.db(), 0, 24), initial.db());
    fader.setAccessibleText("Level");
    fader.setOrientation(Orientation.VERTICAL);
    fader.setMaxHeight(Double.MAX_VALUE);
    fader.setMajorTickUnit(15);
    fader.setShowTickMarks(true);
    fader.setOnMouseClicked(event -> {
      if (event.getClickCount() == 2) fader.setValue(0);
    });
    Label level = new Label(levelText(initial.db()));
    // The meter shows the one-based channel number but is stored under the list index, which is
    // how updateMeters looks up its peak.
    MixerMeter meter = new MixerMeter(channel.number() + 1);
    meters.put(index, meter);
    HBox levelControls = new HBox(2, meter, fader);
    levelControls.setAlignment(Pos.CENTER);
    VBox.setVgrow(levelControls, Priority.ALWAYS);
    fader.valueProperty().addListener((property, previous, value) -> {
      // Levels are stored to 0.1 dB, e.g. -3.27 becomes -3.3.
      double db = Math.rint(value.doubleValue() * 10) / 10;
      level.setText(levelText(db));
      edit(index, mix -> new MixerDocument.Mix(db, mix.pan(), mix.mute(), mix.solo()));
    });
    pan.valueProperty().addListener((property, previous, value) -> {
      // Pan is stored to 0.01, e.g. 0.347 becomes 0.35.
      double roundedPan = Math.rint(value.doubleValue() * 100) / 100;
      panValue.setText(panText(roundedPan));
      edit(index, mix -> new MixerDocument.Mix(mix.db(), roundedPan, mix.mute(), mix.solo()));
    });
    mute.selectedProperty().addListener((property, previous, value) -> edit(index,
        mix -> new MixerDocument.Mix(mix.db(), mix.pan(), value, mix.solo())));
    solo.selectedProperty().addListener((property, previous, value) -> edit(index,
        mix -> new MixerDocument.Mix(mix.db(), mix.pan(), mix.mute(), value)));
    return new VBox(5, new Label(Integer.toString(channel.number() + 1)), label,
        toggles, new Label("Pan"), pan, panValue, levelControls, level);
  }

  /**
   * Copy-on-write: changes one entry in a fresh copy and publishes it as an unmodifiable list, so
   * a reader on the audio thread never sees a list that is half changed.
   */
  private void edit(int index, UnaryOperator<MixerDocument.Mix> edit) {
    ArrayList<MixerDocument.Mix> values = new ArrayList<>(current.get());
    values.set(index, edit.apply(values.get(index)));
    current.set(List.copyOf(values));
    updateButtons();
  }

  private void play() {
    // Starting at or past the end rewinds to 0 first.
    if (timeline.getValue() >= song.duration) timeline.setValue(0);
    double start = timeline.getValue();
    // Playback settings and mode are taken once here, when playback starts.
    AudioPlayback playback = SettingsService.getInstance().getCurrent().playback();
    MixerPlayback.Mode mode = playbackMode.getValue();
    stopped.set(false);
    playing = true;
    showPosition(start);
    status.setText("Starting playback…");
    updateButtons();
    // Any failure is caught and handed to the FX thread in finally, which resets state whether
    // playback ended, was stopped or failed.
    audioThread = new Thread(() -> {
      Exception failure = null;
      try {
        MixerPlayback.play(song, current::get, start, playback, mode, stopped::get,
            values -> Platform.runLater(() -> updateMeters(values)));
      } catch (Exception ex) {
        failure = ex;
      } finally {
        Exception result = failure;
        Platform.runLater(() -> {
          // Read on the FX thread to tell a user stop or seek from a natural end or a failure.
          boolean cancelled = stopped.get();
          playing = false;
          audioThread = null;
          // If the window is already gone, only the playback state is reset.
          if (!stage.isShowing()) return;
          meters.values().forEach(meter -> meter.setPeak(0));
          status.setText("");
          updateButtons();
          if (restartAfterSeek) {
            restartAfterSeek = false;
            // play() reads the timeline value again, so it resumes from the seek target.
            play();
            return;
          }
          // A natural end moves the cursor to the song's end; errors are reported only when the
          // user did not stop playback.
          if (result == null && !cancelled) setPlaybackPosition(song.duration);
          if (result != null && !cancelled) error(result);
        });
      }
    }, "song-mixer-audio");
    audioThread.setDaemon(true);
    audioThread.start();
  }

  /**
   * Only signals the thread to stop; playing stays true until the completion handler runs, while
   * stopped.get() keeps the Stop button disabled meanwhile.
   */
  private void stopPlayback() {
    restartAfterSeek = false;
    stopped.set(true);
    if (audioThread != null) {
      audioThread.interrupt();
      status.setText("Stopping…");
      updateButtons();
    }
  }

  /**
   * The order matters: stopPlayback clears restartAfterSeek, so it has to be set afterwards. A
   * seek to or past the end stops without restarting.
   */
  private void seekDuringPlayback() {
    if (!playing) return;
    stopPlayback();
    restartAfterSeek = timeline.getValue() < song.duration;
  }

  private void updateMeters(MixerPlayback.Meters values) {
    // Meter updates that arrive late, after stop or close, are dropped.
    if (!stage.isShowing() || stopped.get() || !playing) return;
    // The first meter update changes the status from "Starting playback…" to "Playing", unless a
    // run() task is using the status.
    if (!busy && "Starting playback…".equals(status.getText())) status.setText("Playing");
    double[] peaks = post.isSelected() ? values.post() : values.pre();
    // Only the visible strips have meters, so each looks up its peak by list index.
    meters.forEach((index, meter) -> meter.setPeak(peaks[index]));
    // The playback position does not move the timeline while the user is dragging it.
    if (!timeline.isValueChanging()) setPlaybackPosition(values.seconds());
  }

  private void setPlaybackPosition(double seconds) {
    updatingTimeline = true;
    timeline.setValue(seconds);
    updatingTimeline = false;
    showPosition(seconds);
  }

  private void showPosition(double seconds) {
    // Truncates to whole milliseconds; 75.5 s becomes "01:15.500", and minutes are not wrapped at
    // 60.
    long ms = (long) (seconds * 1000);
    time.setText(String.format(Locale.ROOT, "%02d:%02d.%03d", ms / 60_000, ms / 1000 % 60,
        ms % 1000));
  }

  private void refreshMarkers() {
    editedMarkers.sort(Double::compare);
    marker.getItems().setAll(editedMarkers);
    updateButtons();
  }

  private boolean changed() {
    // Markers are compared in list order, and mixes through persistent(), so only values that get
    // saved count as changes.
    return !editedMarkers.equals(song.markers)
        || !current.get().stream().map(MixerDocument.Mix::persistent).toList().equals(saved);
  }

  private void updateButtons() {
    boolean unavailable = song == null || busy;
    markerTools.setDisable(unavailable);
    playbackMode.setDisable(unavailable || playing || playbackMode.getItems().size() <= 1);
    play.setDisable(unavailable || playing);
    stop.setDisable(!playing || stopped.get());
    save.setDisable(unavailable || playing || !changed());
    // Revert compares the whole Mix values, not just their persistent parts.
    revert.setDisable(unavailable || (current.get().equals(saved) && editedMarkers.equals(song.markers)));
    newPreset.setDisable(unavailable);
    applyPreset.setDisable(unavailable || preset.getValue() == null);
    deletePreset.setDisable(unavailable || preset.getValue() == null);
    strips.setDisable(busy);
    // song.duration is only read when song is non-null, thanks to the short-circuit.
    timeline.setDisable(unavailable || song.duration <= 0);
  }

  private void save() {
    // The mix and markers are taken on the FX thread before the worker starts, so edits made after
    // this point are not part of this save.
    List<MixerDocument.Mix> settings =
        current.get().stream().map(MixerDocument.Mix::persistent).toList();
    List<Double> savedMarkers = List.copyOf(editedMarkers);
    run("Saving song…", () -> {
      song.save(settings, savedMarkers);
      return settings;
    }, result -> {
      saved = result;
      status.setText("Saved to song");
      onSaved.run();
    });
  }

  private void loadPresets(String selected) {
    // The selection is set after the items are replaced; null leaves no preset selected.
    run("Loading presets…", presets::names, names -> {
      preset.getItems().setAll(names);
      preset.setValue(selected);
    });
  }

  private void applyPreset() {
    String name = preset.getValue();
    List<MixerDocument.Mix> previous = current.get();
    // Strips are disabled while busy, so no edit can happen between taking previous and replacing
    // current with the result.
    run("Loading preset…", () -> presets.apply(name, song.channels, previous), result -> {
      current.set(result);
      renderBank();
    });
  }

  private void createPreset() {
    TextInputDialog dialog = new TextInputDialog();
    dialog.initOwner(stage);
    dialog.setTitle("New Mixer Preset");
    dialog.setHeaderText("Save the current mix as a new preset");
    dialog.getDialogPane().getStylesheets().setAll(stage.getScene().getStylesheets());
    dialog.setContentText("Preset name");
    // The name is only stripped; an empty result goes on to presets.save as is. Reloading with the
    // name selects the new preset.
    dialog.showAndWait().map(String::strip).ifPresent(name -> {
      List<MixerDocument.Mix> values = current.get();
      run("Saving preset…", () -> {
        presets.save(name, song.channels, values);
        return name;
      }, this::loadPresets);
    });
  }

  private void deletePreset() {
    String name = preset.getValue();
    // Nothing is deleted unless the user confirms; afterwards the list reloads with no selection.
    if (!confirm("Delete mixer preset “" + name + "”?")) return;
    run("Deleting preset…", () -> {
      presets.delete(name);
      return null;
    }, ignored -> loadPresets(null));
  }

  /**
   * Runs work on a new daemon thread; the Task handlers run on the FX thread. busy is cleared
   * before the isShowing check, so state resets even after the window has closed.
   */
  private <T> void run(String status, Callable<T> work, Consumer<T> success) {
    busy = true;
    this.status.setText(status);
    updateButtons();
    Task<T> task = new Task<>() {
      @Override
      protected T call() throws Exception {
        return work.call();
      }
    };
    task.setOnSucceeded(event -> {
      busy = false;
      if (!stage.isShowing()) return;
      this.status.setText(playing ? "Playing" : "");
      success.accept(task.getValue());
      updateButtons();
    });
    task.setOnFailed(event -> {
      busy = false;
      if (!stage.isShowing()) return;
      this.status.setText("");
      updateButtons();
      error(task.getException());
      // A failure before any song has loaded leaves nothing to edit, so the window closes after
      // showing the error.
      if (song == null) stage.close();
    });
    Thread worker = new Thread(task, "song-mixer-settings");
    worker.setDaemon(true);
    worker.start();
  }

  private boolean confirm(String message) {
    Alert alert = EditorDialogs.alert(Alert.AlertType.CONFIRMATION, message);
    alert.initOwner(stage);
    // Returns true only for OK; dismissing the dialog counts as no.
    return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
  }

  private void error(Throwable failure) {
    String message = failure.getMessage();
    Alert alert = new Alert(Alert.AlertType.ERROR,
        message == null ? failure.getClass().getSimpleName() : message);
    alert.initOwner(stage);
    alert.setHeaderText("Mixer");
    alert.showAndWait();
  }

  /**
   * E.g. -0.35 becomes "35 L", 0.5 becomes "50 R", and exactly 0 becomes "C".
   */
  private static String panText(double pan) {
    if (pan == 0) return "C";
    return Math.round(Math.abs(pan) * 100) + (pan < 0 ? " L" : " R");
  }

  private static String levelText(double db) {
    // Anything at or below the fader floor of -90 dB shows as minus infinity.
    return db <= -90 ? "−∞ dB" : String.format(Locale.ROOT, "%.1f dB", db);
  }

}
