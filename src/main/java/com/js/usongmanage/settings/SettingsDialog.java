/*
 * Shows the settings page in a resizable dialog and refuses to close while the page is busy or
 * unsaved changes are unconfirmed.
 */
package com.js.usongmanage.settings;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

public final class SettingsDialog extends Dialog<Void> {
    public SettingsDialog(Window owner, SettingsService service) {
        initOwner(owner);
        setTitle("Application Settings");
        setResizable(true);
        // An array lets the discard callback set a flag the close handler reads.
        boolean[] discarded = {false};
        SettingsPage page = new SettingsPage(owner, service, this::close, () -> {
            discarded[0] = true;
            close();
        });
        getDialogPane().setContent(page);
        // A JavaFX dialog closes from its window controls only with a cancel button, so one is
        // added, hidden and given no space.
        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        Node button = getDialogPane().lookupButton(ButtonType.CANCEL);
        button.setVisible(false);
        button.setManaged(false);
        getDialogPane().setPrefSize(850, 700);
        getDialogPane().getStylesheets()
                .add(getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());
        setOnCloseRequest(event -> {
            if (page.isBusy() || (!discarded[0] && !page.confirmClose())) {
                event.consume();
            }
        });
    }
}
