/*
 * Hosts the game on a Swing panel: init builds the engine, view drawer and input listeners,
 * upgrades a minimal asset set to the full one, starts the engine, then asks the subclass to set
 * up rendering through initGraphics. Rendering subclasses call paintGraphics, which drives
 * ViewDrawer.draw, and displayFPS to update the window title. Key presses toggle view options,
 * fullscreen, asset reloads, screenshots and GIF recording, and clicks are scaled from window
 * pixels into buffer pixels. The frame given to setParentFrame is needed by fullscreen switching,
 * cursor changes and the FPS title. The engine's exit callback reaches exiting on the Swing
 * thread, which stops the timer and any recording before the exit listener runs.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;
import assets.LaunchConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.save.SaveSystem;
import net.dorneto.inceptus.frontend.sound.SoundService;
import net.dorneto.inceptus.frontend.util.AnimatedGIFRecorder;
import net.dorneto.inceptus.frontend.util.CrashHandler;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.inceptus.util.LegendFileUtil;

/**
 * Base class for the rendering front ends; a subclass supplies initGraphics and getLastFPS and is
 * expected to fill bufferSize.
 */
public abstract class LegendApplet extends JPanel
implements ViewDrawer.IScreenControls {
	private static final long serialVersionUID = 1L;
	
    protected GameConfig config;
    
    protected BufferedImage buffer;
    /**
     * Size of the game's render buffer; bufferDim and onClick read it, so it must be set before
     * the first click arrives.
     */
    protected Vec2I bufferSize;
    protected Graphics2D  bufferGfx;
    protected Rect2D      texCoords;
    protected GameEngine  engine;
    protected ViewDrawer  viewDrawer;
    protected Runnable    exitListener;
    protected Frame       parentFrame;
    protected boolean     fullScreen;
    protected boolean     showFPS;
    protected Rect2I      fpsBounds;
    protected KeyListener   keyListener;
    protected FocusListener focusListener;
    protected MouseListener mouseListener;
    /**
     * Non-null exactly while a GIF recording is running; the Ctrl+F12 handler and exiting both
     * clear it.
     */
    protected AnimatedGIFRecorder gifRecorder;
    /**
     * Created in init whether or not auto screenshots are on, so exiting can always cancel it.
     */
    protected Timer screenshotTimer;

	/**
	 * The preferred size comes from the launch resolution, and disabling focus traversal keys lets
	 * Tab reach the key listener instead of moving focus.
	 */
	public LegendApplet() {
		super();
		Vec2I res = LaunchConfig.resolution();
        setPreferredSize(new Dimension(res.x, res.y));
        setFocusTraversalKeysEnabled(false);
	}
	
	public void setConfig(GameConfig config) {
		this.config = config;
	}

    public void setParentFrame(Frame frame) {
        this.parentFrame = frame;
    }

    public void setExitListener(Runnable r) {
        exitListener = r;
    }
    
    /**
     * Creates a default config on first use when none was set; setConfig has to come before init,
     * because init hands this value to the engine.
     */
    public GameConfig getConfig() {
    	if (config == null) {
    		config = new GameConfig();
    	}
    	return config;
    }
    
    public Runnable getExitListener() {
        return exitListener;
    }

    @Override
    public boolean isFullscreen() {
        return fullScreen;
    }

    /**
     * A fresh ARGB image starts fully transparent, so a 1x1 one works as an invisible cursor.
     */
    private void hideCursor() {
        Cursor cursor = parentFrame.getToolkit().createCustomCursor(
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
            new Point(), null);
        parentFrame.setCursor(cursor);
    }
    
    private void showCursor() {
        parentFrame.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Does nothing without a parent frame. Otherwise it saves the choice, hides or shows the
     * cursor, and either uses exclusive fullscreen or, where that is unsupported, just maximizes
     * or restores the frame.
     */
    @Override
    public void setFullscreen(boolean fullScreen) {
        if (parentFrame == null)
            return;
        GraphicsDevice screenDevice = parentFrame.getGraphicsConfiguration().getDevice();

        // Saved before anything else, so the fallback path also remembers the choice for the next
        // launch.
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.FULLSCREEN, fullScreen);
        
        if (fullScreen) {
            hideCursor();
        } else {
            showCursor();
        }

        if (!screenDevice.isFullScreenSupported()) {
            System.out.println("Fullscreen is not supported on this platform.");
            this.fullScreen = fullScreen;
            if (fullScreen) {
                parentFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
            } else {
                parentFrame.setExtendedState(Frame.NORMAL);
            }
            return;
        }
        
        Frame screenFrame;
        if (fullScreen) {
            // A frame's decoration can only change while it is not displayable, so it is disposed
            // first and shown again further down.
            parentFrame.dispose();
            parentFrame.setUndecorated(true);
            screenFrame = parentFrame;
            parentFrame.setResizable(false);
            parentFrame.setAlwaysOnTop(true);
        } else {
            parentFrame.dispose();
            parentFrame.setUndecorated(false);
            // Passing null to setFullScreenWindow leaves exclusive mode, and the pack and centring
            // bring the frame back to its normal size and place.
            screenFrame = null;
            parentFrame.setResizable(false);
            parentFrame.setAlwaysOnTop(false);
            parentFrame.pack();
            parentFrame.setLocationRelativeTo(null);
        }
        screenDevice.setFullScreenWindow(screenFrame);
        
        // On macOS the frame is hidden before being shown again, so the visibility change really
        // takes place.
        if (LaunchConfig.isMacOS()) {
            parentFrame.setVisible(false);
        }
        parentFrame.setVisible(true);
        this.fullScreen = fullScreen;

        // Only reached on the exclusive path; the maximize fallback returns before calling this
        // hook.
        onFullscreenChange(fullScreen);
    }

    protected void onFullscreenChange(boolean fullscreen) {}

    /**
     * Order matters here: the engine and listeners are built first, minimal assets are swapped for
     * the full set before engine.start, and initGraphics runs only after the engine has started.
     */
    public void init() {
		setFocusable(true);
		setBackground(Color.BLACK);
        setLayout(new BorderLayout());
        setSize(768, 576);

        // The same controls, save system, sound service and config are handed to the engine, and
        // the view drawer follows the engine's player.
        AWTGameControls controls = new AWTGameControls(this);
        SaveSystem saveSystem = SaveSystem.getInstance();
        SoundService sound = new SoundService();
        engine = new GameEngine(controls, saveSystem, sound, getConfig());
        viewDrawer = new ViewDrawer(engine, engine.getPlayer(), this);
		
		focusListener = new FocusListener() {
            public void focusGained(FocusEvent arg0) {
                engine.focusGained();
            }
            public void focusLost(FocusEvent arg0) {
                engine.focusLost();
            }
		};
		addFocusListener(focusListener);
		
		keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
                // Ctrl+F falls through into the F11 case and toggles fullscreen; a plain F breaks
                // out and does nothing.
                case KeyEvent.VK_F:
                    if ((e.getModifiers() & KeyEvent.CTRL_MASK) == 0)
                        break;
                case KeyEvent.VK_F11:
                    setFullscreen(!isFullscreen());
                    break;
				case KeyEvent.VK_F4:
					viewDrawer.setHideHud(!viewDrawer.isHideHud());
					break;
				case KeyEvent.VK_F5:
					showFPS = !showFPS;
					break;
				case KeyEvent.VK_F6:
					FrontendConfig.getConfig().set(
                                FrontendConfig.BoolOption.SHADER,
                                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.SHADER));
					break;
				case KeyEvent.VK_F7:
					if (LaunchConfig.devMode()) {
						viewDrawer.setDrawHitboxes(!viewDrawer.isDrawHitboxes());
					}
					break;
				case KeyEvent.VK_F8:
					Assets.getInstance().reload();
					afterReload();
					break;
				case KeyEvent.VK_F9:
					if (LaunchConfig.devMode()) {
						viewDrawer.setDrawActionAreas(!viewDrawer.isDrawActionAreas());
					}
					break;
				case KeyEvent.VK_F10:
				    if (LaunchConfig.devMode()) {
                        viewDrawer.setDrawGrid(!viewDrawer.isDrawGrid());
				    }
				    break;
				case KeyEvent.VK_F12:
				    // Ctrl+Shift+F12 takes a screenshot, Ctrl+F12 starts or stops GIF recording,
				    // Shift+F12 takes an atlas screenshot and plain F12 takes a screenshot.
				    if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0
				     && (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
				        takeScreenshot("user");
				    } else
				    if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
				        if (gifRecorder == null) {
				            System.out.println("Recording screenshots...");
				            // One GIF frame is taken per engine tick, at 320x192: at 60 ticks per
				            // second the delay is 1000/60 = 16.67, truncated to 16 ms.
				            gifRecorder = new AnimatedGIFRecorder(
				                createScreenshotFile("recording", "gif"),
				                (long)((1000.0 / engine.getDesiredTickRate())),
				                320, 192);
				            viewDrawer.setFrameGrabber(gifRecorder);
				        } else {
				            viewDrawer.setFrameGrabber(null);
				            gifRecorder.close();
				            gifRecorder = null;
				            System.out.println("Stopped recording.");
				        }
				    } else
				    if ((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
				        takeAtlasScreenshot();
				    } else {
				        takeScreenshot("user");
				    }
				    break;
				}
			}
		};
		addKeyListener(keyListener);
		
		// Dev mode turns the FPS title on from the start; F5 can still switch it off.
		if (LaunchConfig.devMode())
			showFPS = true;
		
		mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
                // Focus is requested after the click so later key presses reach this panel's key
                // listener.
                onClick(e.getX(), e.getY());
                requestFocus();
			}
		};
		addMouseListener(mouseListener);
		
		// Doing this here guarantees that the minimal assets get
		// cleared out of Assets before we start up the engine.
        Assets assets = Assets.getInstance();
        // The full asset set is loaded under the assets' lock, with the graphics style flag taken
        // from the saved frontend option.
        if (assets.isMinimal()) {
            System.out.println("Reloading assets");
		    synchronized (assets) {
		    	assets.shutDown();
		        assets.setMinimal(false);
		        // The art style kept in the config picks the packages, as ModeSelectLayer sets it.
		        assets.setFlag("advance", FrontendConfig.getConfig().get(
		                FrontendConfig.BoolOption.ADVANCE_GRAPHICS));
	            assets.reload();
		    }
        }
        
        engine.start();
        
        initGraphics();
        
        // The engine may call this from another thread, so exiting is posted to the Swing event
        // thread.
        engine.setExitListener(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        exiting();
                    }
                });
            }
        });
        
        screenshotTimer = new Timer("auto-screenshot");
        if (LaunchConfig.autoScreenshotRate() != null) {
            TimerTask screenshotTask = new TimerTask() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Auto screenshots are taken only while the panel has keyboard focus.
                            if (hasFocus()) {
                                takeUnshadedScreenshot("auto");
                            }
                        }
                    });
                };
            };
            // The rate is turned into milliseconds and used both as first delay and as period: a
            // rate of 2.5 gives a shot every 2500 ms.
            long interval = (long)(1000 * LaunchConfig.autoScreenshotRate());
            screenshotTimer.schedule(screenshotTask, interval, interval);
        }
	}
	
	/**
	 * Stops the auto screenshot timer and finishes any GIF recording, so the file gets closed
	 * before the exit listener runs and possibly ends the process.
	 */
	protected void exiting() {
        screenshotTimer.cancel();
        if (gifRecorder != null) {
            viewDrawer.setFrameGrabber(null);
            gifRecorder.close();
            gifRecorder = null;
        }
	    if (exitListener != null) {
            exitListener.run();
        }
	}
	
	public void start() {
		
	}

    protected void afterReload() {}

    /**
     * Called from init after engine.start, once the engine and view drawer exist.
     */
    protected abstract void initGraphics();

    protected Dimension bufferDim() {
        return new Dimension(bufferSize.x, bufferSize.y);
    }
    
    protected BufferedImage createBufferedImage(Vec2I size) {
        return new BufferedImage(size.x, size.y, BufferedImage.TYPE_INT_RGB);
    }

    /**
     * Picks the first unused index in the subdirectory: if 0.png and 1.png exist but 2.png does
     * not, it returns 2.png, and with 0.png and 2.png present it returns 1.png.
     */
    protected File createScreenshotFile(String subdir, String extension) {
        String folder = LegendFileUtil.getGameLocalFile("screenshots/" + subdir + "/").getAbsolutePath() + "/";
        int i = 0;
        File target;
        while ((target = new File(folder + Integer.toString(i) + "." + extension)).exists()) {
            i++;
        }
        return target;
    }
    
    /**
     * Stretches the view drawer's cropped buffer to the configured screenshot size; returns null
     * when the drawer has no buffer to give.
     */
    protected BufferedImage grabPngScreenshot() {
        BufferedImage img = viewDrawer.getCroppedBuffer();
        if (img == null)
            return null;
        BufferedImage output = new BufferedImage(
                LaunchConfig.screenshotSize().x,
                LaunchConfig.screenshotSize().y,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)output.getGraphics();
        g.drawImage(
                img,
                0, 0, output.getWidth(), output.getHeight(),
                0, 0, img.getWidth(), img.getHeight(),
                this);
        return output;
    }
    
	public void takeUnshadedScreenshot(String type) {
        File target = createScreenshotFile(type, "png");
        if (target == null)
            return;
        try {
            BufferedImage output = grabPngScreenshot();
            if (output == null)
                return;
            ImageIO.write(output, "png", target);
            System.out.println("Screenshot " + target.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Writes the same image as takeUnshadedScreenshot.
	 */
	public void takeScreenshot(String type) {
	    takeUnshadedScreenshot(type);
	}
	
	/**
	 * Writes the view drawer's atlas image and, on success, marks the current save as cheated;
	 * prints Failed when no image is returned or the write throws.
	 */
	public void takeAtlasScreenshot() {
		File target = createScreenshotFile("atlas", "png");
        if (target == null)
            return;

        System.out.println("Creating atlas screenshot " + target.getAbsolutePath() + "...");
		BufferedImage atlasImg = viewDrawer.takeAtlasScreenshot();
		if (atlasImg != null) {
			try {
				ImageIO.write(atlasImg, "png", target);
				System.out.println("Done.");

				// Taking an atlas screenshot marks the save as cheated.
				if (engine.getWorld() != null && engine.getWorld().getSaveFile() != null) {
					SaveMeta meta = engine.getWorld().getSaveFile().getMeta();
					meta.cheated = true;
					engine.getWorld().getSaveFile().setMeta(meta);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Failed.");
	}

    /**
     * The draw runs inside the crash handler's wrapper, so failures while drawing go through that
     * handler.
     */
    public void paintGraphics() {
        CrashHandler.getInstance().wrap(new Runnable() {
            public void run() {
                viewDrawer.draw();
            }
        });
    }

    protected abstract float getLastFPS();

    /**
     * With FPS shown the title reads, for example, Title (FPS: 59.9, TPS: 60.0, scene), with the
     * current scene id at the end; otherwise it is the plain launch title.
     */
    public void displayFPS() {
        if (showFPS) {
            parentFrame.setTitle(String.format("%s (FPS: %.1f, TPS: %.1f, %s)",
                    LaunchConfig.title(), getLastFPS(), engine.getTickRate(),
                    viewDrawer.getCurrentSceneId()));
        } else {
            parentFrame.setTitle(LaunchConfig.title());
        }
    }

    /**
     * Uses the largest whole scale at which the buffer fits and centres it. With an 800x600 panel
     * and a 320x192 buffer, scale = min(2, 3) = 2, the image is 640x384 at offset (80, 108), and a
     * click at (400, 300) becomes (160, 96).
     */
    protected void onClick(int x, int y) {
        // Map window coordinates to engine coordinates
        int scale = Math.min(this.getWidth()  / bufferSize.x,
                             this.getHeight() / bufferSize.y);

        int w = scale * bufferSize.x;
        int h = scale * bufferSize.y;
        int ox = (this.getWidth() - w) / 2;
        int oy = (this.getHeight() - h) / 2;
        int px = (x - ox) / scale;
        int py = (y - oy) / scale;
        viewDrawer.onClick(px, py);
    }

    public GameEngine getEngine() {
		return engine;
	}
}
