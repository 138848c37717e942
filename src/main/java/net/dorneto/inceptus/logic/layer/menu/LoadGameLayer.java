/*
 * Lists saved games, lets the player start one or erase one after a yes/no prompt, and returns to
 * the main menu on back. Each list entry is the save's metadata as JSON plus its fileId, and the
 * start and erase actions receive that fileId back.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.LaunchConfig;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.save.ISaveSystem;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

public class LoadGameLayer extends FancyTitleMenuLayer {

	public LoadGameLayer(GameEngine engine) {
		super(engine, "/menus/loadgame.json");
	}

	private List<JSON> files() {
		ISaveSystem saves = engine.getSaveSystem();
		List<JSON> out = new ArrayList<JSON>();
		for (String saveFile: saves.getFiles()) {
			SaveMeta sm = saves.getMeta(saveFile);
			// Saves whose metadata lacks a player or world name are left out of the list.
			if (sm.playerName == null || sm.worldName == null)
				continue;
			out.add(
				sm.toJSON().put("fileId", new JSON(saveFile))
			);
		}
		return out;
	}

	@Override
	protected JSON rootParameters() {
		List<JSON> files = files();
		// nofiles is a one-element array when the list is empty and an empty array otherwise, the
		// same flag form MainMenuLayer uses for continue.
		return JSON.object(
			"files", JSON.array(files),
			"nofiles", files.size() == 0 ? JSON.array(1) : JSON.array()
			);
	}

	@Override
	protected void handleAction(String actionId, JSON jarg) {
		if (jarg.isArray()) {
			String action = jarg.getString(0);
			JSON arg = jarg.get(1);
			if (action.equals("start")) {
				actionStart(arg.asString());
				return;
			}
			if (action.equals("erase")) {
				actionErase(arg.asString());
				return;
			}
		}
		if (jarg.isString()) {
			String arg = jarg.asString();
			if (arg.equals("back")) {
				close();
				return;
			}
		}
		super.handleAction(actionId, jarg);
	}

	public void actionStart(String fileId) {
		SaveMeta smd = engine.getSaveSystem().getMeta(fileId);
		GameConfig config = new GameConfig();
		// The config starts from the launch arguments, then takes the save's pun and damage
		// settings, and is set on the engine before the world layer is built from the save file.
		config.parse(LaunchConfig.arguments);
		config.setExtraPuns(smd.extraPuns);
		config.setExtraDamage(smd.extraDamage);
		engine.setConfig(config);
		engine.pushLayer(new LocalWorldLayer(
			engine,
			engine.getSaveSystem().getFile(fileId),
			smd.permadeath
		));
	}

	public void actionErase(final String fileId) {
		YesNoMenuLayer yoln = new YesNoMenuLayer(engine, "Erase this file?",
				new YesNoMenuLayer.IResultListener() {

			@Override
			public void setResult(boolean s) {
				if (s) {
					engine.getSaveSystem().delete(fileId);
					// The selection moves up one, floored at 0, because the list loses an entry:
					// index 3 becomes 2, and index 0 stays 0.
					setSelectionIndex(Math.max(0, getSelectionIndex()-1));
					refresh();
				}
			}

		});
		yoln.setColors(Pindxed.lighten(new Pindxed()));
		engine.pushLayer(yoln);
	}

}
