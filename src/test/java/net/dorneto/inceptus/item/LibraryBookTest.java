/*
 * Serves a text file from a temporary folder over a local HTTP server on a free port, builds a
 * book whose content URL points at it, and polls until the book's content leaves its constructor
 * value and matches the served text.
 */
package net.dorneto.inceptus.item;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;

import localsite.LocalSite;
import net.dorneto.gameutil.FileUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryBookTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void contentIsFetchedFromContentURL() throws Exception {
		File storage = tmp.newFolder();
		new File(storage, "books").mkdirs();
		String text = "Chapter 1\nThe café by the river.";
		FileUtil.writeText(new File(storage, "books/river.txt"), text);
		// Port 0 lets the server take any free port, which is read back through getAddress to
		// build the URL.
		HttpServer site = LocalSite.start(0, storage);
		try {
			LibraryBook book = new LibraryBook(0, "River", null, "???", "http://"
					+ InetAddress.getLoopbackAddress().getHostAddress() + ":"
					+ site.getAddress().getPort() + "/books/river.txt");
			// Polls at most 200 times 50 ms, about ten seconds, while the content still equals the
			// value given to the constructor.
			for (int i = 0; i < 200 && book.getContent().equals("???"); i++)
				Thread.sleep(50);
			assertEquals(text, book.getContent());
		} finally {
			// Runs even when an assertion fails, so the server does not outlive the test.
			site.stop(0);
		}
	}
}
