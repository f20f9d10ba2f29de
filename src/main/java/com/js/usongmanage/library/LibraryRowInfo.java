/*
 * Derives a row's column texts. Songs get MIDI link, sample rate, channel count with bit depth,
 * and duration; playlists get only a total duration; every other node gets empty texts.
 */
package com.js.usongmanage.library;

import com.js.base.utool.project.uToolSongProject;

import java.math.BigDecimal;
import java.util.Locale;

// Column values for project rows.
public record LibraryRowInfo(boolean midiLinked, String midiPath, String sampleRate,
                             String audioDetails, String duration) {
    public static LibraryRowInfo from(LibraryNode node) {
        if (node.song() != null) {
            uToolSongProject song = node.song();
            String midi = song.getMidiFileName();
            boolean linked = midi != null && !midi.isBlank();
            return new LibraryRowInfo(linked, linked ? midi : "", rate(song.getSamplingRate()),
                    usedChannels(song) + " ch \u00b7 " + song.getResolution() + " bit",
                    formatDuration(song.getDurationSeconds()));
        }
        if (node.playlist() != null) {
            // The total is shown only if every entry has a project with a finite, non-negative
            // duration, which an empty playlist satisfies.
            boolean complete = node.playlist().getSongs().stream().allMatch(entry -> entry.project != null
                    && Double.isFinite(entry.project.getDurationSeconds()) && entry.project.getDurationSeconds() >= 0);
            return new LibraryRowInfo(false, "", "", "",
                    complete ? formatDuration(node.playlist().getTotalDurationInSeconds()) : "\u2014");
        }
        return new LibraryRowInfo(false, "", "", "", "");
    }

    /**
     * Counts distinct channels among tracks with an audio file. A stereo song with any such track
     * reports 2, even with three mono tracks.
     */
    static int usedChannels(uToolSongProject song) {
        long assigned = song.getTracks().stream().filter(track -> track.channel >= 0
                && track.audioFile != null && track.audioFile.file != null && !track.audioFile.file.getPath().isBlank())
                .map(track -> track.channel).distinct().count();
        return "stereo".equalsIgnoreCase(song.getSongType()) && assigned > 0 ? 2 : (int) assigned;
    }

    public static String rate(int hz) {
        if (hz <= 0) return "\u2014";
        // Example: 44100 gives "44.1 kHz" and 48000 gives "48 kHz".
        return BigDecimal.valueOf(hz).movePointLeft(3).stripTrailingZeros().toPlainString() + " kHz";
    }

    public static String formatDuration(double seconds) {
        // Seconds are truncated before formatting. Example: 3725.9 gives "1:02:05" and 95 gives
        // "1:35".
        if (!Double.isFinite(seconds) || seconds < 0 || seconds >= Long.MAX_VALUE) return "\u2014";
        long total = (long) seconds;
        return total >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
                : String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }
}
