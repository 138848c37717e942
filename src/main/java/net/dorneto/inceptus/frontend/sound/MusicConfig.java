/*
 * Reads one music track's settings from JSON: id, name, an optional music path and loop point,
 * loop, pause, stream flags and a map of transitions keyed by target track. A track with no music
 * path is marked silent, and getTransition falls back to FADE for targets the map does not list.
 */
package net.dorneto.inceptus.frontend.sound;

import java.util.Map;

import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class MusicConfig {
	public enum Transition {
		CUT,
		FADE,
		WAIT
	}

	private String id;
	private String name;
	private String musicPath;
	private Double loopPoint;
	private boolean loop;
	private boolean pausesOtherTrack;
	private boolean silent;
	private boolean stream;
	private Map<String,Transition> transitions;

	public MusicConfig(JSON json) {
		id = json.getString("id");
		name = json.getString("name");
		musicPath = json.optString("music");
		loopPoint = json.optDouble("loopPoint");
		// Looping defaults to true; pausesOtherTrack and stream default to false when their keys
		// are absent.
		loop = json.getBoolean("loop", true);
		pausesOtherTrack = json.getBoolean("pausesOtherTrack", false);
		silent = (musicPath == null);
		transitions = json.getMap(JSONUtil.cEnum(Transition.class), "transitions");
		stream = json.getBoolean("stream", false);
	}

	public String id() { return id; }

	public String getName() {
		return name;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public Double getLoopPoint() {
		return loopPoint;
	}

	public boolean isLoop() {
		return loop;
	}
	
	public boolean isPauseOtherTrack() {
		return pausesOtherTrack;
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isStreamed() {
		return stream;
	}

	public Map<String,Transition> getTransitions() {
		return transitions;
	}
	
	/**
	 * Picks how to leave this track for the track with the given id; for example, an empty
	 * transitions map gives FADE for every id.
	 */
	public Transition getTransition(String id) {
		if (transitions.containsKey(id)) {
			return transitions.get(id);
		} else {
			return Transition.FADE;
		}
	}

}
