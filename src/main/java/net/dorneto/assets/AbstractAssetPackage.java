/*
 * Base class for a package that reads from one source. It keeps a sorted listing of the package's
 * asset paths and the permissions needed to read them. Package metadata is parsed lazily from
 * `/package-id.json`. `findAssets` matches a regex against the listing, while single lookups are
 * left to subclasses.
 */
package net.dorneto.assets;

import java.io.IOException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorneto.json.JSON;

abstract public class AbstractAssetPackage extends AbstractAssetLocator
                                           implements AssetPackage {

    private List<String> contents;
    private PackageMetadata metadata;
    private List<Permission> permissions;

    protected AbstractAssetPackage(List<String> contents,
                                    List<Permission> permissions) {
        this.contents = contents;
        // Sorts the given list in place, so `findAssets` returns matches in sorted path order.
        Collections.sort(this.contents);
        this.permissions = permissions;
    }

    @Override
    public List<Permission> getRequiredPermissions() {
        return permissions;
    }

    @Override
    public AssetLocator locator() {
        return this;
    }

    @Override
    public synchronized PackageMetadata metadata() {
        // Synchronized lazy parse, so each package reads `package-id.json` at most once. A package
        // without that file throws `AssetNotFoundException` here.
        if (metadata==null) {
            try {
                metadata = new PackageMetadata(
                        JSON.load(getAsset("/package-id.json")));
            } catch (IOException e) {
                throw new AssetException(e);
            }
        }
        return metadata;
    }

    @Override
    abstract public URL optAsset(String assetPath);

    @Override
    public List<URL> getAllAssets(String assetPath) {
        // A single package holds at most one asset per path, so this list has zero or one URL.
        List<URL> l = new ArrayList<URL>(1);
        URL u = optAsset(assetPath);
        if (u!=null) l.add(u);
        return l;
    }

    @Override
    public List<String> findAssets(String pattern) {
        Pattern pat = Pattern.compile(pattern);
        List<String> matches = new ArrayList<String>();

        for (String asset : contents) {
            Matcher mat = pat.matcher(asset);
            // `matches()` requires the whole path to match. When the pattern has a group, group 1
            // is returned instead of the full path. For example, the pattern "/maps/(.*)\.json" on
            // "/maps/a.json" yields "a".
            if (mat.matches()) {
                if (mat.groupCount()>=1)
                    matches.add(mat.group(1));
                else
                    matches.add(asset);
            }
        }
        
        return matches;
    }

    @Override
    public void forEachPackage(AssetPackageCallback cb) {
        // The package is its own locator, so the callback runs exactly once.
        cb.run(locator());
    }

}
