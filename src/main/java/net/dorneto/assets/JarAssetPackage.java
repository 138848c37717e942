/*
 * Package backed by a jar or zip file. Construction reads the entry names into a "/"-prefixed
 * listing, and `optAsset` looks up entries and builds `jar:` URLs. The required permission is read
 * access to the archive file itself.
 */
package net.dorneto.assets;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarAssetPackage extends AbstractAssetPackage {

    private JarFile jarFile;

    public JarAssetPackage(JarFile jarFile) {
        super(listContents(jarFile),
              Collections.unmodifiableList(Arrays.asList(
            		        new Permission[] {
            		        	new FilePermission(jarFile.getName(), "read")
            		        })));
        this.jarFile = jarFile;
    }

    private static List<String> listContents(JarFile jarFile) {
    	List<String> contents = new ArrayList<String>();
    	Enumeration<JarEntry> entries = jarFile.entries();
    	// Jar entry names have no leading slash, so one is prepended to match the listing format
    	// of directory packages. Any directory entries, such as "/maps/", are listed as well.
    	while (entries.hasMoreElements())
    		contents.add("/" + entries.nextElement().getName());
    	return contents;
    }

    public JarAssetPackage(File f) {
        // The archive is opened here, and an `IOException` is rethrown as an unchecked
        // `AssetException`.
        this(jarFile(f));
    }

    private static JarFile jarFile(File f) {
        try {
            return new JarFile(f);
        } catch (IOException e) {
            throw new AssetException(e);
        }
    }

    @Override
    public URL optAsset(String assetPath) {
        assetPath = normalizePath(assetPath);
        // The root path returns the archive's own file URL, not a `jar:` URL.
        if (assetPath.equals(""))
            try {
                return new File(jarFile.getName()).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new AssetException(e);
            }

        // After normalization the path has no leading slash, which matches how jar entries are
        // named.
        JarEntry entry = jarFile.getJarEntry(assetPath);
        if (entry==null)
            return null;

        try {
            String base = new File(jarFile.getName()).toURI().toURL().toExternalForm();
            // For example, an archive at /g/mod.jar with "data/a.json" gives
            // "jar:file:/g/mod.jar!/data/a.json".
            String jarred = "jar:" + base + "!/" + assetPath;
            return new URL(jarred);
        } catch (MalformedURLException e) {
            throw new AssetException(e);
        }
    }
}
