/*
 * Models a bomb whose kind picks its sprite row and how it behaves in the world: only a THROWN
 * bomb blocks, can be pushed through and can be lifted, while CROSS, MINE and KAMIKAZE bombs do
 * none of these. Its behaviour comes from the factory's bomb logic. The STATE_ constants name
 * armed, glowing and exploding stages, and the glowing and exploding stages switch the sprite to a
 * recolored, transparent version. A thrown liftable mob can be turned into a thrown bomb through
 * the last constructor, and copies keep kind and owner.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;

public class BombMob extends Mob {

    private static final long serialVersionUID = 1L;

    /**
     * Each kind carries two fuse values. Only CROSS differs, with a longer first fuse (1500
     * against 1000), and the second fuse is 500 for every kind.
     */
    public static enum Kind {
        THROWN(1000, 500),
        CROSS(1500, 500),
        MINE(1000, 500),
        KAMIKAZE(1000, 500);

        public final int fuse1, fuse2;

        private Kind(int fuse1, int fuse2) {
            this.fuse1 = fuse1;
            this.fuse2 = fuse2;
        }
    }

    public static final int STATE_ARMED = 1;
    public static final int STATE_GLOWING = 2;
    public static final int STATE_EXPLODE = 3;

    protected Kind kind;
    /**
     * Nullable boxed owner value. Only the copy constructor and setOwner assign it; the other
     * constructors leave it null.
     */
    protected Integer owner;

    public BombMob(String id) {
        super(id);
        setKind(Kind.THROWN);
        setCharge(-1);
        setAnimated(true);
        setState(-102);
    }

    public BombMob(String id, Kind kind) {
        this(id);
        setKind(kind);
    }

    public BombMob(String id, BombMob mob) {
        super(id, mob);
        setKind(mob.getKind());
        setOwner(mob.getOwner());
        // The state is reset to -102 rather than copied, so a copy starts over while its kind and
        // owner carry across.
        setState(-102);
    }

    public BombMob(ThrownLiftableMob mob) {
        this(mob.id);
        setZ(mob.getZ());
        setAlignment(mob.getAlignment());
        setKind(Kind.THROWN);
        setPosition(mob.getPosition());
    }

    @Override
    public boolean isBlocking() {
        return kind == Kind.THROWN;
    }

    @Override
    public boolean isPushThrough() {
        return kind == Kind.THROWN;
    }

    @Override
    public boolean isLiftable() {
        return kind == Kind.THROWN;
    }

    public Integer getOwner() {
        return owner;
    }

    public void setOwner(Integer owner) {
        this.owner = owner;
    }

    public Kind getKind() {
        return kind;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeBomb(inner);
    }

    protected int getRow() {
        switch (kind) {
            case KAMIKAZE:   return 3;
            case MINE:       return 2;
            case CROSS:      return 1;
            default:         return 0;
        }
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        // The row comes from getRow(): THROWN 0, CROSS 1, MINE 2, KAMIKAZE 3. A glowing MINE, for
        // example, draws row 2 recolored and transparent, while an armed one draws plain row 2.
        if (getState() == STATE_GLOWING || getState() == STATE_EXPLODE) {
            return fact.makeSprite("bombs",getRow(),
                    SpriteTweaks.recolorize(new Pindxed(1280,1280))
                    .add(SpriteTweaks.transparent()));
        } else {
            return fact.makeSprite("bombs",getRow());
        }
    }

    @Override
    public boolean hasSoul() {
        return false;
    }
}
