/*
 * A Java2D Composite that inverts the source colour, then lays it over the destination with
 * source-over blending, so drawing with it shows the negative of the sprite's colours. getInstance
 * hands out one shared, lazily created instance.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class InvertComposite implements Composite {

    /**
     * Protected so callers outside the package obtain the shared object through getInstance.
     */
    protected InvertComposite() {}

    @Override
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel,
        RenderingHints hints) {
        return new CompositeContext() {
            
            @Override
            public void dispose() {}
            
            @Override
            public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
                // Only the overlapping area of the two rasters is processed.
                int width = Math.min(src.getWidth(), dstIn.getWidth());
                int height = Math.min(src.getHeight(), dstIn.getHeight());
                // The buffers are reused for every pixel and assume four bands with alpha in band
                // 3.
                int srcPixel[] = new int[4];
                int dstPixel[] = new int[4];
                int outPixel[] = new int[4];
                for(int i1 = 0; i1 < height; i1++)
                    for(int j1 = 0; j1 < width; j1++)
                    {
                        src.getPixel(j1, i1, srcPixel);
                        dstIn.getPixel(j1, i1, dstPixel);
                        for(int c = 0; c < 3; c++) {
                            srcPixel[c] = 255-srcPixel[c];
                        }
                        for(int c = 0; c < 3; c++) {
                            // Source-over in integer maths. With source alpha 128, inverted
                            // component 200, destination 100 and full destination alpha:
                            // 200*128/255 = 100, plus 100*255*127/65025 = 49, so 149. Alpha
                            // becomes 128 + 127 = 255.
                            outPixel[c] = srcPixel[c] * srcPixel[3] / 255 +
                                dstPixel[c] * dstPixel[3] * (255-srcPixel[3])/(255*255);
                        }
                        outPixel[3] = srcPixel[3] + (dstPixel[3] * (255 - srcPixel[3]))/255;
                        dstOut.setPixel(j1, i1, outPixel);
                    }
            }
        };
    }

    private static InvertComposite instance = null;
    
    public static InvertComposite getInstance() {
        if(instance == null)
            instance = new InvertComposite();
        return instance;
    }
}
