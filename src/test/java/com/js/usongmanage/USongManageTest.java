/*
 * Runs the whole application inside the test JVM with a temporary home directory and drives it
 * from the test thread through FxThread.call and polling. Before each test user.home is redirected
 * and the SettingsService singleton's cached file and settings are cleared by reflection. After
 * each test the application is stopped on the FX thread, the properties are restored or cleared
 * and the singleton is cleared again, so settings do not carry from one test to the next. Dialogs
 * are found among the showing windows by their header text.
 */
package com.js.usongmanage;

import com.js.usongmanage.settings.SettingsPage;
import com.js.usongmanage.settings.SettingsService;
import com.sun.javafx.application.ParametersImpl;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Starts the real application in the test JVM on a temporary user.home: init() and then start() on
 * the FX thread, as Application.launch runs them (start() may block in a dialog, so it is queued).
 */
class USongManageTest {
    /**
     * Temporary home directory that holds the settings and the default library folders during a
     * test.
     */
    @TempDir Path home;
    private String savedHome;
    private USongManage app;
    /**
     * Volatile because the stage is assigned on the FX thread in launch but read from the test
     * thread.
     */
    private volatile Stage stage;

    @BeforeEach void isolate() throws Exception {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Clearing the cached settings here makes the application load them again from the new
        // home.
        resetSettings();
    }

    @AfterEach void restore() throws Exception {
        // The application is null when a test failed before launching it; then there is nothing to
        // stop.
        if (app != null) {
            FxThread.call(() -> {
                app.stop();
                if (stage != null) stage.hide();
                return null;
            });
        }
        System.setProperty("user.home", savedHome);
        System.clearProperty("usongmanage.profile");
        resetSettings();
    }

    /**
     * Sets the singleton's private settingsFile and current fields to null so the next use has to
     * load settings again.
     */
    private static void resetSettings() throws Exception {
        for (String name : new String[] {"settingsFile", "current"}) {
            Field field = SettingsService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(SettingsService.getInstance(), null);
        }
    }

    private void launch(String... args) throws Exception {
        FxThread.start();
        app = new USongManage();
        // Registers the arguments for the application instance the way Application.launch would,
        // so init() and start() can read them as parameters.
        ParametersImpl.registerParameters(app, new ParametersImpl(args));
        app.init();
        // start() is queued instead of run through FxThread.call, because a dialog inside it would
        // make that call wait until it times out.
        Platform.runLater(() -> {
            stage = new Stage();
            app.start(stage);
        });
    }

    /** Polls on the FX thread until the probe gives a value. */
    private static <T> T await(Callable<T> probe) throws Exception {
        // Up to 300 tries 100 ms apart, about 30 seconds. A null result means "not yet", so
        // boolean probes return null instead of false.
        for (int i = 0; i < 300; i++) {
            T value = FxThread.call(probe);
            if (value != null) return value;
            Thread.sleep(100);
        }
        // fail always throws; its generic return type only lets it stand as the method's result.
        return fail("timed out");
    }

    /**
     * Returns null when no showing dialog has this header, which await treats as "not yet".
     */
    private static DialogPane dialog(String header) {
        return Stage.getWindows().stream()
                .filter(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane
                        && header.equals(pane.getHeaderText()))
                .map(window -> (DialogPane) window.getScene().getRoot()).findFirst().orElse(null);
    }

    @Test void anUnreadableProfileSettingsFileStartsWithTheDefaultsAndAWarning() throws Exception {
        Path file = home.resolve(".usongmanage/settings-studio.json");
        Files.createDirectories(file.getParent());
        // Malformed JSON in the profile's settings file, so loading it must fail.
        Files.writeString(file, "{\"devices\": broken");
        launch("--profile=studio");
        // The warning appears while start() is still running, so it is polled for rather than
        // awaited through a call.
        DialogPane warning = await(() -> dialog("Saved settings could not be loaded"));
        assertTrue(warning.getContentText().contains(file.toString()), warning.getContentText());
        FxThread.call(() -> {
            ((Button) warning.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        assertEquals(file, SettingsService.getInstance().getSettingsFile());
        // After the failed load, the settings file stays the profile's file, and the default
        // library lies in a profile-suffixed folder under the temporary home.
        assertEquals(home.resolve("uSongManage-studio/Project Library"),
                SettingsService.getInstance().getCurrent().projectLibrary());
        // The probe returns true or null, never false, so await keeps polling until the main
        // window shows and the warning has closed.
        assertTrue(await(() -> stage.isShowing() && dialog("Saved settings could not be loaded") == null ? true : null));
    }

    @Test void pagesSwitchAndUnsavedSettingsVetoQuitting() throws Exception {
        launch();
        BorderPane root = await(() -> stage != null && stage.isShowing() ? (BorderPane) stage.getScene().getRoot() : null);
        // The navigation buttons are found by their style class, in layout order.
        List<ToggleButton> buttons = FxThread.call(() -> root.lookupAll(".navigation-button").stream()
                .map(ToggleButton.class::cast).toList());
        assertEquals(List.of("Library", "Export", "Import", "Edit Target", "Library Sync", "Settings"),
                buttons.stream().map(ToggleButton::getText).toList());
        Set<Node> shown = new HashSet<>();
        for (ToggleButton button : buttons) {
            Node page = FxThread.call(() -> {
                button.fire();
                assertTrue(button.isSelected(), button.getText());
                return root.getCenter();
            });
            // Set.add returns false for a node already seen, so two buttons sharing one page would
            // fail here.
            assertTrue(shown.add(page), button.getText() + " shows its own page");
        }
        // The last button is Settings, so the settings page is now in the centre.
        SettingsPage settings = assertInstanceOf(SettingsPage.class, FxThread.call(root::getCenter));

        // The instance-name field is found by its accessible text; editing it leaves unsaved
        // changes.
        FxThread.call(() -> {
            ((TextField) settings.lookupAll(".text-field").stream()
                    .filter(field -> "Instance Name".equals(field.getAccessibleText())).findFirst().orElseThrow())
                    .setText("Edited");
            return null;
        });
        // Runs the quit shortcut's action through runLater, because the confirmation it opens
        // would block a synchronous call.
        Platform.runLater(() -> stage.getScene().getAccelerators()
                .get(new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN)).run());
        DialogPane confirm = await(() -> dialog("Unsaved settings"));
        FxThread.call(() -> {
            ((Button) confirm.lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
        // Cancelling must close the confirmation, keep the window open and leave the settings page
        // in place.
        assertTrue(await(() -> dialog("Unsaved settings") == null ? true : null));
        assertTrue(FxThread.call(() -> stage.isShowing() && root.getCenter() == settings));
    }
}
