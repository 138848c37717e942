/*
 * Shows a paged document: a filled background, the title with a page counter, and the current
 * page's elements from top to bottom. On the first draw the layer's pages are laid out through
 * LayoutHelper, which reports 38 columns, 160-pixel pages, 16-pixel text lines, and image and
 * sprite heights. Each element string is either "img:" plus a resource path, "sprite:" plus a
 * sheet spec, or plain text. Images are loaded once per path and kept in the images map, which
 * both layout and drawing read.
 */
package net.dorneto.inceptus.frontend.layer;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.frontend.sprites.Spritesheet;
import net.dorneto.inceptus.frontend.sprites.SpritesheetRegistry;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.PagerLayer;
import net.dorneto.inceptus.view.Picture;

public class PagerLayerView extends LayerView<PagerLayer> {
    protected Map<String,BufferedImage> images = new HashMap<String,BufferedImage>();

    /**
     * Layout measures images through the same cache that drawing uses, so each image is decoded
     * only once. A missing image measures 0 pixels high.
     */
    protected class LayoutHelper implements PagerLayer.ILayoutHelper {
        public int getCols() {
            return 38;
        }

        public int getImgHeight(String path) {
            BufferedImage img = getImage(path);
            if (img == null)
                return 0;
            return img.getHeight();
        }

        public int getSpriteHeight(String spriteSpec) {
            return getSheet(spriteSpec).getConfig().getHeight();
        }

        public int getPageHeight() {
            return 160;
        }

        public int getTextLineHeight() {
            return 16;
        }
    }

    public PagerLayerView(ViewDrawer vd, Graphics2D g, PagerLayer layer) {
        super(vd, g, layer);
    }

    /**
     * Only the part before the first colon names the registry sheet; "sheet:1:2:S" looks up
     * "sheet".
     */
    protected static Spritesheet getSheet(String name) {
        String[] split = name.split(":");
        return Assets.getInstance().getRegistry(SpritesheetRegistry.class).get(split[0]);
    }

    /**
     * Returns null when the resource is missing or cannot be read. The stream is closed in the
     * finally block even if decoding throws.
     */
    protected BufferedImage loadImage(String name) {
        try {
            InputStream in = Assets.getResourceAsStream(name);
            if (in == null) {
                System.err.println("Paged object contained non-existent image");
                return null;
            }
            BufferedImage img;
            try {
                img = ImageIO.read(in);
            } finally {
                in.close();
            }
            return img;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    protected BufferedImage getImage(String name) {
        // Tests for the key rather than for null so a failed load is cached as null and not
        // retried on every draw.
        if (!images.containsKey(name))
            images.put(name, loadImage(name));
        return images.get(name);
    }

    @Override
    public void drawImpl() {
        if (!layer.isSetup())
            layer.setupPages(new LayoutHelper());

        drawBackground();
        drawTitle();
        drawElements();
    }

    public void drawElements() {
        // Elements start 27 pixels down, two text rows less 5, below the title.
        int y = 16 * 2 - 5;
        List<String> page = layer.getPage();
        for (String elem: page) {
            int rowHeight = 0;
            if (elem.startsWith("img:")) {
                String path = elem.substring(4);
                BufferedImage img = getImage(path);
                if (img != null) {
                    // Centered on the 320-pixel width by int division.
                    int x = (320 - img.getWidth())/2;
                    g.drawImage(img, null, x, y);
                    rowHeight = img.getHeight();
                }
            } else if (elem.startsWith("sprite:")) {
                String spec = elem.substring("sprite:".length());
                Spritesheet sheet = getSheet(spec);
                String[] split = spec.split(":");
                // Set and pose default to 0 and direction to S when the spec leaves them out. A
                // non-number or an unknown direction name throws.
                int set = split.length > 1 ? Integer.parseInt(split[1]) : 0;
                int pose = split.length > 2 ? Integer.parseInt(split[2]) : 0;
                Direction dir = split.length > 3 ?
                    Direction.valueOf(split[3]) : Direction.S;

                Picture p = sheet.getSprite(set,pose,dir);
                ImageLoader loader = Assets.getInstance().getLoader(ImageLoader.class);
                BufferedImage img = loader.get(p);
                if (img != null) {
                    int x = (320 - img.getWidth())/2;
                    g.drawImage(img, null, x, y);
                    rowHeight = img.getHeight();
                }
            } else {
                // Plain Text
                getPalette().drawString(g, getFont(), elem, 8, y);
                rowHeight = 16;
            }
            // A missing image leaves rowHeight at 0, so it takes no vertical space.
            y += rowHeight;
        }
    }

    public void drawBackground() {
        g.setColor(getPalette().getColor(1365));
        Rect2I screenRect = vd.getScreenRect();
        g.fillRect(screenRect.x, screenRect.y, screenRect.w,
            screenRect.h);
    }

    public void drawTitle() {
        drawTitle(layer.getPaged().getTitle());
        // The counter is right-aligned at 320 pixels with 8-pixel characters: "3/10" gives p = 36,
        // so it starts at x = 288, on the line at y = 181.
        String s = Integer.toString(layer.getPageIndex()+1);
        s = s + "/" + Integer.toString(layer.getPageCount());
        int p = 40 - s.length();
        getPalette().drawString(g, getFont(), s, (p*16)/2, 11*16+5);
    }
}
