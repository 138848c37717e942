/*
 * Loads JSON documents by asset path and caches them through `CachingLoader`. A "file:pointer"
 * path selects part of a cached document. After a base document loads, every patch file named
 * after it is applied in the order the packages list them. `getWithBase` follows a document's
 * "base" chain and combines each level with its base.
 */
package net.dorneto.assets;

import java.io.IOException;
import java.net.URL;

import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;
import net.dorneto.json.JSONPatch;

public class JSONLoader extends CachingLoader<String, JSON> {

    @Override
    protected JSON optLoad(String assetPath) {
        // "file:pointer" selects a part of a loaded document
        int idx = assetPath.lastIndexOf(':');
        if (idx!=-1) {
            JSON json = opt(assetPath.substring(0,idx));
            if (json==null) return null;
            return json.pointer(assetPath.substring(idx+1)).opt();
        }

        URL url = locator().optAsset(assetPath);
        if (url==null) return null;

        try {
        	JSON basePgm = JSON.load(url);
        	JSON pgm = basePgm;
        	
        	// \Q and \E quote the path so its dots match literally. For "/units.json", this
        	// matches "/units.json.patch" and "/units.json.patch-extra", but nothing in a
        	// subfolder beneath it.
        	for (String patchPath : locator().findAssets("\\Q" + assetPath + "\\E\\.patch[^/]*")) {
        		// Every package's copy of a patch is applied, each to the result of the previous
        		// one.
        		for (URL patchUrl : locator().getAllAssets(patchPath)) {
        			JSONPatch patch = new JSONPatch(JSON.load(patchUrl));
    				try {
    					pgm = patch.apply(pgm);
    				} catch (JSONException e) {
    					System.err.println("Failed to patch " + assetPath + " with " + patchUrl);
    					e.printStackTrace();
    				}
        		}
        	}
        	
            return pgm;
        } catch (IOException e) {
            throw new AssetException(e);
        }
        
    }

    /**
     * Resolves bases recursively before combining. For a chain c → b → a, a is built first and c
     * is applied last. `transform`, when given, maps each base string to a loader path. Nothing
     * tracks visited paths, so base chains must not loop.
     */
    public JSON getWithBase(String path, UnaryFunction<String, String> transform) {
        JSON result = get(path);
        if (result.has("base") && result.isString("base")) {
            String basePath = result.getString("base");
            if (transform!=null)
                basePath = transform.run(basePath);
            JSON basePgm = getWithBase(basePath, transform);
            result = basePgm.overwrite(result);
        }

        return result;
    }
}
