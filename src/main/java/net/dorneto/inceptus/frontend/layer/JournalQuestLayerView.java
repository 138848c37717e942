/*
 * Shows a quest journal page: a full-screen background, a title bar, a map with the quest's scene
 * highlighted, and the word-wrapped description beneath it. The map drawer is built once, in the
 * constructor, and kept across frames, so its settings carry over from one draw to the next.
 */
package net.dorneto.inceptus.frontend.layer;

import java.awt.Graphics2D;
import java.util.List;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.view.MapDrawer;
import net.dorneto.inceptus.frontend.view.ViewDrawer;
import net.dorneto.inceptus.logic.layer.JournalQuestLayer;
import net.dorneto.inceptus.util.GameDialog;

public class JournalQuestLayerView extends LayerView<JournalQuestLayer> {

    private MapDrawer mapDrawer;

    public JournalQuestLayerView(ViewDrawer vd, Graphics2D g,
            JournalQuestLayer layer) {
        super(vd, g, layer);

        // The map fills the 224x96 rectangle at (48, 24), leaving room for the title bar above it
        // and the description at y = 128.
        this.mapDrawer = new MapDrawer(vd, g, getPalette(), new Rect2I(48, 24, 224, 96), getPlayerPindx());
    }

    @Override
    public void drawImpl() {
        drawBackground();
        drawTitle();
        // When the scene id is null, the drawer keeps whatever highlight it was last given.
        if (layer.getSceneId() != null) {
            mapDrawer.setHighlightId(layer.getSceneId());
        }
        mapDrawer.draw();
        drawDescription();
    }

    protected void drawDescription() {
        // Text directives are substituted through the engine first; the text is then wrapped at 38
        // characters and joined with newlines, so one drawString call draws every line.
        String txt = GameDialog.substituteText(vd.getEngine(), layer.getDescription());
        int measure = 38;
        List<String> lines = GameDialog.wrapWords(txt, measure);
        String joined = StringUtil.join("\n", lines);
        BitmapFont font = getFont();
        getPalette().drawString(g, font, joined, 8, 128);
    }

    protected void drawBackground() {
        g.setColor(getPalette().getColor(1365));
        Rect2I r = vd.getScreenRect();
        g.fillRect(r.x, r.y, r.w, r.h);
    }

    public void drawTitle() {
        drawTitle(layer.getTitle());
    }

}
