/*
 * A menu that slides in from above and lets the keyboard and each gamepad be moved between two
 * player slots, writing the choices to the frontend config when confirmed. The constructor builds
 * parallel lists that share one controller index: index 0 is the keyboard and index i is gamepad
 * i-1, and names, ids, slots and drawn x offsets all use it. Gamepads change slot by being polled
 * for left/right in tick. The keyboard changes slot through raw key events, since the layer
 * registers as a raw key listener in the constructor and unregisters in onRemoved. tick also
 * advances the open/close tween and eases each row's x offset toward its slot; close starts the
 * exit tween, and tick pops the layer when that tween ends.
 */
package net.dorneto.inceptus.logic.layer.menu;

import static net.dorneto.inceptus.util.Key.LEFT;
import static net.dorneto.inceptus.util.Key.RIGHT;
import static net.dorneto.inceptus.view.Pindxed.WHITE_TEXT;

import assets.Strings;

import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IGameControls.IGamepad;
import net.dorneto.inceptus.IGameControls.RawKeyListener;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.logic.layer.SelfDrawnLayer;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.Pindxed;

public class MultiplayerMenuLayer extends SelfDrawnLayer implements
        RawKeyListener {

    Rect2I rect;
    List<Rect2I> playerRects;
    List<String> playerNames;
    /**
     * Tween direction: 1 while sliding in, 0 at rest, -1 while sliding out. tweenProgress runs
     * from 0 toward 1 over 250 ms counted from tweenStart.
     */
    int tween;
    long tweenStart;
    double tweenProgress;
    List<String> controllerNames;
    List<String> controllerIds;
    /**
     * Player slot per controller index, set by left/right input. controllerXs holds each row's
     * drawn offset, which eases toward slot times the gap between the two player boxes.
     */
    int[] controllerSlots;
    int[] controllerXs;
    IGameControls controls;

    FrontendConfig config = FrontendConfig.getConfig();

    public MultiplayerMenuLayer(GameEngine engine) {
        super(engine);

        controls = engine.getControls();
        controls.addRawKeyListener(this);

        tweenStart = new Date().getTime();
        tween = 1;

        rect = new Rect2I(16, 32, 288, 144);
        playerRects = new ArrayList<>();
        playerRects.add(new Rect2I(32, 56, 120, 96));
        playerRects.add(new Rect2I(168, 56, 120, 96));

        playerNames = new ArrayList<>();
        playerNames.add(GameDialog.substituteText(engine,
                Strings.get("ui/multiplayer:playerNames/0")));
        playerNames.add(GameDialog.substituteText(engine,
                Strings.get("ui/multiplayer:playerNames/1")));

        controllerNames = new ArrayList<>();
        controllerNames.add(Strings.get("ui/multiplayer:keyboardName"));
        for (int i = 0; i < controls.getGamepads().size(); i++) {
            controllerNames.add(Strings.get("ui/multiplayer:controllerName",
                    i+1));
        }

        controllerIds = new ArrayList<>();
        controllerIds.add("keyboard");
        for (int i = 0; i < controls.getGamepads().size(); i++) {
            controllerIds.add("controller"+Integer.toString(i+1));
        }

        // Sized gamepads+1 so that index 0 can hold the keyboard ahead of the gamepads.
        controllerSlots = new int[controls.getGamepads().size()+1];
        controllerXs = new int[controls.getGamepads().size()+1];
        for (int i = 0; i < controls.getGamepads().size()+1; i++) {
            controllerSlots[i] = config.getControllerPlayer(controllerIds.get(i));
            // The gap is 168-32 = 136, so a row in slot 1 starts at offset 136 and a row in slot 0
            // at 0, and nothing slides on open.
            controllerXs[i] = controllerSlots[i]*(playerRects.get(1).x-playerRects.get(0).x);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        controls.removeRawKeyListener(this);
    }

    @Override
    public void tick() {
        super.tick();

        if (tween != 0) {
            // Elapsed milliseconds over 250, for example 125 ms gives 0.5; the value is not
            // clamped, so the finishing tick can see a value above 1.
            tweenProgress = (new Date().getTime() - tweenStart) / 250.0;
            if (tweenProgress >= 1) {
                if (tween > 0) {
                    tween = 0;
                } else {
                    engine.popLayer(this);
                }
            }
        } else {
            tweenProgress = 1;
        }

        // Bounded by both the array length and the current gamepad count, so a gamepad list
        // shorter than the arrays built at construction is never read past its end. A slot only
        // flips when the press points away from it, so holding left in slot 0 does nothing.
        for (int i = 1; i < controllerSlots.length && i-1 < controls.getGamepads().size(); i++) {
            IGamepad gamepad = controls.getGamepads().get(i-1);
            if (gamepad.isControlDown(LEFT) && controllerSlots[i] == 1) {
                controllerSlots[i] = 0;
            } else if (gamepad.isControlDown(RIGHT) && controllerSlots[i] == 0) {
                controllerSlots[i] = 1;
            }
        }

        // Halving ease with integer division: from 0 toward 136 the offset goes 68, 102, 119, 127,
        // 131, 133, 134, 135. Once the difference is under 2 it snaps to 136, because halving a
        // difference of 1 would never close it.
        for (int i = 0; i < controllerXs.length; i++) {
            int endX = controllerSlots[i]*(playerRects.get(1).x-playerRects.get(0).x);
            if (Math.abs(controllerXs[i]-endX) >= 2) {
                controllerXs[i] = controllerXs[i]+(endX-controllerXs[i])/2;
            } else {
                controllerXs[i] = endX;
            }
        }
    }

    @Override
    protected void drawImpl() {
        AffineTransform trans = graphics.getTransform();

        try {
            // Entering (tween 1) the offset runs from -192 up to 0; leaving (tween -1) it runs
            // from 0 down to -192; at rest it is 0.
            int v = tween > 0 ? -192 : 0;
            graphics.translate(0, v+(int)(tween*192*tweenProgress));

            nine().draw(graphics, rect);

            for (int p = 0; p < playerRects.size(); p++) {
                Rect2I r = playerRects.get(p);
                NinePatch.get("dialogue").renderer(palette, Pindxed.DEFAULT)
                        .draw(graphics, r);
                NinePatch.get("dialogue-nametag").renderer(palette, Pindxed.DEFAULT)
                        .draw(graphics, new Rect2I(r.x, r.y-16, r.w, 24));
                palette.drawString(graphics, font, playerNames.get(p), r.x+8,
                        r.y-12+1, Pindxed.WHITE_TEXT, false, null, true);
            }

            for (int i = 0; i < controllerSlots.length; i++) {
                // The keyboard row is always drawn, but gamepad rows are skipped when the index
                // passes the current gamepad list or the gamepad is detached.
                if (i != 0 && i-1 >= controls.getGamepads().size()) {
                    continue;
                } else if (i != 0 && !controls.getGamepads().get(i-1).isAttached()) {
                    continue;
                }

                // Rows stack 16 px apart, starting 8 px below the left box's top, and shift by the
                // eased offset so the label slides between the boxes.
                Vec2I pointLeft = playerRects.get(0).topLeft().add(
                        controllerXs[i], 8+i*16);
                palette.drawString(graphics, font, controllerNames.get(i),
                        pointLeft.x+2+8, pointLeft.y,
                        Pindxed.WHITE_TEXT, false, null, true);

                // Bit 0x10 of the frame number blinks the arrow, showing it for 16 frames and
                // hiding it for 16. The arrow points toward the other slot: ">" to the right of a
                // row in slot 0, "<" to the left of a row in slot 1.
                if ((viewDrawer.getFrameNum() & 0x10) == 0) {
                    if (controllerSlots[i] == 0) {
                        palette.drawString(graphics, font, ">",
                                pointLeft.x+112, pointLeft.y, Pindxed.WHITE_TEXT,
                                false, null, true);
                    } else {
                        palette.drawString(graphics, font, "<",
                                pointLeft.x, pointLeft.y, Pindxed.WHITE_TEXT, false,
                                null, true);
                    }
                }
            }

            // The Save label sits a quarter of the way across the frame and the Cancel label three
            // quarters across, both 16 px above the bottom.
            Vec2I saveButtonPos = rect.bottomLeft().add(rect.w / 4, -16);
            palette.drawString(graphics, view.getFont("tiny"),
                    GameDialog.substituteText(engine, Strings.get("ui/multiplayer:save")),
                    saveButtonPos.x, saveButtonPos.y, WHITE_TEXT, true);

            Vec2I cancelButtonPos = saveButtonPos.add(rect.w / 2, 0);
            palette.drawString(graphics, view.getFont("tiny"),
                    GameDialog.substituteText(engine, Strings.get("ui/multiplayer:cancel")),
                    cancelButtonPos.x, cancelButtonPos.y, WHITE_TEXT, true);
        } finally {
            // Restores the transform even if drawing throws, so the slide translation never leaks
            // into later layers.
            graphics.setTransform(trans);
        }
    }

    /**
     * Writes a slot for every controller id built at construction, detached gamepads included.
     */
    public void save() {
        sfxConfirm();
        for (int i = 0; i < controllerIds.size(); i++) {
            config.setControllerPlayer(controllerIds.get(i), controllerSlots[i]);
        }
    }

    /**
     * Restarts the clock for the exit tween; the layer is only popped later, once tick sees
     * progress reach 1.
     */
    public void close() {
        tween = -1;
        tweenStart = new Date().getTime();
        tweenProgress = 0;
    }

    @Override
    public boolean onKeyDown(Key key) {
        // Keys are ignored while sliding. Confirm saves and then closes, cancel only closes, and
        // other keys fall through to the parent.
        if (tween == 0) {
            if (key.isCancel()) {
                close();
                return true;
            } else if (key.isConfirm()) {
                save();
                close();
                return true;
            }
        }
        return super.onKeyDown(key);
    }

    @Override
    public void onRawKeyDown(int keycode) {
        // Both the arrow keys and the keyboard's configured LEFT/RIGHT keys move the keyboard row.
        // The null checks cover a mapping with no entry for that control.
        Integer leftKeyConf = controls.getKeyboardTranslation().get(LEFT),
                rightKeyConf = controls.getKeyboardTranslation().get(RIGHT);
        if ((keycode == KeyEvent.VK_LEFT || (leftKeyConf != null && keycode == leftKeyConf))
                && controllerSlots[0] == 1) {
            controllerSlots[0] = 0;
        } else if ((keycode == KeyEvent.VK_RIGHT || (rightKeyConf != null && keycode == rightKeyConf))
                && controllerSlots[0] == 0) {
            controllerSlots[0] = 1;
        }
    }

    @Override
    public void onRawKeyUp(int keycode) {
    }

}
