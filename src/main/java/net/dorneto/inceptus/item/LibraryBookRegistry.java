/*
 * Builds the book registry from the books array of one JSON file, numbering books 0, 1, 2 in array
 * order. Text is loaded from the asset named by content, or is the literal ??? when that key is
 * absent. A contentURL, if present, is passed on so the book can fetch its text.
 */
package net.dorneto.inceptus.item;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.assets.TextLoader;
import net.dorneto.json.JSON;

/**
 * Registry of all library books.
 *
 */
public class LibraryBookRegistry extends AbstractRegistry<Integer, LibraryBook> {

    @Override
    public void initialize(AssetLocator amlRes, AssetManager aMgr) {
        JSONLoader jsonLoader = aMgr.getLoader(JSONLoader.class);

        JSON json = jsonLoader.get("/data/library-books.json");

        // Ids are array positions, so reordering the file changes which book an existing book
        // item's stored id points to.
        int id = 0;
        for (JSON bookJSON : json.get("books").iterateArray()) {
            String content = "???";
            if (bookJSON.containsKey("content"))
                content = aMgr.getLoader(TextLoader.class)
                    .get(bookJSON.getString("content"));
            put(id, new LibraryBook(id, bookJSON.getString("title"),
                            bookJSON.optString("author"),
                            content,
                            bookJSON.optString("contentURL")));
            ++id;
        }
    }

}
