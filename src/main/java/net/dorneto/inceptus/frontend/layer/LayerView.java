/*
 * Base for the views that each draw one game layer onto a shared Graphics2D. draw() is the fixed
 * entry point: it applies the layer's font override and the view drawer's telescope zoom around
 * the subclass's drawImpl, then restores the transform. The class also holds the palette, font,
 * item drawer and optional sprite factory that subclasses share. Its helpers walk from the view
 * drawer's engine to the world, the player data, the current scene and the map, and it draws
 * status-bar pieces such as the title band, the coin count and the key row.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.List;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.ItemDrawer;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.frontend.view.NinePatchRenderer;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

public abstract class LayerView<T extends GameLayer> implements ILayerView<T> {

    protected ViewDrawer vd;
    protected Graphics2D g;
    /**
     * Palette colour used for overlay text; the constructor sets it to 1365.
     */
    protected IPindxed textForeground;
    protected Palette palette = Palettes.getDefaultPalette();
    protected BitmapFont font;
    protected T layer;
    protected ItemDrawer itemDrawer;
    /**
     * Stays null until setSpriteFactory is called; drawKeys reads it through spriteFactory().
     */
    protected SpriteFactory spriteFactory;

    public LayerView(ViewDrawer vd, Graphics2D g, T layer) {
        this.vd = vd;
        this.g = g;
        this.layer = layer;
        this.textForeground = new Pindxed(1365, 0, 0, 0);
        itemDrawer = new ItemDrawer();
        font = Assets.getInstance().getRegistry(BitmapFontRegistry.class)
            .getDefault();
    }

    public ItemDrawer getItemDrawer() { return itemDrawer; }

    /**
     * Both overloads render the nine-patch named "default" with this view's palette; the
     * no-argument one uses a default-constructed Pindxed as its background.
     */
    public NinePatchRenderer nine(IPindxed bg) {
        return NinePatch.get("default").renderer(
            palette, bg
        );
    }

    public NinePatchRenderer nine() {
        return NinePatch.get("default").renderer(
            palette, new Pindxed()
        );
    }

    @Override
    public T layer() {
        return layer;
    }

    public void setFont(BitmapFont f) {
        font = f;
    }

    public BitmapFont getFont() {
        return font;
    }

    /**
     * Looks a font up by name in the registry without changing the current font.
     */
    public BitmapFont getFont(String name) {
        return Assets.getInstance().getRegistry(BitmapFontRegistry.class)
            .get(name);
    }

    public void setGraphics(Graphics2D g) {
        this.g = g;
    }

    public Graphics2D getGraphics() {
        return g;
    }

    public Palette getPalette() {
        return palette;
    }

    public void setPalette(Palette p) {
        palette = p;
    }

    public ViewDrawer getViewDrawer() { return vd; }
    public void setViewDrawer(ViewDrawer vd) { this.vd = vd; }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * Subclasses that return true apply the telescope zoom themselves, and draw() then leaves the
     * transform alone.
     */
    public boolean handlesTelescope() {
        return false;
    }

    public abstract void drawImpl();

    /**
     * Final, so every subclass gets the same font and zoom handling; subclasses put their drawing
     * in drawImpl.
     */
    @Override
    public final void draw() {
        // A layer's font replaces the view's font for this draw and every later one, because it is
        // never reset.
        if (layer.getFont() != null) {
            setFont(Assets.getInstance().getRegistry(BitmapFontRegistry.class)
                .get(layer.getFont()));
        }
        AffineTransform t = null;
        if (!handlesTelescope() && vd.getTelescopeDistance() != 0) {
            t = g.getTransform();
            // Scales both axes by 1 + 2*distance, so a distance of 1 triples sizes. The transform
            // is saved only when scaling happens and is restored only when it was saved.
            g.scale(1 + 2 * vd.getTelescopeDistance(), 1 + 2
                    * vd.getTelescopeDistance());
        }
        drawImpl();
        if (!handlesTelescope() && t != null) {
            g.setTransform(t);
        }
    }

    public int getPlayerPindx() {
        return PlayerMob.DEFAULT_COLOR.getPindx2();
    }

    public void drawTitle(String s) {
        int mpindx = getPlayerPindx();
        g.setColor(getPalette().getColor(mpindx));
        Rect2I r = vd.getScreenRect();
        g.fillRect(r.x, 0, r.w, 16);
        String stripped = GameDialog.stripTextDirectives(s);
        // Centres on a 40-column line using the length without directives, then turns columns into
        // pixels at 8 each: a 10-character title gives (40-10)/2 = 15, so x = 120. Only this width
        // sum strips the directives; drawString still receives the full string.
        int x = (40 - stripped.length()) / 2;
        getPalette().drawString(g, getFont(), s, x * 16 / 2, 3,
                Pindxed.opposingTextColor(mpindx));
    }

    public void setSpriteFactory(SpriteFactory sf) {
        spriteFactory = sf;
    }

    protected SpriteFactory spriteFactory() { return spriteFactory; }

    protected LocalPlayer getPlayer() {
        return vd.getEngine().getPlayer();
    }

    protected IWorld getWorld() {
        return vd.getEngine().getWorld();
    }

    protected PlayerData getPlayerData() {
        return getWorld().getPlayerData();
    }

    /**
     * Each call goes back through the engine to the world, reads the player data's current scene
     * id and looks that scene up; getMap then derives the map id from that scene's id.
     */
    protected Scene getScene() {
        return getWorld().getScene(getPlayerData().getCurrentScene());
    }

    protected GameMap getMap() {
        String mapId = IdUtils.parentMapId(getScene().id);
        return getWorld().getPersist(Persist.Kind.MAP).getMap(mapId);
    }

    protected PlayerMob getPlayerMob(int i) { return getScene().getPlayerMob(i); }
    protected PlayerMob getPlayerMob()      { return getScene().getPlayerMob(); }

    public void drawExtraStatus() {
        // p is (248, 0), so the coin count is drawn from (264, 3) and the key row starts at (306,
        // 9).
        Vec2I p = new Vec2I(320, 0).add(-72, 0);
        drawCoins(p.add(16, 1));
        drawKeys(p.add(58, 9));
    }

    protected void drawCoins(Vec2I p) {
        getPalette().drawString(
            g, getFont(), "$"+Integer.toString(getPlayerData().getCoins()),
            p.x, p.y+2,
            new Pindxed(1365,0,0,0)
        );
    }

    protected void drawKeys(Vec2I p) {
        Inventory inv = getPlayerData().getInventory();
        int x = p.x + 8;
        List<String> ids = Assets.getInstance().getRegistry(ItemRegistry.class)
                .getConfig().get("statusBarKeys").asList(JSON.cString);
        // Keys are laid out right to left from x = p.x + 8, in the order listed under
        // "statusBarKeys" in the item registry config.
        for (String id : ids) {
            GameItem item = inv.getAny(id);
            // An item is shown only if it is held and it is either not tied to a map or owned on
            // the player's current map.
            if (item != null && (!item.isMapSpecific() || item.getMapsOwnedOn().contains(getPlayerData().getCurrentMapId())))
                itemDrawer.drawItem(g, spriteFactory(), item, x, p.y);
            // A missing item is generated only to measure it, so every configured key keeps its
            // slot whether held or not; a sprite width of 4 moves x left by 16 pixels.
            if (item == null) item = ItemRegistry.generate(id);
            x -= (int)(item.getSpriteSize().x/4d * 16);
        }
    }

}
