/*
 * A tutorial screen loaded from a menu JSON that consumes every key. The first key press starts
 * its exit transition, and keys are ignored while a transition runs.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;

public class MovementTutorialLayer
    extends FancyTitleMenuLayer
{
    public MovementTutorialLayer(GameEngine engine) {
        super(engine, "/menus/movement-tutorial.json");
    }

    @Override
    public boolean onKeyDown(Key key) {
        if (isTransitioning()) return true;
        transitionOut(null);
        return true;
    }
}
