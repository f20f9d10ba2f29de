/*
 * Supplies the application icons: two lists of PNG images at nine sizes from /icons, one generic
 * and one macOS-specific, each built on first use. apply puts one list on a stage depending on the
 * OS name, logo scales the largest generic image, and configureDock places the 1024 px macOS image
 * on the AWT Taskbar.
 */
package com.js.usongmanage;

import java.awt.Taskbar;
import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

/**
 * Application window and Dock icons, loaded from the pre-rendered PNG sizes under /icons.
 */
public final class AppIcons {
    private AppIcons() {
    }

    /**
     * A nested holder class is initialized on first access, so these images load only when ALL is
     * first read.
     */
    private static final class Images {
        static final List<Image> ALL = IntStream.of(16, 24, 32, 48, 64, 128, 256, 512, 1024)
            .mapToObj(size -> new Image(AppIcons.class.getResource("/icons/uSongManage-" + size + ".png")
                .toExternalForm()))
            .toList();
    }

    /**
     * A separate holder, so the macOS images load only if apply runs on macOS.
     */
    private static final class MacImages {

        static final List<Image> ALL = IntStream.of(16, 24, 32, 48, 64, 128, 256, 512, 1024)
            .mapToObj(size -> new Image(AppIcons.class.getResource("/icons/uSongManage-mac-" + size + ".png")
                .toExternalForm()))
            .toList();
    }

    /**
     * Sets the stage icons, using the macOS-specific set on macOS.
     */
    public static void apply(Stage stage) {
        // os.name defaults to "", which never starts with "Mac", so a missing property selects the
        // generic set.
        stage.getIcons().setAll(System.getProperty("os.name", "").startsWith("Mac") ? MacImages.ALL : Images.ALL);
    }

    public static ImageView logo(int size) {
        // getLast is the 1024 px image, scaled down with its ratio kept; for example logo(80)
        // gives an 80×80 view.
        ImageView logo = new ImageView(Images.ALL.getLast());
        logo.setFitWidth(size);
        logo.setFitHeight(size);
        logo.setPreserveRatio(true);
        return logo;
    }

    /**
     * Applies the 1024 px macOS icon to the Dock/taskbar where the platform supports it; failures
     * are only logged.
     */
    public static void configureDock() {
        try {
            if (Taskbar.isTaskbarSupported()) {
                Taskbar taskbar = Taskbar.getTaskbar();
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    // Taskbar takes a java.awt.Image, so the PNG is read through ImageIO; any
                    // failure is logged at DEBUG only.
                    taskbar.setIconImage(ImageIO.read(
                        AppIcons.class.getResource("/icons/uSongManage-mac-1024.png")));
                }
            }
        } catch (IOException | UnsupportedOperationException | SecurityException exception) {
            System.getLogger(AppIcons.class.getName())
                .log(System.Logger.Level.DEBUG, "Dock icon unavailable", exception);
        }
    }
}
