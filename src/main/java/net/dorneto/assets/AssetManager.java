/*
 * Holds the set of asset packages and, while started, the loaders and registries built from them.
 * Packages and the minimal setting can change only while stopped. `startUp` merges every package
 * whose required flags are all set into one `CompositeAssetLocator`. It then reads a JSON config
 * that lists registry class names for the "minimal" or "full" profile, and creates and initializes
 * each registry in order. Loaders are created on first request and kept until `shutDown`. `reload`
 * restarts using the last config path.
 */
package net.dorneto.assets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Predicate;
import net.dorneto.json.JSON;

public class AssetManager {

	private boolean started = false;
	private List<AssetPackage> loadedPackages = new ArrayList<AssetPackage>();
	private Map<String, AssetPackage> packagesById = new HashMap<String, AssetPackage>();
	/**
	 * A package is enabled only if every flag it requires is in this set.
	 */
	private HashSet<String> flags = new HashSet<String>();
	/**
	 * Remembered by `startUp` so `reload` can restart with the same config.
	 */
	private String registriesConfigPath;
	private AssetLocator locator;
	/**
	 * One loader instance per class, created lazily. Both maps are null while stopped.
	 */
	private ClassMap<Loader<?, ?>> loaders;
	private ClassMap<Registry<?, ?>> registries;
	private boolean minimal = false;
	
	public boolean isMinimal() {
		return minimal;
	}

	public void setMinimal(boolean minimal) {
		if (started)
			throw new AssetException(
					"Minimal status can't be changed while the AssetManager is running");
		this.minimal = minimal;
	}

	public boolean hasFlag(String flag) {
		return flags.contains(flag);
	}
	
	/**
	 * Flags are read only when `startUp` builds the locator, so a change takes effect at the next
	 * start or `reload`.
	 */
	public void setFlag(String flag, boolean value) {
		if (value)
			flags.add(flag);
		else
			flags.remove(flag);
	}

	public void load(AssetPackage... packages) {
		load(Arrays.asList(packages));
	}

	public void unload(AssetPackage... packages) {
		unload(Arrays.asList(packages));
	}

	public void load(List<AssetPackage> packages) {
		if (started)
			throw new AssetException(
					"Packages cannot be loaded while the AssetManager is running");

		// All ids are checked before any package is added, so a clash leaves the loaded set
		// unchanged.
		for (AssetPackage pkg : packages) {
			if (packagesById.containsKey(pkg.metadata().id()))
				throw new AssetException("Package " + pkg.metadata().id()
						+ " is already loaded");
		}

		loadedPackages.addAll(packages);
		for (AssetPackage pkg : packages) {
			packagesById.put(pkg.metadata().id(), pkg);
		}
	}

	public void unload(List<AssetPackage> packages) {
		if (started)
			throw new AssetException(
					"Packages cannot be unloaded while the AssetManager is running");

		loadedPackages.removeAll(packages);
		for (AssetPackage pkg : packages) {
			packagesById.remove(pkg.metadata().id());
		}
	}

	protected synchronized List<AssetPackage> getLoadedEnabledPackages() {
		// Example: a package requiring {"x"} is enabled only after `setFlag("x", true)`. A package
		// requiring no flags passes, because `containsAll` of an empty collection is true.
		return CollectionUtil.filtered(loadedPackages,
				new Predicate<AssetPackage>() {
					@Override
					public boolean query(AssetPackage arg) {
						return flags.containsAll(arg.metadata()
								.requiredFlags());
					}
				});
	}
	
	public synchronized Set<String> getLoadedPackageIds() {
		// Returns the map's live key-set view rather than a copy.
		return packagesById.keySet();
	}
	
	public synchronized boolean isLoaded(AssetPackage pkg) {
		return packagesById.keySet().contains(pkg.metadata().id());
	}

	public synchronized boolean isLoaded(String id) {
		return packagesById.keySet().contains(id);
	}
	
	public synchronized AssetPackage getPackageById(String id) {
		return packagesById.get(id);
	}

	@Deprecated
	public synchronized AssetLocator locator() {
		return locator;
	}

	public synchronized void reload() {
		// `registriesConfigPath` is set only by `startUp`, so null means the manager was never
		// started.
		if (registriesConfigPath == null) {
			throw new AssetException(
					"AssetManager must be started before reload can be called");
		} else {
			if (started)
				shutDown();
			startUp(registriesConfigPath);
		}
	}

	public void startUp(String registriesConfigPath) {
		if (registriesConfigPath == null)
			throw new AssetException(
					"AssetManager was given a null registriesConfigPath");
		else if (started)
			throw new AssetException("AssetManager has already been started");

		this.registriesConfigPath = registriesConfigPath;
		// The locator is fixed here for the whole run. Package or flag changes need `shutDown` or
		// `reload` to be seen.
		this.locator = new CompositeAssetLocator(getLoadedEnabledPackages());

		loaders = new ClassMap<Loader<?, ?>>();
		registries = new ClassMap<Registry<?, ?>>();
		// Must be set before `getLoader` is called just below, because `getLoader` refuses to run
		// when not started.
		started = true;

		JSONLoader loader = getLoader(JSONLoader.class);
		String profile = isMinimal() ? "minimal" : "full";
		// The config is expected to look like {"registries":{"full":[...],"minimal":[...]}}, with
		// each array holding fully qualified registry class names.
		for (String name : loader.get(registriesConfigPath).get("registries")
				.get(profile).iterateArray(JSON.cString)) {
			System.out.println("Initializing " + name);
			Class<? extends Registry<?, ?>> regClass = registryClassForName(name);
			Registry<?, ?> reg;

			try {
				// Each registry class needs an accessible no-argument constructor.
				reg = regClass.newInstance();
			} catch (InstantiationException e) {
				throw new AssetException(e);
			} catch (IllegalAccessException e) {
				throw new AssetException(e);
			}
			// A registry is added to the map only after its `initialize` returns. During
			// initialization, `getRegistry` therefore finds the registries listed earlier in the
			// config, but not this one or any later ones.
			reg.initialize(this.locator, this);
			registries.put(regClass, reg);
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Registry<?, ?>> registryClassForName(String name) {
		try {
			// The cast is unchecked, so the name is not verified to be a `Registry` at this point.
			return (Class<? extends Registry<?, ?>>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssetException("Failed to initialize registry " + name, e);
		}
	}

	public synchronized void shutDown() {
		if (!started)
			throw new AssetException("AssetManager has not been started");

		// Packages stay loaded, and loader caches and registries are discarded. `startUp` can then
		// rebuild everything.
		started = false;
		loaders = null;
		registries = null;
	}

	public synchronized <R extends Registry<?, ?>> R getRegistry(
			Class<R> regClass) {
		if (!started)
			throw new AssetException("AssetManager has not been started");

		// Lookup is by the exact class used in the config, so asking for a superclass or interface
		// finds nothing.
		Registry<?, ?> reg = registries.get(regClass);

		if (reg == null)
			throw new AssetException("No such registry '"
					+ regClass.getSimpleName() + "'");

		@SuppressWarnings("unchecked")
		R ret = (R) reg;
		return ret;
	}

	public synchronized <L extends Loader<?, ?>> L getLoader(Class<L> loaderClass) {
		if (!started)
			throw new AssetException("AssetManager has not been started");

		Loader<?, ?> loader = loaders.get(loaderClass);
		if (loader == null) {
			try {
				// Loaders need an accessible no-argument constructor. Each is bound to the locator
				// in use for this run.
				loader = loaderClass.newInstance();
			} catch (InstantiationException e) {
				throw new AssetException(e);
			} catch (IllegalAccessException e) {
				throw new AssetException(e);
			}
			loader.initialize(locator);
			loaders.put(loaderClass, loader);
		}

		@SuppressWarnings("unchecked")
		L ret = (L) loader;
		return ret;
	}

	public void manageCaches() {
		// Meant to be called while started, because `loaders` is null otherwise.
		for (Loader<?, ?> loader : loaders.values()) {
			loader.manageCache();
		}
	}
}
