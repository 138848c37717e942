/*
 * Draws a menu layer: an optional background image, a text box, a boxed list of items scrolled
 * around the selection, and optionally a title and money status. Layout works in 16-pixel cells on
 * a 20 by 12 cell grid. drawImpl picks the parts from the layer's position, transparency and text
 * flags. calculateMenuRect either fills the screen or sizes a window from the item texts. drawMenu
 * then asks calculateDisplayableItems and getMinVisibleIndex which slice of items fits, and draws
 * the marker, icon and text for each visible row.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.List;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.sprites.Sprite;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.frontend.view.NinePatchRenderer;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.menu.Menu;
import net.dorneto.inceptus.logic.layer.menu.MenuItem;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pindxed;

public class MenuLayerView extends LayerView<MenuLayer> {

    /**
     * Set by the field initializer, so it is read once when the view is built and reused for every
     * clipped string.
     */
    protected BitmapFont font = getFont();
    protected SpriteFactory sf;

    public MenuLayerView(ViewDrawer vd, Graphics2D g, MenuLayer layer) {
        super(vd, g, layer);
        sf = new SpriteFactory(vd, g, palette, null);
    }

    public void drawHeaderText() {
        drawTitle(layer.getMenu().getText());
    }

    @Override
    public void drawImpl() {
        if (!layer.isTransparent())
            drawBackground(layer);

        // In window mode the text takes a 20 by 4 cell box starting at row 8; getMenuBottom
        // returns 8 so the menu window ends above it.
        if(!isFullscreen() && layer.hasText()) {
            if (!layer.isTransparent())
                drawBox(0, 8, 20, 4, layer.getColors());
            drawTextWrapped(layer.getMenu().getText(), 1, 9, 18, 2,
                layer.getColors());
        }

        if(layer.showMenu())
            drawMenu(layer.getMenu(), layer.getSelection(), layer.getColors());

        // In fullscreen mode the text is drawn as a title after the menu, so it lands on top of
        // the filled screen rather than under it.
        if(isFullscreen() && layer.hasText())
            drawHeaderText();

        if(layer.isShowMoney())
            drawExtraStatus();
    }

    @Override
    protected SpriteFactory spriteFactory() {
        return sf;
    }

    protected void drawBackground(MenuLayer layer) {
        if (layer.getBackgroundImage() != null) {
            ImageLoader loader = Assets.getInstance().getLoader(ImageLoader.class);
            g.drawImage(loader.get(layer.getBackgroundImage()), null, null);
        }
    }

    /**
     * RIGHT aligns the window to the right edge of the 20 columns; CENTER and BOTTOM center it.
     * The subtraction and halving are int arithmetic, so a width of 7 gives 6, not 6.5.
     */
    protected double calculateMenuX(int menuWidth, int menuHeight,
        int menuBottom) {
        switch(layer.getPosition()) {
        case RIGHT:
            return 20 - menuWidth;
        case CENTER:
        case BOTTOM:
            return (20 - menuWidth) / 2;
        // Any other position, FULLSCREEN included, lands here. The assert trips only when
        // assertions are enabled; otherwise the window sits at column 0.
        default:
            assert(false);
            return 0;
        }
    }

    /**
     * For a height of 5, RIGHT gives 3 so the bottom meets menuBottom 8, CENTER gives (12-5)/2 = 3
     * by int division, and BOTTOM gives 6.5, leaving half a cell under the window.
     */
    protected double calculateMenuY(int menuWidth, int menuHeight,
        int menuBottom) {
        switch(layer.getPosition()) {
        case RIGHT:
            return menuBottom - menuHeight;
        case CENTER:
            return (12 - menuHeight) / 2;
        case BOTTOM:
            return 12 - menuHeight - 0.5;
        default:
            assert(false);
            return 0;
        }
    }

    protected int getMaxMenuWidth() {
        return layer.getMaxMenuWidth();
    }

    protected int getMenuBottom() {
        return 8;
    }

    protected boolean isFullscreen() {
        switch(layer.getPosition()) {
        case FULLSCREEN:
            return true;
        default:
            return false;
        }
    }

    protected Rect2D calculateMenuRect(Menu menu) {
        if (isFullscreen())
            return calculateFullscreenMenuRect(menu);
        else
            return calculateWindowMenuRect(menu);
    }

    /**
     * Starts from the whole 20 by 12 grid. A layer text costs one row of height, and a text on the
     * menu passed in moves the top down one row.
     */
    protected Rect2D calculateFullscreenMenuRect(Menu menu) {
        int height = 12, y = 0;
        if(layer.getMenu().getText() != null)
            height--;
        if(menu.getText() != null) {
            y++;
        }
        return new Rect2D(0,y,20,height);
    }

    /**
     * Each item needs half a cell per character plus one, plus 1.5 cells for a sprite or picture,
     * all rounded up; 3 more cells cover the border and marker. "Potion" gives ceil(3.5) = 4, so 7
     * wide, or 8 with an icon. Height is 2 border rows plus one spacing per item, capped at
     * menuBottom; 4 items at spacing 1 give 6.
     */
    protected Rect2D calculateWindowMenuRect(Menu menu) {
        int maxMenuWidth = getMaxMenuWidth();
        int menuWidth = 0;
        for(MenuItem mi: menu) {
            boolean hasGraphic = (mi.getSpriter() != null
                || mi.getPicture() != null);
            int textWidth = (int)Math.ceil((mi.getText().length()+1) / 2.0 +
                (hasGraphic ? 1.5 : 0.0));
            menuWidth = Math.max(menuWidth, 3 + textWidth);
        }
        int menuBottom = getMenuBottom();
        int finalMenuWidth = Math.min(menuWidth, maxMenuWidth);
        int finalMenuHeight = Math.min((int)Math.ceil(
            2 + menu.size() * layer.getSpacing()), menuBottom);
        double x = calculateMenuX(finalMenuWidth, finalMenuHeight, menuBottom);
        double y = calculateMenuY(finalMenuWidth, finalMenuHeight, menuBottom);
        return new Rect2D(x,y,finalMenuWidth, finalMenuHeight);
    }

    /**
     * Centers the selection in the window, then pulls the window back so it never runs past the
     * last item. With 10 items, 4 displayable and selection 9, the start is 7, the end 11
     * overshoots by 1, so 6 is returned. With selection 1 the start is clamped to 0. When
     * everything fits, the result is 0.
     */
    public int getMinVisibleIndex(Menu menu, int selection) {
        int minVisibleIndex = 0;
        int maxVisible = menu.size();
        int displayable = calculateDisplayableItems();
        if(menu.size() > displayable) {
            minVisibleIndex = Math.max(minVisibleIndex, selection - (displayable/2));
            maxVisible = minVisibleIndex + displayable;
            if(maxVisible > menu.size()) {
                int diff = maxVisible - menu.size();
                minVisibleIndex -= diff;
                maxVisible -= diff;
            }
        }
        return minVisibleIndex;
    }

    protected int calculateDisplayableItems() {
        // Always measures the layer's own menu, not the menu passed to drawMenu.
        int displayable = (int)(calculateMenuRect(layer.getMenu()).h - 2);
        if(layer.getItemDescription() != null)
            displayable -= 2;
        // Two border rows come off, then two more when a description is shown, and the rest is
        // divided by the spacing. The compound division truncates back to an int: 8 rows with a
        // description at spacing 1.5 give 4 / 1.5, so 2 items.
        displayable /= layer.getSpacing();
        return displayable;
    }

    /**
     * Pindxed supplies the colors: pindx0 fills a fullscreen box and pindx3 colors all text. The
     * row offset y grows by each row's advance, so rows can have different heights.
     */
    public void drawMenu(Menu menu, int selection, IPindxed pindxed) {
        Rect2D r = calculateMenuRect(menu);

        if (!layer.isTransparent())
            drawBox(r.x, r.y, r.w, r.h, pindxed);
        double y = 0;

        int displayable = calculateDisplayableItems();
        int minVisibleIndex = getMinVisibleIndex(menu, selection);
        int maxVisibleIndex = Math.min(minVisibleIndex + displayable, menu.size());

        // The "^" and "_" marks in the right border show that items are hidden above or below the
        // visible slice.
        if(minVisibleIndex != 0)
            drawTextClipped("^", r.x+r.w-1.5, r.y+0.5, 1, 1, pindxed);
        if(maxVisibleIndex != menu.size()) {
            // With a description the lower mark moves up two rows so it stays above the
            // description area.
            double location = r.y+r.h-1.5;
            if(layer.getItemDescription() != null)
                location -= 2;
            drawTextClipped("_", r.x+r.w-1.5, location, 1, 1, pindxed);
        }

        double selectIndent = 1.0;
        if (layer.getPosition() == MenuLayer.Position.FULLSCREEN)
            selectIndent = 0.5;

        for (int i = minVisibleIndex; i < maxVisibleIndex; ++i) {
            MenuItem mi = menu.get(i);

            if (i == selection)
                drawTextClipped("> ", r.x+selectIndent, r.y+y+1,
                        (int)(r.w-2), 1, pindxed);

            // Item text goes through GameDialog substitution before it is clipped, so the width
            // limit applies to the substituted string.
            String text = GameDialog.substituteText(vd.getEngine(), mi.getText());
            Sprite sprite = (Sprite) mi.getSprite(sf);
            double iconGap = 0.0;
            double iconHeight = 0.0;
            if (sprite != null) {
                // The sprite draws at its own origin, so the graphics are translated to the icon
                // cell in pixels and the saved transform is put back; without this, later text
                // would be drawn shifted.
                sprite.setY(0.5);
                AffineTransform transform = g.getTransform();
                g.translate((r.x+selectIndent+1) * 16, (r.y+y+1) * 16);
                sprite.draw();
                g.setTransform(transform);
                iconGap = 1.5;
            } else {
                Picture picture = mi.getPicture();
                if (picture != null) {
                    // The picture is drawn half a cell higher than a sprite. Its pixel size is
                    // divided by 16 in int arithmetic, so a 24-pixel-wide picture counts as 1 cell
                    // and the text gap becomes 1.5.
                    getPalette().drawPicture(g, picture, (int)((r.x+selectIndent+1) * 16), (int)((r.y+y+0.5) * 16), null);
                    Vec2I size = Assets.getInstance().getLoader(ImageLoader.class).getSize(picture);
                    double width = size.x / 16;
                    iconGap = 0.5;
                    iconGap += width;
                    double height = size.y / 16;
                    iconHeight = height;
                }
            }

            // The text width leaves 3 cells for border and marker; layouts spaced wider than 1
            // give those 3 cells back.
            int width = (int)(r.w-3);
            if (layer.getSpacing() > 1.0001)
                width = width + 3;

            drawTextClipped(text, r.x+selectIndent+iconGap+1, r.y+y+1,
                    width, 1, pindxed);

            // A picture taller than the spacing pushes the next row down by its own height, so
            // rows never overlap.
            double advance = Math.max(layer.getSpacing(), iconHeight);

            y += advance;
        }

        if(layer.getItemDescription() != null) {
            // The description is wrapped into at most two lines in the two rows kept free at the
            // bottom of the window.
            drawTextWrapped(layer.getItemDescription(), r.x+selectIndent,
                r.y+r.h-2.5, (int)(r.w-2), 2, pindxed);
        }
    }

    /**
     * Fullscreen ignores the given rectangle and fills the whole screen with pindx0. Otherwise the
     * nine-patch rectangle is moved half a cell inward and shrunk by one cell: (0, 8, 20, 4)
     * becomes pixels (8, 136, 304, 48).
     */
    public void drawBox(double x, double y, double w, double h, IPindxed pindxed) {
            Rect2I screenRect = vd.getScreenRect();
        switch(layer.getPosition()) {
        case FULLSCREEN:
            g.setColor(palette.getColor(pindxed.getPindx0()));
            g.fillRect(screenRect.x, screenRect.y, screenRect.w,
                screenRect.h);
            break;
        default:
        NinePatchRenderer ren = NinePatch.get(layer.getNinePatch()).renderer(getPalette(), pindxed);
        ren.draw(g, new Rect2I((int)((2*x+1) * 16/2), (int)((2*y+1) * 16/2), (int) ((w - 1) * 16), (int) ((h - 1)*16)));
        }
    }

    protected void drawTextWrapped(String text, double x0, double y0, int width,
        int maxLines, IPindxed pindxed) {
        // Lines wrap at two characters per cell. Only the first maxLines lines are kept, each
        // ended by a newline, before clipping.
        text = GameDialog.substituteText(vd.getEngine(), text);
        List<String> lines = GameDialog.wrapWords(text, width * 2);
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < maxLines && i < lines.size(); ++i) {
            sb.append(lines.get(i));
            sb.append("\n");
        }
        drawTextClipped(sb.toString(), x0, y0, width, maxLines, pindxed);
    }

    protected void drawTextClipped(String text, double x0, double y0,
        int width, int maxLines, IPindxed pindxed) {
        // Lines past maxLines are dropped and each line is cut to width cells, two characters a
        // cell.
        int limit = Math.max(0, width * 2);
        String[] lines = text.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLines && i < lines.length; ++i) {
            if (i > 0)
                sb.append("\n");
            String line = lines[i];
            sb.append(line.length() > limit ? line.substring(0, limit) : line);
        }
        // Cell coordinates become pixels by multiplying by 16 and truncating, and all text is
        // drawn in the pindx3 color.
        getPalette().drawString(g, font, sb.toString(), (int)(x0*16), (int)(y0*16), new Pindxed(
            pindxed.getPindx3()));
    }
}
