/*
 * Builds an editable form from the service's current settings, then snapshots it with draft() as
 * the baseline for change tracking. Every checkbox, text field, combo box and the fixed-drive list
 * calls validate() on change. validate() rebuilds a draft, compares it with the baseline to set
 * the dirty flag, checks the three folder paths, and enables or disables the save and discard
 * buttons. refreshAudioChoices() asks AudioPlayback for the selected output's capabilities and
 * refills the stereo-pair and buffer choices; the refreshingAudio flag suppresses validation while
 * it does so. saveDraft() hands a draft to saveAsync and, back on the FX thread, adopts the result
 * as the new baseline.
 */
package com.js.usongmanage.settings;

import com.js.usongmanage.WorkspacePage;
import com.js.usongmanage.editor.DetailLayout;
import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryNode;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** Application preference editor with explicit save and discard actions. */
public final class SettingsPage extends BorderPane implements WorkspacePage {
    private final Window owner;
    private final Runnable onSaved;
    private final Runnable onDiscard;
    private final SettingsService service;
    private final CheckBox ignoreChannelPrefix = new CheckBox("Ignore channel prefix (0x20)");
    private final CheckBox ignoreEmptyTracks = new CheckBox("Ignore empty tracks");
    private final CheckBox includeVirtualPlaylistSupport =
            new CheckBox("Include uRemoteManage Virtual Playlist support");
    private final CheckBox fixLogicMidi = new CheckBox("Correct MIDI duration from Logic Pro exports");
    /**
     * Filled in SupportedDevice declaration order; draft() reads the ticked boxes back into an
     * EnumSet.
     */
    private final Map<SupportedDevice, CheckBox> devices = new EnumMap<>(SupportedDevice.class);
    private final TextField project = new TextField();
    private final TextField syncName = new TextField();
    private final TextField audio = new TextField();
    private final ComboBox<Integer> stereoOutput = new ComboBox<>();
    private final Label stereoLabel = new Label("Stereo playback outputs");
    private final ListView<Path> fixedDrives = new ListView<>();
    private final TextField buffer = new TextField();
    private final Label message = new Label();
    private final Label unsaved = new Label("Unsaved changes");
    private final VBox content = new VBox(8);
    private final Button save, cancel;
    /**
     * Last saved or loaded settings; null until the constructor's snapshot, which
     * refreshAudioChoices uses to skip validation during construction.
     */
    private ApplicationSettings baseline;
    /**
     * True when the draft differs from the baseline or cannot be built; drives the unsaved label,
     * the discard button and the close prompt.
     */
    private boolean dirty;
    /**
     * Set for the whole asynchronous save; it blocks validation and closing and makes isBusy()
     * report true.
     */
    private boolean saving;

    public SettingsPage(final Window owner, final SettingsService service,
            final Runnable onSaved, final Runnable onDiscard) {
        this.service = service; this.owner = owner; this.onSaved = onSaved; this.onDiscard = onDiscard;
        save = new Button("Save settings", LibraryIcons.action("Save settings"));
        cancel = new Button("Discard changes", LibraryIcons.history(false));
        save.setDefaultButton(true);
        save.setOnAction(event -> saveDraft());
        cancel.setOnAction(event -> onDiscard.run());
        final ScrollPane scroll = new ScrollPane(content); scroll.setFitToWidth(true);
        setCenter(scroll); BorderPane.setMargin(scroll, new Insets(8, 0, 0, 0));
        unsaved.getStyleClass().add("settings-unsaved");
        // Binding managed to visible lets the hidden label give its space to the message.
        unsaved.managedProperty().bind(unsaved.visibleProperty());
        unsaved.setMinWidth(Region.USE_PREF_SIZE);
        final HBox feedback = new HBox(12, unsaved, message);
        feedback.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(message, Priority.ALWAYS);
        setBottom(DetailLayout.footer(feedback, cancel, save));
        final ApplicationSettings current = service.getCurrent();
        content.getStyleClass().add("settings-content");

        final FlowPane deviceChoices = new FlowPane(18, 6);
        for (final SupportedDevice device : SupportedDevice.values()) {
            final CheckBox box = new CheckBox(device.getDisplayName()
                    + (device == SupportedDevice.LR_16 ? " (import only)" : ""));
            box.setSelected(current.devices().contains(device));
            devices.put(device, box); deviceChoices.getChildren().add(box);
        }
        final VBox devicesCard = DetailLayout.card("Devices", deviceChoices);
        final GridPane locations = new GridPane(); locations.setHgap(10); locations.setVgap(8);
        addLocation(locations, 0, "Project Library", "Root folder for song and playlist projects.",
                project, current.projectLibrary());
        addLocation(locations, 1, "Audio File Library", "Root folder for WAV files used in songs.",
                audio, current.audioFileLibrary());
        addLocation(locations, 2, "Temp Export Buffer", "Temporary workspace for full multitrack exports and stereo WAV conversion.",
                buffer, current.tempExportBuffer());
        DetailLayout.footerText(message);
        // The message label only appears and takes space while it has text, so validate() hides it
        // by setting an empty problem.
        message.visibleProperty().bind(message.textProperty().isNotEmpty());
        message.managedProperty().bind(message.visibleProperty());
        message.getStyleClass().add("settings-message");

        // The "System default" entry stands for the empty output name; playback() and
        // refreshAudioChoices map it back to "".
        output.getItems().add(SYSTEM_OUTPUT);
        output.getItems().addAll(AudioPlayback.outputs());
        final String savedOutput = current.playback().output();
        // A saved output that is no longer listed is appended, so the stored choice stays
        // selectable rather than silently falling back to default.
        if (!savedOutput.isEmpty() && !output.getItems().contains(savedOutput)) output.getItems().add(savedOutput);
        output.setValue(savedOutput.isEmpty() ? SYSTEM_OUTPUT : savedOutput);
        // The 0 entry is the automatic rate, rendered as "Automatic" by the converter below.
        rate.getItems().setAll(0, 44100, 48000, 88200, 96000);
        rate.setValue(current.playback().sampleRate());
        rate.setConverter(new StringConverter<>() {
            @Override public String toString(final Integer value) {
                return value == null || value == 0 ? "Automatic" : value + " Hz";
            }
            @Override public Integer fromString(final String value) { throw new UnsupportedOperationException(); }
        });
        frames.setConverter(new StringConverter<>() {
            @Override public String toString(final Integer value) {
                // The buffer label depends on the current rate; a null rate is passed as 0.
                return value == null ? "" : AudioPlayback.bufferLabel(value,
                        rate.getValue() == null ? 0 : rate.getValue());
            }
            @Override public Integer fromString(final String value) { throw new UnsupportedOperationException(); }
        });
        // Starts with only the saved buffer size; refreshAudioChoices replaces this list with what
        // the device supports.
        frames.getItems().add(current.playback().bufferFrames());
        frames.setValue(current.playback().bufferFrames());
        final Button test = new Button("Test", LibraryIcons.action("Play"));
        test.setOnAction(event -> testPlayback(test));
        final GridPane playbackControls = new GridPane(); playbackControls.setHgap(10); playbackControls.setVgap(8);
        playbackControls.addRow(0, new Label("Output"), output, test);
        playbackControls.addRow(1, new Label("Sample rate"), rate);
        playbackControls.addRow(2, new Label("Audio buffer"), frames);
        stereoOutput.setConverter(new StringConverter<>() {
            @Override public String toString(final Integer value) {
                return value == null ? "" : value + "–" + (value + 1); }
            @Override public Integer fromString(final String value) { throw new UnsupportedOperationException(); }
        });
        stereoOutput.setValue(current.playback().stereoFirstOutput());
        playbackControls.addRow(3, stereoLabel, stereoOutput);
        final Label bufferHint = new Label(
                "Requested playback buffer. The audio driver may adjust the actual buffer size.");
        bufferHint.getStyleClass().add("settings-hint"); bufferHint.setWrapText(true);
        frames.setTooltip(new Tooltip(bufferHint.getText()));
        // Runs before the baseline exists, so the stereo and buffer combos are normalised without
        // triggering validation.
        refreshAudioChoices();
        output.valueProperty().addListener((observable, before, after) -> refreshAudioChoices());
        rate.valueProperty().addListener((observable, before, after) -> refreshAudioChoices());
        stereoOutput.setOnAction(event -> refreshAudioChoices());

        includeVirtualPlaylistSupport.setSelected(current.includeVirtualPlaylistSupport());
        includeVirtualPlaylistSupport.setWrapText(true);
        fixLogicMidi.setSelected(current.fixLogicMidi());
        ignoreChannelPrefix.setSelected(current.ignoreMidiChannelPrefix());
        ignoreEmptyTracks.setSelected(current.ignoreEmptyMidiTracks());
        final HBox logicOptions = new HBox(16, ignoreChannelPrefix, ignoreEmptyTracks);
        logicOptions.setPadding(new Insets(0, 0, 0, 24));
        // The two sub-options are greyed out unless the Logic MIDI correction is ticked; their
        // values are still saved either way.
        logicOptions.disableProperty().bind(fixLogicMidi.selectedProperty().not());
        fixLogicMidi.setTooltip(new Tooltip(
                "Saving a corrected song updates the original MIDI file."));

        // The drive-exclusion section is built but kept hidden.
        fixedDrives.getItems().setAll(current.fixedDrives()); fixedDrives.setPrefHeight(90);
        final Button addFixed = new Button("Add fixed drive…");
        addFixed.setOnAction(event -> {
            final DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Choose the mounted root of a fixed drive");
            final java.io.File file = chooser.showDialog(owner);
            // Cancelling the chooser returns null and adds nothing; a drive already in the list is
            // not added twice.
            if (file != null && !fixedDrives.getItems().contains(file.toPath())) fixedDrives.getItems().add(file.toPath());
        });
        final Button removeFixed = new Button("Remove");
        removeFixed.setOnAction(event -> fixedDrives.getItems()
                .remove(fixedDrives.getSelectionModel().getSelectedItem()));
        final TitledPane advanced = new TitledPane("Advanced: drive exclusions", new VBox(8,
                new Label("Fixed drives excluded from removable-drive lists"),
                fixedDrives, new HBox(8, addFixed, removeFixed)));
        advanced.setExpanded(false);
        advanced.setVisible(false);
        advanced.setManaged(false);

        syncName.setText(current.syncName());
        syncName.setPromptText("Computer name");
        syncName.setAccessibleText("Instance Name");
        syncName.setPrefColumnCount(18);
        final Label syncHint = new Label(
                "Shown in Library Sync and uRemoteManage. Leave blank to use the default name.");
        syncHint.getStyleClass().add("settings-hint");
        syncHint.setWrapText(true);
        final Label syncLabel = DetailLayout.key("Instance Name");
        syncLabel.setLabelFor(syncName);
        final FlowPane syncControls = new FlowPane(10, 6, syncLabel, syncName);
        syncControls.setAlignment(Pos.CENTER_LEFT);
        final VBox syncCard = DetailLayout.card("App Link", syncControls, syncHint);
        HBox.setHgrow(devicesCard, Priority.ALWAYS);
        HBox.setHgrow(syncCard, Priority.ALWAYS);

        final VBox exportCard = DetailLayout.card("Export", includeVirtualPlaylistSupport);
        final VBox midiCard = DetailLayout.card("MIDI", fixLogicMidi, logicOptions);
        exportCard.setMaxWidth(Double.MAX_VALUE);
        midiCard.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(exportCard, Priority.ALWAYS);
        HBox.setHgrow(midiCard, Priority.ALWAYS);

        content.getChildren().addAll(
                new HBox(8, devicesCard, syncCard),
                DetailLayout.card("Libraries", locations),
                DetailLayout.card("Audio playback", playbackControls),
                new HBox(8, exportCard, midiCard),
                advanced);
        // Only labels that are direct children of the grid are styled: the three row titles and
        // the stereo label.
        playbackControls.getChildren().stream().filter(Label.class::isInstance)
                .forEach(label -> label.getStyleClass().add("detail-key"));
        content.setPadding(new Insets(0, 18, 12, 18));
        // draft() throws if a stored location is blank, unparsable or relative, so the loaded
        // settings must hold absolute paths here.
        baseline = draft();
        // One shared listener feeds all editing controls into validate(); listeners are attached
        // after the baseline snapshot so construction itself never counts as an edit.
        final InvalidationListener edited = observable -> validate();
        devices.values().forEach(box -> box.selectedProperty().addListener(edited));
        for (final CheckBox box : List.of(fixLogicMidi, ignoreChannelPrefix,
                ignoreEmptyTracks, includeVirtualPlaylistSupport)) {
            box.selectedProperty().addListener(edited);
        }
        for (final TextField field : List.of(project, audio, buffer, syncName)) field.textProperty().addListener(edited);
        for (final ComboBox<?> choice : List.of(output, rate, frames, stereoOutput)) {
            choice.valueProperty().addListener(edited);
        }
        fixedDrives.getItems().addListener(edited);
        // Establishes the initial button state: clean, so save and discard start disabled unless a
        // stored path points at a file.
        validate();
    }

    public void focusSyncName() {
        ((ScrollPane) getCenter()).setVvalue(0);
        syncName.requestFocus();
    }

    private void refreshAudioChoices() {
        // Setting the combo values below would re-enter this method through the value listeners;
        // the flag makes those nested calls return at once.
        if (refreshingAudio) return;
        refreshingAudio = true;
        try {
            final String selected = SYSTEM_OUTPUT.equals(output.getValue()) ? "" : output.getValue();
            // A missing stereo choice defaults to pair 1–2, and a missing buffer to the default
            // playback buffer.
            final int first = stereoOutput.getValue() == null ? 1 : stereoOutput.getValue();
            final int bufferValue = frames.getValue() == null
                    ? AudioPlayback.DEFAULT.bufferFrames() : frames.getValue();
            AudioPlayback.Capabilities capabilities = AudioPlayback.capabilities(
                    selected, rate.getValue(), first, bufferValue);
            // Pairs start at channel 1 and stop one short of the channel count; for 4 outputs this
            // gives 1, 2, 3, shown as 1–2, 2–3 and 3–4.
            final List<Integer> pairs = IntStream.range(1, capabilities.outputChannels()).boxed().toList();
            stereoOutput.getItems().setAll(pairs);
            // A count of 0 keeps the previous pair as is; otherwise a pair the device lacks, such
            // as 5 on a 4-channel output, falls back to 1.
            stereoOutput.setValue(capabilities.outputChannels() == 0 || pairs.contains(first) ? first : 1);
            final boolean visible = capabilities.hasStereoChoice();
            stereoOutput.setVisible(visible); stereoOutput.setManaged(visible);
            stereoLabel.setVisible(visible); stereoLabel.setManaged(visible);
            // When the pair was reset, capabilities are queried again so the buffer list matches
            // the pair actually selected.
            if (first != stereoOutput.getValue()) {
                capabilities = AudioPlayback.capabilities(selected, rate.getValue(),
                        stereoOutput.getValue(), bufferValue);
            }
            frames.getItems().setAll(capabilities.buffers());
            // Keeps the requested buffer if supported, else the closest by absolute difference;
            // from 256, 512 and 1024 a request of 600 picks 512. An empty list yields the default.
            frames.setValue(capabilities.buffers().contains(bufferValue) ? bufferValue :
                    capabilities.buffers().stream().min(java.util.Comparator.comparingInt(
                            buffer -> Math.abs(buffer - bufferValue)))
                    .orElse(AudioPlayback.DEFAULT.bufferFrames()));
            // A fresh button cell re-renders the selected buffer's label, whose text depends on
            // the current sample rate.
            frames.setButtonCell(new ListCell<>() {
                @Override protected void updateItem(final Integer value, final boolean empty) {
                    super.updateItem(value, empty);
                    setText(empty || value == null ? null
                            : AudioPlayback.bufferLabel(value, rate.getValue()));
                }
            });
        } finally { refreshingAudio = false; }
        // Validation is deferred until after the flag is cleared, since validate() returns early
        // while it is set.
        if (baseline != null) validate();
    }

    @Override public Node view() { return this; }
    @Override public boolean isBusy() { return saving; }
    @Override public boolean confirmClose() {
        // Closing is refused during a save; otherwise a clean page closes at once and a dirty one
        // asks first. The dialog's parent falls back to the owner when the page is not in a scene.
        return !saving && (!dirty || EditorDialogs.confirm(getScene() == null ? owner : getScene().getWindow(),
                "Unsaved settings", "Settings have unsaved changes. Close without saving?",
                "Close without saving"));
    }

    private void addLocation(final GridPane grid, final int row, final String title,
            final String hint, final TextField field, final Path value) {
        // The stored path must be non-null; its text is what location() later parses back.
        field.setText(value.toString()); field.setPrefColumnCount(38);
        final Button browse = new Button("Browse…", LibraryIcons.entry(LibraryNode.Kind.FOLDER));
        browse.setOnAction(event -> browse(field, title));
        GridPane.setHgrow(field, Priority.ALWAYS);
        field.setTooltip(new Tooltip(hint));
        grid.add(DetailLayout.key(title), 0, row); grid.add(field, 1, row); grid.add(browse, 2, row);
    }

    private void browse(final TextField field, final String title) {
        final DirectoryChooser chooser = new DirectoryChooser(); chooser.setTitle(title);
        try { Path directory = Path.of(field.getText());
            while (directory != null && !Files.isDirectory(directory)) directory = directory.getParent();
            if (directory != null) chooser.setInitialDirectory(directory.toFile());
        } catch (final InvalidPathException ignored) {}
        final java.io.File selected = chooser.showDialog(owner);
        // The chosen folder is written back as an absolute path, which location() requires.
        if (selected != null) field.setText(selected.toPath().toAbsolutePath().toString());
    }

    private ApplicationSettings draft() {
        // Any of the location() calls below can throw IllegalArgumentException; validate() turns
        // its message into the footer text.
        final EnumSet<SupportedDevice> selected = EnumSet.noneOf(SupportedDevice.class);
        devices.forEach((device, box) -> { if (box.isSelected()) selected.add(device); });
        return new ApplicationSettings(selected, location(project, "Project Library"),
                location(audio, "Audio File Library"), location(buffer, "Temp Export Buffer"),
                playback(), Set.copyOf(fixedDrives.getItems()),
                fixLogicMidi.isSelected(), ignoreChannelPrefix.isSelected(),
                ignoreEmptyTracks.isSelected(), includeVirtualPlaylistSupport.isSelected(),
                syncName.getText());
    }

    private AudioPlayback playback() {
        // A null output selection yields the defaults wholesale rather than mixing in the other
        // combos.
        if (output.getValue() == null) return AudioPlayback.DEFAULT;
        return new AudioPlayback(SYSTEM_OUTPUT.equals(output.getValue()) ? "" : output.getValue(),
                rate.getValue(), frames.getValue(), stereoOutput.getValue());
    }

    private void testPlayback(final Button button) {
        // Uses the current unsaved choices, so the test can be run before saving.
        final AudioPlayback playback = playback();
        // The button stays disabled until the task finishes, so only one test tone runs at a time
        // from it.
        button.setDisable(true); message.setText("Playing test tone…");
        final PlaybackTestTask task = new PlaybackTestTask(playback);
        // Task handlers run on the FX thread; validate() replaces the "Playing test tone…" text
        // with the current validation message.
        task.setOnSucceeded(event -> { button.setDisable(false); validate(); });
        task.setOnFailed(event -> { button.setDisable(false);
            message.setText("Audio test failed: " + task.getException().getMessage()); });
        final Thread thread = new Thread(task, "audio-output-test");
        // Daemon, so a test tone still playing does not keep the application alive at exit.
        thread.setDaemon(true); thread.start();
    }

    private Path location(final TextField field, final String name) {
        // Checks run in order: blank text, unparsable text, then a relative path such as "music",
        // each with its own message prefixed by the field name.
        if (field.getText().isBlank()) throw new IllegalArgumentException(name + ": select a folder.");
        final Path value; try { value = Path.of(field.getText()); }
        catch (final InvalidPathException exception) {
            throw new IllegalArgumentException(name + ": invalid folder path.");
        }
        if (!value.isAbsolute()) throw new IllegalArgumentException(name + ": enter an absolute folder path.");
        return value;
    }

    private void validate() {
        if (saving || refreshingAudio) return;
        // dirty starts true so a draft that cannot be built still counts as changed; the check
        // happens before the folder checks so a file path still marks the page dirty.
        String problem = ""; dirty = true;
        try { final ApplicationSettings settings = draft(); dirty = !settings.equals(baseline);
            requireFolder(settings.projectLibrary(), "Project Library");
            requireFolder(settings.audioFileLibrary(), "Audio File Library");
            requireFolder(settings.tempExportBuffer(), "Temp Export Buffer");
        } catch (final IllegalArgumentException exception) { problem = exception.getMessage(); }
        // Save needs both a change and no problem; discard only needs a change.
        unsaved.setVisible(dirty); message.setText(problem); save.setDisable(!dirty || !problem.isEmpty());
        cancel.setDisable(!dirty);
    }

    private static void requireFolder(final Path path, final String name) {
        // A path that does not exist yet passes; only an existing non-folder is rejected.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            throw new IllegalArgumentException(name + ": this path is a file, not a folder.");
        }
    }

    private void saveDraft() {
        // Refreshes the button state first, so a Save through the default button is rejected when
        // the draft is unchanged or invalid.
        validate();
        if (save.isDisabled()) return;
        final ApplicationSettings settings = draft();
        // Locking the form and both buttons prevents edits and a second save while the request is
        // pending.
        saving = true; content.setDisable(true); save.setDisable(true); cancel.setDisable(true);
        message.setText("Saving settings…");
        // The completion callback can run off the FX thread, so all UI updates are posted with
        // runLater.
        service.saveAsync(settings).whenComplete((result, failure) -> Platform.runLater(() -> {
            // saving must be cleared before validate(), which would otherwise return without
            // updating the buttons.
            saving = false; content.setDisable(false);
            // On failure the old baseline is kept, so the edits remain marked as unsaved and can
            // be retried.
            if (failure == null) baseline = result;
            // The status text is set after validate() so it overrides the empty problem message
            // that validate() writes.
            validate(); if (failure == null) { message.setText("Settings saved."); onSaved.run(); }
            else message.setText("Could not create the library folders or save settings. Check folder permissions and available space. Your previous settings are still active.");
        }));
    }

    private static final String SYSTEM_OUTPUT = "System default";
    /**
     * Guard that is true only while refreshAudioChoices is updating the audio combos.
     */
    private boolean refreshingAudio;
    /**
     * These field initializers run before the constructor body, so the combos exist when the
     * constructor fills them.
     */
    private final ComboBox<String> output = new ComboBox<>();
    private final ComboBox<Integer> rate = new ComboBox<>();
    private final ComboBox<Integer> frames = new ComboBox<>();
}
