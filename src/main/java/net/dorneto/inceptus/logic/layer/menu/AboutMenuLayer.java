/*
 * Shows the about menu defined in a JSON file, feeding it the version number and the loaded mod
 * count. Its actions open external web pages or close the menu, and the CHEAT key opens the
 * credits.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.CreditsLayer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.Version;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class AboutMenuLayer extends FancyTitleMenuLayer {

    public AboutMenuLayer(GameEngine engine) {
        super(engine, "/menus/about.json");
    }

    @Override
    protected JSON rootParameters() {
        return JSON.object("version", Version.getVersionNumber(),
                           "mods", Integer.toString(Assets.getInstance().getModIds().size()),
                           "hasMods", Assets.getInstance().getModIds().size() != 0 ? JSON.array(1) : JSON.array());
    }

    @Override
    protected void handleAction(String id, JSON params) {
        // Actions are matched on the parameter string, not on id; unmatched values go to the
        // superclass with both unchanged.
        String a = params.asString();
        if ("twitter".equals(a)) {
            actionTwitter();
        } else if ("website".equals(a)) {
            actionWebsite();
        } else if ("dorneto-website".equals(a)) {
            actionDornetoWebsite();
        } else if ("back".equals(a)) {
            close();
        } else {
            super.handleAction(id, params);
        }
    }

    public void actionTwitter() {
        PlatformAPI.openWebPage("https://twitter.com/ExampleStudio");
    }

    public void actionWebsite() {
        PlatformAPI.openWebPage("https://game.example");
    }

    public void actionDornetoWebsite() {
        PlatformAPI.openWebPage("https://studio.example");
    }

    @Override
    public boolean onKeyDown(Key key) {
        // CHEAT is checked before the superclass sees the key, so menu handling never receives it.
        if (key == Key.CHEAT) {
            engine.pushLayer(new CreditsLayer(engine));
            return true;
        }
        return super.onKeyDown(key);
    }

}
