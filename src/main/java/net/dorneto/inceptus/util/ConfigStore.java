/*
 * Keeps settings in a JSON object addressed through pointer keys and persists it to a file tagged
 * with a version number. load merges the file over the current data and accepts it only when its
 * version matches, and save stamps the version and writes the file. Each put updates the data and
 * then saves when autosave is on.
 */
package net.dorneto.inceptus.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.dorneto.json.JSON;

public class ConfigStore {
    private static final int VERSION = 1;
    
    private String fileName;
    private boolean autosave;
    private JSON data;
    
    public ConfigStore(String fileName) {
        this.fileName = fileName;
        autosave = false;
        data = JSON.object();
    }
    
    public ConfigStore(File file) {
        this(file.getAbsolutePath());
    }
    
    public boolean isAutosave() {
        return autosave;
    }
    
    public void setAutosave(boolean autosave) {
        this.autosave = autosave;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public boolean load() {
        try {
            // The file's contents are merged over the current data; a version other than VERSION,
            // including a missing one read as 0, is never assigned to data and returns false.
            JSON loaded = data.overwrite(JSON.load(new File(fileName)));
            int version = loaded.getInt("version", 0);
            if (version != VERSION) {
                return false;
            }
            data = loaded;
            return true;
        }
        catch (FileNotFoundException fnfe) {
            // A missing file returns false without printing anything.
            return false;
        }
        catch (IOException ioe) {
            System.err.println("ConfigStore: warning: failed to load config :(");
            ioe.printStackTrace();
            return false;
        }
    }
    
    public void save() {
        try {
            // Stamping the version before writing makes the next load accept the file; write
            // errors are only printed, never thrown.
            data = data.put("version", new JSON(VERSION));
            data.dump(new File(fileName), 2);
        }
        catch (IOException ioe) {
            System.err.println("ConfigStore: warning: failed to save config :(");
            ioe.printStackTrace();
        }
    }
    
    public String get(String key) {
        return data.pointer(key).opt(JSON.cString);
    }

    public Integer getInt(String key) {
        return data.pointer(key).opt(JSON.cInt);
    }

    public Float getFloat(String key) {
        return data.pointer(key).opt(JSON.cFloat);
    }
    
    /**
     * Returns defaultValue whenever the lookup yields null, e.g. for an unset key.
     */
    public boolean getBool(String key, boolean defaultValue) {
        Boolean b = data.pointer(key).opt(JSON.cBoolean);
        if (b == null) return defaultValue;
        return b;
    }
    
    public Boolean getBool(String key) {
        return data.pointer(key).opt(JSON.cBoolean);
    }

    /**
     * Autosave is off by default, so puts stay in memory until save is called.
     */
    private void autosave() {
        if (isAutosave())
            save();
    }
    
    public void put(String key, String value) {
        data = data.pointer(key).addWithParents(new JSON(value));
        autosave();
    }
    
    public void put(String key, Boolean value) {
        data = data.pointer(key).addWithParents(new JSON(value));
        autosave();
    }
    
    public void put(String key, Integer value) {
        data = data.pointer(key).addWithParents(new JSON(value));
        autosave();
    }

    public void put(String key, Float value) {
        data = data.pointer(key).addWithParents(new JSON(value));
        autosave();
    }
}
