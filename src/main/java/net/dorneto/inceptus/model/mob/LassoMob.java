/*
 * Models a lasso thrown by another mob that extends, shrinks or grapples and tracks its length. It
 * stores the owner's and the grappled mob's ids rather than references. Its sprites and action
 * overrides come from the JSON config given at creation. It draws a chain of parts along its
 * facing, takes no damage and has no soul.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;

public class LassoMob extends Mob {
    private static final long serialVersionUID = 1L;
    
    public static final int STATE_EXTENDING = 0;
    public static final int STATE_SHRINKING = 1;
    public static final int STATE_GRAPPLING = 2;
    
    private String ownerMobId;
    private String grappledMobId;
    private double length;
    private JSON config;
    private Spriter partSpriter;
    private Spriter endPartSpriter;
    
    public LassoMob(String id, Mob ownerMob, JSON config) {
        super(id);
        setDirectionFacing(ownerMob.getDirectionFacing());
        length = 0;
        this.config = config;
        ownerMobId = ownerMob.id;
        grappledMobId = null;
        // config must be non-null here because both part spriters are read from it at once. The
        // facing is copied from the owner only at creation.
        partSpriter = Spriter.fromJSON(config().get("partSprite"));
        endPartSpriter = Spriter.fromJSON(config().get("endPartSprite"));
    }
    
    public JSON config() {
        return config;
    }
    
    public void resetAction() {
        addAction(new Action("lasso_touch", config().opt("actionOverrides"),
                getDirectionFacing(), getBounds()));
    }
    
    public String getOwnerMobId() {
        return ownerMobId;
    }
    
    public String getGrappledMobId() {
        return grappledMobId;
    }

    public void setGrappledMobId(String grappledMobId) {
        this.grappledMobId = grappledMobId;
        changed();
    }

    public double getLength() {
        return length;
    }
    
    public void setLength(double length) {
        this.length = length;
        changed();
    }

    @Override
    public boolean hasSoul() {
        return false;
    }
    
    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        ISpriteListMaker spriteList = factory.makeSpriteList();
        
        // Worked example for facing vector (1,0) and length 2.5: ceil is 3, v is (-0.5,0), v2 is
        // (3,0), and clip has x 0.5, width 4 and height 1. Parts go at x -0.5 and 0.5, with the
        // first one clipped, and the end piece goes at 1.5.
        Vec2D v = getDirectionFacing().toVec2D().multiply(length - Math.ceil(length));
        double x = v.x;
        double y = v.y;
        Vec2D v2 = getDirectionFacing().toVec2D().multiply(Math.ceil(length));
        Rect2D clip = new Rect2D(
                -v.x + (v2.x<0?v2.x:0),
                -v.y + (v2.y<0?v2.y:0),
                Math.abs(v2.x)+1,
                Math.abs(v2.y)+1
                );
        
        for (int i = 0; i < Math.ceil(length)-1; i++) {
            ISprite ps = partSpriter.createSprite(factory);
            ps.setX(x);
            ps.setY(y);
            if (i == 0)
                ps.clip(clip);
            x += getDirectionFacing().x;
            y += getDirectionFacing().y;
            spriteList.addSprite(ps);
        }
        
        // When length is above 0 and at most 1, the loop never runs, so the end piece is the first
        // piece and takes the clip. At length 0 the list is empty.
        if (length > 0) {
            ISprite ps2 = endPartSpriter.createSprite(factory);
            if (Math.ceil(length) == 1)
                ps2.clip(clip);
            ps2.setX(x);
            ps2.setY(y);
            spriteList.addSprite(ps2);
        }
        
        return spriteList.make();
    }
    
    @Override
    public boolean takingDamage() {
        return false;
    }
    
    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeLasso(ifOverride);
    }
}
