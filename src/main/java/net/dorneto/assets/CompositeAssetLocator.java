/*
 * Merges an ordered list of packages into one locator. Single lookups let later packages override
 * earlier ones. `getAllAssets` collects from every package, and `findAssets` merges names without
 * duplicates. Permissions are the union of the packages' permissions, computed once at
 * construction.
 */
package net.dorneto.assets;

import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompositeAssetLocator extends AbstractAssetLocator {

    private List<AssetPackage> packages;
    private List<Permission> permissions;

    public CompositeAssetLocator(List<AssetPackage> packages) {
        // The list is kept by reference, and its order decides which package wins a lookup.
        this.packages = packages;
        this.permissions = new ArrayList<Permission>();
        for (AssetPackage pkg : packages) {
        	this.permissions.addAll(pkg.locator().getRequiredPermissions());
        }
        this.permissions = Collections.unmodifiableList(this.permissions);
    }

    @Override
    public URL optAsset(String assetPath) {
        // Normalizing once here means each package receives a path such as "a/b.json" with no
        // leading slash.
        assetPath = normalizePath(assetPath);

        URL best = null;
        for (AssetPackage pkg : packages) {
            AssetLocator loc = pkg.locator();
            URL u = loc.optAsset(assetPath);
            // The loop never stops early, so the last package holding the path wins. For example,
            // if a base package and a later mod both contain "x.json", the mod's URL is returned.
            if (u!=null) best = u;
        }
        return best;
    }

    @Override
    public List<URL> getAllAssets(String name) {
        List<URL> l = new ArrayList<URL>(1);
        for (AssetPackage pkg : packages) {
            AssetLocator loc = pkg.locator();
            // The name is not normalized here. Each package's own `optAsset` normalizes it.
            l.addAll(loc.getAllAssets(name));
        }
        return l;
    }

    @Override
    public List<String> findAssets(String pattern) {
        List<String> l = new ArrayList<String>();
        for (AssetPackage pkg : packages) {
            AssetLocator loc = pkg.locator();
            List<String> forPkg = loc.findAssets(pattern);
            // Removing names already collected before adding avoids duplicates and keeps each name
            // at its first position. This requires each package to return a modifiable list.
            forPkg.removeAll(l);
            l.addAll(forPkg);
        }
        return l;
    }

    @Override
    public List<Permission> getRequiredPermissions() {
    	return permissions;
    }

    @Override
    public void forEachPackage(AssetPackageCallback cb) {
        for (AssetPackage pkg : packages)
            cb.run(pkg.locator());
    }
}
