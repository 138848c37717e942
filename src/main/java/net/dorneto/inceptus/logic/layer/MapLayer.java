/*
 * A self-drawn map screen. On first use it creates a MapDrawer that centres on the player's
 * current scene. Each draw renders the map, a title box, a label for the selected scene and, when
 * one is offered, a bicycle warp prompt. Arrow keys move the selection across the drawer's grid,
 * and every move that lands on a scene recomputes warpInfo. Confirm with a warp offered starts the
 * bicycle script and closes the map; pause, map or cancel just close it.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Strings;

import java.awt.geom.AffineTransform;
import java.util.Objects;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.frontend.view.MapDrawer;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.SceneMappingLinks;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.Util;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.Pindxed;

@SuppressWarnings("serial")
public class MapLayer extends SelfDrawnLayer {
    
    private MapDrawer mapDrawer;
    private String mapScene; // scene, whose map is currently shown
    /**
     * Non-null only while the selected scene has passed every check in moveSelection; it drives
     * both the warp prompt and the CONFIRM1 branch.
     */
    private ISceneMappingLinks.WarpInfo warpInfo;

    public MapLayer(GameEngine engine) {
        super(engine);
    }
    
    protected MapDrawer mapDrawer() {
        // Created once from the viewDrawer, graphics, palette and view fields and reused after
        // that, so every caller goes through this method.
        if(this.mapDrawer == null) {
            this.mapDrawer = new MapDrawer(viewDrawer, graphics, palette,
                viewDrawer.getScreenRect(),
                view.getPlayerPindx());
            this.mapDrawer.setCenter(true);
            this.mapDrawer.setSelectionPos(null);
            
            this.mapScene = getPlayerData().getCurrentScene();
        }
        return this.mapDrawer;
    }
    
    private SceneMappingLinks getSelectedLinks() {
        SceneMappingLinks links =
            getPlayerData().getMappingData(getSelection().id);
        if(links == null) return null;
        // Hides dungeon floors not yet mapped. For example, with dungeonsMapped at 2, level 1 is
        // shown and level 2 is hidden.
        if(links.getDungeonInfo() != null &&
            links.getDungeonInfo().level >= getPlayerData().getDungeonsMapped())
            return null;
        return links;
    }
    
    @Override
    public void draw(LayerView<?> after) {
        super.draw(after);
        
        mapDrawer().draw();
        
        drawTitle();
        
        SceneMappingLinks links = getSelectedLinks();
        
        // When both a label and a warp prompt are due, a strip 384 pixels wide (12*16*2) and 32
        // high is painted first so both sit on one band.
        if(links != null && links.getTitle() != null && warpInfo != null) {
            // draw over bottom of map box
            graphics.setColor(palette.getColor(1365));
            graphics.fillRect(-32, 176, 12*16*2, 32);
        }
        if(links != null && links.getTitle() != null) drawLabel(links);

        if(warpInfo != null) {
            drawWarpControls();
        }
    }
    
    protected void drawWarpControls() {
        ISprite bikeSprite = ItemRegistry.generate("BICYCLE")
            .createSprite(spriteFactory);
        
        String verb = GameDialog.substituteText(engine, Strings.get("ui/map:pressWarpButton"));
        // Estimates 8 pixels per character plus 16. For example, a 20-character prompt gives w
        // 176, and the box ends at x 360 whatever the width.
        int w = verb.length()*16/2 + 16;
        
        nine(Pindxed.filled(1365)).draw(graphics,
            new Rect2I(320-w-8, 176, w+16*3, 32));
        palette.drawString(graphics, font, verb, 320-w, 179);
        
        // The transform is restored in finally so the translation never leaks into later drawing,
        // even if the sprite throws.
        AffineTransform t = graphics.getTransform();
        try {
            graphics.translate(320-8, 176+8);
            bikeSprite.draw();
        }
        finally {
            graphics.setTransform(t);
        }
    }
    
    protected void drawTitle() {
        String text = null;
        
        GameMap map = mapDrawer().getMap();
        if(map != null) {
            if(map.getWorldName() != null) text = map.getWorldName();
            // A description takes precedence over the world name when both are set.
            if(map.getDescription() != null) text = map.getDescription();
        }
        if(text == null) return;
        
        // Long text is cut to 37 characters plus "...", so at most 40 are shown.
        if(text.length()>40) text = text.substring(0, 37) + "...";
        
        int w = text.length()*16/2 + 16;
        // Centres the box in 320 pixels. For example, 40 characters give w 336 and x -8.
        int x = (320-w)/2;
        nine(Pindxed.filled(view.getPlayerPindx())).draw(graphics,
            new Rect2I(x, -16, w, 32));
        palette.drawString(graphics, font, text, 160, 3,
            Pindxed.WHITE_TEXT, true);
    }
    
    protected void drawLabel(SceneMappingLinks links) {
        int w = links.getTitle().length()*16/2;
        int h = 2*16;
        nine(Pindxed.filled(1365)).draw(graphics,
            new Rect2I(-32, 32*5+16, w+40, h));
        palette.drawString(graphics, font, links.getTitle(), 0, 32*5+16+3);
    }
    
    @Override
    public boolean onKeyDown(Key key) {
        // Closing unpauses sound effects before popping this layer.
        if(key.isPause() || key == Key.MAP || key.isCancel() ||
            key.isPause())
        {
            sfxUnpause();
            engine.popLayer(this);
            return true;
        }
        else if(key == Key.CONFIRM1 && warpInfo != null) {
            getEngine().getSoundService().playSound("bicycle");
            warp(warpInfo);
            engine.popLayer(this);
            return true;
        }
        else if(key.isUp()) {
            moveSelection(Direction.N);
            return true;
        }
        else if(key.isRight()) {
            moveSelection(Direction.E);
            return true;
        }
        else if(key.isDown()) {
            moveSelection(Direction.S);
            return true;
        }
        else if(key.isLeft()) {
            moveSelection(Direction.W);
            return true;
        }
        
        return super.onKeyDown(key);
    }
    
    protected Scene getSelection() {
        if(mapDrawer() == null) return null;
        return mapDrawer().getSelection();
    }
    
    public Scene getScene() {
        if(engine.getWorld() == null) return null;
        // Resolved on each call, and null until the engine has a world.
        return engine.getWorld().getScene(getPlayerData().getCurrentScene());
    }
    
    public PlayerMob getPlayerMob() {
        Scene scene = getScene();
        if(scene == null) return null;
        return scene.getPlayerMob();
    }
    
    protected void warp(ISceneMappingLinks.WarpInfo warpInfo) {
        IWorld world = engine.getWorld();
        // Every player mob is changed before the script starts.
        for(PlayerMob mob : getScene().getPlayerMobs()) {
            mob.setState(6);
            mob.setAnimated(true);
        }
        
        // The bicycle script receives the chosen warpInfo and runs for the current scene and its
        // player mob.
        new ScriptHook(getScene(), "scripts.BicycleScript", warpInfo)
            .startScript(world, getScene(), getPlayerMob());
    }
    
    public void moveSelection(Direction dir) {
        if(view == null) return;
        if(mapDrawer() == null) return;
        if(mapDrawer().getMap() == null) return;
        Vec2I selectionPos = mapDrawer().getSelectionPos();
        if(selectionPos == null) return;
        // The target is the neighbouring cell in dir, passed through Util.modulo with the map size
        // on each axis.
        Vec2I newPos = new Vec2I(
            Util.modulo(selectionPos.x + dir.x, mapDrawer().getMapSize().x),
            Util.modulo(selectionPos.y + dir.y, mapDrawer().getMapSize().y));
        
        String sceneId = mapDrawer().getSceneId(newPos.x, newPos.y);
        Scene scene = mapDrawer().getScene(sceneId);
        // A move onto a cell with no scene is ignored: the selection stays where it was and
        // warpInfo keeps its old value.
        if(scene != null) {
            mapDrawer().setSelectionPos(sceneId);
            
            // Cleared first, so that each early return below leaves no warp offered.
            warpInfo = null;
            SceneMappingLinks links = getSelectedLinks();
            // The player's current scene is never a warp target.
            if(!Objects.equals(sceneId, getPlayerData().getCurrentScene()) &&
               links != null)
            {
                // check for bicycleable hex
                if(!getInventory().contains("BICYCLE")) return;
                ISceneMappingLinks.WarpInfo info = (ISceneMappingLinks.WarpInfo)
                    mapDrawer().getUsableWarps().get(scene.id);
                if(info == null) return;
                if(!info.warpable) return;
                if(info.warpRedirect == null) return;
                
                if(!getPlayerData().isVisited(scene.id)) return;
                
                warpInfo = info;
            }
        }
    }
    
}
