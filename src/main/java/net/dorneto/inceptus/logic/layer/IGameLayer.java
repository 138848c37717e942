/*
 * Interface that each layer on the engine's stack implements. It binds the layer to the engine and
 * an optional world, supplies per-tick and stealth updates, and gives display and timelapse flags.
 * It also provides stack lifecycle callbacks, a view from a factory, music and font choices, and
 * key events via the inherited listener.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public interface IGameLayer extends IGameControls.GameKeyListener {
    void setEngine(GameEngine engine);
    GameEngine getEngine();
    boolean hasWorld();
    IWorld getWorld();
    void tick();
    void stealthTick();
    boolean isOverlay();
    boolean handlesUnfocus();
    boolean includeInTimelapse();
    boolean shouldShowHud();
    boolean forceShowBindings();
    void onAdded();
    void onRemoved();
    ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> after);
    String getMusic();
    String getFont();
}
