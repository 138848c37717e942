/*
 * Runs an animated background world for the title screen. It builds a local world from two map
 * blueprints and keeps moving between its scenes with animated transitions. The generator callback
 * in createWorld hands over the world and raises setOverworldState, which tick consumes. Each
 * scene change goes loadScene → the world's load callback → startTransition → updateTransition on
 * every tick → completeTransition, which installs the final MapView and runs the caller's
 * callback. While in the "overworld" state, tick waits one TRANSITION_DURATION after each finished
 * transition before loading a random neighbour. draw paints the map, then a palette-colour overlay
 * whose opacity mixes a visibility pulse with the transition fade.
 */
package net.dorneto.inceptus.logic.layer;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.Date;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.frontend.world.MapView;
import net.dorneto.inceptus.frontend.world.WorldDrawer;
import net.dorneto.inceptus.generator.AbstractGameGenerator;
import net.dorneto.inceptus.generator.mapgen.SerialMapGenerator;
import net.dorneto.inceptus.generator.mapgen.TMXMapGenerator;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;

public class TitleWorldController {
    /**
     * Seconds; used as the slide length, the fade length and the idle pause between overworld
     * moves.
     */
    protected final double TRANSITION_DURATION = 1;

    protected GameEngine engine;
    protected IWorld world;

    protected String state;

    /**
     * Epoch milliseconds; Long.MAX_VALUE while hidden makes the elapsed time in draw negative, so
     * the 3-second ramp term clamps to 0 and the overlay stays near fully opaque.
     */
    protected long visibleStart;
    protected boolean setOverworldState;

    protected WorldDrawer wd;
    protected MapView mapView;

    protected boolean transitioning;
    protected long transitionStart, transitionFinish;
    protected Direction transitionDirection;
    /**
     * Read by chooseRandomTarget so the random walk avoids turning straight back.
     */
    protected Direction lastTransitionDirection = Direction.O;

    protected Scene transitionScene;
    /**
     * 1 leaves the overlay at its visibility strength and 0 makes it fully opaque; a non-sliding
     * transition runs it 1 → 0 → 1.
     */
    protected double transitionFade = 1;
    protected Runnable transitionAfter;

    protected Vec2D cameraOffset;

    public TitleWorldController(GameEngine engine) {
        this.engine = engine;
        createWorld();
        setVisible(false);
    }

    public String getState() { return state; }

    /**
     * Requires a non-null state; repeating the current state does nothing. Any state other than
     * "overworld" is used as the scene suffix in the dungeon9 map.
     */
    public void setState(String state, final Runnable after) {
        if (state.equals(this.state)) return;
        this.state = state;
        String sceneId;
        if (state.equals("overworld"))
            sceneId = "scene:title_screen-overworld-west:random";
        else
            sceneId = "scene:dungeon9:"+state;
        // Dropping a running transition also discards its pending after callback, so only the new
        // load's callback runs.
        if (transitioning) abortTransition();
        loadScene(sceneId, after);
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    public Direction getTransitionDirection() { return transitionDirection; }

    public void setVisible(boolean visible) {
        if (visible) visibleStart = new Date().getTime();
        else visibleStart = Long.MAX_VALUE;
    }

    public void tick() {
        if (setOverworldState) {
            // Only fills in the overworld state if setState was not called first.
            if (this.state == null) setState("overworld", null);
            setOverworldState = false;
        }
        if (transitioning) {
            updateTransition();
        } else if ("overworld".equals(state)
                && !transitioning
                && (new Date().getTime() - transitionFinish)/1000.0 > TRANSITION_DURATION) {
                loadScene(chooseRandomTarget(), null);
        }
    }

    public boolean canDraw() {
        return world != null && mapView != null;
    }

    public void draw(ViewDrawer view, Graphics2D graphics, Palette palette) {
        if (!canDraw())
            return;
        if (wd == null)
            wd = new WorldDrawer(view, graphics);

        wd.setGraphics(graphics);
        wd.setCameraOffset(cameraOffset);
        wd.setMapView(mapView);
        wd.draw();
        double visibleFst = (new Date().getTime()-visibleStart)/1000.0;
        // Example: at 0 s the factor is 1; at 3 s it is 1 - 0.5 - sin(3)/8 ≈ 0.48, and afterwards
        // it keeps swinging by up to 1/8 around 0.5.
        double visibleFactor = 1 - Math.max(0, Math.min(1, visibleFst/3.0)) * 0.5 - Math.sin(visibleFst)/8;
        // With transitionFade 1 this equals visibleFactor; with 0 it is 1, hiding the map
        // completely.
        double bgTransp = 1 - (1 - visibleFactor) * transitionFade;
        bgTransp = Math.max(0, Math.min(1, bgTransp));
        Composite c = graphics.getComposite();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)bgTransp));
        try {
            graphics.setColor(palette.getColor(0));
            Rect2I screen = view.getScreenRect();
            graphics.fillRect(screen.x, screen.y, screen.w, screen.h);
        } finally {
            graphics.setComposite(c);
        }
    }

    /**
     * Makes up to three passes over the four cardinals, starting at a random offset d0 (for d0 = 2
     * the order is CARDINALS[2], [3], [0], [1]). The first pass wants a linked scene with the same
     * appearances that is not the reverse of the last move. The second accepts any non-reverse
     * link. The third accepts any link. Returns null when there is no view or no link.
     */
    protected String chooseRandomTarget() {
        if (mapView == null) return null;
        Scene scene = mapView.getScene();
        GameMap map = mapView.getMap();

        int d0 = (int) Math.floor(Math.random()*4);
        for (int i = 0; i < 4; i++) {
            Direction d = Direction.CARDINALS[(i+d0)%4];
            if (d == lastTransitionDirection.opposite()) continue;
            String adj = scene.getSceneLink(d);
            if (adj != null && map.getScene(adj).getAppearances().equals(scene.getAppearances())) {
                return adj;
            }
        }
        for (int i = 0; i < 4; i++) {
            Direction d = Direction.CARDINALS[(i+d0)%4];
            if (d == lastTransitionDirection.opposite()) continue;
            String adj = scene.getSceneLink(d);
            if (adj != null) return adj;
        }
        for (int i = 0; i < 4; i++) {
            String adj = scene.getSceneLink(Direction.CARDINALS[(i+d0)%4]);
            if (adj != null) return adj;
        }
        return null;
    }

    protected void loadScene(String sceneId, final Runnable after) {
        // Setting transitioning now stops tick's idle loader, and clearing direction and scene
        // makes updateTransition return early until the load callback starts the real transition.
        transitioning = true;
        transitionDirection = null;
        transitionScene = null;
        world.loadScene(sceneId, new IWorld.SceneLoadListener() {
            public void onLoad(Scene scene) {
                if (scene instanceof RedirectScene) {
                    // Redirects are followed recursively and keep the same after callback.
                    loadScene(((RedirectScene)scene).getRedirect(), after);
                } else {
                    Scene lastScene = null;
                    if (mapView != null)
                        lastScene = mapView.getScene();
                    startTransition(lastScene, scene, after);
                }
            }
        });
    }

    /**
     * O means a fade: either the appearances differ, or last has no cardinal link to the new
     * scene's id.
     */
    protected Direction getTransitionDirection(Scene last, Scene scene) {
        if (!last.getAppearances().equals(scene.getAppearances()))
            return Direction.O;
        for (Direction d : Direction.CARDINALS) {
            if (scene.id.equals(last.getSceneLink(d)))
                return d;
        }
        return Direction.O;
    }

    protected void startTransition(Scene lastScene, Scene scene, Runnable after) {
        GameMap map = world.getPersist(Persist.Kind.MAP).getMap(IdUtils.parentMapId(scene.id));
        // The very first scene is shown at once, with no animation, and its after callback is not
        // stored.
        if (lastScene == null) {
            transitioning = false;
            mapView = new MapView(map, scene);
            return;
        }
        transitionDirection = getTransitionDirection(lastScene, scene);
        transitionScene = scene;
        // For a slide, the new view is focused on both scenes so both stay visible while the
        // camera moves. For O, the old view stays until the midpoint.
        if (transitionDirection != Direction.O) {
            mapView = new MapView(map, scene);
            mapView.setFocus(lastScene.id, scene.id);
        }
        transitionStart = new Date().getTime();
        transitionAfter = after;
        // Runs once right away so the starting camera offset is set before the next draw.
        updateTransition();
    }

    protected void updateTransition() {
        transitionFade = 1;
        if (transitionDirection == null || transitionScene == null) return;
        Vec2D scene = new Vec2D(transitionScene.getWidth(), transitionScene.getHeight());
        double tfrac = (new Date().getTime() - transitionStart)/1000.0;
        if (tfrac > TRANSITION_DURATION) {
            completeTransition();
        } else if (transitionDirection != Direction.O) {
            // The offset shrinks linearly to zero. Example: direction vector (1,0), a 20×15 scene
            // and tfrac 0.25 give (20,0)·0.75 = (15,0).
            cameraOffset = transitionDirection.toVec2D().piecewiseMultiply(scene).multiply((1-tfrac/TRANSITION_DURATION));
        } else if (tfrac > TRANSITION_DURATION/2) {
            if (mapView.getScene() != transitionScene) {
                GameMap map = world.getPersist(Persist.Kind.MAP).getMap(IdUtils.parentMapId(transitionScene.id));
                mapView = new MapView(map, transitionScene);
                cameraOffset = Vec2D.ZERO;
            }
            transitionFade = (tfrac - TRANSITION_DURATION/2)*2/TRANSITION_DURATION;
        } else {
            transitionFade = 1 - tfrac*2/TRANSITION_DURATION;
        }
    }

    protected void abortTransition() {
        transitioning = false;
        // Kept so chooseRandomTarget can skip the reverse direction next time.
        lastTransitionDirection = transitionDirection;
        transitionDirection = null;
        transitionScene = null;
        transitionFade = 1;
        transitionAfter = null;
    }

    protected void completeTransition() {
        Scene scene = transitionScene;
        GameMap map = world.getPersist(Persist.Kind.MAP).getMap(IdUtils.parentMapId(transitionScene.id));
        mapView = new MapView(map, transitionScene);
        // Copied before abortTransition clears transitionAfter, and run last so the callback sees
        // the settled state.
        Runnable after = transitionAfter;
        abortTransition();
        cameraOffset = Vec2D.ZERO;
        // Starts the idle pause that tick measures before the next overworld move.
        transitionFinish = new Date().getTime();
        if (after != null)
            after.run();
    }

    protected void createWorld() {
        // The LocalWorld is not kept. The world reference only arrives through createWorld here,
        // and canDraw stays false until it does.
        AbstractGameGenerator generator = new AbstractGameGenerator(JSON.object("id", "title"), null) {
            @Override
            public void createWorld(IWorld world) {
                TMXMapGenerator.putBlueprint(world, "map:dungeon9",
                        "/tmx/maps/dungeon9.json", new String[0], 0L);
                SerialMapGenerator.putBlueprint(world, "map:title_screen-overworld-west",
                        "/data/title-overworld.gamemap");
                System.out.println("Title world loaded");
                TitleWorldController.this.world = world;
                TitleWorldController.this.setOverworldState = true;
            }
        };
        new LocalWorld(engine, null, generator);
    }
}
