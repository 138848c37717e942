/*
 * Runs the move from one scene to a neighbouring one, either as a slide in the given direction or
 * as a fade. Each tick first looks up the new scene by id and returns early until it is available.
 * It then picks fade or slide and decides whether to show a location title. After that it
 * recomputes progress and fade from elapsed time, and pops itself off the engine once progress
 * reaches 1. Views read progress, fade and the two scene offsets to draw. Offsets and spacing
 * dereference newScene, so they only make sense after it has loaded.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Strings;

import java.util.Date;
import java.util.Objects;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

import platform.PlatformAPI;

public class SceneTweenLayer extends GameLayer {
    protected IWorld world;
    
    protected Scene oldScene;
    protected Scene newScene;
    protected String newSceneId;
    protected String newSceneName;
    protected Direction direction;
    protected boolean fadeTransition;
    /**
     * Head start added to elapsed time in updateLerp, so a slide can begin partway through; stays
     * 0 unless the constructor's camera branch sets it.
     */
    protected double lerpOffset;
    
    protected int fadeColor;
    protected int fadeTextColor;
    
    protected double progress;
    protected double fade;
    
    public SceneTweenLayer(GameEngine engine, IWorld world,
            Scene oldScene, String newSceneId, Direction direction) {
        this(engine, world, oldScene, newSceneId, direction, 0, 0x555);
    }
    
    public SceneTweenLayer(GameEngine engine, IWorld world,
            Scene oldScene, String newSceneId, Direction direction,
            int fadeColor, int fadeTextColor) {
        super(engine);
        
        this.world = world;
        this.oldScene = oldScene;
        this.newScene = null;
        this.newSceneId = newSceneId;
        this.direction = direction;
        this.fadeColor = fadeColor;
        this.fadeTextColor = fadeTextColor;
        
        FrontendConfig config = FrontendConfig.getConfig();
        // fadeTransition is still false here, because it is only set in tick, so this branch
        // depends only on the camera options. Example: a move amount of 4 across a scene 20 wide
        // gives 2*4/20 = 0.4, and 0.4/0.667 already puts progress near 0.6 at the start.
        if (!isFadeTransition() &&
                config.get(FrontendConfig.BoolOption.CAMERA_MOVE) &&
                !config.get(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK)) {
            if(direction.x != 0) {
                lerpOffset = 2f * config.get(FrontendConfig.SliderOption.CAMERA_MOVE_AMOUNT) /
                    oldScene.getWidth();
            } else if(direction.y != 0) {
                lerpOffset = 2f * config.get(FrontendConfig.SliderOption.CAMERA_MOVE_AMOUNT) /
                    oldScene.getHeight();
            }
        }
        
        // The achievement fires as soon as the tween is built for a world-wrap edge, before the
        // new scene has even loaded.
        if(oldScene.isWorldWrapLink(direction)) {
            PlatformAPI.setAchievement("world_wrap");
        }
    }

    @Override
    public boolean shouldShowHud() {
        return !isFadeTransition();
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public IWorld getWorld() {
        return world;
    }

    @Override
    public boolean includeInTimelapse() {
        return true;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory, ILayerView<?> view) {
        return factory.makeSceneTweenLayerView(view, this);
    }
    
    /**
     * Progress is (elapsed + lerpOffset) / scrollTime, clamped to 0..1. A fade that shows a title
     * gets a full 1 instead of 0.667 so the title stays readable.
     */
    protected void updateLerp() {
        double scrollTime = 0.667;
        
        if(fadeTransition && newSceneName != null)
            scrollTime = 1;
        
        progress = Math.max(0, Math.min(1, (getTimeElapsed()+lerpOffset)/scrollTime));
        
        if(fadeTransition) {
            if(newSceneName != null) {
                // With a title, fade reaches 1 at progress 0.25, and 2-(p-.5)*4 stays clamped at 1
                // until 0.75, then drops to 0 at 1. The screen therefore stays covered for the
                // middle half. Without a title, fade is a plain triangle that peaks at 0.5.
                if(progress < .5)
                    fade = Math.max(0, Math.min(1, progress*4));
                else
                    fade = Math.max(0, Math.min(1, 2-(progress-.5)*4));
            } else {
                if(progress < .5)
                    fade = Math.max(0, Math.min(1, progress*2));
                else
                    fade = Math.max(0, Math.min(1, 2-progress*2));
            }
        }
    }
    
    public double getProgress() {
        return progress;
    }
    
    public double getFade() {
        return fade;
    }
    
    /**
     * Substitution runs on every call, so the result follows the engine's current text state.
     */
    public String getNewSceneName() {
        if(newSceneName == null) return null;
        else return GameDialog.substituteText(getEngine(), newSceneName);
    }
    
    public boolean isFadeTransition() {
        return fadeTransition;
    }
    
    public int getFadeColor() {
        return fadeColor;
    }
    
    public int getFadeTextColor() {
        return fadeTextColor;
    }
    
    /**
     * Adds a 2-unit gap between scenes when the new scene's primary biome sets coverScreenEdges.
     * It dereferences newScene, so it must not be called before the scene loads.
     */
    public int spacing() {
        boolean cover = newScene.getPrimaryBiome().config().getBoolean("coverScreenEdges", false);
        return cover ? 2 : 0;
    }
    
    /**
     * Moves the old scene opposite to the direction. Moving in negative x uses the new scene's
     * width; moving in positive x uses the old scene's. Example: a vector x of 1, an old width of
     * 20 and spacing 2 give -22.
     */
    protected int xShift() {
        double xO = -direction.toVec2D().x;
        int spacing = spacing();
        if(xO < 0)
            xO *= oldScene.getWidth()+spacing;
        else if(xO > 0)
            xO *= newScene.getWidth()+spacing;
        return (int)xO;
    }
    
    protected int yShift() {
        double yO = -direction.toVec2D().y;
        int spacing = spacing();
        if(yO < 0)
            yO *= oldScene.getHeight()+spacing;
        else if(yO > 0)
            yO *= newScene.getHeight()+spacing;
        return (int)yO;
    }
    
    /**
     * Returns zero until the new scene is known, because xShift and yShift need its size.
     */
    public Vec2D getOldSceneOffset(double t) {
        if(newScene == null) return new Vec2D(0,0);
        return new Vec2D(t*xShift(), t*yShift());
    }
    
    /**
     * Where the new scene starts so that it touches the old one. N and W offset by the new scene's
     * size, E and S by the old scene's, in each case plus spacing. Diagonal or other directions
     * start at the origin.
     */
    protected Vec2D startNewSceneOffset() {
        int spacing = spacing();
        switch(direction) {
        case N: return new Vec2D(0, -newScene.getHeight()-spacing);
        case E: return new Vec2D(oldScene.getWidth()+spacing, 0);
        case S: return new Vec2D(0, oldScene.getHeight()+spacing);
        case W: return new Vec2D(-newScene.getWidth()-spacing, 0);
        default: return new Vec2D(0,0);
        }
    }
    
    /**
     * Slides linearly from the start offset to the origin. At t=0.5 an E start of (22,0) becomes
     * (11,0), and at t=1 it is (0,0).
     */
    public Vec2D getNewSceneOffset(double t) {
        return startNewSceneOffset().multiply(1-t);
    }
    
    /**
     * Clearing newScene makes the next tick look up the scene again, restart the timer and
     * recompute the fade and title.
     */
    public void setNewSceneId(String newSceneId) {
        this.newSceneId = newSceneId;
        newScene = null;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        if(newScene == null) {
            newScene = getWorld().getScene(newSceneId);
            // The new scene's map may still be generating; the tween waits until it is loaded.
            if(newScene == null) return;
            newSceneName = getSceneName(newScene);
            String oldSceneName = getSceneName(oldScene);
            // The timer restarts only once the scene exists, so waiting for the map to load does
            // not use up progress.
            timeStart = new Date().getTime();
            
            // The |= keeps a fade that was already chosen. A change of appearances or of location
            // name each forces a fade instead of a slide.
            fadeTransition |= !getOldScene().getAppearances().equals(newScene.getAppearances());
            fadeTransition |= !Objects.equals(newSceneName, oldSceneName);
            if (Objects.equals(newSceneName, oldSceneName)
            || Objects.equals(IdUtils.parentMapId(newSceneId), IdUtils.parentMapId(oldScene.id))) {
                // Never show the map title again if we've already been in
                // the same map
                newSceneName = null;
            }
        }
        
        updateLerp();
        
        // When a slide finishes, the camera offset is reset unless the smart camera option is on.
        // Fades leave the camera untouched.
        if(progress >= 1) {
            engine.popLayer();
            
            if(!isFadeTransition()) {
                if(!FrontendConfig.getConfig().get(FrontendConfig.BoolOption.CAMERA_MOVE_SMART))
                    engine.getPlayer().setCameraOffset(null);
            }
        }
    }

    /**
     * Returns null when the parent map or its description is missing. Otherwise it asks Strings
     * for a biome-specific key built from the primary biome id, passing the map description along,
     * and falls back to the description itself if that lookup gives null.
     */
    private String getSceneName(Scene scene) {
        GameMap map = getWorld().getPersist(Persist.Kind.MAP).getMap(IdUtils.parentMapId(scene.id));
        if (map != null && map.getDescription() != null) {
            String biomeKey = "ui/locations:biome_" + scene.getPrimaryBiomeId();
            String biomeName = Strings.opt(biomeKey, map.getDescription());
            if (biomeName == null) {
                return map.getDescription();
            }
            else {
                return biomeName;
            }
        }
        return null;
    }
    
    public Scene getOldScene() {
        return oldScene;
    }
    
    public Scene getNewScene() {
        return newScene;
    }
    
    /**
     * With cheats on and the new scene loaded, each player is mirrored across the axis of travel.
     * Example: height 16 and y 3 give y 13. Diagonal directions match no case and move nobody, but
     * the key is still consumed.
     */
    @Override
    public boolean onKeyDown(Key key) {
        if(super.onKeyDown(key))
            return true;
        
        if(newScene != null && key == Key.CHEAT && engine.isCheatsEnabled()) {
            for(PlayerMob pc : newScene.getPlayerMobs()) {
                switch(direction) {
                case N:
                case S:
                    pc.move(pc.getX(), newScene.getHeight()-pc.getY());
                    break;
                case E:
                case W:
                    pc.move(newScene.getWidth()-pc.getX(), pc.getY());
                    break;
                }
            }
            return true;
        }
        
        return false;
    }
}
