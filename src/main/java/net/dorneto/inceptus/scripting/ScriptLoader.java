/*
 * Supplies script classes by name from a class loader built in initialize, searching every asset
 * package's root, /bin and jar files under the permissions the locator requires; get, opt,
 * newInstance and getInstance all need initialize to have run first. newInstance uses the class's
 * no-argument constructor, and getInstance turns a JSON reference into either a new instance or an
 * enum constant.
 */
package net.dorneto.inceptus.scripting;

import assets.Logging;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorneto.assets.AssetException;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.Loader;
import net.dorneto.gameutil.Pair;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class ScriptLoader implements Loader<String, Class<?>> {
    private ClassLoader classLoader;

    @Override
    public Class<?> get(String name) {
        try {
            return classLoader.loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new AssetException(e);
        }
    }

    public <T> T newInstance(String name) {
        try {
            return (T)get(name).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Class<?> opt(String name) {
        try {
            return get(name);
        } catch (AssetException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(JSON j) {
        if (j.isString()) {
            return (T)newInstance(j.asString());
        } else {
            // A non-string reference is read as a pair of strings, an enum class name and a
            // constant name matched case-insensitively, so a pair naming class Direction and
            // constant north selects NORTH; no match throws AssetException.
            Pair<String,String> fieldRef =
                    j.as(JSONUtil.cPair(JSON.cString, JSON.cString));

            for (Object value : get(fieldRef.first).getEnumConstants()) {
                if (((Enum<?>)value).name().toLowerCase().equals(
                        fieldRef.second.toLowerCase())) {
                    return (T)value;
                }
            }

            throw new AssetException("Invalid script reference: "+j.repr());
        }
    }

    @Override
    public void queue(String name) {
    }

    @Override
    public void initialize(AssetLocator locator) {
        Sandbox.initialize();

        final List<URL> classPath = new ArrayList<>();
        locator.forEachPackage(new AssetLocator.AssetPackageCallback() {
            @Override
            public void run(AssetLocator locator) {
                classPath.addAll(locator.getAllAssets("/"));
                classPath.addAll(locator.getAllAssets("/bin"));
                for (String jar : locator.findAssets(".*\\.jar")) {
                    classPath.addAll(locator.getAllAssets(jar));
                }
            }
        });
        // later packages take precedence
        Collections.reverse(classPath);
        Logging.log("ScriptLoader", "Class path: %s", classPath);
        
        // URLClassLoader asks the parent, the loader of ScriptLoader itself, before its own path,
        // so classes visible there win over package copies; reversing the whole list also puts
        // each package's jars ahead of its /bin and root entries.
        classLoader = new SandboxClassLoader(locator.getRequiredPermissions(),
                classPath, ScriptLoader.class.getClassLoader());
    }

    @Override
    public void manageCache() {
    }
}
