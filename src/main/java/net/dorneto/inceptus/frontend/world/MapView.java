/*
 * Presents a centre scene and the scenes linked around it as one tile grid, so that renderers can
 * ask for blocks, appearances, mobs and image layers by view coordinates. Each scene takes a cell
 * of its width and height plus 2*spacing. findScene and findScenes turn coordinates into a cell
 * and an offset, and getNeighbor reaches a cell by following scene links outward from the centre,
 * caching the result until setTarget changes the centre. Returned positions are moved from scene
 * space into view space. A target must be set before any query, since cell sizes come from the
 * centre scene.
 */
package net.dorneto.inceptus.frontend.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.Scene.ImageLayer;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.util.IdUtils;

public class MapView {
    private IWorld world;
    private GameMap map;
    private Scene scene;
    /**
     * Maps a cell offset from the centre to its scene; a null value records a cell with no
     * reachable scene.
     */
    private HashMap<Vec2I,Scene> neighbors = new HashMap<Vec2I,Scene>(); // NB -ve keys
    /**
     * When false, isFocalScene is true everywhere, every image layer is kept, and getAppearance
     * with an index reads the cell's own scene.
     */
    private boolean focused = true;
    private HashSet<String> focalScenes = new HashSet<String>();
    private int spacing;
    /**
     * Returned for coordinates outside any scene, which covers cell padding and unlinked cells.
     */
    private Block ceiling = new Block("", 0xaf);
    
    public Scene getScene() { return scene; }
    public GameMap getMap() { return map; }

    /**
     * Example: a map 3 scenes wide with 20-tile scenes and spacing 1 gives 3 * 22 = 66 tiles.
     */
    public Vec2I getMapSize() {
        return new Vec2I(
                map.getWidth() * (scene.getWidth() + 2*spacing),
                map.getHeight() * (scene.getHeight() + 2*spacing)
                );
    }
    
    public void setWorld(IWorld world) {
        this.world = world;
    }

    public MapView() {
    }
    
    public MapView(GameMap map, Scene scene) {
        setTarget(map, scene);
    }

    public void setTarget(GameMap newMap, Scene newScene) {
        assert IdUtils.parentMapId(newScene.id).equals(newMap.id);
        scene = newScene;
        map = newMap;
        neighbors.clear();
        // Padding is one tile per side when the primary biome's config sets coverScreenEdges, and
        // none otherwise.
        spacing = newScene.getPrimaryBiome().config().getBoolean("coverScreenEdges", false) ? 1 : 0;
        // Focus narrows back to the new centre alone.
        setFocus(newScene.id);
    }
    
    public void setFocus(String... ids) {
        focalScenes.clear();
        for (String id : ids)
            focalScenes.add(id);
    }
    
    public void setFocused(boolean focus) {
        this.focused = focus;
    }

    public Block getBlock(int x, int y) {
        // The offset is minus the cell's origin, so adding it gives scene-local coordinates.
        Pair<Scene,Vec2I> pair = findScene(x, y);
        return getBlockOrCeiling(pair.first, 
                x + pair.second.x, y + pair.second.y);
    }

    public BlockAppearance getAppearance(int x, int y) {
        Block b = getBlock(x, y);
        int app = b.getAppearanceIndex();
        // The index is looked up in the centre scene's appearance table even when the block comes
        // from a neighbour.
        return scene.getAppearance(app);
    }
    
    public BlockAppearance getAppearance(int x, int y, int appearanceIndex) {
        Scene theScene = scene;
        if (!focused) {
            Pair<Scene,Vec2I> pair = findScene(x, y);
            if (pair.first != null) {
                theScene = pair.first;
            }
        }
        return theScene.getAppearance(appearanceIndex);
    }
    
    public List<Pair<Mob,Vec2D>> getMobs(int x, int y, int w, int h) {
        List<Pair<Mob,Vec2D>> mobs = new ArrayList<Pair<Mob,Vec2D>>();
        for (Pair<Scene,Vec2I> pair : findScenes(x, y, w, h)) {
            if (pair.first == null) {
                continue;
            }
            for (Mob mob : pair.first.getMobs()) {
                // Mobs of non-centre scenes whose Z is above 2.0 are left out.
                if (pair.first != scene && (scene != null) && mob.getZ() > 2.0)
                    continue;
                // Subtracting the negative offset adds the cell origin, which moves the position
                // from scene space into view space.
                mobs.add(new Pair<Mob,Vec2D>(mob, mob.getPosition().subtract(pair.second.toVec2D())));
            }
        }
        return mobs;
    }
    
    public List<Pair<PlayerMob,Vec2D>> getPlayerMobs(int x, int y, int w, int h) {
        List<Pair<PlayerMob,Vec2D>> mobs = new ArrayList<Pair<PlayerMob,Vec2D>>();
        for (Pair<Scene,Vec2I> pair : findScenes(x, y, w, h)) {
            if (pair.first == null) {
                continue;
            }
            for (PlayerMob mob : pair.first.getPlayerMobs()) {
                mobs.add(new Pair<PlayerMob,Vec2D>(mob, mob.getPosition().subtract(pair.second.toVec2D())));
            }
        }
        return mobs;
    }

    public List<Pair<ImageLayer, Vec2D>> getBottomImageLayers(int x, int y, int w, int h) {
        List<Pair<ImageLayer,Vec2D>> images = new ArrayList<Pair<ImageLayer,Vec2D>>();
        for (Pair<Scene,Vec2I> pair : findScenes(x, y, w, h)) {
            if (pair.first == null) {
                continue;
            }
            for (ImageLayer img : pair.first.getBottomImageLayers()) {
                // A layer is kept if it draws over neighbours, if the view is unfocused, or if its
                // scene is focal.
                if (img.drawOverNeighborScenes || !focused || focalScenes.contains(pair.first.id))
                    images.add(new Pair<ImageLayer,Vec2D>(img,
                            img.position.subtract(pair.second.toVec2D())));
            }
        }
        return images;
    }
    
    public List<Pair<ImageLayer, Vec2D>> getTopImageLayers(int x, int y, int w, int h) {
        List<Pair<ImageLayer,Vec2D>> images = new ArrayList<Pair<ImageLayer,Vec2D>>();
        for (Pair<Scene,Vec2I> pair : findScenes(x, y, w, h)) {
            if (pair.first == null) {
                continue;
            }
            for (ImageLayer img : pair.first.getTopImageLayers()) {
                if (img.drawOverNeighborScenes || !focused || focalScenes.contains(pair.first.id))
                    images.add(new Pair<ImageLayer,Vec2D>(img,
                            img.position.subtract(pair.second.toVec2D())));
            }
        }
        return images;
    }
    
    public int getSceneSpacing() {
        return spacing;
    }
    
    public Pair<Scene, Vec2I> findScene(int x, int y) {
        int w = scene.getWidth() + spacing*2, h = scene.getHeight() + spacing*2;
        // floorDiv sends negative coordinates to lower cells. With w = 22, x = -1 is cell -1 at
        // local x 21, past a 20-wide scene, so it reads as ceiling; x = 45 is cell 2 at local x 1.
        int sx = Math.floorDiv(x, w), sy = Math.floorDiv(y, h);
        Vec2I offset = new Vec2I(-sx*w, -sy*h);
        Scene theScene = getNeighbor(sx, sy);
        return new Pair<Scene,Vec2I>(theScene, offset);
    }
    
    public List<Pair<Scene, Vec2I>> findScenes(int x, int y, int width, int height) {
        List<Pair<Scene,Vec2I>> scenes = new ArrayList<Pair<Scene,Vec2I>>();
        int w = scene.getWidth() + spacing*2, h = scene.getHeight() + spacing*2;
        // The corners are inclusive, and every cell the rectangle touches is listed, including
        // those with no scene (null). Example: x = 10, width = 30, w = 22 gives x2 = 39 and cells
        // 0 and 1.
        int x2 = x + width - 1, y2 = y + height - 1;
        int sx1 = Math.floorDiv(x, w), sy1 = Math.floorDiv(y, h);
        int sx2 = Math.floorDiv(x2, w), sy2 = Math.floorDiv(y2, h);

        for (int sx = sx1; sx <= sx2; sx++) {
            for (int sy = sy1; sy <= sy2; sy++) {
                Vec2I offset = new Vec2I(-sx*w, -sy*h);
                Scene theScene = getNeighbor(sx, sy);
                scenes.add(new Pair<Scene,Vec2I>(theScene,offset));
            }
        }
        return scenes;
    }
    
    public boolean isFocalScene(int x, int y) {
        if (!focused) {
            return true;
        }
        Pair<Scene,Vec2I> pair = findScene(x, y);
        if (pair.first == null) {
            return false;
        }
        return focalScenes.contains(pair.first.id);
    }
    
    private Block getBlockOrCeiling(Scene scene, int x, int y) {
        if (scene == null) {
            return ceiling;
        }
        // Local coordinates past the scene's size fall in the padding at the end of the cell.
        if (x < 0 || y < 0 || x >= scene.getWidth() || y >= scene.getHeight()) {
            return ceiling;
        }
        return scene.getBlock(x, y);
    }
    
    /**
     * Cell (0,0) is the centre. Any other cell is reached recursively, one step toward the centre:
     * first through the y-direction link of the cell one step closer in y, and failing that
     * through the x-direction link of the cell one step closer in x. Example: (1,-1) tries the
     * link from (1,0) toward negative y, then the link from (0,-1) toward positive x. Both hits
     * and misses are cached.
     */
    private Scene getNeighbor(int rx, int ry) {
        if (rx == 0 && ry == 0)
            return scene;
        Vec2I p = new Vec2I(rx, ry);
        if (neighbors.containsKey(p))
            return neighbors.get(p);
        if (ry != 0) {
            Scene s = getNeighbor(rx, ry-Integer.signum(ry));
            if (s != null) {
                String n = s.getSceneLink(Direction.valueOf(0, Integer.signum(ry)));
                if (n != null) {
                    s = getMapChild(n);
                    neighbors.put(p, s);
                    return s;
                }
            }
        }
        if (rx != 0) {
            Scene s = getNeighbor(rx-Integer.signum(rx), ry);
            if (s != null) {
                String n = s.getSceneLink(Direction.valueOf(Integer.signum(rx), 0));
                if (n != null) {
                    s = getMapChild(n);
                    neighbors.put(p, s);
                    return s;
                }
            }
        }
        neighbors.put(p, null);
        return null;
    }

    /**
     * Looks in the world first when one is set and falls back to the map. It then follows redirect
     * scenes through the map until it reaches a scene that is not a redirect, or null.
     */
    private Scene getMapChild(String id) {
        Scene child = null;
        if (world != null)
            child = world.getScene(id);
        if (child == null) {
            child = map.getScene(id);
        }
        while (child instanceof RedirectScene) {
            child = map.getScene(child.getRedirect());
        }
        return child;
    }
}
