/*
 * A Java2D Composite that multiplies source colours by a brightened copy of the destination, so
 * the result is never brighter than the source colour. getInstance returns one shared, lazily
 * created instance.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class MultiplyComposite implements Composite {

    protected MultiplyComposite() {}

    @Override
    public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel,
        RenderingHints hints) {
        return new CompositeContext() {
            
            @Override
            public void dispose() {}
            
            @Override
            public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
                // Only the overlap is processed; the buffers assume four bands with alpha last.
                int width = Math.min(src.getWidth(), dstIn.getWidth());
                int height = Math.min(src.getHeight(), dstIn.getHeight());
                int srcPixel[] = new int[4];
                int dstPixel[] = new int[4];
                for(int i1 = 0; i1 < height; i1++)
                    for(int j1 = 0; j1 < width; j1++)
                    {
                        src.getPixel(j1, i1, srcPixel);
                        dstIn.getPixel(j1, i1, dstPixel);
                        // Only pixels with nonzero source alpha are written to dstOut, and the
                        // alpha written is the source's.
                        if(srcPixel[3] > 0) {
                            for(int c = 0; c < 3; c++) {
                                // brighten destination components above 20 before multiplying
                                if(dstPixel[c] > 20) {
                                    // Halves the distance to 256: 100 becomes 256 - 78 = 178, and
                                    // 255 gives 256, which is capped to 255.
                                    int adjComp = 256 - (256-dstPixel[c])/2;
                                    dstPixel[c] = Math.min(255, adjComp);
                                }
                            }
                            for(int c = 0; c < 3; c++) {
                                // Example: source 200 with adjusted destination 178 gives
                                // 200*178/256 = 139.
                                srcPixel[c] = Math.min(255, srcPixel[c] * dstPixel[c] / 256);
                            }
                            dstOut.setPixel(j1, i1, srcPixel);
                        }
                    }
            }
        };
    }

    private static MultiplyComposite instance = null;
    
    public static MultiplyComposite getInstance() {
        if(instance == null)
            instance = new MultiplyComposite();
        return instance;
    }
}
