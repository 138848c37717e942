/*
 * Represents a single map tile that can be lifted, keeping its tile index and appearance so it can
 * be drawn while held. Its size is fixed at 1 by 1.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.ILiftable;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class LiftableBlock implements ILiftable {

    private int tileIndex;
    private Vec2D size;
    private BlockAppearance appearance;
    
    public LiftableBlock(int tileIndex, BlockAppearance appearance) {
        this.tileIndex = tileIndex;
        this.appearance = appearance;
        size = new Vec2D(1,1);
    }
    
    public int getTileIndex() {
        return tileIndex;
    }

    public BlockAppearance getAppearance() {
        return appearance;
    }

    @Override
    public ISprite createSprite(ISpriteFactory factory) {
        // Offsets by -0.5 on both axes, which places the tile half a unit up and left of the
        // origin.
        return factory.makeTileSprite(tileIndex, appearance, -0.5, -0.5);
    }
}
