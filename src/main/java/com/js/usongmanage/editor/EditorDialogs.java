package com.js.usongmanage.editor;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/** The themed confirmation and alert dialogs the editors share. */
public final class EditorDialogs {
  private static final String THEME = "/com/js/usongmanage/theme.css";

  private EditorDialogs() {}

  /** Asks before an action; true only when the button labelled actionLabel is chosen. */
  public static boolean confirm(Window owner, String title, String text, String actionLabel) {
    ButtonType action = new ButtonType(actionLabel, ButtonBar.ButtonData.OK_DONE);
    Alert alert = alert(Alert.AlertType.CONFIRMATION, text, action, ButtonType.CANCEL);
    if (owner != null) {
      alert.initOwner(owner);
    }
    alert.setTitle(title);
    alert.setHeaderText(title);
    return alert.showAndWait().filter(action::equals).isPresent();
  }

  /** Like new Alert(type, text, buttons), with the theme; no buttons keeps the default ones. */
  public static Alert alert(Alert.AlertType type, String contentText, ButtonType... buttons) {
    Alert alert = new Alert(type, contentText, buttons);
    alert.getDialogPane().getStylesheets().add(
        EditorDialogs.class.getResource(THEME).toExternalForm());
    return alert;
  }
}
