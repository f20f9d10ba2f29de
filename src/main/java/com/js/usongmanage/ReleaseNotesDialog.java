/*
 * Builds a read-only dialog that shows the stored release notes under the current version, styled
 * with the owner window's stylesheets.
 */
package com.js.usongmanage;

import java.io.IOException;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Shows the stored release notes read-only.
 */
final class ReleaseNotesDialog extends Dialog<Void> {

    ReleaseNotesDialog(Stage owner, ReleaseNotesStore store) throws IOException {
        initOwner(owner);
        setTitle("Release Notes");
        setHeaderText("uSongManage " + AppInfo.version());
        // A missing notes file reads as an empty string, so the fallback message shows, while
        // other read errors escape the constructor.
        String notes = store.read();
        TextArea text = new TextArea(notes.isBlank() ? "No release notes are available." : notes);
        text.setEditable(false);
        text.setWrapText(true);
        text.setPrefSize(560, 360);
        getDialogPane().setContent(text);
        getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
        // The owner must already have a scene here, or this throws.
        getDialogPane().getStylesheets().addAll(owner.getScene().getStylesheets());
    }
}
