/*
 * Joins several GridMenus into rows of `columns` grids and moves the cursor into the neighbouring
 * grid when it would leave an edge. sel is static, so every MultiGridMenu shares one selected-grid
 * index.
 */
package net.dorneto.inceptus.logic.layer.menu;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.util.Util;

public class MultiGridMenu
{
    private static int sel = 0;
    protected List<GridMenu<?>> grids;
    protected int columns;

    public MultiGridMenu(int width, GridMenu<?>... grid) {
        columns = width;
        // Every row of grids must be full.
        assert grid.length % columns == 0;
        grids = new ArrayList<GridMenu<?>>(grid.length+2);
        for (GridMenu<?> g: grid)
            grids.add(g);
    }

    public <T> GridMenu<T> getGrid(int index) {
        @SuppressWarnings("unchecked")
        GridMenu<T> g = (GridMenu<T>) grids.get(index);
        return g;
    }

    public <T> GridMenu<T> getSelectedGrid() {
        return getGrid(sel);
    }

    private int mod(int i, int m) {
        return Util.modulo(i, m);
    }

    /**
     * A horizontal step past the edge wraps within the same row: with 3 columns, going right from
     * grid 5 gives mod(6,3)+3 = 3. A vertical step moves by a whole row and wraps over all grids.
     * The step used to cross is removed from x or y, and the new grid enters at its opposite edge
     * before any remaining movement applies there.
     */
    public void moveSelection(int x, int y) {
        GridMenu<?> grid = getSelectedGrid();
        if (grid.getSelectionX() >= grid.getRowWidth() - 1
        &&  x > 0)
        {
            sel = mod(sel+1, columns) + (sel/columns)*columns;
            x--;
            grid.resetScroll();
            normalizeSelection();
            getSelectedGrid().setSelectionX(0);
        } else if (grid.getSelectionX() % grid.getRowWidth() == 0
               &&  x < 0)
        {
            sel = mod(sel-1, columns) + (sel/columns)*columns;
            x++;
            grid.resetScroll();
            normalizeSelection();
            getSelectedGrid().setSelectionX(
                    getSelectedGrid().getWidth() - 1);
        }
        grid = getSelectedGrid();

        if (grid.getSelectionY() == grid.getHeight() - 1
        &&  y > 0)
        {
            sel = mod(sel+columns, grids.size());
            y--;
            grid.resetScroll();
            normalizeSelection();
            getSelectedGrid().setSelectionY(0);
        } else if (grid.getSelectionY() == 0
               &&  y < 0)
        {
            sel = mod(sel-columns, grids.size());
            y++;
            grid.resetScroll();
            normalizeSelection();
            getSelectedGrid().setSelectionY(
                    getSelectedGrid().getHeight() - 1);
        }
        getSelectedGrid().moveSelection(x, y);
    }

    /**
     * Wraps sel back into range, then lets the selected grid fix its own cursor. Nothing happens
     * when there are no grids.
     */
    private void normalizeSelection() {
        if (grids.size() == 0) {
            return;
        }
        while (sel < 0)
            sel += grids.size();
        while (sel >= grids.size())
            sel -= grids.size();
        getSelectedGrid().normalizeSelection();
    }
}
