/*
 * Represents one owned item instance. It stores only per-instance state (id, argument, max ammo,
 * invert flag, modifier, description override and the maps it was owned on). Every other property
 * is resolved by looking up the ItemDefinition for its id on each call. combineWith merges in an
 * old item occupying the same slot, then copies the surviving state into this object through
 * replaceWith, so existing references to this instance see the merged item. The logic script is
 * cached lazily in a transient field that replaceWith resets.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dorneto.gameutil.SerialClone;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.item.IItemLogic;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;

public class GameItem implements ILiftable, Serializable, Comparable<GameItem>
{
    private static final long serialVersionUID = 1;

    // *** fields ***
    
    public interface IModifier extends Serializable
    {
        /**
         * Takes the definition's name and returns the name shown for the modified item;
         * getModifiedName below passes getName through it.
         */
        public String getModifiedName(String unmodifiedName);
        
        public ISprite createModifiedSprite(ISpriteFactory factory, ISprite sprite);
        
        /**
         * GameItem compares modifiers with Objects.equals in equals, isSameSlot and isSameKind, so
         * this equality decides whether two modified items match.
         */
        @Override
        public boolean equals(Object o);
    }

    private String id;

    /**
     * Its meaning depends on the definition's ArgumentKind; for AMMO and CONSUMABLE items,
     * combineWith treats it as a count capped by maxAmmo.
     */
    private int argument;
    private int maxAmmo;
    private boolean invert;
    private IModifier modifier;
    /**
     * Not read by getConfig, which reads the definition instead, and not copied by replaceWith.
     */
    private @Deprecated JSON config;
    private String descriptionOverride;
    
    // a few legacy fields
    private @Deprecated transient Object sprite; // Spriter
    /**
     * These legacy fields are only cleared by replaceWith and are not read anywhere in this class.
     */
    private @Deprecated transient Object spriteSize; // Vec2D
    
    /** ids of the maps this item was owned on */
    private Set<String> mapsOwnedOn;
    
    /**
     * Filled on the first getScript call and left null after deserialization or replaceWith.
     */
    private transient IItemLogic script;
    
    
    // *** init & toString ***
    
    public GameItem(String id) {
        this.id = id;
        // A new item starts with an empty owned-on set.
        mapsOwnedOn = new HashSet<String>();
    }

    @Override
    public GameItem clone() {
        return SerialClone.clone(this);
    }

    public ItemDefinition definition() {
        // Each delegate below repeats this registry lookup, so after replaceWith changes id they
        // all report the new definition.
        return Assets.getInstance().getRegistry(ItemRegistry.class).get(id);
    }

    public String id() {
        return id;
    }
    
    @Override
    public String toString() {
        return id;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GameItem))
            return false;
        GameItem item = (GameItem)o;
        // The config comparison uses getConfig, so it compares the definitions' configs for the
        // two ids, not the deprecated field.
        return id().equals(item.id()) &&
               getArgument() == item.getArgument() &&
               getMaxAmmo() == item.getMaxAmmo() &&
               isInvert() == item.isInvert() &&
               Objects.equals(getModifier(), item.getModifier()) &&
               Objects.equals(getConfig(), item.getConfig());
    }
    
    @Override
    public int hashCode() {
        // Leaves out modifier and config; equal items still agree on these four fields, so equal
        // items get equal hashes.
        return Objects.hash(id(), getArgument(), getMaxAmmo(), isInvert());
    }
    
    public List<Key> getBindSlots() {
        return definition().getBindSlots();
    }

    public String getPickUpSound() {
        return definition().getPickUpSound();
    }

    public String getPickUpMusic() {
        return definition().getPickUpMusic();
    }

    /*
     * PROPERTIES CONVENIENCE DELEGATES
     */

    public String getCategory() {
        return definition().getCategory();
    }

    public String getName() {
        return definition().getName();
    }
    
    public String getModifiedName() {
        // Without a modifier, the plain definition name is used.
        if (getModifier() == null)
            return getName();
        return getModifier().getModifiedName(getName());
    }

    public String getDescription() {
        // A non-null override set through setDescription wins over the definition's text.
        if (descriptionOverride != null)
            return descriptionOverride;
        return definition().getDescription();
    }
    
    public void setDescription(String descriptionOverride) {
        this.descriptionOverride = descriptionOverride;
    }

    public String getPassiveHint() {
        return definition().getPassiveHint();
    }
    
    public boolean isImportant() {
        return definition().isImportant();
    }
    
    public boolean isDropsFromSky() {
        return definition().isDropsFromSky();
    }

    public int getLevel() {
        return definition().getLevel();
    }

    public IItemLogic getScript() {
        // Loaded once through the ScriptLoader from the definition's script name, then reused
        // until replaceWith clears the cache.
        if (this.script == null) {
            ScriptLoader loader = Assets.getInstance().getLoader(ScriptLoader.class);
            
            this.script = (IItemLogic)loader.getInstance(definition().getScript());
        }
        
        return this.script;
    }

    public String getTutorial() {
        return definition().getTutorial();
    }
    
    public Spriter getSprite() {
        // A new Spriter is built on each call with this item's modifier; createSprite and
        // getColors both go through it.
        Spriter sprite = new Spriter(definition().getSprite());
        sprite.setModifier(getModifier());
        return sprite;
    }

    public Vec2D getSpriteSize() {
        return definition().getSpriteSize();
    }

    public int getCharge() {
        return definition().getCharge();
    }

    public boolean isUseOnMenu() {
        return definition().isUseOnMenu();
    }

    public ItemDefinition.ArgumentKind getArgumentKind() {
        return definition().getArgumentKind();
    }
    
    public int getArgument() {
        return argument;
    }

    public void setArgument(int argument) {
        this.argument = argument;
    }

    public Set<String> getReplacesItems() {
        return definition().getReplacesItems();
    }

    public Set<String> getRequiredItem() {
        return definition().getRequiredItem();
    }
    
    @Override
    public ISprite createSprite(ISpriteFactory factory) {
        return getSprite().createSprite(factory);
    }
    
    public IPindxed getColors() {
        return getSprite().getColors();
    }
    
    public boolean isAllowsMoveDuringUse() {
        return definition().isAllowsMoveDuringUse();
    }

    public boolean isMapSpecific() {
        return definition().isMapSpecific();
    }

    public int getSortOrder() {
        return definition().getSortOrder();
    }
    
    public JSON optAiConfig() {
        return definition().optAiConfig();
    }
    
    public String getAchievement() {
        return definition().getAchievement();
    }

    
    /*
     * ITEM COMPARISONS
     */
    
    @Override
    public int compareTo(GameItem other) {
        // Orders by the definition's sort order alone, so two different items with the same sort
        // order compare as 0.
        return Integer.valueOf(getSortOrder()).compareTo(other.getSortOrder());
    }
    
    
    /*
     * ACTUAL OWNED ITEM FIELD ACCESS 
     */
    
    public IModifier getModifier() {
        return modifier;
    }
    public void setModifier(IModifier modifier) {
        this.modifier = modifier;
    }
    
    public int getMaxAmmo() {
        return maxAmmo;
    }
    public void setMaxAmmo(int maxAmmo) {
        this.maxAmmo = maxAmmo;
    }

    public boolean isInvert() {
        return invert;
    }
    public void setInvert(boolean invert) {
        this.invert = invert;
    }
    
    public void toggleInvert() {
        this.invert = !this.invert;
    }

    /**
     * Returns the live set, which combineWith adds to directly.
     */
    public Set<String> getMapsOwnedOn() {
        return mapsOwnedOn;
    }
    
    /**
     * Merges this item with an old item occupying the same slot.
     * 
     * Whichever of the two items replaces the other receives the combined max ammo,
     * argument and owned-on maps, and this item then takes on its state.
     * 
     * Does nothing unless both items occupy the same slot (see isSameSlot).
     * 
     * @param old the old element which is about to be replaced
     */
    public void combineWith(GameItem old) {
        if (old == null || old == this)
            return;
        
        // With assertions disabled, a mismatched slot makes the method return without changes.
        assert isSameSlot(old);
        if (!isSameSlot(old))
            return;
        
        // This item survives by default; if old lists this id among the items it replaces, old
        // survives instead. Example: this is "shield2" and old is "shield1", and shield2 replaces
        // shield1, so this stays the survivor.
        GameItem item = this, other = old;
        if (other.getReplacesItems().contains(item.id())) {
            item = old;
            other = this;
        }
        assert item.getReplacesItems().contains(other.id());
        
        // The survivor takes the larger max ammo, e.g. 10 and 15 give 15. When old survives, old
        // itself is changed here.
        item.setMaxAmmo(Math.max(old.getMaxAmmo(), getMaxAmmo()));
        // Argument kind is taken from this item. For AMMO, a negative argument on either side
        // wins: -1 and 5 give -1. Otherwise AMMO and CONSUMABLE arguments add, capped at the
        // survivor's combined max ammo: 3 + 4 with a cap of 5 gives 5.
        if (getArgumentKind() == ItemDefinition.ArgumentKind.AMMO && (item.getArgument() < 0 || other.getArgument() < 0))
            item.setArgument(Math.min(item.getArgument(), other.getArgument()));
        else if (getArgumentKind() == ItemDefinition.ArgumentKind.AMMO || getArgumentKind() == ItemDefinition.ArgumentKind.CONSUMABLE)
            item.setArgument(Math.min(item.getMaxAmmo(), item.getArgument() + other.getArgument()));

        // The survivor ends with the union of both items' owned-on maps.
        item.getMapsOwnedOn().addAll(getMapsOwnedOn());
        item.getMapsOwnedOn().addAll(old.getMapsOwnedOn());

        // Copies the survivor's state into this instance; when this item survived, the call does
        // nothing.
        replaceWith(item);
    }
    /**
     * Copies id, argument, max ammo, invert flag and modifier, gives this item its own copy of the
     * owned-on set, and clears the cached script and legacy fields; descriptionOverride and config
     * keep this item's values.
     */
    private void replaceWith(GameItem other) {
        if (other == this)
            return;
        
        this.id = other.id;
        this.argument = other.argument;
        this.maxAmmo = other.maxAmmo;
        this.invert = other.invert;
        this.modifier = other.modifier;
        this.sprite = null;
        this.spriteSize = null;
        this.mapsOwnedOn = new HashSet<String>(other.mapsOwnedOn);
        this.script = null;
    }

    /**
     * Returns {@code true} if the other item is null or this item, or if one of
     * the two items replaces the other and both have the same modifier.
     */
    public boolean isSameSlot(GameItem other) {
        if (other == null || other == this)
            return true;
        
        // Two items with the same id only match when the definition lists its own id among the
        // items it replaces, since nothing here compares ids directly.
        return (getReplacesItems().contains(other.id()) ||
                other.getReplacesItems().contains(id())) &&
                Objects.equals(getModifier(), other.getModifier());
    }
    
    /**
     * Always read from the definition for the current id; the deprecated config field is not
     * consulted.
     */
    public JSON getConfig() {
        return definition().getConfig();
    }

    /**
     * Returns whether or not the other item is of the same kind as this one,
     * i.e. has the same id and modifier.
     */
    public boolean isSameKind(GameItem item) {
        if (item == null)
            return false;
        if (item == this)
            return true;

        return item.id().equals(id()) && Objects.equals(getModifier(), item.getModifier());
    }
}
