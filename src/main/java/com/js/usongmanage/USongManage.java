/*
 * Builds and runs the main JavaFX window. init loads the settings and starts the sync network
 * before any window exists. start then assembles the library pane, page navigation, status bar,
 * shortcuts and stage, refreshes the library and checks for updates in the background. The
 * navigation factory builds every page except the library, which is a single shared instance. Sync
 * callbacks arrive off the FX thread and are posted onto it with Platform.runLater, while
 * approveSync blocks its caller until the user answers a dialog. stop releases the status timer,
 * the pages and the sync network.
 */
package com.js.usongmanage;

import com.js.base.version.VersionChecker;
import com.js.usongmanage.export.ExportWindow;
import com.js.usongmanage.importer.TakeImportWindow;
import com.js.usongmanage.library.ProjectLibraryPane;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SettingsPage;
import com.js.usongmanage.settings.SettingsService;
import com.js.usongmanage.sync.SyncNetwork;
import com.js.usongmanage.sync.SyncPage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Main application window.
 */
public class USongManage extends Application {

    /**
     * Holds a settings load error from init so that start can warn the user once the stage is
     * visible, instead of failing at launch.
     */
    private IOException settingsLoadFailure;
    private ProjectLibraryPane library;
    private AboutWindow aboutWindow;
    private ApplicationNavigation navigation;
    /**
     * Null when SyncNetwork could not be created; syncUnavailable then carries the reason shown on
     * the sync page, and stays empty otherwise.
     */
    private SyncNetwork sync;
    private String syncUnavailable = "";
    /**
     * Polls the sync state once a second for the status bar; stopped in stop.
     */
    private Timeline syncStatus;
    /**
     * Set only through runLater from the sync callback; it drives both the text and the visibility
     * of the remote metadata label.
     */
    private final BooleanProperty remoteMetadataActive = new SimpleBooleanProperty();

    public static void main(String[] args) {
        USongManageLauncher.main(args);
    }

    @Override
    public void init() {
        // A named launch parameter such as --profile=x is copied into a system property before the
        // settings are loaded.
        String profile = getParameters().getNamed().get("profile");
        if (profile != null) {
            System.setProperty("usongmanage.profile", profile);
        }
        // A failed load is recorded rather than thrown, so the application still starts.
        try {
            SettingsService.getInstance().load();
        } catch (IOException e) {
            settingsLoadFailure = e;
        }
        SettingsService settings = SettingsService.getInstance();
        try {
            Path file = settings.getSettingsFile();
            // The sync state file sits next to the settings file with .sync appended, so
            // settings.json gives settings.json.sync; the refresh and metadata callbacks go
            // through Platform.runLater because JavaFX state may only be changed on the FX thread.
            sync = new SyncNetwork(
                file.resolveSibling(file.getFileName() + ".sync"),
                settings::getCurrent,
                this::approveSync,
                () -> Platform.runLater(this::refreshAfterSync),
                active -> Platform.runLater(() -> remoteMetadataActive.set(active)));
        } catch (IOException e) {
            syncUnavailable = "Sync could not start · " + e.getMessage();
        }
    }

    @Override
    public void start(Stage stage) {
        AppIcons.apply(stage);
        AppIcons.configureDock();

        // --- Library ---
        library = new ProjectLibraryPane(
            SettingsService.getInstance(),
            () -> navigation.show(ApplicationNavigation.Page.SETTINGS),
            project -> {
                // The lambdas read the navigation field when they are invoked, which is after it
                // is assigned below; if show reports false, the project is not prepared.
                if (!navigation.show(ApplicationNavigation.Page.SYNC)) {
                    return;
                }
                // The center is type-checked because only a SyncPage accepts prepareFullProject.
                if (navigation.view().getCenter() instanceof SyncPage page) {
                    page.prepareFullProject(project);
                }
            });

        // Creates the about window on first use and reuses it afterwards.
        Runnable showAbout = () -> {
            if (aboutWindow == null) {
                aboutWindow = new AboutWindow(
                    stage,
                    getHostServices()::showDocument,
                    releaseNotesStore());
            }
            aboutWindow.show();
        };
        DesktopBootstrap.installAboutHandler(showAbout);

        // --- Navigation ---
        navigation = new ApplicationNavigation(stage, page -> switch (page) {
            // The library pane is returned as-is, while every other case builds a new page on each
            // factory call.
            case LIBRARY -> library;
            case EXPORT -> ExportWindow.createPage(
                stage,
                SettingsService.getInstance().getCurrent(),
                false,
                library::refreshSongs);
            case IMPORT -> TakeImportWindow.createPage(
                stage,
                SettingsService.getInstance().getCurrent(),
                library::refresh);
            // Builds the same export page as EXPORT, but with the flag set to true.
            case EDIT_TARGET -> ExportWindow.createPage(
                stage,
                SettingsService.getInstance().getCurrent(),
                true,
                library::refreshSongs);
            // The callback jumps to settings and focuses the sync name only when the switch
            // succeeded and the new center is a SettingsPage.
            case SYNC -> new SyncPage(sync, syncUnavailable, this::refreshAfterSync, () -> {
                if (navigation.show(ApplicationNavigation.Page.SETTINGS)
                    && navigation.view().getCenter() instanceof SettingsPage settingsView) {
                    settingsView.focusSyncName();
                }
            });
            case SETTINGS -> settingsPage(stage);
        }, showAbout);
        // The platform quit handler goes through quitCurrent, the same path as Shortcut+Q below.
        DesktopBootstrap.installQuitHandler(navigation::quitCurrent);

        // --- Status bar ---
        Label status = new Label("Ready");
        // The library status shows on the library page while the navigation message is empty;
        // otherwise the message shows. For example, Library with message "" gives the library
        // status, while Export always gives the message, even when it is empty.
        status.textProperty().bind(Bindings.createStringBinding(
            () -> {
                String message = navigation.messageProperty().get();
                return navigation.activePageProperty().get() == ApplicationNavigation.Page.LIBRARY
                    && message.isEmpty() ? library.statusProperty().get() : message;
            },
            navigation.activePageProperty(),
            navigation.messageProperty(),
            library.statusProperty()));
        status.getStyleClass().add("status-label");
        BorderPane statusBar = new BorderPane();
        statusBar.setLeft(status);
        BorderPane.setAlignment(status, Pos.CENTER_LEFT);
        BorderPane.setMargin(status, new Insets(0, 12, 0, 0));

        Label instanceName = new Label();
        instanceName.getStyleClass().add("instance-name");
        instanceName.setMinWidth(0);
        instanceName.setMaxWidth(280);
        Tooltip instanceTooltip = new Tooltip();
        instanceTooltip.textProperty().bind(instanceName.textProperty());
        instanceName.setTooltip(instanceTooltip);

        Label connection = new Label();
        connection.getStyleClass().add("status-label");
        connection.setMinWidth(0);
        connection.setMaxWidth(300);
        Tooltip connectionTooltip = new Tooltip();
        connectionTooltip.textProperty().bind(connection.textProperty());
        connection.setTooltip(connectionTooltip);
        // Managed follows visible, so the label takes no layout space while its text is empty.
        connection.visibleProperty().bind(connection.textProperty().isNotEmpty());
        connection.managedProperty().bind(connection.visibleProperty());
        BooleanProperty remoteMetadataConnected = new SimpleBooleanProperty();
        Label remoteMetadata = new Label();
        remoteMetadata.textProperty().bind(Bindings.when(remoteMetadataActive)
            .then("uRemoteManage connected · Syncing metadata…")
            .otherwise("uRemoteManage connected"));
        remoteMetadata.getStyleClass().add("status-label");
        remoteMetadata.setMinWidth(0);
        // Shown while metadata is syncing or while the polled connection flag is true.
        remoteMetadata.visibleProperty().bind(remoteMetadataActive.or(remoteMetadataConnected));
        remoteMetadata.managedProperty().bind(remoteMetadata.visibleProperty());
        HBox statusRight = new HBox(12, remoteMetadata, connection, AppIcons.logo(24), instanceName);
        statusRight.setAlignment(Pos.CENTER_RIGHT);
        statusBar.setCenter(statusRight);

        // Computed once and used only when sync is unavailable and no sync name is saved.
        String fallbackName = sync == null ? SyncNetwork.defaultDisplayName() : "";
        // With sync running, its display name wins; without it, the saved sync name is used, or
        // the default display name when that is empty.
        Runnable refreshInstanceStatus = () -> {
            String savedName = SettingsService.getInstance().getCurrent().syncName();
            instanceName.setText(sync != null
                ? sync.displayName()
                : savedName.isEmpty() ? fallbackName : savedName);
            connection.setText(sync == null ? "" : sync.connectionStatus());
            remoteMetadataConnected.set(sync != null && sync.remoteMetadataConnected());
        };
        refreshInstanceStatus.run();
        syncStatus = new Timeline(new KeyFrame(
            Duration.seconds(1),
            event -> refreshInstanceStatus.run()));
        syncStatus.setCycleCount(Timeline.INDEFINITE);
        syncStatus.play();
        statusBar.getStyleClass().add("status-bar");
        statusBar.setPadding(new Insets(7, 14, 7, 14));

        // The status bar goes at the bottom of the navigation root, so it stays in place while
        // pages swap in the center.
        BorderPane root = navigation.view();
        root.setBottom(statusBar);

        navigation.show(ApplicationNavigation.Page.LIBRARY);

        Scene scene = new Scene(root, 1280, 800);
        // SHORTCUT_DOWN is Cmd on macOS and Ctrl elsewhere, so Shortcut+Comma opens settings.
        scene.getAccelerators().put(
            new KeyCodeCombination(KeyCode.COMMA, KeyCombination.SHORTCUT_DOWN),
            () -> navigation.show(ApplicationNavigation.Page.SETTINGS));
        scene.getAccelerators().put(
            new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN),
            navigation::quitCurrent);
        scene.getStylesheets().add(
            getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());

        stage.setTitle("uSongManage");
        stage.setMinWidth(1000);
        stage.setMinHeight(480);
        // Consuming the event vetoes the window close whenever navigation.canQuit returns false.
        stage.setOnCloseRequest(event -> {
            if (!navigation.canQuit()) {
                event.consume();
            }
        });
        stage.setScene(scene);
        stage.setMaximized(true);
        stage.show();

        // Shown after stage.show so the alert has a visible owner; showAndWait holds the rest of
        // start until it is dismissed, so the library refresh and the update check come after it.
        if (settingsLoadFailure != null) {
            Alert warning = new Alert(Alert.AlertType.WARNING);
            warning.initOwner(stage);
            warning.setTitle("Application Settings");
            warning.setHeaderText("Saved settings could not be loaded");
            warning.setContentText("Default settings are active. The saved file has not been changed. "
                + "You can review and save settings via Settings.\n\n"
                + SettingsService.getInstance().getSettingsFile());
            warning.getDialogPane().getStylesheets().add(
                getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());
            warning.showAndWait();
        }

        library.refresh();
        checkForUpdate(stage);
    }

    /**
     * Looks for a newer published version without blocking the UI and shows a dialog only when one
     * exists.
     */
    private void checkForUpdate(Stage stage) {
        String currentVersion = AppInfo.version();
        // Versions without a release channel skip the check entirely.
        if (VersionChecker.channelForVersion(currentVersion) == null) {
            return;
        }
        // Network I/O runs on a virtual thread, away from the FX thread; only an available update
        // reaches the UI, through runLater, and an IOException is merely logged at DEBUG.
        Thread.ofVirtual().start(() -> {
            try {
                VersionChecker.Result result = new VersionChecker()
                    .checkPublishedVersion("usongmanage", currentVersion);
                if (result.updateAvailable()) {
                    Platform.runLater(() -> showUpdate(stage, result));
                }
            } catch (IOException e) {
                System.getLogger(USongManage.class.getName())
                    .log(System.Logger.Level.DEBUG, "Version check failed", e);
            }
        });
    }

    private void showUpdate(Stage stage, VersionChecker.Result result) {
        // The check may finish after the window has closed, and nothing is shown then.
        if (!stage.isShowing()) {
            return;
        }
        Alert dialog = new Alert(Alert.AlertType.INFORMATION);
        dialog.initOwner(stage);
        dialog.setTitle("uSongManage");
        dialog.setHeaderText("New version available");
        String versions = "Installed: " + result.currentVersion()
            + "\nAvailable: " + result.latestVersion();
        dialog.setContentText(result.message().isBlank()
            ? versions
            : versions + "\n\n" + result.message());
        // Without a download URL, the dialog keeps its default buttons.
        if (result.downloadUrl() != null) {
            ButtonType download = new ButtonType("Open download page");
            dialog.getButtonTypes().setAll(download, ButtonType.CLOSE);
            // show() does not block, so the chosen button is read when the dialog hides.
            dialog.setOnHidden(event -> {
                if (dialog.getResult() == download) {
                    getHostServices().showDocument(result.downloadUrl().toString());
                }
            });
        }
        dialog.getDialogPane().getStylesheets().add(
            getClass().getResource("/com/js/usongmanage/theme.css").toExternalForm());
        dialog.show();
    }

    /**
     * Builds the settings page with two callbacks: one runs after a save, the other closes the
     * page and returns to the library.
     */
    private SettingsPage settingsPage(Stage stage) {
        SettingsService service = SettingsService.getInstance();
        // A one-element array lets the lambda keep the last applied settings from one save to the
        // next.
        ApplicationSettings[] applied = {service.getCurrent()};
        return new SettingsPage(stage, service, () -> {
            ApplicationSettings saved = service.getCurrent();
            ApplicationSettings previous = applied[0];
            applied[0] = saved;
            // Putting the previous sync name into the saved settings makes a change to the sync
            // name alone compare equal. Renaming only the sync name therefore skips the library
            // refresh and page invalidation, while a change to any other field runs them.
            if (!saved.withSyncName(previous.syncName()).equals(previous)) {
                library.refresh();
                navigation.invalidate(
                    ApplicationNavigation.Page.EXPORT,
                    ApplicationNavigation.Page.IMPORT,
                    ApplicationNavigation.Page.EDIT_TARGET,
                    ApplicationNavigation.Page.SYNC);
            }
        }, () -> {
            navigation.invalidate(ApplicationNavigation.Page.SETTINGS);
            navigation.show(ApplicationNavigation.Page.LIBRARY);
        });
    }

    /**
     * Called with a remote computer's request. It blocks the calling thread for up to 60 s while
     * the FX thread asks the user, and returns false on refusal, timeout or interruption, or when
     * the current page cannot be left.
     */
    private boolean approveSync(String computer) {
        CompletableFuture<Boolean> approval = new CompletableFuture<>();
        Platform.runLater(() -> {
            // A request that was cancelled before this runnable ran is ignored.
            if (approval.isDone()) {
                return;
            }
            // Before navigation exists, or while the current page must not be left, the request is
            // refused without showing a dialog.
            if (navigation == null || !navigation.canLeave()) {
                approval.complete(false);
                return;
            }
            Scene scene = navigation.view().getScene();
            if (scene == null || scene.getWindow() == null) {
                approval.complete(false);
                return;
            }
            SyncApprovalDialog dialog = new SyncApprovalDialog(scene.getWindow(), computer);
            // When the waiting thread cancels after an interrupt, the still-open dialog is closed
            // on the FX thread.
            approval.whenComplete((result, error) -> {
                if (approval.isCancelled()) {
                    Platform.runLater(dialog::close);
                }
            });
            // The dialog closes itself after 50 s, before the caller's 60 s wait ends, so an
            // unanswered dialog does not outlive the request.
            PauseTransition timeout = new PauseTransition(Duration.seconds(50));
            timeout.setOnFinished(event -> dialog.close());
            timeout.play();
            try {
                // showAndWait runs a nested event loop, so this line waits until the dialog
                // closes; an empty result counts as refusal.
                approval.complete(dialog.showAndWait().orElse(false));
            } finally {
                // Stopping the timer keeps it from closing anything after the answer.
                timeout.stop();
            }
        });
        try {
            // ExecutionException and TimeoutException both count as refusal.
            return approval.get(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Cancelling lets the FX side close the dialog, and the interrupt flag is restored for
            // the caller.
            approval.cancel(false);
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException ignored) {
            return false;
        }
    }

    /**
     * Guards against sync callbacks that arrive before start has created the library.
     */
    private void refreshAfterSync() {
        if (library == null) {
            return;
        }
        library.refresh();
    }

    /**
     * The release notes file is the settings file name with .release-notes appended, in the same
     * directory.
     */
    private ReleaseNotesStore releaseNotesStore() {
        Path settingsFile = SettingsService.getInstance().getSettingsFile();
        return new ReleaseNotesStore(settingsFile.resolveSibling(settingsFile.getFileName() + ".release-notes"));
    }

    @Override
    public void stop() {
        // Each field is null-checked because init or start may not have got far enough to set it.
        if (syncStatus != null) {
            syncStatus.stop();
        }
        // The library is closed directly only when navigation was never created.
        if (navigation != null) {
            navigation.close();
        } else if (library != null) {
            library.close();
        }
        if (sync != null) {
            sync.close();
        }
    }
}
