/*
 * Builds a display-neutral tree of an export target by merging files found on the device with the
 * destinations an export plan will write. build collects roots to hide, then adds each discovered
 * entry as an actual node and overlays each plan item, creating missing ancestor folders on the
 * way. All nodes share one map keyed by ProjectEditorSupport.nameKey of the path, so a planned
 * destination that already exists updates the discovered node rather than adding a second one.
 * Nodes are then grouped by parent and turned into immutable, sorted Row trees.
 */
package com.js.usongmanage.export;

import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryDetails;
import com.js.usongmanage.library.LibraryNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** UI-independent target tree merging discovered files and planned additions. */
public final class ExportTargetView {
    public enum Kind {FOLDER,SONG,PLAYLIST,FILE}
    public enum Section {NONE,MULTITRACK,PLAYLISTS,STEREO}

    public record Row(Path relative,String name,Kind kind,boolean actual,boolean pending,String action,
               String detail,List<Row> children){
        /**
         * Children are copied into an unmodifiable list so a built Row cannot change; SONG counts
         * as a directory even though build never gives it children.
         */
        public Row{children=List.copyOf(children);}public boolean directory(){return kind==Kind.FOLDER||kind==Kind.SONG;}
    }

    private ExportTargetView(){}

    /** Top-level folder names that belong to the multitrack section. */
    public static boolean multitrackSection(String name) {
        return name.equalsIgnoreCase("MultiTrack") || name.equalsIgnoreCase("MultiTrack Songs")
                || name.equalsIgnoreCase("Recording");
    }

    public static Section section(Path relative) {
        // An empty Path still has one empty name, so it must be caught here before getName(0) is
        // read.
        if (relative == null || relative.toString().isEmpty()) return Section.NONE;
        String root = relative.getName(0).toString();
        // Checked before the root lookup so Recording/#PLAYLISTS and Music/#PLAYLISTS count as
        // playlists rather than multitrack or stereo content.
        if (relative.getNameCount() >= 2 && relative.getName(1).toString().equalsIgnoreCase("#PLAYLISTS")
                && (root.equalsIgnoreCase("Recording") || root.equalsIgnoreCase("Music"))) {
            return Section.PLAYLISTS;
        }
        if (multitrackSection(root)) return Section.MULTITRACK;
        String lower = root.toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "music", "stereo songs" -> Section.STEREO;
            case "#playlists", "playlists", "multitrack playlists", "stereo playlists" -> Section.PLAYLISTS;
            default -> Section.NONE;
        };
    }

    public static Section section(LibraryNode node) {
        // Playlist kind wins over category, and any category other than the two song categories
        // also maps to PLAYLISTS.
        if (node.kind() == LibraryNode.Kind.PLAYLIST) return Section.PLAYLISTS;
        if (node.category() == null) return Section.NONE;
        return switch (node.category()) {
            case MULTITRACK_SONGS -> Section.MULTITRACK;
            case STEREO_SONGS -> Section.STEREO;
            default -> Section.PLAYLISTS;
        };
    }

    /** Maps an export status label to its badge style class. */
    public static String badgeStyle(String action) { return switch (action) {
        // Unknown labels, including the empty action of safe discovered entries, fall to the
        // current style; a null label makes the string switch throw NullPointerException.
        case "New Export", "New" -> "export-badge-new";
        case "Quick Export", "Update settings" -> "export-badge-settings";
        case "Force Overwrite", "Replace media" -> "export-badge-replace";
        case "Cannot export", "Unavailable / unsafe", "Missing Song" -> "export-badge-error";
        case "Required by playlist" -> "export-badge-required";
        case "Timing differs" -> "export-badge-replace";
        default -> "export-badge-current";
    };}

    /** Relative region of a filtered tree that should be made visible. */
    public static Path revealRoot(List<Row> rows, Section section) {
        // Names are tried in the listed order, and for each name only the given rows are scanned,
        // not their children; the first matching FOLDER row wins, and NONE or no match gives null.
        List<String> names=switch(section){case MULTITRACK->List.of("MultiTrack","MultiTrack Songs","Recording");case STEREO->List.of("Music","Stereo Songs");case PLAYLISTS->List.of("#PLAYLISTS","Playlists","Multitrack Playlists","Stereo Playlists");default->List.of();};
        for(String name:names)for(Row row:rows)if(row.kind()==Kind.FOLDER&&row.name().equalsIgnoreCase(name))return row.relative();
        return null;
    }

    static Path plannedDestination(ExportPlanService.Plan plan, Path project) {
        // Returns the destination of the first unblocked item whose project has the same selection
        // key; matching blocked items are skipped, and a null plan or no match gives null.
        if (plan == null) return null; Path key=ExportSelection.key(project);
        for (ExportPlanService.Item item : plan.items()) if (!item.blocked() && key.equals(ExportSelection.key(item.project().path()))) return item.destination();
        return null;
    }

    private static String targetAction(ExportPlanService.Item item, boolean force) {
        // Blocked items keep their own label; otherwise the action picks it, and forcing turns a
        // settings-only update into Force Overwrite.
        if (item.blocked()) return item.label();
        return switch (item.action()) {
            case CREATE -> "New Export";
            case UPDATE_SETTINGS -> force ? "Force Overwrite" : "Quick Export";
            case FULL_EXPORT -> "Force Overwrite";
            case NONE -> item.label();
        };
    }

    public static List<Row> build(ExportTargetService.Snapshot target, ExportPlanService.Plan plan) {
        Map<String,Mutable> nodes=new LinkedHashMap<>(); Set<Path> hiddenRoots=new HashSet<>();
        // First pass only collects roots to hide: flagged entries, dot-hidden paths and
        // second-level paths VirtualPlaylistSupport manages; hidden() then drops everything at or
        // below them.
        for(ExportTargetService.Entry entry:target.entries())if(entry.hidden()||ExportTargetService.dotHidden(entry.relative())
                ||(entry.relative().getNameCount()==2&&VirtualPlaylistSupport.managed(target.root(),entry.relative())))hiddenRoots.add(entry.relative());
        for(ExportTargetService.Entry entry:target.entries()){
            Path rel=entry.relative();
            // Multitrack content deeper than two levels is skipped, so each song folder appears as
            // one SONG row without its media files.
            if(hidden(rel,hiddenRoots)||(rel.getNameCount()>2&&section(rel)==Section.MULTITRACK))continue;
            Mutable row=ensure(nodes,rel); row.actual=true;
            // A directory at depth two in the multitrack section, such as MultiTrack/SongA,
            // becomes SONG; other directories are FOLDER, files ending .play in any case PLAYLIST,
            // the rest FILE.
            row.kind=entry.directory()?rel.getNameCount()==2&&section(rel)==Section.MULTITRACK?Kind.SONG:Kind.FOLDER:rel.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".play")?Kind.PLAYLIST:Kind.FILE;
            row.action=entry.safe()?"":"Unavailable / unsafe";
            row.detail=entry.safe()?Long.toString(entry.bytes())+" bytes":"Unreadable, symbolic or special path; cannot overwrite/delete here.";
        }
        if(plan!=null)for(ExportPlanService.Item item:plan.items()){
            Path rel=item.destination();
            // A blocked item without a destination still gets a row where one can be derived; if
            // derivation throws, for example on the reserved startup name, rel stays null and the
            // item is dropped.
            if(rel==null&&item.blocked())try{
                LibraryNode source=item.project();rel=source.playlist()!=null
                        ?(ExportSelection.key(source.path()).equals(plan.startupProject())?PlaylistExportSupport.STARTUP:PlaylistExportSupport.destination(source.playlist()))
                        :source.song()==null?null:ExportPlanService.defaultSongDestination(source.song().getSongName(),
                        LibraryDetails.isStereo(source),source.device());
            }catch(Exception ignored){}
            if(rel==null||hidden(rel,hiddenRoots))continue;Mutable row=ensure(nodes,rel);
            // The plan's kind overrides any discovered kind: stereo destinations are files and
            // other non-playlist items are songs.
            row.kind=item.project().kind()==LibraryNode.Kind.PLAYLIST?Kind.PLAYLIST:
                    section(rel)==Section.STEREO?Kind.FILE:Kind.SONG;
            // An item on an existing path stays actual and not pending, but its action and detail
            // replace the discovered ones.
            row.pending=!row.actual;row.action=targetAction(item,plan.forced());row.detail=item.reason();
        }
        Map<String,List<Mutable>> byParent=new LinkedHashMap<>();
        for(Mutable row:nodes.values())byParent.computeIfAbsent(parentKey(row.path.getParent()),ignored->new ArrayList<>()).add(row);
        return children(byParent,null);
    }

    /**
     * Registers ancestors first so every parent is present, with intermediate folders keeping the
     * default folder state; an existing key returns that node unchanged.
     */
    private static Mutable ensure(Map<String,Mutable> nodes,Path path){
        String key=ProjectEditorSupport.nameKey(path.toString()); Mutable existing=nodes.get(key);
        if(existing!=null)return existing;
        if(path.getParent()!=null)ensure(nodes,path.getParent());
        Mutable value=new Mutable(path);nodes.put(key,value);return value;
    }
    private static List<Row> children(Map<String,List<Mutable>> byParent,Path parent){
        List<Row> result=new ArrayList<>();
        // Only FOLDER rows recurse, so nodes below a SONG, PLAYLIST or FILE row are never shown.
        for(Mutable value:byParent.getOrDefault(parentKey(parent),List.of()))
            result.add(new Row(value.path,value.path.getFileName().toString(),value.kind,value.actual,value.pending,
                    value.action,value.detail,value.kind==Kind.FOLDER?children(byParent,value.path):List.of()));
        // Folders sort first because false orders before true, then names compare ignoring case.
        result.sort(Comparator.comparing((Row row)->row.kind()!=Kind.FOLDER)
                .thenComparing(Row::name,String.CASE_INSENSITIVE_ORDER)); return List.copyOf(result);
    }
    private static String parentKey(Path path){return path==null?"":ProjectEditorSupport.nameKey(path.toString());}
    private static boolean hidden(Path path,Set<Path> roots){
        if(ExportTargetService.dotHidden(path))return true;
        for(Path current=path;current!=null;current=current.getParent())if(roots.contains(current))return true;return false;
    }
    private static final class Mutable{final Path path;Kind kind=Kind.FOLDER;boolean actual,pending;String action="",detail="Planned export folder";Mutable(Path path){this.path=path;}}
}
