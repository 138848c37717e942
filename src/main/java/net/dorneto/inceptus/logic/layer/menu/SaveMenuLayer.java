/*
 * Builds the pause, game-over and win menu, choosing its entries from the layer's kind, whether
 * the world is permadeath, whether saving is allowed, and whether expo mode is on. The kind also
 * selects a JSON config, with a separate file for permadeath worlds, and that config supplies the
 * music. The constructor builds the menu once, after the kind is set. Continue runs a listener
 * supplied from outside, and the save entries hand engine.save a callback that then continues or
 * returns to the title. Death and win menus stay hidden until a short delay has passed.
 */
package net.dorneto.inceptus.logic.layer.menu;

import assets.Assets;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.PermadeathGameOverLayer;
import net.dorneto.inceptus.view.ILayerView;
import net.dorneto.inceptus.view.ILayerViewFactory;
import net.dorneto.json.JSON;

public class SaveMenuLayer extends MenuLayer {

    /**
     * Each kind holds a normal and a permadeath config path. NORMAL uses the same file for both,
     * so permadeath changes nothing for the pause menu.
     */
    public static enum Kind {
        NORMAL("/menus/paused.json", "/menus/paused.json"),
        DEATH("/menus/gameover.json", "/menus/permadeath-gameover.json"),
        WIN("/menus/win.json", "/menus/permadeath-win.json");

        private String configFile;
        private String permadeathConfigFile;

        private Kind(String configFile, String permadeathConfigFile) {
            this.configFile = configFile;
            this.permadeathConfigFile = permadeathConfigFile;
        }

        /**
         * Fetches the JSON loader from the Assets singleton on every call and returns the
         * permadeath path's config when the flag is set.
         */
        public JSON config(boolean permadeath) {
            JSONLoader jdb = Assets.getInstance().getLoader(JSONLoader.class);
            if (permadeath)
                return jdb.get(permadeathConfigFile);
            return jdb.get(configFile);
        }
    }

    /**
     * Stays null until setContinueListener is called. While it is null, choosing Continue does
     * nothing.
     */
    protected Runnable continueListener;
    protected Kind kind;

    public SaveMenuLayer(GameEngine engine, Kind kind) {
        // A null menu goes to the superclass because makeSaveMenu reads the kind field, which can
        // only be assigned after super returns.
        super(engine, null);
        this.kind = kind;
        menu = makeSaveMenu();
    }

    public SaveMenuLayer(GameEngine engine) {
        this(engine, Kind.NORMAL);
    }

    protected boolean isPermadeath() {
        return engine.getWorld().isPermadeath();
    }

    public JSON config() {
        return kind.config(isPermadeath());
    }

    private String saveAndQuitText() {
        return "Save & quit";
    }

    /**
     * Saving needs both story mode in the engine config and the world's own permission.
     */
    protected boolean canSave() {
        return engine.getConfig().isStoryMode() && engine.getWorld().canSave();
    }

    private String quitWithoutSaveText() {
        if (!canSave()) return "Quit";
        return "Quit without saving";
    }

    private String disconnectText() {
        return "Disconnect";
    }

    protected boolean isExpo() {
        return engine.getConfig().isExpo();
    }

    protected Menu makeSaveMenu() {
        menu = new Menu();

        // Continue is left out only for a death menu in a permadeath world. A permadeath win still
        // offers it.
        if (kind != Kind.DEATH || !isPermadeath())
            menu.add(new MenuItem("Continue", new MenuItem.IListener() {
                @Override public void onChoose(MenuItem mi) {
                    doContinue();
                }
            }));

        // Save entries follow the same permadeath-death rule and are also hidden in expo mode.
        // Without saving, only the plain quit entry remains.
        if (canSave() && !isExpo() && (kind != Kind.DEATH || !isPermadeath())) {
            // "Save & continue" needs retry to be allowed. Choosing it passes doContinue to
            // engine.save as the callback, so continuing is left to the save step.
            if (engine.getConfig().isAllowRetry()) {
                menu.add(new MenuItem("Save & continue", new MenuItem.IListener() {
                    @Override public void onChoose(MenuItem mi) {
                        engine.save(new Runnable() {
                            @Override public void run() {
                                doContinue();
                            } });
                        }
                    }));
            }

            menu.add(new MenuItem(saveAndQuitText(), new MenuItem.IListener() {
                @Override public void onChoose(MenuItem mi) {
                    engine.save(new Runnable() {
                        @Override public void run() {
                            doQuit();
                        } });
                }
            }));
        }

        if (kind == Kind.NORMAL)
            menu.add(new MenuItem("Options", new MenuItem.IListener() {
                @Override public void onChoose(MenuItem mi) {
                    doOptions();
                }
            }));

        if (isExpo()) {
            menu.add(new MenuItem("Restart", new MenuItem.IListener() {
                @Override public void onChoose(MenuItem mi) {
                    PermadeathGameOverLayer.restart(engine);
                }
            }));
        } else {
            // The label reads "Quit" when saving is unavailable, because "without saving" would
            // imply a choice the menu does not offer.
            menu.add(new MenuItem(quitWithoutSaveText(), new MenuItem.IListener() {
                @Override public void onChoose(MenuItem mi) {
                    doQuit();
                }
            }));
        }

        // Index 0 is whichever entry was added first, usually Continue, or Save/Quit on a
        // permadeath death menu.
        menu.setDefaultIndex(0);

        return menu;
    }

    public void setContinueListener(Runnable listener) {
        continueListener = listener;
    }

    protected void doOptions() {
        OptionsMenuLayer opl = new OptionsMenuLayer(engine);
        opl.setTitleMenu(false);
        engine.pushLayer(opl);
    }

    protected void doContinue() {
        if (continueListener != null)
            continueListener.run();
    }

    protected void doQuit() {
        engine.exitToTitle();
    }

    public boolean isDeath() {
        return kind == Kind.DEATH;
    }

    public boolean isWin() {
        return kind == Kind.WIN;
    }


    /** Delay in seconds before the menu is shown in the case of
     *  death or win.
     */
    public static final double NONNORMAL_SHOW_DELAY = 0.3;

    /**
     * A pause menu shows at once. Death and win menus appear only once more than 0.3 seconds have
     * elapsed, so exactly 0.3 still hides them.
     */
    @Override
    public boolean showMenu() {
        return kind == Kind.NORMAL || getTimeElapsed() > NONNORMAL_SHOW_DELAY;
    }

    @Override
    public ILayerView<?> getView(ILayerViewFactory factory,
            ILayerView<?> current) {
        return factory.makeSaveMenuLayerView(current,this);
    }

    @Override
    public String getMusic() {
        return config().optString("music");
    }
}
