package libloader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JPanel;

import assets.Assets;
import assets.LaunchConfig;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.AWTGameControls;
import net.dorneto.inceptus.frontend.save.SaveSystem;
import net.dorneto.inceptus.frontend.sound.SoundService;
import platform.PlatformAPI;

/**
 * The shipped launch config and asset package started as LoaderTarget and LegendApplet.init
 * start them, with a user directory of its own, and a game engine on them without a window.
 */
public class ShippedGame {

	public static void startAssets() throws Exception {
		File game = new File("").getAbsoluteFile();
		File user = Files.createTempDirectory("user").toFile();
		LaunchConfig.initialize(new String[] { "-DuserDirectory=" + user }, game);
		Assets.initialize(game, LoaderTarget.GAME_PACKAGE_ID,
				Arrays.asList(LoaderTarget.OFFICIAL_MOD_IDS), LaunchConfig.assetPackages());
		Assets.getInstance().shutDown();
		Assets.getInstance().setMinimal(false);
		Assets.getInstance().reload();
	}

	public static GameEngine startEngine() throws Exception {
		startAssets();
		// The platform layer without Steam, as PlatformAPI.init falls back to it; Steam's native
		// library is not loaded, as it crashes the JVM at exit when no client runs.
		Field api = PlatformAPI.class.getDeclaredField("api");
		api.setAccessible(true);
		Constructor<?> stub = Class.forName("platform.StubPlatformAPI").getDeclaredConstructor();
		stub.setAccessible(true);
		api.set(null, stub.newInstance());
		return new GameEngine(new AWTGameControls(new JPanel()), SaveSystem.getInstance(),
				new SoundService(), new GameConfig());
	}
}
