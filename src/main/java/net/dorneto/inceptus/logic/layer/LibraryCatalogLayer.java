/*
 * A full-screen menu with one entry per library book in the registry, followed by a Close entry.
 * Owned books show their number and title and open the book when chosen. Unowned books show only
 * their number and dashes, and they have no listener. Ownership is read once from the world's
 * player data when the layer is built, so the list does not change while this layer is open. A
 * book with no content opens as two chained text boxes; any other book opens in a pager.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.LibraryBook;
import net.dorneto.inceptus.item.LibraryBookRegistry;
import net.dorneto.inceptus.logic.layer.menu.Menu;
import net.dorneto.inceptus.logic.layer.menu.MenuItem;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.player.LibraryBookPlayerData;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Key;

@SuppressWarnings("serial")
public class LibraryCatalogLayer extends MenuLayer {
    
    private IWorld world;
    private LocalPlayer player;
    private PlayerData playerData;
    private LibraryBookPlayerData booksOwned;
    
    public LibraryCatalogLayer(GameEngine engine) {
        super(engine, null, BLACK_ON_WHITE);
        
        this.world = engine.getWorld();
        this.player = engine.getPlayer();
        // Without a world, booksOwned stays null and every book is listed as unowned.
        if(world != null) {
            this.playerData = world.getPlayerData();
            this.booksOwned = playerData.getLibraryBooks();
        }
        
        this.setAutoclose(false);
        
        this.menu = new Menu("Found Library Books");
        
        Assets assets = Assets.getInstance();
        LibraryBookRegistry registry =
            assets.getRegistry(LibraryBookRegistry.class);
        for(final LibraryBook book : registry.assets()) {
            if(booksOwned != null && booksOwned.isOwned(book)) {
                // Ids are zero-based, so a book with id 4 is listed as "05 Title".
                this.menu.add(new MenuItem(
                    String.format("%02d %s", book.id()+1,
                        book.getTitle(this.getEngine())),
                    new MenuItem.IListener() {
                    @Override
                    public void onChoose(MenuItem item) {
                        // book is final so the anonymous listener can capture it, and each entry
                        // opens its own book.
                        readBook(book);
                    }
                }));
            }
            else {
                // Passing a null listener leaves an unowned entry with nothing to do when chosen.
                this.menu.add(new MenuItem(String.format("%02d --",
                    book.id()+1), null));
            }
        }
        this.menu.add(new MenuItem("Close", new MenuItem.IListener() {
            @Override
            public void onChoose(MenuItem item) {
                close();
            }
        }));
        
        this.setPosition(Position.FULLSCREEN);
    }
    
    protected void readBook(LibraryBook book) {
        // The first box shows the title and is followed by a notice box, so the catalogue still
        // reacts when a book has no content.
        if(book.getContent() == null) {
            getEngine().pushLayer(
                new TextBoxLayer(getEngine(),
                    book.getTitle(getEngine()))
                .followedBy(
                    new TextBoxLayer(getEngine(),
                        "The content of this book isn't ready yet.")) );
        }
        else {
            getEngine().pushLayer(new PagerLayer(getEngine(),
                book.asPageable(this.getEngine())) );
        }
    }
    
    @Override
    public void close() {
        // Sound effects are unpaused before the base close runs.
        sfxUnpause();
        super.close();
    }
    
    @Override
    public boolean onKeyDown(Key key) {
        // Pause pops this layer directly rather than going through close().
        if(key.isPause()) {
            engine.popLayer(this);
            return true;
        }
        
        return super.onKeyDown(key);
    }
    
}
