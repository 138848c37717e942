/*
 * Draws 16×16 tiles cut from one sheet picture, which may be laid over a base picture through a
 * chroma key. The config constructor first chains to the picture constructors, which build the
 * sheet and measure it through the image loader. It then stores the config that draw and drawTile
 * read for tile variants and the coloring method. The first draw overload replaces the plain tile
 * with an animated variant when the config lists variants for the block at that tile index. It
 * picks the variant by the given index or at random from a seed, and picks the frame from the
 * drawer's frame counter.
 */
package net.dorneto.inceptus.frontend.tiles;

import assets.Assets;

import java.awt.Graphics2D;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.Palette;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.block.BlockRegistry;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;

public class Tilesheet {

    protected Vec2I size;
    protected TilesheetConfig config;
    /**
     * This ARGB value is passed to Greenscreen as the key colour. isUseBaseSignal tests a pixel
     * for the same value.
     */
    protected static final int CHROMA_KEY = 0xffA300A3;
    protected Picture sheet;

	public Tilesheet(TilesheetConfig config) {
		this(config.baseImagePath(), config.imagePath());
		// config is assigned only after the chained constructors return, so config is still null
		// while they run.
		this.config = config;
	}

    protected Tilesheet(String baseImagePath, String spritePath) {
        this(
            baseImagePath != null ? new net.dorneto.inceptus.view.Pictures.Image(baseImagePath) : null,
            new net.dorneto.inceptus.view.Pictures.Image(spritePath));
    }

    protected Tilesheet(Picture background, Picture sprites) {
        // With a base picture, the sheet is a Greenscreen of base and sprites keyed on CHROMA_KEY
        // in 16×16 cells. Without one, the sprite picture is used as the sheet directly.
        if (background != null) {
            this.sheet = new Pictures.Greenscreen(
                    background, sprites, CHROMA_KEY, 16, 16);
        }
        else this.sheet = sprites;
        size = ((ImageLoader)Assets.getInstance().
                getLoader(ImageLoader.class)).getSize(this.sheet);
    }

    public TilesheetConfig config() {
    	return config;
    }

    /**
     * Counts whole 16×16 cells by area. For example, a 128×64 sheet gives 8192 / 256 = 32 tiles.
     */
    public int size() {
        return (size.x*size.y)/(16*16);
    }

    /**
     * Checks alpha 0xff, red 0xA3, green 0 and blue 0xA3 one by one, which matches exactly the
     * CHROMA_KEY value.
     */
    protected boolean isUseBaseSignal(int rgb) {
        return (((rgb >> 24)&0xFF) == 0xff) &&
               (((rgb&0xFF0000) >> 16) == 0xA3) &&
               (((rgb&0x00FF00) >> 8) == 0x00) &&
               ((rgb&0x0000FF) == 0xA3);
    }

    /**
     * Uses the same row-major 16-pixel layout as TileVariant.getTile, here based on the sheet's
     * width.
     */
    protected int sourceX(int tile) {
        return (tile*16)%size.x;
    }

    protected int sourceY(int tile) {
        return (tile*16/size.x)*16;
    }

    public Picture getTile(int tile) {
        int sx = sourceX(tile), sy = sourceY(tile);
        return new Pictures.Crop(sheet, new Rect2I(sx, sy, 16, 16), true);
    }

    private int getFrameIndex(ViewDrawer vd, TileVariant variant) {
        int numFrames = variant.frames().size();
        double frameRate = vd.getDesiredFrameRate();
        int cycleFrames = (int)(frameRate*variant.cycle());
        // Example: with 3 frames, a frame rate of 30 and a cycle of 1, cycleFrames is 30. Frame
        // counter 25 gives 75 / 30 = 2, and counter 30 gives 3 % 3 = 0, so the cycle starts again.
        // frameRate times cycle must come to at least 1, or the integer division by cycleFrames
        // throws.
        int frameIndex = (vd.getFrameNum()*numFrames/cycleFrames)%numFrames;
        return frameIndex;
    }

    protected boolean allowTileVariants() {
    	return true;
    }

    public void draw(ViewDrawer vd, Graphics2D g, Palette pal, int tile,
            int variant,
            String tileSeed,
            int x, int y,
            IPindxed pindxed, BlockAppearance app) {
        Picture tilePic = getTile(tile);
        if (allowTileVariants()) {
	        // The seed string's hash sets the random picks, so the same seed chooses the same
	        // variant on every draw and a randomly chosen variant stays fixed from frame to frame.
	        Random tileRand = new Random(((long)tileSeed.hashCode())<<32);
	        // The tile index is used as an index into the block registry, and the block's id is
	        // the key into tileVariants.
	        String block = Assets.getInstance().getRegistry(BlockRegistry.class).
	            getByIndex(tile).id();
	        if (config.tileVariants().containsKey(block)) {
	        	TileVariant vari;
	        	// A variant of -1 means a random pick from the selection. Any other value is
	        	// wrapped modulo the selection's size and used to choose an option.
	        	if (variant == -1)
	        		vari = (TileVariant)RandUtil.choice(tileRand,
	        				config.tileVariants().get(block));
	        	else
	        		vari = config.tileVariants().get(block).getOptions().get(variant%
	        				config.tileVariants().get(block).size()).second;
	            // A null pick comes from the null option that TilesheetConfig adds to every
	            // selection, and it keeps the plain sheet tile.
	            if (vari != null) {
	                int frameIndex = getFrameIndex(vd, vari);
	                int tileIndex = vari.frames().get(frameIndex);
	                tilePic = vari.getTile(tileIndex);
	            }
	        }
        }
        // Every path, with or without a variant, ends in drawTile, which subclasses can override.
        drawTile(g, pal, tilePic, x, y, pindxed, app);
    }

    protected void drawTile(Graphics2D g, Palette pal, Picture tilePic, int x, int y,
            IPindxed pindxed, BlockAppearance app) {
        pal.drawPicture(g, tilePic, x, y, pindxed, config.coloringMethod(), app);
    }

    /**
     * Draws straight from the sheet, with no variant lookup and no animation.
     */
    public void draw(Graphics2D g, Palette pal, int tile, int x, int y,
            IPindxed pindxed, BlockAppearance app) {
        pal.drawPicture(g, getTile(tile), x, y, pindxed, config.coloringMethod(), app);
    }

}
