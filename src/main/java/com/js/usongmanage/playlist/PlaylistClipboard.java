/*
 * Turns a playlist into plain copyable text and builds the toolbar control that copies it. Each
 * text overload maps its source (a loaded playlist, an edit draft or a target preview) into
 * private Song records, and the shared format turns those into a title line, numbered songs with
 * durations and a total. action asks its supplier for the text only when the button is clicked, so
 * the copy reflects the state at that moment. The outcome appears in a label that clears itself.
 */
package com.js.usongmanage.playlist;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.library.LibraryIcons;
import com.js.usongmanage.library.LibraryRowInfo;

import java.util.List;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * Creates the complete playlist text and its explicit clipboard action.
 */
public final class PlaylistClipboard {
    private PlaylistClipboard() {
    }

    public static HBox action(Supplier<String> playlistText) {
        Button copy = new Button("", LibraryIcons.action("Copy"));
        copy.setId("copy-playlist");
        copy.getStyleClass().add("library-toolbar-icon");
        copy.setTooltip(new Tooltip("Copy to Clipboard"));
        copy.setAccessibleText("Copy to Clipboard");

        Label status = new Label();
        status.getStyleClass().add("settings-hint");
        // The label shows only while it has text, and binding managed to visible means the hidden
        // label takes no room in the row.
        status.visibleProperty().bind(status.textProperty().isNotEmpty());
        status.managedProperty().bind(status.visibleProperty());
        // playFromStart restarts the two-second timer, so a second click keeps the newest status
        // up for a full two seconds.
        PauseTransition clear = new PauseTransition(Duration.seconds(2));
        clear.setOnFinished(event -> status.setText(""));
        copy.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(playlistText.get());
            // setContent reports whether the clipboard accepted the content, and that result picks
            // the status message.
            boolean copied = Clipboard.getSystemClipboard().setContent(content);
            status.setText(copied ? "Copied to clipboard" : "Could not copy to clipboard");
            clear.playFromStart();
        });

        HBox action = new HBox(6, copy, status);
        action.setAlignment(Pos.CENTER_LEFT);
        return action;
    }

    public static String text(uToolPlaylist playlist) {
        var songs = playlist.getSongs().stream().map(entry ->
                entry.project == null
                        ? new Song("Unavailable song", Double.NaN)
                        : new Song(entry.project.getSongName(), entry.project.getDurationSeconds())).toList();
        // The total is kept only when every song duration is finite and non-negative; a single
        // unavailable song (NaN) makes the total NaN too.
        boolean durations = songs.stream().allMatch(song -> Double.isFinite(song.seconds()) && song.seconds() >= 0);
        return format(playlist.getPlaylistName(), songs,
                durations ? playlist.getTotalDurationInSeconds() : Double.NaN);
    }

    /** Formats the playlist draft. */
    static String text(PlaylistDraft draft) {
        // In a normal draft a song with a problem gets NaN, while a target draft keeps the stored
        // duration.
        var songs = draft.items().stream().map(item -> new Song(item.song().name(),
                draft.isTarget() || item.song().problem() == null
                        ? item.entry().project.getDurationSeconds() : Double.NaN)).toList();
        return format(draft.name(), songs, draft.duration());
    }

    /** Formats a target playlist preview. */
    public static String text(TargetPlaylistEditorService.Preview playlist) {
        var songs = playlist.songs().stream()
                .map(song -> new Song(song.name(), song.durationSeconds()))
                .toList();
        return format(playlist.name(), songs, playlist.duration());
    }

    private static String format(String name, List<Song> songs, double total) {
        StringBuilder text = new StringBuilder(name.isBlank() ? "New Playlist" : singleLine(name));
        for (int index = 0; index < songs.size(); index++) {
            Song song = songs.get(index);
            // The blank line between title and list is added only when there are songs; with none,
            // the result is the title, a blank line and the total.
            if (index == 0) {
                text.append('\n');
            }
            text.append('\n').append(index + 1).append(". ")
                    .append(singleLine(song.name()))
                    .append(" — ").append(LibraryRowInfo.formatDuration(song.seconds()));
        }
        return text.append("\n\nTotal duration: ")
                .append(LibraryRowInfo.formatDuration(total)).toString();
    }

    /**
     * \R matches any line-break sequence, so "A\r\nB" becomes "A B" and a name cannot break the
     * numbered layout.
     */
    private static String singleLine(String text) {
        return text.replaceAll("\\R", " ").strip();
    }

    private record Song(String name, double seconds) {
    }
}
