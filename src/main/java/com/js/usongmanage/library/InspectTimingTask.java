/*
 * Runs one node's MIDI timing inspection as a JavaFX Task on a worker thread, passing the node and
 * the settings snapshot captured at construction to ProjectManagement.inspectTiming.
 */
package com.js.usongmanage.library;

import com.js.usongmanage.settings.ApplicationSettings;

import javafx.concurrent.Task;

/** Inspects a node's MIDI timing off the JavaFX application thread. */
class InspectTimingTask extends Task<ProjectManagement.Timing> {
    private final LibraryNode node;
    private final ApplicationSettings snapshot;

    InspectTimingTask(ProjectLibraryPane pane, LibraryNode node, ApplicationSettings snapshot) {
        this.node = node;
        this.snapshot = snapshot;
    }

    @Override
    protected ProjectManagement.Timing call() throws Exception {
        return ProjectManagement.inspectTiming(node, snapshot);
    }
}
