/*
 * Base class for asset locators. Subclasses supply `optAsset`, `getAllAssets` and `findAssets`.
 * This class builds the throwing variant and both stream variants on top of `optAsset`, and
 * provides path normalization for subclasses.
 */
package net.dorneto.assets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.gameutil.StringUtil;

abstract public class AbstractAssetLocator implements AssetLocator {

    @Override
    abstract public URL optAsset(String assetPath);

    @Override
    abstract public List<URL> getAllAssets(String assetPath);

    @Override
    abstract public List<String> findAssets(String pattern);

    /**
     * Turns backslashes into slashes, drops empty and "." segments, and lets ".." remove the
     * previous segment. A ".." at the top is simply ignored. For example, "\a\./b/../c" becomes
     * "a/c" and "/package-id.json" becomes "package-id.json", so the result never starts with a
     * slash.
     */
    protected String normalizePath(String path) {
        String[] components =
                path.replace("\\", "/").split("/");

        List<String> cleaned = new ArrayList<String>();
        for (String comp : components) {
            if ("".equals(comp) || ".".equals(comp)) {
                // nothing
            } else if ("..".equals(comp)) {
                if (cleaned.size()>0)
                    cleaned.remove(cleaned.size()-1);
            } else {
                cleaned.add(comp);
            }
        }
        return StringUtil.join("/", cleaned);
    }

    @Override
    public URL getAsset(String assetPath) {
        URL url = optAsset(assetPath);
        // A null from `optAsset` is the only not-found signal, so `getAsset` converts it into
        // `AssetNotFoundException`.
        if (url==null)
            throw new AssetNotFoundException(assetPath);
        return url;
    }

    @Override
    public InputStream optAssetAsStream(String assetPath) {
        URL url = optAsset(assetPath);
        if (url==null) return null;
        try {
            // The caller owns the returned stream and must close it.
            return url.openStream();
        } catch (IOException e) {
            // A failure to open an asset that does exist is wrapped as an unchecked
            // `AssetException`, kept distinct from the null returned for a missing asset.
            throw new AssetException(e);
        }
    }

    @Override
    public InputStream getAssetAsStream(String assetPath) {
        InputStream is = optAssetAsStream(assetPath);
        if (is==null)
            throw new AssetNotFoundException(assetPath);
        return is;
    }
}
