/*
 * Any key press starts a single transition out of the tutorial menu; further keys are swallowed
 * until it ends.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;

public class ActionTutorialLayer extends FancyTitleMenuLayer {

    public ActionTutorialLayer(GameEngine engine) {
        super(engine, "/menus/action-tutorial.json");
    }

    @Override
    public boolean onKeyDown(Key key) {
        if (isTransitioning()) return true;
        transitionOut(null);
        return true;
    }


}
