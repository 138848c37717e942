package net.dorneto.inceptus.twine;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Walks a TwineStory passage by passage. Links in a passage ([[label]], [[label|target]],
 * [[label->target]], [[target<-label]]) become its options and are left out of its text. A
 * passage tagged "input" asks for typed text. $variables in the text show their values.
 */
public class TwineEngine {

	private static final Pattern LINK = Pattern.compile("\\[\\[(.*?)\\]\\]");
	private static final Pattern VARIABLE = Pattern.compile("\\$\\w+");

	private final TwineStory story;
	private final Map<String, Object> variables = new HashMap<String, Object>();
	private TwineStory.Passage current;

	public TwineEngine(TwineStory story) {
		this.story = story;
		this.current = story.getPassage(story.getStartPassage());
	}

	/**
	 * Variables that have no value are left as written.
	 */
	public String getCurrentText() {
		String text = LINK.matcher(current.getText()).replaceAll("");
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = variables.get(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(
					value != null ? value.toString() : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Key is the label shown, value the passage it leads to, in the order they appear. Empty when
	 * the passage ends the story.
	 */
	public List<Map.Entry<String, String>> getCurrentOptions() {
		List<Map.Entry<String, String>> options = new ArrayList<Map.Entry<String, String>>();
		Matcher m = LINK.matcher(current.getText());
		while (m.find()) {
			String link = m.group(1);
			String label = link, target = link;
			int i;
			if ((i = link.indexOf('|')) >= 0) {
				label = link.substring(0, i);
				target = link.substring(i + 1);
			} else if ((i = link.indexOf("->")) >= 0) {
				label = link.substring(0, i);
				target = link.substring(i + 2);
			} else if ((i = link.lastIndexOf("<-")) >= 0) {
				target = link.substring(0, i);
				label = link.substring(i + 2);
			}
			options.add(new AbstractMap.SimpleImmutableEntry<String, String>(
					label.trim(), target.trim()));
		}
		return options;
	}

	public boolean isTextInput() {
		return current.hasTag("input");
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	/**
	 * Throws IllegalArgumentException when the story has no passage of that name.
	 */
	public void chooseOption(String target) {
		current = story.getPassage(target);
	}
}
