/*
 * A popup that edits an integer kept within [min, max] and reports every change through a
 * callback. tick polls up/down for steps that auto-repeat while held, grow larger the longer a key
 * is held, and wrap at the ends only on a fresh press. Confirm keeps the current value, while
 * cancel restores def and reports it; both pop the layer. Every other change goes through
 * setValue, which clamps the value, reformats the display string and fires the callback.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Strings;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.logic.layer.SelfDrawnLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class NumberInputLayer extends SelfDrawnLayer {

    /**
     * Called for each value set, including the default set by the constructor and def again on
     * cancel.
     */
    public interface ValueChanged {
        public void changed(int v);
    }

    private String msg;
    private String valueFormat;
    private int min;
    private int max;
    private int def;
    private ValueChanged callback;
    private int value;
    private String valueString;

    private int upTickCounter;
    private int downTickCounter;

    private IPindxed menuColors;
    private IPindxed fontColors;

    public NumberInputLayer(GameEngine engine, String msg, String valueFormat,
            int min, int max, int def, ValueChanged callback) {
        super(engine);
        this.msg = msg;
        this.valueFormat = valueFormat;
        this.min = min;
        this.max = max;
        this.def = def;
        this.callback = callback;
        menuColors = new Pindxed();
        fontColors = Pindxed.swap4(menuColors);
        // Clamps def and fires the callback once before the popup is first drawn.
        setValue(def);
    }

    public void setValue(int v) {
        // Clamped into range, for example min 0, max 10 and v 15 gives 10.
        v = Math.max(min, Math.min(max, v));
        this.value = v;
        this.valueString = Strings.format(valueFormat, v);
        if (callback != null) callback.changed(v);
    }

    public int getValue() {
        return value;
    }

    @Override
    public void draw(LayerView<?> view) {
        super.draw(view);

        view.nine(menuColors).draw(graphics, new Rect2I(8, 120, 304, 48));
        palette.drawString(graphics, font, msg, 16, 132, fontColors);

        // Assumes a fixed character width. The box starts at 288-vw and is vw+24 wide, so its
        // right edge stays at 312 whatever the length.
        int vw = font.getCharW()*valueString.length();
        view.nine(menuColors).draw(graphics, new Rect2I(288-vw, 96-font.getCharH(),
                vw+24, 16+font.getCharH()));
        palette.drawString(graphics, font, valueString, 304-vw,
                104-font.getCharH()+4, fontColors);
        // Blinks a "^" above and a "_" below the value's centre, with a blank line between them,
        // every 16 frames.
        if ((viewDrawer.getFrameNum() & 0x10) == 0) {
            palette.drawString(graphics, font, "^\n\n_", 304-vw/2,
                    104-font.getCharH()*2+4, fontColors);
        }
    }

    @Override
    public void tick() {
        super.tick();

        if (getEngine().getControls().isControlDown(Key.UP)
                || getEngine().getControls().isControlDown(Key.MENU_UP)) {
            // Step size grows with hold time: counters 0 to 89 give 1 (10^-1 truncates to 0 and is
            // raised to 1), 90 to 134 give 10, and 135 to 179 give 100.
            int s = Math.max(
                    (int)Math.pow(10, (upTickCounter/45-1)), 1);
            // Steps once on the first tick of a press, then on every tick after 20 held ticks.
            if (upTickCounter == 0 || upTickCounter > 20) {
                // At max, a fresh press wraps to min, but a held key stops there. Otherwise
                // setValue clamps an overshooting step, so with max 100, 95 plus 10 gives 100.
                if (value == max) {
                    if (upTickCounter == 0) {
                        setValue(min);
                    }
                } else {
                    setValue(value+s);
                }
            }
            upTickCounter++;
        } else {
            upTickCounter = 0;
        }

        if (getEngine().getControls().isControlDown(Key.DOWN)
                || getEngine().getControls().isControlDown(Key.MENU_DOWN)) {
            int s = Math.max(
                    (int)Math.pow(10, (downTickCounter/45-1)), 1);
            if (downTickCounter == 0 || downTickCounter > 20) {
                if (value == min) {
                    if (downTickCounter == 0) {
                        setValue(max);
                    }
                } else {
                    setValue(value-s);
                }
            }
            downTickCounter++;
        } else {
            downTickCounter = 0;
        }
    }

    @Override
    public boolean onKeyDown(Key key) {
        // The parent gets first refusal on each key; only unhandled keys are checked for confirm
        // or cancel.
        if (super.onKeyDown(key)) return true;

        if (key.isConfirm()) {
            confirm();
            return true;
        } else if (key.isCancel()) {
            cancel();
            return true;
        }
        return false;
    }

    public void confirm() {
        engine.popLayer(this);
    }

    public void cancel() {
        value = def;
        if (callback != null) callback.changed(value);
        engine.popLayer(this);
    }
}
