/*
 * Models a hostile spider of one of three kinds, each naming its own sprite sheet, with behaviour
 * from the spider logic. It starts at height 11, and its state drives both height and drawing.
 * State -5 drops it to height 0, removes the shadow and draws row 2. The dangling state draws row
 * 1 and reports the mob as not visible. While dangling it adds a web sprite beside itself once its
 * height is 10 or below.
 */
package net.dorneto.inceptus.model.mob;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SpiderMob extends Mob
{
    private static final long serialVersionUID = 1L;

    /**
     * Each kind carries the sheet name that createSpriteImpl passes to the sprite factory.
     */
    public static enum Kind
    {
        SMILEDER("smileder"), SHARKTULA("sharktula"),
        SKELETON("skeleton-spider");

        public final String sheet;

        private Kind(String sheet) {
            this.sheet = sheet;
        }
    }

    public final static int STATE_DANGLING = 0;

    private Kind kind;

    public SpiderMob(String name, Kind kind) {
        super(name);
        this.kind = kind;
        setAlignment(Alignment.EVIL);
        setAnimated(false);
        setZ(11);
        setBounds(new Rect2D(-5 / 16., -5 / 16., 10 / 16., 10 / 16.));
        resetActions();
    }

    @Override
    public void setState(int state) {
        // The height is reset before super.setState runs, so it is already 0 when state -5 is
        // stored.
        if (state == -5)
            setZ(0);
        super.setState(state);
    }

    public SpiderMob(String name, SpiderMob other) {
        super(name, other);
        this.kind = other.kind;
    }

    public Kind getKind() {
        return kind;
    }

    @Override
    public double getMaxHearts() {
        // Sharktula gets four hearts; smileder and skeleton spider get three.
        return kind == Kind.SHARKTULA ? 4 : 3;
    }

    public void resetActions() {
        getActions().clear();
        addAction(new Action("touch", getBounds()));
    }

    protected ISpriteTweak getTweaks() {
        return SpriteTweaks.animationKind(
                isAnimated() ? ITweakable.AnimKind.LOOP : ITweakable.AnimKind.NONE);
    }

    protected int getSpriteRow() {
        if (getState() == STATE_DANGLING) return 1;
        if (getState() == -5) return 2;
        return 0;
    }

    @Override
    public boolean isVisible() {
        return getState() != STATE_DANGLING;
    }

    @Override
    public boolean hasShadow() {
        return super.hasShadow() && getState() != -5;
    }

    @Override
    protected boolean hasJumpAnimation() {
        return true;
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory factories) {
        // While dangling above height 10, nothing is drawn. At the starting height of 11, for
        // example, the method returns null.
        if (getState() == STATE_DANGLING && getZ() > 10) return null;
        ISprite sprite = factories.makeSprite(kind.sheet, getSpriteRow(),
                    getTweaks());
        if (getState() == STATE_DANGLING) {
            ISpriteListMaker listMaker = factories.makeSpriteList();
            listMaker.addSprite(sprite);
            // The web is offset half a unit opposite the facing vector. For example, a facing
            // vector of (1, 0) gives an offset of (-0.5, 0).
            listMaker.addSprite(factories.makeSprite("spiderweb", 0, 
                SpriteTweaks.translate(
                    getDirectionFacing().toVec2D().multiply(-0.5))));
            sprite = listMaker.make();
        }
        return sprite;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factories, IMobLogic strategy) {
        return factories.makeSpider(strategy);
    }

}
