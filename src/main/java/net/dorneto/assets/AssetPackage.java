/*
 * Pairs a source of assets with the metadata that describes it.
 */
package net.dorneto.assets;

public interface AssetPackage {
    AssetLocator locator();
    PackageMetadata metadata();
}
