/*
 * A font whose glyphs are equal cells laid out by character code, row by row, wrapping at the
 * sheet's width. getChar computes a character's cell from its code and crops it, falling back to
 * '?' when the cell lies off the sheet. The sheet size is read once, at construction, through the
 * ImageLoader.
 */
package net.dorneto.inceptus.frontend.text;

import assets.Assets;

import java.util.Random;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.view.Picture;
import net.dorneto.inceptus.view.Pictures;

public class BitmapFont
{
	protected int charW, charH;
	protected Vec2I size;
	protected Picture fontAsset;
	
	public BitmapFont(Picture image, int charW, int charH) {
		fontAsset = image;
		this.charW = charW;
		this.charH = charH;

		ImageLoader L = Assets.getInstance().getLoader(ImageLoader.class);
		size = L.getSize(image);
	}
	
	public BitmapFont(String sheetFile, int charW, int charH) {
		this(new Pictures.Image(sheetFile), charW, charH);
	}
	
	/**
	 * With charW 8, charH 8 and a sheet 128 wide, 'A' (65) gives 520, so x = 520 % 128 = 8 and y =
	 * 520 / 128 * 8 = 32.
	 */
	protected int getCharX(char c) { return c*charW%size.x; }
	protected int getCharY(char c) { return c*charW/size.x*charH; }
	
	protected Picture getSubimage(int x, int y) {
		Rect2I r = new Rect2I(x,y,charW,charH);
		return new Pictures.Crop(fontAsset, r);
	}
	
	public Picture getChar(char c) {
		int x = getCharX(c), y = getCharY(c);
		// Because x is taken modulo the width, only y can fall off the sheet, and that happens for
		// codes past the last row.
		if (x < 0 || x >= size.x || y < 0 || y >= size.y) {
			x = getCharX('?'); y = getCharY('?');
		}
		return getSubimage(x,y);
	}
	
	/**
	 * nextInt needs a positive bound, so the sheet must be larger than one cell in both
	 * directions.
	 */
	public Picture randomSubimage(Random r) {
		return getSubimage(
			r.nextInt(size.x-charW),
			r.nextInt(size.y-charH)
		);
	}
	
	public int getCharW() { return charW; }
	public int getCharH() { return charH; }
}
