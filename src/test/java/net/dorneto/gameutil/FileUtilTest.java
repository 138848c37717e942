/*
 * Checks FileUtil.copy's argument order, destination first and source second: afterwards dest
 * holds the source text and src is unchanged.
 */
package net.dorneto.gameutil;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyTakesDestinationFirst() throws Exception {
		File src = tmp.newFile("src.txt");
		File dest = new File(tmp.getRoot(), "dest.txt");
		FileUtil.writeText(src, "saved");
		FileUtil.copy(dest, src);
		assertEquals("saved", FileUtil.readText(dest));
		assertEquals("saved", FileUtil.readText(src));
	}
}
