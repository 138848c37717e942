/*
 * Shows one journal quest, identified by its id string. Each getter looks the quest up in the
 * journal again, so the title, description and scene id always come from the journal's current
 * entry. Pause, confirm and cancel close the layer; any other key is passed to the escapable base
 * layer.
 */
package net.dorneto.inceptus.logic.layer;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;

@SuppressWarnings("serial")
public class JournalQuestLayer extends EscapableGameLayer {

    private Journal journal;
    private String quest;

    public JournalQuestLayer(GameEngine engine, Journal journal, String quest) {
        super(engine);
        this.journal = journal;
        this.quest = quest;
    }
    
    protected Journal.Quest getQuest() {
        // The quest is not cached: a quest the journal cannot find fails here on every getter.
        return journal.getQuest(quest);
    }
    
    public String getTitle() {
        return getQuest().getTitle();
    }
    
    public String getDescription() {
        return getQuest().getDescription();
    }
    
    public String getSceneId() {
        return getQuest().getSceneId();
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
        ILayerView<?> after)
    {
        return factory.makeJournalQuestLayerView(after, this);
    }

    @Override
    public boolean onKeyDown(Key key) {
        // These keys are consumed before the base layer sees them.
        if(key.isPause() || key.isConfirm() || key.isCancel()) {
            engine.popLayer(this);
            return true;
        }
        return super.onKeyDown(key);
    }
    
}
