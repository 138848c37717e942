/*
 * Reads a text asset as a UTF-8 string from the URL the locator finds for the path, or returns
 * null when it finds none.
 */
package net.dorneto.assets;

import java.io.IOException;
import java.net.URL;

import net.dorneto.gameutil.FileUtil;

/**
 * Loads whole text assets.
 */
public class TextLoader extends CachingLoader<String, String> {

    @Override
    protected String optLoad(String path) throws IOException {
        URL url = locator().optAsset(path);
        if (url == null)
            return null;
        return FileUtil.readText(url);
    }

}
