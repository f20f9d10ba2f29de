/*
 * Decides which way each path on either computer should sync. It compares local and remote
 * revisions against the baseline revisions recorded at the last sync. Item describes one side of a
 * path, and Change pairs both sides with the chosen direction, any warnings and a removal. source
 * and target resolve which item feeds which for a given direction. compare returns changes sorted
 * by SyncMetadata.order, then by path.
 */
package com.js.usongmanage.sync;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class SyncPlan {
    enum Direction { SEND, RECEIVE, CONFLICT, SAME, DELETE }

    /**
     * The shorter constructors fill in defaults: an empty preview, empty project and properties
     * revisions, no audio, and portable references.
     */
    record Item(String path, String revision, long bytes, long modified,
            List<String> dependencies, String problem, String label,
            String projectRevision, String propertiesRevision, Map<String, String> audio,
            Set<String> libraryAudio, boolean portableAudioReferences, String valuePreview) {
        Item(String path, String revision, long bytes, long modified, List<String> dependencies,
                String problem, String label, String projectRevision, String propertiesRevision,
                Map<String, String> audio, Set<String> libraryAudio, boolean portableAudioReferences) {
            this(path, revision, bytes, modified, dependencies, problem, label,
                    projectRevision, propertiesRevision, audio, libraryAudio, portableAudioReferences, "");
        }

        Item(String path, String revision, long bytes, long modified, List<String> dependencies,
                String problem, String label) {
            this(path, revision, bytes, modified, dependencies, problem, label,
                    "", "", Map.of(), Set.of(), true);
        }

        Item(String path, String revision, long bytes, long modified, List<String> dependencies,
                String problem) {
            this(path, revision, bytes, modified, dependencies, problem, "");
        }

        boolean playlist() {
            return SyncLibrary.extension(path, ".playlistprj");
        }

        String name() {
            // Without a label, the name is the file name between the last slash and the last dot;
            // for example, "Songs/Intro.songprj" gives "Intro".
            return label.isEmpty() ? path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')) : label;
        }
    }

    record Removal(boolean modified, List<String> references) {
        /**
         * A removal is allowed only when nothing references the item.
         */
        boolean allowed() { return references.isEmpty(); }
    }

    record Change(String path, Item local, Item remote, Direction direction,
            List<String> sendWarnings, List<String> receiveWarnings, Removal removal) {
        Change(String path, Item local, Item remote, Direction direction) {
            this(path, local, remote, direction, List.of(), List.of(), null);
        }

        List<String> warnings(Direction direction) {
            // Only SEND and RECEIVE carry warnings.
            return direction == Direction.SEND ? sendWarnings : direction == Direction.RECEIVE ? receiveWarnings : List.of();
        }

        /**
         * For DELETE the source is whichever side exists, local first; otherwise SEND reads local
         * and every other direction reads remote. target is remote for SEND and local for all
         * other directions.
         */
        Item source(Direction direction) { return direction == Direction.DELETE ? (local == null ? remote : local) : direction == Direction.SEND ? local : remote; }
        Item target(Direction direction) { return direction == Direction.SEND ? remote : local; }
        String name() { return (local == null ? remote : local).name(); }
        boolean playlist() { return (local == null ? remote : local).playlist(); }
    }

    /**
     * Paths from both sides are merged in a sorted set, so each appears once. This method assigns
     * only SEND, RECEIVE, SAME and CONFLICT.
     */
    static List<Change> compare(Map<String, Item> local, Map<String, Item> remote, Map<String, String> baseline) {
        TreeSet<String> paths = new TreeSet<>(local.keySet());
        paths.addAll(remote.keySet());
        return paths.stream().map(path -> {
            Item localItem = local.get(path), remoteItem = remote.get(path);
            Direction direction;
            // A path missing on one side always flows from the side that has it, without
            // consulting the baseline.
            if (localItem == null) {
                direction = Direction.RECEIVE;
            } else if (remoteItem == null) {
                direction = Direction.SEND;
            } else if (localItem.revision().equals(remoteItem.revision())) {
                direction = Direction.SAME;
            } else if (localItem.revision().equals(baseline.get(path))) {
                direction = Direction.RECEIVE;
            } else if (remoteItem.revision().equals(baseline.get(path))) {
                direction = Direction.SEND;
            } else {
                direction = Direction.CONFLICT;
            }
            return new Change(path, localItem, remoteItem, direction);
        }).sorted(Comparator.comparingInt((Change change) -> SyncMetadata.order(change.path()))
                .thenComparing(Change::path)).toList();
    }
}
