/*
 * Shows the end-of-run screen for a permadeath world, whether the player died or won. On creation
 * it stops the play timer and records the run's time, coin count and sorted artifacts. A state
 * machine driven by tick() then counts each row up on screen in order: a pause, then time, coins
 * and artifacts, each followed by a pause. When the count reaches DONE, done() pushes the end menu
 * that populateMenu fills. In expo mode there is no menu; any key restarts, and the run restarts
 * on its own after a minute.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;
import assets.LaunchConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.FileUtil;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.logic.layer.menu.ChallengeGIFLayer;
import net.dorneto.inceptus.logic.layer.menu.Menu;
import net.dorneto.inceptus.logic.layer.menu.MenuItem;
import net.dorneto.inceptus.logic.layer.menu.MenuLayer;
import net.dorneto.inceptus.logic.layer.menu.PlayerNameEntryMenuLayer;
import net.dorneto.inceptus.model.GameVar;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.save.ISaveSystem;
import net.dorneto.inceptus.util.ChallengeScore;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.Version;
import net.dorneto.inceptus.util.WorldTimer;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class PermadeathGameOverLayer extends GameLayer {

    /**
     * Number of steps a numeric row takes to count up; each tick adds total/INC_SPEED, but never
     * less than 1.
     */
    public static final int INC_SPEED = 30;

    /**
     * Chooses the menu config, the achievement and which menu items appear.
     */
    private Kind kind;
    private IWorld world;
    /**
     * Final values captured in the constructor; the display* fields below count up toward them.
     */
    private long time;
    private int coins;
    private List<GameItem> artifacts;
    private IPindxed colors;

    /**
     * Wall-clock milliseconds when the current state was entered; getStateTime() measures from
     * here.
     */
    private long stateStartTime;
    private State state;
    private long displayTime;
    private int displayCoins;
    private List<GameItem> displayArtifacts;

    /**
     * Milliseconds to wait in INIT and after each row finishes before moving on.
     */
    private static final long DELAY_PAUSE = 1000;

    public static enum Row {
        TIME,
        COINS,
        ARTIFACTS
    }

    /**
     * The order values let showTime(), showCoins() and showArtifacts() test "this row or later"
     * with a single comparison.
     */
    private static enum State {
        INIT(0),
        COUNT_TIME(1),
        COUNT_COINS(2),
        COUNT_ARTIFACTS(3),
        DONE(4)
        ;
        State(int order) {
            this.order = order;
        }
        public final int order;
    }

    public static enum Kind {
        DEATH("/menus/permadeath-gameover.json"),
        WIN("/menus/permadeath-win.json");

        private String configFile;

        private Kind(String configFile) {
            this.configFile = configFile;
        }

        public JSON config() {
            // Loaded through the shared JSON loader each time it is called, using the path given
            // to the constant.
            return Assets.getInstance().getLoader(JSONLoader.class).get(configFile);
        }
    }

    public PermadeathGameOverLayer(GameEngine engine, Kind kind) {
        super(engine);
        this.kind = kind;
        this.colors = new Pindxed();
        this.world = engine.getWorld();
        // Without a world there is nothing to count, so the layer starts in DONE with zero totals.
        if (world != null) {
            WorldTimer playTimer = engine.getPlayTimer();
            // Pausing first keeps the recorded total and any later score equal to the moment the
            // run ended.
            playTimer.pause();
            this.time = playTimer.getTotal();
            PlayerData playerData = world.getPlayerData();
            this.coins = playerData.getCoins();
            Inventory inv = playerData.getInventory();
            this.artifacts =
                    inv.getSortedView(Inventory.config().getString("gameOverDisplay"));
            setState(State.INIT);
        } else {
            setState(State.DONE);
        }

        String board = engine.getConfig().getBoardId();
        // Only a win on a challenge board unlocks the achievement, keyed by the board id.
        if (kind == Kind.WIN && board != null) {
            PlatformAPI.setAchievement("challenge_"+board);
        }
    }

    public JSON config() {
        return kind.config();
    }

    protected State getState() {
        return state;
    }
    /**
     * Every call resets the state clock, even when the state does not change; tick() uses that to
     * restart the pause after a row completes.
     */
    protected void setState(State state) {
        this.state = state;
        stateStartTime = new Date().getTime();
        // DONE snaps every row to its final value, which is how a key press skips the count-up.
        if (state == State.DONE) {
            displayTime = time;
            displayCoins = coins;
            displayArtifacts = artifacts;
        } else if (state == State.INIT) {
            displayTime = 0;
            displayCoins = 0;
            displayArtifacts = new ArrayList<>();
        } else {
            // Entering a counting state whose row already equals its total plays the confirm
            // sound, so re-entering the state marks the end of that row's count.
            if (state == State.COUNT_TIME &&
                time == displayTime) {
                sfxConfirm();
            } else if (state == State.COUNT_COINS &&
                    coins == displayCoins) {
                sfxConfirm();
            } else if (state == State.COUNT_ARTIFACTS &&
                    artifacts.size() == displayArtifacts.size()) {
                sfxConfirm();
            }
        }
    }
    protected long getStateTime() {
        // Milliseconds since the last setState call.
        return new Date().getTime()-stateStartTime;
    }

    public IPindxed getColors() {
        return colors;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory viewFactory,
            ILayerView<?> back) {
        return viewFactory.makePermadeathGameOverLayer(back, this);
    }

    /**
     * True from COUNT_TIME onward, so a row stays visible once its count has started.
     */
    public boolean showTime() {
        return state.order >= State.COUNT_TIME.order;
    }

    public boolean showCoins() {
        return state.order >= State.COUNT_COINS.order;
    }

    public boolean showArtifacts() {
        return state.order >= State.COUNT_ARTIFACTS.order;
    }

    /**
     * Only in the final state, and only when the config is in expo mode.
     */
    public boolean showExpoModeAd() {
        return state == State.DONE && engine.getConfig().isExpo();
    }

    public long getDisplayTime() {
        return displayTime;
    }
    public int getDisplayCoins() {
        return displayCoins;
    }
    public List<GameItem> getDisplayArtifacts() {
        return displayArtifacts;
    }

    @Override
    public boolean onKeyDown(Key key) {
        if (super.onKeyDown(key))
            return true;

        // While counting, confirm, cancel or pause skips straight to the final totals.
        if (getState() != State.DONE) {
            if (key.isConfirm() || key.isCancel() || key.isPause()) {
                setState(State.DONE);
                sfxConfirm();
                return true;
            }
        } else {
            // Once done, keys matter here only in expo mode, where they restart; otherwise the
            // pushed menu handles input.
            if (engine.getConfig().isExpo()) {
                if (key.isConfirm() || key.isCancel() || key.isPause()) {
                    doRetry();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isWin() {
        return kind == Kind.WIN;
    }

    /**
     * Builds a challenge score from this run, writes it to the configured score file, returns to
     * the title and asks for a player name. The timelapse is flushed first so the file checked
     * below holds the whole run.
     */
    protected void doSaveScore() {
        world.getSaveFile().flushTimelapse();

        WorldPersist persist =
                (WorldPersist)world.getPersist(Persist.Kind.WORLD);
        Long seed = null;
        GameVar var = persist.getVar("seed");
        // Seed stays null when the world has no "seed" variable, and the score then records an
        // empty string.
        if (var != null)
            seed = var.getLong();
        String board = engine.getConfig().getBoardId();
        final File scoreFile = new File(engine.getConfig().getScoreFile());

        File tl = world.getSaveFile().getTimelapse();
        // The GIF path is the score file path with ".gif" appended.
        File gif = new File(engine.getConfig().getScoreFile()+".gif");
        // The copy is tried only when a timelapse file exists; if it fails, the trace is printed
        // and saving goes on without it.
        if (tl.isFile()) {
            try {
                FileUtil.copy(gif, tl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<String> artifactIds = new ArrayList<>();
        for (GameItem item : artifacts) {
            artifactIds.add(item.id());
        }
        final ChallengeScore score = new ChallengeScore(
                isWin(),
                board,
                "",
                -1,
                Version.getUnofficialGameplayModsString(),
                (LaunchConfig.devMode() ? "devMode" : ""),
                (seed!=null? seed.toString() : ""),
                coins,
                artifactIds,
                "",
                "",
                gif.isFile() ? gif.getAbsolutePath() : "",
                "",
                "",
                new Date().getTime(),
                time,
                LaunchConfig.devMode(),
                engine.getConfig().getDaily()
        );
        // A failed write is only printed; the name prompt still appears.
        try {
            score.saveTemp(scoreFile);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // The exit runs before the name layer is pushed, so that prompt sits on top of what
        // exitToTitle leaves.
        doQuit();

        engine.pushLayer(new PlayerNameEntryMenuLayer(engine) {
            @Override protected String initialText() {
                return "";
            }

            // Replaces the name prompt with the GIF layer, passing the same score file, score and
            // typed name.
            @Override public void done(String name) {
                engine.popLayer(this);
                engine.pushLayer(new ChallengeGIFLayer(engine, scoreFile, score, name));
            }
        });
    }

    protected void doQuit() {
        engine.exitToTitle();
    }

    /**
     * Deletes the current world's save by name and starts a new local world from the original
     * config file, keeping its permadeath setting. Needs a current world.
     */
    public static void restart(GameEngine engine) {
        IWorld world = engine.getWorld();
        GameConfig origConf = engine.getConfig();
        ISaveSystem saveSystem = engine.getSaveSystem();

        saveSystem.delete(world.getSaveFile().getName());
        engine.pushLayer(new LocalWorldLayer(engine,
                saveSystem.createFile(origConf.getFile()),
                origConf.isPermadeath()));
    }

    protected void doRetry() {
        restart(engine);
    }

    /**
     * Story mode never offers Save GIF. Retry appears only after a death and only when the config
     * allows it. A story win gets save, continue or quit choices in place of plain Quit; every
     * other case gets Quit.
     */
    protected void populateMenu(Menu menu) {
        boolean story = engine.getConfig().isStoryMode();

        if (!story) {
            menu.add(new MenuItem("Save GIF", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    doSaveScore();
                }
            }));
        }

        if (kind != Kind.WIN &&
                getEngine().getConfig().isAllowRetry()) {
            menu.add(new MenuItem("Retry", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    doRetry();
                }
            }));
        }

        if (kind != Kind.WIN || !story) {
            menu.add(new MenuItem("Quit", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    doQuit();
                }
            }));
        }

        if (kind == Kind.WIN && story) {
            menu.add(new MenuItem("Save & continue", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    // The layer is popped only in the callback, after the save finishes.
                    engine.save(new Runnable() {
                        @Override
                        public void run() {
                            engine.popLayer(PermadeathGameOverLayer.this);
                        }
                    });
                }
            }));
            menu.add(new MenuItem("Continue", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    engine.popLayer(PermadeathGameOverLayer.this);
                }
            }));
            menu.add(new MenuItem("Save & quit", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    engine.save(new Runnable() {
                        @Override
                        public void run() {
                            doQuit();
                        }
                    });
                }
            }));
            menu.add(new MenuItem("Quit without saving", new MenuItem.IListener() {
                @Override
                public void onChoose(MenuItem item) {
                    doQuit();
                }
            }));
        }
    }

    protected void done() {
        // Expo mode has no menu; key presses and the one-minute timer restart the run.
        if (engine.getConfig().isExpo())
            return;

        Menu menu = new Menu();
        populateMenu(menu);

        MenuLayer layer = new MenuLayer(engine, menu);
        // The menu is drawn transparent at the bottom, no wider than 14, so the counted rows above
        // stay visible.
        layer.setMaxMenuWidth(14);
        layer.setPosition(MenuLayer.Position.BOTTOM);
        layer.setTransparent(true);
        engine.pushLayer(layer);
    }

    @Override
    public void tick() {
        super.tick();

        switch (getState()) {
        case INIT:
            if (getStateTime() > DELAY_PAUSE) {
                setState(State.COUNT_TIME);
            }
            break;
        case COUNT_TIME:
            // Once the row has reached its total, wait DELAY_PAUSE before the next row.
            if (displayTime == time) {
                if (getStateTime() > DELAY_PAUSE) {
                    setState(State.COUNT_COINS);
                }
            } else {
                // Example: time 95000 gives a step of 3166; after 30 ticks the value is 94980, so
                // the 31st tick overshoots, clamps to 95000 and re-enters COUNT_TIME, which plays
                // the sound and restarts the pause.
                displayTime += Math.max(time/INC_SPEED, 1);
                if (displayTime >= time) {
                    displayTime = time;
                    setState(State.COUNT_TIME);
                }
            }
            break;
        case COUNT_COINS:
            if (displayCoins == coins) {
                if (getStateTime() > DELAY_PAUSE) {
                    setState(State.COUNT_ARTIFACTS);
                }
            } else {
                // Small totals count one per tick, since integer division gives 0: ten coins take
                // ten ticks.
                displayCoins += Math.max(coins/INC_SPEED, 1);
                if (displayCoins >= coins) {
                    displayCoins = coins;
                    setState(State.COUNT_COINS);
                }
            }
            break;
        case COUNT_ARTIFACTS:
            if (displayArtifacts.size() == artifacts.size()) {
                if (getStateTime() > DELAY_PAUSE) {
                    setState(State.DONE);
                }
            } else if (getStateTime() > 200) {
                setState(State.COUNT_ARTIFACTS);
                displayArtifacts.add(artifacts.get(displayArtifacts.size()));
                // After the last item, entering the state again plays the confirm sound and starts
                // the final pause.
                if (displayArtifacts.size() == artifacts.size()) {
                    setState(State.COUNT_ARTIFACTS);
                }
            }
            break;
        case DONE:
            done();
            break;
        }

        // In expo mode the layer restarts the run by itself after more than 60 seconds.
        if (engine.getConfig().isExpo() &&
                getTimeElapsed() > 60.0) {
            doRetry();
        }
    }

    @Override
    public String getMusic() {
        // Music comes from the chosen kind's config; optString is used, so a missing "music" key
        // does not throw.
        return config().optString("music");
    }
}
