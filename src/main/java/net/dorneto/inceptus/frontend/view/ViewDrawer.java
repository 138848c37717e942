/*
 * Renders each game frame into a small off-screen buffer, scales it onto the window, and feeds the
 * same picture to timelapse and capture recorders. The owner first hands over a drawing target
 * with setBuffer. On each call, draw sizes a low-resolution buffer from the window size and the
 * telescope distance. It then lets the engine's layer stack, the HUD and the side bars paint into
 * it through unscaledG, and blends the result into a back buffer using the current alpha. Next it
 * copies the play area into croppedBuffer for the recorders and stretches the whole back buffer
 * over the target. HUD, health and binding panels slide in and out as positions stored on the
 * player move by 1/32 per frame.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.atlas.IAtlasCapableView;
import net.dorneto.inceptus.frontend.atlas.IAtlasScreenshotter;
import net.dorneto.inceptus.frontend.layer.LayerView;
import net.dorneto.inceptus.frontend.layer.LayerViewFactory;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.text.BitmapFontRegistry;
import net.dorneto.inceptus.frontend.tiles.TileDrawer;
import net.dorneto.inceptus.frontend.util.CircularImageBuffer;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.logic.layer.IGameLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PlayerActionSlots;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Pet;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.RateTimer;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.IViewService;
import net.dorneto.inceptus.view.Pictures;

public class ViewDrawer implements IViewService {
	public static final int BLOCK_W = 16;
	public static final int BLOCK_H = 16;
	public static final int SCREEN_W = 20;
	public static final int SCREEN_H = 12;
	/**
	 * The logical play area is 320 by 192 pixels, 20 by 12 blocks of 16. draw widens it on each
	 * side by the telescope distance.
	 */
	public static final int SCREEN_PXW = BLOCK_W * SCREEN_W;
	public static final int SCREEN_PXH = BLOCK_H * SCREEN_H;
	public static final int FRAMES_PER_TIMELAPSE_PORTION = 30;
	/**
	 * Thirty seconds in milliseconds. shouldTakeTimelapseShot compares it with the time since the
	 * last shot taken.
	 */
	public static final int TIMELAPSE_PERIOD = 1000*30;
	public static final int TIMELAPSE_FRAMESKIP = 1;
	public static interface IScreenControls {
		public boolean isFullscreen();
		public void setFullscreen(boolean value);
	}
	public static interface IFrameGrabber {
		public void frame(BufferedImage image);
	}

	protected GameEngine engine;
	protected Player player;
	protected IScreenControls screenControls;

	protected double desiredFrameRate = 60;
	protected long timelapsePeriod;
	protected long lastTimelapseShotTime;

	/**
	 * baseG is the final target and backgroundG an optional background surface, both supplied by
	 * the owner. unscaledG draws into the low-resolution buffer and is rebuilt only when that
	 * buffer's size changes.
	 */
	protected Graphics2D baseG, backgroundG, unscaledG;
	protected Dimension dim, backgroundDim;
	protected boolean drawBackground;
	protected IFrameGrabber frameGrabber;

	protected CircularImageBuffer circularDeathBuffer;
	
	protected LayerViewFactory layerViewFactory;

	protected int frameNum, tickNum;
	protected RateTimer frameRate = new RateTimer();

	protected boolean drawHitboxes, drawActionAreas, drawGrid, hideHud;
	/**
	 * Layers may lower this during a frame; draw resets it to 1 at the start of each frame.
	 */
	protected float alpha = 1;
	protected ItemDrawer itemDrawer;
	protected long startTime;

	protected Palette palette = Palettes.getDefaultPalette();

	public ViewDrawer(GameEngine engine, Player player) {
		this(engine, player, null);
	}

	/**
	 * With a null engine, no timelapse clock is started and the drawer is not registered as the
	 * engine's view service. desiredFrameRate then stays at 60 and timelapsePeriod stays at 0.
	 */
	public ViewDrawer(GameEngine engine, Player p, IScreenControls sc) {
		itemDrawer = new ItemDrawer();
		this.engine = engine;
		this.player = p;
		screenControls = sc;
		layerViewFactory = new LayerViewFactory(this, null);
		if (engine != null) {
			desiredFrameRate = engine.getDesiredFrameRate();
			timelapsePeriod = TIMELAPSE_PERIOD;
			lastTimelapseShotTime = now();
			engine.setViewService(this);
		}
		startTime = now();
		circularDeathBuffer = new CircularImageBuffer(30);
	}

	public boolean isHideHud() { return hideHud; }
	public void setHideHud(boolean hideHud) { this.hideHud = hideHud; }

	public float getAlpha() { return alpha; }
	public void setAlpha(float alpha) { this.alpha = alpha; }

	public IFrameGrabber getFrameGrabber() { return frameGrabber; }
	public void setFrameGrabber(IFrameGrabber frameGrabber) {
		this.frameGrabber = frameGrabber;
	}

	private long now() { return (new Date()).getTime(); }

	private long getTimeElapsed() { return now() - startTime; }

	/**
	 * Scales the window size so that both axes cover at least the logical screen, keeping the
	 * aspect ratio and rounding up. For 640 by 480, s = max(320/640, 192/480) = 0.5, giving 320 by
	 * 240.
	 */
	public Vec2I idealBufferSize(int w, int h) {
		double s = Math.max((double) SCREEN_PXW / (double) w,
                (double) SCREEN_PXH / (double) h);
		return (new Vec2D(w*s, h*s)).ceil();
	}

	/**
	 * draw returns without painting until this has supplied both a graphics target and its size.
	 * Nearest-neighbour interpolation keeps the pixel art sharp when the small buffer is
	 * stretched.
	 */
	public void setBuffer(Graphics2D g2, Dimension d) {
		baseG = g2;
		baseG.setRenderingHint(RenderingHints.KEY_RENDERING,
		        RenderingHints.VALUE_RENDER_SPEED);
		baseG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		baseG.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		baseG.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
		        RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
		dim = d;
	}

	public void setBackgroundBuffer(Graphics2D g2, Dimension d) {
		backgroundG = g2;
		backgroundG.setRenderingHint(RenderingHints.KEY_RENDERING,
		        RenderingHints.VALUE_RENDER_SPEED);
		backgroundG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		        RenderingHints.VALUE_ANTIALIAS_OFF);
		backgroundG.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
		        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		backgroundG.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
		        RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
		backgroundDim = d;
	}

	public double getDesiredFrameRate() {
		return desiredFrameRate;
	}

	public void tick() {
		++tickNum;
	}

	public double getFrameRate() {
		return frameRate.getRate();
	}

	public int getTelescopeDistance() {
		PlayerData playerData = getPlayerData();
		if (playerData == null) return 0;
		return playerData.getBinocularDistance();
	}

	public Graphics2D getBackgroundGraphics() { return backgroundG; }

	public boolean isDrawBackground() { return drawBackground; }

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	public Dimension getBaseDimension() { return dim; }

	public Dimension getBackgroundSize() { return backgroundDim; }

	/**
	 * Points the drawing target and the top layer's graphics at a fresh image sized by the atlas,
	 * then puts the previous target back in the finally block, even on an early return. Returns
	 * null when the top layer cannot produce an atlas. Any debug overlay flag turns on debug
	 * drawing in the atlas.
	 */
	public BufferedImage takeAtlasScreenshot() {
		Graphics2D oldG = baseG;
		Dimension oldDim = dim;

		try {
			ILayerView topLayer = engine.getTopLayer().getView(
			        layerViewFactory, null);
			if (!(topLayer instanceof IAtlasCapableView)) return null;

			IAtlasScreenshotter atlas = ((IAtlasCapableView) topLayer)
			        .createAtlasScreenshotter();
			if (atlas == null) return null;

			Vec2I atlasSize = atlas.getSize();

			BufferedImage bi = new BufferedImage(atlasSize.x, atlasSize.y,
			        BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) bi.getGraphics();
			setBuffer(g2, new Dimension(atlasSize.x, atlasSize.y));
			((LayerView) topLayer).setGraphics(g2);

			atlas.draw(g2, drawHitboxes || drawActionAreas || drawGrid);

			return bi;
		} finally {
			setBuffer(oldG, oldDim);
		}
	}

	protected BufferedImage croppedBuffer;
	public BufferedImage getCroppedBuffer() { return croppedBuffer; }

	protected BufferedImage unscaledBuffer, unscaledBackBuffer;
	protected Rect2I screenRect;
	public Rect2I getScreenRect() { return screenRect; }
	public void draw() {
		frameRate.tick();
		alpha = 1;
		if (baseG == null || dim == null) return;
		final Graphics2D g = baseG;
		final Color bg = palette.getColor(0);

		// The background surface is painted only once per request, because the flag is cleared
		// straight afterwards.
		if (drawBackground && backgroundG != null) {
			backgroundG.setColor(bg);
			backgroundG.fillRect(0, 0, (int) dim.getWidth(),
                    (int) dim.getHeight());
			drawBackground = false;
		}

		// Each telescope step adds a full screen on every side. A distance of 1 gives 320*3 by
		// 192*3, or 960 by 576, logical pixels.
		int telescopeDistance = getTelescopeDistance();
		int buffWidth = SCREEN_PXW * (1 + 2 * telescopeDistance);
		int buffHeight = SCREEN_PXH * (1 + 2 * telescopeDistance);
		// This is the largest whole-buffer scale that fits the window, but never below 1. For a
		// 1280 by 720 window and distance 0, min(1280/320, 720/192) = min(4, 3.75) = 3.75.
		double biggestScaleTiled0 = Math.max(Math.min(
		        (dim.width * 1.0) / buffWidth,
		        (dim.height * 1.0) / buffHeight),
                1.0);
		// The unscaled buffer is as large as the window divided by that scale, so it holds the
		// play area plus margins. At 3.75 this is ceil(341.3) = 342 by 192, which puts the play
		// area at offset (11, 0).
		int numBlocksWide = (int) Math
		        .ceil((dim.width) / biggestScaleTiled0);
		int numBlocksHigh = (int) Math.ceil((dim.height)
		        / biggestScaleTiled0);
		int offset0Px = (numBlocksWide - buffWidth)/2;
		int offset1Px = (numBlocksHigh - buffHeight)/2;

		// biggestScale1 covers the window instead of fitting inside it. Only the fitted blit0
		// values are used below, to place the recording overlay over the play area.
		double biggestScale1 = Math.max((dim.width * 1.0) / buffWidth,
				(dim.height * 1.0) / buffHeight);
		int blitWidth0 = (int)(buffWidth*biggestScaleTiled0);
		int blitHeight0 = (int)(buffHeight*biggestScaleTiled0);;
		int blitWidth1 = (int)(buffWidth*biggestScale1);
		int blitHeight1 = (int)(buffHeight*biggestScale1);
		int blitDestY0 = (dim.height-blitHeight0)/2;
		int blitDestX0 = (dim.width-blitWidth0)/2;
		int blitDestY1 = (dim.height-blitHeight1)/2;
		int blitDestX1 = (dim.width-blitWidth1)/2;

		g.setColor(bg);
		g.fillRect(0, 0, dim.width, dim.height);
        // The buffers are rebuilt only when the computed size changes, for example after a window
        // resize or a telescope change. That also resets the translation, so logical (0,0) sits at
        // the play area's corner inside the margins.
        if (unscaledBuffer == null
		        || numBlocksWide != unscaledBuffer.getWidth()
		        || numBlocksHigh != unscaledBuffer.getHeight()) {
			unscaledBuffer = new BufferedImage(numBlocksWide,
			        numBlocksHigh, BufferedImage.TYPE_INT_ARGB);
			unscaledBackBuffer = new BufferedImage(numBlocksWide,
                    numBlocksHigh, BufferedImage.TYPE_INT_ARGB);
			croppedBuffer = new BufferedImage(buffWidth, buffHeight,
			        BufferedImage.TYPE_INT_ARGB);
			unscaledG = (Graphics2D) unscaledBuffer.getGraphics();
			unscaledG.translate(offset0Px,offset1Px);
			layerViewFactory.setGraphics(unscaledG);
			spriteFactory = new SpriteFactory(this, unscaledG,
			        palette, null);
			// screenRect holds the whole unscaled buffer in logical coordinates, so the margins
			// have negative or beyond-screen coordinates. The HUD and the bars anchor to it.
			screenRect = new Rect2I(-offset0Px, -offset1Px, 
					unscaledBuffer.getWidth(), 
					unscaledBuffer.getHeight());
		}

		// The layer stack draws first and the HUD and bars go on top, all into unscaledBuffer
		// through unscaledG.
		engine.drawStack(layerViewFactory);

		drawHud();
		drawBars();

		Graphics2D b2 = unscaledBackBuffer.createGraphics();
		Composite oldComposite = b2.getComposite();
		// When a layer has lowered alpha, the back buffer keeps the previous frame and the new one
		// is blended over it. Clearing happens only at full opacity.
		if (alpha == 1.0f) {
			b2.setBackground(bg);
			b2.clearRect(0, 0, numBlocksWide, numBlocksHigh);
		}
		b2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                alpha));
		b2.drawImage(unscaledBuffer, 0, 0, null);
		b2.setComposite(oldComposite);

		// The grid lines are drawn in back-buffer pixels, one line every 16, and cover just the
		// 320 by 192 play area.
		if (drawGrid) {
			Color gc = Palettes.getDefaultPalette().getColor(0);
			b2.setColor(new Color(gc.getRed(), gc.getGreen(), gc.getBlue(),
			        128));
			for (int x = 0; x <= SCREEN_PXW; x += BLOCK_W)
				b2.fillRect(x+offset0Px, offset1Px, 1, SCREEN_PXH);
			for (int y = 0; y <= SCREEN_PXH; y += BLOCK_H)
				b2.fillRect(offset0Px, y+offset1Px, SCREEN_PXW, 1);
		}
		b2.dispose();

		boolean takeTimelapseShot = shouldTakeTimelapseShot();
		boolean record = recordToCircularBuffer();
		boolean grabFrame = frameGrabber != null;
		// Copies only the logical play area out of the back buffer. Every recorder below therefore
		// gets a buffWidth by buffHeight image without the side margins.
		Graphics2D c2 = croppedBuffer.createGraphics();
		c2.drawImage(unscaledBackBuffer,
                0, 0, buffWidth, buffHeight,
		        offset0Px, offset1Px,
                offset0Px + buffWidth, offset1Px + buffHeight,
		        null);
		c2.dispose();
		if (takeTimelapseShot) {
			// A NullPointerException from the save-file chain is caught, so the frame still
			// finishes. The period timer is reset only after a recording call succeeds.
			try {
				engine.getWorld().getSaveFile().recordTimelapseShot(
						croppedBuffer, getTimelapseDelayTime());
				lastTimelapseShotTime = now();
			}
			catch (NullPointerException ex) {
			}
		}
		if (record) {
			try {
				circularDeathBuffer.record(croppedBuffer);
			}
			catch (NullPointerException ex) {
			}
		}
		if (grabFrame) {
			frameGrabber.frame(croppedBuffer);
		}

		if (drawBackground) {
			g.setBackground(new Color(0, true));
			g.fillRect(0, 0, numBlocksWide, numBlocksHigh);
		}
		// The full back buffer, margins included, is stretched over the whole target. The buffer
		// size was derived from this target size, so the aspect ratio is kept to within a pixel.
		g.drawImage(unscaledBackBuffer, 0, 0, dim.width, dim.height, 0, 0,
                numBlocksWide, numBlocksHigh, null);

		// Bit 4 of the tick count makes the overlay blink, shown for 16 ticks and hidden for the
		// next 16, while a frame grabber is attached.
		if (frameGrabber != null && (getTickNum() & 0x10) != 0) {
			g.drawImage(getRecordingOverlay(), blitDestX0, blitDestY0,
					blitDestX0+blitWidth0, blitDestY0+blitHeight0,
					0,0,buffWidth,buffHeight,
					null);
		}

		++frameNum;
	}
	
	/**
	 * Starting at 30 means no burst is in progress, so the first shot waits for a full period
	 * after construction.
	 */
	protected long timelapseFrameNo = 30;
	/**
	 * At 60 fps, 100/60 truncates to 1, so this returns 2. At rates above 100 fps it returns 0.
	 */
	protected long getTimelapseDelayTime() {
		return 2*(long)(100/desiredFrameRate);
	}
	/**
	 * Each period-triggered shot begins a burst. The counter resets to 0, and the next 30 calls
	 * take a shot on every even count (2, 4, ... 30), which is 16 shots over 31 frames. After that
	 * the method waits until timelapsePeriod has passed since the last shot that draw recorded.
	 */
	protected boolean shouldTakeTimelapseShot() {
		if (   !engine.getConfig().isRecordTimelapse()
		    || engine.getWorld() == null
		    || !engine.includeNowInTimelapse())
			return false;
		if (timelapseFrameNo < 30) {
			timelapseFrameNo++;
			return (timelapseFrameNo%2) == 0;
		} else {
			if (now()-timelapsePeriod > lastTimelapseShotTime) {
				timelapseFrameNo = 0;
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * Uses the same conditions as timelapse shots, but feeds every even frame into the circular
	 * buffer. forceRecordTimelapseSegment later writes that buffer out.
	 */
	protected boolean recordToCircularBuffer() {
		if (   (engine.getConfig().isRecordTimelapse())
		    && (engine.getWorld() != null)
		    && (engine.includeNowInTimelapse()))
			return (frameNum%2) == 0;
		else
			return false;
	}

	protected BufferedImage recordingOverlay;
	/**
	 * Loaded lazily on first use. If reading fails, the field stays null and a later call tries
	 * again.
	 */
	protected BufferedImage getRecordingOverlay() {
		if (recordingOverlay == null) {
			try {
				recordingOverlay = ImageIO.read(Assets.getResourceAsStream(
                        "/images/recording-overlay.png"));
			} catch (IOException e) {
				// ignore and live with null
				e.printStackTrace();
			}
		}
		return recordingOverlay;
	}

	public void onClick(int x, int y) {}

	public String getCurrentSceneId() {
		IWorld world = engine.getWorld();
		if (world == null) return "";
		return world.getPlayerData().getCurrentScene();
	}

	public GameEngine getEngine() { return engine; }
	public void setEngine(GameEngine model) { this.engine = model; }

	public int getTickNum() { return tickNum; }
	public int getFrameNum() { return frameNum; }

	public boolean isDrawHitboxes() { return drawHitboxes; }
	public void setDrawHitboxes(boolean drawHitboxes) {
		this.drawHitboxes = drawHitboxes;
	}

	public boolean isDrawActionAreas() { return drawActionAreas; }
	public void setDrawActionAreas(boolean drawActionAreas) {
		this.drawActionAreas = drawActionAreas;
	}

	public boolean isDrawGrid() { return drawGrid; }
	public void setDrawGrid(boolean drawGrid) {
		this.drawGrid = drawGrid;
	}

	/**
	 * Writes the frames collected in the circular buffer as one segment and restarts the timelapse
	 * period. It runs inside a privileged block so the save-file access uses this code's
	 * permissions.
	 */
	public void forceRecordTimelapseSegment() {
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				if (   !engine.getConfig().isRecordTimelapse()
				    || engine.getWorld() == null)
					return null;
				engine.getWorld().getSaveFile().recordTimelapseSegment(
						circularDeathBuffer, getTimelapseDelayTime());
				lastTimelapseShotTime = now();
				return null;
			}
		});
	}
	public boolean isFullscreen() {
		if (screenControls != null) {
			return screenControls.isFullscreen();
		} else {
			return false;
		}
	}

	/**
	 * The fullscreen change and the callback both run later on the Swing event thread, not on the
	 * caller's thread.
	 */
	public void setFullscreen(final boolean value, final Runnable callback) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (screenControls != null)
					screenControls.setFullscreen(value);
				if (callback != null) callback.run();
			}
		});
	}

	protected Palette getPalette() {
		return palette;
	}

	public LocalPlayer getPlayer() {
		return getEngine().getPlayer();
	}

	protected IWorld getWorld() { return getEngine().getWorld(); }

	protected PlayerData getPlayerData() {
		if (getWorld() == null) return null;
		return getWorld().getPlayerData();
	}

	/**
	 * getScene returns null when no world or player data exists. getPlayerMob and the other
	 * lookups below depend on that.
	 */
	protected Scene getScene() {
		if (getPlayerData() == null) return null;
		return getWorld().getScene(getPlayerData().getCurrentScene());
	}

	public PlayerMob getPlayerMob(int num) {
		if (getScene() == null) return null;
		return getScene().getPlayerMob(num);
	}

	public PlayerMob getPlayerMob() {
		if (getScene() == null) return null;
		return getScene().getPlayerMob();
	}

	/**
	 * Moves the stored HUD position a 1/32 step toward 1 when the top layer wants the HUD, and
	 * toward 0 when hidden. A full slide therefore takes 32 frames. The position lives on the
	 * player, not in this drawer.
	 */
	protected void updateHudPosition() {
		if (getEngine().getTopLayer() == null) return;
		double hudPosition = (double)getPlayer().getHudPosition();
		double target = hideHud ? 0
		    : ((getEngine().getTopLayer().shouldShowHud()) ? 1 : 0);
		if (target < hudPosition) {
			hudPosition = Math.max(target, hudPosition - (1.0/32.0));
		} else if (target > hudPosition) {
			hudPosition = Math.min(target, hudPosition + (1.0/32.0));
		}
		getEngine().getPlayer().setHudPosition(hudPosition);
	}
	/**
	 * The bindings panel is hidden when no item is bound to X, Y or B, unless any layer in the
	 * stack forces it to show. A scene flag or a missing player mob also hides it.
	 */
	protected boolean shouldHideBindings() {
		if (getWorld() == null || getPlayerMob() == null) return true;
		if (getScene() != null && getScene().isHideBindings()) return true;
		Inventory inv = getPlayerData().getInventory();
		if (   (null == inv.getBinding(Key.ACTION_X))
		    && (null == inv.getBinding(Key.ACTION_Y))
		    && (null == inv.getBinding(Key.ACTION_B))) {
			for (IGameLayer layer: engine.getLayers()) {
				if (layer.forceShowBindings()) return false;
			}
			return true;
		} else {
			return false;
		}
	}
	protected void updateBindingsPosition() {
		if (getEngine().getTopLayer() == null) return;
		double bindingsPosition =
		    (double)getPlayer().getBindingsPosition();
		double target = shouldHideBindings() ? 0 : 1;
		if (target < bindingsPosition) {
			bindingsPosition = Math.max(
			    target, bindingsPosition - (1.0/32.0));
		} else if (target > bindingsPosition) {
			bindingsPosition = Math.min(
			    target, bindingsPosition + (1.0/32.0));
		}
		getEngine().getPlayer().setBindingsPosition(
		    bindingsPosition);
	}
	protected boolean shouldHideHealth() {
		if (getWorld() == null || getPlayerMob() == null) return true;
		if (getScene() != null && getScene().isHideHealth()) return true;
		return false;
	}
	protected void updateHealthPosition() {
		if (getEngine().getTopLayer() == null) return;
		double healthPosition = (double)getPlayer().getHealthPosition();
		double target = shouldHideHealth() ? 0 : 1;
		if (target < healthPosition) {
			healthPosition = Math.max(
			    target, healthPosition - (1.0/32.0));
		} else if (target > healthPosition) {
			healthPosition = Math.min(
			    target,healthPosition + (1.0/32.0));
		}
		getEngine().getPlayer().setHealthPosition(healthPosition);
	}

	/**
	 * Paints black over the margin left of the play area up to 16 pixels before it, and right of
	 * the play area from 16 pixels past it. With screenRect.x = -68, the left bar spans x -68 to
	 * -16, which is 52 pixels.
	 */
	public void drawBars() {
		int barmax = 16;
		unscaledG.setColor(java.awt.Color.BLACK);
		unscaledG.fillRect(screenRect.x, screenRect.y,
				-barmax - screenRect.x,
				screenRect.h);
		unscaledG.fillRect(SCREEN_PXW+barmax,screenRect.y,
				screenRect.right()-(SCREEN_PXW+barmax),
				screenRect.h);
	}

	/**
	 * Each panel slides down by up to 64 pixels, four blocks. The HUD shift applies to both
	 * panels, and each panel's own shift is added to it. A HUD position of 0.5 moves both down by
	 * 32 pixels. The health offset is undone by resetting to the original transform and
	 * re-applying only the HUD shift before the bindings are drawn.
	 */
	public void drawHud() {
		if (getWorld() == null || getPlayerMob() == null) return;
		updateHudPosition();
		updateHealthPosition();
		updateBindingsPosition();
		double hudPosition = (double)getEngine().getPlayer()
		    .getHudPosition();
		double bindingsPosition = (double)getEngine().getPlayer()
		    .getBindingsPosition();
		double healthPosition = (double)getEngine().getPlayer()
		    .getHealthPosition();
		AffineTransform originalTransform = unscaledG.getTransform();

		try {
			unscaledG.translate(0,
			    (int)((1-hudPosition)*BLOCK_H*4));
			{
				unscaledG.translate(0,
				    (int)((1-healthPosition)*BLOCK_H*4));
				drawStatusBarHearts();
				unscaledG.setTransform(originalTransform);
				unscaledG.translate(0,
                        (int)((1-hudPosition)*BLOCK_H*4));
			}
			unscaledG.translate(0,
			    (int)((1-bindingsPosition)*BLOCK_H*4));
			drawStatusBarBindings();
		} finally {
			unscaledG.setTransform(originalTransform);
		}

		// The timer and level name ignore the slide transforms and are skipped outright when
		// hideHud is set.
		try {
			if (!hideHud)
				drawDungeonStatus();
		} finally {
			unscaledG.setTransform(originalTransform);
		}
	}

	/**
	 * A second player mob in the current scene switches the HUD to two heart rows and item-only
	 * binding slots.
	 */
	public boolean isMultiplayer() { return getPlayerMob(1) != null; }

	protected ImageLoader images() {
		return Assets.getInstance().getLoader(ImageLoader.class);
	}

	protected SpriteFactory spriteFactory;

	protected void drawStatusBarBindings() {
		TileDrawer td = new TileDrawer(this, unscaledG, getPalette(),
		    getWorld(), getScene());
		if (getPlayerMob() == null) return;
		PlayerActionSlots as = getPlayerMob().getActionSlots();
		Inventory inv = getPlayerData().getInventory();
		spriteFactory.setGraphics(unscaledG);
		Pictures.Image barset = new Pictures.Image(
		    "images/statusbar/bindings.png");
		Vec2I imageSize = images().getSize(barset);
		// Anchors to the bottom-right of the visible buffer, clamped to the play area's right
		// edge. The image is then placed 8 pixels further left, and the three slots follow at
		// 32-pixel steps in X, Y, B order.
		Vec2I start = getScreenRect().bottomRight();
		if (start.x > SCREEN_PXW) start = new Vec2I(SCREEN_PXW, start.y);
		Vec2I disp = start.subtract(imageSize).add(-8, 0);
		getPalette().drawPicture(unscaledG, barset, disp.x, disp.y);
		int dx = disp.x - 2;
		int dy = disp.y - 1;
		for (Key button : new Key[]{Key.ACTION_X, Key.ACTION_Y,
		                            Key.ACTION_B}) {
			// Item slots, or any slot in multiplayer, show the bound item. Other slot kinds draw
			// their own sprite, offset (15, 5) into the slot.
			if (as.slot(button) == PlayerActionSlots.Kind.ITEM
			        || isMultiplayer()) {

				drawEquip(inv.getBinding(button), 
						dx, dy, td);
			} else {
				AffineTransform originalTransform = unscaledG
				        .getTransform();
				try {
					unscaledG.translate(dx+15,dy+5);
					as.slot(button).getSprite(spriteFactory)
					        .draw();
				} finally {
					unscaledG
					        .setTransform(originalTransform);
				}
			}
			dx += 32;
		}
	}
	
	protected void drawEquip(GameItem item, int dx, int dy, TileDrawer td) {
		if (item == null) return;
		AffineTransform originalTransform = unscaledG.getTransform();
		
		try {
			unscaledG.translate(dx, dy);
			IPindxed oldTextColor = itemDrawer.getTextColor();
			// In scenes where isCompassionable is set, this item circles at 3π rad/s, one loop
			// every two thirds of a second. It swings 8 pixels horizontally around a point 8
			// pixels right and 4 pixels vertically. The loop is driven by wall time since
			// construction.
			if (   item.id().equals("POWER1EQUIP")
			    && getScene() != null
			    && getScene().isCompassionable()) {
				double t = getTimeElapsed()/1000d;
				double omega = Math.PI*3;
				double dxx = Math.sin(omega*t)*BLOCK_W/2;
				double dyy = Math.cos(omega*t)*BLOCK_W/4;
				unscaledG.translate(dxx+BLOCK_W/2, dyy);
			}
			itemDrawer.drawEquip(this, unscaledG, spriteFactory, item, getPalette(), td);
			itemDrawer.setTextColor(oldTextColor);
		} finally {
			unscaledG.setTransform(originalTransform);
		}
	}
	
	private void drawHearts(Vec2I disp, double hearts, int heartsMax, IPindxed heartSet, double bleeding) {
		HeartMeters.drawHearts(getPalette(), unscaledG,
                disp, hearts, heartsMax, heartSet,
		        heartsMax, bleeding);
	}

	protected void drawStatusBarHearts() {
		// Anchors to the bottom-left of the visible buffer, clamped to x = 0, then 3 pixels in and
		// 10 up. In multiplayer the first row moves up 8 and the second player's row sits where
		// the first would have been.
		Vec2I start = getScreenRect().bottomLeft();
		if (start.x < 0) start = new Vec2I(0, start.y);
		Vec2I disp = start.add(3, -10);
		if (isMultiplayer()) disp = disp.add(0, -8);
		PlayerData pd = getPlayerData();
		drawHearts(disp,
		    pd.getHearts(0),
		    pd.getHeartContainers(),
		    null,
		    pd.bleedingHeartContainers());
		if (isMultiplayer()) {
			IPindxed heartSet = HeartMeters.P2_HEART_COLOR;
			drawHearts(disp.add(0, 8),
					pd.getHearts(1),
					pd.getHeartContainers(),
					heartSet,
					pd.bleedingHeartContainers());
		}
		drawPetHearts(disp);
	}
	
	/**
	 * Only the first pet the iterator returns is shown, 8 pixels above the player's heart row.
	 * Nothing is drawn when there are no pets.
	 */
	protected void drawPetHearts(Vec2I disp) {	
		Pet pet = null;
		Iterator<Pet> petIterator = getPlayerData().getPets().iterator();
		if (petIterator.hasNext())
			pet = petIterator.next();
		if(pet == null)
			return;
		IPindxed heartSet = HeartMeters.PET_HEART_COLOR;
		drawHearts(disp.add(0,-8), pet.getHearts(), pet.getMaxHearts(),
            heartSet, 0);
	}

	/**
	 * For 3723456 ms this gives seconds 3, minutes 62 % 60 = 2 and hours 1, formatted as
	 * 01:02:03.456 with millis. Hours are not wrapped, so long runs simply widen the field.
	 */
	protected String formatTime(long millis, boolean withMillis) {
		long ms = millis % 1000;
		long s = millis/1000;
		long seconds = s % 60;
		long minutes = (s/60) % 60;
		long hours = s/3600;
		if (withMillis) {
			return String.format("%02d:%02d:%02d.%03d",
					hours,minutes,seconds,ms);
		} else {
			return String.format("%02d:%02d:%02d",
					hours,minutes,seconds);
		}
	}
	public BitmapFont getFont(String fontName) {
		return Assets.getInstance().getRegistry(
		    BitmapFontRegistry.class).get(fontName);
	}
	protected void drawTimer(Vec2I disp) {
		long t = getEngine().getPlayTimer().getTotal();
		boolean isEnd = getEngine().getWorld().getSaveFile() != null &&
				getEngine().getWorld().getSaveFile().getMeta().ending != null;
		String s = formatTime(t, isEnd);
		if (getEngine().getWorld().getSaveFile() != null &&
		    getEngine().getWorld().getSaveFile().getMeta().cheated) {
			s += "C";
		}
		// After an ending is recorded, the timer shows milliseconds and the ending. It is hidden
		// while bits 5 and 6 of the frame number are both clear, which is 32 of every 128 frames.
		if (isEnd) {
			if ((frameNum & 0x60) == 0)
				return; // blink when complete
			s += " " + getEngine().getWorld().getSaveFile()
			    .getMeta().ending;
			if (getEngine().getConfig().isExtraDamage()) s += "+";
		}
		getPalette().drawString(unscaledG,
				getFont("outlined"),s,disp.x,disp.y);
	}
	protected void drawSceneLevelNumber(Vec2I disp) {
		if (getScene() == null) return;
		String levelNumber = getScene().getOnScreenLevelName();
		if (levelNumber != null)
			getPalette().drawString(unscaledG,
					getFont("outlined"),levelNumber,disp.x,disp.y);
	}
	protected void drawDungeonStatus() {
		if (getEngine().getConfig().isShowTimer()
					|| FrontendConfig.getConfig()
							.get(FrontendConfig.BoolOption.STORY_TIMER)) {
			// The level name sits at (3, 2) and the timer 24 pixels to its right. Both are drawn
			// only when either the engine or the frontend asks for a timer.
			Vec2I disp = new Vec2I(3,2);
			drawSceneLevelNumber(disp);
			drawTimer(disp.add(24, 0));
		}
	}
	public float getChromaticAberration() {
		Scene scene = getScene();
		if (scene == null) return 0f;
		return scene.getChromaticAberration();
	}
	/**
	 * getGlitchShift and getVcrGlitchRange return Vec2D.ZERO instead of null when there is no
	 * scene or no value, so callers can use the result directly.
	 */
	public Vec2D getGlitchShift() {
		Scene scene = getScene();
		if (scene == null) return Vec2D.ZERO;
		final Vec2D glitchShift = scene.getGlitchShift();
		if (glitchShift == null) return Vec2D.ZERO;
		return glitchShift;
	}
	public Vec2D getVcrGlitchRange() {
		Scene scene = getScene();
		if (scene == null) return Vec2D.ZERO;
		final Vec2D vcrGlitchRange = scene.getVcrGlitchRange();
		if (vcrGlitchRange == null) return Vec2D.ZERO;
		return vcrGlitchRange;
	}

}
