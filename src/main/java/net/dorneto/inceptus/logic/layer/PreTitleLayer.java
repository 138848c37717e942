/*
 * Shows the intro title sequence before the title screen, using the "intro" list from the titles
 * config, with "theme" as the default music. Confirm or pause skips the sequence by popping the
 * layer. When cheats are enabled, the debug key opens a test layer on top.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import java.util.List;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.json.JSON;

public class PreTitleLayer extends GameLayer {

    private JSON config;
    private List<JSON> titles;
    private String music;
    /**
     * Only stored and returned here.
     */
    private boolean reset;

    public PreTitleLayer(GameEngine engine) {
        super(engine);

        music = "theme";

        JSONLoader loader = Assets.getInstance().getLoader(JSONLoader.class);
        // Loaded once at construction, so changes to the asset after that are not seen by this
        // layer.
        config = loader.get("/images/titles.json");
        titles = config.getList("intro");
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    protected void showTest() {
        engine.pushLayer(new TestLayer(engine));
    }

    public void skipToEnd() {
        engine.popLayer(this);
    }

    public List<JSON> getTitles() {
        return titles;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory viewFactory,
            ILayerView<?> back) {
        return viewFactory.makePreTitleLayerView(back, this);
    }

    @Override
    public boolean onKeyDown(Key key) {
        if (super.onKeyDown(key))
            return true;

        if (key.isConfirm() || key.isPause()) {
            skipToEnd();
            return true;
        } else if (key == Key.DEBUG && engine.isCheatsEnabled()) {
            showTest();
            return true;
        }
        return false;
    }

    @Override
    public String getMusic() {
        return music;
    }
    public void setMusic(String music) {
        this.music = music;
    }
}
