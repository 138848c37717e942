/*
 * Builder that wraps one SpriteList: addSprite appends children and returns the maker so calls can
 * be chained. make() returns that same list object every time, not a copy.
 */
package net.dorneto.inceptus.frontend.sprites;

import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteList;
import net.dorneto.inceptus.view.ISpriteListMaker;

public class SpriteListMaker implements ISpriteListMaker {

    protected SpriteList list;

    public SpriteListMaker(SpriteList list) {
        this.list = list;
    }

    @Override
    public ISpriteList make() {
        return list;
    }

    @Override
    public ISpriteListMaker addSprite(ISprite s) {
        // Null sprites are skipped, so callers can pass an optional sprite without checking it
        // first.
        if (s != null) list.list.add(s);
        return this;
    }

}
