/*
 * Checks TargetScanCache against a symbolic link to a directory. A scan taken through the link
 * records both the real root and the chosen path, and later gets return that same snapshot until
 * it is invalidated. Invalidating the real root or a path resolving to it drops the snapshots of
 * that root, invalidate(null) keeps them, and invalidateAll drops the rest.
 */
package com.js.usongmanage.export;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TargetScanCacheTest {
    @TempDir Path dir;

    @Test void cachesScansUntilTheChosenPathOrItsRealRootIsInvalidated() throws Exception {
        Path real = Files.createDirectories(dir.resolve("drive"));
        Path link = Files.createSymbolicLink(dir.resolve("link"), real);
        TargetScanCache cache = new TargetScanCache();

        ExportTargetService.Snapshot viaLink = cache.get(link);
        assertEquals(real.toRealPath(), viaLink.root());
        assertEquals(link, viaLink.selectedRoot());
        assertSame(viaLink, cache.get(link));
        assertTrue(cache.isCurrent(viaLink));

        // A file written since is seen only after invalidation.
        Files.writeString(real.resolve("new.play"), "x");
        cache.invalidate(null);
        // invalidate(null) drops nothing, so the cached scan without new.play is still returned.
        assertSame(viaLink, cache.get(link));

        // The real root drops the scan taken through the link.
        cache.invalidate(viaLink.root());
        assertFalse(cache.isCurrent(viaLink));
        ExportTargetService.Snapshot rescanned = cache.get(link);
        // The rescan now sees new.play, the one entry in the directory.
        assertEquals(1, rescanned.entries().size());

        // The chosen path drops every scan of the same real root.
        ExportTargetService.Snapshot direct = cache.get(real);
        cache.invalidate(link);
        assertFalse(cache.isCurrent(rescanned));
        assertFalse(cache.isCurrent(direct));

        ExportTargetService.Snapshot again = cache.get(real);
        cache.invalidateAll();
        assertFalse(cache.isCurrent(again));
    }
}
