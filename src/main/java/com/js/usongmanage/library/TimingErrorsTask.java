/*
 * Runs ProjectManagement.midiTimingErrors on a worker thread for the library tree and settings
 * snapshot captured at construction, returning a map from file path to warning text.
 */
package com.js.usongmanage.library;

import com.js.usongmanage.settings.ApplicationSettings;

import java.nio.file.Path;
import java.util.Map;

import javafx.concurrent.Task;

/** Runs MIDI-label inspection away from the JavaFX application thread. */
class TimingErrorsTask extends Task<Map<Path, String>> {
    private final LibraryNode library;
    private final ApplicationSettings snapshot;

    TimingErrorsTask(ProjectLibraryPane pane, LibraryNode library, ApplicationSettings snapshot) {
        this.library = library;
        this.snapshot = snapshot;
    }

    @Override
    protected Map<Path, String> call() throws Exception {
        return ProjectManagement.midiTimingErrors(library, snapshot);
    }
}
