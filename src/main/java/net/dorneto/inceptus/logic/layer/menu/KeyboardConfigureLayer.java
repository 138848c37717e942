/*
 * Keyboard form of the key-binding menu: it edits the keyboard translation from the controls,
 * names raw key codes through them, and captures a binding by registering itself as a raw key
 * listener until a key is released.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

public class KeyboardConfigureLayer extends InputConfigureLayer
implements IGameControls.RawKeyListener {

	/**
	 * The order of this array is the order of the rows in the menu.
	 */
	protected static final Key[] KEYS = {
		Key.UP, Key.LEFT, Key.DOWN, Key.RIGHT,
		Key.ACTION_SWORD, Key.ACTION_X,
		Key.ACTION_Y, Key.ACTION_B,
		Key.ACTION_SHIELD,
		Key.STRAFE, Key.MAP,
		Key.CONFIRM1, Key.CANCEL1, Key.PAUSE1,
		Key.MENU_UP, Key.MENU_LEFT, Key.MENU_DOWN, Key.MENU_RIGHT,
		Key.TAB_LEFT, Key.TAB_RIGHT,
		Key.CONFIRM2, Key.CANCEL2, Key.PAUSE2,
		Key.PAUSE3,
	};

	public KeyboardConfigureLayer(GameEngine engine) {
		super(engine);
		mapping = controls.getKeyboardTranslation();
	}

	@Override
	protected String deviceTitle() {
		return "Keyboard Configuration";
	}

	@Override
	protected Key[] keys() { return KEYS; }

	@Override
	protected String inputButtonName(int value) {
		return controls.getRawKeyName(value);
	}

	@Override
	protected void actionSave() {
		// Writes the edited map back to the controls and persists it; handleAction then pops the
		// layer.
		controls.setKeyboardTranslation(mapping);
		controls.saveKeyboardTranslation();
	}

	@Override
	protected void actionReset() {
		// Only the edit map is replaced; nothing is stored until save.
		mapping = controls.getDefaultKeyboardTranslation();
	}

	@Override
	protected void startListening() {
		controls.addRawKeyListener(this);
	}

	@Override
	protected void stopListening() {
		controls.removeRawKeyListener(this);
	}

	@Override
	public void onRawKeyUp(int code) {
		record(code);
	}

	@Override
	public void onRawKeyDown(int code) {
		// ignore initial key
		enableListen();
	}
}
