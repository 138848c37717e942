/*
 * A text-entry menu for a challenge seed, prefilled with a random int, which accepts only input
 * that passes the parent's check and parses as a long and leaves what happens next to subclasses.
 */
package net.dorneto.inceptus.logic.layer.menu;

import java.util.Random;

import net.dorneto.inceptus.GameEngine;

public abstract class ChallengeSeedEntryMenuLayer extends TextEntryMenuLayer {

    public ChallengeSeedEntryMenuLayer(GameEngine engine) {
        super(engine, "/menus/challengeseedentry.json");
        // nextInt may be negative, such as -123, which still parses as a long.
        text = Long.toString(new Random().nextInt());
    }

    @Override
    public void close() {
        engine.popLayer(this);
    }

    private boolean validateTextInput(String s) {
        try {
            Long.parseLong(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean validate(String s) {
        if (!super.validate(s) || !validateTextInput(s))
            return false;
        return true;
    }

    @Override
    protected abstract void done(String s);
}
