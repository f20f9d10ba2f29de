/*
 * Turns byte-weighted export progress into a status line with a smoothed total ETA for a display
 * callback. The total fraction only moves forward; at most every three seconds of the injected
 * clock the rate is resampled and the ETA text recomputed, while every update still reaches the
 * display.
 */
package com.js.usongmanage.export;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;

/** User-visible TOTAL model; bars use bytes, ETA advances in elapsed-time steps. */
final class ExportTotalProgress {
    /**
     * Each item and the whole plan weigh at least 1 MiB so zero-byte items still advance the
     * total.
     */
    private static final double MIN_ITEM_WEIGHT=1024D*1024D;private static final long SAMPLE_INTERVAL=TimeUnit.SECONDS.toNanos(3);
    private final BiConsumer<String,Double> display;private final LongSupplier clock;private boolean started;private long lastSample;
    private double sampledFraction,fraction,rate;private String eta="";

    ExportTotalProgress(BiConsumer<String,Double> display){this(display,System::nanoTime);}
    ExportTotalProgress(BiConsumer<String,Double> display,LongSupplier clock){this.display=display;this.clock=clock;}

    static double weight(ExportPlanService.Plan plan){return Math.max(MIN_ITEM_WEIGHT,plan.items().stream()
            .mapToDouble(ExportTotalProgress::weight).sum());}

    static double weight(ExportPlanService.Item item){return Math.max(MIN_ITEM_WEIGHT,item.writeBytes());}

    void update(String status,double itemFraction,double totalFraction){
        if(totalFraction>=0){
            long now=clock.getAsLong();fraction=Math.max(fraction,Math.min(1,totalFraction));
            if(!started){started=true;lastSample=now;sampledFraction=fraction;}else if(now-lastSample>=SAMPLE_INTERVAL){
                double instant=(fraction-sampledFraction)*1e9/(now-lastSample);
                // Rate is fraction per second blended 3:1 with the previous rate; 0.20 to 0.35
                // over 3 s gives 0.05/s and 0.65/0.05 = 13 s, shown as 0:13, while under 1 s or a
                // day or more clears it.
                if(instant>0){rate=rate==0?instant:.75*rate+.25*instant;double remaining=(1-fraction)/rate;
                    eta=remaining<1||remaining>=24*3600?"":"\nTotal ETA "+format(remaining);}
                sampledFraction=fraction;lastSample=now;
            }
        }
        display.accept(status+(fraction<1?eta:""),itemFraction);
    }

    private static String format(double remaining){
        // From 30 s up, rounds to the nearest 5 s: 127.4 becomes 125, shown as 2:05.
        long seconds=remaining>=30?Math.round(remaining/5)*5:(long)Math.ceil(remaining);
        return seconds>=3600?String.format(Locale.ROOT,"%d:%02d:%02d",
                seconds/3600,seconds/60%60,seconds%60):String.format(Locale.ROOT,"%d:%02d",seconds/60,seconds%60);
    }

    @FunctionalInterface
    interface Reporter{void update(String status,double itemFraction,double totalFraction);}
}
