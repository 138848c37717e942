/*
 * Times named phases using wall-clock milliseconds. Prints each phase's duration to standard
 * output when it completes or when the next phase is entered.
 */
package net.dorneto.inceptus.util;

import java.util.Date;

public class PhaseTimer {

    private String currentPhase = null;
    private long currentStart = 0;

    public void enter(String phase) {
        // Closes any open phase first, so consecutive enter calls time back-to-back phases.
        complete();

        this.currentPhase = phase;
        this.currentStart = now();
    }

    private long now() {
        return new Date().getTime();
    }

    public void complete() {
        // With no open phase nothing is printed, so a second complete call does nothing.
        if (currentPhase == null) return;

        long diff = now() - currentStart;
        double seconds = (double) diff / 1000.0;
        System.out.println("Phase " + currentPhase + " took " + seconds + " seconds");

        currentPhase = null;
    }

}
