/*
 * Thread that reports time-based progress to a listener. It advances about thirty times a second,
 * so it reaches 1 after roughly duration seconds, unless it is interrupted or ended early.
 */
package net.dorneto.inceptus.util;

import java.util.Random;

public class SmoothProgressGenerator extends Thread {

    private IProgressListener listener;
    private double duration;

    private volatile double progress = 0;
    private Random rand = new Random();

    public SmoothProgressGenerator(IProgressListener listener, double duration) {
        super("Smooth progress generator");
        this.listener = listener;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (listener == null) return;
        while (!Thread.interrupted() && progress < 1) {
            synchronized (this) {
                // Each step adds 1/(duration*30); with duration 2 that is 1/60, so sixty sleeps of
                // 33 ms reach 1.
                progress += 1/(duration * 30);
            }
            // Reports on about half the steps at random, capped at 1.
            if (rand.nextBoolean()) {
                double v = Math.min(1, progress);
                listener.progress(v);
            }

            try {
                Thread.sleep(1000/30);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /*
     * Makes the run loop stop at its next check.
     */
    public synchronized void endProgress() {
        // Setting the value to 1 ends the loop at its next check; this value is not passed to the
        // listener here.
        progress = 1;
    }
}
