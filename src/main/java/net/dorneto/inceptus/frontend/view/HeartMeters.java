/*
 * Draws a health bar as a grid of heart sprites, one per unit of maximum health, each filled in
 * quarter steps from the remaining fractional health. Hearts wrap into rows of a given width at an
 * 8-pixel pitch and are tinted with an indexed palette color. The first hearts up to a low-health
 * threshold come from a separate sheet, so a warning region can be shown in front of the normal
 * hearts.
 */
package net.dorneto.inceptus.frontend.view;

import assets.Assets;

import java.awt.Graphics2D;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.frontend.sprites.Spritesheet;
import net.dorneto.inceptus.frontend.sprites.SpritesheetRegistry;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class HeartMeters {

	/**
	 * Frame indices into the heart spritesheets, from empty through full in quarter steps.
	 */
	public static final int HEART_EMPTY = 0;
	public static final int HEART_QUARTER = 1;
	public static final int HEART_HALF = 2;
	public static final int HEART_THREE_QUARTER = 3;
	private static final int HEART_FULL = 4;
	
	public static final IPindxed HEART_COLOR = new Pindxed(0, 512, 1024, 1314);
	public static final IPindxed PET_HEART_COLOR = new Pindxed(0, 48, 48, 833);
	public static final IPindxed P2_HEART_COLOR = new Pindxed(1365, 273, 546, 819);
	
	public static void drawHearts(Palette p, Graphics2D g,
			Vec2I origin, double health, int maxHealth, IPindxed color,
			int heartWidth)
	{
		drawHearts(p, g, origin, health, maxHealth, color, heartWidth, 0);
	}
	
	/**
	 * Health is decremented by one per heart, so each heart shows what is left. For health 2.6 and
	 * maxHealth 4: full, full, half (0.6), then empty (-0.4).
	 */
	public static void drawHearts(Palette p, Graphics2D g,
			Vec2I origin, double health, int maxHealth, IPindxed color,
			int heartWidth, double maxLowHealth)
	{
		if (color == null) {
			color = HEART_COLOR;
		}
		
		SpritesheetRegistry sheetReg =
				Assets.getInstance().getRegistry(SpritesheetRegistry.class);
		Spritesheet heartSheet = sheetReg.get("health");
		Spritesheet badHeartSheet = sheetReg.get("lowhealth");
		
		// A width of zero or less is treated as one heart per row, and maxHealth of zero or less
		// still draws one heart.
		int w = Math.max(1, heartWidth);
		for (int i = 0; i < Math.max(1, maxHealth); i++) {
			int x = i%w;
			int y = i/w;
			
			int frame;
			if      (health >= 1)    frame = HEART_FULL;
			else if (health >= 0.75) frame = HEART_THREE_QUARTER;
			else if (health >= 0.5)  frame = HEART_HALF;
			else if (health >= 0.25) frame = HEART_QUARTER;
			else                     frame = HEART_EMPTY;
			
			Spritesheet sheet;
			// The first ceil(maxLowHealth) hearts use the low-health sheet; for 1.5 that is hearts
			// 0 and 1, and for the default 0 none.
			if (i < (int)Math.ceil(maxLowHealth)) {
				sheet = badHeartSheet;
			} else {
				sheet = heartSheet;
			}
			
			// x*16/2 evaluates as (x*16)/2, giving 8 pixels per column and per row.
			p.drawPicture(g, sheet.getSprite(frame, 0, Direction.O),
					origin.x+x*16/2, origin.y+y*16/2, color);
			
			health--;
		}
	}
}
