/*
 * Lets the player pick a tile index for an equipment item on a grid of menuWidth columns (16)
 * covering maxTiles cells (288). The selection is read from and written to the item's argument.
 * Indices run row by row, and each arrow key wraps around its own axis. Any confirm or cancel key
 * simply pops the layer, because every move has already been stored on the item.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class TileSelectMenuLayer extends GameLayer {

    protected GameItem equipment;

    protected int selIndex;
    protected int menuWidth;
    protected int maxTiles;

    public TileSelectMenuLayer(GameEngine engine, GameItem equipment) {
        super(engine);
        this.equipment = equipment;
        // The starting cursor is the item's current argument.
        selIndex = equipment.getArgument();
        menuWidth = 16;
        maxTiles = 288;
    }

    public int getSelection() {
        return selIndex;
    }

    /**
     * Each change is written straight to the item, so closing needs no separate commit.
     */
    public void setSelection(int selIndex) {
        this.selIndex = selIndex;
        equipment.setArgument(selIndex);
    }

    /**
     * Row-major layout: with a width of 16, index 37 sits at x 5, y 2.
     */
    public int getSelectionX() {
        return getSelection() % menuWidth;
    }

    public int getSelectionY() {
        return getSelection() / menuWidth;
    }

    public void setSelectionX(int i) {
        // Wraps horizontally within the current row. Moving left from x 0 gives -1 % 16 = -1, and
        // adding 16 gives 15.
        i = i % menuWidth;
        if (i < 0) i += menuWidth;
        setSelection(i + getSelectionY() * menuWidth);
    }

    public void setSelectionY(int i) {
        // Wraps vertically over the menu height. With 18 rows, moving up from row 0 gives -1,
        // which becomes 17.
        i = i % getMenuHeight();
        if (i < 0) i += getMenuHeight();
        setSelection(getSelectionX() + i * menuWidth);
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public void setMenuWidth(int width) {
        menuWidth = width;
    }

    public int getMaxTiles() {
        return maxTiles;
    }

    public void setMaxTiles(int tiles) {
        maxTiles = tiles;
    }

    /**
     * Rounds up for a partial last row: 288 / 16 gives exactly 18, while 290 gives 18 plus 1, so
     * 19.
     */
    public int getMenuHeight() {
        int y = maxTiles / menuWidth;
        if (maxTiles % menuWidth != 0) ++y;
        return y;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
            ILayerView<?> current) {
        return factory.makeTileSelectMenuLayerView(current,this);
    }

    @Override
    public boolean onKeyDown(Key key) {
        // The superclass gets the key first, and a key it consumes never moves the cursor.
        if (super.onKeyDown(key))
            return true;

        switch (key) {
        case UP:
        case MENU_UP:
            setSelectionY(getSelectionY()-1);
            sfxChange();
            return true;
        case DOWN:
        case MENU_DOWN:
            setSelectionY(getSelectionY()+1);
            sfxChange();
            return true;
        case LEFT:
        case MENU_LEFT:
            setSelectionX(getSelectionX()-1);
            sfxChange();
            return true;
        case RIGHT:
        case MENU_RIGHT:
            setSelectionX(getSelectionX()+1);
            sfxChange();
            return true;
        default:
            // Confirm and cancel both close the picker after the confirm sound, because the choice
            // is already saved on the item.
            if (key.isConfirm() || key.isCancel()) {
                sfxConfirm();
                engine.popLayer();
                return true;
            }
            return false;
        }
    }

}
