/*
 * Abstract name-entry screen for a world, prefilled with a random place name from one of two
 * Markov generators chosen by coin flip. Validation adds ASCII-only, not-blank and not-reserved
 * checks on top of the base non-empty check, and subclasses decide what done does. Closing moves
 * to the main menu by transition instead of popping the layer.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.assets.AssetException;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Markov;
import net.dorneto.inceptus.util.ReservedWorlds;

public abstract class WorldNameEntryMenuLayer extends TextEntryMenuLayer {

    private Markov englishMarkov;
    private Markov latinMarkov;

    public WorldNameEntryMenuLayer(GameEngine engine) {
        this(engine,"/menus/worldnameentry.json");
    }

    public WorldNameEntryMenuLayer(GameEngine engine, String configFile) {
        super(engine,configFile);
        // Runs after super because the generator's maximum length comes from lengthLimit, which
        // reads the config.
        text = getMarkov().generate();
    }

    @Override
    public void close() {
        transitionOutTo("title",new MainMenuLayer(engine));
    }

    protected Markov getLatinMarkov() {
        // Built on first use with names of 5 to lengthLimit characters, capitalized. Any load
        // failure is rethrown as an AssetException.
        if (latinMarkov == null) {
            latinMarkov = new Markov("/data/markov/latin-places.xml");
            latinMarkov.setMinLength(5);
            latinMarkov.setMaxLength(lengthLimit());
            latinMarkov.setCapitalize(true);
            try {
                latinMarkov.load();
            } catch (Exception e) {
                throw new AssetException(e);
            }
        }
        return latinMarkov;
    }

    protected Markov getEnglishMarkov() {
        if (englishMarkov == null) {
            englishMarkov = new Markov("/data/markov/english-places.xml");
            englishMarkov.setMinLength(5);
            englishMarkov.setMaxLength(lengthLimit());
            englishMarkov.setCapitalize(true);
            try {
                englishMarkov.load();
            } catch (Exception e) {
                throw new AssetException(e);
            }
        }
        return englishMarkov;
    }

    public Markov getMarkov() {
        // Math.random is below 0.5 about half the time, so each generator is picked with roughly
        // equal odds.
        if (Math.random() < 0.5) {
            return getLatinMarkov();
        } else {
            return getEnglishMarkov();
        }
    }

    private boolean validateTextInput(String s) {
        // Rejects any character above 127. A name made only of whitespace is also rejected, even
        // though the base check already accepts any non-empty string.
        for (char c: s.toCharArray()) {
            if (c>127 || c<0)
                return false;
        }
        if (s.trim().equals(""))
            return false;
        return true;
    }

    protected String normalizeWorldName(String s) {
        // Lowercasing and trimming make " Foo " compare as "foo" in the reserved-name check.
        return s.toLowerCase().trim();
    }

    private boolean validateWorldName(String s) {
        if (ReservedWorlds.isReserved(normalizeWorldName(s)))
            return false;
        return true;
    }

    @Override
    protected boolean validate(String text) {
        // Checks run in order: non-empty, ASCII and not blank, then not reserved. The first one
        // that fails rejects the name.
        if (!super.validate(text))
            return false;
        if (!validateTextInput(text))
            return false;
        if (!validateWorldName(text))
            return false;
        return true;
    }

    @Override
    protected abstract void done(String text);


}
