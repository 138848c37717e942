/*
 * Gates drops of story collectibles. canDrop reads the collectible kind from the definition's
 * config, requires story mode and, for quest-bound kinds, a quest in the right state, then checks
 * how many of that kind remain undropped. modify records the drop in the player's collectibles,
 * which updates the counts that canDrop checks on later rolls. Collectibles are never prioritized.
 */
package net.dorneto.inceptus.logic.item;

import static net.dorneto.json.JSONUtil.cEnum;

import java.util.Random;

import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.player.Collectibles.Kind;
import net.dorneto.inceptus.player.Journal.Quest;
import net.dorneto.inceptus.scripting.ScriptContext;

public class CollectibleDropScript implements IItemDropScript {

    @Override
    public boolean canDrop(ScriptContext c, ItemDefinition def) {
        // Outside story mode nothing drops, and the config is not read at all.
        if (!c.getGameConfig().isStoryMode())
            return false;

        Kind kind = def.getConfig().get(cEnum(Kind.class), "collectibleKind");
        if (kind.quest != null) {
            // Make sure the quest respective to this collectible is in progress.
            Quest quest = c.getPlayerData().getJournal().getQuest(kind.quest);
            // Kinds flagged stopAfterQuestCompletion drop only while their quest is in progress;
            // other quest-bound kinds only need the quest to have been started.
            if (kind.stopAfterQuestCompletion) {
                if (!quest.isInProgress())
                    return false;
            }
            else {
                if (!quest.isStarted())
                    return false;
            }
        }

        // Only drop collectibles that still need to be dropped.
        Collectibles collectibles = c.getPlayerData().getCollectibles();
        // Ventricles get an extra cap from archangel murders: with 1 murder the cap is 2 + 1 * 4 =
        // 6 dropped, so a seventh is refused even if some remain undropped.
        if (collectibles.getUndropped(kind) <= 0)
            return false;
        else if (kind == Kind.VENTRICLE
                && collectibles.getDropped(kind) >= 2 + c.getPlayerData().getArchangelMurders() * 4)
            return false;
        return true;
    }

    @Override
    public boolean prioritize(ScriptContext c, ItemDefinition def) {
        return false;
    }

    @Override
    public GameItem modify(ScriptContext c, Random rand, GameItem instance) {
        // Mark collectible as having been dropped.
        Kind kind = instance.getConfig().get(cEnum(Kind.class), "collectibleKind");
        // The kind is read again from the instance's own config, so it is the generated item that
        // gets counted.
        c.getPlayerData().getCollectibles().drop(kind);
        return instance;
    }

}
