package com.js.usongmanage.export;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Target scans shared by Export, Edit Target, Import and Cleanup, keyed by the chosen path. Scans
 * run outside the lock; a scan that overlaps an invalidation is returned but not cached.
 */
public final class TargetScanCache {
    public static final TargetScanCache SHARED = new TargetScanCache();

    private final Map<Path, ExportTargetService.Snapshot> snapshots = new HashMap<>();
    private long invalidations;

    /** The cached scan of the chosen path, scanning it when none is cached. */
    public ExportTargetService.Snapshot get(Path chosen) throws IOException {
        Path key = chosen.toAbsolutePath().normalize();
        long started;
        synchronized (this) {
            ExportTargetService.Snapshot cached = snapshots.get(key);
            if (cached != null) return cached;
            started = invalidations;
        }
        ExportTargetService.Snapshot scanned = new ExportTargetService().scan(key);
        synchronized (this) {
            if (invalidations == started) snapshots.put(key, scanned);
        }
        return scanned;
    }

    /** True while this snapshot is the cached one. */
    public synchronized boolean isCurrent(ExportTargetService.Snapshot snapshot) {
        return snapshots.values().stream().anyMatch(cached -> cached == snapshot);
    }

    /**
     * Drops the scans whose chosen path or real root is this path, together with every other scan
     * of the same real root.
     */
    public synchronized void invalidate(Path path) {
        if (path == null) return;
        invalidations++;
        Path key = path.toAbsolutePath().normalize();
        Set<Path> roots = snapshots.entrySet().stream()
                .filter(entry -> entry.getKey().equals(key) || entry.getValue().root().equals(key))
                .map(entry -> entry.getValue().root()).collect(Collectors.toSet());
        snapshots.values().removeIf(snapshot -> roots.contains(snapshot.root()));
    }

    public synchronized void invalidateAll() {
        invalidations++;
        snapshots.clear();
    }
}
