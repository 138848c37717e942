/*
 * An abstract name-entry menu loaded from a JSON menu file that prefills its text from the
 * config's initialText. Closing transitions to a new main menu under "title", and subclasses
 * handle the entered name in done.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;

public abstract class PlayerNameEntryMenuLayer extends TextEntryMenuLayer {

    public PlayerNameEntryMenuLayer(GameEngine engine) {
        super(engine, "/menus/playernameentry.json");
        text = initialText();
    }

    @Override
    public void close() {
        transitionOutTo("title", new MainMenuLayer(engine));
    }

    protected String initialText() {
        return config().getString("initialText");
    }

    @Override
    protected abstract void done(String name);

}
