/*
 * Makes sprites from an asset key and size, optionally with a tweak and a facing, plus lightning,
 * line, meter and tile sprites built from lengths, positions or a BlockAppearance. exists tests a
 * key, and makeSpriteList starts a builder for grouped sprites.
 */
package net.dorneto.inceptus.view;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.model.BlockAppearance;

public interface ISpriteFactory {

	public ISpriteListMaker makeSpriteList();
	
	public boolean exists(String key);
	
	public ISprite makeSprite(String key, int size);
	public ISprite makeSprite(String key, int size, ISpriteTweak tweak);
	public ISprite makeSprite(String bgKey, int bgSize, ISpriteTweak tweak, Direction faceDirection);

	public ISprite makeLightning(double len, double width, Vec2D p0);

	ISprite makeLine(double d, double width, Vec2D vec2i);

	ISprite makeMeter(double len, double height, Vec2D vec,
			UnaryFunction<Double,Void> valueFn);

	ISprite makeTileSprite(int size, BlockAppearance appearance,
			double x, double y);

	String alt(String key, String altTypeKey);

}
