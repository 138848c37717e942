/*
 * Swaps exact colours: the pixel's Palette key is looked up in the map, and a matching entry's
 * value is written back as components; unmatched pixels stay unchanged.
 */
package net.dorneto.inceptus.frontend.view.filters;

import java.util.Map;

import net.dorneto.inceptus.frontend.view.Palette;

public class PaletteSwapFilter extends Filter {

    private Map<Integer,Integer> palette;
    
    public PaletteSwapFilter(Map<Integer,Integer> swap) {
        this.palette = swap;
    }

    @Override
    public void applyPixel(int[] pixel) {
        int key = Palette.fromComponents(pixel);
        if (!palette.containsKey(key))
            return;
        Palette.components(pixel, palette.get(key));
    }
    
}
