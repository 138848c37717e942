/*
 * Menu for binding game keys to raw device inputs, with one row per key showing its bound input.
 * Choosing a row sets currentKey and starts listening. The device subclass calls enableListen on a
 * fresh press and record on its release; record stores the binding, stops listening and schedules
 * a menu rebuild for the next tick. Menu key presses are refused while a key is being captured.
 * Saving, resetting and the listening hooks are left to the subclass.
 */
package net.dorneto.inceptus.logic.layer.menu;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

abstract public class InputConfigureLayer extends FancyMenuLayer {

	protected IGameControls controls;
	protected EnumMap<Key, Integer> mapping;

	private Key currentKey;
	private boolean refreshNextTick = false;

	private boolean listen = false;

	public InputConfigureLayer(GameEngine engine) {
		super(engine, "/menus/input.json");
		controls = engine.getControls();
		mapping = new EnumMap<Key, Integer>(Key.class);
	}

	abstract protected String deviceTitle();
	abstract protected Key[] keys();

	abstract protected String inputButtonName(int value);

	protected JSON controls() {
		List<JSON> jctrls = new ArrayList<JSON>();
		for (Key k: keys()) {
			Integer value = mapping.get(k);
			String name;
			// The key being captured and any unbound key both show "?".
			if (k == currentKey || value == null)
				name = "?";
			else
				name = inputButtonName(value);
			jctrls.add(JSON.object(
				"id", JSONUtil.cEnum(Key.class).toJSON(k),
				"name", k.description,
				"value", name
				));
		}
		return JSON.array(jctrls);
	}

	@Override
	protected JSON rootParameters() {
		return JSON.object(
			"deviceTitle", deviceTitle(),
			"controls", controls()
			);
	}

	abstract protected void actionSave();
	abstract protected void actionReset();

	protected void actionBack() { engine.popLayer(this); }

	/**
	 * Accepts the strings save, reset and back, or an array whose first element is configure and
	 * whose second is the key's JSON id; anything else goes to the superclass.
	 */
	protected void handleAction(String actionId, JSON val) {
		if (val.isString()) {
			String aStr = val.asString();
			if ("save".equals(aStr)) {
				actionSave();
				actionBack();
				return;
			}
			if ("reset".equals(aStr)) {
				actionReset();
				refresh();
				return;
			}
			if ("back".equals(aStr)) {
				actionBack();
				return;
			}
		}
		if (val.isArray()) {
			if ("configure".equals(val.getString(0))) {
				actionConfigure(val.get(1));
				refresh();
				return;
			}
		}
		super.handleAction(actionId, val);
	}

	protected boolean isReadOnly() { return false; }

	abstract protected void startListening();
	abstract protected void stopListening();

	protected void actionConfigure(JSON arg) {
		if (isReadOnly()) {
			String err = config().optString("errorSfx");
			if (err != null)
				engine.getSoundService().playSound(err);
			return;
		}
		currentKey = JSONUtil.cEnum(Key.class).fromJSON(arg);
		// Clearing listen means the release of the press that chose this row is ignored, since
		// that key-down came before listening began.
		listen = false;
		startListening();
	}

	protected void record(int value) {
		// Input is stored only after enableListen has been called for the current capture.
		if (currentKey == null || !listen)
			return;
		mapping.put(currentKey, Integer.valueOf(value));
		stopListening();
		currentKey = null;
		refreshNextTick = true;
		listen = false;
	}

	/**
	 * Returns true only for the first call since listen was last cleared.
	 */
	protected boolean enableListen() {
		boolean prev = listen;
		listen = true;
		return !prev;
	}

	@Override
	public void tick() {
		super.tick();
		if (refreshNextTick) {
			refresh();
			refreshNextTick = false;
		}
	}

	@Override
	public boolean onKeyDown(Key key) {
		if (currentKey != null)
			return false;
		else
			return super.onKeyDown(key);
	}
}
