/*
 * Shows a modal dialog with a mode selector and four folder rows, one master and three slaves,
 * each filled from the mounted-drive list or a directory chooser. A shared check reruns on every
 * folder change. It enables the accept button only when at least two folders are chosen, they fill
 * the rows from the top without gaps, and no folder repeats. The dialog returns the mode and the
 * chosen folders in row order, or null when it is cancelled.
 */
package com.js.usongmanage.editor;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/** Collects two to four distinct folders and the requested synchronization mode. */
public final class SyncFoldersDialog {
  /**
   * Each constant's toString returns its label, so the combo box shows the label text.
   */
  public enum Mode {
    STACKED("Stacked"),
    REDUNDANT("Redundant");

    private final String label;

    Mode(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  public record Selection(Mode mode, List<Path> folders) {
    /**
     * The compact constructor copies the list, so the record's folder list is immutable;
     * List.copyOf also rejects null elements.
     */
    public Selection {
      folders = List.copyOf(folders);
    }
  }

  private SyncFoldersDialog() {}

  public static Selection choose(
      Window owner,
      String title,
      String button,
      Path lockedMaster,
      List<Path> mountedDrives) {
    Dialog<Selection> dialog = new Dialog<>();
    dialog.initOwner(owner);
    dialog.setTitle(title);
    // Reuses the owner's stylesheets so the dialog matches the window; owner must therefore be
    // non-null and attached to a scene.
    dialog.getDialogPane().getStylesheets().setAll(owner.getScene().getStylesheets());
    ButtonType accept = new ButtonType(button, ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(accept, ButtonType.CANCEL);

    ComboBox<Mode> mode = new ComboBox<>();
    mode.getItems().setAll(Mode.values());
    mode.setValue(Mode.STACKED);

    GridPane grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(8);
    grid.addRow(0, new Label("Mode"), mode);
    List<ComboBox<Path>> folderSelectors = new ArrayList<>();
    Runnable updateAcceptButton =
        () -> {
          // Example: with Master and Slave 1 set, the count is 2. The contiguity check looks at
          // the first count rows, so Master and Slave 2 with Slave 1 empty fails even though the
          // count is also 2.
          long selectedCount = folderSelectors.stream().filter(field -> field.getValue() != null).count();
          boolean contiguous =
              folderSelectors.stream()
                  .limit(selectedCount)
                  .allMatch(field -> field.getValue() != null);
          long distinctCount =
              folderSelectors.stream()
                  .map(ComboBox::getValue)
                  .filter(Objects::nonNull)
                  .distinct()
                  .count();
          dialog.getDialogPane().lookupButton(accept).setDisable(
              selectedCount < 2 || !contiguous || distinctCount != selectedCount);
        };
    for (int index = 0; index < 4; index++) {
      final String folderLabel = index == 0 ? "Master" : "Slave " + index;
      ComboBox<Path> folder = new ComboBox<>();
      folder.setPrefWidth(420);
      folder.setPromptText("Choose folder");
      folder.getItems().setAll(mountedDrives);
      Button browse = new Button("Browse…");
      browse.setOnAction(
          _ -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Choose " + folderLabel + " folder");
            File selected = chooser.showDialog(owner);
            if (selected != null) {
              folder.setValue(selected.toPath());
            }
          });
      Button clear = new Button("Clear");
      clear.setOnAction(_ -> folder.setValue(null));
      // A locked master is preset and cannot be changed, cleared or browsed away; it still counts
      // toward the two folders needed.
      if (index == 0 && lockedMaster != null) {
        folder.setValue(lockedMaster);
        folder.setDisable(true);
        browse.setDisable(true);
        clear.setDisable(true);
      }
      folderSelectors.add(folder);
      // The listener is registered after the locked master is set, so presetting it fires no
      // check; the explicit run after the loop covers the initial state.
      folder.valueProperty().addListener((_, _, _) -> updateAcceptButton.run());
      grid.addRow(index + 1, new Label(folderLabel), folder, browse, clear);
    }
    dialog.getDialogPane().setContent(grid);
    updateAcceptButton.run();
    dialog.setResultConverter(
        result ->
            result == accept
                ? new Selection(
                    mode.getValue(),
                    folderSelectors.stream()
                        .map(ComboBox::getValue)
                        .filter(Objects::nonNull)
                        .toList())
                : null);
    return dialog.showAndWait().orElse(null);
  }
}
