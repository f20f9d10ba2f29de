package com.js.usongmanage;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

/**
 * Asks whether another computer may start a Library Sync with this one. The result is TRUE only
 * for Allow; Refuse is a cancel button, so close() ends the dialog with FALSE.
 */
final class SyncApprovalDialog extends Dialog<Boolean> {

    SyncApprovalDialog(Window owner, String computer) {
        initOwner(owner);
        setTitle("Library Sync");
        setHeaderText("Allow Library Sync?");
        setContentText("\"" + computer + "\" wants to start a Library Sync with this computer.");
        ButtonType allow = new ButtonType("Allow", ButtonBar.ButtonData.OK_DONE);
        ButtonType refuse = new ButtonType("Refuse", ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().setAll(allow, refuse);
        getDialogPane().getStylesheets().add(
            getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());
        setResultConverter(button -> button == allow);
    }
}
