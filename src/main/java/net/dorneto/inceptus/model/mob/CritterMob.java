/*
 * A neutral critter set up from a JSON object that supplies its speed, bounds, sheet name and the
 * sheet rows for its normal, fading-in and fading-out states. The config can be passed directly or
 * named as an asset resolved through the JSON loader, and copies share the same config. Fading
 * states draw the sprite transparent. The critter has half a heart and no soul.
 */
package net.dorneto.inceptus.model.mob;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.logic.mob.IMobLogic;
import net.dorneto.inceptus.logic.mob.IMobLogicFactory;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.SpriteTweaks;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class CritterMob extends Mob {

    private static final long serialVersionUID = 1L;

    public static final int STATE_FADING_IN = 1;
    public static final int STATE_FADING_OUT = 2;

    private JSON config;

    public CritterMob(String id, JSON config) {
        super(id);
        // A null config becomes an empty object, so each lookup below falls back to its default:
        // speed 1/32 (0.03125) and bounds starting at -0.25 with size 0.5.
        if (config == null) {
            config = JSON.object();
        }
        this.config = config;
        setState(-102);
        setAlignment(Alignment.NEUTRAL);
        setBaseSpeed(config.getDouble("speed",
                      1/32.0));
        setBounds(config.get(JSONUtil.cRect2D, "bounds",
                              new Rect2D(-0.25,-0.25,0.5,0.5)));
    }

    public CritterMob(String id, String config) {
        // The name is looked up through the shared Assets JSONLoader; if that returns null, the
        // main constructor treats it as an empty config.
        this(id,
             Assets.getInstance()
                 .getLoader(JSONLoader.class)
                 .get(config));
    }

    public CritterMob(String id, CritterMob mob) {
        super(id, mob);
        this.config = mob.config;
    }

    public JSON config() { return config; }

    @Override
    public double getMaxHearts() {
        return 0.5;
    }

    @Override
    public IMobLogic getLogic(IMobLogicFactory factory, IMobLogic inner) {
        return factory.makeCritter(inner);
    }

    /**
     * Each row key defaults to 0. A config giving only normalSheetRow 3, for example, shows row 3
     * normally and row 0 while fading.
     */
    private int sheetRow() {
        if (getState() == STATE_FADING_IN) {
            return config.getInt("fadingInSheetRow", 0);
        } else if (getState() == STATE_FADING_OUT) {
            return config.getInt("fadingOutSheetRow", 0);
        } else {
            return config.getInt("normalSheetRow", 0);
        }
    }

    protected String sheetName() {
        return config.getString("sheetName");
    }

    @Override
    public ISprite createSpriteImpl(ISpriteFactory fact) {
        ISprite s = fact.makeSprite(sheetName(), sheetRow());
        if (getState() == STATE_FADING_IN ||
            getState() == STATE_FADING_OUT)
        {
            s.addTweak(SpriteTweaks.transparent());
        }
        return s;
    }

    @Override
    public boolean hasSoul() {
        return false;
    }

}
