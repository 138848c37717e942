package libloader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JPanel;

import assets.Assets;
import assets.LaunchConfig;
import net.dorneto.gameutil.FileUtil;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.AWTGameControls;
import net.dorneto.inceptus.frontend.save.SaveSystem;
import net.dorneto.inceptus.frontend.sound.SoundService;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.SaveMeta;
import platform.PlatformAPI;

import static org.junit.Assert.assertTrue;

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

	/**
	 * A launch config of its own, with the given command-line arguments, in a new folder that is
	 * also its user directory.
	 */
	public static File ownLaunchConfig(String... args) throws Exception {
		File dir = Files.createTempDirectory("launch").toFile();
		FileUtil.writeText(new File(dir, LaunchConfig.FILENAME),
				"{\"title\":\"T\",\"mainClass\":\"M\",\"userDirectory\":\"" + dir + "\"}");
		LaunchConfig.initialize(args, dir);
		return dir;
	}

	public static GameEngine startEngine() throws Exception {
		startAssets();
		startPlatform();
		return new GameEngine(new AWTGameControls(new JPanel()), SaveSystem.getInstance(),
				new SoundService(), new GameConfig());
	}

	/**
	 * The platform layer without Steam, as PlatformAPI.init falls back to it; Steam's native
	 * library is not loaded, as it crashes the JVM at exit when no client runs.
	 */
	public static void startPlatform() throws Exception {
		Field api = PlatformAPI.class.getDeclaredField("api");
		api.setAccessible(true);
		Constructor<?> stub = Class.forName("platform.StubPlatformAPI").getDeclaredConstructor();
		stub.setAccessible(true);
		api.set(null, stub.newInstance());
	}

	/** Runs the engine's ticks, as the window's loop does, until done holds (30 s at most). */
	public static void tickUntil(GameEngine engine, String what, Callable<Boolean> done)
			throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			engine.tick();
			Thread.sleep(5);
		}
	}

	/** The scene the player is in. */
	public static Scene playerScene(IWorld world) {
		return world.getScene(world.getPlayerData().getCurrentScene());
	}

	/**
	 * A new story world, "Testland", in the given save, as the name entry menus start it, once it
	 * is shown.
	 */
	public static LocalWorldLayer startStory(GameEngine engine, ISaveFile file) throws Exception {
		return startStory(engine, file, "Testland");
	}

	public static LocalWorldLayer startStory(GameEngine engine, ISaveFile file, String worldName,
			String... options) throws Exception {
		GameConfig config = new GameConfig();
		config.getGenOptions().add("worldName=" + worldName);
		config.getGenOptions().addAll(Arrays.asList(options));
		engine.setConfig(config);
		SaveMeta meta = file.getMeta();
		meta.playerName = "Tester";
		meta.worldName = worldName;
		file.setMeta(meta);
		final LocalWorldLayer layer = new LocalWorldLayer(engine, file, false);
		engine.pushLayer(layer);
		tickUntil(engine, "the overworld", () -> layer.isLoaded());
		return layer;
	}
}
