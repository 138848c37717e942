/*
 * Turns progress reports that restart from zero in each phase into one rising fraction for a
 * progress display.
 */
package net.dorneto.inceptus.util;

import net.dorneto.inceptus.logic.layer.ProgressLayer;

public class FakeProgress implements IProgressListener, ProgressLayer.IProgressProvider {
    private static final double MAX_VALUE = 1.0;
    private static final double INIT_RANGE = 0.9;
    
    protected double currentMin = 0;
    protected double currentMax = INIT_RANGE;
    protected double realProgress = 0;
    
    protected double currentRange() { return currentMax - currentMin; }
    
    public synchronized void progress(double p) {
        if (p < realProgress) {
            // A lower value starts a new phase: the band restarts at the shown progress and is 0.9
            // of the space above the old top. From 0 to 0.9 at 0.5 (shown 0.45), reporting 0.2
            // gives a band of 0.45 to 0.54 and shows 0.468; a value of 1 or more pins it at 1.
            double newRange = (MAX_VALUE-currentMax)*INIT_RANGE;
            currentMin = getProgress();
            currentMax = currentMin + newRange;
        } else if (p >= MAX_VALUE) {
            realProgress = MAX_VALUE;
            currentMin = MAX_VALUE;
            currentMax = MAX_VALUE;
        }

        realProgress = p;
    }
    
    public synchronized double getProgress() {
        return currentMin + currentRange()*realProgress;
    }

    @Override
    public boolean isComplete() {
        return getProgress() >= 1;
    }
}
