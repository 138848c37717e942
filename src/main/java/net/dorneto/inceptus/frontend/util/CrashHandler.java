package net.dorneto.inceptus.frontend.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Sends all output to the log file in the user directory (see OutputCaptor) and writes uncaught
 * errors there: those that end a thread, and those thrown by code run through wrap().
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance;

	protected boolean started;
	protected OutputCaptor captor;
	/** The last reported stack trace; an error repeated every frame is logged once. */
	protected String lastTrace;

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/**
	 * Puts the log captor behind System.out and System.err and becomes the default handler for
	 * uncaught errors. Later calls do nothing. If the log can't be opened, output stays on the
	 * console only.
	 */
	public synchronized void start() {
		if (started)
			return;
		started = true;
		try {
			captor = new OutputCaptor(System.out, System.err);
			System.setOut(new PrintStream(captor.out, true));
			System.setErr(new PrintStream(captor.err, true));
		} catch (IOException e) {
			e.printStackTrace();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Runs r; an error it throws is reported and the caller carries on.
	 */
	public void wrap(Runnable r) {
		try {
			r.run();
		} catch (Throwable e) {
			uncaughtException(Thread.currentThread(), e);
		}
	}

	@Override
	public synchronized void uncaughtException(Thread thread, Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		if (trace.toString().equals(lastTrace))
			return;
		lastTrace = trace.toString();
		System.err.println("Uncaught error in thread \"" + thread.getName() + "\" at " + new Date());
		System.err.print(lastTrace);
		System.err.flush();
	}
}
