/*
 * Adapts one Steam Input controller to the game's gamepad interface. The constructor resolves the
 * named action set and action handles once. Each processInputs call snapshots the previous pressed
 * keys, activates the action set and polls every action, routing each result through
 * setButtonState. That method keeps the pressed-key set, stamps the input time and forwards
 * presses and releases to the shared controls. setDevice attaches or detaches the underlying
 * handle; while it is null, held keys are released and queries answer false, zero or null.
 */
package platform;

import com.codedisaster.steamworks.SteamController;
import com.codedisaster.steamworks.SteamControllerActionSetHandle;
import com.codedisaster.steamworks.SteamControllerAnalogActionData;
import com.codedisaster.steamworks.SteamControllerAnalogActionHandle;
import com.codedisaster.steamworks.SteamControllerDigitalActionData;
import com.codedisaster.steamworks.SteamControllerDigitalActionHandle;
import com.codedisaster.steamworks.SteamControllerHandle;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.Key;

class SteamGamepad implements IGameControls.IGamepad {
	/**
	 * Stick deflection past which the analog move action counts as a direction press; it seeds the
	 * deadzone field.
	 */
	public static final double DEADZONE_MIN = 0.5;
	/**
	 * Ten seconds without any press or release makes isInactive report true.
	 */
	public static final long DURATION_INACTIVE = 10000; //millis

	private IGameControls controls;
	private SteamController api;
	/**
	 * Used in the printed names and passed to the controls so they can tell which pad sent a press
	 * or release.
	 */
	private int padIndex;
	private SteamControllerHandle device;
	private double deadzone = DEADZONE_MIN;
	
	private SteamControllerActionSetHandle gameActions;
	private SteamControllerDigitalActionHandle swordAction;
	private SteamControllerDigitalActionHandle item1Action;
	private SteamControllerDigitalActionHandle item2Action;
	private SteamControllerDigitalActionHandle item3Action;
	private SteamControllerDigitalActionHandle shieldAction;
	private SteamControllerDigitalActionHandle strafeAction;
	private SteamControllerDigitalActionHandle mapAction;
	private SteamControllerDigitalActionHandle pauseAction;
	private SteamControllerDigitalActionHandle upAction;
	private SteamControllerDigitalActionHandle downAction;
	private SteamControllerDigitalActionHandle leftAction;
	private SteamControllerDigitalActionHandle rightAction;
	private SteamControllerAnalogActionHandle moveAction;
	
	/**
	 * Keys held after the latest poll; lastControlsDown holds the keys from the poll before it,
	 * and comparing the two gives isControlChanging.
	 */
	protected EnumSet<Key> controlsDown;
	protected EnumSet<Key> lastControlsDown;
	/**
	 * Stays 0 until the first state change, so inactivityDuration is then the whole epoch time and
	 * the pad counts as inactive.
	 */
	protected long lastInputTime;
	
	/**
	 * Buffers created on first use and refilled on every later poll, so polling makes no new data
	 * objects.
	 */
	private SteamControllerDigitalActionData digitalActionData;
	private SteamControllerAnalogActionData analogActionData;

	public SteamGamepad(IGameControls controls, SteamController api, int padIndex, SteamControllerHandle handle) {
		this.controls = controls;
		this.api = api;
		this.padIndex = padIndex;
		setDevice(handle);
		
		controlsDown = EnumSet.noneOf(Key.class);
		lastControlsDown = EnumSet.noneOf(Key.class);
		
		// The handles are looked up by these names and must match the action names the game's
		// Steam Input configuration uses.
		gameActions = api.getActionSetHandle("GameActions");
		swordAction = api.getDigitalActionHandle("Sword");
		item1Action = api.getDigitalActionHandle("Item1");
		item2Action = api.getDigitalActionHandle("Item2");
		item3Action = api.getDigitalActionHandle("Item3");
		shieldAction = api.getDigitalActionHandle("Shield");
		strafeAction = api.getDigitalActionHandle("Strafe");
		mapAction = api.getDigitalActionHandle("Map");
		pauseAction = api.getDigitalActionHandle("Pause");
		upAction = api.getDigitalActionHandle("Up");
		downAction = api.getDigitalActionHandle("Down");
		leftAction = api.getDigitalActionHandle("Left");
		rightAction = api.getDigitalActionHandle("Right");
		moveAction = api.getAnalogActionHandle("Move");
	}

	@Override
	public void setDevice(Object newDevice) {
		boolean wasAttached = device != null ? true : false;
		// The log line depends on the change: it prints "removed" when a handle becomes null,
		// "attached" when a null handle becomes one, and nothing when a handle is swapped for
		// another.
		device = (SteamControllerHandle) newDevice;
		if (wasAttached && newDevice == null) {
			System.out.println("Steam Controller #" + padIndex + " removed.");
		}
		else if (!wasAttached && newDevice != null) {
			System.out.println("Steam Controller #" + padIndex + " attached.");
		}
	}

	@Override
	public Object getDevice() {
		return device;
	}

	@Override
	public boolean isAttached() {
		return device != null;
	}

	@Override
	public String getName() {
		return "Steam Controller #" + Integer.toString(padIndex);
	}

	private boolean getDigitalState(SteamControllerDigitalActionHandle handle) {
		if (device == null) return false; //This should never happen, so don't create any objects if we can help it
			
		// The shared buffer is overwritten by each query, so the state must be read out before the
		// next call.
		if (digitalActionData == null) digitalActionData = new SteamControllerDigitalActionData();
		api.getDigitalActionData(device, handle, digitalActionData);
		return digitalActionData.getState();
		
	}
	
	private Vec2D getAnalogState(SteamControllerAnalogActionHandle handle) {
		if (device == null) return Vec2D.ZERO; //This should never happen, so don't create any objects if we can help it

		if(analogActionData == null) analogActionData = new SteamControllerAnalogActionData();
		api.getAnalogActionData(device, handle, analogActionData);
		// The components are copied into a new vector because the buffer is reused for the next
		// analog read.
		return new Vec2D(analogActionData.getX(), analogActionData.getY());
	}
	
	@Override
	public void processInputs() {
		// The snapshot must come before any setButtonState call, or isControlChanging would
		// compare the new state with itself.
		lastControlsDown.clear();
		lastControlsDown.addAll(controlsDown);
		// A detached pad releases any button it still holds, since nothing more is read here.
		if (device == null) {
			// The loop runs over a copy because setButtonState removes keys from controlsDown, and
			// doing that during iteration over the set itself would fail.
			for (Key key : EnumSet.copyOf(controlsDown)) {
				setButtonState(key, false);
			}
			return;
		}

		// The game action set is activated for this pad before every read, so the handles below
		// resolve against it.
		api.activateActionSet(device, gameActions);
		Vec2D analogState = getAnalogState(moveAction);
		setButtonState(Key.ACTION_SWORD, getDigitalState(swordAction));
		// Several keys share one action: pause drives PAUSE1 and TEXT_CONFIRM, sword drives
		// CONFIRM1, item3 drives both cancels, and strafe and shield double as the tab keys.
		setButtonState(Key.ACTION_X, getDigitalState(item1Action));
		setButtonState(Key.ACTION_Y, getDigitalState(item2Action));
		setButtonState(Key.ACTION_B, getDigitalState(item3Action));
		setButtonState(Key.ACTION_SHIELD, getDigitalState(shieldAction));
		setButtonState(Key.STRAFE, getDigitalState(strafeAction));
		setButtonState(Key.MAP, getDigitalState(mapAction));
		setButtonState(Key.PAUSE1, getDigitalState(pauseAction));
		setButtonState(Key.TEXT_CONFIRM, getDigitalState(pauseAction));
		// Either the digital action or the stick moves the pad. For example, a stick y of 0.7
		// exceeds the 0.5 deadzone and holds UP, while 0.3 leaves UP to the digital action alone.
		setButtonState(Key.UP, getDigitalState(upAction) || analogState.y > deadzone);
		setButtonState(Key.DOWN, getDigitalState(downAction) || analogState.y < -deadzone);
		setButtonState(Key.LEFT, getDigitalState(leftAction) || analogState.x < -deadzone);
		setButtonState(Key.RIGHT, getDigitalState(rightAction) || analogState.x > deadzone);
		setButtonState(Key.TAB_LEFT, getDigitalState(strafeAction));
		setButtonState(Key.TAB_RIGHT, getDigitalState(shieldAction));
		setButtonState(Key.CONFIRM1, getDigitalState(swordAction));
		setButtonState(Key.CANCEL1, getDigitalState(item3Action));
		setButtonState(Key.TEXT_CANCEL, getDigitalState(item3Action));
	}

	private void setButtonState(Key key, boolean down) {
		// Calls that do not change the state return here. Because of this, every call that gets
		// past it is a press or a release, and each one stamps lastInputTime.
		if (controlsDown.contains(key) == down) return;
		if (down || controlsDown.contains(key) != down) {
			lastInputTime = now();
		}
		if (down) {
			controlsDown.add(key);
		}
		else {
			controlsDown.remove(key);
		}
		if (controls != null) {
			// Only notify the controls when their current state differs from the pad's.
			if (controls.isControlDown(key) && !down) {
				controls.handleGamepadRelease(key, padIndex);
			}
			else if (!controls.isControlDown(key) && down) {
				controls.handleGamepadPress(key, padIndex);					
			}
		}
	}

	private static long now() {
		return new Date().getTime();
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
	public Set<Key> getControlState() {
		// Returns the live set rather than a copy, so callers see later polls and clearState.
		return controlsDown;
	}

	@Override
	public long inactivityDuration() {
		// Measured in wall-clock milliseconds from Date, so a change to the system clock moves the
		// result.
		return now() - lastInputTime;
	}

	@Override
	public boolean isInactive() {
		return inactivityDuration() > DURATION_INACTIVE;
	}

	@Override
	public String getButtonName(Key key) {
		// Direction keys get fixed glyphs. Action keys get the label of the physical button bound
		// to their action. Any key not listed here yields null.
		switch (key) {
		case UP:
		case MENU_UP:
			return "^";
		case RIGHT:
		case MENU_RIGHT:
			return ">";
		case DOWN:
		case MENU_DOWN:
			return "_";
		case LEFT:
		case MENU_LEFT:
			return "<";
		case TAB_LEFT:
			return getOriginStr(gameActions, strafeAction);
		case TAB_RIGHT:
			return getOriginStr(gameActions, shieldAction);
		case ACTION_SWORD:
			return getOriginStr(gameActions, swordAction);
		case ACTION_X:
			return getOriginStr(gameActions, item1Action);
		case ACTION_Y:
			return getOriginStr(gameActions, item2Action);
		case ACTION_B:
			return getOriginStr(gameActions, item3Action);
		case ACTION_SHIELD:
			return getOriginStr(gameActions, shieldAction);
		case STRAFE:
			return getOriginStr(gameActions, strafeAction);
		case MAP:
			return getOriginStr(gameActions, mapAction);
		case CONFIRM1:
		case CONFIRM2:
			return getOriginStr(gameActions, swordAction);
		case TEXT_CANCEL:
		case CANCEL1:
		case CANCEL2:
			return getOriginStr(gameActions, item3Action);
		case TEXT_CONFIRM:
		case PAUSE1:
		case PAUSE2:
		case PAUSE3:
			return getOriginStr(gameActions, pauseAction);
		}
		return null;
	}

	/**
	 * Only the first of up to eight reported origins is named. The result is null with no device,
	 * with no bound origin, or with an origin that has no label here.
	 */
	public String getOriginStr(SteamControllerActionSetHandle gameActions2, SteamControllerDigitalActionHandle handle) {
		if (device == null) return null;
		SteamController.ActionOrigin[] origins = new SteamController.ActionOrigin[8];
		int numOrigins = api.getDigitalActionOrigins(device, gameActions2, handle, origins);
		if (numOrigins <= 0) return null;
		switch (origins[0]) {
		case Switch_A:
		case SteamV2_A:
		case XBox360_A:
		case XBoxOne_A:
		case A:
			return "A";
		case Switch_B:
		case SteamV2_B:
		case XBox360_B:
		case XBoxOne_B:
		case B:
			return "B";
		case Switch_X:
		case SteamV2_X:
		case XBox360_X:
		case XBoxOne_X:
		case X:
			return "X";
		case Switch_Y:
		case SteamV2_Y:
		case XBox360_Y:
		case XBoxOne_Y:
		case Y:
			return "Y";
		case Switch_LeftBumper:
		case SteamV2_LeftBumper:
		case XBox360_LeftBumper:
		case XBoxOne_LeftBumper:
		case PS4_LeftBumper:
		case LeftBumper:
			return "LB";
		case Switch_RightBumper:
		case SteamV2_RightBumper:
		case XBox360_RightBumper:
		case XBoxOne_RightBumper:
		case PS4_RightBumper:
		case RightBumper:
			return "RB";
		case LeftGrip:
			return "LG";
		case RightGrip:
			return "RG";
		case SteamV2_Start:
		case XBox360_Start:
		case XBoxOne_Menu:
		case Start:
			return "Start";
		case SteamV2_Back:
		case XBox360_Back:
		case XBoxOne_View:
		case Back:
			return "Back";
		case Switch_LeftTrigger_Pull:
		case Switch_LeftTrigger_Click:
		case SteamV2_LeftTrigger_Pull:
		case SteamV2_LeftTrigger_Click:
		case XBox360_LeftTrigger_Pull:
		case XBox360_LeftTrigger_Click:
		case XBoxOne_LeftTrigger_Pull:
		case XBoxOne_LeftTrigger_Click:
		case PS4_LeftTrigger_Pull:
		case PS4_LeftTrigger_Click:
		case LeftTrigger_Pull:
		case LeftTrigger_Click:
			return "LT";
		case Switch_RightTrigger_Pull:
		case Switch_RightTrigger_Click:
		case SteamV2_RightTrigger_Pull:
		case SteamV2_RightTrigger_Click:
		case XBox360_RightTrigger_Pull:
		case XBox360_RightTrigger_Click:
		case XBoxOne_RightTrigger_Pull:
		case XBoxOne_RightTrigger_Click:
		case PS4_RightTrigger_Pull:
		case PS4_RightTrigger_Click:
		case RightTrigger_Pull:
		case RightTrigger_Click:
			return "RT";
		case Switch_LeftStick_Click:
		case SteamV2_LeftStick_Click:
		case XBox360_LeftStick_Click:
		case XBoxOne_LeftStick_Click:
		case PS4_LeftStick_Click:
		case LeftStick_Click:
			return "LS";
		case Switch_RightStick_Click:
		case XBox360_RightStick_Click:
		case XBoxOne_RightStick_Click:
		case PS4_RightStick_Click:
			return "RS";
		case PS4_X:
			return "X";
		case PS4_Circle:
			return "Circle";
		case PS4_Triangle:
			return "Triangle";
		case PS4_Square:
			return "Square";
		case Switch_Plus:
			return "Plus";
		case Switch_Minus:
			return "Minus";
		default:
			return null;
		}
	}

	@Override
	public void clearState() {
		// Forgets held keys without sending releases to the controls, and it also empties the
		// previous snapshot so no key reads as changing.
		controlsDown.clear();
		lastControlsDown.clear();
	}

}
