/*
 * Builds the JavaFX dialogs for inspecting MIDI files: a text viewer with filters for each event
 * kind, a track-name search, and a list of entries the search could not read. The slow work of
 * reading, formatting and searching goes through run, which starts a WorkTask on a virtual thread.
 * It hands the result, or a failure message for the caller's status label, back on the FX thread.
 * Each dialog keeps its current task in a local class, so hiding the dialog cancels it.
 */
package com.js.usongmanage.midi;

import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.settings.ApplicationSettings;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Window;

public final class MidiDialogs {
  private MidiDialogs() {}

  /**
   * The file is parsed once. The filters stay disabled until parsing succeeds, and after that each
   * filter change re-renders from the parsed data instead of reading the file again.
   */
  public static void view(final Window owner, final Path midi) {
    final var dialog = dialog(owner, "View MIDI as Text", 900, 650);
    final var filename = new Label(midi.toString());
    filename.setWrapText(true);

    final var text = new TextArea();
    text.setEditable(false);
    text.setFont(Font.font("Monospaced", 13));
    VBox.setVgrow(text, Priority.ALWAYS);

    final var status = new Label("Reading MIDI…");
    status.setWrapText(true);

    final var copy = new Button("Copy MIDI text");
    // Because render clears the text area first, this also keeps Copy disabled while loading and
    // while each re-render is running.
    copy.disableProperty().bind(text.textProperty().isEmpty());
    copy.setOnAction(e -> {
      var clipboard = new ClipboardContent();
      clipboard.putString(text.getText());
      Clipboard.getSystemClipboard().setContent(clipboard);
    });

    final var filters = new HBox(12);
    filters.setDisable(true);
    // EnumMap iterates in the enum's declaration order, so rendering sees the checkboxes in the
    // same order they appear in the row, all selected at first.
    final var kinds = new EnumMap<MidiInspection.EventKind, CheckBox>(MidiInspection.EventKind.class);
    for (final MidiInspection.EventKind kind : MidiInspection.EventKind.values()) {
      final var box = new CheckBox(kind.label);
      box.setSelected(true);
      kinds.put(kind, box);
      filters.getChildren().add(box);
    }
    final var showAll = new Button("Show all");
    filters.getChildren().add(showAll);

    dialog.getDialogPane().setContent(new VBox(10, filename, filters, text, copy, status));

    // The local class gives the lambdas below, and the onHidden handler, one mutable slot holding
    // whichever task is current.
    class Viewer {
      private Task<?> task;

      void render(final MidiInspection.MidiText data) {
        // Cancels the previous format task so a stale render cannot overwrite a newer one; on the
        // first call this is the already finished load task, which cancel leaves untouched.
        task.cancel();
        final var selected = EnumSet.<MidiInspection.EventKind>noneOf(MidiInspection.EventKind.class);
        kinds.forEach((kind, box) -> {
          if (box.isSelected()) {
            selected.add(kind);
          }
        });
        text.clear();
        status.setText("Formatting MIDI…");
        task = run(
          () -> data.render(selected),
          filtered -> {
            text.setText(filtered);
            text.positionCaret(0);
            // The first line is skipped, so output of only one line counts as no matching events.
            status.setText(filtered.lines().skip(1).findAny().isEmpty() ? "No events match the selected filters." : "");
          },
          status
        );
      }

      void load() {
        task = run(
          () -> MidiInspection.midiText(midi),
          data -> {
            filters.setDisable(false);
            // Handlers are attached only here so they can capture the parsed data; render reads
            // the checkbox states itself.
            kinds.values().forEach(box -> box.setOnAction(e -> render(data)));
            showAll.setOnAction(e -> {
              kinds.values().forEach(box -> box.setSelected(true));
              render(data);
            });
            render(data);
          },
          status
        );
      }
    }
    final var viewer = new Viewer();
    viewer.load();
    // load has already assigned task, so this never sees null.
    dialog.setOnHidden(e -> viewer.task.cancel());
    dialog.show();
  }

  public static void search(final Window owner, final ApplicationSettings settings) {
    final var dialog = dialog(owner, "Search in MIDI Files", 820, 560);
    final var query = new TextField();
    query.setPromptText("MIDI track name");
    HBox.setHgrow(query, Priority.ALWAYS);
    final var matchMode = new ComboBox<MidiInspection.MatchMode>();
    matchMode.getItems().setAll(MidiInspection.MatchMode.values());
    matchMode.setValue(MidiInspection.MatchMode.CONTAINS);
    matchMode.setAccessibleText("Track name match mode");
    final var search = new Button("Search");
    final var status = new Label("Search track names in Project Library MIDI files and in files linked to songs.");
    status.setWrapText(true);

    final var matches = new ListView<MidiInspection.Match>();
    VBox.setVgrow(matches, Priority.ALWAYS);
    matches.setPlaceholder(new Label("No matches"));
    matches.setCellFactory(view -> new ListCell<>() {
      private final Label title = new Label();
      private final Label project = new Label();
      private final Label trackNames = new Label();
      private final VBox row = new VBox(4, title, project, trackNames);

      {
        title.getStyleClass().add("library-section");
        for (var label : new Label[] {title, project, trackNames}) {
          label.setWrapText(true);
          label.maxWidthProperty().bind(view.widthProperty().subtract(42));
        }
      }

      @Override
      protected void updateItem(final MidiInspection.Match match, final boolean empty) {
        super.updateItem(match, empty);
        if (!empty && match != null) {
          title.setText(match.song());
          // Without a project, the path is shown relative to the project library root; with one,
          // the project name and file name, e.g. "Demo · song.mid".
          project.setText(
            match.project() == null
            ? settings.projectLibrary().relativize(match.midi()).toString()
            : match.project() + " · " + match.midi().getFileName()
          );
          trackNames.setText(String.join(" · ", match.tracks()));
        }
        // Empty or reused cells drop the row so they do not show labels left from an earlier
        // match.
        setGraphic(empty || match == null ? null : row);
      }
    });
    final var view = new Button("", LibraryIcons.action("View MIDI as Text"));
    view.disableProperty().bind(matches.getSelectionModel().selectedItemProperty().isNull());
    view.setTooltip(new Tooltip("View MIDI as text"));
    view.setAccessibleText("View MIDI as text");
    // The disable binding guarantees a selected item whenever this runs.
    view.setOnAction(e -> MidiDialogs.view(dialog.getDialogPane().getScene().getWindow(), matches.getSelectionModel().getSelectedItem().midi()));
    matches.setOnMouseClicked(e -> {
      // Going through fire reuses the button's enabled check and handler for double-clicks.
      if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !view.isDisabled()) {
        view.fire();
      }
    });
    final var errors = new Button("View unreadable files…");
    errors.setDisable(true);

    final var busy = new SimpleBooleanProperty();
    // Searching needs a non-blank query and no search in progress.
    search.disableProperty().bind(busy.or(Bindings.createBooleanBinding(() -> query.getText().isBlank(), query.textProperty())));
    query.disableProperty().bind(busy);
    matchMode.disableProperty().bind(busy);
    class SearchAction {
      private Task<MidiInspection.SearchResult> task;
      void start() {
        // Enter in the query field calls start directly, bypassing the button's disabled state, so
        // the same rule is checked here.
        if (search.isDisabled()) {
          return;
        }
        final var keyword = query.getText();
        final var mode = matchMode.getValue();
        busy.set(true);
        matches.getItems().clear();
        errors.setDisable(true);
        status.setText("Searching project MIDI files…");
        task = run(
          () -> MidiInspection.search(settings, keyword, mode),
          result -> {
            matches.getItems().setAll(result.matches());
            status.setText(
              result.matches().size() + " matches · " + result.filesScanned() + " MIDI files searched"
              + (result.errors().isEmpty() ? "" : " · " + result.errors().size() + " unreadable entries")
            );
            errors.setDisable(result.errors().isEmpty());
            // The handler is replaced on each search so it always shows the latest result's
            // errors.
            errors.setOnAction(e -> showErrors(dialog.getDialogPane().getScene().getWindow(), result));
          },
          status
        );
        // Running becomes false on success, failure and cancellation alike, so busy is always
        // cleared. Adding the listener after the task starts still catches that change, because
        // the task's state updates are delivered on the FX thread, which is still inside this
        // method.
        task.runningProperty().addListener((ignored, wasRunning, running) -> {
          if (!running) {
            busy.set(false);
          }
        });
      }

      void cancel() {
        // Null until the first search is started.
        if (task != null) {
          task.cancel();
        }
      }
    }
    final var action = new SearchAction();
    search.setOnAction(e -> action.start());
    query.setOnAction(e -> action.start());

    dialog.getDialogPane().setContent(new VBox(10,
      new HBox(8, query, matchMode, search),
      matches,
      new HBox(8, view, errors),
      status
    ));
    dialog.setOnHidden(e -> action.cancel());
    dialog.show();
  }

  private static void showErrors(final Window owner, final MidiInspection.SearchResult result) {
    final var dialog = dialog(owner, "Unreadable MIDI Search Entries", 700, 350);
    // One line per unreadable entry.
    final var text = new TextArea(String.join("\n", result.errors()));
    text.setEditable(false);
    text.setWrapText(true);
    dialog.getDialogPane().setContent(text);
    dialog.show();
  }

  /**
   * Every dialog owned by a window gets a Close button and the owner's stylesheets, so it matches
   * the themed window; an owner with no scene leaves the default styling.
   */
  private static Dialog<Void> dialog(final Window owner, final String title, final int width, final int height) {
    final var dialog = new Dialog<Void>();
    dialog.initOwner(owner);
    dialog.setTitle(title);
    dialog.setResizable(true);
    dialog.getDialogPane().setPrefSize(width, height);
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setGraphic(LibraryIcons.action("Close"));
    if (owner.getScene() != null) {
      dialog.getDialogPane().getStylesheets().addAll(owner.getScene().getStylesheets());
    }
    return dialog;
  }

  /**
   * Cancellation triggers neither handler, so the status label keeps its last text.
   */
  private static <T> Task<T> run(final Callable<T> work, final Consumer<T> success, final Label status) {
    final var task = new WorkTask<>(work);

    // notifies immediate UI thread about results of background task
    task.setOnSucceeded(e -> success.accept(task.getValue()));

    // notifies immediate UI thread about any errors of background task
    task.setOnFailed(e -> status.setText("Could not read MIDI data · " + task.getException().getMessage()));

    // execute task in a virtual thread
    Thread.ofVirtual().start(task);

    return task;
  }
}
