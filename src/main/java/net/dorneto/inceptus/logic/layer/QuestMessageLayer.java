package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;

/**
 * Announces a new or completed quest with a portrait, a headline and the quest title. The quest is
 * looked up in the current world's journal by id, so a world with player data must exist.
 */
public class QuestMessageLayer extends NewThingLayer {

    private String quest;

    public QuestMessageLayer(GameEngine engine, String quest) {
        // Static helpers are used because the superclass arguments must be computed before fields
        // can be set; the journal is queried up to three times.
        super(engine,
            portraitConfig(engine, quest),
            getQuest(engine, quest).isComplete() ?
                "Quest Complete" : "New Quest",
            "",
            getQuest(engine, quest).getTitle());
        this.quest = quest;
    }

    public Journal.Quest getQuest() {
        return getQuest(engine, quest);
    }
    protected static Journal.Quest getQuest(GameEngine engine, String quest) {
        PlayerData pd = engine.getWorld().getPlayerData();
        Journal journal = pd.getJournal();
        return journal.getQuest(quest);
    }

    protected static JSON portraitConfig(GameEngine engine, String quest) {
        // The portrait follows completion the same way the headline does: one image for a
        // completed quest, another for a new one.
        Journal.Quest q = getQuest(engine, quest);
        JSONLoader loader = Assets.getInstance().getLoader(JSONLoader.class);
        return loader.get(q.isComplete() ?
                "/dialogue/lenna.json:/smiling" :
                    "/dialogue/lenna.json:/idea");
    }
}
