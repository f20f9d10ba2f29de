/*
 * Builds a readable description of what applying one planned change will do to its target side: a
 * short summary of the affected components joined with " + ", plus ordered detail lines. compare
 * takes source and target from the Change for the given direction. It then checks, in turn, the
 * show metadata payload, an absent source, library data paths, the project and properties
 * revisions, and each audio file. Finally it appends the change's own warnings for that direction.
 */
package com.js.usongmanage.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

record SyncFileChanges(String summary, List<String> details) {
    static SyncFileChanges compare(SyncPlan.Change change, SyncPlan.Direction direction) {
        SyncPlan.Item source = change.source(direction);
        SyncPlan.Item target = change.target(direction);
        List<String> components = new ArrayList<>();
        List<String> details = new ArrayList<>();
        if (ShowMetadataSync.projectPayload(source)) {
            return new SyncFileChanges("Show metadata", List.of("Update the separate show catalog for " + change.path() + "."));
        }
        // An absent source gives an empty summary and no details.
        if (source == null) {
            return new SyncFileChanges("", List.of());
        }
        if (SyncMetadata.includes(change.path())) {
            return new SyncFileChanges("Library data", List.of(source.name()));
        }
        // A missing target counts as an add; otherwise a project line appears only when the
        // project revisions differ.
        if (target == null || !source.projectRevision().equals(target.projectRevision())) {
            components.add(change.playlist() ? "Playlist" : "Song project");
            details.add((target == null ? "Add " : "Update ") + "Project Library / " + change.path());
        }
        // With no target the comparison is against an empty revision, so a new item whose
        // properties revision is also empty adds no properties line.
        if (!source.propertiesRevision().equals(target == null ? "" : target.propertiesRevision())) {
            String label = change.playlist() ? "Setlists" : "Song properties";
            components.add(label);
            details.add((source.propertiesRevision().isEmpty() ? "Clear " : "Update ") + label.toLowerCase(Locale.ROOT));
        }
        int wav = 0, midi = 0;
        // Copying into a TreeMap lists audio files in path order. A file is skipped only when the
        // target both lists it in its library audio and holds the same revision. Every other file
        // counts as a WAV, or as MIDI for any other extension.
        for (Map.Entry<String, String> file : new TreeMap<>(source.audio()).entrySet()) {
            String targetRevision = target == null ? null : target.audio().get(file.getKey());
            boolean present = target != null && target.libraryAudio().contains(file.getKey());
            if (present && Objects.equals(targetRevision, file.getValue())) continue;
            if (SyncLibrary.extension(file.getKey(), ".wav")) wav++; else midi++;
            details.add((present ? "Replace " : "Place ") + "Audio File Library / " + file.getKey());
        }
        // References the target has but the source lacks are listed, sorted, as reference
        // removals.
        if (target != null) target.audio().keySet().stream()
                .filter(path -> !source.audio().containsKey(path)).sorted().forEach(path -> details.add(
                        "Remove the song's reference to " + path + ". The existing file stays in place."));
        // Example: two changed WAVs and one other audio file add the components "2 WAVs" and "1
        // MIDI".
        if (wav > 0) components.add(wav + (wav == 1 ? " WAV" : " WAVs"));
        if (midi > 0) components.add(midi + " MIDI");
        // Non-portable target references need rewriting even when no file changed; "Audio
        // references" becomes the summary only if no other component was found.
        if (target != null && !source.audio().isEmpty() && !target.portableAudioReferences()) {
            if (components.isEmpty()) components.add("Audio references");
            details.add("Update the song's audio references to the receiving Audio File Library.");
        }
        if (!source.audio().isEmpty()) details.add("Audio references use {$AudioLib} on the receiving computer. "
                + "Sources outside its Audio File Library stay in place.");
        details.addAll(change.warnings(direction));
        // The details are copied so the returned record holds an unmodifiable list.
        return new SyncFileChanges(String.join(" + ", components), List.copyOf(details));
    }
}
