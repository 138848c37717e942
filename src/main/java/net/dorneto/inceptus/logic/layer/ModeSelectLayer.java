/*
 * Shows a two-choice screen between the 8-bit and 32-bit graphics modes. Each choice is a panel
 * that reveals part of a full-screen picture, and a moving divider splits the two panels. tick
 * eases the divider and the highlight growth toward the current selection, onKeyDown toggles or
 * confirms, and drawImpl paints the background, both panels, the highlight and the title in that
 * order. Confirming starts a fade; when the fade layer is removed, a changed choice is saved to
 * the config and the "advance" asset flag, assets are reloaded, and this layer pops itself.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;
import assets.Strings;

import java.awt.Shape;
import java.awt.image.BufferedImage;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.FrontendConfig.BoolOption;
import net.dorneto.inceptus.frontend.view.ImageLoader;
import net.dorneto.inceptus.frontend.view.NinePatch;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.Pindxed;

public class ModeSelectLayer extends SelfDrawnLayer {
	private static final boolean[] modes = { false, true };
	/**
	 * Divider x position each selection eases toward: far right widens panel 0, far left widens
	 * panel 1.
	 */
	private static final int[] dividerTargets = { 280, 40 };

	private String[] modeLabels;
	private BufferedImage[] images = new BufferedImage[2];

	private int selection;
	private int divider = 160;
	private double rectGrowth = 0;
	private boolean closing = false;
	
	public ModeSelectLayer(GameEngine engine) {
		super(engine);
		modeLabels = new String[] { Strings.get("ui/mode:8bit"),
				Strings.get("ui/mode:32bit") };
		images[0] = Assets.getInstance().getLoader(ImageLoader.class).get("/menus/mode8.png");
		images[1] = Assets.getInstance().getLoader(ImageLoader.class).get("/menus/mode32.png");
		// Starts on the mode already stored in the config: 1 when advance graphics is on.
		selection = FrontendConfig.getConfig().get(BoolOption.ADVANCE_GRAPHICS) ?
				1 : 0;
	}

	@Override
	public String getMusic() {
		return "silence";
	}
	
	@Override
	public void tick() {
		super.tick();
		
		// Moves a quarter of the remaining gap per tick, in integer steps: from 160 toward 280 it
		// goes 190, then 212; the step drops to zero once the gap is under 4.
		divider += (dividerTargets[selection] - divider)/4;
		rectGrowth = Math.min(1, rectGrowth+0.2);
	}

	@Override
	public boolean onKeyDown(Key key) {
		// Input is ignored once the fade-out has started.
		if (closing) return false;
		
		if (key.isLeft() || key.isUp()) {
			selection = (selection+1) % 2;
			// Negating restarts the highlight below zero, so it shrinks back before climbing to 1
			// over the next ticks.
			rectGrowth *= -1;
		} else if (key.isRight() || key.isDown()) {
			selection = (selection+1) % 2;
			rectGrowth *= -1;
		} else {
			closing = true;
			sfxConfirm();
			getEngine().pushLayer(new FadeLayer(getEngine(), -1, 0, 0.5) {
				@Override
				public void onRemoved() {
					// Assets are reloaded only when the choice differs from the set already
					// loaded.
					if ((selection == 1) != Assets.getInstance().hasFlag("advance")) {
						FrontendConfig.getConfig().set(BoolOption.ADVANCE_GRAPHICS,
								selection==1);
						Assets.getInstance().setFlag("advance", selection==1);
						Assets.getInstance().reload();
					}
					getEngine().popLayer(ModeSelectLayer.this);
				}
			});
		}
		
		return true;
	}

	private Rect2I getButtonRect(int igs) {
		Rect2I rect = new Rect2I(0,0,32,32);
		if (igs == 0) {
			rect = new Rect2I(8,8,divider-8,176);
		} else if (igs == 1) {
			rect = new Rect2I(divider,8,312-divider,176);
		}
		// The selected panel takes rectGrowth*4 and the other rectGrowth*-8, e.g. 4 and -8 at full
		// growth.
		if (selection == igs)
			rect = rect.grow((int) (rectGrowth*4), (int) (rectGrowth*4));
		else
			rect = rect.grow((int) (rectGrowth*-8), (int) (rectGrowth*-8));
		return rect;
	}

	@Override
	protected void drawImpl() {
		drawBackground();
		
		drawButton(0);
		drawButton(1);
		highlightSelection();
		
		drawForeground();
	}

	private void drawBackground() {
		graphics.setColor(palette.getColor(0));
		Rect2I screenRect = viewDrawer.getScreenRect();
		graphics.fillRect(screenRect.x, screenRect.y, screenRect.w, screenRect.h);
	}
	
	private void drawButton(int igs) {
		Rect2I rect = getButtonRect(igs);
		
		// The clip lets only the panel's area of the image drawn at 0,0 show; the finally block
		// restores the caller's clip.
		Shape clip = graphics.getClip();
		try {
			graphics.setClip(rect.x, rect.y, rect.w, rect.h);
			graphics.drawImage(images[igs], 0, 0, null);
		} finally {
			graphics.setClip(clip);
		}
	}

	private void highlightSelection() {
		Rect2I buttonRect = getButtonRect(selection);
		
		graphics.setColor(palette.getColor(0));
		graphics.fillRect(buttonRect.x, buttonRect.y+buttonRect.h*3/4, buttonRect.w, 16);
		palette.drawString(graphics, font, modeLabels[selection], (int)(buttonRect.x+buttonRect.w/2),
				buttonRect.y+buttonRect.h*3/4+3, Pindxed.WHITE_TEXT, true);
		
		NinePatch.get("border").renderer(palette, Pindxed.BLACK_TEXT)
			.draw(graphics, buttonRect.grow(6,6));
		
		// Bit 8 of the tick count flips every 8 ticks, so the arrow blinks; it points toward the
		// other panel.
		if ((viewDrawer.getTickNum() & 8) == 0) {
			if (selection == 0) {
				palette.drawString(graphics, font, ">",
						buttonRect.right()+8, (int)buttonRect.center().y-8);
			} else {
				palette.drawString(graphics, font, "<",
						buttonRect.x-16, (int)buttonRect.center().y-8);
			}
		}
	}
	
	private void drawForeground() {
		nine().draw(graphics, new Rect2I(80, -16, 160, 60));
		palette.drawString(graphics, font, Strings.get("ui/mode:title"), 160, 8, Pindxed.WHITE_TEXT, true);
	}
}
