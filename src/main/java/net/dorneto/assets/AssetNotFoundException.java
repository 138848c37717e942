/*
 * Signals that a requested asset is absent. Being a subtype of `AssetException` lets callers tell
 * absence apart from other asset failures.
 */
package net.dorneto.assets;

public class AssetNotFoundException extends AssetException {

	private static final long serialVersionUID = 1L;
	
	public AssetNotFoundException(String key) {
		super("Asset " + key + " not found");
	}

	public AssetNotFoundException(Throwable t) {
		super("Asset not found", t);
	}

	public AssetNotFoundException(String key, Throwable t) {
		super("Asset " + key + " not found", t);
	}
}
