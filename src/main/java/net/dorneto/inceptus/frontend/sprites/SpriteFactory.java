/*
 * Builds sprites that all share this factory's Graphics2D, ViewDrawer and Palette. Each makeSprite
 * overload ends in update(), which resets a new Sprite to the origin, binds the shared objects and
 * applies a tweak. Specialised sprites such as lightning, lines, meters and tiles are built
 * directly with the same shared objects. Setters change what later sprites receive but do not
 * change sprites already made.
 */
package net.dorneto.inceptus.frontend.sprites;

import assets.Assets;

import java.awt.Graphics2D;
import java.io.InputStream;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.ISpriteTweak;
import net.dorneto.inceptus.view.SpriteTweaks;

public class SpriteFactory implements ISpriteFactory {

    protected Graphics2D g;
    protected ViewDrawer vd;
    protected Palette palette;
    protected Scene scene;

    public SpriteFactory(ViewDrawer vd, Graphics2D g, Palette palette,
            Scene scene) {
        this.g = g;
        this.vd = vd;
        this.palette = palette;
        this.scene = scene;
    }

    public Graphics2D getGraphics() {
        return g;
    }

    public void setGraphics(Graphics2D g) {
        this.g = g;
    }

    public ViewDrawer getViewDrawer() {
        return vd;
    }

    public void setViewDrawer(ViewDrawer vd) {
        this.vd = vd;
    }

    /**
     * setName runs first so the spritesheet is resolved before the tweak is applied. A null tweak
     * becomes SpriteTweaks.none(), so addTweak never receives null.
     */
    protected ISprite update(Sprite s, String spritesheet, int row,
            ISpriteTweak tweak, Direction dir) {
        s.setName(spritesheet);
        s.setX(0);
        s.setY(0);
        s.setRow(row);
        s.setGraphics(g);
        s.setViewDrawer(vd);
        s.setPalette(palette);
        s.addTweak(tweak != null ? tweak : SpriteTweaks.none());
        s.setDirectionFacing(dir);
        return s;
    }

    @Override
    public boolean exists(String spritesheet) {
        // True when the spritesheet registry has an entry for the name, using opt rather than get.
        return Assets.getInstance().getRegistry(
                SpritesheetRegistry.class).opt(spritesheet) != null;
    }

    @Override
    public ISprite makeSprite(String spritesheet, int row) {
        // The shorter overloads default to no tweak and a south-facing direction.
        return makeSprite(spritesheet, row, null, Direction.S);
    }

    @Override
    public ISprite makeSprite(String spritesheet, int row, ISpriteTweak tweak) {
        return makeSprite(spritesheet, row, tweak, Direction.S);
    }

    @Override
    public ISpriteListMaker makeSpriteList() {
        // The list is set up with no spritesheet, row -1 and no direction; it draws only its
        // children and never uses these.
        return new SpriteListMaker((SpriteList) update(new SpriteList(),
                null, -1, null, null));
    }

    public Palette getPalette() {
        return palette;
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
    }

    @Override
    public ISprite makeSprite(String spritesheet, int row,
            ISpriteTweak tweak, Direction dir) {
        return update(new Sprite(), spritesheet, row, tweak, dir);
    }

    @Override
    public ISprite makeLightning(double tx, double ty, Vec2D ftdirection) {
        return new LightningSprite(vd, g, palette, tx, ty, ftdirection);
    }

    @Override
    public ISprite makeLine(double tx, double ty, Vec2D direction) {
        return new LineSprite(vd, g, palette, tx, ty, direction);
    }

    @Override
    public ISprite makeMeter(double tx, double ty, Vec2D direction,
            UnaryFunction<Double,Void> cz) {
        return new MeterSprite(vd, g, palette, tx, ty, direction, cz);
    }

    @Override
    public ISprite makeTileSprite(int tile, BlockAppearance variant,
            double tx, double ty) {
        return new TileSprite(vd, g, palette, tx, ty, tile, variant);
    }

    public void setScene(Scene s) {
        scene = s;
    }

    @Override
    public String alt(String unless, String alt) {
        // Returns alt only when both a PNG and a JSON resource exist under /sprites/ for it;
        // otherwise it keeps unless. A null unless returns alt without checking, and any exception
        // during the check falls back to unless.
        if (unless == null) return alt;
        String resName = "/sprites/" + alt;
        try {
            InputStream is = Assets.getResourceAsStream(resName + ".png");
            // Each stream is opened only to test that it exists, and is closed right away.
            if (is == null) return unless; else is.close();
            is = Assets.getResourceAsStream(resName + ".json");
            if (is == null) return unless; else is.close();
            return alt;
        } catch (Exception e) {
            return unless;
        }
    }

}
