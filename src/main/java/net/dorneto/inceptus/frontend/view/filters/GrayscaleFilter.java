/*
 * Blends red, green and blue toward their truncated average by amount: 0 leaves the pixel as it
 * is, 1 gives full grey, and alpha is untouched.
 */
package net.dorneto.inceptus.frontend.view.filters;

public class GrayscaleFilter extends Filter {

    private float amount;
    
    public GrayscaleFilter(float amount) {
        this.amount = amount;
    }
    
    @Override
    public void applyPixel(int[] pixel) {
        int grey = (pixel[0] + pixel[1] + pixel[2])/3;
        for (int i = 0; i < 3; i++)
            pixel[i] = (int) (grey*amount + pixel[i]*(1 - amount));
    }
}
