package net.dorneto.spatial.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.Zone;

/**
 * Debug drawing of a scene: one cell per block, scaled to fill the given size, with zone edges
 * outlined and doors marked on top. It takes no lock, because the generator may hold the scene
 * for a long step; a drawing made while the scene changes may mix two states.
 */
public class RoomView {

    public static final Color EDGE_COLOR = new Color(255, 255, 0, 160);
    public static final Color DOOR_COLOR = new Color(255, 0, 255, 200);

    public void draw(Graphics2D g, Dimension size, IScene scene) {
        Vec2I cells = scene.getSize();
        if (cells.x <= 0 || cells.y <= 0)
            return;
        for (int x = 0; x < cells.x; ++x) {
            for (int y = 0; y < cells.y; ++y) {
                drawBlock(g, scene.get(new Vec2I(x, y)),
                        left(size, cells, x), top(size, cells, y),
                        left(size, cells, x + 1) - left(size, cells, x),
                        top(size, cells, y + 1) - top(size, cells, y));
            }
        }
        List<Zone> zones;
        try {
            zones = new ArrayList<Zone>(scene.getZones());
            for (Zone z : zones) {
                for (Vec2I p : new ArrayList<Vec2I>(z.edges)) {
                    int x0 = left(size, cells, p.x), y0 = top(size, cells, p.y);
                    int w = left(size, cells, p.x + 1) - x0, h = top(size, cells, p.y + 1) - y0;
                    g.setColor(z.doors.contains(p) ? DOOR_COLOR : EDGE_COLOR);
                    g.drawRect(x0, y0, w - 1, h - 1);
                }
            }
        } catch (ConcurrentModificationException e) {
            // The zones changed under us; the next frame draws them.
        }
    }

    private static int left(Dimension size, Vec2I cells, int x) {
        return x * size.width / cells.x;
    }

    private static int top(Dimension size, Vec2I cells, int y) {
        return y * size.height / cells.y;
    }

    /**
     * Fills the cell with a colour from the kind's properties: walls dark, other blocking cells
     * brown, keyed cells tinted, floor light. A null kind is skipped.
     */
    protected void drawBlock(Graphics2D g, BlockKind k, int x, int y, int w, int h) {
        if (k == null)
            return;
        Color c;
        if (k.blocks)
            c = k.providesWall ? Color.DARK_GRAY : new Color(140, 90, 40);
        else
            c = Color.LIGHT_GRAY;
        if (k.key != null)
            c = new Color(c.getRed() / 2, c.getGreen() / 2 + 64, c.getBlue() / 2 + 96);
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }
}
