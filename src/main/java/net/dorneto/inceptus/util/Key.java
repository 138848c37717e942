/*
 * Lists the logical input actions, each with fallback display text. The is-predicates group
 * duplicate bindings, so callers can treat, for example, CONFIRM1 and CONFIRM2 alike. getName
 * picks a display label in this order: first an attached gamepad that names the button, then the
 * raw key name from the keyboard mapping, and last the description.
 */
package net.dorneto.inceptus.util;

import java.util.EnumMap;

import net.dorneto.inceptus.IGameControls;

public enum Key {
    UP("Move \u0087"),
    RIGHT("Move \u0088"),
    DOWN("Move \u0089"),
    LEFT("Move \u008a"),
    MENU_UP("Menu \u0087"),
    MENU_RIGHT("Menu \u0088"),
    MENU_DOWN("Menu \u0089"),
    MENU_LEFT("Menu \u008a"),
    TAB_LEFT("Tab Left"),
    TAB_RIGHT("Tab Right"),
    ACTION_SWORD("Sword"),
    ACTION_X("Item Slot 1"),
    ACTION_Y("Item Slot 2"),
    ACTION_B("Item Slot 3"),
    ACTION_SHIELD("Shield"),
    STRAFE("Strafe"),
    MAP("Map"),
    CONFIRM1("Confirm"),
    CONFIRM2("Confirm (2)"),
    CANCEL1("Cancel"),
    CANCEL2("Cancel (2)"),
    PAUSE1("Pause"),
    PAUSE2("Pause (2)"),
    PAUSE3("Pause (3)"),
    TEXT_CANCEL("Text Cancel"),
    TEXT_CONFIRM("Text Confirm"),
    HELP("Help"),
    CHEAT("CHEAT"),
    DEBUG("DEBUG");

    public final String description;

    Key(String description) {
        this.description = description;
    }

    public boolean isConfirm() {
        return this == CONFIRM1 || this == CONFIRM2;
    }

    public boolean isCancel() {
        return this == CANCEL1 || this == CANCEL2;
    }

    public boolean isPause() {
        return this == PAUSE1 || this == PAUSE2 || this == PAUSE3;
    }

    public boolean isUp() {
        return this == UP || this == MENU_UP;
    }

    public boolean isLeft() {
        return this == LEFT || this == MENU_LEFT;
    }

    public boolean isDown() {
        return this == DOWN || this == MENU_DOWN;
    }

    public boolean isRight() {
        return this == RIGHT || this == MENU_RIGHT;
    }

    public String getName(IGameControls gameControls) {
        // Gamepads are tried in the order getGamepads returns them; detached pads and pads with no
        // name for this key are skipped.
        for (IGameControls.IGamepad gamepad : gameControls.getGamepads()) {
            if (!gamepad.isAttached()) continue;
            String buttonName = gamepad.getButtonName(this);
            if (buttonName == null) continue;
            return buttonName;
        }

        // The unchecked cast assumes the translation map holds Key to Integer entries; a map of
        // another class fails with ClassCastException.
        @SuppressWarnings("unchecked")
        EnumMap<Key, Integer> keyTranslation =
            (EnumMap<Key, Integer>) gameControls.getKeyboardTranslation();

        // A key with no keyboard binding falls through to its description.
        if (keyTranslation.containsKey(this)) {
            return gameControls.getRawKeyName(keyTranslation.get(this));
        }

        return description;
    }
}
