package net.dorneto.assets;

import java.util.Collection;
import java.util.Collections;

import net.dorneto.json.JSON;

/**
 * The contents of a package's /package-id.json: its id, version, the flags it needs to be enabled
 * and the optional class names of its game and world init scripts.
 */
public class PackageMetadata {

    private String id;
    private String versionNumber;
    private Collection<String> requiredFlags;
    private String gameInitScript;
    private String worldInitScript;

    public PackageMetadata(JSON json) {
        id = json.getString("id");
        versionNumber = json.getString("version", "0");
        requiredFlags = json.getList(JSON.cString, "requiredFlags",
                Collections.<String>emptyList());
        gameInitScript = json.optString("gameInitScript");
        worldInitScript = json.optString("worldInitScript");
    }

    public String id() {
        return id;
    }

    public Collection<String> requiredFlags() {
        return requiredFlags;
    }

    public String versionNumber() {
        return versionNumber;
    }

    public String gameInitScript() {
        return gameInitScript;
    }

    public String worldInitScript() {
        return worldInitScript;
    }

}
