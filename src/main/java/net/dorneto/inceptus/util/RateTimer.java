/*
 * Estimates a per-second rate from the gaps between tick calls, averaging up to the last 60 gaps
 * in milliseconds.
 */
package net.dorneto.inceptus.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RateTimer {

    public static final int NUM_SAMPLES = 60;

    private Long lastTick = null;
    private List<Long> samples = new ArrayList<Long>(NUM_SAMPLES + 2);
    private long currentAverage = 0;

    private long now() {
        return new Date().getTime();
    }

    public void tick() {
        long now = now();
        // The first tick only records the time; gaps start with the second tick.
        if (lastTick != null) {
            long diff = now - lastTick;
            samples.add(diff);
            // Drops the oldest gap so the window never exceeds NUM_SAMPLES.
            if (samples.size() > NUM_SAMPLES) {
                samples.remove(0);
            }
            updateAverage();
        }

        lastTick = now;
    }

    private void updateAverage() {
        currentAverage = 0;
        for (long sample : samples) {
            currentAverage += sample;
        }
        // Integer division, so gaps of 16 and 17 average to 16.
        currentAverage /= samples.size();
    }

    public double getRate() {
        if (currentAverage == 0) return 0;
        else return 1000/currentAverage;
    }

}
