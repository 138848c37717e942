package net.dorneto.inceptus.model.screeneffect;

import java.awt.Graphics2D;
import java.io.Serializable;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.ViewDrawer;

/**
 * A screen effect (e.g. screenshake).
 */
public interface IScreenEffect extends Serializable {
    /**
     * Draws anything that should appear under tiles and walls.
     */
    void drawBackground(ViewDrawer drawer, Graphics2D g, Rect2I area);
    /**
     * Draws anything that should appear above everything, e.g. fog.
     */
    void drawForeground(ViewDrawer drawer, Graphics2D g, Rect2I area);
    /**
     * Apply this transformation to the context before doing anything else.
     */
    void applyTransform(Graphics2D g);
    /**
     * Give the amount by which the tiles will be offset.
     */
    Vec2D getTilesOffset();
    /**
     * Give the amount by which the tiles' separation will be scaled.
     */
    Vec2D getTileSpacing();
    /**
     * Should the default tile background be drawn before drawBackground()?
     */
    boolean isTileBackgroundEnabled();
}
