/*
 * Tracks which library books the player owns and has dropped, plus the one book held by the
 * shopkeeper, storing each book by its integer id in sorted sets. The LibraryBookRegistry turns
 * ids back into LibraryBook objects. Every setter ends by calling changed(), which passes the
 * change on to the parent PlayerData.
 */
package net.dorneto.inceptus.player;

import assets.Assets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.dorneto.inceptus.item.LibraryBook;
import net.dorneto.inceptus.item.LibraryBookRegistry;

public class LibraryBookPlayerData implements Serializable {
    private static final long serialVersionUID = 1L;
    private PlayerData parent;

    private Set<Integer> droppedBooks;
    private Set<Integer> ownedBooks;

    /**
     * Holds only the book's id, and null means the shopkeeper holds no book.
     */
    private Integer bookWithShopKeeper;

    public LibraryBookPlayerData(PlayerData parent) {
        this.parent = parent;
        droppedBooks = new TreeSet<Integer>();
        ownedBooks = new TreeSet<Integer>();
    }

    public LibraryBook getBookWithShopKeeper() {
        // Resolves the stored id through the registry each time it is called.
        return bookWithShopKeeper == null ? null :
            Assets.getInstance().getRegistry(LibraryBookRegistry.class)
                .get(bookWithShopKeeper);
    }

    public void setBookWithShopKeeper(LibraryBook book) {
        // A null book clears the slot.
        bookWithShopKeeper = book == null ? null : Integer.valueOf(book.id());
        changed();
    }

    public void changed() {
        parent.changed();
    }

    public void setDropped(LibraryBook book, boolean dropped) {
        // Since it is a set, marking a book twice has no extra effect, and unmarking an absent
        // book does nothing.
        if (dropped) droppedBooks.add(book.id());
        else droppedBooks.remove(book.id());
        changed();
    }

    public void setOwned(LibraryBook book, boolean owned) {
        if (owned) ownedBooks.add(book.id());
        else ownedBooks.remove(book.id());
        changed();
    }

    public boolean isDropped(LibraryBook book) {
        return droppedBooks.contains(book.id());
    }

    public boolean isOwned(LibraryBook book) {
        return ownedBooks.contains(book.id());
    }

    public List<LibraryBook> getUndroppedLostBooks() {
        List<LibraryBook> books = new ArrayList<LibraryBook>();
        // Walks the whole registry in its own order and keeps every book that has not been marked
        // dropped.
        for (LibraryBook book :
            Assets.getInstance().getRegistry(LibraryBookRegistry.class)
                .assets()) {
            if (!isDropped(book)) books.add(book);
        }
        return books;
    }

    public List<LibraryBook> getOwnedLostBooks() {
        List<LibraryBook> books = new ArrayList<LibraryBook>();
        for (LibraryBook book :
            Assets.getInstance().getRegistry(LibraryBookRegistry.class)
                .assets()) {
            if (isOwned(book)) books.add(book);
        }
        return books;
    }
}
