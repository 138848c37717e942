/*
 * Writes a file with two Twine story blocks, loads only the one named "Tale", and walks it from
 * its start node through a link and a text-input passage. Checks decoded entities, three link
 * forms, and substitution of the typed variable.
 */
package net.dorneto.inceptus.twine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TwineEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void walksTheNamedStoryThroughLinksAndTypedInput() throws Exception {
		File f = tmp.newFile("stories.html");
		// The unwanted story comes first, so the loader must pick by name, and the start is pid 2,
		// not the first passage.
		Files.write(f.toPath(), (
				"<tw-storydata name=\"Other\" startnode=\"1\">"
				+ "<tw-passagedata pid=\"1\" name=\"Start\" tags=\"\">Wrong story</tw-passagedata>"
				+ "</tw-storydata>"
				+ "<tw-storydata name=\"Tale\" startnode=\"2\">"
				+ "<tw-passagedata pid=\"1\" name=\"Ask\" tags=\"input\">Name?\n[[default-&gt;End]]</tw-passagedata>"
				+ "<tw-passagedata pid=\"2\" name=\"Start\" tags=\"\">Fish &amp; chips.\n\n"
				+ "[[Ask]] [[Leave|End]] [[End&lt;-Run]]</tw-passagedata>"
				+ "<tw-passagedata pid=\"3\" name=\"End\" tags=\"\">Bye $input.</tw-passagedata>"
				+ "</tw-storydata>").getBytes(StandardCharsets.UTF_8));

		TwineEngine twine = new TwineEngine(TwineLoader.load(f.toURI().toURL(), "Tale"));
		// Links are removed from the text, leaving the two spaces that separated them, and "&amp;"
		// decodes to "&".
		assertEquals("Fish & chips.\n\n  ", twine.getCurrentText());
		// Label and target pairs for the plain, pipe and reverse-arrow link forms, in text order.
		assertEquals(Arrays.asList(
				new SimpleImmutableEntry<String, String>("Ask", "Ask"),
				new SimpleImmutableEntry<String, String>("Leave", "End"),
				new SimpleImmutableEntry<String, String>("Run", "End")),
				twine.getCurrentOptions());
		assertFalse(twine.isTextInput());

		twine.chooseOption("Ask");
		assertTrue(twine.isTextInput());
		twine.getVariables().put("$input", "Ada");
		// The input passage's only link, "default" to End, continues once the typed value is
		// stored under "$input".
		twine.chooseOption(twine.getCurrentOptions().get(0).getValue());
		assertEquals("Bye Ada.", twine.getCurrentText());
		assertTrue(twine.getCurrentOptions().isEmpty());
	}
}
