/*
 * Starts CrashHandler, lets a named thread die from an uncaught exception, and then reads the log
 * file in the launch config directory. The log must name the thread in quotes and give the
 * exception with its message.
 */
package net.dorneto.inceptus.frontend.util;

import static org.junit.Assert.assertTrue;

import libloader.ShippedGame;

import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import net.dorneto.gameutil.FileUtil;

public class CrashHandlerTest {
	/**
	 * Captured when the test instance is created, so restore can put back the streams and default
	 * handler that the test may have changed.
	 */
	private final PrintStream out = System.out, err = System.err;
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void anUncaughtErrorIsWrittenToTheLogFile() throws Exception {
		File dir = ShippedGame.ownLaunchConfig();

		CrashHandler.getInstance().start();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("broken on purpose");
			}
		}, "doomed");
		t.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so after join
		// the log has already been written.
		t.join();

		String log = FileUtil.readText(new File(dir, "lennasinception.log"));
		assertTrue(log, log.contains("\"doomed\""));
		assertTrue(log, log.contains("IllegalStateException: broken on purpose"));
	}
}
