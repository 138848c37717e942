/*
 * Models a soulless fire ball with a 0.5 by 0.5 hitbox centred on its position, base speed 0.3 and
 * a stored direction vector. Its fire_ball action carries a damage of 1 only when the ball is
 * GOOD-aligned. Setting hitByPlayer or the direction marks the mob as changed.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.json.JSON;

public class FireBallMob extends Mob {
    private static final long serialVersionUID = 1L;
    
    private Vec2D vectorDirection;
    private boolean hitByPlayer;
    
    public FireBallMob(String id) {
        super(id);
        setAlignment(Alignment.EVIL);
        setBounds(new Rect2D(-0.25,-0.25,0.5,0.5));
        // Alignment is EVIL at this point, so the action built here has no damage config. Bounds
        // are set first so the action uses the 0.5 box.
        resetActions();
        setBaseSpeed(0.3);
        setVectorDirection(null);
    }
    
    public boolean isHitByPlayer() {
        return hitByPlayer;
    }

    public void setHitByPlayer(boolean hitByPlayer) {
        this.hitByPlayer = hitByPlayer;
        changed();
    }
    
    public void resetActions() {
        JSON config = null;
        // config stays null for EVIL and NEUTRAL alignment.
        if (getAlignment() == Alignment.GOOD)
            config = JSON.object("damage", 1d);
        getActions().add(new Action("fire_ball", config, getBounds()));
    }
    
    public FireBallMob(String id, FireBallMob other) {
        super(id, other);
        vectorDirection = other.vectorDirection;
    }
    
    public Vec2D getVectorDirection() {
        return vectorDirection;
    }

    public void setVectorDirection(Vec2D vectorDirection) {
        this.vectorDirection = vectorDirection;
        changed();
    }
    
    public boolean hasSoul() {
        return false;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic ifOverride) {
        return factory.makeFireBall(ifOverride);
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factory) {
        return factory.makeSprite("fireball", 0, 
                SpriteTweaks.animationKind(ITweakable.AnimKind.LOOP).add(SpriteTweaks.animationSlowness(1)));
    }
}
