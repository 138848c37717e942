/*
 * A short-lived visual effect chosen by an effect index. In createSpriteImpl the index selects a
 * sheet, row and animation tweaks, and any index without its own branch is drawn from the generic
 * particle sheet using the index as the row. The burn effect draws nothing but makes isOnFire
 * report true. The mob has no soul and no shadow, and its logic comes from the factory's
 * particle-effect maker.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;

public class ParticleEffectMob extends Mob {
    private static final long serialVersionUID = 1L;

    /**
     * EFFECT_BREAK and EFFECT_APPLE have no branch of their own, so they become rows 0 and 2 of
     * the particle sheet. EFFECT_BURN draws nothing, and each value from 64 upward gets its own
     * branch.
     */
    public static final int EFFECT_BREAK = 0;
    public static final int EFFECT_BURN = 1;
    public static final int EFFECT_APPLE = 2;
    public static final int EFFECT_BURST = 64;
    public static final int EFFECT_BUBBLE = 65;
    public static final int EFFECT_BURST_NO_PUDDLE = 66;
    public static final int EFFECT_DEATH = 67;
    public static final int EFFECT_SPLASH = 68;
    public static final int EFFECT_PLAYER2_ENTER = 69;
    public static final int EFFECT_CRY = 70;

    protected int effectIndex;
    protected int renderOrder;
    protected Pindxed color;
    protected boolean transparent;

    public ParticleEffectMob(String type, int effectIndex) {
        super(type);
        setState(-102);
        // Color is left null, so getColor returns its default until setColor is called.
        this.effectIndex = effectIndex;
    }

    public ParticleEffectMob(String type, ParticleEffectMob mob) {
        super(type, mob);
        effectIndex = mob.effectIndex;
        // The colour object is shared with the source rather than duplicated.
        color = mob.color;
        renderOrder = mob.renderOrder;
        transparent = mob.transparent;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        changed();
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        ISprite sprite = null;
        // Both burst indices are drawn identically here: forwards at slowness 2.
        if (effectIndex == EFFECT_BURST || effectIndex == EFFECT_BURST_NO_PUDDLE) {
            sprite = factory.makeSprite("burst", 0, SpriteTweaks
                    .animationKind(ITweakable.AnimKind.FORWARDS).add(
                            SpriteTweaks.animationSlowness(2)));
        } else if (effectIndex == EFFECT_CRY) {
            sprite = factory.makeSprite("tears", 0,
                    SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS));
        } else if (effectIndex == EFFECT_BUBBLE) {
            sprite = factory.makeSprite("bubble", 0,
                    SpriteTweaks.colorize(getColor()));
        } else if (effectIndex == EFFECT_DEATH) {
            // Death and splash use rows 0 and 2 of the shared mobcommon sheet. Their animation
            // kind is set on the sprite after creation, which requires the factory to return a
            // non-null sprite.
            sprite = factory.makeSprite("mobcommon", 0);
            sprite.setAnimationKind(ITweakable.AnimKind.FORWARDS);
        } else if (effectIndex == EFFECT_SPLASH) {
            sprite = factory.makeSprite("mobcommon", 2);
            sprite.setAnimationKind(ITweakable.AnimKind.FORWARDS);
        } else if (effectIndex == EFFECT_PLAYER2_ENTER) {
            sprite = factory.makeSprite(
                    "shadowplayerenter",
                    0,
                    SpriteTweaks.animationKind(ITweakable.AnimKind.FORWARDS).add(
                            SpriteTweaks.animationSlowness(0)));
        } else if (effectIndex == EFFECT_BURN) {
            // burning has no sprite of its own
        } else {
            // For example, EFFECT_APPLE (2) draws particle row 2, colourised by getColor and
            // played forwards at slowness 0.
            sprite = factory.makeSprite("particle", effectIndex, SpriteTweaks
                    .colorize(getColor()).add(SpriteTweaks
                            .animationKind(ITweakable.AnimKind.FORWARDS)).add(
                            SpriteTweaks.animationSlowness(0)));
        }
        // Transparency is layered over whatever tweaks the chosen branch applied. It is skipped
        // when no sprite was made, as for burn.
        if (sprite != null && transparent) sprite.addTweak(
                SpriteTweaks.transparent());
        return sprite;
    }

    public Pindxed getColor() {
        // Without a set colour, a new default Pindxed is built on every call.
        if (color != null) {
            return color;
        }
        return new Pindxed(784, 800);
    }

    public void setColor(Pindxed color) {
        this.color = color;
        changed();
    }

    public int getRenderOrder() {
        return renderOrder;
    }

    public void setRenderOrder(int renderOrder) {
        // Unlike setColor and setTransparent, this setter fires no change notification.
        this.renderOrder = renderOrder;
    }

    public int getEffectIndex() {
        return effectIndex;
    }

    @Override
    public boolean hasSoul() {
        return false;
    }

    @Override
    public boolean isOnFire() {
        // Only the burn effect counts as on fire, even though it has no sprite.
        return effectIndex == EFFECT_BURN;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic coreLogic) {
        return factory.makeParticleEffect(coreLogic);
    }

    @Override
    public boolean hasShadow() {
        return false;
    }

}
