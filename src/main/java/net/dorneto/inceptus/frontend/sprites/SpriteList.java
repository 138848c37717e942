/*
 * Groups several sprites so they draw and take settings as one sprite at the list's position. Most
 * setters update the list's own field first, then pass the value to the children present at that
 * moment; sprites added later do not get it. Some setters reach only children that are Sprite
 * instances, while others go to every ISprite. Shadow and expiration queries are answered from the
 * children.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteList;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.ITweakable;

public class SpriteList extends Sprite implements ISpriteList {

    /**
     * Public so SpriteListMaker can append children directly.
     */
    public List<ISprite> list = new ArrayList<ISprite>();
    /**
     * Shadows Sprite's field of the same name and caches the earliest child expiration found by
     * getExpirationTime.
     */
    private Long expirationTime;

    public SpriteList() {
        super();
    }

    @Override
    public void setBeamLength(double d) {
    }

    @Override
    public void clip(Rect2D clip) {
        for (ISprite s : list)
            if (s instanceof Sprite)
                s.clip(clip);
    }

    @Override
    public boolean hasShadow() {
        // True if any Sprite child has a shadow; getShadow returns the shadow of the first such
        // child.
        for (ISprite s : list)
            if (s instanceof Sprite && ((Sprite)s).hasShadow())
                return true;
        return false;
    }

    @Override
    public ISprite getShadow(ISpriteFactory factory) {
        for (ISprite s : list)
            if (s instanceof Sprite && ((Sprite)s).hasShadow())
                return ((Sprite)s).getShadow(factory);
        return null;
    }

    @Override
    public void setOffsetMode(OffsetMode offsetMode) {
        super.setOffsetMode(offsetMode);
        for (ISprite s : list)
            if (s instanceof Sprite)
                ((Sprite)s).setOffsetMode(offsetMode);
    }

    @Override
    public void draw() {
        // super.draw() is not called, so the list's own blink, scale, clip and flash settings take
        // effect only through what was passed to its children.
        AffineTransform oldt = g.getTransform();
        // Children draw relative to the list, whose position is truncated to whole pixels as in
        // Sprite.draw.
        g.translate((int)(x*16.0), (int)(y*16.0));
        for (ISprite s : list)
            s.draw();
        g.setTransform(oldt);
    }

    @Override
    public void setGraphics(Graphics2D g) {
        super.setGraphics(g);
        for (ISprite s : list)
            if (s instanceof Sprite)
                ((Sprite)s).setGraphics(g);
    }

    @Override
    public void setPalette(Palette palette) {
        super.setPalette(palette);
        for (ISprite s : list)
            if (s instanceof Sprite)
                ((Sprite)s).setPalette(palette);
    }

    @Override
    public void addTweak(ISpriteTweak tweak) {
        super.addTweak(tweak);
        for (ISprite s : list)
            s.addTweak(tweak);
    }

    @Override
    public void setDirectionFacing(Direction directionFacing) {
        super.setDirectionFacing(directionFacing);
        for (ISprite s : list)
            s.setDirectionFacing(directionFacing);
    }

    @Override
    public void setFlashInvert(boolean flashInvert) {
        super.setFlashInvert(flashInvert);
        for (ISprite s : list)
            if (s instanceof Sprite)
                ((Sprite)s).setFlashInvert(flashInvert);
    }

    @Override
    public void setFlashDamage(boolean flashDamage) {
        super.setFlashDamage(flashDamage);
        for (ISprite s : list)
            if (s instanceof Sprite)
                ((Sprite)s).setFlashDamage(flashDamage);
    }

    @Override
    public void setTransparent(boolean transparent) {
        super.setTransparent(transparent);
        for (ISprite s : list)
            if (s instanceof Sprite)
                ((Sprite)s).setTransparent(transparent);
    }

    @Override
    public void setScale(double s) {
        super.setScale(s);
        for (ISprite sprite : list)
            sprite.setScale(s);
    }

    @Override
    public void setAnimationKind(ITweakable.AnimKind animationKind) {
        super.setAnimationKind(animationKind);
        for (ISprite sprite : list)
            sprite.setAnimationKind(animationKind);
    }

    @Override
    public void setAnimationSlowness(int animationSlowness) {
        super.setAnimationSlowness(animationSlowness);
        for (ISprite sprite : list)
            sprite.setAnimationSlowness(animationSlowness);
    }

    @Override
    public void setColorize(IPindxed pindx) {
        super.setColorize(pindx);
        for (ISprite sprite : list)
            sprite.setColorize(pindx);
    }

    @Override
    public void setBlink(boolean b) {
        super.setBlink(b);
        for (ISprite sprite : list)
            sprite.setBlink(b);
    }

    @Override
    public void setFlashRed(boolean flashRed) {
        super.setFlashRed(flashRed);
        for (ISprite sprite : list)
            sprite.setFlashRed(flashRed);
    }

    @Override
    public void setBlendMode(ITweakable.BlendMode mode) {
        super.setBlendMode(mode);
        for (ISprite sprite : list)
            sprite.setBlendMode(mode);
    }

    @Override
    public Long getExpirationTime() {
        // Keeps the smallest non-null child expiration in the cached field, so the value can only
        // move earlier across calls. It stays null while no child has one.
        for (ISprite s : list)
            if (s.getExpirationTime() != null && (expirationTime == null ||
                    s.getExpirationTime() < expirationTime))
                expirationTime = s.getExpirationTime();
        return expirationTime;
    }

}
