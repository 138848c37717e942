package net.dorneto.assets;

import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.util.List;

/**
 * Finds assets by "/"-delimited path. The opt methods return null when an asset is absent, and the
 * get methods throw instead.
 */
public interface AssetLocator {
    /**
     * Get a <code>URL</code> for a named asset.
     * @param assetPath Asset name. "/"-delimited.
     * @return A <code>URL</code> for the asset.
     */
    URL getAsset(String assetPath);

    /**
     * Get a <code>URL</code> for a named asset.
     * @param assetPath Asset name. "/"-delimited.
     * @return A <code>URL</code> for the asset, or <code>null</code> if no
     *         asset at that path is found.
     */
    URL optAsset(String assetPath);

    /**
     * Get an <code>InputStream</code> for a named asset.
     * @param assetPath Asset name. "/"-delimited.
     * @return An <code>InputStream</code> for the asset.
     */
    InputStream getAssetAsStream(String assetPath);

    /**
     * Get an <code>InputStream</code> for a named asset.
     * @param assetPath Asset name. "/"-delimited.
     * @return An <code>InputStream</code> for the asset, or <code>null</code>
     *         if no asset at that path is found.
     */
    InputStream optAssetAsStream(String assetPath);

    /**
     * Get a list of all assets matching the given name.
     * Note that not all <code>AssetLocator</code>s will honor this method.
     * Those that do not will return a list of one file at most. See
     * {@link AssetLocator#optAsset}
     * @param name "/"-delimented asset name.
     * @return A list of <code>URL</code>s to the given asset.
     */
    List<URL> getAllAssets(String name);

    /**
     * Get a list of names of assets that match a pattern.
     * @param pattern A regex pattern to match asset names against. "/"
     * @return A list of asset names. "/"-delimited.
     */
    List<String> findAssets(String pattern);
    
    /**
     * Get a list of all resources that this AssetLocator will access in
     * operation including subpackages through {@link CompositeAssetLocator}.
     */
    List<Permission> getRequiredPermissions();
    
    /**
     * Called once for each package locator.
     */
    public static interface AssetPackageCallback {
    	void run(AssetLocator locator);
    }
    
    /**
     * A single package visits only itself. A composite visits each of its packages in list order.
     */
    void forEachPackage(AssetPackageCallback cb);
}
