/*
 * Supplies a persistent per-installation identifier. A lazily created singleton reads it from a
 * file in the game's local data directory. On first use it creates the directory and writes a
 * fresh random UUID.
 */
package net.dorneto.inceptus.frontend.save;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.inceptus.util.IAnalytics;
import net.dorneto.inceptus.util.LegendFileUtil;

public class Analytics implements IAnalytics {

    private static final String ANALYTICS_DIR =
        LegendFileUtil.getGameLocalFile("data/").getAbsolutePath();
    
    private String uuid;
    
    private Analytics() {
        uuid = loadUuid();
    }
    
    private static Analytics inst;
    public static Analytics getInstance() {
        if (inst == null)
            inst = new Analytics();
        return inst;
    }
    
    public String getUuid() {
        return uuid;
    }

    private static File getDataFile(String fn) {
        File dir = new File(ANALYTICS_DIR);
        if (!dir.isDirectory())
            dir.mkdirs();
        File file = new File(ANALYTICS_DIR+"/"+fn);
        return file;
    }
    
    private static String loadUuid() {
        File uuidFile = getDataFile("uuid.dat");
        try {
            // Only a missing file gets a new UUID, so later runs reuse the stored one.
            if (!uuidFile.exists()) {
                String u = UUID.randomUUID().toString();
                FileUtil.writeText(uuidFile, u);
            }
            return FileUtil.readText(uuidFile).trim();
        } catch (IOException e) {
            // Any I/O failure yields the placeholder unknown rather than an exception.
            return "unknown";
        }
    }
}
