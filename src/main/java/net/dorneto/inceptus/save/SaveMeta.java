/*
 * Holds the summary of one save as public fields and converts it to and from the JSON library's
 * object form; toString prints that JSON.
 */
package net.dorneto.inceptus.save;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.json.JSON;

public class SaveMeta {
    public String playerName;
    public String worldName;
    public int hearts;
    public int money;
    public List<String> artifacts;
    public boolean permadeath;
    public boolean dead;
    public long playTime;
    public long worldTime;
    public JSON version;
    public boolean extraPuns;
    public boolean extraDamage;
    public boolean cheated;
    public String ending;
    
    public SaveMeta() {
        super();
        
        // Starts artifacts as an empty list so toJSON can call size on a fresh instance; fromJSON
        // replaces it with the parsed list.
        artifacts = new ArrayList<>();
    }
 
    public JSON toJSON() {
        // Writes the artifact count under "#artifacts" beside the list itself; fromJSON does not
        // read that key back.
        return JSON.object(
                "playerName", playerName,
                "worldName", worldName,
                "hearts", hearts,
                "money", money,
                "artifacts", JSON.array(JSON.cString, artifacts),
                "#artifacts", artifacts.size(),
                "permadeath", permadeath,
                "dead", dead,
                "playTime", playTime,
                "worldTime", worldTime,
                "version", version,
                "extraPuns", extraPuns,
                "extraDamage", extraDamage,
                "cheated", cheated,
                "ending", ending);
    }
    
    public static SaveMeta fromJSON(JSON j) {
        
        SaveMeta meta = new SaveMeta();
        
        // Fields read here without a fallback (playerName, hearts, artifacts, permadeath, dead,
        // playTime) are expected in every stored object, while the opt reads and defaulted getters
        // cover keys an object may lack.
        meta.playerName = j.getString("playerName");
        meta.worldName = j.optString("worldName");
        meta.hearts = j.getInt("hearts");
        meta.money = j.getInt("money", 0);
        meta.artifacts = j.getList(JSON.cString,"artifacts");
        meta.permadeath = j.getBoolean("permadeath");
        meta.dead = j.getBoolean("dead");
        // When worldTime is absent it takes playTime's value, so an object holding only playTime
        // 5000 yields worldTime 5000 and playTime 5000.
        meta.worldTime = j.getLong("worldTime", j.getLong("playTime"));
        meta.playTime = j.getLong("playTime");
        meta.version = j.opt("version");
        meta.extraPuns = j.getBoolean("extraPuns", false);
        meta.extraDamage = j.getBoolean("extraDamage", false);
        meta.cheated = j.getBoolean("cheated", false);
        meta.ending = j.optString("ending");
        
        return meta;
    }
    
    @Override
    public String toString() {
        return toJSON().repr();
    }
}
