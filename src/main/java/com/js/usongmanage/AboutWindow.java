/*
 * Builds an About window owned by a given window, showing the app's identity, version with a
 * release-channel badge, platform, company and legal text, and a row of actions. Version, channel
 * and platform text come from AppInfo, and icons come from AppIcons. The website link calls the
 * caller-supplied consumer, the notes link opens a ReleaseNotesDialog, and the licenses link opens
 * a dialog built from bundled text files. All three share one status label, which is shown with a
 * message when an action fails and hidden again when a later action succeeds. The stage is built
 * once in the constructor and reused by every later show().
 */
package com.js.usongmanage;

import com.js.usongmanage.library.LibraryIcons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

final class AboutWindow {

    /**
     * One stage per instance, fully built in the constructor, so reopening the window reuses it
     * instead of building a new one.
     */
    private final Stage stage = new Stage();

    AboutWindow(Window owner, Consumer<String> openWebsite, ReleaseNotesStore notesStore) {
        stage.initOwner(owner);
        stage.setTitle("About uSongManage");
        AppIcons.apply(stage);

        Label title = label("uSongManage", "about-title");
        Label description = label(AppInfo.DESCRIPTION, "about-description");
        VBox identity = new VBox(6, title, description);
        HBox.setHgrow(identity, Priority.ALWAYS);
        HBox header = new HBox(18, AppIcons.logo(80), identity);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("about-header");

        String readableVersion = AppInfo.version();
        // AppInfo.version() returns the literal "Development build" when no version is known, and
        // that text is shown unchanged; any other value gets a prefix, for example "1.4.0" becomes
        // "Version 1.4.0".
        Label version = label(readableVersion.equals("Development build")
            ? readableVersion
            : "Version " + readableVersion, "about-version");
        HBox versionRow = new HBox(10, version);
        versionRow.setAlignment(Pos.CENTER_LEFT);
        // Blank for ordinary releases, so a badge appears only for DEV, BETA or RC builds; for
        // example "1.4.0-beta.2" gives "BETA".
        String channel = AppInfo.channelLabel(readableVersion);
        if (!channel.isBlank()) {
            versionRow.getChildren().add(label(channel, "about-channel"));
        }
        Label platform = label(AppInfo.platformLabel(), "about-muted");
        VBox buildDetails = new VBox(7, versionRow, platform);
        buildDetails.getStyleClass().add("about-build");

        Label company = label("Developed by " + AppInfo.COMPANY, "about-company");
        Label tagline = label("Live made easier", "about-muted");
        VBox companyDetails = new VBox(5, company, tagline);
        companyDetails.getStyleClass().add("about-company-block");

        Label copyright = label(AppInfo.COPYRIGHT, "about-small");
        Label compatibility = label(AppInfo.INDEPENDENCE, "about-small");
        VBox legalDetails = new VBox(8, copyright, compatibility,
            label("Sample rate converter designed by Aleksey Vaneev of Voxengo", "about-small"));

        Label status = label("", "about-small");
        // Hidden and unmanaged together, so the label takes no layout space until a failure; every
        // handler below toggles both flags as a pair.
        status.setVisible(false);
        status.setManaged(false);
        Hyperlink website = new Hyperlink("Website ↗");
        website.setAccessibleText("Open the Harbor Lane Studio website");
        website.setOnAction(_ -> {
            try {
                openWebsite.accept(AppInfo.WEBSITE);
                status.setVisible(false);
                status.setManaged(false);
            } catch (RuntimeException _) {
                status.setText("Open " + AppInfo.WEBSITE + " in your browser.");
                status.setManaged(true);
                status.setVisible(true);
            }
        });
        Hyperlink notes = new Hyperlink("Release Notes…");
        notes.setOnAction(_ -> {
            try {
                // The catch covers the checked IOException and any runtime failure from building
                // or showing the dialog, and turns either into the status message.
                new ReleaseNotesDialog(stage, notesStore).showAndWait();
                status.setVisible(false);
                status.setManaged(false);
            } catch (IOException | RuntimeException _) {
                status.setText("Could not open the release notes.");
                status.setManaged(true);
                status.setVisible(true);
            }
        });
        Hyperlink licenses = new Hyperlink("Third-Party Licenses");
        licenses.setOnAction(_ -> showLicenses());
        Region actionSpacer = new Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);
        Button close = new Button("Close", LibraryIcons.action("Close"));
        // As both default and cancel button, Close answers Enter as well as Escape.
        close.setDefaultButton(true);
        close.setCancelButton(true);
        close.setMinWidth(92);
        // Hiding rather than disposing keeps the stage, so show() can bring it back.
        close.setOnAction(_ -> stage.hide());
        HBox actions = new HBox(12, website, notes, licenses, actionSpacer, close);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.getStyleClass().add("about-actions");

        VBox root = new VBox(20, header, buildDetails, companyDetails, legalDetails, status, actions);
        root.getStyleClass().add("about-window");
        Scene scene = new Scene(root);
        // This scene's stylesheets are later copied into the licenses dialog, so both use the same
        // theme.
        scene.getStylesheets().add(AboutWindow.class.getResource("/com/js/usongmanage/theme.css").toExternalForm());
        // SHORTCUT is Command on macOS and Control elsewhere, so Command+W or Control+W hides the
        // window.
        scene.getAccelerators().put(new KeyCodeCombination(
            KeyCode.W, KeyCombination.SHORTCUT_DOWN), stage::hide);
        stage.setScene(scene);
        stage.setResizable(false);
    }

    /**
     * Shows the stage only when it is hidden, then always raises and focuses it, so a repeated
     * call brings the open window forward.
     */
    void show() {
        if (!stage.isShowing()) {
            stage.show();
        }
        stage.toFront();
        stage.requestFocus();
    }

    private void showLicenses() {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(stage);
        dialog.setTitle("Third-Party Licenses");
        dialog.setResizable(true);
        DialogPane pane = dialog.getDialogPane();
        // Copies the About scene's stylesheets so the dialog matches the theme.
        pane.getStylesheets().addAll(stage.getScene().getStylesheets());
        pane.getButtonTypes().add(ButtonType.CLOSE);

        // The two %s slots are filled in order: the first resource fills the first slot and the
        // second fills the second.
        TextArea notices = new TextArea("""
            r8brain-free-src
            Sample rate converter designed by Aleksey Vaneev of Voxengo

            %s

            Ooura FFT
            %s
            """.formatted(licenseText("/native/r8brain-LICENSE.txt"),
            licenseText("/licenses/ooura-fft.txt")));
        notices.setEditable(false);
        notices.setWrapText(true);
        notices.setPrefColumnCount(68);
        notices.setPrefRowCount(20);
        pane.setContent(notices);
        // Blocks until the user closes the dialog.
        dialog.showAndWait();
    }

    /**
     * Reads a classpath resource as UTF-8 and strips surrounding whitespace. A missing resource
     * (null stream) and a read error both fall back to the placeholder text, but only the read
     * error is logged.
     */
    private static String licenseText(String resourcePath) {
        try (var input = AboutWindow.class.getResourceAsStream(resourcePath)) {
            if (input != null) {
                return new String(input.readAllBytes(), StandardCharsets.UTF_8).strip();
            }
        } catch (IOException exception) {
            System.getLogger(AboutWindow.class.getName()).log(
                System.Logger.Level.WARNING, "Could not read license " + resourcePath, exception);
        }
        return "License text is unavailable in this build.";
    }

    /**
     * Every label made here gets exactly one style class and wraps its text.
     */
    private static Label label(String text, String style) {
        Label label = new Label(text);
        label.getStyleClass().add(style);
        label.setWrapText(true);
        return label;
    }
}
