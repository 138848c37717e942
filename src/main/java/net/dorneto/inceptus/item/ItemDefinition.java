/*
 * Holds one item type read from its JSON object and creates GameItem instances from it. The
 * constructor copies every field once. When the item gives none, defaultMaxAmmo and the bind slots
 * come from the shared item defaults. The getters return those stored values. Equality and hashing
 * use the whole source JSON, so two definitions are equal only when their JSON objects are equal.
 */
package net.dorneto.inceptus.item;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class ItemDefinition {

    /**
     * Tells how an item's integer argument is read; ItemBag treats CONSUMABLE and AMMO arguments
     * as stack quantities and every other kind as one item per slot.
     */
    public static enum ArgumentKind {
        NONE, TILE,
        AMMO,
        MONSTER, PICKUP, STATIC_CHARGE, PET_STATE,
        CONSUMABLE, COLLECTIBLE
    }

    /**
     * Source object, kept for toJSON, equals and hashCode.
     */
    private JSON json;

    private String id;

    private String category;

    private String name;
    private String description;
    private String passiveHint;

    private String pickUpSound;
    private String pickUpMusic;
    private boolean important;
    private boolean dropsFromSky;

    private int level;

    private JSON script;
    private String tutorial;
    private Spriter sprite;
    private Vec2D spriteSize;
    private int charge;
    private boolean useOnMenu;
    private boolean allowsMoveDuringUse;
    private boolean mapSpecific;

    private ArgumentKind argumentKind = ArgumentKind.NONE;
    private int defaultArgument;
    private int defaultMaxAmmo;

    private int sortOrder;

    /**
     * Set of item ids that this item replaces.
     */
    private Set<String> replacesItems;

    /**
     * Set of item ids required by this item.
     */
    private Set<String> requiredItem;

    private List<Key> bindSlots;

    private JSON aiConfig;

    private JSON config;

    private String achievement;

    /**
     * itemDefaults is consulted for defaultMaxAmmo and defaultBindSlots on every item, even one
     * that sets its own, because each fallback argument is evaluated before the lookup call.
     */
    public ItemDefinition(JSON itemDefaults, JSON json) {
        this.json = json;

        id = this.json.getString("id");

        category = this.json.getString("category");

        name = this.json.getString("name");
        description = this.json.optString("description");
        passiveHint = this.json.optString("passiveHint");

        pickUpSound = this.json.getString("pickUpSound");
        // Missing keys take the defaults written here: item_get for music, false for the flags,
        // and -1 for level.
        pickUpMusic = this.json.getString("pickUpMusic", "item_get");

        important = this.json.getBoolean("important", false);
        dropsFromSky = this.json.getBoolean("dropsFromSky", false);
        allowsMoveDuringUse = this.json.getBoolean("allowsMoveDuringUse", false);

        level = this.json.getInt("level", -1);

        script = this.json.get("script");
        tutorial = this.json.optString("tutorial");

        sprite = Spriter.fromJSON(this.json.get("sprite"));
        // The size is read from inside the sprite object, not from the item's top level.
        spriteSize = this.json.get("sprite").get(JSONUtil.cVec2D, "size");

        charge = this.json.getInt("charge", 0);
        useOnMenu = this.json.getBoolean("useOnMenu", false);

        allowsMoveDuringUse = this.json.getBoolean("allowsMoveDuringUse", false);
        mapSpecific = this.json.getBoolean("mapSpecific", false);

        // A missing argumentKind means NONE, so ItemBag counts the item one per slot.
        argumentKind = this.json.get(JSONUtil.cEnum(ArgumentKind.class), "argumentKind", ArgumentKind.NONE);
        defaultArgument = this.json.getInt("defaultArgument", -1);
        defaultMaxAmmo = this.json.getInt("defaultMaxAmmo", itemDefaults.get("defaultMaxAmmo").asInt());

        // Both id sets default to empty and are wrapped read-only, so callers can test membership
        // but cannot change the definition.
        replacesItems = Collections.unmodifiableSet(this.json.get(JSONUtil.cHashSet(JSON.cString),
                        "replaces", new HashSet<String>()));

        requiredItem = Collections.unmodifiableSet(this.json.get(JSONUtil.cHashSet(JSON.cString),
                "requires", new HashSet<String>()));

        // A missing config key yields an empty object.
        config = this.json.get("config", JSON.object());

        sortOrder = this.json.getInt("sortOrder", 0);

        bindSlots = this.json.get(JSON.cList(JSONUtil.cEnum(Key.class)), "bindSlots", itemDefaults.get(JSON.cList(JSONUtil.cEnum(Key.class)), "defaultBindSlots"));

        aiConfig = this.json.opt("ai");

        achievement = this.json.optString("achievement");
    }

    public String id() {
        return id;
    }

    public GameItem generate() {
        return generate(null);
    }

    /**
     * The new item carries only the id, the default argument, the default max ammo and the
     * modifier; the no-argument overload passes a null modifier.
     */
    public GameItem generate(GameItem.IModifier modifier) {
        GameItem item = new GameItem(id());
        item.setArgument(getDefaultArgument());
        item.setMaxAmmo(getDefaultMaxAmmo());
        item.setModifier(modifier);
        return item;
    }

    @Override
    public String toString() {
        return id();
    }

    public JSON toJSON() {
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemDefinition))
            return false;
        ItemDefinition def = (ItemDefinition)other;
        return toJSON().equals(def.toJSON());
    }

    @Override
    public int hashCode() {
        return toJSON().hashCode();
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Get a hint as to what passive effect this item confers, if one was defined.
     */
    public String getPassiveHint() { return passiveHint; }

    public List<Key> getBindSlots() {
        return bindSlots;
    }

    public String getPickUpSound() {
        return pickUpSound;
    }

    public String getPickUpMusic() {
        return pickUpMusic;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isDropsFromSky() {
        return dropsFromSky;
    }

    public int getLevel() {
        return level;
    }

    public JSON getScript() {
        return script;
    }

    public String getTutorial() {
        return tutorial;
    }

    public Spriter getSprite() {
        return sprite;
    }

    public Vec2D getSpriteSize() {
        return spriteSize;
    }

    public int getCharge() {
        return charge;
    }

    public boolean isUseOnMenu() {
        return useOnMenu;
    }

    public boolean isAllowsMoveDuringUse() {
        return allowsMoveDuringUse;
    }

    public boolean isMapSpecific() {
        return mapSpecific;
    }

    public ArgumentKind getArgumentKind() {
        return argumentKind;
    }

    /**
     * The argument given to a newly generated item.
     */
    public int getDefaultArgument() {
        return defaultArgument;
    }

    public int getDefaultMaxAmmo() {
        return defaultMaxAmmo;
    }

    public int getSortOrder() { return sortOrder; }

    public Set<String> getReplacesItems() {
        return replacesItems;
    }

    public Set<String> getRequiredItem() {
        return requiredItem;
    }

    public JSON optAiConfig() {
        return aiConfig;
    }

    public JSON getConfig() { return config; }

    /**
     * The id of the achievement associated with this item.
     */
    public String getAchievement() {
        return achievement;
    }
}
