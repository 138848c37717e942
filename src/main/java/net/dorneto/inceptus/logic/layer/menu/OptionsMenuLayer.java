/*
 * The options menu, whose items come from a JSON menu file and send action commands here.
 * handleAction maps each command to a method that flips, cycles or steps a setting in the
 * FrontendConfig singleton and then calls refresh. The exceptions are keyboard configuration,
 * which pushes a layer; art style, which restarts the engine; and back, which closes the menu.
 * rootParameters supplies current settings as "On"/"Off" labels and 0 to 10 numbers for the menu
 * text. Commands and predicates not handled here fall through to the parent. Sliders step by 0.01
 * and are clamped to 0 to 1.
 */
package net.dorneto.inceptus.logic.layer.menu;

import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.frontend.FrontendConfig;
import net.dorneto.inceptus.frontend.FrontendConfig.BoolOption;
import net.dorneto.inceptus.frontend.FrontendConfig.SliderOption;
import net.dorneto.inceptus.view.ISoundService;
import net.dorneto.inceptus.view.IViewService;
import net.dorneto.json.JSON;

public class OptionsMenuLayer extends FancyTitleMenuLayer {

    public OptionsMenuLayer(GameEngine engine) {
        super(engine, "/menus/options.json");
    }

    /**
     * A "left" action gives -0.01, and any other action gives +0.01, so a confirm on a slider
     * raises it.
     */
    protected double meterAction(String action) {
        return action.equals("left") ? -0.01 : +0.01;
    }

    @Override
    protected void handleAction(String action, JSON scope) {
        // The command comes from the item's JSON scope, while action carries the input that
        // triggered it.
        String actionCommand = scope.asString();
        if ("back".equals(actionCommand)) {
            close();
        } else if ("music".equals(actionCommand)) {
            actionMusic(meterAction(action));
        } else if ("sound".equals(actionCommand)) {
            actionSound(meterAction(action));
        } else if ("fullscreen".equals(actionCommand)) {
            actionFullscreen();
        } else if ("shader".equals(actionCommand)) {
            actionShader();
        } else if ("storyTimer".equals(actionCommand)) {
            actionStoryTimer();
        } else if ("gendbg".equals(actionCommand)) {
            actionGenDbg();
        } else if ("camera".equals(actionCommand)) {
            actionCamera();
        } else if ("screenshake".equals(actionCommand)) {
            actionScreenShake();
        } else if ("glitchEffects".equals(actionCommand)) {
            actionGlitchEffects();
        } else if ("flickerEffects".equals(actionCommand)) {
            actionFlickerEffects();
        } else if ("artStyle".equals(actionCommand)) {
            actionArtStyle();
        } else if ("cameraSpeed".equals(actionCommand)) {
            actionCameraSpeed(meterAction(action));
        } else if ("cameraAmount".equals(actionCommand)) {
            actionCameraAmount(meterAction(action));
        } else if ("configurekeyboard".equals(actionCommand)) {
            actionConfigureKeyboard();
        } else if ("privacyMode".equals(actionCommand)) {
            actionPrivacyMode();
        } else {
            super.handleAction(action, scope);
        }
    }

    @Override
    protected boolean checkPredicate(String predicate) {
        if ("isTitleMenu".equals(predicate)) {
            return isTitleMenu();
        }
        return super.checkPredicate(predicate);
    }

    protected void actionConfigureKeyboard() {
        engine.pushLayer(new KeyboardConfigureLayer(engine));
    }

    protected void actionFullscreen() {

        IViewService vs = engine.getViewService();
        // Targets the opposite of the current state. The config write and refresh are left to the
        // Runnable passed to setFullscreen, and fs is final so that Runnable can capture it.
        final boolean fs = !vs.isFullscreen();
        vs.setFullscreen(fs, new Runnable(){
            @Override
            public void run() {
                FrontendConfig.getConfig().set(FrontendConfig.BoolOption.FULLSCREEN, fs);
                refresh();
            }
        });
    }

    protected void actionShader() {
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.SHADER,
                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.SHADER));
        refresh();
    }

    protected void actionStoryTimer() {
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.STORY_TIMER,
                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.STORY_TIMER));
        refresh();
    }

    protected void actionPrivacyMode() {
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.PRIVACY_MODE,
                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.PRIVACY_MODE));
        refresh();
    }

    protected void actionScreenShake() {
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.SCREENSHAKE,
                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.SCREENSHAKE));
        refresh();
    }

    protected void actionGlitchEffects() {
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.GLITCH_EFFECTS,
                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.GLITCH_EFFECTS));
        refresh();
    }

    protected void actionFlickerEffects() {
        FrontendConfig.getConfig().set(FrontendConfig.BoolOption.FLICKER_EFFECTS,
                !FrontendConfig.getConfig().get(FrontendConfig.BoolOption.FLICKER_EFFECTS));
        refresh();
    }

    protected void actionArtStyle() {
        getEngine().restart();
    }

    /**
     * Cycles the three camera flags through Off, Pos (move only), Look, Smart and back to Off;
     * getCameraSetting reads the same states back as those labels.
     */
    protected void actionCamera() {
        FrontendConfig config = FrontendConfig.getConfig();
        if (!config.get(FrontendConfig.BoolOption.CAMERA_MOVE)) {
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE, true);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK, false);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_SMART, false);
        } else if (!config.get(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK)
                && !config.get(FrontendConfig.BoolOption.CAMERA_MOVE_SMART)) {
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE, true);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK, true);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_SMART, false);
        } else if (!config.get(FrontendConfig.BoolOption.CAMERA_MOVE_SMART)) {
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE, true);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK, false);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_SMART, true);
        } else {
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE, false);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK, false);
            config.set(FrontendConfig.BoolOption.CAMERA_MOVE_SMART, false);
        }
        refresh();
    }

    protected void actionCameraSpeed(double delta) {
        FrontendConfig cfg = FrontendConfig.getConfig();
        // Clamped after the step, so 0.995 plus 0.01 stores 1.
        cfg.set(SliderOption.CAMERA_MOVE_SPEED,
                (float)Math.min(1, Math.max(0,
                        (cfg.get(SliderOption.CAMERA_MOVE_SPEED)+delta))));
        refresh();
    }

    protected void actionCameraAmount(double delta) {
        FrontendConfig cfg = FrontendConfig.getConfig();
        cfg.set(SliderOption.CAMERA_MOVE_AMOUNT,
                (float)Math.min(1, Math.max(0,
                        (cfg.get(SliderOption.CAMERA_MOVE_AMOUNT)+delta))));
        refresh();
    }

    protected void actionGenDbg() {
        FrontendConfig cfg = FrontendConfig.getConfig();
        cfg.set(BoolOption.GENDBG, !cfg.get(BoolOption.GENDBG));
        refresh();
    }

    protected void actionMusic(double delta) {
        ISoundService soundService = engine.getSoundService();
        // The current volume is read from the sound service rather than the config; the clamped
        // result is then written to both.
        double v = Math.min(1.0, Math.max(0.0, soundService.getMusicVolume()+delta));
        FrontendConfig.getConfig().set(SliderOption.MUSIC_VOLUME, (float)v);
        soundService.setMusicVolume(v);
        refresh();
    }

    protected void actionSound(double delta) {
        ISoundService soundService = engine.getSoundService();
        double v = Math.min(1.0, Math.max(0.0, soundService.getSoundVolume()+delta));
        FrontendConfig.getConfig().set(SliderOption.SOUND_VOLUME, (float)v);
        soundService.setSoundVolume(v);
        // Plays the beep named by this menu's soundTestBeep entry after the new volume is applied.
        soundService.playSound(config().getString("soundTestBeep"));
        refresh();
    }

    /**
     * Look is tested before Smart, so if both flags are set the label is Look.
     */
    protected String getCameraSetting() {
        FrontendConfig config = FrontendConfig.getConfig();
        if (!config.get(FrontendConfig.BoolOption.CAMERA_MOVE))
            return "Off";
        if (config.get(FrontendConfig.BoolOption.CAMERA_MOVE_ON_LOOK))
            return "Look";
        if (config.get(FrontendConfig.BoolOption.CAMERA_MOVE_SMART))
            return "Smart";
        return "Pos";
    }

    @Override
    protected JSON rootParameters() {
        // Volumes and camera sliders are scaled from 0 to 1 up to 0 to 10, so 0.75 shows as 7.5.
        double mv = engine.getSoundService().getMusicVolume()*10;
        double sv = engine.getSoundService().getSoundVolume()*10;
        return JSON.object(
            "musicVolume",mv,
            "soundVolume", sv,
            "cameraSpeed", FrontendConfig.getConfig().get(SliderOption.CAMERA_MOVE_SPEED)*10f,
            "cameraAmount", FrontendConfig.getConfig().get(SliderOption.CAMERA_MOVE_AMOUNT)*10f,
            "fullscreen", engine.getViewService().isFullscreen() ? "On" : "Off",
            "screenshake", FrontendConfig.getConfig().get(BoolOption.SCREENSHAKE) ? "On" : "Off",
            "gendbg", FrontendConfig.getConfig().get(BoolOption.GENDBG) ? "On" : "Off",
            "glitchEffects", FrontendConfig.getConfig().get(BoolOption.GLITCH_EFFECTS) ? "On" : "Off",
            "flickerEffects", FrontendConfig.getConfig().get(BoolOption.FLICKER_EFFECTS) ? "On" : "Off",
            "camera", getCameraSetting(),
            "shader", FrontendConfig.getConfig().get(BoolOption.SHADER) ? "On" : "Off",
            "storyTimer", FrontendConfig.getConfig().get(BoolOption.STORY_TIMER) ? "On" : "Off",
            "privacyMode", FrontendConfig.getConfig().get(BoolOption.PRIVACY_MODE) ? "On" : "Off"
        );
    }

}
