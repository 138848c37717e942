/*
 * Sends everything written to two given streams both to those streams and to one shared log file
 * in the user directory. Two TeeOutputStreams hold the original stream at index 0 and the log
 * stream at index 1. Both tees lock on this captor, so reopen can swap the log stream for both
 * without a write landing in between. getLog closes the log to read it, then reopen appends to the
 * same file again.
 */
package net.dorneto.inceptus.frontend.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.inceptus.util.LegendFileUtil;

/**
 * Captures any output written to STDOUT or STDERR to a log file, while busy
 * still tee-ing the output to the original STDOUT and STDERR.
 *
 * The log file is started over when it has grown to MAX_LOG_SIZE or more.
 */
public class OutputCaptor {
    private static final long MAX_LOG_SIZE = 1024 * 1024;

    protected File logFile;
    protected FileOutputStream logStream;
    public final TeeOutputStream out;
    public final TeeOutputStream err;

    public OutputCaptor(OutputStream out, OutputStream err)
    throws IOException {
        logFile = createLogFile();
        // Appends while the file is under MAX_LOG_SIZE; a 2 MiB log is opened with append false
        // and so truncated to empty.
        logStream = new FileOutputStream(logFile,
                                         logFile.length() < MAX_LOG_SIZE);
        this.out = new TeeOutputStream(this,
                                       out, logStream);
        this.err = new TeeOutputStream(this,
                                       err, logStream);
    }

    @SuppressWarnings("resource")
    private File createLogFile() {
        File log = new File(LegendFileUtil.getUserDirectory(),
                            "lennasinception.log");
        return log;
    }

    /**
     * Always appends, so the text getLog just read stays in the file, and it replaces index 1 in
     * both tees under the same lock they write with.
     */
    protected synchronized void reopen() throws FileNotFoundException {
        logStream = new FileOutputStream(logFile, true);
        out.setOut(1, logStream);
        err.setOut(1, logStream);
    }

    public synchronized String getLog() throws IOException {
        try {
            // Flushing first makes buffered output reach the file before it is read; reopen in
            // finally runs even if reading fails.
            flush();
            logStream.close();
            return FileUtil.readText(logFile);
        } finally {
            reopen();
        }
    }

    public synchronized void flush() throws IOException {
        out.flush();
        err.flush();
        logStream.flush();
    }

    public void close() throws IOException {
        flush();
        out.getOut(1).close();
        err.getOut(1).close();
    }

    public void dump(File text) throws IOException {
        FileUtil.writeText(text, getLog());
    }
}
