package net.dorneto.inceptus.twine;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Twine story as read by TwineLoader: its passages by name and the passage it starts at.
 */
public class TwineStory {

	public static class Passage {
		private final String name;
		private final String text;
		private final Set<String> tags;

		public Passage(String name, String text, String tags) {
			this.name = name;
			this.text = text;
			// Twine keeps tags as one space-separated attribute.
			this.tags = new HashSet<String>(Arrays.asList(tags.trim().split("\\s+")));
		}

		public String getName() {
			return name;
		}

		public String getText() {
			return text;
		}

		public boolean hasTag(String tag) {
			return tags.contains(tag);
		}
	}

	private final String name;
	private final String startPassage;
	private final Map<String, Passage> passages;

	public TwineStory(String name, String startPassage, Map<String, Passage> passages) {
		this.name = name;
		this.startPassage = startPassage;
		this.passages = Collections.unmodifiableMap(passages);
	}

	public String getName() {
		return name;
	}

	public String getStartPassage() {
		return startPassage;
	}

	/**
	 * Throws IllegalArgumentException for a name the story has no passage for (a broken link).
	 */
	public Passage getPassage(String name) {
		Passage p = passages.get(name);
		if (p == null)
			throw new IllegalArgumentException("No passage \"" + name + "\" in story " + this.name);
		return p;
	}
}
