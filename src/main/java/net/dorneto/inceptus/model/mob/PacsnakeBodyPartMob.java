/*
 * One body segment of the pacsnake, identified by a part number. It moves at the same base speed
 * as PacsnakeMob and carries a touch action over its bounds. Its sprite is row 1 of the pacsnake
 * sheet, and its logic comes from the factory's body-part maker.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class PacsnakeBodyPartMob extends Mob {
    private static final long serialVersionUID = 1L;

    private int partNo;
    private Vec2D nextTilePos;

    public PacsnakeBodyPartMob(String name, int partNo) {
        super(name);
        this.partNo = partNo;
        setBaseSpeed(PacsnakeMob.SPEED);
        // The touch action is built from the bounds as they stand at construction.
        addAction(new Action("touch", getBounds()));
    }

    public PacsnakeBodyPartMob(String name, PacsnakeBodyPartMob mob) {
        super(name, mob);
        // Only partNo is copied here; nextTilePos is left null in the copy.
        partNo = mob.partNo;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic coreLogic) {
        return factory.makePacsnakeBodyPart(coreLogic);
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("pacsnake", 1);
    }

    public int getPartNo() {
        return partNo;
    }

    public void setPartNo(int partNo) {
        this.partNo = partNo;
        changed();
    }

    public Vec2D getNextTilePos() {
        return nextTilePos;
    }

    public void setNextTilePos(Vec2D nextTilePos) {
        this.nextTilePos = nextTilePos;
        changed();
    }

}
