/*
 * Holds static drawing helpers. One draws terrain one pixel per cell, showing values at or below
 * zero as blue and positive values as gray. The other outlines each group's edge tiles in the
 * group's colour and writes its name, if it has one, at its center.
 */
package net.dorneto.inceptus.generator.overworld;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import net.dorneto.gameutil.MatrixD;
import net.dorneto.gameutil.Vec2I;

public class RenderHelpers {

    public static void renderTerrain(Graphics2D g, MatrixD terrain) {
        for (int x = 0; x < terrain.getCols(); ++x) {
            for (int y = 0; y < terrain.getRows(); ++y) {
                if (terrain.get(x, y) <= 0) {
                    // A value of -1 gives blue 0 and a value of 0 gives 256, which is clamped to
                    // 255.
                    int c = (int)((1+terrain.get(x, y))*256);
                    c = Math.min(255, c);
                    g.setColor(new Color(0,0,c));
                    g.fillRect(x, y, 1, 1);
                }
                else {
                    // Land starts at gray 40, so 0.5 gives 148 and 1.0 gives 256, which is clamped
                    // to 255.
                    int c = (int)(terrain.get(x, y)*216)+40;
                    c = Math.min(255, c);
                    g.setColor(new Color(c,c,c));
                    g.fillRect(x, y, 1, 1);
                }
            }
        }
    }
    
    public static void renderGroups(Graphics2D g, List<Group> groups) {
        if (groups == null) return;
        for (Group group : groups) {
            g.setColor(new Color(group.color));
            for (Vec2I xy : group.edges) {
                g.fillRect(xy.x, xy.y, 1, 1);
            }
            if (group.name != null)
                g.drawString(group.name, group.center.x, group.center.y);
        }
    }
}
