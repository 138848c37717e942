/*
 * Debug layer for trying out text boxes and menus: the debug key queues a chain of text boxes, and
 * any confirm key opens a three-item menu whose choices each push a text box. The escapable base
 * layer gets each key first, and the view comes from the factory's test-layer view.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.menu.Menu;
import net.dorneto.inceptus.logic.layer.menu.MenuItem;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

public class TestLayer extends EscapableGameLayer {

    public TestLayer(GameEngine engine_) {
        super(engine_);
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory vf, ILayerView<?> freeView) {
        return vf.makeTestLayerView(freeView, this);
    }
    
    @Override
    public boolean onKeyDown(Key k) {
        if (super.onKeyDown(k))
            return true;
        // The three boxes are linked with followedBy and pushed as one layer. The second is an
        // 80-digit run plus symbols with no spaces, and the third is ordinary prose that has to be
        // broken between words.
        if (k == Key.DEBUG) {
            engine.pushLayer(
                    new TextBoxLayer(engine, 
                    "This is a test. It's pretty awesome, TBH.").followedBy(
                new TextBoxLayer(engine,
                    "01234567890123456789012345678901234567890123456789" +
                    "012345678901234567890123456789!\"*&\u00a3$"))
                .followedBy(
                new TextBoxLayer(engine,
                    "Maybe this one will cut a word in half. I really hope" +
                    " not."))
                    );
            return true;
        }
        if (k.isConfirm()) {            
            // Each item's listener pushes a text box that names the choice, and the menu layer is
            // pushed above this one.
            Menu menu = new Menu("What do?");
            menu.add(new MenuItem("New Game", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    engine.pushLayer(new TextBoxLayer(engine, 
                        "New game chosen."));
                }
            }));
            menu.add(new MenuItem("Continue", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    engine.pushLayer(new TextBoxLayer(engine, 
                        "You want to continue."));
                }
            }));
            menu.add(new MenuItem("Quit", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    engine.pushLayer(new TextBoxLayer(engine, 
                        "Why would you want to do that?"));
                }
            }));

            engine.pushLayer(new MenuLayer(engine, menu));    
        }
        return false;
    }
    
}
