/*
 * Exercises VirtualPlaylistSupport on a temporary target folder. It covers the space needed before
 * the work playlist exists, and ensure() creating #PLAYLISTS/uRemoteManage.play once while leaving
 * an existing one alone. It also covers the reserved and managed path rules, delete refusing a
 * selection that holds a work file, and the setting and device checks behind enabled().
 */
package com.js.usongmanage.export;

import com.js.usongmanage.settings.ApplicationSettings;
import com.js.usongmanage.settings.AudioPlayback;
import com.js.usongmanage.settings.SupportedDevice;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class VirtualPlaylistSupportTest {
    @TempDir Path dir;

    @Test void ensureCreatesTheWorkPlaylistOnceAndItIsManagedFromThen() throws Exception {
        Path target = Files.createDirectories(dir.resolve("usb"));
        ExportTargetService service = new ExportTargetService();
        ExportTargetService.Snapshot empty = service.scan(target);
        long staging = VirtualPlaylistSupport.stagingBytes(empty, SupportedDevice.UTRACK24);
        // Two blocks is the least an empty target can need, since both a file and a folder still
        // have to be created.
        assertTrue(staging >= 2 * empty.blockSize(), "file and #PLAYLISTS folder");
        // Nothing exists yet, so the reserved path is not managed.
        assertFalse(VirtualPlaylistSupport.managed(target, Path.of("#PLAYLISTS", "uRemoteManage.play")));

        VirtualPlaylistSupport.ensure(empty, SupportedDevice.UTRACK24);
        Path work = target.resolve("#PLAYLISTS/uRemoteManage.play");
        assertTrue(Files.size(work) > 0);
        ExportTargetService.Snapshot after = service.scan(target);
        // The scan taken after ensure finds the work file in place, so nothing is left to stage.
        assertEquals(0, VirtualPlaylistSupport.stagingBytes(after, SupportedDevice.UTRACK24));
        assertTrue(VirtualPlaylistSupport.managed(target, Path.of("#PLAYLISTS", "uRemoteManage.play")));

        // An existing work file belongs to uRemoteManage and is kept.
        Files.writeString(work, "filled by uRemoteManage");
        // ensure on a target that already holds the work file leaves its contents as they are.
        VirtualPlaylistSupport.ensure(after, SupportedDevice.UTRACK24);
        assertEquals("filled by uRemoteManage", Files.readString(work));
        // Deleting #PLAYLISTS would take the work file with it, so the service refuses with this
        // exact message.
        var problem = assertThrows(java.io.IOException.class,
                () -> service.delete(service.scan(target), Path.of("#PLAYLISTS")));
        assertEquals("This selection includes uRemoteManage work files.", problem.getMessage());
    }

    @Test void reservesTheNameAtDepthTwoAndManagesOnlyPresentEntries() throws Exception {
        // A reserved name sits in the second of exactly two path elements and matches
        // uRemoteManage ignoring case and any extension, under any top folder. A one-element path,
        // a longer stem, or null is not reserved.
        assertTrue(VirtualPlaylistSupport.reserved(Path.of("#PLAYLISTS", "uRemoteManage.play")));
        assertTrue(VirtualPlaylistSupport.reserved(Path.of("MultiTrack", "uremotemanage")));
        assertTrue(VirtualPlaylistSupport.reserved(Path.of("Music", "uRemoteManage.wav")));
        assertFalse(VirtualPlaylistSupport.reserved(null));
        assertFalse(VirtualPlaylistSupport.reserved(Path.of("uRemoteManage.play")));
        assertFalse(VirtualPlaylistSupport.reserved(Path.of("#PLAYLISTS", "uRemoteManage Live.play")));

        // managed needs the reserved entry present on disk. Files under the existing
        // MultiTrack/uRemoteManage folder count, while an absent Music/uRemoteManage.wav and the
        // bare top folder do not.
        Files.createDirectories(dir.resolve("MultiTrack/uRemoteManage"));
        assertTrue(VirtualPlaylistSupport.managed(dir, Path.of("MultiTrack", "uRemoteManage", "a.wav")));
        assertFalse(VirtualPlaylistSupport.managed(dir, Path.of("Music", "uRemoteManage.wav")));
        assertFalse(VirtualPlaylistSupport.managed(dir, Path.of("MultiTrack")));
        assertFalse(VirtualPlaylistSupport.managed(dir, null));
    }

    @Test void enabledBySettingForUTrack24AndX32Only() {
        ApplicationSettings on = settings(true);
        // enabled() needs both the setting and a UTRACK24 or UTRACK_X32 device.
        assertTrue(VirtualPlaylistSupport.enabled(on, SupportedDevice.UTRACK24));
        assertTrue(VirtualPlaylistSupport.enabled(on, SupportedDevice.UTRACK_X32));
        assertFalse(VirtualPlaylistSupport.enabled(on, SupportedDevice.LP_16));
        assertFalse(VirtualPlaylistSupport.enabled(settings(false), SupportedDevice.UTRACK24));
    }

    /**
     * Only the last constructor argument varies, and it is the setting that enabled() reads.
     */
    private ApplicationSettings settings(boolean virtual) {
        return new ApplicationSettings(Set.of(SupportedDevice.UTRACK24), dir.resolve("lib"), dir.resolve("audio"),
                dir.resolve("tmp"), AudioPlayback.DEFAULT, Set.of(), false, true, true, virtual);
    }
}
