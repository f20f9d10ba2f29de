/*
 * Calls DesktopBootstrap.prepare, then launches the application class found under the name
 * uSongManage, and ends the process with status 1 after any unchecked failure, or 0 otherwise.
 */
package com.js.usongmanage;

import java.util.function.IntConsumer;

import javafx.application.Application;

/**
 * Plain launcher class that looks up the application class by name, launches
 * it and exits the process with its status.
 */
public final class USongManageLauncher {
    private USongManageLauncher() {
    }

    public static void main(String[] args) {
        runAndExit(() -> {
            DesktopBootstrap.prepare();
            try {
                Application.launch(
                    Class.forName("uSongManage").asSubclass(Application.class),
                    args);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(
                    "Missing uSongManage application entry point", e);
            }
        }, System::exit);
    }

    /**
     * Calls exit exactly once: with 0 after a normal return, or with 1 after printing a
     * RuntimeException or Error. Taking exit as an IntConsumer lets a caller pass something other
     * than System::exit.
     */
    static void runAndExit(Runnable application, IntConsumer exit) {
        int status = 0;
        try {
            application.run();
        } catch (RuntimeException | Error failure) {
            failure.printStackTrace();
            status = 1;
        }
        exit.accept(status);
    }
}
