/*
 * Holds one challenge run's result and moves it between objects, JSON and files. toJSON and
 * fromJSON use the same key names, and the nested JSONConverter lets the JSON library convert
 * scores inside arrays and lists through those two methods. saveTemp and load write and read a
 * single score as indented JSON, and the formatting methods render duration and completion for
 * display. A remoteId equal to DEFAULT_REMOTEID is what isUploaded treats as not uploaded.
 */
package net.dorneto.inceptus.util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.dorneto.gameutil.FileUtil;
import net.dorneto.json.JSON;

public class ChallengeScore {
    /**
     * Stateless adapter that delegates to the score's own conversion methods; jsonConverter is one
     * shared instance.
     */
    public static class JSONConverter implements JSON.Converter<ChallengeScore> {
        public ChallengeScore fromJSON(JSON json) {
            return ChallengeScore.fromJSON(json);
        }
        public JSON toJSON(ChallengeScore score) {
            return score.toJSON();
        }
        public ChallengeScore[] newArray(int n) {
            return new ChallengeScore[n];
        }
    }
    public static final JSONConverter jsonConverter = new JSONConverter();
    
    public boolean win;
    public String board;
    public String localId;
    public long remoteId;
    public String mods;
    public String cheats;
    public String seed;
    public int coins;
    public List<String> artifacts;
    public String playerName;
    public String playerId;
    public String imageFile;
    public String imageURL;
    public String imagePage;
    /**
     * completion is an epoch time in milliseconds, as given to Date; duration is a length in
     * milliseconds.
     */
    public long completion;
    public long duration;
    public boolean dev;
    /**
     * When not null, daily is shown in place of the completion date by getFormattedJustDate.
     */
    public String daily;
    
    public static final long DEFAULT_REMOTEID = -1;
    public static final String DEFAULT_ID = "";
    public static final String DEFAULT_PLAYERNAME = "";
    public static final String DEFAULT_PLAYERID = "";
    public static final String DEFAULT_IMAGEFILE = "";
    public static final String DEFAULT_IMAGEURL = "";
    public static final String DEFAULT_IMAGEPAGE = "";
    
    public ChallengeScore(boolean win, String board, String localId,
            long remoteId, String mods, String cheats, String seed, int coins,
            List<String> artifacts, String playerName,
            String playerId, String imageFile, String imageURL, String imagePage, long completion,
            long duration, boolean dev, String daily) {
        this.win = win;
        this.board = board;
        this.localId = localId;
        this.remoteId = remoteId;
        this.mods = mods;
        this.cheats = cheats;
        this.seed = seed;
        this.coins = coins;
        this.artifacts = artifacts;
        this.playerName = playerName;
        this.playerId = playerId;
        this.imageFile = imageFile;
        this.imageURL = imageURL;
        this.imagePage = imagePage;
        this.completion = completion;
        this.duration = duration;
        this.dev = dev;
        this.daily = daily;
    }
    
    /**
     * Sets only the fields that have DEFAULT_ constants and leaves the rest at Java defaults
     * (null, 0, false); remoteId -1 makes isUploaded false until a real id is stored.
     */
    public ChallengeScore() {
        remoteId = DEFAULT_REMOTEID;
        playerName = DEFAULT_PLAYERNAME;
        playerId = DEFAULT_PLAYERID;
        imageFile = DEFAULT_IMAGEFILE;
        imageURL = DEFAULT_IMAGEURL;
        imagePage = DEFAULT_IMAGEPAGE;
    }
    
    public JSON toJSON() {
        // Key names here must match those read in fromJSON, or saved scores will not load back.
        return JSON.object(
                "win", win, "board", board, "localId", localId,
                "remoteId", remoteId, "mods", mods,
                "cheats", cheats, "seed", seed, "coins", coins, "artifacts", JSON.array(JSON.cString,artifacts),
                "playerName", playerName, "playerId", playerId,
                "imageFile", imageFile, "imageURL", imageURL, "imagePage", imagePage,
                "completion", completion, "duration", duration,
                "dev", dev, "daily", daily);
    }
    
    public static ChallengeScore fromJSON(JSON json) {
        // Every field below overwrites the constructor's defaults; only daily is read as optional.
        ChallengeScore score = new ChallengeScore();
        score.win = json.getBoolean("win");
        score.board = json.getString("board");
        score.localId = json.getString("localId");
        score.remoteId = json.getLong("remoteId");
        score.mods = json.getString("mods");
        score.cheats = json.getString("cheats");
        score.seed = json.getString("seed");
        score.coins = json.getInt("coins");
        score.artifacts = json.getList(JSON.cString, "artifacts");
        score.playerName = json.getString("playerName");
        score.playerId = json.getString("playerId");
        score.imageFile = json.getString("imageFile");
        score.imageURL = json.getString("imageURL");
        score.imagePage = json.getString("imagePage");
        score.completion = json.getLong("completion");
        score.duration = json.getLong("duration");
        score.dev = json.getBoolean("dev");
        score.daily = json.optString("daily");
        return score;
    }

    public boolean isUploaded() {
        return remoteId != DEFAULT_REMOTEID;
    }
    
    /**
     * Splits milliseconds into fields without wrapping hours, e.g. 3723004 gives 01:02:03.004 and
     * 360000000 gives 100:00:00.000.
     */
    public String getFormattedDuration() {
        long ms = duration % 1000;
        long s = (duration/1000) % 60;
        long m = (duration/60000) % 60;
        long h = (duration/3600000);
        return String.format("%02d:%02d:%02d.%03d", h, m, s, ms);
    }

    /**
     * Same split with milliseconds dropped, not rounded: 3723999 gives 01:02:03.
     */
    public String getFormattedDurationLowPrecision() {
        long s = (duration/1000) % 60;
        long m = (duration/60000) % 60;
        long h = (duration/3600000);
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    public String getFormattedJustDate() {
        if (daily != null) {
            return daily;
        }
        // SimpleDateFormat uses the JVM default time zone, so the same completion can show a
        // different day on machines in other zones.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(completion));
    }
    
    public String getFormattedDate() {
        // Adds milliseconds and the zone offset to the full date and time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
        return format.format(new Date(completion));
    }
    
    public String toString() {
        return toJSON().repr(2);
    }
    
    public void saveTemp(File tmp) throws IOException {
        toJSON().dump(tmp, 2);
    }
    
    /**
     * An empty or whitespace-only file yields null instead of a parse error; read and parse
     * failures propagate to the caller.
     */
    public static ChallengeScore load(File tmp) throws Exception {
        String s = FileUtil.readText(tmp);
        if (s.trim().equals("")) {
            return null;
        } else {
            JSON json = JSON.parse(s);
            return ChallengeScore.fromJSON(json);
        }
    }
}
