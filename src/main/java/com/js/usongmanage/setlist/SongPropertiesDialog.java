/*
 * Lets the user edit one song's property values and the library's shared property definitions
 * through JavaFX dialogs. `show` opens a library and hands off to `showValues`, which builds one
 * control per library field. Each control also registers a reader that copies its state back into
 * the song's `Properties`. `manage` edits the field list as a working copy, and `editField` builds
 * or replaces a single field. Every dialog comes from `dialog` and gets its Save button from
 * `saveWith`, which runs the write step and keeps the dialog open with an error alert when that
 * step throws.
 */
package com.js.usongmanage.setlist;

import com.js.usongmanage.editor.EditorDialogs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.StringConverter;

/** Edits a song's property values and the library's reusable property definitions. */
public final class SongPropertiesDialog {
    private SongPropertiesDialog() {}

    /**
     * Returns true when the values were saved or the library definitions changed. An `IOException`
     * or `RuntimeException` from opening the library or building the dialog is shown in an error
     * alert and gives false.
     */
    public static boolean show(Window owner, Path root, Path song, String title) {
        try {
            return showValues(owner, new SetlistLibrary(root), song, title);
        } catch (IOException | RuntimeException ex) {
            error(owner, ex);
            return false;
        }
    }

    /**
     * `reread` holds one closure per current control. Each closure writes that control's state
     * into `values`, which stays the single copy saved on Save.
     */
    private static boolean showValues(Window owner, SetlistLibrary library, Path song, String title) throws IOException {
        var dialog = dialog(owner, "Song Properties");
        var values = library.values(song);
        var fields = new VBox(14);
        var reread = new ArrayList<Runnable>();
        Runnable rebuild = () -> {
            try {
                // The old readers run before the controls are cleared, so edits made before
                // opening Manage are copied into `values` and survive the rebuild.
                reread.forEach(Runnable::run);
                reread.clear();
                fields.getChildren().clear();
                for (var field : library.fields()) {
                    Node control;
                    if (field.type() == SetlistLibrary.Type.Checkbox) {
                        var check = new CheckBox("Enabled");
                        // `parseBoolean` shows the box unchecked when the value is missing or is
                        // anything but "true" (in any case). Unchecking writes "", which
                        // `setValue` turns into removing the key.
                        check.setSelected(Boolean.parseBoolean(values.getProperty(field.id())));
                        reread.add(() -> setValue(values, field.id(), check.isSelected() ? "true" : ""));
                        // An icon that cannot be resolved to an image leaves the checkbox with no
                        // graphic.
                        var image = field.icon().isEmpty() ? null : SetlistIcons.image(library, field.icon());
                        if (image != null) check.setGraphic(iconTile(SetlistDialog.imageView(image, 20)));
                        control = check;
                    } else if (field.type() == SetlistLibrary.Type.Text) {
                        var text = new TextField(values.getProperty(field.id(), ""));
                        reread.add(() -> setValue(values, field.id(), text.getText()));
                        control = text;
                    } else {
                        var choice = new ComboBox<String>();
                        // The leading "" lets the user clear the value. A stored value that is not
                        // among the choices is appended so it stays visible and selected. For
                        // example, stored "Capo 3" with choices [A, B] gives ["", A, B, "Capo 3"].
                        choice.getItems().add("");
                        choice.getItems().addAll(field.choices());
                        var current = values.getProperty(field.id(), "");
                        if (!choice.getItems().contains(current)) choice.getItems().add(current);
                        choice.setValue(current);
                        choice.setMaxWidth(Double.MAX_VALUE);
                        reread.add(() -> setValue(values, field.id(), choice.getValue()));
                        control = choice;
                    }
                    var row = field(field.name(), control);
                    if (!field.description().isBlank()) {
                        var hint = new Label(field.description());
                        hint.getStyleClass().add("settings-hint");
                        hint.setWrapText(true);
                        row.getChildren().add(hint);
                    }
                    fields.getChildren().add(row);
                }
                // The placeholder appears only when the library defines no fields.
                if (fields.getChildren().isEmpty())
                    fields.getChildren().add(new Label("Add reusable properties for this Project Library."));
            } catch (IOException | RuntimeException ex) { error(dialog.getDialogPane().getScene().getWindow(), ex); }
        };
        var manage = new Button("Manage Library Properties…");
        var heading = new Label(title);
        heading.getStyleClass().add("library-title");
        var content = new VBox(16, heading, fields, manage);
        content.setPadding(new Insets(8));
        var scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(360);
        dialog.getDialogPane().setContent(scroll);
        // Set once Manage saves, so `show` reports a change even if this dialog is then cancelled,
        // because `manage` has already written the definitions.
        var definitionsChanged = new SimpleBooleanProperty();
        manage.setOnAction(event -> {
            if (manage(dialog.getDialogPane().getScene().getWindow(), library)) {
                definitionsChanged.set(true);
                rebuild.run();
            }
        });
        // The first build runs before the dialog is shown, with no readers yet.
        rebuild.run();
        // Save copies every control into `values` and then writes them. If the write fails,
        // `saveWith` keeps the dialog open.
        saveWith(dialog, () -> {
            reread.forEach(Runnable::run);
            library.saveValues(song, values);
        });
        return dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK || definitionsChanged.get();
    }

    /**
     * Changes are made to the ListView items only and written by `saveFields` on Save. Returns
     * true only when Save succeeded; cancel or any error gives false.
     */
    static boolean manage(Window owner, SetlistLibrary library) {
        try {
            var dialog = dialog(owner, "Library Song Properties");
            var list = new ListView<SetlistLibrary.Field>();
            list.getItems().setAll(library.fields());
            list.setPrefHeight(220);
            var add = new Button("Add…");
            var edit = new Button("Edit…");
            // Edit (and Remove, through its binding) are enabled only while a row is selected, so
            // the index read in their handlers is valid.
            edit.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
            add.setOnAction(event -> {
                var field = editField(dialog.getDialogPane().getScene().getWindow(), library, null);
                if (field != null) list.getItems().add(field);
            });
            edit.setOnAction(event -> {
                int index = list.getSelectionModel().getSelectedIndex();
                // `editField` returns null on cancel, which leaves the list untouched. Replacing
                // at the same index keeps the field order.
                var field = editField(dialog.getDialogPane().getScene().getWindow(), library, list.getItems().get(index));
                if (field != null) list.getItems().set(index, field);
            });
            var remove = new Button("Remove…");
            remove.disableProperty().bind(edit.disableProperty());
            remove.setOnAction(event -> {
                var warning = EditorDialogs.alert(Alert.AlertType.CONFIRMATION,
                        "Remove this property from library forms and setlists?", ButtonType.CANCEL, ButtonType.OK);
                warning.initOwner(dialog.getDialogPane().getScene().getWindow());
                if (warning.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK)
                    list.getItems().remove(list.getSelectionModel().getSelectedIndex());
            });
            // A double-click opens the editor only when a row is selected.
            list.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !edit.isDisabled())
                    edit.fire();
            });
            dialog.getDialogPane().setContent(new VBox(10, field("Reusable properties", list), new HBox(8, add, edit, remove)));
            saveWith(dialog, () -> {
                // Names are compared lowercased in the root locale. "Capo" and "capo" count as 1
                // distinct name against 2 items, so the `IOException` message is shown and the
                // dialog stays open.
                long unique = list.getItems().stream().map(item -> item.name().toLowerCase(Locale.ROOT)).distinct().count();
                if (unique != list.getItems().size()) throw new IOException("Use a different name for each property.");
                library.saveFields(List.copyOf(list.getItems()));
            });
            return dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
        } catch (IOException | RuntimeException ex) { error(owner, ex); return false; }
    }

    /**
     * Returns the new or updated field, or null when the dialog is cancelled. An edited field
     * keeps its original id; a new one gets `SetlistLibrary.id()`.
     */
    private static SetlistLibrary.Field editField(Window owner, SetlistLibrary library, SetlistLibrary.Field original) {
        var dialog = dialog(owner, original == null ? "Add Property" : "Edit Property");
        var name = new TextField(original == null ? "" : original.name());
        var description = new TextField(original == null ? "" : original.description());
        var type = new ComboBox<SetlistLibrary.Type>();
        type.getItems().setAll(SetlistLibrary.Type.values());
        type.setValue(original == null ? SetlistLibrary.Type.Checkbox : original.type());
        // The type can only be chosen when a property is added.
        type.setDisable(original != null);
        var choices = new TextArea(original == null ? "" : String.join("\n", original.choices()));
        choices.setPrefRowCount(4);
        choices.setPromptText("One choice per line");
        var choiceGroup = field("Choices", choices);
        var icon = new ComboBox<String>();
        icon.getItems().add("");
        // The first entry "" means no icon, followed by the suggestion names in sorted order.
        icon.getItems().addAll(SetlistIcons.SUGGESTIONS.keySet().stream().sorted().toList());
        // Shows readable labels for the empty and custom-image values while keeping the stored value.
        icon.setConverter(new StringConverter<>() {
            @Override public String toString(String value) {
                if (value == null || value.isBlank()) return "No icon";
                return value.endsWith(".png") ? "Custom image" : value;
            }
            @Override public String fromString(String text) { return text; }
        });
        // A custom PNG icon is not in the suggestion list, so it is added as its own item.
        if (original != null && original.icon().endsWith(".png")) icon.getItems().add(original.icon());
        var iconPreview = new ImageView();
        iconPreview.setFitWidth(27); iconPreview.setFitHeight(27); iconPreview.setPreserveRatio(true);
        // The listener is added before the initial `setValue`, so the preview is drawn for the
        // starting icon. An image that fails to load clears the preview.
        icon.valueProperty().addListener((ignored, removed, selected) -> {
            try {
                var image = SetlistIcons.image(library, selected == null ? "" : selected);
                iconPreview.setImage(image == null ? null : SetlistDialog.fxImage(image));
            } catch (IOException ex) { iconPreview.setImage(null); }
        });
        icon.setValue(original == null ? "" : original.icon());
        // Recomputed on every keystroke from the name text.
        var suggestedIcon = Bindings.createStringBinding(() -> SetlistIcons.suggest(name.getText()), name.textProperty());
        var suggestion = new Button();
        suggestion.textProperty().bind(Bindings.createStringBinding(() -> {
            var match = suggestedIcon.get();
            // The text is empty when there is no suggestion or it is already selected. The visible
            // binding then hides the button, and the managed binding removes its space.
            return match.isBlank() || match.equals(icon.getValue()) ? "" : "Use " + match.toLowerCase(Locale.ROOT) + " icon";
        }, suggestedIcon, icon.valueProperty()));
        suggestion.visibleProperty().bind(suggestion.textProperty().isNotEmpty());
        suggestion.managedProperty().bind(suggestion.visibleProperty());
        suggestion.setOnAction(event -> icon.setValue(suggestedIcon.get()));
        var upload = new Button("Upload PNG…");
        upload.setOnAction(event -> {
            var window = dialog.getDialogPane().getScene().getWindow();
            try {
                String imported = chooseImage(window, library, false);
                if (imported != null) {
                    // At most one custom PNG is kept in the list, so a new upload replaces the
                    // previous one. `chooseImage` returns null on cancel.
                    icon.getItems().removeIf(value -> value.endsWith(".png"));
                    icon.getItems().add(imported);
                    icon.setValue(imported);
                }
            } catch (IOException ex) { error(window, ex); }
        });
        var tile = iconTile(iconPreview);
        tile.visibleProperty().bind(iconPreview.imageProperty().isNotNull());
        tile.managedProperty().bind(tile.visibleProperty());
        var iconRow = new HBox(8, icon, tile, upload);
        iconRow.setAlignment(Pos.CENTER_LEFT);
        var iconGroup = field("Checkbox icon", new VBox(6, iconRow, suggestion));
        // Choices show only for Dropdown and the icon section only for Checkbox. Binding `managed`
        // collapses the hidden section's space.
        var dropdown = type.valueProperty().isEqualTo(SetlistLibrary.Type.Dropdown);
        choiceGroup.visibleProperty().bind(dropdown); choiceGroup.managedProperty().bind(dropdown);
        var checkbox = type.valueProperty().isEqualTo(SetlistLibrary.Type.Checkbox);
        iconGroup.visibleProperty().bind(checkbox); iconGroup.managedProperty().bind(checkbox);
        var content = new VBox(12, field("Name", name), field("Description", description), field("Type", type), choiceGroup, iconGroup);
        content.setPadding(new Insets(8));
        var scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefViewportHeight(355);
        dialog.getDialogPane().setContent(scroll);
        // A one-element array lets the save lambda hand back the field. It stays null on Cancel,
        // or when validation throws and `saveWith` consumes the event.
        SetlistLibrary.Field[] result = new SetlistLibrary.Field[1];
        saveWith(dialog, () -> {
            if (name.getText().isBlank()) throw new IOException("Enter a property name.");
            // Lines are stripped, blank lines are dropped and duplicates are removed in first-seen
            // order. For example, "A\n a \n\nA" becomes [A, a]. Choices are kept only for Dropdown
            // and the icon only for Checkbox.
            var options = choices.getText().lines().map(String::strip).filter(line -> !line.isEmpty()).distinct().toList();
            if (type.getValue() == SetlistLibrary.Type.Dropdown && options.isEmpty()) throw new IOException("Enter at least one choice.");
            result[0] = new SetlistLibrary.Field(original == null ? SetlistLibrary.id() : original.id(), name.getText().strip(),
                    description.getText().strip(), type.getValue(), dropdown.get() ? options : List.of(),
                    checkbox.get() ? icon.getValue() : "");
        });
        dialog.showAndWait();
        return result[0];
    }

    /**
     * Wraps an icon view so it reads against any dialog background. Used both by checkbox graphics
     * and by the editor's preview.
     */
    private static StackPane iconTile(ImageView image) {
        // Places the icon on a small white rounded tile.
        var tile = new StackPane(image);
        tile.setPadding(new Insets(3));
        tile.setStyle("-fx-background-color: #ffffff; -fx-background-radius: 4;");
        return tile;
    }

    /**
     * Stacks a caption above a value. The caption is linked with `setLabelFor` only when the value
     * is a `Control`, as a plain layout node cannot be labelled that way.
     */
    static VBox field(String label, Node value) {
        var title = new Label(label);
        title.getStyleClass().add("detail-key");
        title.setWrapText(true);
        if (value instanceof Control control) title.setLabelFor(control);
        return new VBox(4, title, value);
    }

    /**
     * Creates a resizable owned dialog that starts with only Cancel. It copies the owner's
     * stylesheets when the owner has a scene, so dialogs match the main window.
     */
    static Dialog<ButtonType> dialog(Window owner, String title) {
        var dialog = new Dialog<ButtonType>();
        dialog.initOwner(owner);
        dialog.setTitle(title);
        dialog.setResizable(true);
        if (owner.getScene() != null) dialog.getDialogPane().getStylesheets().setAll(owner.getScene().getStylesheets());
        dialog.getDialogPane().setPrefWidth(480);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);
        return dialog;
    }

    @FunctionalInterface interface Write { void run() throws IOException; }

    /**
     * Adds OK at the front, labelled Save. The event filter runs `action` before the dialog
     * closes. Consuming the event on failure keeps the dialog open and shows the error, so the
     * dialog returns OK only after a successful write.
     */
    static void saveWith(Dialog<ButtonType> dialog, Write action) {
        dialog.getDialogPane().getButtonTypes().addFirst(ButtonType.OK);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText("Save");
        dialog.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event -> {
            try { action.run(); } catch (IOException | RuntimeException ex) {
                event.consume(); error(dialog.getDialogPane().getScene().getWindow(), ex);
            }
        });
    }

    /**
     * Returns null when the chooser is cancelled. `acceptJpeg` selects both the filter and the
     * import: true uses `importLogo` with PNG or JPEG, false uses `importImage` with PNG only.
     */
    static String chooseImage(Window owner, SetlistLibrary library, boolean acceptJpeg) throws IOException {
        var chooser = new FileChooser();
        chooser.setTitle(acceptJpeg ? "Choose Band Logo" : "Choose PNG Image");
        chooser.getExtensionFilters().add(acceptJpeg
                ? new FileChooser.ExtensionFilter("PNG or JPEG image", "*.png", "*.jpg", "*.jpeg")
                : new FileChooser.ExtensionFilter("PNG image", "*.png"));
        var file = chooser.showOpenDialog(owner);
        return file == null ? null : acceptJpeg ? library.importLogo(file.toPath()) : library.importImage(file.toPath());
    }

    /**
     * Shows the exception's message in a modal alert and waits until it is dismissed.
     */
    static void error(Window owner, Exception exception) {
        var error = new Alert(Alert.AlertType.ERROR, exception.getMessage());
        error.initOwner(owner);
        error.setHeaderText("Could not complete the action");
        error.showAndWait();
    }

    /**
     * A null or blank value removes the key, so cleared fields leave no empty entries in the saved
     * properties.
     */
    private static void setValue(Properties values, String key, String value) {
        if (value == null || value.isBlank()) values.remove(key);
        else values.setProperty(key, value);
    }
}
