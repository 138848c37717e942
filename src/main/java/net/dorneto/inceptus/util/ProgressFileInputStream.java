/*
 * Wraps a FileInputStream so that every read or skip first reports count divided by the file
 * length to an optional IProgressListener, then delegates.
 */
package net.dorneto.inceptus.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressFileInputStream extends FileInputStream {

    private IProgressListener listener;
    private long total, count;

    public ProgressFileInputStream(File file, IProgressListener listener) throws FileNotFoundException {
        super(file);
        this.listener = listener;
        // The length is taken once at construction, so later growth of the file is not reflected.
        this.total = file.length();
    }

    @Override
    public int read() throws IOException {
        count++;
        fireProgress();
        return super.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // The requested length is counted, not the bytes read, so a 4096-byte buffer adds 4096
        // even when fewer bytes remain, and the ratio can pass 1 near the end of the file.
        count += b.length;
        fireProgress();
        return super.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        count += len;
        fireProgress();
        return super.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        count += n;
        fireProgress();
        return super.skip(n);
    }

    private void fireProgress() {
        if (listener == null) return;
        // For a zero-length file total is 0, and the double division yields Infinity or NaN.
        listener.progress((double)count/total);
    }

}
