/*
 * Declares one save's storage: game objects stored and fetched by id, with variants that report
 * progress to a listener, the save's metadata with an explicit save call, a timelapse file fed
 * with single images or buffered segments tagged with play time, and map deletion that may fail
 * with an IOException.
 */
package net.dorneto.inceptus.save;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import net.dorneto.inceptus.frontend.util.CircularImageBuffer;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.util.IProgressListener;

public interface ISaveFile {
    void put(String gameObjectId, GameObject gameObject);
    void put(String gameObjectId, GameObject gameObject,
            IProgressListener listener);

    boolean has(String gameObjectId);
    GameObject get(String gameObjectId, IProgressListener listener);
    GameObject get(String gennameObjectId);
    
    SaveMeta getMeta();
    void setMeta(SaveMeta meta);
    void save();
    
    String getName();
    File getTimelapse();
    void flushTimelapse();
    void deleteMaps() throws IOException;
    
    void recordTimelapseShot(BufferedImage image, long playTime);
    void recordTimelapseSegment(CircularImageBuffer buffer, long playTime);
}
