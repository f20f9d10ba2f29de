/*
 * Keeps a JSON array of past sync sessions in history.json under the given directory, newest
 * first. save puts a new session at the front, holding its peer, library, time, per-path revisions
 * and event log. baseline merges the revisions of matching sessions so the planner can tell which
 * side changed since the last sync. Every method is synchronized on the instance and reads the
 * whole file each call.
 */
package com.js.usongmanage.sync;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncHistory {
    private final Path file;

    SyncHistory(Path directory) {
        this.file = directory.resolve("history.json");
    }

    /**
     * A missing file reads as no sessions.
     */
    synchronized JSONArray entries() throws IOException {
        return Files.exists(file) ? new JSONArray(Files.readString(file)) : new JSONArray();
    }

    /**
     * Show metadata sessions match only when library is passed with a "/show" suffix. Because
     * sessions are stored newest first, putIfAbsent keeps the most recent revision recorded for
     * each path.
     */
    synchronized Map<String, String> baseline(String peerId, String library) throws IOException {
        Map<String, String> baseline = new HashMap<>();
        JSONArray entries = entries();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            if (peerId.equals(entry.getString("peer")) && library.equals(
                    entry.getString("library") + (entry.optBoolean("showMetadata") ? "/show" : ""))) {
                JSONObject revisions = entry.getJSONObject("revisions");
                for (String path : revisions.keySet()) baseline.putIfAbsent(path, revisions.getString(path));
            }
        }
        return baseline;
    }

    synchronized void save(String peerId, String peerName, String library, Map<String, String> revisions,
            List<String> events, boolean showMetadata) throws IOException {
        JSONArray previous = entries();
        // The new session goes first and older ones follow, which the newest-wins merge in
        // baseline depends on.
        JSONArray updated = new JSONArray().put(new JSONObject()
                .put("peer", peerId).put("name", peerName).put("library", library)
                .put("time", Instant.now().toString()).put("revisions", new JSONObject(revisions))
                .put("log", new JSONArray(events)).put("showMetadata", showMetadata));
        for (int i = 0; i < previous.length(); i++) updated.put(previous.getJSONObject(i));
        Files.createDirectories(file.getParent());
        // Writing a temporary file in the same directory and moving it over history.json means
        // readers see either the old or the new file whole. The finally block removes the
        // temporary file if the move did not happen.
        Path staged = Files.createTempFile(file.getParent(), "history-", ".tmp");
        try {
            Files.writeString(staged, updated.toString());
            Files.move(staged, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(staged);
        }
    }
}
