/*
 * Replaces red, green and blue with 255 minus their value, leaving alpha alone.
 */
package net.dorneto.inceptus.frontend.view.filters;

public class InvertFilter extends Filter {
    @Override
    public void applyPixel(int[] pixel) {
        for (int i = 0; i < 3; i++)
            pixel[i] = 255 - pixel[i];
    }
}
