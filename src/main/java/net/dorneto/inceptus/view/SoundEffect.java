/*
 * Maps each sound effect to a fixed resource name string, set once per constant through the
 * constructor and read back with getResourceName. The string does not follow from the constant's
 * name: PAUSE gives "start-screen-open", and BREAK gives "breakable-broken".
 */
package net.dorneto.inceptus.view;

public enum SoundEffect {
    DEATH_ARROW("arrow-death"),
    DEATH_ENEMY("enemy-death"),
    HURT_ENEMY("enemy-hurt"),
    HURT_PLAYER("player-hurt"),
    FALLING("falling"),
    SINK("sink"),
    JUMP_PLAYER("player-jump"),
    BOUNCE_ITEM("bounce-item"),
    SWING_SWORD("sword-swing"),
    BREAK("breakable-broken"),
    PICKUP_COIN("pickup-coin"),
    PICKUP_HEART("pickup-heart"),
    PICKUP_HEART_CONTAINER("pickup-heart-container"),
    PICKUP_GENERIC("pickup-generic"),
    OPEN_DOOR("open-door"),
    PAUSE("start-screen-open"),
    UNPAUSE("start-screen-close"),
    MENU_SELECT_CHANGE("menu-select-change"),
    MENU_SELECT_CONFIRM("menu-select-confirm"),
    MOB_BOUNCE("mob-bounce"),
    EXPLOSION("explosion"),
    ROUND_END("round-end"),
    NYAN("nyan"),
    FIREBALL("fireball"),
    WHOOSH("whoosh"),
    SWEEP("sweep"),
    GLITCH("glitch"),
    UNGLITCH("unglitch"),
    FART("fart"),
    ROOSTER_CALL("rooster-call"),
    CHICKEN_CALL("chicken-call"),
    WHISTLE("whistle"),
    WHISTLE_RETURN("whistle-return"),
    LIGHTNING("lightning"),
    PLAYER_DEATH("player-death"),
    EARTHQUAKE("earthquake"),
    LOSE_COIN("lose-coin"),
    BICYCLE("bicycle");

    /**
     * Not final, but nothing shown reassigns it after the constructor.
     */
    protected String resourceName;

    SoundEffect(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }
}
