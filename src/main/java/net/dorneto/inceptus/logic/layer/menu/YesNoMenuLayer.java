/*
 * Shows a prompt with two entries: Yes reports true to the listener and No reports false. The menu
 * is built by a static method because it is passed to the superclass constructor before the
 * instance exists.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;

public class YesNoMenuLayer extends MenuLayer {

    public static interface IResultListener {
        public void setResult(boolean result);
    }

    public YesNoMenuLayer(GameEngine engine, String prompt,
            final IResultListener listener) {
        super(engine,makeYesNoMenu(prompt,listener));
    }

    protected static Menu makeYesNoMenu(String prompt,
            final IResultListener listener) {
        Menu menu = new Menu(prompt);

        menu.add(new MenuItem("Yes",new MenuItem.IListener() {
            @Override public void onChoose(MenuItem mi) {
                listener.setResult(true);
            } }));

        menu.add(new MenuItem("No",new MenuItem.IListener() {
            @Override public void onChoose(MenuItem mi) {
                listener.setResult(false);
            } }));

        return menu;
    }

}
