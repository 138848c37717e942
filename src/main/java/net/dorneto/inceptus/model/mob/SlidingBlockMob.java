/*
 * Models a one-tile block mob that faces a given direction. It has no soul, reports render order
 * -1, and reuses the particle-effect logic. Its sprite is a list of five tile sprites in the
 * stored block appearance, laid out along y or along x depending on how the mob faces.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;

public class SlidingBlockMob extends Mob
{

    private static final long serialVersionUID = 1L;

    /**
     * Appearance passed to every tile sprite. The constructor leaves it null, and
     * setBlockAppearance reports each change through changed().
     */
    private BlockAppearance appearance;

    public SlidingBlockMob(String name, Direction direction) {
        super(name);
        setDirectionFacing(direction);
        // The bounds start at the mob's position and span one unit in each direction.
        setBounds(new Rect2D(0, 0, 1, 1));
    }

    @Override
    public boolean hasSoul() {
        return false;
    }

    @Override
    public int getRenderOrder() {
        return -1;
    }

    public BlockAppearance getBlockAppearance() {
        return appearance;
    }

    public void setBlockAppearance(BlockAppearance astr) {
        this.appearance = astr;
        changed();
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        ISpriteListMaker listMaker = factories.makeSpriteList();
        // A facing with no x component lays the tiles along y; any other facing lays them along x.
        // Either way, tiles 0 and 39 sit at offsets 0 and 1, and tile 38 sits at the midpoint 0.5.
        // The result is a strip two tiles long. For example, facing north (x = 0) puts tile 38 at
        // (0, 0.5).
        if (getDirectionFacing().x == 0) {
            listMaker.addSprite(
                    factories.makeTileSprite(0, appearance, 0, 0));
            listMaker.addSprite(
                    factories.makeTileSprite(0, appearance, 0, 1));
            listMaker.addSprite(factories.makeTileSprite(39,
                    appearance, 0, 0));
            listMaker.addSprite(factories.makeTileSprite(39,
                    appearance, 0, 1));
            listMaker.addSprite(factories.makeTileSprite(38,
                    appearance, 0, 0.5));
        } else {
            listMaker.addSprite(
                    factories.makeTileSprite(0, appearance, 0, 0));
            listMaker.addSprite(
                    factories.makeTileSprite(0, appearance, 1, 0));
            listMaker.addSprite(factories.makeTileSprite(39,
                    appearance, 0, 0));
            listMaker.addSprite(factories.makeTileSprite(39,
                    appearance, 1, 0));
            listMaker.addSprite(factories.makeTileSprite(38,
                    appearance, 0.5, 0));
        }
        return listMaker.make();
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeParticleEffect(strategy);
    }

}
