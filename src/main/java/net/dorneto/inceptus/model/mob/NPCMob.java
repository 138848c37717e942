/*
 * Holds the configurable state of a scripted non-player character: flags for facing, physicalness,
 * soul, boss status, falling and stepping, plus script data and a message queue. Setters that
 * affect appearance call changed(), the interaction and hurt-message setters call
 * nonvisualChange(), and several plain setters notify nothing. Rendering goes through a Spriter
 * that the mob owns and keeps in step with its facing direction. The copy constructor copies the
 * spriter, deep-clones the script data through serialization and copies most flags.
 */
package net.dorneto.inceptus.model.mob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.SerialClone;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.logic.mob.MobLogicFactory;
import net.dorneto.inceptus.logic.mob.NPCMobLogic;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.Spriter;

public class NPCMob extends Mob {
    private static final long serialVersionUID = 1L;

    /**
     * Script state must be Serializable because the copy constructor clones it with SerialClone.
     */
    public interface INPCScriptData extends Serializable {
    }

    public enum Physicalness {
        PHYSICAL, ETHEREAL
    }

    /**
     * Carries one hit as final fields: the damage amount, the damage type, the direction vector
     * and the mob that caused it.
     */
    public static class HurtMessage {
        public final double damage;
        public final String damageType;
        public final Vec2D direction;
        public final Mob sender;

        public HurtMessage(double damage, String damageType, Vec2D direction,
                Mob sender) {
            this.damage = damage;
            this.damageType = damageType;
            this.direction = direction;
            this.sender = sender;
        }

        /**
         * Snaps the hit's direction vector to the nearest cardinal Direction. The direction field
         * must be non-null.
         */
        public Direction cardinal() {
            return direction.nearestCardinalDirection();
        }
    }

    public static final int STATE_PATHING = 1, STATE_PATHING_LEAP = 2;

    protected Spriter spriter;
    protected boolean directional, oncePerQuest, hasSoul, interacted,
            initialized, allowStepOffScene, animateRegardless, compassionable, compassioned;
    protected Physicalness physicalness;

    /* Data that this NPC's individual script uses */
    protected INPCScriptData scriptData;

    protected int renderOrder;

    /**
     * The field is transient, so it is null after deserialization, and the copy constructor never
     * sets it; getMessages creates it on demand.
     */
    transient protected List<Object> messages;

    protected boolean sendHurtMessages;

    protected boolean boss;

    protected boolean canJumpOverObstacles = true;

    protected boolean canFall = false;

    protected boolean fallen = false;

    protected boolean combineStepResultBoth = false;

    protected List<Integer> walkThrough;

    public List<Integer> getWalkThrough() {
      return walkThrough;
    }

    public void setWalkThrough(List<Integer> noStep) {
      this.walkThrough = noStep;
    }

    public boolean isCompassionable() {
        return compassionable;
    }

    public void setCompassionable(boolean compassionable) {
        this.compassionable = compassionable;
    }

    public boolean isCompassioned() {
        return compassioned;
    }

    public void setCompassioned(boolean compassioned) {
        this.compassioned = compassioned;
    }

    public boolean isCombineStepResultBoth() {
        return combineStepResultBoth;
    }

    public void setCombineStepResultBoth(boolean combineStepResultBoth) {
        this.combineStepResultBoth = combineStepResultBoth;
    }

    public boolean isCanFall() {
        return canFall;
    }

    public void setCanFall(boolean canFall) {
        this.canFall = canFall;
    }

    public boolean isFallen() {
        return fallen;
    }

    public void setFallen(boolean fallen) {
        this.fallen = fallen;
    }

    public boolean canJumpOverObstacles() {
        return canJumpOverObstacles;
    }

    public void setCanJumpOverObstacles(boolean canJumpOverObstacles) {
        this.canJumpOverObstacles = canJumpOverObstacles;
    }

    @Override
    public boolean isBoss() {
        return boss;
    }

    public void setBoss(boolean boss) {
        this.boss = boss;
        changed();
    }

    public boolean isSendHurtMessages() {
        return sendHurtMessages;
    }

    public void setSendHurtMessages(boolean sendHurtMessages) {
        this.sendHurtMessages = sendHurtMessages;
        nonvisualChange();
    }

    /**
     * The list is created lazily on first access, so callers never see null. A copied or
     * deserialized NPC starts with an empty queue.
     */
    public List<Object> getMessages() {
        if (messages == null) {
            messages = new ArrayList<Object>();
        }
        return messages;
    }

    public void sendMessage(Object o) {
        getMessages().add(o);
    }

    public int getRenderOrder() {
        return renderOrder;
    }

    public void setRenderOrder(int renderOrder) {
        this.renderOrder = renderOrder;
    }

    public boolean isAllowStepOffScene() {
        return allowStepOffScene;
    }

    public void setAllowStepOffScene(boolean allowStepOffScene) {
        // Notifies only when the value actually changes, so setting the same value again fires no
        // change event.
        if (this.allowStepOffScene != allowStepOffScene) {
            this.allowStepOffScene = allowStepOffScene;
            changed();
        }
    }

    public INPCScriptData getScriptData() {
        return scriptData;
    }

    public void setScriptData(INPCScriptData scriptData) {
        this.scriptData = scriptData;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
        changed();
    }

    public boolean isInteracted() {
        return interacted;
    }

    public void setInteracted(boolean interacted) {
        this.interacted = interacted;
        nonvisualChange();
    }

    @Override
    public boolean hasSoul() {
        return hasSoul;
    }

    public void setHasSoul(boolean hasSoul) {
        this.hasSoul = hasSoul;
    }

    @Override
    public boolean isOncePerQuest() {
        return oncePerQuest;
    }

    public void setOncePerQuest(boolean oncePerQuest) {
        this.oncePerQuest = oncePerQuest;
        changed();
    }

    public Physicalness getPhysicalness() {
        return physicalness;
    }

    public void setPhysicalness(Physicalness physicalness) {
        if (this.physicalness != physicalness) {
            this.physicalness = physicalness;
            changed();
        }
    }

    /**
     * The NPC's script is stored as the mob's on-scene-load hook, so getScript and setScript share
     * one value with getOnSceneLoad and setOnSceneLoad.
     */
    public ScriptHook getScript() {
        return getOnSceneLoad();
    }

    public void setScript(ScriptHook hook) {
        setOnSceneLoad(hook);
    }

    public boolean isDirectional() {
        return directional;
    }

    public void setDirectional(boolean directional) {
        this.directional = directional;
        changed();
    }

    /**
     * Defaults are applied through the setters, so each one fires the same notifications as a
     * later edit would. The spriter is set first because setDirectionFacing dereferences it.
     */
    public NPCMob(String type) {
        super(type);
        setSpriter(new Spriter().setAnimationSlowness(3));
        setState(-102);
        setDirectional(true);
        setOncePerQuest(false);
        setPhysicalness(Physicalness.PHYSICAL);
        setHasSoul(true);
        setInteracted(false);
        // Works out to 1.5 * 5 / 80 = 0.09375.
        setBaseSpeed(1.5 * 5.0 / 80.0);
        setInitialized(false);
        setScriptData(null);
        setAllowStepOffScene(true);
        // Seeds this class's own render-order field from the base class's value, because
        // getRenderOrder is overridden here.
        setRenderOrder(super.getRenderOrder());
        // This call goes through the override below. With animateRegardless still false, the mob
        // starts unanimated.
        setAnimated(false);
        setSendHurtMessages(false);
        setBoss(false);
        setCanJumpOverObstacles(true);
        setBlocking(true);
        setPushThrough(true);
        setCombineStepResultBoth(false);
        setCompassionable(false);
        setCompassioned(false);
        setCanStepOffScene(true);
    }

    /**
     * Initialized is not copied, so a copy starts uninitialized. The walkThrough list and
     * holdingOffset are assigned by reference rather than duplicated.
     */
    public NPCMob(String type, NPCMob mob) {
        super(type, mob);
        // The spriter is copied so the two mobs animate independently. setSpriter then makes this
        // mob the copy's parent.
        setSpriter(mob.getSpriter().copy());
        setDirectional(mob.isDirectional());
        setOncePerQuest(mob.isOncePerQuest());
        setPhysicalness(mob.getPhysicalness());
        setHasSoul(mob.hasSoul());
        setInteracted(mob.isInteracted());
        if (mob.getScriptData() != null) {
            // Script data is deep-cloned by serialization, so later edits to one NPC's script
            // state do not reach the other. A null source leaves the field null.
            setScriptData(SerialClone.clone(mob.getScriptData()));
        }
        setAllowStepOffScene(mob.isAllowStepOffScene());
        setRenderOrder(mob.getRenderOrder());
        setAnimateRegardless(mob.isAnimateRegardless());
        setSendHurtMessages(mob.isSendHurtMessages());
        setBoss(mob.isBoss());
        setCanJumpOverObstacles(mob.canJumpOverObstacles());
        setCanFall(mob.isCanFall());
        setFallen(mob.isFallen());
        setCombineStepResultBoth(mob.isCombineStepResultBoth());
        setCompassionable(mob.isCompassionable());
        setCompassioned(mob.isCompassioned());
        setWalkThrough(mob.getWalkThrough());
        setCanStepOffScene(mob.getCanStepOffScene());
        // Reads the field rather than the getter, so an unset offset stays null and the copy still
        // falls back to the base class.
        setHoldingOffset(mob.holdingOffset);
    }

    protected boolean canStepOffScene = true;

    public boolean getCanStepOffScene() {
        return canStepOffScene;
    }

    public void setCanStepOffScene(boolean canStepOffScene) {
        this.canStepOffScene = canStepOffScene;
    }

    protected Vec2D holdingOffset = null;
    @Override
    public Vec2D getHoldingOffset() {
        if (holdingOffset != null) {
            return holdingOffset;
        }
        return super.getHoldingOffset();
    }

    public void setHoldingOffset(Vec2D holdingOffset) {
        this.holdingOffset = holdingOffset;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic coreLogic) {
        return factory.makeNPC(coreLogic);
    }

    /**
     * On first call, builds logic from the default factory with no core logic and caches it in
     * logicCache. The cast throws ClassCastException if makeNPC returns anything other than an
     * NPCMobLogic.
     */
    public NPCMobLogic getLogic() {
        if (logicCache == null) {
            logicCache = getLogic(MobLogicFactory.getDefaultInstance(), null);
        }
        return (NPCMobLogic) logicCache;
    }

    public Spriter getSpriter() {
        return spriter;
    }

    @Override
    public void setDirectionFacing(Direction direction) {
        // Only a real change updates the mob and its spriter together, which keeps the spriter's
        // direction in step. The spriter must already be set.
        if (getDirectionFacing() != direction) {
            super.setDirectionFacing(direction);
            spriter.setDirection(direction);
        }
    }

    /**
     * The spriter must be non-null, since it is immediately given this mob as its parent.
     */
    public void setSpriter(Spriter spriter) {
        this.spriter = spriter;
        spriter.setParent(this);
        changed();
    }

    @Override
    protected ISprite createSpriteImpl(ISpriteFactory factory) {
        // When the mob is not animated, the sprite's animation kind is forced to NONE. A null
        // sprite from the spriter is returned unchanged.
        ISprite sprite = getSpriter().createSprite(factory);
        if (sprite != null && !isAnimated()) {
            sprite.setAnimationKind(ITweakable.AnimKind.NONE);
        }
        return sprite;
    }

    public boolean isAnimateRegardless() {
        return animateRegardless;
    }

    @Override
    public void setAnimated(boolean animated) {
        // animateRegardless is ORed into the request, so while it is true the mob stays animated.
        // For example, animated=false with animateRegardless=true gives true.
        final boolean animatedNow = animated | animateRegardless;
        if (isAnimated() != animatedNow) {
            super.setAnimated(animatedNow);
        }
    }

    /**
     * Changing this flag does not call setAnimated. The new value only takes effect at the next
     * setAnimated call.
     */
    public void setAnimateRegardless(boolean animateRegardless) {
        if (this.animateRegardless != animateRegardless) {
            this.animateRegardless = animateRegardless;
            changed();
        }
    }

    @Deprecated
    transient protected boolean unaffectedByGravity;

}
