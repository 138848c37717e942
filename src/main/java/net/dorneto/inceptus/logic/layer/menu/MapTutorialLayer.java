/*
 * Tutorial screen that any key press dismisses with a transition; presses made during the
 * transition are swallowed.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;

public class MapTutorialLayer extends FancyTitleMenuLayer {

	public MapTutorialLayer(GameEngine engine) {
		super(engine, "/menus/map-tutorial.json");
	}

	@Override
	public boolean onKeyDown(Key key) {
		if (isTransitioning())
			return true;
		transitionOut(null);
		return true;
	}

}
