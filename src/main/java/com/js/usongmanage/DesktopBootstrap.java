package com.js.usongmanage;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.QuitHandler;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * macOS desktop integration: the native application name and the About and Quit handlers.
 */
final class DesktopBootstrap {
    private DesktopBootstrap() {
    }

    /**
     * Sets the native application name on macOS when a display is available.
     */
    static void prepare() {
        // Does nothing when there is no display.
        if (!GraphicsEnvironment.isHeadless()) {
            prepare(System.getProperty("os.name", ""), Toolkit::getDefaultToolkit);
        }
    }

    /**
     * Routes the macOS About menu item to showAbout on the JavaFX thread.
     */
    static void installAboutHandler(Runnable showAbout) {
        // The handler is installed only on macOS with a display and APP_ABOUT support; everywhere
        // else this method does nothing.
        if (!System.getProperty("os.name", "").startsWith("Mac")
            || GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (Desktop.isDesktopSupported()) {
            var desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                desktop.setAboutHandler(aboutHandler(showAbout, Platform::runLater));
            }
        }
    }

    /** Routes macOS quit requests to quit on the JavaFX thread instead of quitting directly. */
    static void installQuitHandler(Runnable quit) {
        if (!System.getProperty("os.name", "").startsWith("Mac")
            || GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (Desktop.isDesktopSupported()) {
            var desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                desktop.setQuitHandler(quitHandler(quit, Platform::runLater));
            }
        }
    }

    /**
     * The native quit is always cancelled. The dispatched quit then decides whether the
     * application really exits, so a busy or refusing page can stop it.
     */
    static QuitHandler quitHandler(Runnable quit, Consumer<Runnable> dispatch) {
        return (event, response) -> {
            response.cancelQuit();
            dispatch.accept(quit);
        };
    }

    /**
     * dispatch chooses the thread; the installers pass Platform::runLater.
     */
    static AboutHandler aboutHandler(Runnable showAbout, Consumer<Runnable> dispatch) {
        return event -> dispatch.accept(showAbout);
    }

    /**
     * The name property is set before initializeDesktop runs, so it is already in place when the
     * desktop is set up. Non-Mac systems are left untouched.
     */
    static void prepare(String operatingSystem, Runnable initializeDesktop) {
        if (operatingSystem.startsWith("Mac")) {
            System.setProperty("apple.awt.application.name", AppInfo.NAME);
            initializeDesktop.run();
        }
    }
}
