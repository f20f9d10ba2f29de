/*
 * Builds a fuller text description of a playlist, shows it in a read-only dialog and can write it
 * to a text file. The text holds the song count, the total duration, each song's duration and each
 * song's start mode. show formats once and reuses the same string for the dialog and the file, so
 * the saved text matches what was displayed.
 */
package com.js.usongmanage.playlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.library.LibraryDetails;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryRowInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Formats, displays, and saves the complete readable contents of a playlist.
 */
public final class PlaylistDescription {
    private PlaylistDescription() {
    }

    /**
     * Unlike the clipboard text, the name is used as stored and an unavailable song gets no
     * duration bracket, but every entry still gets its start-mode description.
     */
    public static String text(uToolPlaylist playlist) {
        StringBuilder text = new StringBuilder(playlist.getPlaylistName())
                .append("\nSongs: ").append(playlist.getSongs().size())
                .append("\nTotal duration: ")
                .append(LibraryRowInfo.formatDuration(playlist.getTotalDurationInSeconds()))
                .append("\n\n");
        int position = 1;
        for (var entry : playlist.getSongs()) {
            text.append(position++).append(". ");
            uToolSongProject project = entry.project;
            if (project == null) {
                text.append("Unavailable song");
            } else {
                text.append(project.getSongName()).append("  [")
                        .append(LibraryRowInfo.formatDuration(project.getDurationSeconds())).append("]");
            }
            text.append(" — ").append(LibraryDetails.startModeDescription(entry)).append('\n');
        }
        return text.toString();
    }

    public static void show(Window owner, uToolPlaylist playlist) {
        String description = text(playlist);
        TextArea preview = new TextArea(description);
        preview.setEditable(false);
        preview.setWrapText(true);
        preview.setPrefSize(610, 440);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Playlist Description");
        dialog.getDialogPane().setContent(preview);
        // The dialog reuses the owner's scene stylesheets, so the owner must already have a scene.
        dialog.getDialogPane().getStylesheets().setAll(owner.getScene().getStylesheets());
        ButtonType save = new ButtonType("Save Text…", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(save)).setGraphic(LibraryIcons.action("Save"));
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setGraphic(LibraryIcons.action("Close"));
        // Closing the dialog without a button gives an empty result, which counts as Close.
        if (dialog.showAndWait().orElse(ButtonType.CLOSE) != save) {
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Playlist Description");
        chooser.setInitialFileName("Playlist description.txt");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Text file", "*.txt"));
        File destination = chooser.showSaveDialog(owner);
        // A null file means the user cancelled the chooser.
        if (destination == null) {
            return;
        }
        try {
            // With no open options, writeString creates the file or truncates an existing one; an
            // I/O failure is shown in an alert instead of being thrown.
            Files.writeString(destination.toPath(), description, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            Alert alert = new Alert(Alert.AlertType.ERROR, exception.getMessage());
            alert.initOwner(owner);
            alert.setHeaderText("Could not save playlist description");
            alert.showAndWait();
        }
    }
}
