/*
 * Draws a menu described by JSON config: an optional background image, an optional nine-patch
 * window, then each component clipped to the window region and offset by the scroll position, with
 * the selected component drawn last. During a transition, everything after the background slides
 * in from or out to one screen edge. draw sends each component to a handler by its "type" and
 * returns an anchor point, and drawSelection uses that point to place a selection indicator. The
 * graphics transform and clip are changed in stages and restored at the end of drawImpl.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.view.HeartMeters;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.menu.FancyMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.FancyMenuLayer.Component;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.Spriter;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;
import net.dorneto.json.JSONUtil;

public class FancyMenuLayerView extends LayerView<FancyMenuLayer> {

    /**
     * The sprite factory is built once per view and reused for every sprite component.
     */
    private SpriteFactory spriteFactory;

    public FancyMenuLayerView(ViewDrawer vd, Graphics2D g, FancyMenuLayer l) {
        super(vd,g,l);
        spriteFactory = new SpriteFactory(vd, g, getPalette(), null);
    }

    /**
     * Menu colours come from the config's "colors" entry; without one, a default Pindxed is used.
     */
    private IPindxed colors() {
        if (layer.config().has("colors")) {
            return Pindxed.fromJSON(layer.config().get("colors"));
        } else {
            return new Pindxed();
        }
    }

    /**
     * A component's own "font" entry picks a font from the registry; otherwise the layer's font is
     * used.
     */
    private BitmapFont getFont(JSON component) {
        if (component.has("font")) {
            return Assets.getInstance()
                    .getRegistry(BitmapFontRegistry.class)
                    .get(component.getString("font"));
        } else {
            return getFont();
        }
    }

    @Override
    public void drawImpl() {
        if (!layer.shouldDraw()) return;

        ImageLoader imLoader = Assets.getInstance().getLoader(ImageLoader.class);
        if (layer.config().has("background")) {
            Vec2I pos = layer.config().get(JSONUtil.cVec2I,"backgroundOffset",new Vec2I(0,0));
            g.drawImage(imLoader.get(layer.config().getString("background")),
                    pos.x, pos.y, null);
        }

        // The transform from before any transition offset, restored as the last step.
        AffineTransform oldt = g.getTransform();
        if (layer.isTransitioning()) {
            JSON json = layer.config().opt("transition");
            Rect2I rw = layer.windowRegion();
            Rect2I r0 = vd.getScreenRect();
            double alpha = layer.getTransitionProgress();
            // The offset moves the window just past the chosen screen edge. Example: for N with
            // screen top 0 and window bottom 150, v0 is (0,-150); at progress 0.4 while
            // transitioning in, the scale is 0.6, giving a shift of (0,-90).
            Direction dir = json.get(JSONUtil.cEnum(Direction.class), "direction");
            Vec2I v0 = Vec2I.ZERO;
            if (dir == Direction.N)
                v0 = new Vec2I(0, r0.top() - rw.bottom());
            else if (dir == Direction.E)
                v0 = new Vec2I(r0.right() - rw.left(), 0);
            else if (dir == Direction.S)
                v0 = new Vec2I(0, r0.bottom() - rw.top());
            else if (dir == Direction.W)
                v0 = new Vec2I(r0.left() - rw.right(), 0);
            // Coming in, the offset shrinks from the full distance to zero as progress rises;
            // going out, it grows from zero to the full distance.
            Vec2D v = v0.toVec2D().multiply(layer.isTransitioningIn()
                    ? (1.0 - alpha)
                    : alpha);
            g.translate((int)v.x, (int)v.y);
        }

        // The window is drawn after the transition translate, so it slides along with the
        // contents.
        if (layer.config().getBoolean("drawWindow")) {
            drawWindow();
        }

        // The transform with the transition applied but no scroll; absolute components and the
        // final restore return to it.
        AffineTransform t = g.getTransform();

        Shape clip = g.getClip();
        // The clip is set before scrolling, so it stays fixed on the window while the contents
        // move under it.
        g.setClip(layer.windowRegion().x, layer.windowRegion().y,
                  layer.windowRegion().w, layer.windowRegion().h);

        g.translate(-layer.scrollPos().x, -layer.scrollPos().y);

        for (JSON component : layer.components()) {
            // Absolute components drop the scroll offset for their own draw, and the offset is
            // reapplied afterwards for the components that follow.
            if (FancyMenuLayer.Component.origin(component).equals("absolute"))
                g.setTransform(t);

            draw(component, colors(), false);

            if (FancyMenuLayer.Component.origin(component).equals("absolute"))
                g.translate(-layer.scrollPos().x, -layer.scrollPos().y);
        }

        // The selection is drawn after all components, so its highlight covers the normal drawing
        // of the same component.
        if (layer.selection() != null) {
            drawSelection(layer.selection());
        }

        // The clip is put back while the transform is still t, the transform it was read under, so
        // it is restored to the same screen area before the outer transform returns.
        g.setTransform(t);
        g.setClip(clip);
        g.setTransform(oldt);
    }

    protected void drawWindow() {
        Rect2I r = layer.windowRegion();
        NinePatch.get(layer.config().getString("window9Patch", "default"))
                .renderer(palette, colors())
                .draw(g, r);
    }

    protected void drawSelection(JSON component) {
        // A string indicator blinks at the component's anchor. An array indicator is [text, dx,
        // dy, blink] and is drawn offset by dx,dy; it blinks only when its fourth element is true.
        // With no indicator, the component is redrawn in the swap4 colours.
        JSON sind = component.opt("selectionIndicator");
        boolean centered = component.getBoolean("centered",false);
        if (sind != null) {
            Vec2I p = draw(component, colors(), true);
            if (sind.isString()) {
                // Bit 0x10 of the tick count makes the indicator visible for 16 ticks, then hidden
                // for 16.
                if ((vd.getTickNum() & 0x10) != 0) {
                    String text = sind.asString();
                    getPalette().drawString(g, getFont(component), text, p.x, p.y,
                            Pindxed.swap4(colors()),
                            centered, null);
                }
            } else {
                String text = sind.getString(0);
                p = p.add(sind.getInt(1), sind.getInt(2));
                if (!sind.getBoolean(3,false) || ((vd.getTickNum() & 0x10) != 0)) {
                    getPalette().drawString(g, getFont(component), text, p.x, p.y,
                            Pindxed.swap4(colors()));
                }
            }
        } else {
            draw(component, Pindxed.swap4(colors()), true);
        }
    }

    /**
     * Unknown types throw JSONException; the returned point is where a selection indicator is
     * anchored.
     */
    protected Vec2I draw(JSON component, IPindxed colors, boolean sel) {
        String typ = component.getString("type");
        if (typ.equals("container")) {
            return drawContainer(component, colors, sel);
        } else if (typ.equals("text")) {
            return drawText(component, colors);
        } else if (typ.equals("meter")) {
            return drawMeter(component, colors);
        } else if (typ.equals("hr")) {
            return drawHr(component, colors);
        } else if (typ.equals("sprite")) {
            return drawSprite(component, colors);
        } else {
            throw new JSONException("Don't know how to draw component " +
                    "type "+typ);
        }
    }

    protected Vec2I drawContainer(JSON component, IPindxed colors, boolean sel) {
        Vec2I p0 = Component.position(component);
        // The container draws nothing unless selected, then outlines the rectangle from its
        // position to position plus size.
        Rect2I r = Rect2I.fromExtremes(p0, p0.add(Component.size(component)));
        if (sel) {
            g.setColor(getPalette().getColor(colors.getPindx0()));
            g.drawRect(r.x,r.y,r.w,r.h);
        }
        return r.topLeft();
    }

    protected Vec2I drawSprite(JSON component, IPindxed colors) {
        Vec2I p = Component.position(component);
        ISprite sprite = Spriter.fromJSON(component.get("sprite"))
                .createSprite(spriteFactory);
        if (sprite == null) return p;
        // The sprite draws at the origin, so the graphics are moved to the component position;
        // finally restores the transform even if draw throws.
        AffineTransform t = g.getTransform();
        g.translate(p.x, p.y);
        try {
            sprite.draw();
        } finally {
            g.setTransform(t);
        }
        return p;
    }

    protected Vec2I drawText(JSON component, IPindxed colors) {
        Vec2I p = Component.position(component);
        String text = component.getString("text");

        text = GameDialog.substituteText(vd.getEngine(), text);

        // When bit 8 of the tick count is set, character 0x85 is appended, giving a cursor that
        // shows for 8 ticks and hides for 8; it is appended before wrapping, so it counts toward
        // line length.
        if (component.getBoolean("blinkingCursor",false)) {
            if ((vd.getTickNum() & 8) != 0) {
                text += (char)0x85;
            }
        }

        // Opaque text fills its rect in pindx0, starting 3 pixels above the text position.
        if (!component.getBoolean("transparent",true)) {
            g.setColor(getPalette().getColor(colors.getPindx0()));
            Rect2I r = Component.rect(component);
            g.fillRect(p.x,p.y-3,r.w,r.h);
        }

        // "cols" takes precedence over "width"; a width of 120 with 8-pixel characters wraps at 15
        // columns.
        if (component.has("cols")) {
            int cols = component.getInt("cols");
            text = StringUtil.join("\n", GameDialog.wrapWords(text, cols));
        } else if (component.has("width")) {
            int w = component.getInt("width");
            int cols = w/getFont(component).getCharW();
            text = StringUtil.join("\n", GameDialog.wrapWords(text, cols));
        }

        boolean centered = component.getBoolean("centered",false);

        getPalette().drawString(g, getFont(component), text, p.x, p.y, Pindxed.swap4(colors),
                centered, null);
        return p;
    }

    protected Vec2I drawMeter(JSON component, IPindxed colors) {
        Vec2I p = Component.position(component);
        // The width defaults to 80, and w/8, 10 at the default width, is passed as the last
        // argument to drawHearts.
        int w = component.getInt("width",80);
        double value = component.getDouble("value");
        int maximum = component.getInt("maximum");

        if (!component.getBoolean("transparent",true)) {
            g.setColor(getPalette().getColor(colors.getPindx0()));
            Rect2I r = Component.rect(component);
            g.fillRect(p.x,p.y,r.w,r.h);
        }

        HeartMeters.drawHearts(
                getPalette(), g, p, value, maximum, null, w/8);
        return p;
    }

    protected Vec2I drawHr(JSON component, IPindxed colors) {
        Vec2I p = Component.position(component);
        // A horizontal rule is a 1-pixel-high fill of the given width in pindx3.
        int w = component.getInt("width");
        g.setColor(getPalette().getColor(colors.getPindx3()));
        g.fillRect(p.x,p.y,w,1);
        return p;
    }
}
