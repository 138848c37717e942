/*
 * A title screen that cycles through play modes and starts the one shown. The modes are the first
 * story entry, a second story entry once the story-completed option is set, then one mode per
 * Challenge. Left and right releases set a target mode and a scroll direction, and updateScroll
 * slides the content out, swaps modeIndex and slides it back in. Story mode walks through the
 * player-name and world-name entry layers before setupStory builds a save file and a GameConfig.
 * Challenges pick a save path, may ask for a seed, then launch a world layer from the challenge's
 * options.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;
import assets.LaunchConfig;
import assets.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.logic.layer.CinematicLayer;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.logic.layer.SpoilerLogLayer;
import net.dorneto.inceptus.logic.layer.TextBoxLayer;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.save.ISaveSystem;
import net.dorneto.inceptus.save.SaveMeta;
import net.dorneto.inceptus.util.Challenge;
import net.dorneto.inceptus.util.Util;
import net.dorneto.inceptus.util.Version;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class ModeMenuLayer
extends FancyTitleMenuLayer
{
    /**
     * A mode is built either from a numbered entry in the story JSON or from a Challenge; a null
     * optChallenge marks a story mode.
     */
    class Mode {
        public Mode(int storyNumber) {
            JSON story = Assets.getInstance().getLoader(JSONLoader.class)
                    .get("/data/storymode.json:/" + Integer.toString(storyNumber));
            name = story.getString("name");
            description = story.getString("description");
            sprite = story.get("icon");
            optChallenge = null;
            extraPuns = story.getBoolean("extraPuns");
            extraDamage = story.getBoolean("extraDamage");
        }
        public Mode(Challenge c) {
            name = c.name;
            description = c.description;
            // Builds an icon object with the same keys a story entry's "icon" holds, adding colors
            // only when the challenge defines them.
            JSON icon = JSON.object("sheet", c.spriteName,
                                    "row", (Integer) c.spriteRow,
                                    "animation", "none");
            if (c.spriteColors != null) {
                icon = icon.put("colors", Pindxed.toJSON(c.spriteColors));
            }
            sprite = icon;
            optChallenge = c;
            extraPuns = false;
            extraDamage = false;
        }
        public final String name;
        public final String description;
        public final JSON sprite;
        public final Challenge optChallenge;
        public final boolean extraPuns;
        public final boolean extraDamage;
    }

    /**
     * modeIndex is the mode shown, and nextModeIndex is the one being scrolled to. scrollDir is
     * -1, 0 or +1, where 0 means no scroll is in progress.
     */
    private int modeIndex = 0;
    private int nextModeIndex = 0;
    private int scrollDir = 0;

    private List<Mode> modes = new ArrayList<>();

    /**
     * Horizontal distance the content moves on each updateScroll call.
     */
    private static final int SCROLL_RATE = 32;

    /**
     * The order of additions fixes the mode indices: story modes first, then challenges in enum
     * order.
     */
    public ModeMenuLayer(GameEngine engine) {
        super(engine, "/menus/modemenu.json");
        modes.add(new Mode(0));
        if (FrontendConfig.getConfig().get(FrontendConfig.BoolOption.STORY_COMPLETED)) {
            modes.add(new Mode(1));
        }
        for (Challenge c: Challenge.values()) modes.add(new Mode(c));
    }

    private Mode currentMode() {
        return modes.get(modeIndex);
    }

    /**
     * The spoiler-log and leaderboard flags are a one-element array when they apply and an empty
     * array otherwise. Story modes get the spoiler log and challenges get the leaderboard.
     */
    @Override
    protected JSON rootParameters() {
        return JSON.object(
            "modeName", currentMode().name,
            "modeDescription", currentMode().description,
            "modeIcon", currentMode().sprite,
            "hasSpoilerLog", currentMode().optChallenge == null
                             ? JSON.array(1)
                             : JSON.array(),
            "hasLeaderboard", currentMode().optChallenge != null
                             ? JSON.array(1)
                             : JSON.array()
        );
    }

    @Override
    protected void handleAction(String action, JSON params) {
        // Left and right are matched on the action name, while every other choice is matched on
        // the params string.
        String s = params.asString();
        if ("left-release".equals(action))
            moveMode(-1);
        else if ("right-release".equals(action))
            moveMode(+1);
        else if ("mode".equals(s))
            actionStartMode();
        else if ("spoilerLog".equals(s))
            actionSpoilerLog();
        else if ("leaderboard".equals(s))
            actionLeaderboard();
        else if ("back".equals(s))
            actionBack();
        else
            super.handleAction(action, params);
    }

    /**
     * Wraps at both ends: with 5 modes, moving -1 from 0 targets 4, and moving +1 from 4 targets
     * 0. The index itself changes later, in updateScroll.
     */
    private void moveMode(int dir) {
        nextModeIndex = modeIndex + dir;
        if (nextModeIndex < 0) {
            nextModeIndex = modes.size()-1;
        }
        if (nextModeIndex >= modes.size()) {
            nextModeIndex = 0;
        }
        scrollDir = dir;
        setSelectionIndex(0);
    }

    /**
     * A world name of "hyrule" in any case is replaced. The save's meta and a fresh GameConfig
     * both get the mode's pun and damage flags. Launch arguments are parsed after the flags are
     * set, and the world name is appended as a generation option before the config is installed on
     * the engine.
     */
    private ISaveFile setupStory(final String playerName, String worldName) {
        Mode mode = currentMode();
                
        worldName = "hyrule".equals(worldName.toLowerCase())
                  ? "Don't Sue Me"
                  : worldName;
        System.out.println("World name: " + worldName);
        ISaveSystem ss = engine.getSaveSystem();
        ISaveFile file = ss.createFile(ss.newUnusedName());
                            
        SaveMeta meta = file.getMeta();
        meta.playerName = playerName;
        meta.worldName  = worldName;
        meta.extraPuns  = mode.extraPuns;
        meta.extraDamage=mode.extraDamage;
        file.setMeta(meta);
                            
        GameConfig gameConfig = new GameConfig();
        gameConfig.setExtraPuns(mode.extraPuns);
        gameConfig.setExtraDamage(mode.extraDamage);
        gameConfig.parse(LaunchConfig.arguments);
        gameConfig.getGenOptions()
                  .add("worldName=" + worldName);
                            
        engine.setConfig(gameConfig);
        return file;
    }

    /**
     * playerName is captured from the outer done into the inner layer. The world-name layer pops
     * itself before setupStory runs.
     */
    private void startStoryMode() {
        transitionOutTo("newgame_player",
            new PlayerNameEntryMenuLayer(engine) {
                @Override
                protected void done(final String playerName) {
                    System.out.println("Player name: " + playerName);
                    transitionOutTo("newgame_world",
                        new WorldNameEntryMenuLayer(engine) {
                            @Override
                            protected void done(String worldName) {
                                engine.popLayer(this);
                                
                                ISaveFile file = setupStory(playerName, worldName);
                                
                                engine.pushLayer(new LocalWorldLayer(engine, file, false));
                                // The cinematic is pushed after the world layer, so it sits above
                                // it. It is pushed only when the intro JSON exists.
                                if (Assets.getInstance().getLoader(JSONLoader.class)
                                        .opt("/cinematics/intro.json") != null) {
                                    engine.pushLayer(new CinematicLayer(engine, "/cinematics/intro.json"));
                                }
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * The first text box is pushed and the rest are chained after it with followedBy; an empty
     * list pushes nothing.
     */
    private void pushTextSequence(List<String> messages) {
        if (messages.size() == 0) return;
        TextBoxLayer l = new TextBoxLayer(engine, messages.get(0));
        for (int i = 1; i < messages.size(); ++i) {
            l.followedBy(new TextBoxLayer(engine, messages.get(i)));
        }
        engine.pushLayer(l);
    }

    /**
     * Date-seeded challenges include the GMT date in the path, giving one save per challenge per
     * day; others always reuse one path.
     */
    private String challengeSaveFile(Challenge chall) {
        if (chall.randomRuleSeed == Challenge.RandomRuleSeed.DATE) {
            return "challenges/" + chall.id + "_" + Util.getGMTDate();
        } else {
            return "challenges/" + chall.id;
        }
    }

    private void startChallenge(final Mode mode) {
        final Challenge chall = mode.optChallenge;
        ISaveSystem saveSys = getEngine().getSaveSystem();
        final String saveFile = challengeSaveFile(chall);
        // A date-seeded run whose save already exists counts as played today, so a message is
        // shown and nothing starts. Other challenges delete any old save so that each start is
        // fresh.
        if (chall.randomRuleSeed == Challenge.RandomRuleSeed.DATE) {
            if (saveSys.fileExists(saveFile)) {
                pushTextSequence(
                        Strings.getSequence("ui/challenges:challengeAlreadyPlayed"));
                return;
            }
        } else {
            if (saveSys.fileExists(saveFile)) {
                saveSys.delete(saveFile);
            }
        }

        // A one-element array lets the seed-entry layer store a value that the start runnable
        // reads later. It stays null when no manual seed is asked for.
        final Long[] seed = new Long[]{ null };

        // Challenge options, including the save path, a new temporary score file and the seed, are
        // parsed first, then launch arguments. An IOException from creating the temp file is
        // rethrown unchecked. The world layer is pushed before this menu is popped.
        final Runnable start = new Runnable() { @Override public void run() {
            GameConfig gameConfig = new GameConfig();
            gameConfig.setExtraPuns(mode.extraPuns);
            gameConfig.setExtraDamage(mode.extraDamage);

            try {
                File scoreFile = File.createTempFile("score", null);
                gameConfig.parse(chall.createOptions(
                        saveFile, scoreFile.getAbsolutePath(), seed[0])
                        .toArray(new String[0]));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            gameConfig.parse(LaunchConfig.arguments);
            engine.setConfig(gameConfig);

            engine.pushLayer(new LocalWorldLayer(engine,
                    saveSys.createFile(gameConfig.getFile()), gameConfig.isPermadeath()));
            engine.popLayer(ModeMenuLayer.this);
        }};

        // With a manual seed, the run starts only after the entry layer returns text, which is
        // parsed as a long.
        if (chall.manualSeed) {
            engine.pushLayer(new ChallengeSeedEntryMenuLayer(engine) {
                @Override
                protected void done(String text) {
                    close();
                    seed[0] = Long.parseLong(text);
                    start.run();
                }
            });
        } else {
            start.run();
        }
    }

    public void actionStartMode() {
        if (currentMode().optChallenge == null) startStoryMode();
        else
            startChallenge(currentMode());
    }

    /**
     * The world-name layer's close pops it directly, and done builds a story save with a fixed
     * player name to show a spoiler log for that world.
     */
    public void actionSpoilerLog() {
        engine.pushLayer(new WorldNameEntryMenuLayer(engine) {
            @Override
            public void close() {
                engine.popLayer(this);
            }
            @Override
            public void done(String worldName) {
                close();
                engine.popLayer(this);
                
                String playerName = "Lenna";
                ISaveFile file = setupStory(playerName, worldName);
                
                engine.pushLayer(new SpoilerLogLayer(engine, file));
            }
        });
    }

    /**
     * Story modes have no leaderboard and do nothing here. The query asks for dev and cheat
     * entries in dev mode, and for modded entries when any unofficial gameplay mods are listed.
     */
    public void actionLeaderboard() {
        Challenge chall = currentMode().optChallenge;
        if (chall == null) return;

        String query = "board=" + chall.boardId;
        if (LaunchConfig.devMode())
            query += "&show_dev=true&show_cheats=true";
        if (!Version.getUnofficialGameplayModsString().equals(""))
            query += "&show_mods=true";
        PlatformAPI.openWebPage(
            LaunchConfig.leaderboards() + "?" + query);
    }

    public void actionBack() {
        close();
    }

    /**
     * Example with a window width of 320 and scrollDir +1: x grows by 32 per call until 352 > 320,
     * when the mode swaps, refresh runs and x drops by 640 to -288. It then climbs by 32 to -32,
     * at which point it snaps to 0 and the scroll stops.
     */
    @Override
    protected void updateScroll() {
        if (scrollDir == 0)
            return;
        Rect2I windowRect = getWindowRect();
        if (nextModeIndex != modeIndex) {
            scrollPos = scrollPos.add(scrollDir*SCROLL_RATE, 0);
            if (scrollPos.x < -windowRect.width() || scrollPos.x > windowRect.width()) {
                modeIndex = nextModeIndex;
                refresh();
                scrollPos = scrollPos.add(-scrollDir*windowRect.width()*2, 0);
            }
        } else if (Math.abs(scrollPos.x) > SCROLL_RATE) {
            scrollPos = scrollPos.add(scrollDir*SCROLL_RATE, 0);
        } else {
            scrollPos = new Vec2I(0, 0);
            scrollDir = 0;
        }
    }
}
