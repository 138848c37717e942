/*
 * Starts one engine for the whole class from the shipped launch config and asset package through
 * ShippedGame, and gives it a minimal view service, because the options menu queries one. The
 * tests then build every registry named in asset-manager.json, lay out the main menu screens, move
 * through the options menu and open a menu file that does not exist.
 */
package libloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;



import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import net.dorneto.assets.AssetNotFoundException;
import net.dorneto.assets.JSONLoader;
import net.dorneto.assets.Registry;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.menu.AboutMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.FancyMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.KeyboardConfigureLayer;
import net.dorneto.inceptus.logic.layer.menu.LoadGameLayer;
import net.dorneto.inceptus.logic.layer.menu.MainMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.ModeMenuLayer;
import net.dorneto.inceptus.logic.layer.menu.OptionsMenuLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.IViewService;
import net.dorneto.json.JSON;

/**
 * The start path on the shipped launch config and asset package, as LoaderTarget and
 * LegendApplet.init take it, without a window.
 */
public class StartPathTest {

    private static GameEngine engine;

    @BeforeClass
    public static void start() throws Exception {
        engine = ShippedGame.startEngine();
        // the window's view service, as far as the options menu asks it
        engine.setViewService(new IViewService() {
            // Never fullscreen; setFullscreen ignores the request and does not run onSuccess.
            public boolean isFullscreen() { return false; }
            public void setFullscreen(boolean f, Runnable onSuccess) {}
            public void tick() {}
            public void forceRecordTimelapseSegment() {}
        });
    }

    /**
     * The cast is unchecked because registry classes are named as strings in the JSON.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void everyRegistryInitialises() throws Exception {
        JSON config = Assets.getInstance().getLoader(JSONLoader.class).get("/asset-manager.json");
        // Only the "full" list is walked; Class.forName throws on an unknown name, which fails the
        // test.
        for (String name : config.get("registries").get("full").iterateArray(JSON.cString))
            Assets.getInstance().getRegistry(
                    (Class<? extends Registry<?, ?>>) Class.forName(name));
    }

    @Test
    public void mainMenuScreensLayOut() {
        // All six layers are built on the shared engine, and each is refreshed before its window
        // region is measured.
        FancyMenuLayer[] layers = { new MainMenuLayer(engine), new OptionsMenuLayer(engine),
                new AboutMenuLayer(engine), new LoadGameLayer(engine), new ModeMenuLayer(engine),
                new KeyboardConfigureLayer(engine) };
        for (FancyMenuLayer layer : layers) {
            layer.refresh();
            assertTrue(layer.windowRegion().width() > 0);
        }
    }

    @Test
    public void optionsCursorStaysOnTheChangedOption() {
        OptionsMenuLayer options = new OptionsMenuLayer(engine);
        // Three DOWN presses move from the initial selection to the entry the assertion below
        // expects to be "camera".
        for (int i = 0; i < 3; i++)
            options.onKeyDown(Key.DOWN);
        // the camera setting changes and the menu is built again around the new value
        options.onKeyDown(Key.CONFIRM1);
        assertEquals("camera", options.selection().getString("action"));
    }

    @Test
    public void missingMenuIsReported() {
        try {
            // Building a menu from an absent file must throw AssetNotFoundException, and its
            // message must name the path.
            new FancyMenuLayer(engine, "/menus/absent.json");
            fail();
        } catch (AssetNotFoundException e) {
            assertTrue(e.getMessage().contains("/menus/absent.json"));
        }
    }
}
