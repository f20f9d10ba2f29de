/*
 * Compares song durations already stored in playlists on an export target with the durations the
 * export plan will write, and turns each notable difference into a Warning. check gathers the
 * planned songs and the playlists the plan rewrites itself, then reads stored timing rows from
 * every other supported playlist on the target. A playlist that cannot be read yields a warning
 * with no source or song. matchingProjects takes those warnings and, for each warned playlist,
 * finds the one unselected playlist project that owns it and references all of its warned songs.
 */
package com.js.usongmanage.export;

import com.js.base.utool.project.uToolPlaylist;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectManagement;
import com.js.usongmanage.playlist.TargetPlaylistEditorService;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PlaylistTimingReview
{
    /**
     * playlist is the target-relative playlist path; source and song are null when the warning
     * reports a read failure rather than a timing mismatch.
     */
    public record Warning(Path playlist, Path source, String song, String message)
    {
    }

    private PlaylistTimingReview()
    {
    }

    /**
     * Returns an empty list when there is no target or no comparable song; otherwise warnings
     * follow target entry order and contain no equal duplicates.
     */
    static List<Warning> check(ExportTargetService.Snapshot target,
                               List<ExportPlanService.Item> items,
                               SupportedDevice device)
            throws InterruptedIOException
    {
        if (target == null)
        {
            return List.of();
        }
        LinkedHashMap<String, ExportPlanService.Item> songs =
                new LinkedHashMap<String, ExportPlanService.Item>();
        // Playlists the plan exports itself are skipped later, since their stored timings will be
        // replaced anyway.
        HashSet<Path> changedPlaylists = new HashSet<Path>();
        for (ExportPlanService.Item item : items)
        {
            // Blocked items and items without a destination write nothing, so they cannot
            // contradict stored timings.
            if (item.blocked() || item.destination() == null)
            {
                continue;
            }
            if (item.project().kind() == LibraryNode.Kind.PLAYLIST)
            {
                changedPlaylists.add(item.destination());
            }
            else if (Double.isFinite(item.exportSeconds()))
            {
                // Songs are keyed by the name key of their destination, and a later item with the
                // same key replaces an earlier one; non-finite durations are left out because they
                // cannot be compared.
                songs.put(key(item.destination()), item);
            }
        }
        if (songs.isEmpty())
        {
            return List.of();
        }
        TargetPlaylistEditorService editor = new TargetPlaylistEditorService();
        ArrayList<Warning> warnings = new ArrayList<Warning>();
        for (ExportTargetService.Entry entry : target.entries())
        {
            // Called outside the try, so whatever it throws goes straight to the caller instead of
            // becoming a warning.
            ExportTargetService.interrupted();
            Path playlist = entry.relative();
            // Directories, hidden entries, playlists being rewritten and formats the device's
            // playlist editor does not handle are never read.
            if (entry.directory() || entry.hidden()
                    || changedPlaylists.contains(playlist)
                    || !TargetPlaylistEditorService.supports(playlist, device))
            {
                continue;
            }
            try
            {
                // Throwing here routes an unsafe entry through the IOException handler, so it is
                // reported like an unreadable playlist.
                if (!entry.safe())
                {
                    throw new IOException("Unsafe target entry.");
                }
                for (TargetPlaylistEditorService.StoredSongTiming row
                        : editor.readStoredTiming(target, playlist, device))
                {
                    ExportPlanService.Item item = songs.get(key(row.relative()));
                    // Rows for songs the plan does not export, or whose stored and planned
                    // durations differ too little per ProjectManagement, are ignored.
                    if (item == null
                            || !ProjectManagement.timingDifferenceWorthReviewing(
                            row.seconds(), item.exportSeconds()))
                    {
                        continue;
                    }
                    // Locale.ROOT keeps a decimal point whatever the default locale, e.g. 183.5 is
                    // printed as 183.500.
                    String message = String.format(
                            Locale.ROOT,
                            "%s still uses %.3f s for %s. "
                            + "The planned song duration is %.3f s.",
                            playlist, row.seconds(), item.project().name(),
                            item.exportSeconds());
                    Warning warning = new Warning(
                            playlist, item.project().path(),
                            item.project().name(), message);
                    // Record equality compares all four fields, so a song listed twice in one
                    // playlist yields one warning.
                    if (!warnings.contains(warning))
                    {
                        warnings.add(warning);
                    }
                }
            }
            catch (InterruptedIOException exception)
            {
                // This clause must come before the IOException one, because InterruptedIOException
                // is a subclass and would otherwise be turned into a warning.
                throw exception;
            }
            catch (IOException | SecurityException exception)
            {
                // Failures are reported per playlist, so the remaining entries are still checked.
                warnings.add(new Warning(playlist, null, null,
                        "Could not check playlist timing in "
                        + playlist + ": " + exception.getMessage()));
            }
        }
        return List.copyOf(warnings);
    }

    /**
     * Both planned destinations and stored rows go through this key, so they match when their name
     * keys agree rather than only on exact paths.
     */
    private static String key(Path relative)
    {
        return ProjectEditorSupport.nameKey(relative.toString());
    }

    /**
     * Returns at most one project per warned playlist, in the order playlists first appear among
     * the warnings.
     */
    static List<LibraryNode> matchingProjects(List<Warning> warnings,
                                              ExportSelection selection,
                                              SupportedDevice device)
    {
        // Groups valid playlist projects by export destination; a project whose destination cannot
        // be computed is dropped.
        LinkedHashMap<Path, List<LibraryNode>> destinations =
                new LinkedHashMap<Path, List<LibraryNode>>();
        for (LibraryNode project : selection.allProjects())
        {
            if (project.kind() != LibraryNode.Kind.PLAYLIST
                    || project.playlist() == null || project.problem() != null)
            {
                continue;
            }
            try
            {
                Path destination = PlaylistExportSupport
                        .destination(project.playlist());
                destinations.computeIfAbsent(
                        destination, ignored -> new ArrayList<LibraryNode>())
                        .add(project);
            }
            catch (IOException | IllegalArgumentException ignored)
            {
            }
        }
        // Collects, per warned playlist, the keys of the songs it warned about; read-failure
        // warnings have no source and add nothing.
        LinkedHashMap<Path, Set<Path>> required =
                new LinkedHashMap<Path, Set<Path>>();
        for (Warning warning : warnings)
        {
            if (warning.source() != null)
            {
                required.computeIfAbsent(
                        warning.playlist(), ignored -> new HashSet<Path>())
                        .add(ExportSelection.key(warning.source()));
            }
        }
        ArrayList<LibraryNode> matches = new ArrayList<LibraryNode>();
        for (Map.Entry<Path, Set<Path>> expected : required.entrySet())
        {
            List<LibraryNode> owners = destinations.getOrDefault(
                    expected.getKey(), List.of());
            // A destination claimed by no project or by several is ambiguous, so no project is
            // picked for it.
            if (owners.size() != 1)
            {
                continue;
            }
            LibraryNode project = owners.getFirst();
            // Projects for another device, or already selected for export, are not offered.
            if (project.device() != device
                    || selection.selected(project.path()))
            {
                continue;
            }
            HashSet<Path> referencedPaths = new HashSet<Path>();
            for (uToolPlaylist.uToolPlaylistSong song : project.playlist().getSongs())
            {
                if (song.project != null && song.project.getFileName() != null)
                {
                    referencedPaths.add(ExportSelection.key(
                            Path.of(song.project.getFileName())));
                }
            }
            // Matches only when the project references every warned song, e.g. warnings for A and
            // B match a project listing A, B and C but not one listing only A.
            if (referencedPaths.containsAll(expected.getValue()))
            {
                matches.add(project);
            }
        }
        return List.copyOf(matches);
    }
}
