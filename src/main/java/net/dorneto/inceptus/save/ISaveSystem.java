/*
 * Declares the set of named saves: creating, opening, checking, listing and deleting them,
 * per-save metadata, unused or most recent names, object-to-string conversion both ways, and
 * shutdown.
 */
package net.dorneto.inceptus.save;

import java.util.List;

public interface ISaveSystem {
    ISaveFile createFile(String filename);
    ISaveFile getFile(String filename);
    
    boolean fileExists(String filename);
    
    SaveMeta getMeta(String filename);
    void setMeta(String filename, SaveMeta meta);
    
    List<String> getFiles();
    String optMostRecentFile();
    String newUnusedName();
    
    boolean delete(String filename);
    
    String serialize(Object object);
    Object deserialize(String str);
    
    void shutDown();
}
