/*
 * addSprite returns the maker so calls can chain; make returns the ISpriteList.
 */
package net.dorneto.inceptus.view;

public interface ISpriteListMaker {
	
	public ISpriteListMaker addSprite(ISprite s);
	
	public ISpriteList make();

}
