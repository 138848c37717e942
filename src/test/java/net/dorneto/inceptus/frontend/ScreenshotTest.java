package net.dorneto.inceptus.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import assets.Assets;
import assets.LaunchConfig;
import libloader.LoaderTarget;
import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.world.AtlasDrawer;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;

/**
 * Screenshots from the game panel on the shipped data, without a window: F12 on a drawn frame,
 * and the atlas of a whole map.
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
}
