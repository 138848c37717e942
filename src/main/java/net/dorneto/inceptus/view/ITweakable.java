/*
 * Settings a sprite exposes to tweaks and callers: position and offset, clip rectangle, scale,
 * colorize palette indices, animation slowness and kind, blend mode, and transparent, blink and
 * flash flags. ISpriteTweak.apply receives this type and addTweak attaches further tweaks, so a
 * tweak can change any of these settings.
 */
package net.dorneto.inceptus.view;

import net.dorneto.gameutil.Rect2D;

public interface ITweakable {
	public static enum BlendMode { NORMAL, TRANSPARENT, MULTIPLY, INVERT }
	public static enum AnimKind { LOOP, NONE, FORWARDS, REVERSE, END, RANDOM }

	public void translate(double dx, double dy);
	public void clip(Rect2D r);
	public void setColorize(IPindxed colorize);
	public IPindxed getColorize();
	public void setRecolorize(boolean recolorize);
	public void setAnimationSlowness(int slowness);
	public int getAnimationSlowness();
	public void setAnimationKind(AnimKind animKind);
	public AnimKind getAnimationKind();
	public void setTransparent(boolean transparent);
	public boolean isTransparent();
	public void setBlink(boolean blink);
	public boolean isBlink();
	public void setFlashInvert(boolean flashInvert);
	public void setFlashDamage(boolean flashDamage);
	public boolean isFlashInvert();
	public boolean isFlashDamage();
	public void setFlashRed(boolean flashRed);
	public boolean isFlashRed();
	public void setBlendMode(BlendMode blendMode);
	public void addTweak(ISpriteTweak t);
	public void setScale(double scale);
	
	public double getX();
	public double getY();
	public void setX(double x);
	public void setY(double y);
}
