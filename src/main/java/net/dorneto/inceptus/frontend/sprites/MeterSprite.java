/*
 * A LineSprite that draws a bar whose length follows a stat read on every draw. The bar runs along
 * disp, filled to the fraction the stat returns, and blinks at full length when the stat is
 * negative.
 */
package net.dorneto.inceptus.frontend.sprites;

import java.awt.Graphics2D;

import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;

public class MeterSprite extends LineSprite {

    private static final int METER_THICKNESS = 1;
    private Vec2D disp;
    private UnaryFunction<Double,Void> stat;
    
    public MeterSprite(ViewDrawer vd, Graphics2D g, Palette p,
            double x, double y, Vec2D disp, UnaryFunction<Double,Void> stat) {
        super(vd, g, p, x, y, disp.add(x, y));
        this.disp = disp;
        this.stat = stat;
    }

    @Override
    public void draw() {
        // Values of 1 or more draw nothing. For example, disp (2, 0) with 0.5 gives a bar 16 wide
        // and 1 high.
        double dStat = stat.run(null);
        if(dStat >= 1) return;
        int color = pindx.getPindx3();
        if(dStat < 0) {
            // negative stat: blink the full meter
            switch(vd.getFrameNum()/4 % 3) {
            case 0:
                return;
            case 1:
                color = 1280;
                break;
            default:
                break;
            }
            dStat = 1.0;
        }
        g.setColor(p.getColor(color));
        // An axis whose displacement is not positive gets the fixed thickness instead of a length.
        double width = Math.max(0, (disp.x > 0) ? disp.x*dStat*16 : METER_THICKNESS);
        double height = Math.max(0, (disp.y > 0) ? disp.y*dStat*16 : METER_THICKNESS);
        g.fillRect((int)(x*16), (int)(y*16), (int)(width), (int)(height));
    }
}
