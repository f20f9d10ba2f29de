/*
 * Builds a stereo song project from a two-channel WAV file inside the Stereo Songs library tree.
 * canCreate decides whether a library node can hold a new project, and create re-checks that
 * before it validates the name, the folder and the audio. Under a lock on the shared MapShortNames
 * instance, it looks for a name clash, writes the project to a temporary file in the target folder
 * and moves it into place.
 */
package com.js.usongmanage.song;

import com.js.base.Constants;
import com.js.base.MapShortNames;
import com.js.base.utool.project.uToolSongProject;
import com.js.base.wav.WavFile;
import com.js.usongmanage.editor.ProjectEditorSupport;
import com.js.usongmanage.library.LibraryNode;
import com.js.usongmanage.library.ProjectLibraryLayout;
import com.js.usongmanage.settings.ApplicationSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Creates stereo song projects inside the Stereo Songs library category. */
public final class StereoSongService {
   private StereoSongService() {}

   /**
    * True only for a node with no reported problem that is the Stereo Songs category itself or a
    * folder in it; a song node is rejected.
    */
   public static boolean canCreate(LibraryNode node) {
      return node != null && node.problem() == null
         && node.category() == ProjectLibraryLayout.Category.STEREO_SONGS
         && (node.kind() == LibraryNode.Kind.CATEGORY || node.kind() == LibraryNode.Kind.FOLDER);
   }

   /** Creates one stereo song project from a two-channel WAV file. */
   public static Path create(LibraryNode parent, ApplicationSettings settings, Path audio,
            String name) throws Exception {
      if (!canCreate(parent)) {
         throw new IOException("Select a Stereo Songs folder.");
      }
      ProjectEditorSupport.validateName(name, "song");
      Path directory = parent.path();
      Path root = ProjectLibraryLayout.stereoSongsPath(settings);
      ProjectEditorSupport.checkDirectory(directory, root);
      // toRealPath resolves links and throws if the audio file does not exist, so the WAV is read
      // from its real location.
      Path source = audio.toRealPath();
      WavFile.WavInformation information = new WavFile.WavInformation(source.toString());
      if (!information.isValid || !information.isSupported || information.channels != 2
               || information.frames == 0) {
         throw new IOException("Choose a supported, non-empty stereo PCM WAV.");
      }
      Path destination = directory.resolve(name + ".songprj");
      // The clash check compares name keys against every path under the Stereo Songs root, so a
      // matching name in any subfolder also blocks creation.
      String key = ProjectEditorSupport.nameKey(destination.getFileName().toString());
      // Holding this lock keeps the clash check, the write and the move together against other
      // code that locks the same instance.
      synchronized (MapShortNames.getInstance()) {
         try (var existing = Files.walk(root)) {
            if (existing.anyMatch(path -> ProjectEditorSupport.nameKey(path.getFileName()
                     .toString()).equals(key))) {
               throw new IOException("A stereo project with this name already exists.");
            }
         }
         // The staging file sits in the target folder, so the final move stays within one
         // directory.
         Path staged = Files.createTempFile(directory, ".usong-stereo-", ".tmp");
         try {
            ProjectEditorSupport.mappings(settings);
            uToolSongProject project = new uToolSongProject(Constants.DEVICE_TYPE.UTRACK24,
                     staged.toString(), settings.projectLibrary().toString());
            project.setSongName(name);
            project.setSongType("stereo");
            // Only the four listed rates are kept for the project; for example, a 22050 Hz file
            // gives a 48000 Hz project while the track below keeps 22050.
            int sampleRate = Math.round(information.sampleRate);
            project.setSamplingRate(List.of(44100, 48000, 88200, 96000).contains(sampleRate)
                     ? sampleRate : 48000);
            // A 16-bit source stays 16; any other resolution, such as 32, is stored as 24.
            project.setResolution(information.resolution == 16 ? 16 : 24);
            project.setDurationSeconds(information.durationInSeconds);
            var track = project.newTrack();
            track.audioFile = information;
            track.trackName = name;
            track.setSamplingRate(sampleRate);
            track.setValidationTimestamp(information.getFileTimeStamp());
            project.addTrack(track);
            project.save();
            // Without options, Files.move fails if the destination already exists, so a file
            // created after the clash check is not overwritten.
            return Files.move(staged, destination);
         } finally {
            // After a successful move the staged file is gone and this does nothing; after a
            // failure it removes the partial project.
            Files.deleteIfExists(staged);
         }
      }
   }
}
