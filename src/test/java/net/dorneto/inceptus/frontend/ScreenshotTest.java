package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import assets.LaunchConfig;
import libloader.LoaderTarget;
import libloader.ShippedGame;
import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.save.SaveSystem;
import net.dorneto.inceptus.frontend.view.MapDrawer;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.world.AtlasDrawer;
import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.SceneTweenLayer;
import net.dorneto.inceptus.logic.layer.SpoilerLogLayer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.json.JSON;

/**
 * Screenshots from the game panel on the shipped data, without a window: F12 on a drawn frame,
 * the atlas of a whole map and the spoiler log's atlases; the art style the panel starts with.
 */
public class ScreenshotTest {

    private static File user;
    private static Java2DApplet applet;

    @BeforeClass
    public static void start() throws Exception {
        File game = new File("").getAbsoluteFile();
        user = Files.createTempDirectory("user").toFile();
        LaunchConfig.initialize(new String[] { "-DuserDirectory=" + user,
                "-DscreenshotSize=[640,384]" }, game);
        Assets.initialize(game, LoaderTarget.GAME_PACKAGE_ID,
                Arrays.asList(LoaderTarget.OFFICIAL_MOD_IDS), LaunchConfig.assetPackages());
        ShippedGame.startPlatform();
        applet = new Java2DApplet();
        applet.init();
    }

    private static void pressF12() {
        KeyEvent e = new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F12,
                KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : applet.getKeyListeners())
            l.keyPressed(e);
    }

    @Test
    public void f12WritesTheDrawnFrameScaledToScreenshotSize() throws Exception {
        // before the first frame there is nothing to write
        pressF12();
        assertFalse(new File(user, "screenshots/user/0.png").exists());

        applet.fixBufferSize();
        applet.paintGraphics();
        pressF12();
        pressF12();
        BufferedImage frame = applet.viewDrawer.getCroppedBuffer();
        BufferedImage shot = ImageIO.read(new File(user, "screenshots/user/1.png"));
        assertEquals(640, shot.getWidth());
        assertEquals(384, shot.getHeight());
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                assertEquals(frame.getRGB(x, y), shot.getRGB(2 * x + 1, 2 * y + 1));
    }

    @Test
    public void atlasSizeCoversEverySceneOfTheMap() {
        GameMap map = new GameMap("map:atlas");
        map.setScenes(new Array2D<Scene>(3, 2));
        Scene scene = map.getScene(0, 0);
        AtlasDrawer atlas = new AtlasDrawer(applet.viewDrawer, map);
        assertEquals(new Vec2I(3 * scene.getWidth() * 16, 2 * scene.getHeight() * 16),
                atlas.getSize());
    }

    @Test
    public void startTakesTheArtStyleFromTheConfig() {
        assertEquals(FrontendConfig.getConfig().get(FrontendConfig.BoolOption.ADVANCE_GRAPHICS),
                Assets.getInstance().hasFlag("advance"));
    }

    /**
     * The map's next-dungeon hint in the east half, for a player who has every dungeon on the map
     * and holds what the plan's levels hand out (the telephone among them) but the last level's
     * key: it points at the laboratory, where the last dungeon is entered.
     */
    @Test
    public void mapHintPointsAtTheLaboratoryOnceTheTelephoneIsOwned() throws Exception {
        final GameEngine engine = applet.getEngine();
        final LocalWorldLayer layer = ShippedGame.startStory(engine,
                SaveSystem.getInstance().createFile("hint"));
        final PlayerData pd = layer.getWorld().getPlayerData();
        JSON levels = ((WorldPersist) layer.getWorld().getPersist(Persist.Kind.WORLD))
                .getJSON("levels");
        for (int i = 0; i < levels.size(); i++) {
            TowerGamePlanner.Level level = TowerGamePlanner.Level.fromJSON(levels.get(i));
            for (GameItem item : level.items)
                if (item != null && (i < levels.size() - 1 || item != level.itemKey()))
                    pd.getInventory().give(item);
        }
        pd.setDungeonsMapped(levels.size());
        String lab = "scene:testland-overworld-east:laboratory-exit";
        layer.getWorld().gotoScene(engine.getPlayer(), lab);
        ShippedGame.tickUntil(engine, "the east half", () -> layer.isLoaded()
                && pd.getCurrentScene().startsWith("scene:testland-overworld-east:"));
        MapDrawer map = new MapDrawer(applet.viewDrawer,
                new BufferedImage(320, 192, BufferedImage.TYPE_INT_RGB).createGraphics(),
                Palettes.getDefaultPalette(), new Rect2I(0, 0, 320, 192), 0);
        map.draw();
        assertEquals(map.getMap().getScene(lab).getRedirect(), map.getHighlightId());
        engine.popLayer(layer);
    }

    /**
     * Frames drawn while the player walks out of the fourth dungeon: its way out leads to a
     * redirect that leads on into the Guild LLC, and the scene change draws no scene without
     * appearances, so nothing is thrown and printed.
     */
    @Test
    public void walkingOutOfTheFourthDungeonIntoTheGuildDrawsEveryFrame() throws Exception {
        final GameEngine engine = applet.getEngine();
        final LocalWorldLayer layer = ShippedGame.startStory(engine,
                SaveSystem.getInstance().createFile("guild"));
        applet.fixBufferSize();
        final PlayerData pd = layer.getWorld().getPlayerData();
        layer.getWorld().gotoScene(engine.getPlayer(), "scene:testland-dungeon3:default");
        ShippedGame.tickUntil(engine, "the fourth dungeon", () -> layer.isLoaded()
                && pd.getCurrentScene().startsWith("scene:testland-dungeon3:"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        AWTGameControls controls = (AWTGameControls) engine.getControls();
        controls.handleKeyPress(KeyEvent.VK_S);
        try {
            // Until the player is in the guild and the scene change has played.
            ShippedGame.tickUntil(engine, "the guild", () -> {
                applet.paintGraphics();
                return pd.getCurrentScene().startsWith("scene:testland-guildbank:")
                        && !(engine.getTopLayer() instanceof SceneTweenLayer);
            });
        } finally {
            controls.handleKeyRelease(KeyEvent.VK_S);
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        engine.popLayer(layer);
    }

    /**
     * A walk into the guild while its map is still being generated, which shows no progress
     * layer: the scene change waits for the map, then plays on.
     */
    @Test
    public void walkingIntoTheGuildWaitsForItsMapToBeGenerated() throws Exception {
        final GameEngine engine = applet.getEngine();
        final LocalWorldLayer layer = ShippedGame.startStory(engine,
                SaveSystem.getInstance().createFile("tween"));
        final PlayerData pd = layer.getWorld().getPlayerData();
        engine.getPlayer().sendSceneTween(ShippedGame.playerScene(layer.getWorld()),
                "scene:testland-guildbank:default", Direction.S, null);
        engine.tick();
        ShippedGame.tickUntil(engine, "the guild", () ->
                pd.getCurrentScene().startsWith("scene:testland-guildbank:")
                && !(engine.getTopLayer() instanceof SceneTweenLayer));
        engine.popLayer(layer);
    }

    @Test
    public void spoilerLogDrawsTheMapsOfAGeneratedWorld() throws Exception {
        // the story options and save that the mode menu's spoiler log sets up
        final GameEngine engine = applet.getEngine();
        GameConfig config = new GameConfig();
        config.getGenOptions().add("worldName=Testland");
        engine.setConfig(config);
        ISaveFile file = SaveSystem.getInstance().createFile("spoiler");
        SaveMeta meta = file.getMeta();
        meta.worldName = "Testland";
        file.setMeta(meta);
        final SpoilerLogLayer log = new SpoilerLogLayer(engine, file);
        engine.pushLayer(log);
        applet.fixBufferSize();
        ShippedGame.tickUntil(engine, "the spoiler log", () -> {
            applet.paintGraphics();
            return !engine.getLayers().contains(log);
        });
        File dir = new File(user, "spoiler_logs/testland");
        for (String name : new String[] { "log.json", "index.html", "overworld.png",
                "overworld-east.png", "dungeon1.png", "dungeon2.png", "dungeon8.png" })
            assertTrue(name, new File(dir, name).isFile());
    }
}
