/*
 * Provides the common base for the overworld generation phases. Each phase shares a Random passed
 * at construction and a GenData object set through setData. run wraps the subclass's runImpl with
 * console timing. A RetryException thrown from any phase signals that generation should start
 * again. softAssert turns a failed condition into a printed stack trace and a RetryException whose
 * doLog is already false. logFailure and logStats have empty bodies.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.Date;
import java.util.Random;

import net.dorneto.inceptus.generator.PartGenerator;

public abstract strictfp class OverworldPhase implements
        PartGenerator.IGenerationMethod
{
    private static final boolean WRITE_LOG_FILE = false;
    private static final String FAILURE_LOG_FILENAME = "genfail.txt";
    private static final String STATS_LOG_FILENAME = "genstats.txt";
    
    protected Random r;
    protected GenData data;
    
    public static strictfp class RetryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * softAssert sets this to false after it has printed and passed the failure to logFailure
         * itself.
         */
        public boolean doLog = true;
        
        public RetryException() {
            super();
        }
        
        public RetryException(Exception e) {
            super(e);
        }
        
        public RetryException(String message) {
            super(message);
        }
    }
    
    public OverworldPhase(Random random) {
        this.r = random;
    }

    public void setData(GenData data) {
        this.data = data;
    }
    
    public GenData getData() {
        return data;
    }
    
    /**
     * Any RetryException from runImpl propagates unchanged, so the time is printed only when the
     * phase finishes.
     */
    public final void run() throws RetryException {
        System.out.println("Running phase "+getClass().getSimpleName());
        Date t = new Date();
        runImpl();
        Date t2 = new Date();
        System.out.println("Took "+(t2.getTime() - t.getTime())/1000.0+" seconds");
    }
    
    protected abstract void runImpl() throws RetryException;
    public abstract void render(Graphics2D g);
    
    static private class SoftAssertionFailure extends Exception {
        private static final long serialVersionUID = 1L;
    }
    public static void softAssert(boolean cond) {
        try {
            if (!cond) {
                throw new SoftAssertionFailure();
            }
        }
        catch (SoftAssertionFailure e) {
            // Copies the trace without its first frame, so the printed trace starts at
            // softAssert's caller.
            StackTraceElement[] st = new StackTraceElement[e.getStackTrace().length-1];
            for (int i = 0; i < st.length; ++i) {
                st[i] = e.getStackTrace()[i+1];
            }
            e.setStackTrace(st);
            e.printStackTrace();
            logFailure(e);
            RetryException re = new RetryException();
            re.doLog = false;
            throw re;
        }
    }
    
    public static void logFailure(Exception e) {
    }
    
    public static void logStats(String s) {
        logStats(STATS_LOG_FILENAME, s);
    }
    
    public static void logStats(String filename, String s) {
    }
}
