/*
 * Declares a section with named label positions and sizes, fixed dimensions, and placement through
 * an IMapSectionPlacer.
 */
package net.dorneto.inceptus.generator.tmx;

import java.util.Map;

import net.dorneto.gameutil.Vec2I;

public interface IMapSection {
    Vec2I getLabel(String label);
    Map<String, Vec2I> getLabels();
    Map<String, Vec2I> getLabelSizes();
    void place(IMapSectionPlacer placer);

    int getWidth();
    int getHeight();
}
