/*
 * Draws the permadeath game-over screen: a background image placed from the layer config, a
 * nine-patch window, then the time, money, collected items and an ad block, each shown only when
 * the layer asks for it. Text is placed in 16-pixel rows with 8-pixel-wide characters. The sprite
 * factory for item icons is created on first use and kept.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.PermadeathGameOverLayer;
import net.dorneto.inceptus.util.Version;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class PermadeathGameOverLayerView extends LayerView<PermadeathGameOverLayer> {

    protected ISprite playerSprite;
    protected SpriteFactory spriteFactory;

    public PermadeathGameOverLayerView(ViewDrawer vd, Graphics2D g, PermadeathGameOverLayer layer) {
        super(vd, g, layer);
    }

    protected boolean isExpo() {
        return getViewDrawer().getEngine().getConfig().isExpo();
    }

    protected SpriteFactory getSpriteFactory() {
        if (spriteFactory == null)
            spriteFactory = new SpriteFactory(vd, g, getPalette(), null);
        return spriteFactory;
    }

    @Override
    public void drawImpl() {
        drawBackground();
        drawWindow();
        if (layer.showTime())
            drawTime();
        if (layer.showCoins())
            drawCoins();
        if (layer.showArtifacts())
            drawArtifacts();
        if (layer.showExpoModeAd())
            drawAd();
    }

    protected void drawStringCentered(String str, double row, Integer pindx) {
        drawStringCentered(str, row, pindx, false);
    }

    /**
     * The width is 8 pixels per character, centered in 320: 10 characters give x = 120, and row
     * 9.5 gives y = 152. A null pindx falls back to pindx3 on both branches, so the underline flag
     * only changes whether the line is drawn.
     */
    protected void drawStringCentered(String str, double row, Integer pindx,
            boolean underline) {
        final int stride = 16;
        final int wd = str.length() * stride / 2;
        int y = (int)(row * stride);
        int x = (320 - wd) / 2;
        if (pindx != null || underline) {
            int color = pindx != null ? pindx : layer.getColors().getPindx3();
            drawString(str, x, y, color, underline);
        } else
            drawString(str, x, y);
    }

    protected void drawAd() {
        drawStringCentered("Lenna's Inception " +
                ' ' + "v" + Version.getShortVersionNumber(), 7.0, null);
        // Missing "text" or "link" keys give empty strings. The link goes on row 9.5, underlined
        // in palette index 37.
        JSONLoader loader = Assets.getInstance().getLoader(JSONLoader.class);
        JSON ad = loader.get("/data/demo-mode-ad.json");
        final String adText = ad.getString("text", "");
        final String adUrl = ad.getString("link", "");
        drawStringCentered(adText, 8.0, null);
        drawStringCentered(adUrl, 9.5, 37, true);
    }

    protected void drawArtifacts() {
        drawString("Elements:", 16*2,16*5 + 8);
        SpriteFactory sf = getSpriteFactory();
        AffineTransform xfm = g.getTransform();
        // Icons start at (132, 92). After each sprite the origin moves right by 1.5 times the
        // sprite's width in pixels, and the saved transform is restored after the loop.
        g.translate(16*8 + 4, 16*5 + 12);
        for (GameItem art: layer.getDisplayArtifacts()) {
            ISprite sprite = art.createSprite(sf);
            sprite.draw();
            g.translate(art.getSpriteSize().x * 16 * 1.5, 0);
        }
        g.setTransform(xfm);
    }

    protected void drawCoins() {
        String coins = String.format("$%d", layer.getDisplayCoins());
        drawString("Money:", 16*2, 16*4 + 8);
        drawString(coins, 16*8, 16*4 + 8);
    }

    protected void drawTime() {
        // The milliseconds are split into fields: 3725042 gives 01:02:05.042. Hours are not
        // wrapped, so a run of 100 hours or more widens the field.
        long time = layer.getDisplayTime();
        long millis = time % 1000;
        long secs = (time / 1000) % 60;
        long mins = (time / (1000*60)) % 60;
        long hrs = time / (1000*60*60);
        String formattedTime = String.format("%02d:%02d:%02d.%03d", hrs, mins,
                secs, millis);
        drawString("Time:", 16*2, 16*3 + 8);
        drawString(formattedTime, 16*8, 16*3 + 8);
    }

    protected void drawString(String str, int x, int y, int pindx, boolean underline) {
        getPalette().drawString(g, getFont(), str, x, y, new Pindxed(pindx));
        if (underline) {
            // The underline sits 10 pixels below y and spans the text width at 8 pixels per
            // character.
            int underlineY = y + 16 - 6;
            g.setColor(getPalette().getColor(pindx));
            g.drawLine(x, underlineY, x + str.length()*16/2, underlineY);
        }
    }

    protected void drawString(String str, int x, int y) {
        drawString(str, x, y, layer.getColors().getPindx3(), false);
    }

    protected void drawBackground() {
        ImageLoader loader = Assets.getInstance().getLoader(ImageLoader.class);
        // Both the "backgroundOffset" vector and the "background" image name come from the layer
        // config.
        Vec2I offset = layer.config().get(JSONUtil.cVec2I, "backgroundOffset");
        g.drawImage(loader.get(layer.config().getString("background")),
        offset.x, offset.y, null);
    }

    protected void drawWindow() {
        // The window spans pixels (16, 48) with size 288 by 128, behind the time, money and item
        // rows.
        nine().draw(g, new Rect2I(16, 16*3, 16*18, 16*8));
    }
}
