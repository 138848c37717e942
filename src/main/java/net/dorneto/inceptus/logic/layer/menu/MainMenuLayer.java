/*
 * Title-screen main menu: each action either moves the title scene to a named state and then
 * pushes the next menu, restarts the engine, or shuts the engine down after the transition.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Version;
import net.dorneto.json.JSON;

public class MainMenuLayer extends FancyTitleMenuLayer {

	public MainMenuLayer(GameEngine engine) {
		super(engine, "/menus/mainmenu.json");
	}

	@Override
	public void close() {
		// Leaving without a choice only moves the title scene to overworld; no layer is pushed.
		transitionOut("overworld", null);
	}

	@Override
	protected JSON rootParameters() {
		JSON havefile;
		// continue is a one-element array when a most recent save exists and empty otherwise;
		// hasMods uses the same form, based on the mod count.
		if (engine.getSaveSystem().optMostRecentFile() != null)
			havefile = JSON.array(1);
		else
			havefile = JSON.array();
		return JSON.object(
				"continue", havefile,
				"version", Version.getVersionNumber(),
				"mods", Integer.toString(Assets.getInstance().getModIds().size()),
				"hasMods",
				Assets.getInstance().getModIds().size() != 0
					? JSON.array(1) : JSON.array()
				);
	}

	@Override
	protected void handleAction(String actionId, JSON value) {
		String action = value.asString();
		if ("newgame".equals(action)) {
			actionNewGame();
			return;
		}
		if ("loadgame".equals(action)) {
			actionLoadGame();
			return;
		}
		if ("options".equals(action)) {
			actionOptions();
			return;
		}
		if ("artStyle".equals(action)) {
			actionArtStyle();
			return;
		}
		if ("quit".equals(action)) {
			actionQuit();
			return;
		}
		if ("about".equals(action)) {
			actionAbout();
			return;
		}
		super.handleAction(actionId, value);
	}

	public void actionAbout() {
		transitionOutTo("about", new AboutMenuLayer(engine));
	}

	public void actionNewGame() {
		transitionOutTo("newgame_mode", new ModeMenuLayer(engine));
	}

	public void actionLoadGame() {
		transitionOutTo("save_load", new LoadGameLayer(engine));
	}

	public void actionOptions() {
		transitionOutTo("options", new OptionsMenuLayer(engine));
	}

	public void actionArtStyle() {
		// Restarts at once, without the transition the other actions use.
		getEngine().restart();
	}

	public void actionQuit() {
		// Shutdown runs only after the transition and the title state change finish, and only
		// while isTitleMenu is true.
		transitionOut("quit", new Runnable() {
			public void run() {
				engine.shutdown();
			}
		});
	}
}
