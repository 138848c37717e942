/*
 * Menu layer that, on leaving, first plays its own transition and then sets the title screen's
 * world state before running a follow-up, such as pushing the next menu.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.IGameLayer;

public class FancyTitleMenuLayer extends FancyMenuLayer {

	boolean titleMenu = true;

	public FancyTitleMenuLayer(GameEngine engine, String menuJSONPath) {
		super(engine, menuJSONPath);
	}

	public boolean isTitleMenu() {
		return titleMenu;
	}

	public void setTitleMenu(boolean titleMenu) {
		this.titleMenu = titleMenu;
	}

	@Override
	public void close() {
		transitionOutTo("title", new MainMenuLayer(engine));
	}

	/**
	 * When isTitleMenu is false, the title state is left alone and after is never run, so
	 * transitionOutTo then pushes no layer.
	 */
	public void transitionOut(final String titleWorldState, final Runnable after) {
		super.transitionOut(new Runnable() {
			@Override
			public void run() {
				if (FancyTitleMenuLayer.this.isTitleMenu())
					engine.getTitleLayer().setState(titleWorldState, after);
			}
		});
	}

	public void transitionOutTo(final String state, final IGameLayer layer) {
		transitionOut(state, new Runnable() {
			@Override
			public void run() {
				engine.pushLayer(layer);
			}
		});
	}

}
