/*
 * Shows stored sync sessions as a tree: one group per session, labelled with its formatted time,
 * peer name and first log line. Later log lines become result rows, and indented lines become
 * their details. A combo box picks a status, and each change of it rebuilds the tree root from the
 * same sessions array.
 */
package com.js.usongmanage.sync;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncHistoryDialog extends Dialog<Void> {
    SyncHistoryDialog(Window owner, JSONArray sessions) {
        initOwner(owner);
        setTitle("Sync History");
        setResizable(true);
        DialogPane pane = getDialogPane();
        // Reusing the owner scene's stylesheets gives the dialog the main window's styling.
        pane.getStylesheets().setAll(owner.getScene().getStylesheets());
        pane.getButtonTypes().add(ButtonType.CLOSE);
        pane.setPrefSize(820, 540);

        Label title = new Label("Sync History");
        title.getStyleClass().add("workspace-heading");
        TreeView<String> tree = new TreeView<>();
        tree.setShowRoot(false);
        ComboBox<String> filter = new ComboBox<>();
        // Apart from "All results", each choice matches result lines that begin with that word
        // followed by " · ".
        filter.getItems().setAll("All results", "Failed", "Skipped", "Deleted", "Cancelled");
        filter.getSelectionModel().selectFirst();
        filter.valueProperty().addListener((observable, previous, current) ->
                tree.setRoot(entries(sessions, current)));
        tree.setRoot(entries(sessions, filter.getValue()));
        VBox content = new VBox(10, title, filter, tree);
        content.setPadding(new Insets(16));
        VBox.setVgrow(tree, Priority.ALWAYS);
        pane.setContent(content);
    }

    /**
     * Example: with "Failed", a line "Failed · Intro" is kept along with its following indented
     * lines, while a "Skipped · ..." line and its details are dropped.
     */
    private static TreeItem<String> entries(JSONArray sessions, String status) {
        TreeItem<String> root = new TreeItem<>();
        root.setExpanded(true);
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            JSONArray log = session.getJSONArray("log");
            // Log entry zero is the session outcome, so it goes into the group label and the loop
            // below starts at index one.
            String outcome = log.length() == 0 ? "" : " · " + log.getString(0);
            TreeItem<String> group = new TreeItem<>(SyncPage.formatTime(session.getString("time"))
                    + " · " + session.getString("name") + outcome);
            TreeItem<String> parent = null;
            for (int j = 1; j < log.length(); j++) {
                String entry = log.getString(j);
                // Indented lines are details of the preceding result line
                if (entry.startsWith("    ")) {
                    if (parent != null) parent.getChildren().add(new TreeItem<>(entry.stripLeading()));
                } else {
                    // Setting parent to null when a line is filtered out also drops the detail
                    // lines that follow it.
                    parent = "All results".equals(status) || entry.startsWith(status + " · ")
                            ? new TreeItem<>(entry) : null;
                    if (parent != null) group.getChildren().add(parent);
                }
            }
            // Under "All results" every session appears, even one with no result lines; under a
            // filter, sessions with no matching lines are hidden.
            if ("All results".equals(status) || !group.getChildren().isEmpty()) root.getChildren().add(group);
        }
        // An empty tree gets a single placeholder row instead.
        if (root.getChildren().isEmpty()) root.getChildren().add(new TreeItem<>("No sync sessions match."));
        return root;
    }
}
