/*
 * Draws one animated picture from a named spritesheet onto a shared Graphics2D, with its position
 * given in 16-pixel tile units. Callers set it up through setters, usually from SpriteFactory,
 * then call draw() once per tick. draw() saves the transform, applies scale, draw offset, position
 * and an optional clip, hands off to drawTransformed, then restores the saved state.
 * drawTransformed picks the blend mode and palette from the flash, red-flash and recolor flags. It
 * then draws a single frame, a three-part beam, or a red placeholder square. getSpriteFrameNum
 * turns the per-draw frameCount into a frame index for the animation kind, and tells listeners
 * when an animation has run past its last frame.
 */
package net.dorneto.inceptus.frontend.sprites;

import assets.Assets;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.EventManager;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class Sprite implements ISprite {

    public enum OffsetMode {
        NORMAL,
        DIALOGUE
    }

    /**
     * Shared invoker passed to events().fire so that each listener receives animationFinished for
     * the sprite that fired it.
     */
    protected static final EventManager.Invoker<ISprite.IListener,ISprite> EVENT_ANIMATION_FINISHED =
    new EventManager.Invoker<ISprite.IListener, ISprite>() {
        @Override
        public void invoke(ISprite.IListener listener, ISprite sprite) {
            listener.animationFinished(sprite);
        }
    };

    /**
     * Spritesheet name; setName resolves it to the spritesheet field, which the drawing code
     * reads.
     */
    protected String              name = "error";
    protected double              x = 0;
    protected double              y = 0;
    protected double              scale = 1;
    protected int                 row;
    protected Graphics2D          g = null;
    protected Spritesheet         spritesheet;
    protected ViewDrawer          vd = null;
    protected Palette             palette = null;
    protected Direction           directionFacing;
    /**
     * Incremented by every draw(), including blinked-out ticks, so the animation keeps its timing
     * while the sprite is hidden.
     */
    protected long                frameCount;
    protected Long                expirationTime;
    protected Rect2D              clip;
    /**
     * Beam length in tile units; only drawBeamTransformed reads it.
     */
    protected double              beamLength;
    /**
     * When non-null, this overrides timed animation, and getSpriteFrameNum wraps it with modulo
     * the row's frame count.
     */
    protected Integer             fixedFrame;
    protected OffsetMode          offsetMode;
    protected IPindxed            pindx       = new Pindxed();
    /**
     * Used as a right-shift of the frame counter, so the default of 2 holds each frame for 4
     * ticks.
     */
    protected int                 animationSlowness = 2;
    protected boolean             flashInvert,
                                  flashDamage,
                                  blink,
                                  flashRed = false,
                                  recolor = false;
    protected ITweakable.AnimKind animationKind = ITweakable.AnimKind.LOOP;
    protected ITweakable.BlendMode blendMode = ITweakable.BlendMode.NORMAL;

    /**
     * Created lazily by events(); transient, so it is left out of Java serialization and rebuilt
     * on the next events() call.
     */
    protected transient EventManager<ISprite.IListener,ISprite> events;

    @Override
    public EventManager<ISprite.IListener, ISprite> events() {
        if (events == null)
            events = new EventManager<ISprite.IListener, ISprite>();
        return events;
    }

    @Override
    public void clip(Rect2D clip) {
        this.clip = clip;
    }

    /**
     * The shadow is shown only if the config defines one and the current row is not in the
     * optional "hideShadow" integer set; with no spritesheet there is no shadow.
     */
    public boolean hasShadow() {
        if (spritesheet == null) return false;
        SpritesheetConfig sscfg = spritesheet.getConfig();
        return sscfg.optShadow() != null &&
            (!sscfg.getConfig().has("hideShadow") ||
             !sscfg.getConfig()
               .get(JSONUtil.cHashSet(JSON.cInt), "hideShadow").contains(row));
    }

    public ISprite getShadow(ISpriteFactory factory) {
        // Builds a new sprite on the same spritesheet name, with the config's shadow value passed
        // as the row.
        return factory.makeSprite(getName(), spritesheet.getConfig().optShadow());
    }

    @Override
    public void setBeamLength(double d) {
        beamLength = d;
    }

    public OffsetMode getOffsetMode() {
        return offsetMode;
    }

    public void setOffsetMode(OffsetMode offsetMode) {
        this.offsetMode = offsetMode;
    }

    @Override
    public void setRecolorize(boolean b) {
        recolor = b;
    }

    @Override
    public void setScale(double s) {
        scale = s;
    }

    protected void setComposite(ITweakable.BlendMode mode) {
        // NORMAL leaves the current composite in place; draw() restores the composite after
        // drawing, so modes set here do not leak to later sprites.
        switch (mode) {
        case NORMAL:
            break;
        case TRANSPARENT:
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    0.5f));
            break;
        case MULTIPLY:
            g.setComposite(MultiplyComposite.getInstance());
            break;
        case INVERT:
            g.setComposite(InvertComposite.getInstance());
            break;
        }
    }

    @Override
    public void draw() {

        // Blinking sprites are hidden on every other tick
        if (blink && (vd.getTickNum() & 1) == 0 && FrontendConfig.getConfig().
                get(FrontendConfig.BoolOption.FLICKER_EFFECTS)) {
            frameCount++;
            return;
        }

        // Saved so that the scale and translation below can be undone at the end of draw().
        AffineTransform oldt = g.getTransform();

        // Scale is applied before the translation, so the offset is scaled too: with scale 2 and x
        // = 1, the sprite moves 32 device pixels.
        if (scale != 1)
            g.scale(scale, scale);

        Vec2D v = getDrawOffset();
        double x = getX();
        double y = getY();
        x += v.x; y += v.y;

        // Tile units become pixels and are truncated toward zero: x = 1.5 with a zero draw offset
        // gives 24 px.
        g.translate((int)(x*16.0),
                    (int)(y*16.0));

        Graphics2D g = this.g;
        if (clip != null) {
            // The clip goes on a copy so the shared Graphics2D keeps its own clip; the rectangle
            // is in the already translated coordinates.
            g = (Graphics2D) this.g.create();
            g.clipRect((int)(clip.x * 16.0),
                       (int)(clip.y * 16.0),
                       (int)(clip.w * 16.0),
                       (int)(clip.h * 16.0));
        }

        Composite oldComposite = g.getComposite();
        Graphics2D shared = this.g;
        // The sub-draw methods draw through the field g, so it is pointed at the clipped copy for
        // the call and restored in finally even if drawing throws.
        this.g = g;
        try {
            drawTransformed(g);
        } finally {
            this.g = shared;
        }
        g.setComposite(oldComposite);

        // A copy made for clipping is disposed here; with no clip, g is the shared object and is
        // left open.
        if (g != this.g) {
            g.dispose();
            g = this.g;
        }

        g.setTransform(oldt);

        ++frameCount;
    }

    @Override
    public void setFixedFrame(Integer i) {
        fixedFrame = i;
    }

    @Override
    public Integer getFixedFrame() {
        return fixedFrame;
    }

    protected int getSpriteFrameNum(int row) {
        // RANDOM chooses a random row and a random frame index within that row's frame count; with
        // flicker effects off it stays on frame 0.
        if (getAnimationKind() == ITweakable.AnimKind.RANDOM) {
            if (!FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FLICKER_EFFECTS))
                return 0;

            int row2 = (int) (Math.random() * spritesheet.getConfig().getRowCount());
            return (int) (Math.random() * spritesheet.framesForRow(row2));
        }
        else {
            int nFrames = spritesheet.framesForRow(row);
            if (fixedFrame != null)
                return fixedFrame % nFrames;
            if (getAnimationKind() == ITweakable.AnimKind.NONE) return 0;

            // With a per-row cycle time, the whole row plays once per cycle. For example, at 60
            // fps with 0.5 s and 4 frames, secondsInFrames is 30 and frameCount 15 gives frame 2.
            // Without one, frame is frameCount shifted by the slowness.
            Double seconds = spritesheet.getConfig().optCycle(row);
            long frame;
            if (seconds != null) {
                int secondsInFrames = Math.max(1,
                        (int)(vd.getDesiredFrameRate()*seconds));
                frame = frameCount * nFrames / secondsInFrames;
            }
            else
                frame = frameCount >> getAnimationSlowness();

            // This fires on every call while frame ≥ nFrames, not just once. At frameCount 30 in
            // the example above, frame is 4: LOOP gives 0, FORWARDS gives 3, REVERSE gives 0.
            if (frame >= nFrames) {
                events().fire(EVENT_ANIMATION_FINISHED, this);
            }
            switch (getAnimationKind()) {
            case LOOP:
                // LOOP without a cycle time counts from the view drawer's global frame number, so
                // such looping sprites run in step with one another rather than with their own
                // frameCount.
                if (seconds == null)
                    frame = vd.getFrameNum() >> getAnimationSlowness();
                return (int)(frame % nFrames);
            case FORWARDS:
                return (int)(Math.min(nFrames-1, frame));
            case REVERSE:
                return (int)(Math.max(0, (nFrames-1) - frame));
            case END:
                return nFrames-1;
            default:
                return 0;
            }
        }
    }

    private boolean isFlash() {
        return isFlashDamage() || isFlashInvert();
    }

    /**
     * Works on local copies so the flash effects below change only this draw and leave the
     * sprite's fields untouched.
     */
    protected void drawTransformed(Graphics2D g) {
        IPindxed pindx = this.pindx;
        Palette palette = this.palette;
        ITweakable.BlendMode blendMode = this.blendMode;
        // Flashing inverts for 4 ticks and then draws normally for 4 ticks; with flicker effects
        // off, the sprite stays inverted the whole time.
        if (isFlash() && (((vd.getTickNum() >> 2) % 2 == 0 ||
                !FrontendConfig.getConfig().get(
                        FrontendConfig.BoolOption.FLICKER_EFFECTS))))
            blendMode = ITweakable.BlendMode.INVERT;
        // Red flash switches on for 8 ticks and off for 8 ticks. It uses a fixed colorize and the
        // recolor palette, and it is not gated by the flicker option.
        if (isFlashRed() && (((vd.getTickNum() >> 3) % 2 == 0)))
        {
            pindx = new Pindxed(512,768,0x500,0x522);
            palette = Palettes.getRecolorPalette();
        }
        // Recolor replaces the palette on every draw and wins over the red-flash palette, but the
        // red-flash colorize still applies.
        if (recolor) palette = Palettes.getRecolorPalette();
        setComposite(blendMode);
        if (spritesheet == null || vd == null)
        {
            // Placeholder drawn as a red 16×16 px square when the sprite has no spritesheet or no
            // view drawer.
            g.setColor(new Color(0xff, 0, 0));
            g.fillRect(0, 0, 16, 16);
        }
        else if (spritesheet.getConfig().isBeam())
            drawBeamTransformed(palette, pindx);
        else
            drawSpriteTransformed(palette, pindx);
    }

    protected void drawSpriteTransformed(Palette palette, IPindxed pindx)
    {
        Picture pic = applyAltPalettes(spritesheet.getSprite(row,
                getSpriteFrameNum(row), directionFacing));
        // Draws at the origin, because draw() has already translated g to the sprite's position.
        palette.drawPicture(g, pic, 0, 0, pindx);
    }

    // Beam rows: start at row, repeated middle at row+1, end at row+2
    protected void drawBeamTransformed(Palette palette, IPindxed pindx)
    {
        // A beam shorter than the smaller side of one piece, in pixels, draws nothing at all.
        if (beamLength*16.0 < Math.min(
                spritesheet.getConfig().getWidth(),
                spritesheet.getConfig().getHeight()))
            return;
        Picture pic = applyAltPalettes(spritesheet.getSprite(row,
                getSpriteFrameNum(row), directionFacing));
        Vec2I pos = new Vec2I(0,0);
        palette.drawPicture(g, pic, pos.x, pos.y, pindx);
        // Step is one piece's size along the facing axis, in tiles; a 16 px tall piece facing
        // vertically gives step 1, and posStep is then 16 px in that direction.
        double step = 1.0 * (directionFacing.y != 0 ?
                spritesheet.getConfig().getHeight() :
                spritesheet.getConfig().getWidth())/16.0;
        Vec2D vstep = directionFacing.toVec2D().multiply(step*16.0);
        Vec2I posStep = vstep.floor();
        pos = pos.add(posStep);
        pic = applyAltPalettes(spritesheet.getSprite(row + 1,
                getSpriteFrameNum(row + 1), directionFacing));
        // Middle pieces go in while d + step ≤ beamLength. For beamLength 4 and step 1, d runs
        // 0.5, 1.5 and 2.5, so the beam is a start at 0, middles at 1 to 3 and an end at 4.
        for (double d = step/2; d+step <= beamLength; d += step) {
            palette.drawPicture(g, pic, pos.x, pos.y, pindx);
            pos = pos.add(posStep);
        }
        pic = applyAltPalettes(spritesheet.getSprite(row + 2,
                getSpriteFrameNum(row + 2), directionFacing));
        palette.drawPicture(g, pic, pos.x, pos.y, pindx);
    }

    protected Picture applyAltPalettes(Picture pic) {
        List<Map<Integer,Integer>> optPalettes =
            spritesheet.getConfig().optPalettes();
        if (optPalettes != null) {
            // Chooses among the configured alternate palettes by the hash of the sprite's own
            // colorize field, not the red-flash override. The sign bit is masked off so the index
            // can't go negative: a hashCode of -7 with 3 palettes gives index 1. The same colorize
            // always picks the same palette.
            int hash = (pindx.hashCode() & 0x7fffffff) % optPalettes.size();
            pic = new Pictures.PaletteSwap(pic, optPalettes.get(hash));
        }
        return pic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The lookup runs on every call; a null name leaves spritesheet null, which draws the red
        // placeholder.
        SpritesheetRegistry sr = Assets.getInstance().getRegistry(
                SpritesheetRegistry.class);
        spritesheet = (name == null ? null : sr.get(name));
    }

    public Vec2D getDrawOffset() {
        // Offset in tile units, added to the position in draw(); it is zero when there is no
        // spritesheet.
        if (spritesheet == null) return new Vec2D(0,0);
        else return spritesheet.getConfig().drawOffset();
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public void setX(double x) {
        this.x = x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setY(double y) {
        this.y = y;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public ViewDrawer getViewDrawer() {
        return vd;
    }

    public void setViewDrawer(ViewDrawer vd) {
        this.vd = vd;
    }

    public Graphics2D getGraphics() {
        return g;
    }

    @Override
    public void setGraphics(Graphics2D g) {
        this.g = g;
    }

    public Palette getPalette() {
        return palette;
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
    }

    @Override
    public void addTweak(ISpriteTweak tweak) {
        // The tweak is applied right away to the current fields and is not stored, so later
        // setters can override what it set.
        tweak.apply(this);
    }

    public boolean getAllowAnimate() {
        return getAnimationKind() != ITweakable.AnimKind.NONE;
    }

    @Override
    public void setDirectionFacing(Direction directionFacing) {
        this.directionFacing = directionFacing;
    }

    @Override
    public ITweakable.AnimKind getAnimationKind() {
        return animationKind;
    }

    @Override
    public int getAnimationSlowness() {
        return animationSlowness;
    }

    @Override
    public boolean isFlashInvert() {
        return flashInvert;
    }

    @Override
    public boolean isFlashDamage() {
        return flashDamage;
    }

    @Override
    public void setAnimationKind(ITweakable.AnimKind animationKind) {
        this.animationKind = animationKind;
    }

    @Override
    public void setAnimationSlowness(int animationSlowness) {
        this.animationSlowness = animationSlowness;
    }

    @Override
    public void setFlashInvert(boolean flashInvert) {
        this.flashInvert = flashInvert;
    }

    @Override
    public void setFlashDamage(boolean flashDamage) {
        this.flashDamage = flashDamage;
    }

    @Override
    public IPindxed getColorize() {
        return pindx;
    }

    @Override
    public void setColorize(IPindxed pindx) {
        this.pindx = pindx;
    }

    @Override
    public Direction getDirectionFacing() {
        return directionFacing;
    }

    @Override
    public void translate(double x, double y) {
        this.x += x;
        this.y += y;
    }

    @Override
    public boolean isTransparent() {
        return blendMode == ITweakable.BlendMode.TRANSPARENT;
    }

    @Override
    public void setTransparent(boolean transparent) {
        // Clearing transparency resets only TRANSPARENT to NORMAL; any other blend mode set
        // elsewhere is kept.
        if (transparent)
            blendMode = ITweakable.BlendMode.TRANSPARENT;
        else if (blendMode == ITweakable.BlendMode.TRANSPARENT)
            blendMode = ITweakable.BlendMode.NORMAL;
    }

    @Override
    public boolean isBlink() {
        return blink;
    }

    @Override
    public void setBlink(boolean b) {
        blink = b;
    }

    @Override
    public void setFlashRed(boolean flashRed) {
        this.flashRed = flashRed;
    }

    @Override
    public boolean isFlashRed() {
        return flashRed;
    }

    @Override
    public void setBlendMode(ITweakable.BlendMode mode) {
        this.blendMode = mode;
    }

    @Override
    public Long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public void setExpirationTime(Long expirationTime) {
        this.expirationTime = expirationTime;
    }

}
