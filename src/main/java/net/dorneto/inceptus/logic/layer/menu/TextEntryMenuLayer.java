/*
 * Abstract base for menus where the player types a string with an on-screen keyboard, physical
 * keys or the platform's virtual keyboard. The string lives in text, and it grows only by
 * characters found in the keyboard's strings and only up to lengthLimit from the config. actionOk
 * runs validate, which subclasses may tighten, then calls the subclass's done, or plays the error
 * sound if validation fails. The keyboard JSON and the valid-character string are loaded lazily
 * and cached. vkCooldown counts down each tick and is reset to 30 when the virtual keyboard
 * closes, which blocks reopening it until the count reaches zero.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public abstract class TextEntryMenuLayer extends FancyTitleMenuLayer {

    protected JSON keyboard;
    protected String validChars;
    protected String text;
    /**
     * Measured in ticks. It keeps falling below zero while idle, and any value at or below zero
     * allows the virtual keyboard to open.
     */
    protected int vkCooldown;

    public TextEntryMenuLayer(GameEngine engine, String configFile) {
        super(engine,configFile);
    }

    @Override
    public void close() {
        engine.popLayer(this);
    }

    protected abstract void done(String text);

    protected int lengthLimit() {
        return config().getInt("lengthLimit");
    }

    protected String validChars() {
        if (validChars == null) {
            validChars = "";
            // Reads the keyboard field directly, so keyboard() must have loaded it first;
            // rootParameters calls it. The check later uses contains, a substring test, so a
            // multi-character key passes if it appears contiguously in the joined string.
            for (String s:
                keyboard.iterateArray(JSON.cString))
                validChars += s;
        }
        return validChars;
    }

    protected JSON keyboard() {
        // Loaded once, from the path under the config's "keyboard" key.
        if (keyboard == null) {
            keyboard = Assets.getInstance().getLoader(JSONLoader.class)
                    .get(config().getString("keyboard"));
        }
        return keyboard;
    }

    @Override
    protected JSON rootParameters() {
        return JSON.object(
                "text", this.text,
                "keyboard", this.keyboard()
        );
    }

    protected void playErrorSfx() {
        engine.getSoundService().playSound(config().getString("errorSfx"));
    }

    protected void actionBackspace() {
        // Math.max keeps the end index at zero, so backspacing an empty string leaves it empty.
        text = text
                .substring(0, Math.max(0,text.length()-1));
        refresh();
    }

    protected boolean validate(String text) {
        // Only requires a non-empty string. Subclasses add further checks.
        return text.length() > 0;
    }

    protected void actionOk() {
        if (validate(text))
            done(text);
        else
            playErrorSfx();
    }

    protected void actionBack() {
        close();
    }

    @Override
    protected void handleAction(String action, JSON obj) {
        // Array actions look like ["key", s] or ["textbox", s]. The length limit is checked before
        // the character set. With a limit of 4 and text "abcd", adding "e" gives length 5, so the
        // error sound plays. A character outside the set is dropped silently, yet the layer still
        // refreshes.
        if (obj.isArray()) {
            String type = obj.getString(0);
            if (type.equals("key") || type.equals("textbox")) {
                if (obj.isString(1)) {
                    String st = obj.getString(1);
                    if ((this.text+st).length() > lengthLimit()) {
                        engine.getSoundService().playSound(
                                config().getString("errorSfx"));
                    } else {
                        if (validChars().contains(st)) {
                            this.text += st;
                        }
                        refresh();
                    }
                } else {
                    // A numeric second element is a key code, and only 8 is acted on, as
                    // backspace.
                    int i = obj.getInt(1);
                    // backspace
                    if (i == 8)
                        actionBackspace();
                }
                return;
            }
        } else if (obj.isString() && obj.asString().equals("textbox")) {
            if (vkCooldown <= 0) {
                // Opens the platform virtual keyboard with the current text as its starting value
                // and the same length limit.
                PlatformAPI.openVirtualKeyboard("",text==null?"":text,
                    lengthLimit(), false, false,
                    new PlatformAPI.ITextInputCallback() {
                        @Override public void dismissed(String result) {
                            // The cooldown is set whether or not a result came back.
                            vkCooldown = 30;
                            // A null result leaves the text as it was. Otherwise the result is
                            // filtered character by character and then cut to the limit. For
                            // example, if "!" is not a valid character and the limit is 4,
                            // "ab!cde" becomes "abcde" and then "abcd".
                            if (result != null) {
                                text = "";
                                for (char c: result.toCharArray()) {
                                    if (validChars().contains(
                                            Character.toString(c)))
                                        text += c;
                                }
                                if (text.length() > lengthLimit()) {
                                    text = text.substring(0,lengthLimit());
                                }
                                refresh();
                            }
                        } });
            }
            return;
        }
        super.handleAction(action,obj);
    }

    @Override
    public void onType(char c, int keyCode) {
        // Typing is ignored while the engine lacks focus or the layer is transitioning. Key code 8
        // is treated as backspace before the superclass sees it.
        if (!engine.hasFocus())
            return;
        if (isTransitioning())
            return;
        if (keyCode == 8) {
            actionBackspace();
            return;
        }
        super.onType(c,keyCode);
    }

    @Override
    public void tick() {
        super.tick();
        --vkCooldown;
    }

    @Override
    protected boolean isConfirm(Key key) {
        return key == Key.CONFIRM1;
    }

    @Override
    public boolean onKeyDown(Key key) {
        if (isTransitioning())
            return true;
        // Only TelephoneDialerLayer reaches the fuller handling below. Every other subclass reacts
        // only to TEXT_CANCEL and TEXT_CONFIRM and returns false for any other key, so the
        // superclass never handles keys for them.
        if (!(this instanceof TelephoneDialerLayer)) {
            if (key == Key.TEXT_CANCEL) {
                actionBack();
                return true;
            }
            if (key == Key.TEXT_CONFIRM) {
                actionOk();
                return true;
            }
            return false;
        }
        // While not currently typing, CANCEL1 backs out of an empty field and otherwise deletes
        // one character.
        if (!currentlyTyping() && key == Key.CANCEL1) {
            if ("".equals(this.text))
                actionBack();
            else
                actionBackspace();
            return true;
        }
        // PAUSE1 acts as confirm.
        if (key == Key.PAUSE1) {
            actionOk();
            return true;
        }
        return super.onKeyDown(key);
    }



}
