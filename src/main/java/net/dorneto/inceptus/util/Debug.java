/*
 * Debugging helpers: pause blocks the calling thread until a key is released, and printStackTrace
 * prints the current thread's stack to standard output.
 */
package net.dorneto.inceptus.util;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

public class Debug {
    private Debug() {}
    public static void pause() {
        // The one-slot array lets the anonymous listener set the flag that the polling loop reads.
        final boolean[] pause = new boolean[1];
        pause[0] = false;
        AWTEventListener listener = new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent e) {
                // The cast relies on the listener being registered with the keyboard mask below;
                // releasing F3 is ignored, and releasing any other key ends the pause.
                KeyEvent ke = (KeyEvent)e;
                if (ke.getID() != KeyEvent.KEY_RELEASED) return;
                if (ke.getKeyCode() == KeyEvent.VK_F3) return;
                pause[0] = true;
            }
        };
        System.out.println("Pausing thread...");
        try {
            final long KEYBOARD_EVENT_MASK = 0x8;
            Toolkit.getDefaultToolkit().addAWTEventListener(listener,
                    KEYBOARD_EVENT_MASK);
            // Polls every 16 ms; an interrupt ends the wait early, and finally unregisters the
            // listener either way.
            while (!pause[0]) {
                Thread.sleep(16);
            }
        }
        catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        finally {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
    }
    
    public static void printStackTrace() {
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            System.out.println(e);
        }
    }
}
