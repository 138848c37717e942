/*
 * Holds the settings for drawing one game object and turns them into a sprite through an
 * ISpriteFactory on demand. Most setters call changed(), which forwards to the parent GameObject
 * so it can react to the new look. createSprite picks one of four sources in priority order (a
 * cloned mob, a line, a map tile, or a sprite-sheet row) and applies the colour, animation and
 * transparency tweaks gathered from the fields. Every sprite it builds gets the same listener,
 * which re-fires "animation finished" to this object's own listeners. fromJSON builds an instance
 * from a data description.
 */
package net.dorneto.inceptus.view;

import java.io.Serializable;
import java.util.Objects;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.EventManager;
import net.dorneto.gameutil.SerialClone;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.mob.ISpriter;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class Spriter implements Serializable, ISpriter {

    /**
     * Receives the animation-finished event that events() re-fires from any sprite built by
     * createSprite.
     */
    public static interface IListener {
        void animationFinished(Spriter spriter);
    }

    private static final long serialVersionUID = 1L;

    /**
     * Receives changed() calls from the setters; when null, changes are not reported to anyone.
     */
    protected GameObject parent;

    protected String sheetName;
    protected String fallbackSheetName;
    protected int sheetRow;
    protected ISpriteTweak tweak;
    protected Direction d;
    protected IPindxed colors;
    protected ITweakable.AnimKind animationKind;
    protected Integer animationSlowness;
    protected Mob fromMob;
    protected boolean blank;
    protected boolean transparent;
    /**
     * Handed to sheet sprites as their beam length; setLength notifies the parent only on jumps
     * larger than 1/16.
     */
    protected double length;
    protected Integer fixedFrame;
    protected Vec2D lineTarget;
    protected Vec2D offset;
    protected double scale = 1.0;
    protected GameItem.IModifier modifier;
    protected Integer blockIndex;
    protected BlockAppearance blockAppearance;

    /**
     * Transient, so it is null after deserialization; spriteListener() recreates it on first use.
     */
    protected transient ISprite.IListener spriteListener;

    /**
     * Transient like spriteListener and created lazily by events(), so listeners are not
     * serialized.
     */
    protected transient EventManager<IListener,Spriter> events;

    protected static final EventManager.Invoker<IListener,Spriter> EVENT_ANIMATION_FINISHED =
        new EventManager.Invoker<IListener,Spriter>() {
            public void invoke(IListener listener, Spriter spriter) {
                listener.animationFinished(spriter);
            }
        };

    /**
     * Faces O by default; the GameObject constructor below does not call this one, so its
     * direction stays null.
     */
    public Spriter() {
        this.d = Direction.O;
    }

    public Spriter(String sheet, int row) {
        this();
        this.sheetName = sheet;
        this.sheetRow = row;
    }

    public Spriter(GameObject parent) {
        this.parent = parent;
    }

    /**
     * The parent is still null while copyFrom runs, so its setters notify no one; blockIndex,
     * blockAppearance and the parent are not copied.
     */
    public Spriter(Spriter that) {
        copyFrom(that);
    }

    public Integer getBlockIndex() {
        return blockIndex;
    }

    public void setBlockIndex(Integer blockIndex) {
        this.blockIndex = blockIndex;
    }

    public BlockAppearance getBlockAppearance() {
        return blockAppearance;
    }

    public void setBlockAppearance(BlockAppearance blockAppearance) {
        this.blockAppearance = blockAppearance;
    }

    public GameItem.IModifier getModifier() {
        return modifier;
    }

    public void setModifier(GameItem.IModifier modifier) {
        this.modifier = modifier;
    }

    public Vec2D getOffset() {
        return offset;
    }

    public void setOffset(Vec2D vec) {
        this.offset = vec;
        changed();
    }

    public Vec2D getLineTarget() {
        return lineTarget;
    }

    public void setLineTarget(Vec2D v) {
        // Notifies the parent only on a real change; Objects.equals treats two nulls as equal.
        if (!Objects.equals(lineTarget, v)) {
            lineTarget = v;
            changed();
        }
    }

    public Integer getFixedFrame() {
        return fixedFrame;
    }

    public void setFixedFrame(Integer fixedFrame) {
        if (!Objects.equals(this.fixedFrame, fixedFrame)) {
            this.fixedFrame = fixedFrame;
            changed();
        }
    }

    public double getLength() {
        return length;
    }

    /**
     * Example: going from 2.0 to 2.05 differs by 0.05, under 0.0625, so the value is stored
     * silently; going to 2.1 notifies the parent.
     */
    public void setLength(double length) {
        // Only notify the parent when the length changes noticeably
        if (Math.abs(length - this.length) > 1.0/16) {
            this.length = length;
            changed();
        }
        else {
            this.length = length;
        }
    }

    public EventManager<IListener, Spriter> events() {
        // Created on first use because the field is transient.
        if (events == null)
            events = new EventManager<>();
        return events;
    }

    protected ISprite.IListener spriteListener() {
        if (spriteListener == null) {
            spriteListener = new ISprite.IListener() {
                @Override
                public void animationFinished(ISprite sprite) {
                    // Every sprite built by createSprite shares this single listener, and it
                    // reports this Spriter, not the sprite, to listeners.
                    events().fire(EVENT_ANIMATION_FINISHED, Spriter.this);
                }
            };
        }
        return spriteListener;
    }

    public boolean isBlank() {
        // A missing sheet name counts as blank even when the flag is false; createSprite returns
        // null for a blank sheet sprite.
        return blank || sheetName == null;
    }

    public void setBlank(boolean isBlank) {
        this.blank = isBlank;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        changed();
    }

    public static Spriter fromMob(Mob mob) {
        Spriter tmp = new Spriter();
        // The mob is cloned so that facing S and clearing its actions never touch the live mob.
        tmp.fromMob = SerialClone.clone(mob);
        tmp.fromMob.setDirectionFacing(Direction.S);
        tmp.fromMob.getActions().clear();
        return tmp;
    }

    public void copyFrom(Spriter that) {
        setSheetName(that.getSheetName());
        setFallbackSheetName(that.getFallbackSheetName());
        setSheetRow(that.getSheetRow());
        setTweak(that.getTweak());
        setDirection(that.getDirection());
        setColors(that.getColors());
        setAnimationKind(that.getAnimationKind());
        setAnimationSlowness(that.getAnimationSlowness());
        // Assigned directly rather than cloned, so both Spriters share the same mob instance.
        fromMob = that.fromMob;
        // Copies the derived value, so a source with no sheet name produces an explicitly blank
        // copy.
        setBlank(that.isBlank());
        setModifier(that.getModifier());
        setOffset(that.getOffset());
        setLineTarget(that.getLineTarget());
        setFixedFrame(that.getFixedFrame());
        setLength(that.getLength());
        setTransparent(that.isTransparent());
        setScale(that.getScale());
    }

    public Spriter copy() {
        return new Spriter(this);
    }

    public GameObject getParent() {
        return parent;
    }

    public Spriter setParent(GameObject parent) {
        this.parent = parent;
        return this;
    }

    public String getFallbackSheetName() {
        return fallbackSheetName;
    }

    public Spriter setFallbackSheetName(String fallbackSheetName) {
        this.fallbackSheetName = fallbackSheetName;
        changed();
        return this;
    }

    public String getSheetName() {
        return sheetName;
    }

    public Spriter setSheetName(String sheetName) {
        this.sheetName = sheetName;
        changed();
        return this;
    }

    public int getSheetRow() {
        return sheetRow;
    }

    public Spriter setSheetRow(int sheetRow) {
        this.sheetRow = sheetRow;
        changed();
        return this;
    }

    public ISpriteTweak getTweak() {
        return tweak;
    }

    public Spriter setTweak(ISpriteTweak tweak) {
        this.tweak = tweak;
        changed();
        return this;
    }

    public Direction getDirection() {
        return d;
    }

    public Spriter setDirection(Direction direction) {
        // Compared by reference, which is enough for enum constants; an unchanged direction
        // triggers no notification.
        if (this.d != direction) {
            this.d = direction;
            changed();
        }
        return this;
    }

    public IPindxed getColors() {
        return colors;
    }

    public ITweakable.AnimKind getAnimationKind() {
        return animationKind;
    }

    public boolean isLooping() {
        // An unset animation kind counts as looping.
        return animationKind == null || animationKind == ITweakable.AnimKind.LOOP;
    }

    public Spriter setAnimationKind(ITweakable.AnimKind animationKind) {
        this.animationKind = animationKind;
        changed();
        return this;
    }

    public Integer getAnimationSlowness() {
        return animationSlowness;
    }

    public Spriter setAnimationSlowness(Integer animationSlowness) {
        this.animationSlowness = animationSlowness;
        changed();
        return this;
    }

    public Spriter setColors(IPindxed colors) {
        this.colors = colors;
        changed();
        return this;
    }

    protected void changed() {
        if (getParent() != null)
            getParent().changed();
    }

    @Override
    public ISprite createSprite(ISpriteFactory factory) {
        // Tweaks are chained in a fixed order: colours, the stored tweak, then animation kind,
        // slowness and transparency when set.
        ISpriteTweak tmpTweak = SpriteTweaks.colorize(colors).add(getTweak());
        if (getAnimationKind() != null)
            tmpTweak = tmpTweak.add(SpriteTweaks.animationKind(getAnimationKind()));
        if (getAnimationSlowness() != null)
            tmpTweak = tmpTweak.add(SpriteTweaks.animationSlowness(getAnimationSlowness()));
        if (transparent)
            tmpTweak = tmpTweak.add(SpriteTweaks.transparent());

        // Only the first matching source is used: a mob beats a line target, which beats a block
        // index, which beats the sheet. Each branch adds the shared listener.
        if (fromMob != null) {
            ISprite tmpSprite = fromMob.createSprite(factory);
            tmpSprite.addTweak(tmpTweak);
            // A mob sprite takes this Spriter's direction, not the S that fromMob set on the
            // clone.
            tmpSprite.setDirectionFacing(getDirection());
            tmpSprite.events().addListener(spriteListener());
            return tmpSprite;
        }
        else if (lineTarget != null) {
            ISprite tmpSprite = factory.makeLine(0, 0, lineTarget);
            tmpSprite.addTweak(tmpTweak);
            tmpSprite.events().addListener(spriteListener());
            return tmpSprite;
        }
        else if (blockIndex != null) {
            // Here the offset gives the tile's position directly instead of being added to a
            // sprite position, and length, scale, fixedFrame and the modifier are not applied.
            ISprite tmpSprite = factory
                    .makeTileSprite(blockIndex, blockAppearance,
                            offset != null ? offset.x : 0,
                            offset != null ? offset.y : 0);
            tmpSprite.addTweak(tmpTweak);
            tmpSprite.events().addListener(spriteListener());
            return tmpSprite;
        }
        else {
            if (isBlank())
                return null;

            ISprite tmp = factory.makeSprite(
                    factory.alt(getFallbackSheetName(), getSheetName()),
                    getSheetRow(),
                    tmpTweak,
                    getDirection());
            // The listener goes on the unmodified sprite, before the modifier may return a
            // different sprite.
            tmp.events().addListener(spriteListener());
            tmp.setBeamLength(length);
            tmp.setFixedFrame(fixedFrame);
            if (modifier != null)
                tmp = modifier.createModifiedSprite(factory, tmp);
            // The offset is added after the modifier runs, so it moves whichever sprite is
            // returned.
            if (offset != null) {
                tmp.setX(tmp.getX() + offset.x);
                tmp.setY(tmp.getY() + offset.y);
            }
            tmp.setScale(scale);
            return tmp;
        }
    }

    public static Spriter fromJSON(JSON json) {
        Spriter spriter = new Spriter();
        // A description without "sheet" produces a blank Spriter; row defaults to 0.
        if (json.has("sheet"))
            spriter.setSheetName(json.getString("sheet"));
        else
            spriter.setBlank(true);
        spriter.setSheetRow(json.getInt("row", 0));
        if (json.has("colors"))
            spriter.setColors(Pindxed.fromJSON(json.get("colors")));
        if (json.has("direction"))
            spriter.setDirection(json.get(JSONUtil.cEnum(Direction.class), "direction"));
        // "animation" and "animationSlowness" are passed on even when missing; a null kind reads
        // as looping in isLooping.
        spriter.setAnimationKind(json.opt(JSONUtil.cEnum(ITweakable.AnimKind.class), "animation"));
        spriter.setAnimationSlowness(json.optInt("animationSlowness"));
        spriter.setTransparent(json.getBoolean("transparent", false));
        if (json.has("offset"))
            spriter.setOffset(json.get(JSONUtil.cVec2D, "offset"));
        if (json.has("fixedFrame"))
            spriter.setFixedFrame(json.getInt("fixedFrame"));
        return spriter;
    }

}
