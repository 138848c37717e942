/*
 * Holds the game's launch settings and their defaults. parse fills them from command-line
 * arguments, then lets the cheats section of LaunchConfig override the generator and add generator
 * options. Other code reads the settings through the getters. Story mode means no challenge board
 * id was given.
 */
package net.dorneto.inceptus;

import assets.LaunchConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorneto.json.JSON;

public class GameConfig {

    protected String  file;
    protected String  boardId;
    protected String  scoreFile;

    protected boolean permadeath;
    protected boolean showTimer;
    protected boolean heartContainersEnabled;
    protected boolean defaultGlitch;

    protected boolean recordTimelapse;

    /**
     * Retry is allowed unless -no-retry is passed.
     */
    protected boolean allowRetry = true;

    protected boolean expo = false;

    /**
     * Generator name used when neither -gen nor a cheats generator entry is given.
     */
    protected String gen = "DEFAULT";
    /**
     * getGenOptions returns this list itself, so parse and callers all add to the same list.
     */
    protected List<String> genOptions = new ArrayList<String>();

    /**
     * Null means no target ticks per second was given; optTargetTPS returns it as is.
     */
    protected Double targetTPS = null;

    protected String daily = null;

    protected boolean extraPuns;
    protected boolean extraDamage;

    public GameConfig() {
        file = null;
        permadeath = false;
        showTimer = false;
        heartContainersEnabled = true;
        defaultGlitch = false;

        targetTPS = null;

        recordTimelapse = false;

        scoreFile = null;

        daily = null;
    }

    public void parse(String[] args) {
        // Unrecognised arguments are skipped silently. Options that take a value read the next
        // argument by incrementing i, so that value is never parsed as a flag. If such an option
        // comes last, ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < args.length; i++) {
            if ("-permadeath".equals(args[i])) {
                setPermadeath(true);
            } else if ("-file".equals(args[i])) {
                setFile(args[++i]);
            } else if ("-gen".equals(args[i])) {
                setGen(args[++i]);
            } else if ("-exgen".equals(args[i])) {
                // The value is split on runs of whitespace, so "a  b" adds options a and b;
                // duplicates given on the command line are kept.
                String[] opts = args[++i].split("\\s+");
                getGenOptions().addAll(Arrays.asList(opts));
            } else if ("-show-timer".equals(args[i])) {
                setShowTimer(true);
            } else if ("-heart-containers".equals(args[i])) {
                // When both heart-container flags are given, the later one wins.
                setHeartContainersEnabled(true);
            } else if ("-no-heart-containers".equals(args[i])) {
                setHeartContainersEnabled(false);
            } else if ("-glitch".equals(args[i])) {
                setDefaultGlitch(true);
            } else if ("-targettps".equals(args[i])) {
                // A non-numeric value throws NumberFormatException from Double.parseDouble.
                setTargetTPS(Double.parseDouble(args[++i]));
            } else if ("-record-timelapse".equals(args[i])) {
                setRecordTimelapse(true);
            } else if ("-challenge".equals(args[i])) {
                setBoardId(args[++i]);
            } else if ("-scorefile".equals(args[i])) {
                setScoreFile(args[++i]);
            } else if ("-daily".equals(args[i])) {
                setDaily(args[++i]);
            } else if ("-no-retry".equals(args[i])) {
                setAllowRetry(false);
            } else if ("-expo".equals(args[i])) {
                setExpo(true);
            } else if ("-extra-puns".equals(args[i])) {
                setExtraPuns(true);
            } else if ("-extra-damage".equals(args[i])) {
                setExtraDamage(true);
            }
        }

        // Runs after the argument loop, so a cheats generator entry overrides -gen; without that
        // entry the current generator is passed as the default and kept.
        setGen(LaunchConfig.cheats().getString("generator", getGen()));
        if (LaunchConfig.cheats().has("generatorOptions")) {
            for (String s: LaunchConfig.cheats().getList(JSON.cString, "generatorOptions")) {
                // Cheat options already in the list are not added again, but command-line
                // duplicates remain.
                if (!getGenOptions().contains(s)) {
                    getGenOptions().add(s);
                }
            }
        }
    }

    public boolean isExtraPuns() {
        return extraPuns;
    }

    public void setExtraPuns(boolean extraPuns) {
        this.extraPuns = extraPuns;
    }

    public boolean isExtraDamage() {
        return extraDamage;
    }

    public void setExtraDamage(boolean extraDamage) {
        this.extraDamage = extraDamage;
    }

    public boolean isExpo() {
        return expo;
    }

    public void setExpo(boolean expo) {
        this.expo = expo;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }

    public String getDaily() {
        return daily;
    }

    public void setDaily(String daily) {
        this.daily = daily;
    }

    public String getScoreFile() {
        return scoreFile;
    }

    public void setScoreFile(String scoreFile) {
        this.scoreFile = scoreFile;
    }

    public String getBoardId() {
        return boardId;
    }

    /**
     * Story mode is the case where no -challenge board id has been set.
     */
    public boolean isStoryMode() {
        return boardId == null;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public boolean isRecordTimelapse() {
        return recordTimelapse;
    }

    public void setRecordTimelapse(boolean recordTimelapse) {
        this.recordTimelapse = recordTimelapse;
    }

    public boolean isDefaultGlitch() {
        return defaultGlitch;
    }

    public void setDefaultGlitch(boolean defaultGlitch) {
        this.defaultGlitch = defaultGlitch;
    }

    public boolean isHeartContainersEnabled() {
        return heartContainersEnabled;
    }

    public void setHeartContainersEnabled(boolean heartContainersEnabled) {
        this.heartContainersEnabled = heartContainersEnabled;
    }

    public boolean isShowTimer() {
        return showTimer;
    }

    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
    }

    public boolean isPermadeath() {
        return permadeath;
    }

    public void setPermadeath(boolean permadeath) {
        this.permadeath = permadeath;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getGen() {
        return gen;
    }

    public void setGen(String gen) {
        this.gen = gen;
    }

    public List<String> getGenOptions() {
        return genOptions;
    }

    public Double optTargetTPS() {
        return targetTPS;
    }

    public void setTargetTPS(Double tps) {
        targetTPS = tps;
    }
}
