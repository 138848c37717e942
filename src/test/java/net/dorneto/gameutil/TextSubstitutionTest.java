/*
 * Checks that substitute replaces ${name} placeholders found in the adapted map and leaves unknown
 * ones, such as ${key.X}, as written.
 */
package net.dorneto.gameutil;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TextSubstitutionTest {

	@Test
	public void knownNamesReplacedUnknownLeftAsIs() {
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("player.name", "Ada");
		assertEquals("Hi Ada, press ${key.X}!",
				TextSubstitution.substitute(TextSubstitution.adapt(vars),
						"Hi ${player.name}, press ${key.X}!"));
	}
}
