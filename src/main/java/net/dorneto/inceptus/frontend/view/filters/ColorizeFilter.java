/*
 * Recolours grey pixels by mapping their grey level onto a ramp of four colour stops,
 * interpolating each component linearly between neighbouring stops and keeping the pixel's own
 * alpha. Non-grey pixels are either averaged to grey first or left untouched, depending on the
 * recolor flag.
 */
package net.dorneto.inceptus.frontend.view.filters;

import java.awt.Color;

public class ColorizeFilter extends Filter {

    private Color[] colors;
    private boolean recolor;
    
    /**
     * @param colors Represent four color ranges, from darkest to
     *               lightest.
     * @param recolor If true, pixels that are not gray will be converted
     *                to grayscale before application of the colors;
     *                if false, these pixels will be skipped.
     */
    public ColorizeFilter(Color[] colors, boolean recolor) {
        this.colors = colors;
        this.recolor = recolor;
    }
    
    public ColorizeFilter(int[] argbs, boolean recolor) {
        this.colors = new Color[argbs.length];
        for (int i = 0; i < argbs.length; i++)
            this.colors[i] = new Color(argbs[i], true);
        this.recolor = recolor;
    }
    
    @Override
    public void applyPixel(int[] pixel) {
        int grey = pixel[0];
        int alfa = pixel[3];
        if (pixel[0]!=pixel[1] || pixel[0]!=pixel[2]) {
            if (!recolor) return;
            grey = toGray(pixel);
        }

        // Stops sit at grey 0, 119, 204 and 255 for colors[0] to colors[3]. Example: grey 160
        // gives k = (160-119)/85 ≈ 0.48, so each component lands about halfway from colors[1] to
        // colors[2].
        if (grey >= 255) {
            componentize(pixel, colors[3]);
        }
        else if (grey >= 204) {
            interpolate(pixel, 204, 255, colors[2], colors[3], grey);
        }
        else if (grey >= 119) {
            interpolate(pixel, 119, 204, colors[1], colors[2], grey);
        }
        else {
            interpolate(pixel, 0, 119, colors[0], colors[1], grey);
        }
        
        // Both componentize and interpolate overwrite alpha with the stops' alpha, so the source
        // alpha is put back here.
        pixel[3] = alfa;
    }
    
    private int toGray(int[] pixel) {
        return (pixel[0] + pixel[1] + pixel[2])/3;
    }
    
    private void interpolate(int[] pixel, int a, int b, Color ca, Color cb, int x) {
        double k = (1.0*x - a)/(b - a);
        int[] ga = componentize(new int[pixel.length], ca);
        int[] gb = componentize(new int[pixel.length], cb);
        for (int i = 0; i < pixel.length; i++) {
            pixel[i] = (int) (ga[i] + k*(gb[i] - ga[i]));
        }
    }
    
    private int[] componentize(int[] pixel, Color color) {
        pixel[0] = color.getRed();
        pixel[1] = color.getGreen();
        pixel[2] = color.getBlue();
        pixel[3] = color.getAlpha();
        return pixel;
    }
}
