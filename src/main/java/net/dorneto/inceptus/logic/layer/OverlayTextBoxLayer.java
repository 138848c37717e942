/*
 * A text box shown as a timed overlay that closes after the given duration without waiting for
 * confirm; the short constructor passes null coordinates.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;

public class OverlayTextBoxLayer extends TextBoxLayer {
    
    public OverlayTextBoxLayer(GameEngine engine, String text, double duration,
            String coords) {
        super(engine, text, coords);
        setDuration(duration);
        setOverlay(true);
        setWaitForConfirm(false);
    }
        
    public OverlayTextBoxLayer(GameEngine engine, String text, double duration)
    {
        this(engine, text, duration, null);
    }
    
}
