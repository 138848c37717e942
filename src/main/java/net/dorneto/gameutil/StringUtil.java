package net.dorneto.gameutil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * String helpers: joining, word wrapping, line splitting, capitalising and base64 decoding.
 */
public class StringUtil {

	/** The parts separated by sep. Note the separator comes first. */
	public static String join(String sep, Collection<String> parts) {
		StringBuilder b = new StringBuilder();
		boolean first = true;
		for (String s : parts) {
			if (!first)
				b.append(sep);
			b.append(s);
			first = false;
		}
		return b.toString();
	}

	public static String join(String sep, String[] parts) {
		return join(sep, Arrays.asList(parts));
	}

	/** Word-wraps s to width characters; see wrapWords(String, int, UnaryFunction). */
	public static List<String> wrapWords(String s, int width) {
		return wrapWords(s, width, new UnaryFunction<Integer, String>() {
			@Override
			public Integer run(String line) {
				return line.length();
			}
		});
	}

	/**
	 * Word-wraps s so that measure(line) stays within width where possible. Each '\n' is a hard
	 * break (an empty line stays empty); words are split at single spaces, and a word wider than
	 * width gets a line of its own.
	 */
	public static List<String> wrapWords(String s, int width, UnaryFunction<Integer, String> measure) {
		List<String> lines = new ArrayList<String>();
		for (String para : s.split("\n")) {
			String line = null;
			for (String word : para.split(" ", -1)) {
				if (line == null) {
					line = word;
				} else if (measure.run(line + " " + word) <= width) {
					line = line + " " + word;
				} else {
					lines.add(line);
					line = word;
				}
			}
			lines.add(line);
		}
		return lines;
	}

	/** s split at every '\n'. */
	public static List<String> splitLines(String s) {
		return Arrays.asList(s.split("\n", -1));
	}

	/** Upper-cases the first letter of each space-separated word. */
	public static String capitalize(String s) {
		StringBuilder b = new StringBuilder(s);
		boolean wordStart = true;
		for (int i = 0; i < b.length(); i++) {
			char c = b.charAt(i);
			if (wordStart)
				b.setCharAt(i, Character.toUpperCase(c));
			wordStart = (c == ' ');
		}
		return b.toString();
	}

	/**
	 * Decodes base64. Both alphabets are read ('+' or '-' for 62, '/' or '_' for 63), and '=' or
	 * '.' count as padding, so file-name-safe encodings decode too. Other characters throw
	 * IllegalArgumentException.
	 */
	public static byte[] decodeBase64(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int bits = 0, nbits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int v;
			if (c >= 'A' && c <= 'Z')
				v = c - 'A';
			else if (c >= 'a' && c <= 'z')
				v = c - 'a' + 26;
			else if (c >= '0' && c <= '9')
				v = c - '0' + 52;
			else if (c == '+' || c == '-')
				v = 62;
			else if (c == '/' || c == '_')
				v = 63;
			else if (c == '=' || c == '.')
				break;
			else
				throw new IllegalArgumentException("Invalid base64 character '" + c + "'");
			bits = (bits << 6) | v;
			nbits += 6;
			if (nbits >= 8) {
				nbits -= 8;
				out.write((bits >> nbits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
