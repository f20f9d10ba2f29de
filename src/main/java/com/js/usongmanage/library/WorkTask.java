package com.js.usongmanage.library;

import java.util.concurrent.Callable;

import javafx.concurrent.Task;

/** Runs a project-management operation without blocking the JavaFX application thread. */
class WorkTask extends Task<ProjectManagement.Change> {
    private final Callable<ProjectManagement.Change> work;

    WorkTask(ProjectLibraryPane pane, Callable<ProjectManagement.Change> work) {
        this.work = work;
    }

    @Override
    protected ProjectManagement.Change call() throws Exception {
        // Any exception from work, checked or unchecked, fails the task instead of reaching the
        // caller.
        return work.call();
    }
}
