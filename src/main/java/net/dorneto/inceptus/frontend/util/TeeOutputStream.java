/*
 * Copies every write, in array order, to each of several output streams, guarding all access with
 * a lock object supplied by the owner. Sharing that lock lets the owner swap a stream with setOut,
 * or read one with getOut, without racing a write.
 */
package net.dorneto.inceptus.frontend.util;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {
    protected Object lock;
    protected OutputStream[] outs;
    /**
     * Set by any write call, even one of zero length, and never cleared here.
     */
    protected boolean any;

    public TeeOutputStream(Object lock, OutputStream... outs)
    throws IOException {
        this.lock = lock;
        this.outs = outs;
        this.any = false;
    }

    public boolean any() {
        return any;
    }

    public void setOut(int idx, OutputStream out) {
        synchronized (lock) {
            outs[idx] = out;
        }
    }

    public OutputStream getOut(int idx) {
        synchronized (lock) {
            return outs[idx];
        }
    }

    @Override
    public void write(int b) throws IOException {
        synchronized (lock) {
            any = true;
            // If one stream throws, the streams after it in the array miss this byte and the
            // exception reaches the caller.
            for (OutputStream out : outs) {
                out.write(b);
            }
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        synchronized (lock) {
            any = true;
            for (OutputStream out : outs) {
                out.write(b);
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        synchronized (lock) {
            any = true;
            for (OutputStream out : outs) {
                out.write(b, off, len);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        synchronized (lock) {
            for (OutputStream out : outs) {
                out.flush();
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            for (OutputStream out : outs) {
                out.close();
            }
        }
    }
}
