/*
 * Draws one map tile onto a Graphics2D by stacking layers from a single tilesheet: a background
 * tile, the tile itself, a biome-edge overlay and a water-border overlay. drawTile resolves the
 * block and index, rewrites the index through customTileRules, settles the glitch flag and picks
 * an appearance, then draws the layers in that fixed order. Neighbour checks, ceiling tiles and
 * appearances all read the MapView given to setMapView. Without a map view, tiles use
 * defaultAppearance and skip the tile rules and overlays.
 */
package net.dorneto.inceptus.frontend.world;

import assets.Assets;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Direction;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.tiles.Ceilings;
import net.dorneto.inceptus.frontend.tiles.Tilesheet;
import net.dorneto.inceptus.frontend.tiles.TilesheetRegistry;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.Palettes;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.screeneffect.IScreenEffect;
import net.dorneto.inceptus.util.Util;
import net.dorneto.inceptus.view.AbstractPalette;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class TileDrawer2 {

	/**
	 * Says whether the tile at the given position counts as a matching neighbour for
	 * computeNeighborAnalysis.
	 */
	protected interface INeighborAnalyser {
		boolean neighbor(int tileX, int tileY);
	}

	protected ViewDrawer vd;
	protected MapView mapView;

	protected Palette palette;
	protected Ceilings ceilings;
	protected BlockAppearance defaultAppearance;

	public TileDrawer2(ViewDrawer vd) {
		this.vd = vd;
		
		palette = Palettes.getDefaultPalette();
	}

	/**
	 * A missing map view, scene or screen effect all count as enabled.
	 */
	public boolean isTileBackgroundEnabled() {
		if (mapView == null)
			return true;
		Scene s = mapView.getScene();
		if (s == null)
			return true;
		IScreenEffect se = s.getScreenEffect();
		if (se == null)
			return true;
		return se.isTileBackgroundEnabled();
	}
	
	public void setPalette(Palette palette) {
		this.palette = palette;
	}

	public void setMapView(MapView mapView) {
		this.mapView = mapView;
		// Ceilings stays null until this runs, so getCeilingTile needs a map view first.
		this.ceilings = new Ceilings(mapView);
	}

	public void setDefaultAppearance(BlockAppearance defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	public int getCeilingTile(int tileX, int tileY) {
		return ceilings.getCeilingTile(tileX, tileY);
	}

	// Check for conditions to know what certain generic block indices
	// should be translated to
	protected int customTileRules(int index, int tileX, int tileY, Block block,
			boolean isGlitch) {

		// Waterfalls are pointing down if they have a hole above or below
		if (index >= 27 && index <= 30) {
			// A side is open if it is a hole or index 175, the same index drawTile treats as a
			// hole. Both open gives 27, only below gives 28, only above gives 29, and neither
			// gives 30.
			Block blockUp = mapView.getBlock(tileX, tileY - 1);
			Block blockDown = mapView.getBlock(tileX, tileY + 1);

			boolean openUp = blockUp.isHole()
					|| blockUp.getIndex() == 175;
			boolean openDown = blockDown.isHole()
					|| blockDown.getIndex() == 175;

			if (openUp && openDown)
				return 27;
			if (openDown)
				return 28;
			if (openUp)
				return 29;
			return 30;
		}

		// Holes always have nothing on top
		if (((index >= 42 && index <= 46) || (index >= 64 && index <= 68) || (index >= 70 && index < 74))
				&& block.getExtra() == 0) {
			return 0;
		}

		// Always animate water
		if (index >= 80 && index <= 83) {
			// The frame changes every 32 ticks and cycles through four frames: tick 100 gives 100
			// >> 5 = 3, so index 83, and tick 128 gives 4 % 4 = 0, back to 80.
			return 80 + (vd.getTickNum() >> 5) % 4;
		}

		// Always animate lanterns in caves
		if (index >= 128 && index <= 131) {
			return 128 + (vd.getTickNum() >> 5) % 4;
		}

		// Use extra data to set the appearance of levers
		if (index >= 75 && index <= 79) {
			// A glitched lever draws the index stored in its extra data; index 79 falls to the
			// default case.
			if (isGlitch) {
				return block.getExtra();
			}
			switch (index - 75) {
			case 0: return 2; // Left up
			case 1: return 4; // Right up
			case 2: return 5; // Left down
			case 3: return 7; // Right down
			default: return 36; // Mystery
			}
		}

		if (index == 175 && ceilings != null) {
			return getCeilingTile(tileX, tileY);
		}

		return index;
	}

	protected boolean hasWaterUnderlay(int index) {
		return index == 132;
	}

	/**
	 * Picks the glitched or normal sheet, by name when the appearance gives one and the registry
	 * default when the name is null.
	 */
	protected Tilesheet getSheet(String sheetName, boolean isGlitch) {
		TilesheetRegistry tilesheetRegistry = Assets.getInstance().getRegistry(
				TilesheetRegistry.class);
		if (isGlitch)
			if (sheetName != null)
				return tilesheetRegistry.getGlitched(sheetName);
			else
				return tilesheetRegistry.getDefaultGlitched();
		else // non glitched
			if (sheetName != null)
				return tilesheetRegistry.get(sheetName);
			else
				return tilesheetRegistry.getDefault();
	}

	/**
	 * Splits the index into the bits from 8 up and two three-bit fields at bits 4 and 0, then
	 * moves the last field to the front: 0x123 becomes 0x312. When all three are equal and
	 * non-zero, the last field is first nudged up, or down if it is 5, so the result still
	 * differs: 0x222 becomes 0x322 and 0x555 becomes 0x455.
	 */
	protected static int rotateIndex(int indx) {
		int primary = indx >> 8, secondary = (indx >> 4) & 0x07, tertiary = indx & 0x07;
		if (primary == secondary && secondary == tertiary) {
			if (primary != 0) {
				if (tertiary != 5)
					++tertiary;
				else
					--tertiary;
			}
		}
		// Rotate the three components one place
		int rotated = (tertiary << 8) | (primary << 4) | secondary;
		AbstractPalette.validate(rotated);
		return rotated;
	}

	protected static IPindxed rotateColor(IPindxed c) {
		return new Pindxed(rotateIndex(c.getPindx0()), rotateIndex(c
				.getPindx1()), rotateIndex(c.getPindx2()), rotateIndex(c
				.getPindx3()));
	}

	protected IPindxed getColor(int index, BlockAppearance appearance) {
		return getColor(index, appearance.colors());
	}

	/**
	 * A fixed colour from Block.optColor wins; otherwise index 38 uses the appearance colours with
	 * every slot rotated, and other indices use them as they are.
	 */
	protected IPindxed getColor(int index, IPindxed colors) {
		IPindxed c = Block.optColor(index);
		if (c != null)
			return c;

		if (index == 38)
			colors = rotateColor(colors);

		return colors;
	}

	protected IPindxed getColor(int index, Block block, boolean isGlitch,
			BlockAppearance appearance) {
		IPindxed c = getColor(index, appearance);
		// Glitched walkable blocks use slots (3, 1, 2, 3) of the normal colour, and other glitched
		// blocks use (0, 2, 1, 0).
		if (isGlitch)
			if (block.isWalkable())
				c = new Pindxed(c.getPindx3(), c.getPindx1(), c.getPindx2(), c
						.getPindx3());
			else
				c = new Pindxed(c.getPindx0(), c.getPindx2(), c.getPindx1(), c
						.getPindx0());
		return c;
	}

	/**
	 * Bit c is set when the neighbour one step along Direction.CARDINALS[c] matches, so if only
	 * the first and third directions match the result is 1 + 4 = 5.
	 */
	protected int computeNeighborAnalysis(final int tileX, final int tileY,
			INeighborAnalyser neighborAnalyser) {

		int overlayIndex = 0;
		for (int c = 0; c < Direction.CARDINALS.length; ++c) {
			Direction d = Direction.CARDINALS[c];
			if (neighborAnalyser.neighbor(tileX + d.x, tileY + d.y)) {
				overlayIndex += 1 << c;
			}
		}
		return overlayIndex;
	}

	protected int computeBackgroundOverlayIndex(int tileX, int tileY,
			Block block) {
		// Neighbours match when they share this block's appearance index and biome-edge kind; the
		// mask is added to 224.
		final int alt = block.getAppearanceIndex();
		final boolean ledge = BlockProperties.defaultKind(block.getIndex())
				.isBiomeEdge();
		return 224 + computeNeighborAnalysis(tileX, tileY,
				new INeighborAnalyser() {
					@Override
					public boolean neighbor(int tileX, int tileY) {
						Block block = mapView.getBlock(tileX, tileY);
						int appearanceIndex = block.getAppearanceIndex();
						return alt == appearanceIndex &&
								BlockProperties.defaultKind(block.getIndex()).isBiomeEdge() == ledge;
					}
				});
	}

	protected IPindxed getBackgroundOverlayColor(BlockAppearance appearance) {
		IPindxed c = appearance.colors();
		return new Pindxed(0, c.getPindx1(), c.getPindx3(), c.getPindx3());
	}

	protected int computeWaterOverlayIndex(int tileX, int tileY, Block block) {
		// A block without a water border gives 0, which drawTile reads as no overlay; otherwise
		// the result is 240 plus the mask of neighbours that also have a border, so it is never 0.
		final boolean doesOverlay = BlockProperties
				.defaultKind(block.getIndex()).hasWaterBorder();

		return doesOverlay ? 240 + computeNeighborAnalysis(tileX, tileY, new TileDrawer2.INeighborAnalyser() {
			@Override
			public boolean neighbor(int tileX, int tileY) {
				Block block = mapView.getBlock(tileX, tileY);
				return BlockProperties.defaultKind(block.getIndex())
						.hasWaterBorder();
			}
		}) : 0;
	}

	/**
	 * A non-zero alt level swaps which of slots 2 and 3 follows the fixed palette index 53.
	 */
	protected IPindxed getWaterOverlayColor(int alt, BlockAppearance appearance) {
		IPindxed c = getColor(240, appearance);
		if (alt != 0)
			return new Pindxed(0, 53, c.getPindx3(), c.getPindx2());
		else
			return new Pindxed(0, 53, c.getPindx2(), c.getPindx3());
	}

	/**
	 * A null block or an index of -1 is filled in from the map view; if the block is still null,
	 * only the index is drawn, using the appearance colours.
	 */
	public void drawTile(Graphics2D g, int tileCX, int tileCY, int tileX,
			int tileY, Block block, int index, boolean isGlitch) {
		boolean isHole;

		if (block == null && mapView != null)
			block = mapView.getBlock(tileX, tileY);

		if (index == -1 && block != null)
			index = block.getIndex();

		// Taken before customTileRules turns 175 into a ceiling tile, so the hole handling below
		// still applies.
		isHole = index == 175;

		// Glitchify ceilings if glitches are enabled
		if (isHole && isGlitch && mapView != null
				&& FrontendConfig.getConfig().get(FrontendConfig.BoolOption.GLITCH_EFFECTS))
			index = Util.modulo(mapView.getScene().id.hashCode(), 256);

		// If we need water below, then draw the water tile before drawing the
		// other stuff
		if (hasWaterUnderlay(index))
			drawTile(g, tileCX, tileCY, tileX, tileY, block,
					80, isGlitch);

		// Water for index 132 was already drawn by a nested drawTile with index 80, which cannot
		// recurse again. The tile rules read neighbours and extra data, so they need both a map
		// view and a block.
		int newIndex = index;
		if (mapView != null && block != null) {
			newIndex = customTileRules(index, tileX, tileY, block, isGlitch);
		}
		index = newIndex;

		// A glitched block flips the flag, so a glitched block drawn in a glitched pass comes out
		// normal; a scene that hides glitches then turns it off.
		if (block != null)
			isGlitch = isGlitch ^ (block.isGlitch() || block.isGlitchedGraphic());

		isGlitch = isGlitch & !(mapView != null && mapView.getScene().isHideGlitches());

		int altLevel = 0;
		// A hole takes its alt level from the block at (0, 0) of the scene found one tile right
		// and down, or from its own block when no scene is found.
		if (isHole) {
			Scene s = mapView.findScene(tileX + 1, tileY + 1).first;
			if (s != null)
				altLevel = s.getBlock(0, 0).getAppearanceIndex();
			else
				altLevel = block.getAppearanceIndex();
		} else if (block != null) {
			altLevel = block.getAppearanceIndex();
		}

		BlockAppearance appearance = defaultAppearance;
		if (mapView != null) {
			appearance = mapView.getAppearance(tileX, tileY, altLevel);
		}

		String sheetName = appearance.tileSheetName();
		final Tilesheet ts = getSheet(sheetName, isGlitch);

		if (block != null) {
			// The background is skipped for water-underlaid tiles, for particles at 260 to 271,
			// for glitched tiles when glitch effects are on, and when the screen effect disables
			// it.
			boolean isParticle = (index >= 260 && index <= 271);

			// Draw the background tile
			if (!hasWaterUnderlay(index)
					&& !(isGlitch && FrontendConfig.getConfig().get(FrontendConfig.BoolOption.GLITCH_EFFECTS))
					&& !isParticle && isTileBackgroundEnabled()) {
				// With glitch effects off, a glitched tile gets a solid 16 by 16 fill in slot 0 of
				// its background colour before index 0 is drawn over it.
				if (isGlitch && !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.GLITCH_EFFECTS)) {
					g.setColor(palette.getColor(getColor(0, appearance)
							.getPindx0()));
					g.fillRect(tileCX, tileCY, 16, 16);
					ts.draw(vd, g, palette, 0, 0, "", tileCX, tileCY,
							getColor(0, appearance), appearance);
				} else
					ts.draw(g, palette, 0, tileCX, tileCY,
							getColor(0, appearance), appearance);
			}

			IPindxed color = getColor(index, block, isGlitch, appearance);
			// Index 0 is drawn before the edge overlay and any other index after it, so the
			// overlay lies above the one and below the other.
			if (index == 0)
				ts.draw(vd, g, palette, index, block.getVariant(), block.id,
						tileCX, tileCY, color, appearance);

			// Draw the background edge overlay
			if (altLevel != 0 && mapView != null) {
				// Overlays are inverted for glitched tiles, here and for the water border below.
				IPindxed overlayColor = getBackgroundOverlayColor(appearance);
				ts.draw(g, palette, computeBackgroundOverlayIndex(tileX, tileY,
						block), tileCX, tileCY, isGlitch ? Pindxed
						.invert(overlayColor) : overlayColor, appearance);
			}

			// Draw the tile itself, with jitter if applicable
			if (index != 0) {
				int dx = tileCX;
				int dy = tileCY;
				if (block.getJitter() > 0) {
					// Each axis moves by a random amount in [-j/2, j/2), rounded, where j is the
					// jitter over 15. A jitter of 30 gives j = 2.0 and offsets of -1, 0 or 1
					// pixel, new on every draw.
					double jitter = block.getJitter() / 15.0;
					dx += (int) Math.round(Math.random() * jitter - jitter / 2);
					dy += (int) Math.round(Math.random() * jitter - jitter / 2);
				}
				ts.draw(vd, g, palette, index, block.getVariant(), block.id,
						dx, dy, color, appearance);
			}

			int waterOverlayIndex = 0;

			// Holes never get a water border.
			if (!isHole && block != null && mapView != null) {
				waterOverlayIndex = computeWaterOverlayIndex(tileX, tileY, block);
			}

			if (waterOverlayIndex != 0) {
				IPindxed overlayColor = getWaterOverlayColor(altLevel,
						appearance);
				ts.draw(g, palette, waterOverlayIndex, tileCX, tileCY,
						isGlitch ? Pindxed.invert(overlayColor) : overlayColor,
						appearance);
			}
		} else {
			IPindxed color = appearance.colors();
			if (isGlitch)
				color = Pindxed.invert(color);
			ts.draw(g, palette, index, tileCX, tileCY, color, appearance);
		}
	}
}
