/*
 * Text entry menu whose starting text comes from the initialText entry of its JSON config, with
 * the finished text handed to done.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;

abstract public class InputEntryMenuLayer extends TextEntryMenuLayer {

	public InputEntryMenuLayer(GameEngine engine) {
		super(engine, "/menus/inputentry.json");
		text = config().getString("initialText");
	}

	@Override
	abstract protected void done(String s);
}
