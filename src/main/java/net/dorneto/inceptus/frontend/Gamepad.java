/*
 * Polls one GLFW gamepad and turns its buttons and axes into the game's Key set, forwarding each
 * press and release to the shared AWTGameControls along with this pad's index. setDevice attaches
 * a GLFW joystick id or clears it. processInputs is then called per poll and copies the previous
 * key set before reading the new state, so that isControlChanging can compare the two polls. Every
 * key change also stamps lastInputTime, which isInactive measures against a ten-second limit. One
 * physical button can drive several Keys at once, such as A for both ACTION_SWORD and CONFIRM1.
 */
package net.dorneto.inceptus.frontend;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

public class Gamepad implements IGameControls.IGamepad {

  /**
   * Threshold on axis values, which GLFW reports in the range -1 to 1; stick directions and
   * trigger presses count only beyond it.
   */
  public static final float DEADZONE_MIN = 0.5f;
  public static final long DURATION_INACTIVE = 10000; // 10 seconds

  protected boolean configured = false;

  protected AWTGameControls controls;
  protected int padIndex;
  /**
   * GLFW joystick id of the attached device, null while detached.
   */
  protected Integer jid = null;
  /**
   * Reused buffer that glfwGetGamepadState fills on each poll.
   */
  protected GLFWGamepadState state;

  protected float deadzone = DEADZONE_MIN;

  protected EnumSet<Key> controlsDown = EnumSet.noneOf(Key.class);

  /**
   * Keys down as of the previous poll, copied at the start of processInputs.
   */
  protected EnumSet<Key> lastControlsDown = EnumSet.noneOf(Key.class);
  /**
   * Milliseconds of the last key change; it starts at 0, so a pad with no input yet counts as
   * inactive.
   */
  protected long lastInputTime;

  public Gamepad(AWTGameControls controls, int padIndex) {
    this.padIndex = padIndex;
    this.controls = controls;
    state = GLFWGamepadState.create();
  }

  @Override
  public void setDevice(Object device) {
    if (device == null) {
      System.out.println("Gamepad " + padIndex + " device removed.");
      jid = null;
    } else if (device instanceof Integer) {
      jid = (Integer) device;
      System.out.println("Gamepad " + padIndex + " device attached: " + getName());
    } else {
      // Only Integer joystick ids or null are accepted.
      throw new IllegalArgumentException("Invalid gamepad device: " + device);
    }
  }

  @Override
  public Object getDevice() {
    return jid;
  }

  public String toString() {
    if (jid == null) {
      return "Gamepad: null";
    }
    return "Gamepad: " + GLFW.glfwGetGamepadName(jid);
  }

  private static long now() {
    return new Date().getTime();
  }

  /**
   * For example, a last change 12000 ms ago gives 12000, which is above DURATION_INACTIVE, so
   * isInactive returns true.
   */
  public long inactivityDuration() {
    return now() - lastInputTime;
  }

  public boolean isInactive() {
    return inactivityDuration() > DURATION_INACTIVE;
  }

  @Override
  public boolean isAttached() {
    return jid != null;
  }

  public void processInputs() {
    // Copied before any setButtonState call in this poll, including in the detached branch, so
    // isControlChanging also reports the releases caused by detaching.
    lastControlsDown = controlsDown.clone();
    // A detached pad releases any button it still holds, since nothing more is read here.
    if (jid == null) {
      // Iterates a copy because setButtonState removes keys from controlsDown, which would break
      // iteration over the live set.
      for (Key key : controlsDown.clone())
        setButtonState(key, false);
      return;
    }

    // If the joystick no longer reports as a gamepad, the device is dropped, so later polls
    // release its buttons and return at once.
    if (!GLFW.glfwJoystickIsGamepad(jid)) {
      setDevice(null);
      return;
    }

    // Indices follow GLFW's standard gamepad layout: buttons 0 to 3 are A, B, X and Y, 4 and 5 are
    // the bumpers, 6 is Back, 7 is Start, and 11 to 14 are d-pad up, right, down and left; axes 0
    // and 1 are the left stick x and y, and 4 and 5 are the left and right triggers.
    GLFW.glfwGetGamepadState(jid, state);
    setButtonState(Key.TAB_LEFT, state.buttons(4) == 1);
    setButtonState(Key.TAB_RIGHT, state.buttons(5) == 1);

    setButtonState(Key.ACTION_SWORD, state.buttons(0) == 1);
    setButtonState(Key.ACTION_X, state.buttons(2) == 1);
    setButtonState(Key.ACTION_Y, state.buttons(3) == 1);
    setButtonState(Key.ACTION_B, state.buttons(1) == 1);
    // Shield and strafe accept either a bumper or a trigger; a trigger rests at -1, so it must
    // pass 0.5 to count.
    setButtonState(Key.ACTION_SHIELD, state.buttons(5) == 1 || state.axes(5) > deadzone);
    setButtonState(Key.STRAFE, state.buttons(4) == 1 || state.axes(4) > deadzone);
    setButtonState(Key.MAP, state.buttons(6) == 1);

    setButtonState(Key.CONFIRM1, state.buttons(0) == 1);
    setButtonState(Key.CANCEL1, state.buttons(1) == 1);
    setButtonState(Key.PAUSE1, state.buttons(7) == 1);

    setButtonState(Key.TEXT_CANCEL, state.buttons(1) == 1);
    setButtonState(Key.TEXT_CONFIRM, state.buttons(7) == 1);

    // GLFW's stick y grows downward, so up needs y below -0.5; a y of -0.7 presses UP, while -0.3
    // leaves it released.
    setButtonState(Key.UP, state.buttons(11) == 1 || state.axes(1) < -deadzone);
    setButtonState(Key.DOWN, state.buttons(13) == 1 || state.axes(1) > deadzone);
    setButtonState(Key.LEFT, state.buttons(14) == 1 || state.axes(0) < -deadzone);
    setButtonState(Key.RIGHT, state.buttons(12) == 1 || state.axes(0) > deadzone);
  }

  /**
   * Returns when the key already has the requested state, so the timestamp and callbacks fire only
   * on real transitions.
   */
  private void setButtonState(Key key, boolean pressed) {
    if (controlsDown.contains(key) == pressed)
      return;
    if (pressed || controlsDown.contains(key) != pressed)
      lastInputTime = now();

    if (pressed)
      controlsDown.add(key);
    else
      controlsDown.remove(key);

    // The controls hear a press only if they do not already report the key down, and a release
    // only if they do, so a key they already hold is not pressed again.
    if (controls != null) {
      if (controls.isControlDown(key) && !pressed)
        controls.handleGamepadRelease(key, padIndex);
      else if (!controls.isControlDown(key) && pressed)
        controls.handleGamepadPress(key, padIndex);
    }
  }

  @Override
  public Set<Key> getControlState() {
    // Returns the live set, so callers see the changes made by later polls.
    return controlsDown;
  }

  @Override
  public boolean isControlDown(Key key) {
    return controlsDown.contains(key);
  }

  @Override
  public boolean isControlChanging(Key key) {
    return controlsDown.contains(key) != lastControlsDown.contains(key);
  }

  @Override
  public String getName() {
    if (jid == null)
      return null;
    else
      return GLFW.glfwGetGamepadName(jid);
  }

  @Override
  public String getButtonName(Key key) {
    // Labels match the button indices read in processInputs, which is why TAB_RIGHT and
    // ACTION_SHIELD share "RB"; keys not listed return null.
    switch (key) {
      case MENU_UP:
      case UP:
        return "^";
      case MENU_RIGHT:
      case RIGHT:
        return ">";
      case MENU_DOWN:
      case DOWN:
        return "_";
      case MENU_LEFT:
      case LEFT:
        return "<";
      case TAB_LEFT:
        return "LB";
      case TAB_RIGHT:
        return "RB";

      case ACTION_SWORD:
        return "A";
      case ACTION_X:
        return "X";
      case ACTION_Y:
        return "Y";
      case ACTION_B:
        return "B";
      case ACTION_SHIELD:
        return "RB";
      case STRAFE:
        return "LB";
      case MAP:
        return "Back";

      case CONFIRM1:
      case CONFIRM2:
        return "A";
      case CANCEL1:
      case TEXT_CANCEL:
      case CANCEL2:
        return "B";
      case PAUSE1:
      case PAUSE2:
      case TEXT_CONFIRM:
      case PAUSE3:
        return "Start";
    }
    return null;
  }

  @Override
  public void clearState() {
    // Clears both sets without calling the controls, so isControlChanging is false for every key
    // afterwards.
    controlsDown.clear();
    lastControlsDown.clear();
  }
}
