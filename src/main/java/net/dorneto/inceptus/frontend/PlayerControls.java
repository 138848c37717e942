/*
 * Gives one player a per-tick view of the game controls by merging the keyboard and the gamepads
 * assigned to that player. In multiplayer mode the frontend config maps the keyboard and each
 * controller to a player index; otherwise player 0 gets the keyboard and every gamepad and other
 * players get none. tick must run once per game tick: it moves the current set into the previous
 * one and rebuilds the current set, and isControlDown and isControlChanging read those two sets.
 */
package net.dorneto.inceptus.frontend;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

public class PlayerControls implements IGameControls.IPlayerControls {

    private AWTGameControls controls;
    private int playerIndex;
    /**
     * Pressed controls for the current and previous tick; comparing them gives press and release
     * edges.
     */
    private EnumSet<Key> lastControlsDown, controlsDown;
    
    public PlayerControls(AWTGameControls controls, int player) {
        this.controls = controls;
        this.playerIndex = player;
        controlsDown = EnumSet.noneOf(Key.class);
        lastControlsDown = EnumSet.noneOf(Key.class);
    }
    
    @Override
    public String toString() {
        return "PlayerControls(" + playerIndex + ")";
    }

    /**
     * Controllers are named from 1, so controller1 is the gamepad at list index 0; a new list is
     * built on each call.
     */
    private List<IGameControls.IGamepad> gamepads() {
        if (controls.isMultiplayerEnabled()) {
            FrontendConfig config = FrontendConfig.getConfig();
            List<IGameControls.IGamepad> attached = new ArrayList<>();
            for (int i = 1; i <= controls.getGamepads().size(); ++i) {
                if (config.getControllerPlayer("controller" + i) == playerIndex) {
                    attached.add(controls.getGamepads().get(i-1));
                }
            }
            return attached;
        } else {
            if (playerIndex == 0)
                return controls.getGamepads();
            else return new ArrayList<IGameControls.IGamepad>();
        }
    }
    
    /**
     * The keyboard belongs to the player the config assigns it to in multiplayer, and to player 0
     * otherwise.
     */
    private boolean hasKeyboard() {
        if (controls.isMultiplayerEnabled()) {
            return FrontendConfig.getConfig().getControllerPlayer("keyboard") == playerIndex;
        } else {
            return playerIndex == 0;
        }
    }

    @Override
    public int getPlayerIndex() {
        return playerIndex;
    }

    /**
     * Player 0 always counts as active; any other player needs the keyboard or at least one
     * attached, not inactive gamepad.
     */
    @Override
    public boolean isActive() {
        if (playerIndex == 0 || hasKeyboard()) return true;
        for (IGameControls.IGamepad gamepad : gamepads()) {
            if (!gamepad.isAttached() || gamepad.isInactive()) {
                continue;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isControlDown(Key control) {
        return controlsDown.contains(control);
    }

    /**
     * True on both edges: pressed this tick but not last, or released this tick after being held
     * last tick.
     */
    @Override
    public boolean isControlChanging(Key control) {
        return controlsDown.contains(control) !=
               lastControlsDown.contains(control);
    }

    /**
     * A control counts as down if the keyboard (when this player owns it) or any assigned gamepad
     * reports it down.
     */
    public void tick() {
        lastControlsDown.clear();
        lastControlsDown.addAll(controlsDown);
        controlsDown.clear();
        for (Key control : Key.values()) {
            if (hasKeyboard() && controls.isKeyDown(control))
                controlsDown.add(control);
            for (IGameControls.IGamepad gamepad : gamepads()) {
                if (gamepad.isControlDown(control)) {
                    controlsDown.add(control);
                }
            }
        }
    }

    /**
     * Clearing both sets means nothing reads as held or changing until the next tick.
     */
    @Override
    public void clearState() {
        controlsDown.clear();
        lastControlsDown.clear();
    }
}
