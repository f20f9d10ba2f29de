/*
 * Reloads a saved song together with every playlist that contains it through the pane's library
 * service on a worker thread. It then inspects the reloaded song for MIDI timing problems and
 * returns both results as a SavedSongRefresh for the pane to apply.
 */
package com.js.usongmanage.library;

import com.js.usongmanage.settings.ApplicationSettings;

import java.nio.file.Path;
import java.util.List;

import javafx.concurrent.Task;

/** Reloads the saved song and every playlist containing it, then reads the saved song's MIDI timing warning. */
class SavedSongRefreshTask extends Task<ProjectLibraryPane.SavedSongRefresh> {
    private final LibraryNode original;
    private final LibraryNode library;
    private final ApplicationSettings snapshot;
    private final Path saved;
    private final ProjectLibraryPane pane;

    SavedSongRefreshTask(ProjectLibraryPane pane, LibraryNode original, LibraryNode library,
            ApplicationSettings snapshot, Path saved) {
        this.pane = pane;
        this.original = original;
        this.library = library;
        this.snapshot = snapshot;
        this.saved = saved;
    }

    @Override
    protected ProjectLibraryPane.SavedSongRefresh call() throws Exception {
        // The first element is the reloaded song, because reloadSongAndPlaylists puts it ahead of
        // the playlists.
        List<LibraryNode> roots = pane.libraryService.reloadSongAndPlaylists(original, library, snapshot);
        // The warnings map is keyed by path. A missing entry for the saved path yields an empty
        // string, which means the saved song has no timing warning.
        String timingWarning = ProjectManagement.midiTimingErrors(roots.getFirst(), snapshot).getOrDefault(saved, "");
        return new ProjectLibraryPane.SavedSongRefresh(roots, timingWarning);
    }
}
