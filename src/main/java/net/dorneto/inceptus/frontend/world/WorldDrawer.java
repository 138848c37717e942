/*
 * Renders one frame of the world onto a Graphics2D: background tiles, image layers, mobs and
 * overlapping tiles from the current MapView, plus optional scene outlines and debug overlays.
 * draw() is the entry point. It picks the palette, applies the camera translation, computes the
 * visible tile region, and lets the scene's screen effect transform the graphics and set tile
 * offset and spacing before anything is drawn. The region, tilesOffset and tileSpacing fields are
 * recomputed every draw and read by all later steps, so a MapView must be set before draw is
 * called. World positions are in tiles and become pixels by multiplying by 16.
 */
package net.dorneto.inceptus.frontend.world;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Collidable2D;
import net.dorneto.gameutil.CollidableUtil;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.LineSegment;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.sprites.MultiplyComposite;
import net.dorneto.inceptus.frontend.sprites.Sprite;
import net.dorneto.inceptus.frontend.sprites.SpriteFactory;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.mob.MobLogic;
import net.dorneto.inceptus.logic.mob.effect.GrowthEffect;
import net.dorneto.inceptus.logic.mob.effect.InvertControlsEffect;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.screeneffect.IScreenEffect;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteList;
import net.dorneto.inceptus.view.ISpriteListMaker;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.SpriteTweaks;

public class WorldDrawer {
	
	protected ViewDrawer vd;
	protected Graphics2D g;
	protected GameEngine engine;
	protected Palette palette = Palettes.getDefaultPalette();
	
	protected SpriteFactory spriteFactory;
	protected TileDrawer2 td;
	
	/**
	 * Both flags start false; draw() checks them only after the map and foreground effect are
	 * drawn.
	 */
	protected boolean isDrawDebug, isDrawSceneOutlines;
	/**
	 * Camera offset in tiles; null means no translation and no shift of the visible region.
	 */
	protected Vec2D cameraOffset = null;
	/**
	 * Pixel offset added to every tile position; reset by applyScreenEffects each frame, zero when
	 * no effect supplies one.
	 */
	protected Vec2D tilesOffset = Vec2D.ZERO;
	/**
	 * Pixel step between neighbouring tiles, 16 by 16 unless a screen effect supplies a spacing in
	 * tile units.
	 */
	protected Vec2D tileSpacing;
	/**
	 * Optional pixel rectangle to cover; when null updateRegion falls back to the view's screen
	 * rect grown by 16.
	 */
	protected Rect2I screenRect;
	/**
	 * Visible area in tile coordinates, rebuilt by updateRegion; it starts empty, so the tile
	 * loops draw nothing before the first update.
	 */
	protected Rect2I region = new Rect2I(0,0,0,0);
	protected MapView mapView;
	
	public WorldDrawer(ViewDrawer vd, Graphics2D g) {
		this.vd = vd;
		this.g = g;
		engine = vd.getEngine();
		
		// The sprite factory starts with the default palette; drawMobs re-points it at the current
		// palette and clears sprite caches when the palette changes.
		spriteFactory = new SpriteFactory(vd, g, palette, null);
		td = new TileDrawer2(vd);
	}
	
	public void setGraphics(Graphics2D g) {
		this.g = g;
	}
	
	public Vec2D getCameraOffset() {
		return cameraOffset;
	}

	public void setCameraOffset(Vec2D cameraOffset) {
		this.cameraOffset = cameraOffset;
	}
	
	public Scene getScene() {
		if (mapView == null) return null;
		return mapView.getScene();
	}
	
	public void setMapView(MapView mapView) {
		// The tile drawer keeps its own reference, so the map view must be changed through this
		// method for both to agree.
		this.mapView = mapView;
		td.setMapView(mapView);
	}
	
	public void setScreenRect(Rect2I screenRect) {
		this.screenRect = screenRect;
	}
	
	public void setDrawSceneOutlines(boolean isDrawSceneOutlines) {
		this.isDrawSceneOutlines = isDrawSceneOutlines;
	}
	
	public void setDrawDebug(boolean isDrawDebug) {
		this.isDrawDebug = isDrawDebug;
	}
	
	public void draw() {
		updatePalette();
		
		// The caller's transform is saved here and restored in finally, so camera and
		// screen-effect transforms never leak out, even on an exception.
		AffineTransform at = g.getTransform();
		try {
			// Camera translation in pixels, with half a tile extra on y; camera (2.0, 3.0)
			// translates by (32, 56).
			if (cameraOffset != null)
				g.translate((int)(cameraOffset.x * 16), (int)((cameraOffset.y + 0.5) * 16));
			
			// updateRegion reads cameraOffset, and applyScreenEffects must run before drawMapView
			// because it sets tilesOffset and tileSpacing.
			updateRegion();
			
			applyScreenEffects();
			
			drawMapView();
			
			// The effect's foreground goes over the map but under the outlines and debug overlays
			// drawn next.
			IScreenEffect screenEffect = mapView.getScene().getScreenEffect();
			if (screenEffect != null) {
				screenEffect.drawForeground(vd, g, vd.getScreenRect());
			}
			
			if (isDrawSceneOutlines)
				drawSceneOutlines();
			
			if (isDrawDebug)
				drawDebug();
		} finally {
			g.setTransform(at);
		}
	}

	protected void drawDebug() {
		GameMap map = mapView.getMap();
		if (map.getDebugGroups() != null) {
			// All connection lines are drawn before any key, so key circles sit on top of every
			// line.
			for (GameMap.TileGroup src : map.getDebugGroups())
				drawDebugGroupConnections(map.getDebugGroups(), src);
			for (GameMap.TileGroup tg : map.getDebugGroups())
				drawDebugGroupKey(tg);
		}
	}
	
	protected void drawDebugGroupConnections(List<GameMap.TileGroup> groups,
			GameMap.TileGroup src) {
		Font f = g.getFont();
		Stroke s = g.getStroke();
		Stroke s1 = new BasicStroke(16, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
		Stroke s2 = new BasicStroke(14, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		Font f1 = f.deriveFont(f.getSize2D() * 3);
		g.setFont(f1);
		for (Pair<String, Integer> conn : src.connections) {
			// conn.second is a group index; links to indices out of range, or not above this
			// group's id, are skipped, so a link listed by both groups is drawn once.
			if (conn.second < 0 || conn.second >= groups.size())
				continue;
			if (conn.second <= src.id)
				continue;
			GameMap.TileGroup other = groups.get(conn.second);
			Vec2I c0 = convertUnspacedCoords(src.center);
			Vec2I c1 = convertUnspacedCoords(other.center);
			Vec2I c0px = new Vec2I(c0.x*16, c0.y*16);
			Vec2I c1px = new Vec2I(c1.x*16, c1.y*16);
			Color col = getDebugIntensityColor(Math.max(src.intensity, other.intensity));
			// A 16 px black line followed by a 14 px coloured one gives each link a dark outline.
			g.setColor(Color.BLACK);
			g.setStroke(s1);
			g.drawLine(c0px.x, c0px.y, c1px.x, c1px.y);
			g.setColor(col);
			g.setStroke(s2);
			g.drawLine(c0px.x, c0px.y, c1px.x, c1px.y);
			
			if (conn.first != null) {
				// The label box is a 32 by 32 square centred on the floored midpoint; c1px is
				// reused as the width and height that drawRect expects.
				Vec2I mid = c0px.add(c1px).toVec2D().multiply(0.5).floor();
				c0px = mid.subtract(new Vec2I(16,16));
				c1px = mid.add(16,16).subtract(c0px);
				g.setColor(Color.BLACK);
				g.setStroke(s1);
				g.drawRect(c0px.x, c0px.y, c1px.x, c1px.y);
				g.setColor(col);
				g.setStroke(s2);
				g.drawRect(c0px.x, c0px.y, c1px.x, c1px.y);
				g.fillRect(c0px.x, c0px.y, c1px.x, c1px.y);
				g.setColor(Color.BLACK);
				Rectangle2D bounds = f1.getStringBounds(conn.first.toString(), g.getFontRenderContext());
				// Subtracting the bounds' x and y (measured from the baseline) and half the size
				// centres the label text on mid.
				Vec2D center = new Vec2D(
						mid.x - bounds.getX() - bounds.getWidth()/2.0,
						mid.y - bounds.getY() - bounds.getHeight()/2.0);
				Vec2I loc = center.floor();
				g.drawString(conn.first.toString(), loc.x, loc.y);
			}
		}
		g.setFont(f);
		g.setStroke(s);
	}

	/**
	 * Scales x by (20+2s)/20 and y by (11+2s)/11, where s is the scene spacing, then rounds; with
	 * s = 1, (30, 5) becomes (33, 5.91) and rounds to (33, 6).
	 */
	protected Vec2I convertUnspacedCoords(Vec2I c) {
		int spacing = mapView.getSceneSpacing();
		return c.toVec2D()
		.piecewiseDivide(new Vec2D(20, 11))
		.piecewiseMultiply(new Vec2D(20+spacing*2, 11+spacing*2))
		.round();
	}

	protected Color getDebugIntensityColor(Double d) {
		// A null intensity gives white; otherwise hue runs from 0.6 at intensity 0 down to 0 at
		// intensity 1, so 0.5 gives hue 0.3.
		if (d == null)
			return Color.WHITE;
		return Color.getHSBColor(0.6f - (float)(double) d * 0.6f, 0.7f, 1.0f);
	}

	protected void drawDebugGroupKey(GameMap.TileGroup src) {
		if (src.key == null)
			return;
		
		Vec2I c0 = convertUnspacedCoords(src.center);
		Vec2I c0px = new Vec2I(c0.x*16, c0.y*16);
		// Draws a 48 by 48 circle centred on the group; c2px ends up holding that size rather than
		// a corner.
		Vec2I c1px = c0px.subtract(new Vec2I(24,24));
		Vec2I c2px = c0px.add(new Vec2I(24,24)).subtract(c1px);
		
		Font f = g.getFont();
		Stroke s = g.getStroke();
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(16));
		Font f1 = f.deriveFont(f.getSize2D() * 3);
		g.setFont(f1);
		g.drawOval(c1px.x, c1px.y, c2px.x, c2px.y);
		g.fillOval(c1px.x, c1px.y, c2px.x, c2px.y);
		g.setColor(Color.BLACK);
		String text = src.key;
		Rectangle2D bounds = f1.getStringBounds(text, g.getFontRenderContext());
		Vec2D center = new Vec2D(
				c0px.x - bounds.getX() - bounds.getWidth()/2.0,
				c0px.y - bounds.getY() - bounds.getHeight()/2.0);
		Vec2I loc = center.floor();
		g.drawString(text, loc.x, loc.y);
		g.setStroke(s);
		g.setFont(f);
	}

	protected void drawSceneOutlines() {
		int spacing = mapView.getSceneSpacing();
		// The outline size is the scene size plus one spacing band on each side, in tiles.
		int w = mapView.getScene().getWidth() + spacing * 2;
		int h = mapView.getScene().getHeight() + spacing * 2;
		for (Pair<Scene,Vec2I> coord : mapView.findScenes(region.x,
					region.y, region.w, region.h)) {
			int tx = 16*coord.second.x, ty = 16*coord.second.y;
			g.translate(-tx, -ty);
			try {
				// Black at alpha 0x40, so outlines are faint; the translation is undone in finally
				// for each scene.
				g.setColor(new Color(0x40000000, true));
				g.drawRect(-16*spacing,-16*spacing, w*16, h*16);
			} finally {
				g.translate(tx, ty);
			}
		}
	}

	protected void updateRegion() {
		Rect2I r;
		r = this.screenRect;
		if (r == null)
			r = vd.getScreenRect().grow(16,16);
		// Converts the pixel rectangle to tiles by dividing by 16, then shifts it against the
		// camera. A 320 by 176 rect with camera (2, 1) covers tiles x -2 to 18 and y -1 to 10.
		Rect2D rd = r.toRect2D().scale(1.0/16.0);
		if (cameraOffset != null) {
			rd = rd.translate(-cameraOffset.x, -cameraOffset.y);
		}
		region = rd.integral();
	}
	
	protected void applyScreenEffects() {
		IScreenEffect s = mapView.getScene().getScreenEffect();
		if (s != null) {
			// applyTransform changes g's transform; draw restores it afterwards.
			s.applyTransform(g);
			s.drawBackground(vd, g, vd.getScreenRect());
			tilesOffset = s.getTilesOffset();
			tileSpacing = s.getTileSpacing();
		} else {
			// The chained assignment clears both values so the fallbacks below apply.
			tileSpacing = tilesOffset = null;
		}
		if (tilesOffset == null)
			tilesOffset = Vec2D.ZERO;
		else
			tilesOffset = tilesOffset.multiply(16.0);
		if (tileSpacing == null)
			tileSpacing = new Vec2D(16.0, 16.0);
		else
			tileSpacing = tileSpacing.multiply(16.0);
	}
	
	protected double getMaxGlitchiness() {
		if (engine.getWorld() != null && engine.getWorld().getPlayerData() != null &&
				engine.getWorld().getPlayerData().isForceGlitch()) {
			// Forced glitch returns 100 regardless of players; otherwise the result is the highest
			// glitchiness among visible players, or 0 when there are none.
			return 100;
		}
		
		double glitchiness = 0;
		for (Pair<PlayerMob,Vec2D> p : mapView.getPlayerMobs(
				region.x, region.y, region.w, region.h))
			glitchiness = Math.max(p.first.getGlitchiness(), glitchiness);
		return glitchiness;
	}
	
	protected void drawMapView() {
		List<Pair<Mob,Vec2D>> exclusiveMobs = getExclusiveMobs();
		// If any visible mob renders exclusively, the region is filled with palette colour 0 and
		// only those mobs are drawn, unglitched.
		if (exclusiveMobs.size() > 0) {
			fillBlack();
			drawMobs(g, exclusiveMobs, false);
		} else {
			if (getMaxGlitchiness() == 0) {
				drawBackground();
				drawMapViewUnglitched();
			} else {
				drawBackground();
				drawMapViewUnglitched();
				
				// the glitch buffer is the size of one scene and is
				// tiled across the screen as a paint
				
				BufferedImage b = getGlitchBuffer();
				Graphics2D g2 = b.createGraphics();
				try {
					drawMapViewGlitched(g2);
				} finally {
					g2.dispose();
				}
				
				Paint p = g.getPaint();
				try {
					// The TexturePaint is anchored at the origin and repeats every scene width and
					// height, so shapes filled with it show the glitched render aligned to the
					// scene grid.
					g.setPaint(new TexturePaint(b, new Rectangle(0, 0, b.getWidth(), b.getHeight())));
					
					for (Pair<PlayerMob,Vec2D> mp : mapView.getPlayerMobs(
							region.x, region.y, region.w, region.h)) {
						PlayerMob m = mp.first;
						Vec2D pos = mp.second;
						// Radius is 16 px per unit of glitchiness; glitchiness 2.5 gives 40 px,
						// and forced glitch gives 1600 px.
						int glitchRadius = (int) (m.getGlitchiness() * 16);
						if (engine.getWorld() != null && engine.getWorld().getPlayerData() != null &&
								engine.getWorld().getPlayerData().isForceGlitch()) {
							glitchRadius = 40*40;
						}
						// The 3 by 3 loop repeats each circle one scene away in every direction,
						// matching the nine copies drawMobs makes of a glitched player.
						for (int dx = -1; dx < 2; ++dx) {
						for (int dy = -1; dy < 2; ++dy) {
							Vec2D pright = pos.add(
									dx*mapView.getScene().getWidth(),
									dy*mapView.getScene().getHeight());
							g.fillOval(
									(int) ((pright.x * 16) - glitchRadius),
									(int) ((pright.y * 16) - glitchRadius),
									glitchRadius * 2, glitchRadius * 2);
						}
						}
					}
				} finally {
					g.setPaint(p);
				}
			}
		}
	}

	/**
	 * Overlapping tiles come after mobs so they cover them, with top image layers above
	 * everything.
	 */
	protected void drawMapViewUnglitched() {
		drawTiles(g, false);
		drawImageLayers(g, mapView.getBottomImageLayers(region.x, region.y,
					region.w, region.h));
		drawMobs(g, mapView.getMobs(
				region.x, region.y, region.w, region.h), false);
		drawOverlappingTiles(g);
		drawImageLayers(g, mapView.getTopImageLayers(region.x, region.y,
					region.w, region.h));
	}
	
	/**
	 * The glitched pass draws into the scene buffer and leaves out the overlapping-tile step.
	 */
	protected void drawMapViewGlitched(Graphics2D g) {
		drawTiles(g, true);
		drawImageLayers(g, mapView.getBottomImageLayers(region.x, region.y,
				region.w, region.h));
		drawMobs(g, mapView.getMobs(
				region.x, region.y, region.w, region.h), true);
		drawImageLayers(g, mapView.getTopImageLayers(region.x, region.y,
				region.w, region.h));
	}
	
	protected void drawOverlappingTiles(Graphics2D g) {
		for (int x = region.x; x < region.right(); ++x) {
			for (int y = region.y; y < region.bottom(); ++y) {
				int t = td.getCeilingTile(x, y);
				// Only ceiling tile values from 260 to 271 inclusive are redrawn; no block is
				// passed and mult is -1.
				if (t < 256 + 4 || t > 256 + 15) continue;
				drawTile(g, (int)(tilesOffset.x + x*tileSpacing.x),
						(int)(tilesOffset.y + y*tileSpacing.y), x, y,
						null, -1, false);
			}
		}
	}

	protected void drawTiles(Graphics2D g, boolean glitched) {
		for (int x = region.x; x < region.right(); ++x) {
			for (int y = region.y; y < region.bottom(); ++y) {
				boolean gt = false;
				Block b = mapView.getBlock(x, y);
				// Per-tile flicker is rerolled every frame. In the glitched pass, glitch blocks
				// flip with chance 1/32 and others with 1/256. In the normal pass, glitch blocks
				// flip with 1/64, glitched-graphic blocks with 1/16, and others never.
				if (glitched) {
					if (b.isGlitch())
						gt = Math.random() < 2/64.0;
					else
						gt = Math.random() < 1/256.0;
				} else {
					if (b.isGlitch())
						gt = Math.random() < 1/64.0;
					else if (b.isGlitchedGraphic())
						gt = Math.random() < 1/16.0;
				}
				
				if (!FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FLICKER_EFFECTS))
					gt = false;
				
				int tilex = (int) (tilesOffset.x + x*tileSpacing.x);
				int tiley = (int) (tilesOffset.y + y*tileSpacing.y);
				
				int mult = -1;
				
				// mult becomes 0 only for non-flickering tiles outside the focal scene that are
				// neither walkable nor never-passable and whose index is not 95; every other tile
				// uses -1.
				if (!gt &&
						!mapView.isFocalScene(x, y) &&
						!b.isWalkable() &&
						!b.isNeverPassable() &&
						b.getIndex() != 95) {
					mult = 0;
				}
				
				// XOR makes a flickering tile draw in the opposite state to the pass it belongs
				// to.
				drawTile(g, tilex, tiley, x, y, b, mult, glitched ^ gt);
			}
		}
	}

	protected void drawTile(Graphics2D g, int tilex, int tiley, int x, int y,
			Block b, int mult, boolean gt) {
		td.drawTile(g, tilex, tiley, x, y, b, mult, gt);
	}

	protected void drawImageLayers(Graphics2D g,
			List<Pair<Scene.ImageLayer, Vec2D>> l) {
		for (Pair<Scene.ImageLayer,Vec2D> li : l) {
			Scene.ImageLayer i = li.first;
			Vec2D p = li.second;
			Picture pic = i.picture;
			// Layer positions are in tiles and are truncated to whole pixels; the previous
			// composite is restored in finally even if drawing fails.
			int x = (int)(p.x * 16), y = (int)(p.y * 16);
			Composite c = g.getComposite();
			try {
				if ("multiply".equals(i.blendMode))
					g.setComposite(MultiplyComposite.getInstance());
				palette.drawPicture(g, pic, x, y);
			} finally {
				g.setComposite(c);
			}
		}
	}
	
	protected BufferedImage sceneGlitchBuffer;
	/**
	 * One scene-sized buffer is reused across frames and reallocated only when the scene's pixel
	 * size changes.
	 */
	protected BufferedImage getGlitchBuffer() {
		int width = mapView.getScene().getWidth() * 16;
		int height = mapView.getScene().getHeight() * 16;
		if (sceneGlitchBuffer == null ||
				sceneGlitchBuffer.getWidth() != width ||
				sceneGlitchBuffer.getHeight() != height) {
			sceneGlitchBuffer = new BufferedImage(
					width,
					height,
					BufferedImage.TYPE_INT_ARGB);
		}
		return sceneGlitchBuffer;
	}
	
	protected void fillBlack() {
		g.setColor(palette.getColor(0));
		g.fillRect(region.x*16, region.y*16, region.w*16, region.h*16);
	}
	
	/**
	 * Lower render order draws first. Ties are broken by 100 times (y plus z), truncated, so y 3.2
	 * with z 0 (320) draws before y 3.0 with z 0.25 (325).
	 */
	protected static final Comparator<Pair<Mob,Vec2D>> mobComp = new Comparator<Pair<Mob,Vec2D>>() {
		@Override
		public int compare(Pair<Mob, Vec2D> p1,
				Pair<Mob, Vec2D> p2) {
			if (p1.first.getRenderOrder() != p2.first.getRenderOrder())
				return p1.first.getRenderOrder() - p2.first.getRenderOrder();
			double z0 = 100*p1.second.y + 100*p1.first.getZ();
			double z1 = 100*p2.second.y + 100*p2.first.getZ();
			return (int) z0 - (int) z1;
		}
	};
	
	protected void drawMobs(Graphics2D g, List<Pair<Mob, Vec2D>> mobs,
			boolean glitched) {
		// Sorts the caller's list in place, so the list must be mutable.
		Collections.sort(mobs, mobComp);
		spriteFactory.setGraphics(g);
		// A palette change is detected by reference; each mob's cached sprite is then cleared so
		// it is rebuilt with the new colours.
		boolean spritesInvalid = spriteFactory.getPalette() != palette;
		spriteFactory.setPalette(palette);
		for (Pair<Mob, Vec2D> mp : mobs) {
			// Mobs more than one tile outside the region are skipped.
			if (mp.second.x < region.x-1 ||
					mp.second.y < region.y-1 ||
					mp.second.x > region.right()+1 ||
					mp.second.y > region.bottom()+1)
				continue;
			Mob m = mp.first;
			
			// The multiplayer direction arrow is drawn before the mob's sprite, so it sits
			// underneath.
			if (vd.isMultiplayer() && m instanceof PlayerMob &&
					((PlayerMob)m).getSceneRequest() != null) {
				drawDirectionSprite(g, (PlayerMob)m, mp.second);
			}
			
			if (spritesInvalid)
				m.clearSpriteCache();
			ISprite s = getSprite(m, glitched);
			if (s == null) continue;
			s.setGraphics(g);
			AffineTransform at = g.getTransform();
			try {
				// A glitched player is drawn nine times, shifted by one scene size, so it appears
				// in every repeat of the tiled buffer.
				if (glitched && m instanceof PlayerMob) {
					for (int dx = -1; dx < 2; ++dx) {
					for (int dy = -1; dy < 2; ++dy) {
						Vec2D pos = mp.second.add(
								dx*mapView.getScene().getWidth(),
								dy*mapView.getScene().getHeight());
						g.translate(pos.x*16.0, pos.y*16.0);
						s.draw();
						g.translate(-pos.x*16.0, -pos.y*16.0);
				
					}
					}
				} else {
					g.translate(mp.second.x*16.0, mp.second.y*16.0);
					s.draw();
				}
				drawMobDebug(g, m);
			} finally {
				g.setTransform(at);
			}
		}
	}
	
	protected ISprite directionSprite;
	
	protected void drawDirectionSprite(Graphics2D g, PlayerMob m,
			Vec2D mppos) {
		// The arrow sprite is created once and reused; only its facing and graphics change per
		// call.
		if (directionSprite == null) {
			directionSprite = spriteFactory.makeSprite("direction", 0, null,
					Direction.O);
		}
		Direction dir = m.getSceneRequestDirection();
		directionSprite.setDirectionFacing(dir);
		directionSprite.setGraphics(g);
		// place the arrow one tile behind the mob, bobbing along the
		// requested direction
		Vec2D pos = mppos.floor().subtract(dir.toCoords()).
				toVec2D().add(dir.toVec2D().multiply(
				Math.sin((vd.getFrameNum()+0.0) / 10) / 2));
		AffineTransform at = g.getTransform();
		try {
			g.translate(pos.x*16, pos.y*16);
			directionSprite.draw();
		} finally {
			g.setTransform(at);
		}
	}

	protected void drawMobDebug(Graphics2D g, Mob m) {
		// Action areas are red, damage bounds blue and movement bounds green. Under GrowthEffect
		// both boxes are drawn scaled by 2, and the walkable bounds from the mob's logic are added
		// only when logicCache is set.
		if (vd.isDrawActionAreas()) {
			for (Action a : m.getActions()) {
				g.setColor(Color.RED);
				drawShape(a.getShape(m));
			}
		}
		if (vd.isDrawHitboxes()) {
			g.setColor(Color.BLUE);
			Collidable2D damageBox = m.getDamageBounds();
			if (!m.getEffects().has(GrowthEffect.instance()))
				drawShape(damageBox);
			else
				drawShape(CollidableUtil.scale(damageBox, 2.0));
			g.setColor(Color.GREEN);
			Collidable2D bounds = m.getBounds();
			if (!m.getEffects().has(GrowthEffect.instance()))
				drawShape(bounds);
			else if (m.logicCache != null) {
				drawShape(CollidableUtil.scale(bounds, 2.0));
				Collidable2D actualBounds = ((MobLogic)m.logicCache).
						getWalkableMobBounds(m);
				drawShape(actualBounds);
			}
		}
	}

	protected void drawShape(Collidable2D shape) {
		for (LineSegment ls : shape.edges()) {
			// Edge endpoints are converted from tiles to pixels and floored.
			Vec2I s = ls.start().multiply(16.0).floor();
			Vec2I e = ls.end().multiply(16.0).floor();
			g.drawLine(s.x, s.y, e.x, e.y);
		}
	}

	protected ISprite getSprite(Mob m, boolean glitched) {
		ISprite s = m.getSprite(spriteFactory);
		// Only-in-glitch mobs are hidden from the normal pass. A non-player mob with a soul, whose
		// glitched state differs from the pass and whose z is below its y, is shown as a soul
		// sprite instead, animated at slowness 0 with flicker effects on and 4 with them off.
		if (m.isOnlyInGlitch() && !glitched)
			s = null;
		else if (m.isGlitched() ^ glitched && !(m instanceof PlayerMob) &&
				m.hasSoul() && m.getZ() < m.getY()) {
			s = (Sprite) spriteFactory.makeSprite("soul", 0, FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FLICKER_EFFECTS)?SpriteTweaks.animationSlowness(0):SpriteTweaks.animationSlowness(4));
		}
		if (s == null)
			return s;
		// round z to number of pixels
		final double zOffset = ((int)(m.getZ() * 16)) / 16.0;
		ISpriteListMaker maker = spriteFactory.makeSpriteList();
		if (s instanceof Sprite && ((Sprite)s).hasShadow()) {
			Sprite s1 = (Sprite) s;
			ISprite shadow = s1.getShadow(spriteFactory);
			// The shadow is pushed down by zOffset before the whole list is lifted by zOffset, so
			// it stays on the ground while the sprite rises.
			SpriteTweaks.moveBy(0, zOffset).apply(shadow);
			maker.addSprite(shadow);
		} else if (m.hasShadow() && !m.isGrounded()) {
			addShadow(maker, m, zOffset);
		}
		// The shadow is added first so it renders beneath the sprite.
		maker.addSprite(s);
		ISpriteList result = maker.make();
		SpriteTweaks.moveBy(0, -zOffset).apply(result);
		return result;
	}

	protected void addShadow(ISpriteListMaker maker, Mob m,
			final double zOffset) {
		// The shadow is centred horizontally under the bounding box and placed at its bottom plus
		// zOffset, which the later list shift cancels.
		Rect2D box = Rect2D.boundBox(m.getBounds());
		maker.addSprite(spriteFactory.makeSprite("shadow", 0,
				SpriteTweaks.transparent().add(SpriteTweaks.moveBy(
						box.x + box.w / 2,
						box.y + box.h + zOffset))));
	}

	protected void drawBackground() {
		IScreenEffect s = mapView.getScene().getScreenEffect();
		// This pass is skipped when the screen effect turns off the tile background. Each tile
		// gets a 16 by 16 fill in its appearance colour, then the tile itself with mult 0,
		// unglitched.
		if (s == null || s.isTileBackgroundEnabled()) {
			for (int x = region.x; x < region.right(); ++x) {
				for (int y = region.y; y < region.bottom(); ++y) {
					Block b = mapView.getBlock(x, y);
					BlockAppearance a = mapView.getAppearance(x, y);
					g.setColor(palette.getColor(a.colors().getPindx3()));
					
					int tilex = (int)(x*tileSpacing.x + tilesOffset.x);
					int tiley = (int)(y*tileSpacing.y + tilesOffset.y);
					
					g.fillRect(tilex, tiley, 16, 16);
					
					drawTile(g, tilex, tiley, x, y, b, 0, false);
				}
			}
		}
	}

	protected void updatePalette() {
		Scene scene = mapView.getScene();
		PlayerMob player = scene.getPlayerMob();
		// Inverted controls on the scene's player only lower the view alpha to 1/8 and return
		// early, leaving the palette and tile drawer unchanged. A null palette kind counts as
		// default, and a kind not matched here keeps the previous palette.
		if (player != null && player.getEffects().has(InvertControlsEffect.instance())) {
			vd.setAlpha(1/8f);
			return;
		} else if (scene.getPaletteKind() == null ||
				scene.getPaletteKind() == Scene.PaletteKind.DEFAULT) {
			palette = Palettes.getDefaultPalette();
		} else if (scene.getPaletteKind() == Scene.PaletteKind.GRAY) {
			palette = Palettes.getGrayPalette();
		} else if (scene.getPaletteKind() == Scene.PaletteKind.GRAYISH) {
			palette = Palettes.getGrayishPalette();
		}
		td.setPalette(palette);
	}

	protected List<Pair<Mob,Vec2D>> getExclusiveMobs() {
		// Returns the visible mobs whose isRenderExclusively is true; drawMapView treats a
		// non-empty result as a switch to exclusive rendering.
		return CollectionUtil.filtered(
				mapView.getMobs(region.x, region.y, region.w, region.h),
				new Predicate<Pair<Mob,Vec2D>>() {
					@Override
					public boolean query(Pair<Mob, Vec2D> p) {
						return p.first.isRenderExclusively();
					}
				});
	}
}
