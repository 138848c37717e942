package net.dorneto.gameutil;

import java.util.Map;

/**
 * Replaces ${name} in a text with the value of the variable name. A name is everything up to the
 * next '}' (dots, digits and '+' included). Names the variables don't know, and a "${" without a
 * closing '}', are left as they are. Each call makes one pass: substituted values are not scanned
 * again.
 */
public class TextSubstitution {

	public static interface IVariables {
		/** The value of the variable, or null when name is not a variable. */
		String get(String name);
	}

	public static String substitute(IVariables vars, String text) {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = text.indexOf("${", pos);
			if (start == -1)
				break;
			int end = text.indexOf('}', start + 2);
			if (end == -1)
				break;
			String value = vars.get(text.substring(start + 2, end));
			out.append(text, pos, start);
			out.append(value != null ? value : text.substring(start, end + 1));
			pos = end + 1;
		}
		out.append(text, pos, text.length());
		return out.toString();
	}

	/** Variables looked up in map. */
	public static IVariables adapt(final Map<String, String> map) {
		return new IVariables() {
			@Override
			public String get(String name) {
				return map.get(name);
			}
		};
	}
}
