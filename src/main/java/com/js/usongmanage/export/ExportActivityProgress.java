package com.js.usongmanage.export;

import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/** Prefixes progress with a fixed heading and throttles repeated updates of the same activity. */
final class ExportActivityProgress {
    /**
     * Repeated updates of one activity are forwarded at most once per 200 ms.
     */
    private static final long UPDATE_INTERVAL = TimeUnit.MILLISECONDS.toNanos(200);

    private final String heading;
    private final BiConsumer<String, Double> report;
    private final LongSupplier clock;
    private String activity;
    private long lastUpdate;

    ExportActivityProgress(String heading, BiConsumer<String, Double> report) {
        this(heading, report, System::nanoTime);
    }

    ExportActivityProgress(String heading, BiConsumer<String, Double> report, LongSupplier clock) {
        this.heading = heading;
        this.report = report;
        this.clock = clock;
    }

    /**
     * Only songFraction is forwarded; fraction just decides throttling. The first call always
     * reports because activity starts as null, so name must be non-null.
     */
    void update(String name, double fraction, double songFraction) {
        long now = clock.getAsLong();
        boolean newActivity = !name.equals(activity);
        activity = name;
        // Report every activity change and completion, but throttle repeated
        // updates of the same activity.
        if (newActivity || !(fraction < 1) || now - lastUpdate >= UPDATE_INTERVAL) {
            lastUpdate = now;
            report.accept(heading + "\n" + name, songFraction);
        }
    }
}
