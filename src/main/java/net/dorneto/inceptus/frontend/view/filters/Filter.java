/*
 * Adapts LookupTable so that a subclass only edits one pixel's components in place: lookupPixel
 * copies the source into the destination, allocating it when null, then calls applyPixel, and
 * operation wraps the table in a LookupOp.
 */
package net.dorneto.inceptus.frontend.view.filters;

import java.awt.image.LookupOp;
import java.awt.image.LookupTable;

public abstract class Filter extends LookupTable {
    
    protected Filter() {
        super(0, 4);
    }
    
    @Override
    public final int[] lookupPixel(int[] src, int[] dst) {
        if (dst == null)
            dst = new int[src.length];
        for (int i = 0; i < dst.length; i++)
            dst[i] = src[i];
        applyPixel(dst);
        return dst;
    }
    
    public abstract void applyPixel(int[] pixel);
    
    public LookupOp operation() {
        return new LookupOp(this, null);
    }
}
