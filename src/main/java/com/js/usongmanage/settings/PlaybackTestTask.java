/*
 * Runs the given playback's test tone inside a JavaFX Task, so any exception becomes the task's
 * failure.
 */
package com.js.usongmanage.settings;

import javafx.concurrent.Task;

class PlaybackTestTask extends Task<Void> {
    final AudioPlayback playback;

    PlaybackTestTask(final AudioPlayback playback) { this.playback = playback; }

    @Override protected Void call() throws Exception {
        playback.testTone();
        return null;
    }
}
