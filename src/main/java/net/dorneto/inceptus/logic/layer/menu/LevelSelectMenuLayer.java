/*
 * Menu that teleports the player to a chosen destination by starting the teleport script in the
 * current scene, then closes.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.json.JSON;

public class LevelSelectMenuLayer extends FancyMenuLayer {

	/**
	 * Read by the menu config through the enableCancel predicate.
	 */
	private boolean enableCancel;

	public LevelSelectMenuLayer(GameEngine engine, boolean enableCancel) {
		super(engine, "/menus/levelselect.json");
		this.enableCancel = enableCancel;
	}

	public Scene getScene() {
		if (engine.getWorld() == null)
			return null;
		return engine.getWorld().getScene(getPlayerData().getCurrentScene());
	}

	@Override
	protected void handleAction(String actionId, JSON value) {
		// Any value other than cancel is passed as the script's argument, and the layer closes in
		// both cases.
		if (!"cancel".equals(value.asString())) {
			ScriptHook hook = new ScriptHook(
				getScene(),
				"scripts.ForceTeleportScript", value.asString());
			hook.startScript(engine.getWorld(), getScene(), getScene().getPlayerMob());
		}
		close();
	}

	@Override
	protected boolean checkPredicate(String predicate) {
		if ("enableCancel".equals(predicate))
			return enableCancel;
		return super.checkPredicate(predicate);
	}

}
