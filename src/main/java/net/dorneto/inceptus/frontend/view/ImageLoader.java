/*
 * Renders Picture descriptions into ARGB images for a caching loader, and builds title-screen
 * animations from JSON. A plain Picture names an image file; every other kind wraps one or more
 * source Pictures and is produced by fetching those through opt, so chains of crops, filters and
 * flips are resolved source first. A missing source yields null at each level, so absence
 * propagates up the chain instead of throwing here. Size and draw helpers come in get and opt
 * pairs, where the opt forms return null or draw nothing when the image is absent.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Logging;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import net.dorneto.assets.AssetException;
import net.dorneto.assets.CachingLoader;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.util.AnimatedGIF;
import net.dorneto.inceptus.frontend.util.TitleAnimation;
import net.dorneto.inceptus.frontend.util.TitleDirective;
import net.dorneto.inceptus.frontend.util.TitleFade;
import net.dorneto.inceptus.frontend.util.TitleImage;
import net.dorneto.inceptus.frontend.util.TitleOverlay;
import net.dorneto.inceptus.frontend.util.TitleScroll;
import net.dorneto.inceptus.frontend.util.TitleText;
import net.dorneto.inceptus.frontend.view.filters.ColorizeFilter;
import net.dorneto.inceptus.frontend.view.filters.GrayscaleFilter;
import net.dorneto.inceptus.frontend.view.filters.HueshiftFilter;
import net.dorneto.inceptus.frontend.view.filters.InvertFilter;
import net.dorneto.inceptus.frontend.view.filters.PaletteSwapFilter;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class ImageLoader extends CachingLoader<Picture, BufferedImage> {
	public AnimatedGIF getAnimatedGIF(String uri) {
		return new AnimatedGIF(locator().getAsset(uri));
	}

	/**
	 * A string ending in ".gif" becomes an animated GIF and any other string a static image; an
	 * array is dispatched on its first element as a tag. Anything else, including an array with an
	 * unknown tag, raises AssetException.
	 */
	public TitleAnimation getTitleAnimation(JSON json) {
		if (json.isString()) {
			String uri = json.asString();
			if (uri.endsWith(".gif")) {
				return getAnimatedGIF(uri);
			} else {
				return new TitleImage(get(uri));
			}
		} else if (json.isArray()) {
			String type = json.getString(0);
			if (type.equals("text")) {
				return new TitleText(json);
			} else if (type.equals("directive")) {
				return new TitleDirective(json);
			} else if (type.equals("overlay")) {
				return new TitleOverlay(json);
			} else if (type.equals("scroll")) {
				return new TitleScroll(json);
			} else if (type.equals("fade")) {
				return new TitleFade(json);
			} else if (type.equals("offset")) {
				// The offset form reads the image path from element 1 and a Vec2I position from
				// element 2.
				return new TitleImage(get(json.getString(1)),
						json.get(JSONUtil.cVec2I, 2));
			}
		}
		throw new AssetException("Unable to load title animation "
				+json.repr());
	}
	
	public BufferedImage get(String uri) {
		return get(new Pictures.Image(uri));
	}
	
	public BufferedImage opt(String uri) {
		return opt(new Pictures.Image(uri));
	}
	
	public Vec2I getSize(Picture pic) {
		BufferedImage img = get(pic);
		return new Vec2I(img.getWidth(), img.getHeight());
	}
	
	public Vec2I optSize(Picture pic) {
		BufferedImage img = opt(pic);
		if (img == null) return null;
		return new Vec2I(img.getWidth(), img.getHeight());
	}
	
	public Vec2I getSize(String uri) {
		BufferedImage img = get(uri);
		return new Vec2I(img.getWidth(), img.getHeight());
	}
	
	public Vec2I optSize(String uri) {
		BufferedImage img = opt(uri);
		if (img == null) return null;
		return new Vec2I(img.getWidth(), img.getHeight());
	}
	
	public void draw(Graphics2D g, Picture pic, int x, int y) {
		g.drawImage(get(pic), null, x, y);
	}
	
	public void optDraw(Graphics2D g, Picture pic, int x, int y) {
		BufferedImage img = opt(pic);
		if (img == null) return;
		g.drawImage(img, null, x, y);
	}
	
	/**
	 * Dispatches on the concrete Picture type; a Picture type not listed here raises
	 * AssetException.
	 */
	@Override
    protected BufferedImage optLoad(Picture pic) throws IOException {
		Logging.log("ImageLoader", "Rendering %s", pic);
		if (pic instanceof Pictures.Image) {
			return load((Pictures.Image) pic);
		} else if (pic instanceof Pictures.Crop) {
			return load((Pictures.Crop) pic);
		} else if (pic instanceof Pictures.CropFrame) {
			return load((Pictures.CropFrame) pic);
		} else if (pic instanceof Pictures.Colorize) {
			return load((Pictures.Colorize) pic);
		} else if (pic instanceof Pictures.Recolor) {
			return load((Pictures.Recolor) pic);
		} else if (pic instanceof Pictures.Hueshift) {
			return load((Pictures.Hueshift) pic);
		} else if (pic instanceof Pictures.PaletteSwap) {
			return load((Pictures.PaletteSwap) pic);
		} else if (pic instanceof Pictures.Grayscale) {
			return load((Pictures.Grayscale) pic);
		} else if (pic instanceof Pictures.Invert) {
			return load((Pictures.Invert) pic);
		} else if (pic instanceof Pictures.Greenscreen) {
			return load((Pictures.Greenscreen) pic);
		} else if (pic instanceof Pictures.Flip) {
			return load((Pictures.Flip) pic);
		} else {
			throw new AssetException("Unhandled Picture kind: "+pic.toString());
		}
	}

	private BufferedImage createImage(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * Returns null when the asset path cannot be located or ImageIO cannot decode the file.
	 */
	private BufferedImage load(Pictures.Image p) throws IOException {
		URL url = locator().optAsset(p.assetPath);
		if (url == null)
			return null;
		
		BufferedImage img = ImageIO.read(url);
		if (img == null) return null;
		// Images of any other pixel type are redrawn into a TYPE_INT_ARGB copy, so every loaded
		// image shares one ARGB layout.
		if (img.getType() == BufferedImage.TYPE_INT_ARGB) return img;
		
		BufferedImage copy = createImage(img.getWidth(), img.getHeight());
		Graphics2D g = copy.createGraphics();
		g.drawImage(img, null, 0, 0);
		g.dispose();
		return copy;
	}
	
	private BufferedImage load(Pictures.Crop cropPic) {
		BufferedImage original = opt(cropPic.original);
		if (original == null) return null;
		
		Rect2I crop = cropPic.cropRect;
		// Clamping shifts the rectangle back inside the image while keeping its size: with a
		// 32-pixel-wide image, x=-3 becomes 0, and x=28 with w=10 becomes 22.
		if (cropPic.clampToEdge) {
			int x = crop.x, y = crop.y, w = crop.w, h = crop.h;
			if (x < 0) x = 0;
			if (y < 0) y = 0;
			if (x+w > original.getWidth()) {
				x = original.getWidth()-w;
			}
			if (y+h > original.getHeight()) {
				y = original.getHeight()-h;
			}
			crop = new Rect2I(x, y, w, h);
		}
		BufferedImage cropped = createImage(crop.width(), crop.height());
		Graphics2D g = cropped.createGraphics();
		// Copies the source rectangle onto the new image at the origin, one pixel to one pixel.
		g.drawImage(original,
				0, 0, crop.width(), crop.height(),
				crop.x, crop.y, crop.right(), crop.bottom(), null);
		g.dispose();
		return cropped;
	}
	
	private BufferedImage load(Pictures.CropFrame cfPic) {
		BufferedImage original = opt(cfPic.original);
		if (original == null) return null;
		
		// Frames are laid out row-major in frameWidth by frameHeight cells; with a 64-pixel-wide
		// sheet and 16-pixel frames there are 4 per row, so frameIndex 5 starts at x=16 in the
		// second row.
		int framesPerRow = original.getWidth()/cfPic.frameWidth;
		int x = cfPic.frameIndex%framesPerRow * cfPic.frameWidth;
		int y = cfPic.frameIndex/framesPerRow * cfPic.frameHeight;
		
		BufferedImage cropped = createImage(cfPic.frameWidth, cfPic.frameHeight);
		Graphics2D g = cropped.createGraphics();
		g.drawImage(original,
				0, 0, cfPic.frameWidth, cfPic.frameHeight,
				x, y, x+cfPic.frameWidth, y+cfPic.frameHeight, null);
		g.dispose();
		return cropped;
	}
	
	private BufferedImage load(Pictures.Colorize colpic) {
		BufferedImage original = opt(colpic.original);
		if (original == null) return null;
		int[] colors = colpic.colors;
				
		BufferedImage colorized = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = colorized.createGraphics();
		// The false flag distinguishes colorizing from the Recolor picture, which passes true to
		// the same filter.
		g.drawImage(original, new ColorizeFilter(colors, false).operation(), 0, 0);
		g.dispose();
		return colorized;
	}
	
	private BufferedImage load(Pictures.Recolor pic) {
		BufferedImage original = opt(pic.original);
		if (original == null) return null;
		int[] colors = pic.colors;
				
		BufferedImage colorized = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = colorized.createGraphics();
		g.drawImage(original, new ColorizeFilter(colors, true).operation(), 0, 0);
		g.dispose();
		return colorized;
	}

	private BufferedImage load(Pictures.Hueshift pic) {
		BufferedImage original = opt(pic.original);
		if (original == null) return null;
		float shift = pic.shift;
				
		BufferedImage modified = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = modified.createGraphics();
		g.drawImage(original, new HueshiftFilter(shift).operation(), 0, 0);
		g.dispose();
		return modified;
	}
	
	private BufferedImage load(Pictures.PaletteSwap pic) {
		BufferedImage original = opt(pic.original);
		if (original == null) return null;
		Map<Integer,Integer> palette = pic.palette;
		
		BufferedImage swapped = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = swapped.createGraphics();
		g.drawImage(original, new PaletteSwapFilter(palette).operation(), 0, 0);
		g.dispose();
		return swapped;
	}

	private BufferedImage load(Pictures.Grayscale pic) {
		BufferedImage original = opt(pic.original);
		if (original == null) return null;
		float amount = pic.amount;
				
		BufferedImage modified = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = modified.createGraphics();
		g.drawImage(original, new GrayscaleFilter(amount).operation(), 0, 0);
		g.dispose();
		return modified;
	}
	
	private BufferedImage load(Pictures.Invert pic) {
		BufferedImage original = opt(pic.original);
		if (original == null) return null;
				
		BufferedImage modified = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = modified.createGraphics();
		g.drawImage(original, new InvertFilter().operation(), 0, 0);
		g.dispose();
		return modified;
	}
	
	private BufferedImage load(Pictures.Greenscreen pic) {
		BufferedImage underlay = opt(pic.underlay);
		BufferedImage overlay = opt(pic.overlay);
		if (underlay==null || overlay==null) return null;
		
		// The result covers the larger of the two images in each axis.
		int w = Math.max(underlay.getWidth(), overlay.getWidth());
		int h = Math.max(underlay.getHeight(), overlay.getHeight());
		int key = pic.chromaKey;
		int tw = pic.tileWidth;
		int th = pic.tileHeight;
		
		BufferedImage screened = createImage(w, h);
		Graphics2D gfx = screened.createGraphics();
		// Divide image into tile-sized cells
		for (int i=0; i<w/tw; i++) {
			for (int j=0; j<h/th; j++) {
				// Use the overlay cell unless it is missing or its corner pixel is the chroma key
				int x = i*tw;
				int y = j*th;
				BufferedImage src = overlay;
				if (x >= overlay.getWidth() || y >= overlay.getHeight() ||
						src.getRGB(x, y) == key)
				{
					src = underlay;
				}
				// The chosen source's cell is copied to the same position in the result.
				gfx.drawImage(src, x, y, x+tw, y+th, x, y, x+tw, y+th, null);
			}
		}
		gfx.dispose();
		return screened;
	}
	
	private BufferedImage load(Pictures.Flip pic) {
		BufferedImage original = opt(pic.original);
		if (original == null) return null;
		
		BufferedImage img = createImage(
				original.getWidth(), original.getHeight());
		Graphics2D g = img.createGraphics();
		// Scaling by -1 and then translating by minus the width maps source column x to width-x,
		// so for a horizontal flip column 0 lands at the right edge; the vertical axis works the
		// same way.
		g.scale(pic.h ? -1 : +1, pic.v ? -1 : +1);
		g.translate(pic.h ? -original.getWidth() : 0,
				pic.v ? -original.getHeight() : 0);
		g.drawImage(original, 0, 0, null);
		g.dispose();
		return img;
	}
}
