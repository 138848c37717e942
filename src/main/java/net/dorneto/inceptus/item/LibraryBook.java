/*
 * Represents a readable book and turns it into an inventory item or a pageable view. Text passed
 * in is available at once. When a content URL is given, the constructor starts an asynchronous
 * HTTP GET, and a 200 response later replaces the text from the callback. Items refer to a book
 * only by its integer id through Modifier, which looks the book up in the book registry when
 * asked.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IPageable;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;

public class LibraryBook {

    /**
     * Marks a GameItem as a particular book without changing its name or sprite. Only the id is
     * stored and serialized, and getBook resolves it through the registry on each call.
     */
    public static class Modifier implements GameItem.IModifier {
        private static final long serialVersionUID = 1L;

        private int bookId;

        /**
         * @param bookId The id of the book to represent.
         */
        public Modifier(int bookId) {
            this.bookId = bookId;
        }

        @Override
        public String getModifiedName(String name) {
            return name;
        }

        @Override
        public ISprite createModifiedSprite(ISpriteFactory factory,
                        ISprite baseSprite) {
            return baseSprite;
        }

        public LibraryBook getBook() {
            return Assets.getInstance().getRegistry(LibraryBookRegistry.class).get(bookId);
        }
    }

    private int id;
    private String title;
    private String author;

    /**
     * volatile because the HTTP callback writes it on another thread while readers may use it at
     * any time.
     */
    private volatile String content;

    public LibraryBook(int id, String title, String author, String content,
                    String contentURL) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.content = content;
        // Until the request succeeds, or if it fails, content keeps the value passed in.
        if (contentURL != null) {
            // replace the content with the text fetched from contentURL
            Unirest.get(contentURL).asStringAsync(new Callback<String>() {
                @Override
                public void failed(UnirestException e) {
                    System.err.println("Failure getting "+contentURL);
                    e.printStackTrace();
                }

                @Override
                public void cancelled() {
                }

                @Override
                public void completed(HttpResponse<String> response) {
                    if (response.getCode() == 200)
                        LibraryBook.this.content = response.getBody();
                    else {
                        // Non-200 replies go through failed, so they are reported the same way as
                        // transport errors.
                        failed(new UnirestException("HTTP query returned "+response.getCode()));                    }
                }

                public void progress(double done, double total) {
                }
            });
        }
    }

    public int id() {
        return id;
    }

    public String getTitle(GameEngine g) {
        return GameDialog.substituteText(g, title);
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    /**
     * Starts with the author line when an author is known, then a blank line, then the content
     * split on newlines; text substitution runs only when a GameEngine is given.
     */
    public List<String> getElements(GameEngine g) {
        List<String> lines = new ArrayList<String>();
        if (author != null) lines.add("Author(s): "+author);
        lines.add("");

        String cx = content;
        if (g != null)
            cx = GameDialog.substituteText(g, content);

        lines.addAll(Arrays.asList(cx.split("\n")));

        return lines;
    }

    public void modifyItem(GameItem item) {
        item.setModifier(new Modifier(id()));
    }

    /**
     * The container item id comes from the item registry config key defaultLibraryBookContainer.
     */
    public GameItem asItem() {
        ItemRegistry itemRegistry = Assets.getInstance().getRegistry(ItemRegistry.class);
        GameItem book = itemRegistry
                        .get(itemRegistry.getConfig().get("defaultLibraryBookContainer").asString())
                        .generate();
        modifyItem(book);
        return book;
    }

    /**
     * Each call on the returned view rebuilds the lines, so text fetched later appears on the next
     * read.
     */
    public IPageable asPageable(final GameEngine g) {
        return new IPageable() {
            @Override
            public List<String> getElements() {
                return LibraryBook.this.getElements(g);
            }
            @Override
            public String getTitle() {
                return LibraryBook.this.getTitle(g);
            }
        };
    }
}
