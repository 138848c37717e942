/*
 * Keeps the frontend's settings in a ConfigStore backed by a game-local config.json, with each
 * setting addressed by a JSON pointer path. Each option enum carries the pointer that its typed
 * get and set pass to the store. Controller-to-player and per-group input entries build their
 * paths from strings at call time instead. getConfig creates one shared instance on first use, and
 * its constructor puts the defaults, enables autosave and then loads, in that order. Getters fall
 * back to fixed values when the store has none: 0.5 for sliders, false for flags, and player 0 or
 * 1 for controllers.
 */
package net.dorneto.inceptus.frontend;

import java.io.File;

import net.dorneto.inceptus.util.ConfigStore;
import net.dorneto.inceptus.util.Key;
import net.dorneto.inceptus.util.LegendFileUtil;
import net.dorneto.json.JSONPointer;

public class FrontendConfig {

  private ConfigStore store;

  private static FrontendConfig configInstance;

  /**
   * Float settings; jsonPointer is the store path, while name and description are display text and
   * are null on entries that have none.
   */
  public enum SliderOption {
    MUSIC_VOLUME("/volume/music",
        "Music",
        "F5 can be used to mute/unmute music from in-game."),
    SOUND_VOLUME("/volume/sound",
        "Sound",
        "F6 can be used to mute/unmute sound from in-game."),
    CAMERA_MOVE_SPEED("/cameraMoveSpeed",
        null,
        null),
    CAMERA_MOVE_AMOUNT("/cameraMoveAmount",
        null,
        null);

    public final String jsonPointer;
    public final String name;
    public final String description;

    private SliderOption(String jsonPointer, String name, String description) {
      this.jsonPointer = jsonPointer;
      this.name = name;
      this.description = description;
    }
  }

  /**
   * Flag settings laid out like SliderOption; only some entries carry display text.
   */
  public enum BoolOption {
    FULLSCREEN("/fullscreen",
        "Start Full-Screen",
        "This can be toggled in-game by pressing F11."),
    UPLOADSCORES("/scores/upload",
        null,
        null),
    GENDBG("/showWorldGen",
        "Show world generation",
        "Show what the world generator is doing in the background of the world generation screens. Contains flashing images."),
    SAFETY_WARNING("/safetyWarning",
        null,
        null),
    CAMERA_MOVE("/cameraMove",
        null,
        null),
    CAMERA_MOVE_ON_LOOK("/cameraMoveOnLook",
        null,
        null),
    CAMERA_MOVE_SMART("/cameraMoveSmart",
        null,
        null),
    SCREENSHAKE("/screenshake",
        null,
        null),
    GLITCH_EFFECTS("/glitchEffects",
        null,
        null),
    FLICKER_EFFECTS("/flickerEffects",
        null,
        null),
    ADVANCE_GRAPHICS("/advanceGraphics",
        null,
        null),
    SHADER("/shaderEnabled",
        null,
        null),
    STORY_TIMER("/storyModeTimer",
        null,
        null),
    STORY_COMPLETED("/storyCompleted",
        null,
        null),
    PRIVACY_MODE("/privacyMode",
        null,
        null);

    public final String jsonPointer;
    public final String name;
    public final String description;

    private BoolOption(String jsonPointer, String name, String description) {
      this.jsonPointer = jsonPointer;
      this.name = name;
      this.description = description;
    }
  }

  /**
   * String settings, laid out like SliderOption.
   */
  public enum StringOption {
    ;

    public final String jsonPointer;
    public final String name;
    public final String description;

    private StringOption(String jsonPointer, String name, String description) {
      this.jsonPointer = jsonPointer;
      this.name = name;
      this.description = description;
    }
  }

  /**
   * Puts every default into the store before autosave is turned on and before load runs; calling
   * setDefaults after load would put the defaults over whatever load read.
   */
  private FrontendConfig() {
    File gameLocalFile = LegendFileUtil.getGameLocalFile("config.json");
    this.store = new ConfigStore(gameLocalFile.getAbsolutePath());

    setDefaults();

    store.setAutosave(true);
    store.load();
  }

  /**
   * The camera slider defaults (0.25 and 0.2) differ from the 0.5 fallback in get, so they only
   * apply while an entry exists at their path.
   */
  private void setDefaults() {
    set(SliderOption.MUSIC_VOLUME, 0.5f);
    set(SliderOption.SOUND_VOLUME, 0.5f);
    set(SliderOption.CAMERA_MOVE_SPEED, 0.25f);
    set(SliderOption.CAMERA_MOVE_AMOUNT, 0.2f);
    set(BoolOption.FULLSCREEN, false);
    set(BoolOption.UPLOADSCORES, true);
    set(BoolOption.GENDBG, false);
    set(BoolOption.SAFETY_WARNING, true);
    set(BoolOption.CAMERA_MOVE, true);
    set(BoolOption.CAMERA_MOVE_ON_LOOK, false);
    set(BoolOption.CAMERA_MOVE_SMART, true);
    set(BoolOption.SCREENSHAKE, true);
    set(BoolOption.GLITCH_EFFECTS, true);
    set(BoolOption.FLICKER_EFFECTS, true);
    set(BoolOption.ADVANCE_GRAPHICS, true);
    set(BoolOption.SHADER, true);
    set(BoolOption.STORY_TIMER, false);
    set(BoolOption.STORY_COMPLETED, false);
    set(BoolOption.PRIVACY_MODE, false);
  }

  /**
   * Returns 0.5 whenever the store yields no float at the path, independent of setDefaults; for
   * example, CAMERA_MOVE_SPEED defaults to 0.25 but reads 0.5 if its entry is missing.
   */
  public float get(SliderOption option) {
    Float value = store.getFloat(option.jsonPointer);
    if (value == null) {
      return 0.5f;
    }
    return value;
  }

  public void set(SliderOption option, float value) {
    store.put(option.jsonPointer, value);
  }

  /**
   * A missing flag reads as false, even for options whose default is true, such as SHADER.
   */
  public boolean get(BoolOption option) {
    return store.getBool(option.jsonPointer, false);
  }

  public void set(BoolOption option, boolean value) {
    store.put(option.jsonPointer, value);
  }

  public String get(StringOption option) {
    return store.get(option.jsonPointer);
  }

  public void set(StringOption option, String value) {
    store.put(option.jsonPointer, value);
  }

  /**
   * The controller name is appended to the path without escaping, unlike the input paths below.
   */
  public void setControllerPlayer(String controller, int player) {
    store.put("/controllerPlayers/" + controller, player);
  }

  /**
   * With nothing stored, "controller2" maps to player 1 and every other name to player 0; for
   * example, "controller2" with no entry at /controllerPlayers/controller2 returns 1.
   */
  public int getControllerPlayer(String controller) {
    Integer player = store.getInt("/controllerPlayers/" + controller);

    if (player == null) {
      if ("controller2".equals(controller))
        return 1;
      return 0;
    }
    return player;
  }

  /**
   * Reads /input/ followed by the group and key name, each passed through JSONPointer.escape so
   * that each forms its own path segment; the result can be null, which callers must handle.
   */
  public Integer getInputValue(String group, Key key) {
    return store.getInt("/input/" +
        JSONPointer.escape(group) +
        "/" +
        JSONPointer.escape(key.name()));
  }

  /**
   * Writes to the same path that getInputValue reads, so both must keep the same escaping.
   */
  public void setInputValue(String group, Key key, Integer value) {
    store.put("/input/" + JSONPointer.escape(group) + "/" + JSONPointer.escape(key.name()), value);
  }

  /**
   * The first call builds the instance, which reads config.json; later calls return that same
   * instance.
   */
  public static FrontendConfig getConfig() {
    if (configInstance == null)
      configInstance = new FrontendConfig();
    return configInstance;
  }
}
