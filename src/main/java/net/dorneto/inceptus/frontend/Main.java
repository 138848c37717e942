/*
 * Starts the game in a desktop window. main logs the version and system details, starts the crash
 * handler and platform layer, sets up OpenGL when it is chosen, and then calls runInWindow.
 * runInWindow picks an OpenGL or Java2D applet, reads command-line flags, runs the applet's init,
 * and places it in a LegendWindow that is shown on the Swing event thread. The saved fullscreen
 * choice is applied last, after the window is visible and the applet knows its parent frame.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;
import assets.LaunchConfig;

import com.jogamp.opengl.GLProfile;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;

import javax.swing.SwingUtilities;

import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.frontend.util.CrashHandler;
import net.dorneto.inceptus.util.Version;

import platform.PlatformAPI;

public class Main {
    /**
     * Prints the Java2D pipeline properties, using (null) for unset ones, and whether the default
     * screen supports exclusive fullscreen.
     */
    public static void logSomeProperties() {
        final String[] props = new String[] {
            "sun.java2d.opengl",
            "sun.java2d.d3d",
            "sun.java2d.noddraw",
        };
        for (String prop : props) {
            System.out.println(prop + "=" + System.getProperty(prop, "(null)"));
        }
        System.out.println("isFullScreenSupported=" +
                GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().isFullScreenSupported());
        System.out.println();
    }

    /**
     * Prints the version, the game folder, the loaded packages and mods, the class path and all
     * system properties, as a header for the log.
     */
    public static void logVersion() {
        System.out.println("Lenna's Inception "+Version.getVersionString());
        System.out.println(new Date());
        System.out.println("Game folder: " +
                Assets.getInstance().getGameDirectory().getAbsolutePath());
        String packages = StringUtil.join(", ",
                Assets.getInstance().getLoadedPackageIds());
        String mods = StringUtil.join(", ",
                Assets.getInstance().getUnofficialModIds());
        String gameplayAffectingMods = StringUtil.join(", ",
                Assets.getInstance().getUnofficialGameplayModIds());
        // Empty package and mod lists print as (none); the gameplay-affecting list is printed as
        // it is, even when empty.
        if (packages.equals(""))
            packages = "(none)";
        if (mods.equals(""))
            mods = "(none)";
        System.out.println("Loaded packages: " + packages);
        System.out.println("Mods: " + mods);
        System.out.println("Gameplay-affecting mods: " + gameplayAffectingMods);
        System.out.println();
        System.out.println("Class path: ");
        // When the class loader is a URLClassLoader its URLs are listed; otherwise the
        // java.class.path property is split on the platform's path separator.
        ClassLoader cl = Main.class.getClassLoader();
        if (cl instanceof URLClassLoader) {
            URLClassLoader ucl = (URLClassLoader)cl;
            for (URL url : ucl.getURLs()) {
                System.out.println("    " + url.toExternalForm());
            }
        } else {
            String[] entries = System.getProperty("java.class.path")
                                   .split(File.pathSeparator);
            for (String entry : entries) {
                System.out.println("    " + entry);
            }
        }
        System.out.println();
        System.getProperties().list(System.out);
        System.out.println();
    }
    
    /**
     * The renderer is chosen only by the launch setting; the config argument does not take part in
     * the choice.
     */
    private static LegendApplet createApplet(GameConfig config) {
        if (LaunchConfig.useOpenGL()) {
        	return new OpenGLApplet();
        } else {
            return new Java2DApplet();
        }
    }

	/**
	 * Order matters: the config and exit listener are set before init, the start layer is given to
	 * the engine after init, and the window receives the engine before it can be closed.
	 */
	public static void runInWindow(String[] args) {
        final LegendWindow window = new LegendWindow(LaunchConfig.title());
		final Container container = window;
		
        GameConfig config = new GameConfig();
        config.parse(args);
		
		boolean exitWhenDone = true;
        String initLayer = null;
		// Flags are checked one by one, so among start-layer flags the last one wins: -newgame
		// -credits starts in the credits layer.
		for (int i = 0; i < args.length; ++i) {
			if ("-newgame".equals(args[i])) {
			    initLayer = "newgame";
			} else
            if ("-credits".equals(args[i])) {
                initLayer = "credits";
            } else
			if ("-noexit".equals(args[i])) {
				exitWhenDone = false;
			} else
			if ("-gamepad-controls1".equals(args[i])) {
			    initLayer = "gamepad1Configure";
            } else
            if ("-gamepad-controls2".equals(args[i])) {
                initLayer = "gamepad2Configure";
            } else
            if ("-keyboard-controls".equals(args[i])) {
                initLayer = "keyboardConfigure";
            }
		}
		// A final copy is needed because the anonymous exit listener captures it; with -noexit the
		// listener does nothing and the process keeps running.
		final boolean boolExitWhenDone = exitWhenDone;
		
		LegendApplet applet = createApplet(config);
		applet.setConfig(config);
		applet.setExitListener(new Runnable() {
			public void run() {
				if (boolExitWhenDone) {
					System.exit(0);
				}
			}
		});
		applet.init();
		applet.getEngine().setInitLayer(initLayer);
		window.engine = applet.getEngine();
		container.add(applet);

		container.validate();
		applet.start();
		applet.requestFocus();

		if (container instanceof Frame) {
			try {
				// invokeAndWait blocks until the frame is packed, centred and visible, so the code
				// after it sees a shown window.
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						final Frame frame = (Frame)container;
						frame.addWindowListener(new WindowAdapter() {
							@Override
							public void windowClosing(WindowEvent e) {
							    // Closing the window first pops every engine layer, alongside
							    // LegendWindow's own closing handler.
							    applet.getEngine().popAll();
							}
						});
						frame.pack();
						frame.setLocationRelativeTo(null);
						frame.setVisible(true);
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		if (window != null) {
		    applet.setParentFrame(window);
            // Posted to the event thread after the parent frame is set, because setFullscreen does
            // nothing without one.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FULLSCREEN)) {
                        applet.setFullscreen(true);
                    }
                }
            });
		}
    }
	
	public static void main(String[] args) {
	    logVersion();
	    logSomeProperties();
	    
	    CrashHandler.getInstance().start();
	    PlatformAPI.init();
        // The OpenGL profile singleton is set up before any window or applet is created.
        if (LaunchConfig.useOpenGL()) {
            GLProfile.initSingleton();
        }
        
        runInWindow(args);
    }
}
