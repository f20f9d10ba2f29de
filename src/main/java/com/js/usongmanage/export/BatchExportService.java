/*
 * Runs one export plan against two to four target folders in two phases. First it scans and plans
 * every target in order, and rejects nested targets, any plan that cannot export, destination
 * layouts that differ between targets, and source files whose stamps changed since the first
 * target was planned. Then it executes the prepared plans one at a time. Each target's progress is
 * folded into a single batch fraction weighted by plan, and each outcome is prefixed with the
 * target's role. After the first failure, cancellation or interruption, every remaining target is
 * still reported as not started.
 */
package com.js.usongmanage.export;

import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.editor.SyncFoldersDialog;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Executes a batch export to several targets without losing per-unit results.
 */
final class BatchExportService {
    /**
     * Every target is planned and executed for this one device.
     */
    private static final SupportedDevice DEVICE = SupportedDevice.UTRACK24;

    /**
     * Captures a source file so changes can be detected between preflight, before each target and
     * after it. The file key may be null where the file system has none; record equality then
     * rests on size and modification time.
     */
    private record Stamp(Object key, long size, FileTime modified) {}

    /**
     * For callers that only show status text: the fraction from executeWithProgress is dropped.
     */
    ExportPlanService.Report execute(List<LibraryNode> selection, ApplicationSettings settings, SyncFoldersDialog.Selection batch,
                                     AtomicBoolean cancelled, Consumer<String> progress) throws Exception {
        return executeWithProgress(selection, settings, batch, cancelled, (status, fraction) -> progress.accept(status));
    }

    /**
     * All targets are validated before any is written, so a layout or space problem on the last
     * target stops the batch before the first one is touched.
     */
    ExportPlanService.Report executeWithProgress(List<LibraryNode> selection, ApplicationSettings settings, SyncFoldersDialog.Selection batch,
                                                 AtomicBoolean cancelled, BiConsumer<String, Double> progress) throws Exception {
        if (batch.folders().size() < 2 || batch.folders().size() > 4) {
            throw new IOException("Choose two to four targets.");
        }
        ExportPlanService plans = new ExportPlanService();
        ExportTargetService targets = new ExportTargetService();
        ArrayList<ExportPlanService.Plan> prepared = new ArrayList<>();
        // Stays null until the first plan is stamped; every later plan is compared against that
        // map.
        Map<Path, Stamp> stamps = null;
        for (int index = 0; index < batch.folders().size(); index++) {
            // Cancelling during preflight returns an empty, cancelled report, and nothing has been
            // written yet.
            if (cancelled.get()) return new ExportPlanService.Report(List.of(), true);
            ExportTargetService.Snapshot target = targets.scan(batch.folders().get(index));
            for (ExportPlanService.Plan previous : prepared) {
                // Rejects one root inside another in either direction, such as /media/a and
                // /media/a/sub. Path.startsWith compares whole name components, so /media/ab does
                // not match /media/a.
                if (target.root().startsWith(previous.target().root()) || previous.target().root().startsWith(target.root())) {
                    throw new IOException("Choose separate, non-overlapping targets for every unit.");
                }
            }
            progress.accept("Checking " + role(index) + " · " + target.root(), -1.0);
            // Tells the planner whether the mode is STACKED, which position this target holds and
            // how many targets there are in total.
            ExportPlanService.SyncExport sync = new ExportPlanService.SyncExport(
                    batch.mode() == SyncFoldersDialog.Mode.STACKED, index, batch.folders().size());
            ExportPlanService.Plan plan = plans.plan(selection, settings, DEVICE, target, true, null, sync);
            if (!plan.canExport()) {
                // An empty problem list still gets a generic reason, so the message is never
                // blank.
                String reason = plan.problems().isEmpty() ? "No exportable selection or insufficient space."
                        : String.join("\n", plan.problems());
                throw new IOException(role(index) + " · " + reason);
            }
            // Each plan re-reads its sources, so any difference from the first map means a file
            // changed during preflight.
            if (stamps == null) {
                stamps = sourceStamps(plan, settings);
            } else if (!stamps.equals(sourceStamps(plan, settings))) {
                throw new IOException("Sources changed during batch preflight.");
            }
            // Destination lists are compared in order against the first plan's, so every target
            // receives the same relative layout.
            if (!prepared.isEmpty() && !destinations(plan).equals(destinations(prepared.getFirst()))) {
                throw new IOException("Use the same multitrack and playlist folder layout on all targets.");
            }
            prepared.add(plan);
        }

        ArrayList<ExportPlanService.Outcome> outcomes = new ArrayList<>();
        boolean stopped = false;
        var overall = new ExportTotalProgress(progress);
        // Example: with plan weights 2 and 3, batchWeight is 5.
        double batchWeight = prepared.stream().mapToDouble(ExportTotalProgress::weight).sum();
        double completedWeight = 0;
        for (int index = 0; index < prepared.size(); index++) {
            ExportPlanService.Plan plan = prepared.get(index);
            String label = role(index) + " · " + plan.target().root();
            // Targets skipped here still get an outcome, so the report always covers every
            // prepared target.
            if (stopped || cancelled.get() || Thread.currentThread().isInterrupted()) {
                outcomes.add(new ExportPlanService.Outcome(label, "Not started", false, "Batch stopped before this target."));
                continue;
            }
            try {
                // Re-checks the sources immediately before writing this target.
                if (!stamps.equals(sourceStamps(plan, settings)))
                    throw new IOException("Sources changed during batch export.");
                // The fixed start offset for this target inside the batch. Continuing the example,
                // halfway through the second target the overall fraction is (2 + 3 × 0.5) / 5 =
                // 0.7. A negative targetFraction is clamped to 0.
                double previousWeight = completedWeight;
                double targetWeight = ExportTotalProgress.weight(plan);
                ExportPlanService.Report report = plans.executeReporting(plan, settings, DEVICE, cancelled,
                        (status, fraction, targetFraction) -> overall.update(label + "\n" + status, fraction,
                                (previousWeight + targetWeight * Math.max(0, targetFraction)) / batchWeight));
                completedWeight += targetWeight;
                for (ExportPlanService.Outcome outcome : report.outcomes())
                    outcomes.add(new ExportPlanService.Outcome(role(index) + " · " + outcome.name(),
                            outcome.action(), outcome.successful(), outcome.detail()));
                // A cancelled report or any unsuccessful item stops all later targets.
                stopped = report.cancelled() || report.outcomes().stream().anyMatch(outcome -> !outcome.successful());
                // Checked again after writing, and only if not already stopped. A change here
                // means the target may mix old and new sources.
                if (!stopped && !stamps.equals(sourceStamps(plan, settings)))
                    throw new IOException("Sources changed during batch export. Check the exported target before use.");
            } catch (Exception ex) {
                // Any exception, including a source change or InterruptedIOException, becomes one
                // failed outcome for this target. The outcomes already collected are kept, and
                // later targets are marked not started.
                outcomes.add(new ExportPlanService.Outcome(label, "Failed", false, ex.getMessage()));
                stopped = true;
            }
        }
        // Cancellation reflects the shared flag or thread interruption; stopped also covers
        // failures.
        return new ExportPlanService.Report(outcomes, cancelled.get() || Thread.currentThread().isInterrupted(), stopped);
    }

    /**
     * Returns the destinations in plan order, so two plans with the same paths in a different
     * order count as different layouts.
     */
    private static List<Path> destinations(ExportPlanService.Plan plan) {
        return plan.items().stream().map(ExportPlanService.Item::destination).toList();
    }

    /**
     * Builds the stamp map keyed by real path in plan order. A playlist contributes only its
     * project file. A song also contributes every track's audio file and its MIDI file when
     * present.
     */
    private static Map<Path, Stamp> sourceStamps(ExportPlanService.Plan plan, ApplicationSettings settings) throws Exception {
        LinkedHashMap<Path, Stamp> result = new LinkedHashMap<>();
        for (ExportPlanService.Item item : plan.items()) {
            // Throws InterruptedIOException once per item if the thread is interrupted, so a long
            // preflight can be stopped.
            ExportTargetService.interrupted();
            stamp(result, item.project().path());
            if (item.project().kind() != LibraryNode.Kind.SONG) continue;
            uToolSongProject song;
            synchronized (MapShortNames.getInstance()) {
                // Load the song's metadata under the shared short-name mappings lock.
                ProjectEditorSupport.mappings(settings);
                song = uToolSongProject.loadMetadata(item.project().path().toString(), settings.projectLibrary().toString());
            }
            for (uToolSongProject.uToolProjectTrack track : song.getTracks())
                stamp(result, track.audioFile.file.toPath());
            if (song.getMidiFile() != null) stamp(result, song.getMidiFile().getFile().toPath());
        }
        return result;
    }

    private static void stamp(Map<Path, Stamp> result, Path input) throws IOException {
        // toRealPath resolves links, so two links to one file share one entry. A missing file
        // throws here and fails the current phase.
        Path path = input.toRealPath();
        BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
        result.put(path, new Stamp(attrs.fileKey(), attrs.size(), attrs.lastModifiedTime()));
    }

    /**
     * Index 0 is "Master"; later indexes become "Slave 1", "Slave 2" and so on.
     */
    private static String role(int index) {
        return index == 0 ? "Master" : "Slave " + index;
    }

}
