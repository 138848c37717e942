/*
 * Sets the drop rule for lost library books. canDrop allows a drop only in story mode, once the
 * library-book quest has started and while at least one lost book is still undropped. modify then
 * picks one of those books at random, marks it dropped and lets it modify the item. Drops never
 * claim priority.
 */
package net.dorneto.inceptus.logic.item;

import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemDefinition;
import net.dorneto.inceptus.item.LibraryBook;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.player.Journal;
import net.dorneto.inceptus.player.LibraryBookPlayerData;
import net.dorneto.inceptus.scripting.ScriptContext;

public class LibraryBookDropScript implements IItemDropScript {

    @Override
    public boolean canDrop(ScriptContext context,
            ItemDefinition definition) {
        if (!context.getGameConfig().isStoryMode()) {
            return false;
        }
        if (!questConditionsSatisfied(context)) {
            return false;
        }
        return context.getPlayerData().getLibraryBooks()
                .getUndroppedLostBooks().size() > 0;
    }

    protected Journal.Quest quest(ScriptContext context) {
        Collectibles.Kind kind = Collectibles.Kind.LIBRARY_BOOK;
        // The quest id comes from the quest field of the LIBRARY_BOOK kind.
        return context.getPlayerData().getJournal().getQuest(kind.quest);
    }

    protected boolean questConditionsSatisfied(ScriptContext context) {
        return quest(context).isStarted();
    }

    @Override
    public boolean prioritize(ScriptContext context,
            ItemDefinition definition) {
        return false;
    }

    @Override
    public GameItem modify(ScriptContext context, Random rng,
            GameItem item) {
        LibraryBookPlayerData libraryBooks = context.getPlayerData()
                .getLibraryBooks();
        // The list is non-empty whenever canDrop has just passed. Each undropped book has equal
        // odds, for example one in three when three remain.
        LibraryBook book = RandUtil.uniformChoice(rng,
                libraryBooks.getUndroppedLostBooks());
        libraryBooks.setDropped(book, true);
        book.modifyItem(item);
        // Returns the same item instance it was given, now changed by the book.
        return item;
    }
}
