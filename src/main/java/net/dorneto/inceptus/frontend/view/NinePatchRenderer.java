/*
 * Draws a rectangle of any size from the nine parts of a nine-patch, numbered row by row: 0 to 2
 * on top, 3 to 5 in the middle, 6 to 8 at the bottom. The constructor colorizes every part once
 * with the same four ARGB colors and keeps the images. draw then places the corners at their own
 * size and stretches the edges and center over the rest. Left and top sizes come from part 0,
 * right width from part 2, bottom height from part 6.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;

public class NinePatchRenderer {

    private BufferedImage parts[];

    /**
     * Colors are resolved once here, so later draws only blit cached images fetched from the
     * shared ImageLoader through a Colorize of each part.
     */
    public NinePatchRenderer(NinePatch ninePatch, Palette pal, IPindxed clrs) {
        parts = new BufferedImage[9];
        ImageLoader loader = Assets.getInstance().getLoader(ImageLoader.class);
        int[] p = pal.pindxedToARGBArray(clrs);
        for (int i = 0; i < 9; i++) {
            Picture part = ninePatch.getPart(i);
            BufferedImage img = loader.get(new Pictures.Colorize(part, p));
            parts[i] = img;
        }
    }

    private BufferedImage part(int idx) {
        return parts[idx];
    }

    /**
     * Scales the whole source part onto the w by h area at x,y, so an edge or the center stretches
     * rather than tiles.
     */
    private void drawPartFillRect(Graphics2D g2d,
            int idx, int x, int y, int w, int h) {
        g2d.drawImage(part(idx),
                x, y,
                x+w, y+h,
                0, 0,
                part(idx).getWidth(),
                part(idx).getHeight(),
                null);
    }

    /**
     * Example: rect.w 100 with part 0 eight pixels wide and part 2 six wide gives a top middle
     * that starts at x 8 and spans 100 - 8 - 6 = 86 pixels.
     */
    public void draw(Graphics2D g2d, Rect2I rect) {
        // Working in local coordinates lets every part be placed from 0,0. The clip keeps
        // stretched parts inside rect.
        AffineTransform t = g2d.getTransform();
        g2d.translate(rect.x, rect.y);

        Shape clip = g2d.getClip();
        g2d.clipRect(0, 0, rect.w, rect.h);
        // Top left
        g2d.drawImage(part(0), null, 0, 0);
        // Top middle
        drawPartFillRect(g2d, 1,
                part(0).getWidth(), 0,
                rect.w - part(0).getWidth() - part(2).getWidth(),
                part(0).getHeight());
        // Top right
        g2d.drawImage(part(2), null, rect.w - part(2).getWidth(), 0);
        // Middle left
        drawPartFillRect(g2d, 3,
                0, part(0).getHeight(),
                part(0).getWidth(),
                rect.h - part(0).getHeight() - part(6).getHeight());
        // Center
        drawPartFillRect(g2d, 4,
                part(0).getWidth(), part(0).getHeight(),
                rect.w - part(0).getWidth() - part(2).getWidth(),
                rect.h - part(0).getHeight() - part(6).getHeight());
        // Middle right
        drawPartFillRect(g2d, 5,
                rect.w - part(2).getWidth(), part(2).getHeight(),
                part(2).getWidth(),
                rect.h - part(0).getHeight() - part(6).getHeight());
        // Bottom left
        g2d.drawImage(part(6), null, 0, rect.h - part(6).getHeight());
        // Bottom middle
        drawPartFillRect(g2d, 7,
                part(0).getWidth(), rect.h - part(6).getHeight(),
                rect.w - part(0).getWidth() - part(2).getWidth(),
                part(6).getHeight());
        // Bottom right
        g2d.drawImage(part(8), null,
                rect.w - part(2).getWidth(), rect.h - part(6).getHeight());

        // Restoring clip and transform leaves the caller's Graphics2D as it was before the call.
        g2d.setClip(clip);
        g2d.setTransform(t);
    }

}
