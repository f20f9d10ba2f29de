/*
 * Shows a dialog for managing the setlist library's layout profiles and returns the profile id the
 * caller should use. show lists the profiles and binds each button's enabled state to the current
 * selection. Create, duplicate and rename go through a name prompt whose callback writes to the
 * library and then reloads the list. Delete goes through a confirmation instead. After each
 * change, reload fetches the profiles from the library again and reselects one by id. A new id is
 * returned only when Use Profile closes the dialog; any other way out gives back the incoming
 * active id.
 */
package com.js.usongmanage.setlist;

import com.js.usongmanage.editor.EditorDialogs;
import com.js.usongmanage.library.LibraryIcons;

import java.io.IOException;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

final class SetlistProfilesDialog {
    private SetlistProfilesDialog() {
    }

    /**
     * The declared IOException comes from the first reload; later reloads run inside button
     * handlers.
     */
    static String show(Window owner, SetlistLibrary library, String activeId) throws IOException {
        Dialog<ButtonType> dialog = SongPropertiesDialog.dialog(owner, "Manage Layout Profiles");
        ListView<SetlistLibrary.Profile> list = new ListView<>();
        list.setPrefHeight(210);
        reload(list, library, activeId);

        ReadOnlyObjectProperty<SetlistLibrary.Profile> selected = list.getSelectionModel().selectedItemProperty();
        Button create = new Button("New…", LibraryIcons.action("New"));
        Button duplicate = new Button("Duplicate…", LibraryIcons.action("Duplicate"));
        Button rename = new Button("Rename…", LibraryIcons.action("Rename"));
        Button delete = new Button("Delete…", LibraryIcons.action("Delete"));
        duplicate.disableProperty().bind(selected.isNull());
        // The "Default" profile cannot be renamed.
        rename.disableProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> selected.get() == null || selected.get().id().equals("Default"),
                selected));
        // Listing list.getItems() as a dependency makes the binding recompute after each reload,
        // so delete stays disabled while one profile remains: with 2 items it is enabled, with 1
        // it is not.
        delete.disableProperty().bind(javafx.beans.binding.Bindings.createBooleanBinding(
                () -> selected.get() == null || list.getItems().size() <= 1,
                selected, list.getItems()));

        ButtonType use = new ButtonType("Use Profile", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(use, ButtonType.CLOSE);
        // Disabling Use Profile while nothing is selected keeps selected.get() non-null when the
        // return expression reads it.
        dialog.getDialogPane().lookupButton(use).disableProperty().bind(selected.isNull());
        Label note = new Label("Profiles are shared by shows in this Project Library.");
        note.setWrapText(true);
        note.getStyleClass().add("settings-hint");

        FlowPane actions = new FlowPane(8, 8, create, duplicate, rename, delete);
        VBox body = new VBox(10, SongPropertiesDialog.field("Layout profiles", list), note, actions);
        body.setPadding(new Insets(8));
        dialog.getDialogPane().setContent(body);

        create.setOnAction(event -> {
            // The parent window is looked up at click time, once the dialog is showing, so the
            // prompt is owned by this dialog's window.
            Window parent = dialog.getDialogPane().getScene().getWindow();
            editName(parent, "New Layout Profile", "", name -> {
                var profile = library.createProfile(name, SetlistLibrary.defaultProfile());
                reload(list, library, profile.id());
            });
        });
        duplicate.setOnAction(event -> {
            SetlistLibrary.Profile source = selected.get();
            Window parent = dialog.getDialogPane().getScene().getWindow();
            // The prompt starts with the source name plus a suffix, so "Live" becomes "Live Copy",
            // and the copy is built from the selected profile rather than the default one.
            editName(parent, "Duplicate Layout Profile", source.name() + " Copy", name -> {
                var profile = library.createProfile(name, source);
                reload(list, library, profile.id());
            });
        });
        rename.setOnAction(event -> {
            SetlistLibrary.Profile source = selected.get();
            Window parent = dialog.getDialogPane().getScene().getWindow();
            editName(parent, "Rename Layout Profile", source.name(), name -> {
                var profile = library.renameProfile(source, name);
                reload(list, library, profile.id());
            });
        });
        delete.setOnAction(event -> {
            SetlistLibrary.Profile source = selected.get();
            Window parent = dialog.getDialogPane().getScene().getWindow();
            if (!EditorDialogs.confirm(parent, "Delete Layout Profile",
                    "Delete “" + source.name() + "”? Shows using it will use another available profile.", "Delete Profile")) {
                return;
            }
            try {
                library.deleteProfile(source);
                // After a deletion the selection falls back to the id "Default", since the deleted
                // profile's id is no longer in the list.
                reload(list, library, "Default");
            } catch (IOException | RuntimeException exception) {
                SongPropertiesDialog.error(parent, exception);
            }
        });

        // Closing the window without pressing a button gives an empty result, which counts as
        // Close and returns the unchanged activeId.
        return dialog.showAndWait().orElse(ButtonType.CLOSE) == use
                ? selected.get().id()
                : activeId;
    }

    /**
     * Replaces every item with the library's current profiles, then selects whichever entry
     * profileFor picks for the given id.
     */
    private static void reload(
            ListView<SetlistLibrary.Profile> list, SetlistLibrary library, String id) throws IOException {
        list.getItems().setAll(library.profiles());
        list.getSelectionModel().select(SetlistLibrary.profileFor(list.getItems(), id));
    }

    /**
     * Builds a one-field name prompt and hands the action to saveWith; the action reads the
     * field's text at the moment it runs.
     */
    private static void editName(Window owner, String title, String initial, NamedAction action) {
        Dialog<ButtonType> dialog = SongPropertiesDialog.dialog(owner, title);
        TextField field = new TextField(initial);
        field.selectAll();
        // Focus is requested once the dialog is shown, because the field is in no visible window
        // before that; with the text preselected, typing replaces the initial name.
        dialog.setOnShown(event -> field.requestFocus());
        dialog.getDialogPane().setContent(SongPropertiesDialog.field("Profile name", field));
        SongPropertiesDialog.saveWith(dialog, () -> action.apply(field.getText()));
        dialog.showAndWait();
    }

    /**
     * Lets name callbacks throw the IOException from library calls, which a plain Consumer could
     * not.
     */
    @FunctionalInterface
    private interface NamedAction {
        void apply(String name) throws IOException;
    }
}
