/*
 * Package backed by a directory tree. Construction walks the tree once to build a "/"-prefixed
 * listing of files, while `optAsset` checks the file system at call time. The required permission
 * is read access to everything under the directory.
 */
package net.dorneto.assets;

import java.io.File;
import java.io.FilePermission;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DirectoryAssetPackage extends AbstractAssetPackage {

    private File directory;
    
    public DirectoryAssetPackage(File directory) {
    	// A `FilePermission` path ending in "/-" covers the directory and every file below it,
    	// recursively.
    	super(listContents("/", directory),
    		  Collections.unmodifiableList(Arrays.asList(
    					new Permission[] {
    						new FilePermission(directory.getAbsolutePath() + "/-", "read")
    					})));
        this.directory = directory;
    }

    /**
     * Recurses into subfolders and lists only files. For example, a tree holding a/b.json and
     * c.txt yields "/a/b.json" and "/c.txt". `directory` must be an existing, readable directory,
     * since `File.list` returns null otherwise.
     */
    private static List<String> listContents(String prefix, File directory) {
    	List<String> contents = new ArrayList<String>();
    	for (String entry : directory.list()) {
    		File child = new File(directory,entry);
    		if (child.isDirectory()) {
    			contents.addAll(listContents(prefix + entry + "/", child));
    		} else {
    			contents.add(prefix+entry);
    		}
    	}
    	return contents;
    }

	@Override
	public URL optAsset(String assetPath) {
        assetPath = normalizePath(assetPath);
        // An empty normalized path, from "" or "/", names the package root and returns the
        // directory's own URL.
        if (assetPath.equals(""))
            try {
                return directory.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new AssetException(e);
            }

        File f = new File(directory, assetPath);
        // Existence is checked now, so a file added after construction is found here even though
        // `findAssets` will not list it.
        if (!f.exists())
            return null;

        try {
            return f.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new AssetException(e);
        }
	}

}
