/*
 * Splits a marked image into nine cropped Pictures for stretchable frames. The first row and first
 * column hold markers: a run of opaque pixels in each marks the middle band, and the 1-pixel
 * marker border itself is left out of every part. The image is loaded once in the constructor to
 * read the markers, but the parts are crop descriptions that the image loader renders on demand.
 * Renderers pair the parts with a palette and a color.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;
import net.dorneto.inceptus.view.Pindxed;

public class NinePatch {
	/**
	 * Nine crops in row-major order: index i+3*j for column i and row j, so 0 is top-left, 4 the
	 * center and 8 bottom-right.
	 */
	private Picture parts[];
	
	public NinePatch(Picture pic) {
		BufferedImage img = Assets.getInstance()
				.getLoader(ImageLoader.class).get(pic);
		this.parts = split(img, pic);
	}
	
	protected Picture getPart(int i) {
		return this.parts[i];
	}
	
	public NinePatchRenderer renderer(Palette p, IPindxed color) {
		return new NinePatchRenderer(this, p, color);
	}
	
	public NinePatchRenderer defaultRenderer() {
		return new NinePatchRenderer(this, Palettes.getDefaultPalette(), new Pindxed());
	}
	
	public static NinePatch get(String assetPath) {
		return Assets.getInstance().getLoader(NinePatchLoader.class).get(assetPath);
	}
	
	private static boolean withinBounds(BufferedImage img, int x, int y) {
		return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight();
	}
	
	private static boolean isTransparent(int rgb) {
		return (rgb & 0xff000000) == 0;
	}

	/**
	 * Walks from the top-left pixel by (dx, dy), skipping transparent pixels and then counting
	 * opaque ones; returns the index of the first opaque pixel and the index just past the run.
	 * With assertions on, the corner pixel must be transparent and the opaque run must exist and
	 * end before the edge.
	 */
	private static Vec2I readRange(BufferedImage img, int dx, int dy) {
		int x = 0;
		int y = 0;
		int start = 0;
		
		while (withinBounds(img, x, y) && isTransparent(img.getRGB(x, y))) {
			x += dx;
			y += dy;
			start++;
		}
		assert withinBounds(img, x, y);
		assert x != 0 || y != 0;
		
		int end = start;
		while (withinBounds(img, x, y) && !isTransparent(img.getRGB(x, y))) {
			x += dx;
			y += dy;
			end++;
		}
		assert withinBounds(img, x, y);
		assert end != start;
		
		return new Vec2I(start, end);
	}
	
	private static Picture[] split(BufferedImage img, Picture orig) {
		Picture[] parts = new Picture[9];
		Vec2I hRange = readRange(img, 1, 0);
		Vec2I vRange = readRange(img, 0, 1);
		// Boundaries for the three columns; with a 10-pixel-wide image and opaque markers at
		// columns 4 and 5, x is {1, 4, 6, 9}, giving parts over columns 1-3, 4-5 and 6-8.
		int[] x = new int[] { 1, hRange.x, hRange.y, img.getWidth()-1 };
		int[] y = new int[] { 1, vRange.x, vRange.y, img.getHeight()-1 };
		for (int j=0; j<3; j++) {
			for (int i=0; i<3; i++) {
				Rect2I rect = new Rect2I(x[i], y[j], x[i+1]-x[i], y[j+1]-y[j]);
				parts[i+3*j] = new Pictures.Crop(orig, rect);
			}
		}
		return parts;
	}
}
