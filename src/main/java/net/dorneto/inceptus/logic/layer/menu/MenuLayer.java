/*
 * A game layer that shows a Menu, tracks which item is selected, and turns key presses into
 * moving, choosing and closing. The static ask and confirm helpers build a menu from option
 * strings and push a layer on the engine; each item's listener reports its index back through a
 * callback. Every change of selection goes through setSelection, which also caches the selected
 * item's description. Drawing is delegated to whatever view the factory makes for this layer.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Strings;

import java.util.Arrays;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.sound.SoundConfigRegistry;
import net.dorneto.inceptus.logic.layer.GameLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;

public class MenuLayer
extends GameLayer
{
    public static interface ConfirmCallback {
        void run(boolean result);
    }
    public static interface AskCallback {
        void run(int option);
    }

    public enum Position {
        RIGHT,
        BOTTOM,
        CENTER,
        FULLSCREEN
    }

    public static final IPindxed BLACK_ON_WHITE = new Pindxed(0x555, 0, 0, 0);
    public static final IPindxed WHITE_ON_BLACK = new Pindxed();


    /**
     * A null colors argument falls back to a default Pindxed. setSelection(0) runs after menu is
     * assigned, so the first item's description is cached at once.
     */
    public MenuLayer(GameEngine eng, Menu menu, IPindxed colors) {
        super(eng);
        this.menu = menu;
        setSelection(0);
        this.colors = colors != null ? colors : new Pindxed();
        position = Position.RIGHT;
        autoclose = true;
        maxMenuWidth = 10;
        spacing = 1.0;
    }

    public MenuLayer(GameEngine eng, Menu menu) {
        this(eng, menu, null);
    }

    protected Menu menu;

    protected int selection;
    protected int maxMenuWidth;
    protected IPindxed colors;
    protected Position position;
    protected boolean autoclose;
    protected boolean transparent;
    protected String ninePatch = "dialogue";
    protected String music;
    protected double spacing;
    protected String itemDescription;
    protected boolean showMoney;


    public String getNinePatch() {
        return ninePatch;
    }

    public void setNinePatch(String ninePatch) {
        this.ninePatch = ninePatch;
    }

    public boolean isShowMoney() {
        return showMoney;
    }

    public void setShowMoney(boolean showMoney) {
        this.showMoney = showMoney;
    }

    /**
     * Builds a two-item yes/no menu through ask; index 0 (yes) maps to true and any other index
     * maps to false.
     */
    public static void confirm(GameEngine eng, String title,
        final ConfirmCallback callback)
    {
        ask(eng, title,
            Arrays.asList(Strings.get("ui/common:yes"), Strings.get("ui/common:no")),
            new AskCallback() {
                @Override
                public void run(int option) {
                    if (option == 0) {
                        callback.run(true);
                    } else {
                        callback.run(false);
                    }
                }
            }
        );
    }

    /**
     * Each item's listener captures its own copy of the loop index (i_), so choosing the third
     * option calls callback.run(2). Autoclose is set so that a successful choice pops the layer.
     */
    public static void ask(GameEngine eng, String title, List<String> options,
        final AskCallback callback)
    {
        Menu menu = new Menu(title);
        for (int i = 0; i < options.size(); ++i) {
            // The loop counter changes, so the anonymous listener needs a final copy of it.
            final int i_ = i;
            String option = options.get(i);
            menu.add(new MenuItem(option, new MenuItem.IListener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onChoose(MenuItem item) {
                    callback.run(i_);
                }
            }));
        }
        MenuLayer ml = new MenuLayer(eng, menu);
        ml.setAutoclose(true);
        eng.pushLayer(ml);
    }

    public String getBackgroundImage() {
        return null;
    }

    public int getMaxMenuWidth() {
        return maxMenuWidth;
    }

    public void setMaxMenuWidth(int maxMenuWidth) {
        this.maxMenuWidth = maxMenuWidth;
    }

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /**
     * The raw value is stored even when it is out of range, because move relies on this to wrap it
     * afterwards. The description is cleared first, so it stays null unless the index is valid and
     * that item has a description.
     */
    public void setSelection(int sel) {
        selection = sel;
        itemDescription = null;
        if (menu == null) return;

        if (sel < 0 || sel >= menu.size()) return;
        MenuItem item = menu.get(sel);
        if (item != null) {
            if (item.getDescription() != null)
                itemDescription = item.getDescription();
        }
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public boolean isAutoclose() {
        return autoclose;
    }

    public void setAutoclose(boolean autoclose) {
        this.autoclose = autoclose;
    }

    public void setPosition(Position pos) {
        position = pos;
    }

    public Position getPosition() {
        return position;
    }

    public Menu getMenu() {
        return menu;
    }

    public boolean hasText() {
        return menu.getText() != null;
    }

    public boolean showMenu() {
        return true;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
            ILayerView<?> precedingView) {
        return factory.makeMenuLayerView(precedingView, this);
    }

    /**
     * Steps one item up or down and wraps around; the menu must not be empty, since the wrap
     * divides by its size. Example with 4 items: from 0 with dir -1 we get -1, then -1+4=3, then
     * 3%4=3. From 3 with dir +1 we get 4, then 4%4=0.
     */
    public void move(int dir) {
        assert dir >= -1 && dir <= +1;
        setSelection(selection+dir);
        if (selection < 0) setSelection(selection+menu.size());
        setSelection(selection%menu.size());
        sfxChange();
    }

    public void close() {
        engine.popLayer(this);
    }

    /**
     * Plays the confirm sound after a successful choose (closing first if autoclose is set) and
     * the error sound when the item's choose returns false.
     */
    public void choose(int index) {
        if (menu.get(index).choose()) {
            if (isAutoclose()) {
                close();
            }
            sfxConfirm();
        } else {
            getEngine().getSoundService().playSound(SoundConfigRegistry.usageKey("/menus/error"));
        }
    }

    /**
     * Keys the base layer handles come first. Returning true marks the key as consumed.
     */
    @Override
    public boolean onKeyDown(Key key) {
        if (super.onKeyDown(key)) return true;
        if (showMenu()) {
            // The first cancel jumps to the menu's default item. A second cancel, pressed while
            // already on it, chooses that item.
            if (key.isCancel()) {
                if (selection != menu.getDefaultIndex()) {
                    setSelection(menu.getDefaultIndex());
                    sfxChange();
                } else {
                    choose(selection);
                }
                return true;
            }
            if (key.isConfirm()) {
                choose(selection);
                return true;
            }
            switch (key) {
                case MENU_UP: case UP:
                    move(-1);
                    return true;
                case MENU_DOWN: case DOWN:
                    move(+1);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public int getSelection() {
        return selection;
    }

    public IPindxed getColors() {
        return colors;
    }

    public void setColors(IPindxed colors) {
        this.colors = colors;
    }

    public void setTransparent(boolean t) {
        transparent = t;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    @Override
    public String getMusic() {
        return music;
    }
}
