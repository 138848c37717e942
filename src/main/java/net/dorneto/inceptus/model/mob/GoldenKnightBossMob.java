/*
 * Makes a tougher, faster knight boss with 10 hearts, a speed multiplier of 2 against the knight's
 * 1.0, and a recoloured sprite.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.SpriteTweaks;

public class GoldenKnightBossMob extends KnightBossMob {
    private static final long serialVersionUID = 1L;

    public GoldenKnightBossMob(String id) {
        super(id);
    }
    
    public GoldenKnightBossMob(String id, KnightBossMob other) {
        super(id, other);
    }
    
    public double getMaxHearts() {
        return 10;
    }
    
    private static final IPindxed SPRITE_COLORS = new Pindxed(0x330, 0x552);
    
    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        // The parent still chooses the row, facing and stun flash; the recolour tweak is only
        // layered on the finished sprite.
        ISprite s = super.createSpriteImpl(factory);
        s.addTweak(SpriteTweaks.recolorize(SPRITE_COLORS));
        return s;
    }
    
    @Override
    public double getSpeedMultiplier() {
        return 2;
    }
}
