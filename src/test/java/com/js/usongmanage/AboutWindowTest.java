/*
 * Builds the About window and the release-notes dialog on the JavaFX thread and inspects their
 * node trees. The About test passes a list's add method as the link opener, so firing the website
 * link records the address instead of opening it; it then collects every label text to check the
 * version and platform lines. The release-notes test writes a notes file and expects the dialog to
 * show its text verbatim.
 */
package com.js.usongmanage;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class AboutWindowTest {
    @TempDir Path dir;

    /**
     * Walks the tree depth first, each node before its children, so nodes nested at any depth are
     * found.
     */
    private static Stream<Node> nodes(Node node) {
        return node instanceof Parent parent
                ? Stream.concat(Stream.of(node), parent.getChildrenUnmodifiable().stream().flatMap(AboutWindowTest::nodes))
                : Stream.of(node);
    }

    @Test void aboutShowsVersionAndPlatformAndOpensTheWebsite() throws Exception {
        List<String> opened = new ArrayList<>();
        List<String> texts = FxThread.call(() -> {
            AboutWindow about = new AboutWindow(null, opened::add, new ReleaseNotesStore(dir.resolve("notes")));
            about.show();
            // show() does not return its stage, so the window is picked out by its title;
            // orElseThrow fails the test if no window has that title.
            Stage stage = (Stage) Stage.getWindows().stream().filter(w -> w instanceof Stage s
                    && "About uSongManage".equals(s.getTitle())).findFirst().orElseThrow();
            Node root = stage.getScene().getRoot();
            nodes(root).filter(n -> n instanceof Hyperlink h && h.getText().startsWith("Website"))
                    .forEach(n -> ((Hyperlink) n).fire());
            List<String> labels = nodes(root).filter(Label.class::isInstance).map(n -> ((Label) n).getText()).toList();
            // Hiding the stage before returning keeps it out of the window list that later tests
            // search.
            stage.hide();
            return labels;
        });
        assertTrue(texts.contains("Version " + AppInfo.version()), texts.toString());
        // Fails when the build does not record a version and the text falls back to the
        // development label.
        assertFalse(AppInfo.version().equals("Development build"), "the build records app.version");
        assertTrue(texts.contains(AppInfo.platformLabel()));
        assertEquals(List.of(AppInfo.WEBSITE), opened);
    }

    @Test void releaseNotesShowTheStoredText() throws Exception {
        Path file = dir.resolve("settings.json.release-notes");
        Files.writeString(file, "1.0.0: first release");
        String shown = FxThread.call(() -> {
            Stage owner = new Stage();
            owner.setScene(new javafx.scene.Scene(new javafx.scene.layout.Pane()));
            ReleaseNotesDialog dialog = new ReleaseNotesDialog(owner, new ReleaseNotesStore(file));
            return ((TextArea) dialog.getDialogPane().getContent()).getText();
        });
        assertEquals("1.0.0: first release", shown);
    }
}
