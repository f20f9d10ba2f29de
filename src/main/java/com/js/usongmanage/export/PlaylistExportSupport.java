/*
 * Reads uTool playlists for export: it loads them under the shared short-name mapping, lists the
 * songs they depend on, builds PLAY bytes holding each song's on-device folder and duration, and
 * picks and checks the playlist file's destination. dependencies only reads the playlist, while
 * prepare checks each song's timing and export state against the target and output root. With
 * requireExported, prepare fails unless every song is already present and unchanged there.
 */
package com.js.usongmanage.export;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolPlaylist;
import com.js.base.utool.project.uToolSongExportCheck;
import com.js.base.utool.project.uToolSongExporter;
import com.js.base.utool.project.uToolSongProject;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.library.ProjectManagement;
import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.SupportedDevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Exact uTool PLAY metadata from checked playlist destinations. */
final class PlaylistExportSupport {
    static final String STARTUP_FILENAME = "autoplay.play";
    /**
     * Reserved startup path; destination(uToolPlaylist) refuses this file name, so only the
     * startup choice reaches it.
     */
    static final Path STARTUP = Path.of("#PLAYLISTS", STARTUP_FILENAME);

    private PlaylistExportSupport() {}

    record Prepared(uToolPlaylist playlist,List<uToolPlaylist.PlayExportSong> songs,List<Path> dependencies,byte[] bytes){}

    static uToolPlaylist load(LibraryNode node,ApplicationSettings settings){
        // The lock on the shared MapShortNames instance spans applying the mappings and
        // constructing the playlist, so other code locking it cannot run between them.
        synchronized(MapShortNames.getInstance()){
            ProjectEditorSupport.mappings(settings);
            return new uToolPlaylist(node.path().toString(),settings.projectLibrary().toString());
        }
    }

    static List<LibraryNode> dependencies(LibraryNode node,ApplicationSettings settings,SupportedDevice target)
            throws IOException {
        uToolPlaylist playlist=load(node,settings);
        // A null playlist name counts as a failed load.
        if(playlist.getPlaylistName()==null)
            throw new IOException("Playlist could not be loaded.");
        List<LibraryNode> result=new ArrayList<>();
        Path multitrackLibrary=ProjectLibraryLayout.devicePath(settings,target)
                .resolve(ProjectLibraryLayout.Category.MULTITRACK_SONGS.folderName());
        for(uToolPlaylist.uToolPlaylistSong song:playlist.getSongs()){
            // A missing song entry fails the whole list instead of being skipped.
            if(song==null||song.project==null||song.project.getFileName()==null)throw new IOException("Missing playlist song.");
            Path path=ExportSelection.key(Path.of(song.project.getFileName()));
            boolean stereo="stereo".equalsIgnoreCase(song.project.getSongType());
            Path library=stereo?ProjectLibraryLayout.stereoSongsPath(settings):multitrackLibrary;
            // Songs outside the expected library are still returned with a warning; stereo songs
            // use the shared stereo library and no device, multitrack ones the target device's
            // library.
            String warning=path.startsWith(library)?null:"Playlist song is outside its project library.";
            result.add(new LibraryNode(song.project.getSongName(),path,LibraryNode.Kind.SONG,
                    stereo?null:target,stereo?ProjectLibraryLayout.Category.STEREO_SONGS:
                    ProjectLibraryLayout.Category.MULTITRACK_SONGS,song.project,null,warning,List.of()));
        }
        return result;
    }

    static Prepared prepare(LibraryNode node, ApplicationSettings settings, SupportedDevice target,
                            Path output, boolean requireExported,ExportPlanService.SyncExport sync) throws Exception {
        uToolPlaylist playlist=load(node,settings);
        playlist.setDeviceType(ProjectEditorSupport.baseDevice(target));
        // For LP_16 the PLAY data gets empty song paths but still names and durations.
        boolean packOnly=target==SupportedDevice.LP_16;
        ArrayList<uToolPlaylist.PlayExportSong> songs=new ArrayList<>();
        ArrayList<Path> dependencies=new ArrayList<>();
        // toRealPath needs the output folder to exist and resolves it so song directories can be
        // relativized against it.
        Path mediaRoot=output==null?null:output.toRealPath();
        for(uToolPlaylist.uToolPlaylistSong song:playlist.getSongs()){
            ExportTargetService.interrupted();
            if(song==null||song.project==null)throw new IOException("Missing playlist song.");
            try{
                ProjectManagement.requireExportTiming(song.project,Path.of(song.project.getFileName()),settings);
            }catch(InterruptedIOException interrupted){
                throw interrupted;
            }catch(Exception timing){
                throw new IOException("Song ‘"+song.project.getSongName()+"’: "
                        + timing.getMessage(),timing);
            }
            if("stereo".equalsIgnoreCase(song.project.getSongType())){
                // Synchronized export only accepts multitrack songs, so a single stereo song fails
                // the playlist.
                if(sync!=null)throw new IOException("Choose a multitrack playlist for synchronized export.");
                StereoExport.Audio stereo=StereoExport.inspect(song.project,target);
                if(requireExported)StereoExport.verify(stereo,mediaRoot.resolve(stereo.destination()));
                songs.add(new uToolPlaylist.PlayExportSong(song.project.getSongName(),
                        packOnly?"":stereo.destination().toString().replace('\\','/'),stereo.duration()));
                dependencies.add(ExportSelection.key(Path.of(song.project.getFileName())));
                continue;
            }
            uToolSongProject checked=ExportPlanService.forTarget(song.project,target,sync);
            uToolSongExportCheck.Result result=uToolSongExportCheck.check(checked,mediaRoot);
            uToolSongExporter.SourceInfo info=result.source();
            if(info==null||result.status()==uToolSongExportCheck.Status.CANNOT_EXPORT)
                throw new IOException("Cannot export playlist song: "+song.project.getSongName());
            // With requireExported, any song the check would still create or update means it was
            // not exported or has changed since.
            if(requireExported&&result.action()!=uToolSongExportCheck.Action.NONE)
                throw new IOException("Playlist song was not successfully exported or changed during export: "
                        +info.songName());
            // Without an output root the default song destination is used; otherwise the checked
            // song directory relative to the root, with backslashes turned to slashes.
            Path destination=mediaRoot==null?
                    ExportPlanService.defaultSongDestination(info.songName(),false,target):
                    mediaRoot.relativize(result.songDirectory());
            songs.add(new uToolPlaylist.PlayExportSong(info.songName(),
                    packOnly?"":destination.toString().replace('\\','/'),
                    (double)info.totalSampleCount()/info.samplingRate()));
            dependencies.add(ExportSelection.key(Path.of(song.project.getFileName())));
        }
        byte[] bytes=playlist.getPlayBytes(songs);
        // The 1048576-byte limit is checked on the finished bytes, after every song was validated.
        if(bytes.length>1048576)throw new IOException("PLAY metadata exceeds the supported 1 MiB limit.");
        return new Prepared(playlist,List.copyOf(songs),List.copyOf(dependencies),bytes);
    }

    static Path destination(Prepared prepared,boolean startup)throws IOException{
        if(startup)return STARTUP;
        return destination(prepared.playlist());
    }

    static Path destination(uToolPlaylist playlist)throws IOException{
        String name=playlist.getTargetPlayFileName();
        if(STARTUP_FILENAME.equalsIgnoreCase(name))throw new IOException(
                "Use Set as Startup Playlist to export to the reserved autoplay.play file.");
        // LP16 nests #PLAYLISTS under Music for stereo playlists and Recording otherwise, as in
        // Music/#PLAYLISTS/set.play; other devices use a top-level #PLAYLISTS.
        if(playlist.getDeviceType()==Constants.DEVICE_TYPE.LP16){
            String root=playlist.getProjectType()==uToolPlaylist.PROJECT_TYPE.STEREO_PLAYLIST?
                    "Music":"Recording";
            return Path.of(root,"#PLAYLISTS",name);
        }
        return Path.of("#PLAYLISTS").resolve(name);
    }

    static void checkDestination(Path root,Path relativeParent)throws IOException{
        Path directory=root.resolve(relativeParent);
        // Walks from the deepest path up to, not including, root: any symbolic link fails, missing
        // parts pass, an existing deepest path must be a regular file and every existing ancestor
        // a directory; an empty relativeParent checks nothing.
        for(Path current=directory;!current.equals(root);current=current.getParent()){
            if(Files.isSymbolicLink(current))
                throw new IOException("Playlist destination contains a symbolic link.");
            if(!Files.exists(current,LinkOption.NOFOLLOW_LINKS))continue;
            if(current.equals(directory)?!Files.isRegularFile(current,LinkOption.NOFOLLOW_LINKS):
                    !Files.isDirectory(current,LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Invalid playlist target: "+current);
        }
    }
}
