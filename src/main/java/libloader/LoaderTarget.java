/*
 * Starts the game. It finds the game folder from where the running code was loaded, reads the
 * launch configuration and asset packages from that folder, sets macOS menu and application-name
 * properties, then calls the `main` method of the class named in the configuration through
 * reflection. If the folder can't be found, it warns and carries on with the current directory. A
 * failure to load assets stops the launch. If the configured class can't be found, it warns and
 * falls back to `Main.main`.
 */
package libloader;

import assets.Assets;
import assets.LaunchConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

import javax.swing.JOptionPane;

import net.dorneto.inceptus.frontend.Main;

public class LoaderTarget {

	public static final String GAME_PACKAGE_ID = "lennasinception";
	
	// TODO: don't hardcode.
	// package-id.json or display-info.json?
	public static final String[] OFFICIAL_MOD_IDS = new String[] {
		"advance",
		"rezzed-demo"
	};
	
	public static void main(final String[] args) {
		File gameDirectory = new File(".");
		
		try {
			URI target = LoaderTarget.class.getProtectionDomain()
										   .getCodeSource()
										   .getLocation()
										   .toURI();
			// The code source location is the jar or classes folder that holds this class, so its
			// parent is the folder the game ships in.
			gameDirectory = new File(target).getParentFile();
			
			File configFile = new File(gameDirectory, "launch-config.json");
			File parentConfigFile = new File(gameDirectory.getParentFile(),
											 "launch-config.json");
			// The parent folder is used only when `launch-config.json` is missing beside the code
			// but present one level up.
			if (!configFile.isFile() && parentConfigFile.isFile()) {
				gameDirectory = gameDirectory.getParentFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
										  "Unable to locate the game's folder.\n" +
										  "The launch will continue but might result in more errors.\n" +
										  "Reason: " + e.getMessage(),
										  "Asset loader",
										  JOptionPane.WARNING_MESSAGE);
		}
		
		try {
			LaunchConfig.initialize(args, gameDirectory);
			Assets.initialize(gameDirectory, GAME_PACKAGE_ID,
					          Arrays.asList(OFFICIAL_MOD_IDS),
						      LaunchConfig.assetPackages());
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
										  "Unable to load asset packages.\n" +
										  "Reason: " + e.getMessage(),
										  "Asset loader",
										  JOptionPane.ERROR_MESSAGE);
			// Nothing is launched without a working asset setup, because the target class depends
			// on `LaunchConfig` and `Assets` being initialized.
			return;
		}
		
		// These properties are set before the target `main` runs, so they are in place when its
		// user interface starts.
		System.setProperty("apple.laf.useScreenMenuBar","true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", LaunchConfig.title());
		System.setProperty("apple.awt.application.name", LaunchConfig.title());
		
		Method main;
		try {
			Class<?> cls = Class.forName(LaunchConfig.mainClass());
			main = cls.getMethod("main", String[].class);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
					  "Unable to locate the launcher class.\n" +
					  "The launch will continue but might result in more errors.\n" +
					  "Reason: " + e.getMessage(),
					  "Asset loader",
					  JOptionPane.WARNING_MESSAGE);
			
			new Runnable() {
				@Override
				public void run() {
					Main.main(args);
				}
			}.run();
			
			return;
		}
		
		try {
			// The cast to `Object` passes `args` as the single `String[]` parameter instead of
			// letting varargs spread its elements as separate arguments.
			main.invoke(null, (Object)args);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// `InvocationTargetException` wraps whatever the game's own `main` threw, so the
			// dialog shows that underlying cause's message.
			JOptionPane.showMessageDialog(null,
					  e.getCause().getMessage(),
					  "Asset loader",
					  JOptionPane.WARNING_MESSAGE);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
					  "There was an error launching the game:\n" + e.getMessage(),
					  "Asset loader",
					  JOptionPane.WARNING_MESSAGE);
		}
	}
}
