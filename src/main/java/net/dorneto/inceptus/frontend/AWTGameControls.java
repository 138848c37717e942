/*
 * Gathers keyboard input from a Swing component and gamepad input, queues it as it arrives, and
 * hands it to listeners once per call to tick(). Swing key bindings built by
 * setKeyboardTranslation call the Integer handleKeyPress/handleKeyRelease overloads, which track
 * held key codes and queue control events. A KeyListener queues raw KeyEvents, and gamepads queue
 * control events through handleGamepadPress/handleGamepadRelease. tick() must be called regularly.
 * Its first call initializes GLFW and the gamepads, and each call moves current key and control
 * sets into the "last" sets so that the changing queries compare two ticks, applies deferred
 * listener removals, and then dispatches raw events followed by control events. Bindings start
 * from defaults overlaid with FrontendConfig "keyboard" values and can be saved back.
 */
package net.dorneto.inceptus.frontend;

import assets.Assets;
import assets.LaunchConfig;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.IGameControls;
import net.dorneto.inceptus.util.CircularBuffer;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

import org.lwjgl.glfw.GLFW;

import platform.PlatformAPI;

public class AWTGameControls implements IGameControls
{
    /**
     * One queued press or release. keys holds every Key bound to the same input, since one key
     * code can map to several Keys (VK_ENTER is CONFIRM2, PAUSE1 and TEXT_CONFIRM by default).
     * playerIndex is 0 for keyboard events.
     */
    private static class ControlEvent {
        public final List<Key> keys;
        public final boolean down;
        public final int playerIndex;
        public ControlEvent(List<Key> keys, boolean down, int player) {
            this.keys = keys;
            this.down = down;
            this.playerIndex = player;
        }
    }

    /**
     * Set on the first tick from LaunchConfig and cleared again if glfwInit fails; shutdown
     * terminates GLFW only when this is true.
     */
    protected boolean enableGLFW;

    /**
     * True when the four GLFW-backed Gamepad slots are in use instead of platform gamepads;
     * detectNewGamepads returns immediately when false.
     */
    protected boolean glfwGamepads;
    protected List<IGamepad> gamepads = new ArrayList<>();
    protected List<IPlayerControls> playerControls = new ArrayList<>();
    protected boolean multiplayerEnabled;

    @Override
    public List<IGamepad> getGamepads() {
        return gamepads;
    }

    @Override
    public List<IPlayerControls> getPlayerControls() {
        return playerControls;
    }

    @Override
    public boolean isMultiplayerEnabled() {
        return multiplayerEnabled;
    }

    @Override
    public void setMultiplayerEnabled(boolean enabled) {
        multiplayerEnabled = enabled;
    }

    private void processGamepads() {
        for (IGamepad gp : gamepads) {
        	gp.processInputs();
        }
    }

    /**
     * Held weakly; entries whose referent has been collected are purged by cleanListeners before
     * each control dispatch.
     */
    protected List<WeakReference<GameKeyListener>> listeners;
    /**
     * Raw key codes currently held according to the binding actions; tick translates them into
     * keysDown.
     */
    protected Set<Integer> pendingKeysDown;
    /**
     * Keys held as of the latest tick; lastKeysDown holds the previous tick's set, and comparing
     * the two gives isKeyChanging.
     */
    protected Set<Key> keysDown;
    protected Set<Key> lastKeysDown;
    /**
     * Keyboard keys plus every gamepad's control state, rebuilt each tick; lastControlsDown is the
     * previous tick's copy.
     */
    protected Set<Key> controlsDown;
    protected Set<Key> lastControlsDown;
    /**
     * Last 16 released key codes, matched against CHEAT_KONAMI_CODE.
     */
    protected CircularBuffer<Integer> circularKeyBuf;
    /**
     * Filled between ticks and drained, in arrival order, at the end of tick.
     */
    private List<ControlEvent> pendingControlEvents = new ArrayList<>();
    private List<KeyEvent> pendingRawKeyEvents = new ArrayList<>();
    protected JComponent widget;
    protected KeyListener keyListener;
    protected List<RawKeyListener> rawKeyListeners;
    /**
     * Removals are deferred to the next tick so a listener can remove itself while the live list
     * is being iterated.
     */
    protected List<RawKeyListener> deadRawKeyListeners;
    protected List<TypingListener> typingListeners;
    protected List<TypingListener> deadTypingListeners;
    /**
     * Key to key code; reverseTranslation is its inverse, key code to every Key bound to it, and
     * is rebuilt in setKeyboardTranslation.
     */
    protected EnumMap<Key,Integer> keyboardTranslation;
    protected Map<Integer,List<Key>> reverseTranslation;

    /**
     * Starts from the defaults, replaces each Key that has a stored "keyboard" value, then
     * installs the result through setKeyboardTranslation so the Swing bindings are rebuilt too.
     */
    protected void loadKeyboardTranslation()
    {
        EnumMap<Key,Integer> kt = getDefaultKeyboardTranslation();

        FrontendConfig config = FrontendConfig.getConfig();
        for (Key key : Key.values()) {
            Integer iv = config.getInputValue("keyboard", key);
            if (iv != null) {
                kt.put(key, iv.intValue());
            }
        }
        
        setKeyboardTranslation(kt);
    }
    
    /**
     * Several keys deliberately share codes (Enter, Escape, Tab); setKeyboardTranslation groups
     * them so one press reports all of them.
     */
    @Override
    public EnumMap<Key, Integer> getDefaultKeyboardTranslation() {
        EnumMap<Key,Integer> kt = new EnumMap<Key,Integer>(Key.class);
        kt.put(Key.UP, KeyEvent.VK_W);
        kt.put(Key.RIGHT, KeyEvent.VK_D);
        kt.put(Key.DOWN, KeyEvent.VK_S);
        kt.put(Key.LEFT, KeyEvent.VK_A);
        kt.put(Key.MENU_UP, KeyEvent.VK_UP);
        kt.put(Key.MENU_RIGHT, KeyEvent.VK_RIGHT);
        kt.put(Key.MENU_DOWN, KeyEvent.VK_DOWN);
        kt.put(Key.MENU_LEFT, KeyEvent.VK_LEFT);
        kt.put(Key.TAB_LEFT, KeyEvent.VK_PAGE_UP);
        kt.put(Key.TAB_RIGHT, KeyEvent.VK_PAGE_DOWN);
        kt.put(Key.ACTION_SWORD, KeyEvent.VK_O);
        kt.put(Key.ACTION_X, KeyEvent.VK_P);
        kt.put(Key.ACTION_Y, KeyEvent.VK_OPEN_BRACKET);
        kt.put(Key.ACTION_B, KeyEvent.VK_CLOSE_BRACKET);
        kt.put(Key.ACTION_SHIELD, KeyEvent.VK_SPACE);
        kt.put(Key.STRAFE, KeyEvent.VK_SHIFT);
        kt.put(Key.CONFIRM1, KeyEvent.VK_E);
        kt.put(Key.CONFIRM2, KeyEvent.VK_ENTER);
        kt.put(Key.CANCEL1, KeyEvent.VK_TAB);
        kt.put(Key.CANCEL2, KeyEvent.VK_ESCAPE);
        kt.put(Key.MAP, KeyEvent.VK_M);
        kt.put(Key.PAUSE1, KeyEvent.VK_ENTER);
        kt.put(Key.PAUSE2, KeyEvent.VK_ESCAPE);
        kt.put(Key.PAUSE3, KeyEvent.VK_TAB);
        kt.put(Key.TEXT_CANCEL, KeyEvent.VK_ESCAPE);
        kt.put(Key.TEXT_CONFIRM, KeyEvent.VK_ENTER);
        kt.put(Key.HELP, KeyEvent.VK_F1);
        kt.put(Key.CHEAT, KeyEvent.VK_F2);
        kt.put(Key.DEBUG, KeyEvent.VK_F3);
        return kt;
    }

    /**
     * Writes each non-null binding under "keyboard". Keys absent from the map are not written, so
     * their stored values are left untouched by this method.
     */
    @Override
    public void saveKeyboardTranslation() {
        FrontendConfig config = FrontendConfig.getConfig();
        for (Key key : keyboardTranslation.keySet()) {
            Integer iv = keyboardTranslation.get(key);
            if (iv != null) {
                config.setInputValue("keyboard", key, iv.intValue());
            }
        }
    }

    /**
     * Uses the platform's gamepads when it supports them and LaunchConfig does not prefer GLFW;
     * otherwise creates four GLFW slots, 0 to 3, that are empty until detectNewGamepads assigns
     * joysticks. Two PlayerControls are created in either case.
     */
    protected void initGamepads() {
        gamepads = new ArrayList<>();
        if (PlatformAPI.providesGamepadSupport() && !LaunchConfig.preferGLFWGamepad()) {
        	gamepads.addAll(PlatformAPI.getGamepads(this));
            glfwGamepads = false;
        }
        else {
            gamepads.add(new Gamepad(this, 0));
            gamepads.add(new Gamepad(this, 1));
            gamepads.add(new Gamepad(this, 2));
            gamepads.add(new Gamepad(this, 3));
        	glfwGamepads = true;
        }
        
        playerControls = new ArrayList<>();
        playerControls.add(new PlayerControls(this, 0));
        playerControls.add(new PlayerControls(this, 1));
        
        detectNewGamepads();
    }
    
    /**
     * The sixteen GLFW joystick ids, scanned in this order by detectNewGamepads.
     */
    private static final int[] joysticks = new int[] {
    	GLFW.GLFW_JOYSTICK_1, GLFW.GLFW_JOYSTICK_2, GLFW.GLFW_JOYSTICK_3,
    	GLFW.GLFW_JOYSTICK_4, GLFW.GLFW_JOYSTICK_5, GLFW.GLFW_JOYSTICK_6,
    	GLFW.GLFW_JOYSTICK_7, GLFW.GLFW_JOYSTICK_8, GLFW.GLFW_JOYSTICK_9,
    	GLFW.GLFW_JOYSTICK_10, GLFW.GLFW_JOYSTICK_11, GLFW.GLFW_JOYSTICK_12,
    	GLFW.GLFW_JOYSTICK_13, GLFW.GLFW_JOYSTICK_14, GLFW.GLFW_JOYSTICK_15,
    	GLFW.GLFW_JOYSTICK_16
    };
    
    /**
     * For GLFW slots the device is an Integer joystick id. Ids already held are collected, along
     * with slots that have no device, and then the ids are walked in order: each joystick that is
     * present, unused and has a gamepad mapping goes to the first free slot. With joystick 1 in
     * slot 0 and joysticks 1 and 3 present, joystick 3 goes to slot 1. Present joysticks without a
     * mapping are logged and skipped. The scan stops when no free slot is left.
     */
    public void detectNewGamepads() {
    	if (!glfwGamepads) {
    		return;
    	}
    	
    	List<Integer> connected = new ArrayList<>();
    	List<IGamepad> unassigned = new ArrayList<>();
    	for (IGamepad g : gamepads) {
    		Object device = g.getDevice();
    		if (device != null) {
    			connected.add((Integer) device);
    		}
    		else {
    			unassigned.add(g);
    		}
    	}
    	
    	for (int js : joysticks) {
    		if (unassigned.size() < 1) {
    			break;
    		}
    		if (GLFW.glfwJoystickPresent(js) && !connected.contains(js)) {
    			if (!GLFW.glfwJoystickIsGamepad(js)) {
    				System.out.println("Unrecognized joystick detected: " +
    					GLFW.glfwGetJoystickGUID(js) + " " +
    					GLFW.glfwGetJoystickName(js));
    			}
    			else {
    				unassigned.get(0).setDevice(js);
    				unassigned.remove(0);
    			}
    		}
    	}
    }

    /**
     * GLFW and gamepad setup is deferred to the first tick rather than done in the constructor.
     */
    protected boolean hadFirstTick = false;
    
    /**
     * Field order matters here: keyboardTranslation, reverseTranslation and widget must exist
     * before loadKeyboardTranslation, because setKeyboardTranslation clears reverseTranslation and
     * rewrites the widget's input and action maps.
     */
    public AWTGameControls(JComponent widget)
    {
        keysDown = EnumSet.noneOf(Key.class);
        lastKeysDown = EnumSet.noneOf(Key.class);
        pendingKeysDown = new HashSet<>();
        controlsDown = EnumSet.noneOf(Key.class);
        lastControlsDown = EnumSet.noneOf(Key.class);
        circularKeyBuf = new CircularBuffer<>(16);
        listeners = new ArrayList<>(1);
        this.widget = widget;
        keyListener = new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
                handleKeyPress(e);
            }

            @Override
            public void keyReleased(KeyEvent e) {
                handleKeyRelease(e);
            }

            @Override
            public void keyTyped(KeyEvent e) {}
        };
        widget.addKeyListener(keyListener);
        rawKeyListeners = new ArrayList<RawKeyListener>();
        deadRawKeyListeners = new ArrayList<RawKeyListener>();
        typingListeners = new ArrayList<TypingListener>();
        deadTypingListeners = new ArrayList<TypingListener>();
        
        keyboardTranslation = new EnumMap<>(Key.class);
        reverseTranslation = new HashMap<>();
        loadKeyboardTranslation();
    }

    @Override
    public void addKeyListener(GameKeyListener listener)
    {
        listeners.add(new WeakReference<GameKeyListener>(listener));
    }

    /**
     * Compares referents by identity; passing null finds entries whose referent has been
     * collected, which is how cleanListeners uses it.
     */
    protected final int findListener(GameKeyListener listener)
    {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).get() == listener)
                return i;
        }
        return -1;
    }

    @Override
    public void removeKeyListener(GameKeyListener listener)
    {
        int i;
        if ((i = findListener(listener)) != -1)
            listeners.remove(i);
    }

    protected void cleanListeners()
    {
        int i;
        while ((i = findListener(null)) != -1)
            listeners.remove(i);
    }

    public boolean isKeyDown(Key key)
    {
        return keysDown.contains(key);
    }

    @Override
    public boolean isControlDown(Key key)
    {
        return controlsDown.contains(key);
    }

    /**
     * Rejects ISO control characters, CHAR_UNDEFINED, characters outside any Unicode block and
     * those in the Specials block.
     */
    protected boolean isPrintable(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (!Character.isISOControl(c)) &&
                c != KeyEvent.CHAR_UNDEFINED &&
                block != null &&
                block != Character.UnicodeBlock.SPECIALS;
    }
    
    /**
     * Only queues the event; it is dispatched in the next tick, on the thread calling tick.
     */
    protected synchronized void handleKeyPress(KeyEvent e)
    {
        pendingRawKeyEvents.add(e);
    }
    
    protected void handleRawKeyPress(KeyEvent e) {
        if (!rawKeyListeners.isEmpty()) {
            for (RawKeyListener rk : rawKeyListeners) {
                rk.onRawKeyDown(e.getKeyCode());
            }
        }
    }
    
    protected synchronized void handleKeyRelease(KeyEvent e)
    {
        pendingRawKeyEvents.add(e);
    }
    
    /**
     * When raw listeners exist they receive the code and the cheat buffer is not fed. Otherwise
     * the code is buffered, and when the last ten codes equal the cheat sequence each game
     * listener gets onCheatCode. Typing listeners receive every release, with the character, or 0
     * when it is not printable.
     */
    protected void handleRawKeyRelease(KeyEvent e) {
        if (!rawKeyListeners.isEmpty()) {
            for (RawKeyListener rk : rawKeyListeners) {
                rk.onRawKeyUp(e.getKeyCode());
            }
        } else {
            circularKeyBuf.add(e.getKeyCode());
            if (circularKeyBuf.endsWith(CHEAT_KONAMI_CODE)) {
                for (WeakReference<GameKeyListener> wk : listeners) {
                    wk.get().onCheatCode(CheatCode.KONAMI);
                }
            }
        }
        
        char c = 0;
        if (isPrintable(e.getKeyChar())) {
            c = e.getKeyChar();
        }
        
        for (TypingListener tl : typingListeners) {
            tl.onType(c, e.getKeyCode());
        }
    }
    
    /**
     * Called by the binding actions. Codes with no bound Key are ignored; others are recorded as
     * held and queued as a player-0 press for the Keys bound to them.
     */
    synchronized void handleKeyPress(Integer keyCode)
    {
        List<Key> control = reverseTranslation.get(keyCode);
        if (control == null || control.size() == 0) {
            return;
        }
        
        pendingKeysDown.add(keyCode);

        pendingControlEvents.add(new ControlEvent(control, true, 0));
    }

    synchronized void handleKeyRelease(Integer keyCode)
    {
        List<Key> control = reverseTranslation.get(keyCode);
        if (control == null || control.size() == 0) {
            return;
        }
    
        pendingKeysDown.remove(keyCode);

        pendingControlEvents.add(new ControlEvent(control, false, 0));
    }
    
    /**
     * Queued as a single-Key event tagged with the player; a null control queues nothing.
     */
    @Override
    public void handleGamepadPress(Key control, int player) {
        if (control != null) {
            pendingControlEvents.add(new ControlEvent(
                    Arrays.asList(control), true, player));
        }
    }
    
    @Override
    public void handleGamepadRelease(Key control, int player) {
        if (control != null) {
            pendingControlEvents.add(new ControlEvent(
                    Arrays.asList(control), false, player));
        }
    }
    
    /**
     * Each listener is offered the bound Keys in Key ordinal order (they are sorted in
     * setKeyboardTranslation) and stops receiving them at the first Key it returns true for. The
     * remaining listeners are still notified.
     */
    private void notifyListenersControlPress(List<Key> control, int player) {
        cleanListeners();
        for (WeakReference<GameKeyListener> wk : listeners) {
            for (Key key : control) {
                if (wk.get().onKeyDown(key, player)) {
                    break;
                }
            }
        }
    }
    
    private void notifyListenersControlRelease(List<Key> control, int player) {
        cleanListeners();
        for (WeakReference<GameKeyListener> wk : listeners) {
            for (Key key : control) {
                if (wk.get().onKeyUp(key, player)) {
                    break;
                }
            }
        }
    }

    private static final Integer[] CHEAT_KONAMI_CODE = {
            KeyEvent.VK_UP, KeyEvent.VK_UP,
            KeyEvent.VK_DOWN, KeyEvent.VK_DOWN,
            KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
            KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
            KeyEvent.VK_B, KeyEvent.VK_A
    };

    /**
     * True when the key's state differs between the latest tick and the one before.
     */
    public boolean isKeyChanging(Key key) {
        return keysDown.contains(key) != lastKeysDown.contains(key);
    }

    @Override
    public boolean isControlChanging(Key key) {
        return controlsDown.contains(key) != lastControlsDown.contains(key);
    }

    @Override
    public synchronized void tick()
    {
    	// One-time setup: GLFW first, so that initGamepads can scan joysticks, then a connect
    	// callback that assigns newly plugged gamepads to free slots.
    	if (!hadFirstTick) {
    		enableGLFW = LaunchConfig.useGLFW();
        	if (enableGLFW && !GLFW.glfwInit()) {
        		System.err.println("Unable to initialize GLFW");
        		enableGLFW = false;
        	}
    		
        	initGamepads();
            if (enableGLFW) {
            	GLFW.glfwSetJoystickCallback((joy, evt) -> {
            		if (evt == GLFW.GLFW_CONNECTED) {
            			detectNewGamepads();
            		}
            	});
            }
            hadFirstTick = true;
    	}
    	PlatformAPI.detectGamepadChanges(gamepads);
    	
        if (enableGLFW) {
        	// Poll GLFW for gamepad events
        	GLFW.glfwPollEvents();
        }
        
        processGamepads();

        // Moves the current set into last, then rebuilds current from the held codes, so a key
        // stays down across ticks for as long as its code remains pending.
        lastKeysDown.clear();
        lastKeysDown.addAll(keysDown);
        keysDown.clear();
        for (Integer keyCode : pendingKeysDown) {
            if (reverseTranslation.containsKey(keyCode)) {
                for (Key key : reverseTranslation.get(keyCode)) {
                    keysDown.add(key);
                }
            }
        }
        
        // Controls are the union of keyboard keys and every gamepad's state, so either source can
        // hold a control.
        lastControlsDown.clear();
        lastControlsDown.addAll(controlsDown);
        controlsDown.clear();
        controlsDown.addAll(keysDown);
        for (IGamepad gp : gamepads) {
        	controlsDown.addAll(gp.getControlState());
        }
        
        // PlayerControls are ticked after the control sets are current.
        for (IPlayerControls pc : playerControls) {
        	((PlayerControls)pc).tick();
        }
        
        // Deferred removals are applied before dispatch so removed listeners receive no queued
        // events.
        for (TypingListener tl : deadTypingListeners) {
            typingListeners.remove(tl);
        }
        deadTypingListeners.clear();
        for (RawKeyListener rk : deadRawKeyListeners) {
            rawKeyListeners.remove(rk);
        }
        deadRawKeyListeners.clear();
        
        // Dispatch queued raw key events
        for (KeyEvent e : pendingRawKeyEvents) {
            // Raw events are dispatched before control events, each queue in arrival order.
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                handleRawKeyPress(e);
            } else if (e.getID() == KeyEvent.KEY_RELEASED) {
                handleRawKeyRelease(e);
            }
        }
        pendingRawKeyEvents.clear();
        
        for (ControlEvent ce : pendingControlEvents) {
            if (ce.down) {
                notifyListenersControlPress(ce.keys, ce.playerIndex);
            }
            else {
                notifyListenersControlRelease(ce.keys, ce.playerIndex);
            }
        }
        pendingControlEvents.clear();
    }
    
    /**
     * Syncs lastKeysDown with the current state for this key, so isKeyChanging reports false for
     * it until the key changes again; this consumes the edge.
     */
    @Override
    public void keyChangeHandled(Key key) {
        if (keysDown.contains(key))
            lastKeysDown.add(key);
        else
            lastKeysDown.remove(key);
    }
    
    private static final int[] MODIFIERS = new int[] {
        KeyEvent.ALT_DOWN_MASK,
        KeyEvent.ALT_GRAPH_DOWN_MASK,
        KeyEvent.CTRL_DOWN_MASK,
        KeyEvent.META_DOWN_MASK,
        KeyEvent.SHIFT_DOWN_MASK
    };
    
    // Every combination of the modifier masks above
    private static final Set<Integer> MODIFIER_COMBOS =
            new HashSet<Integer>() {
        {
            // Enumerates all 2^5 = 32 subsets: bit j of i selects MODIFIERS[j]. For example, i = 5
            // (bits 0 and 2) gives ALT_DOWN_MASK | CTRL_DOWN_MASK. Binding every subset makes a
            // key work whatever modifiers are held.
            for (int i = 0; i < (1 << MODIFIERS.length); i++) {
                int mod = 0;
                for (int j = 0; j < MODIFIERS.length; j++) {
                    if ((i & (1 << j)) != 0)
                        mod |= MODIFIERS[j];
                }
                add(mod);
            }
        }
    };
    
    /**
     * Joins the names with "/": [CANCEL2, PAUSE2, TEXT_CANCEL] gives "CANCEL2/PAUSE2/TEXT_CANCEL".
     * An empty list gives "".
     */
    private String getBindingName(List<Key> bindings) {
        String ret = "";
        boolean first = true;
        for (Key binding : bindings) {
            if (!first) {
                ret += "/";
            }
            first = false;
            ret += binding.name();
        }
        return ret;
    }
    
    /**
     * isDown filters the repeated press actions produced by key auto-repeat, so only the first
     * press queues an event; a release always queues and resets the flag.
     */
    private class InputActionPair {
        private int keyCode;
        private String name;
        private boolean isDown;
        public InputActionPair(int keyCode, String name) {
            this.keyCode = keyCode;
            this.name = name;
        }
        public final Action pressAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!isDown) {
                    isDown = true;
                    handleKeyPress(keyCode);
                }
            }
        };
        public final Action releaseAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isDown = false;
                handleKeyRelease(keyCode);
            }
        };
        /**
         * Lets the next press register after the state has been cleared while the key was held.
         */
        public void clearState() {
            isDown = false;
        }
    }
    
    private List<InputActionPair> inputActions = new ArrayList<>();
    
    @Override
    public void setKeyboardTranslation(
            EnumMap<Key, Integer> keyboardTranslation) {

        // Keeps the caller's map itself rather than a copy.
        this.keyboardTranslation = keyboardTranslation;
        
        InputMap im = widget.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Both maps are cleared completely, so every other binding on the widget's focused-window
        // input map and action map is removed as well.
        im.clear();
        ActionMap am = widget.getActionMap();
        am.clear();
        inputActions.clear();

        reverseTranslation.clear();
        for (Map.Entry<Key,Integer> entry :
                keyboardTranslation.entrySet()) {
            // Groups every Key that shares a code under that code.
            if (!reverseTranslation.containsKey(entry.getValue())) {
                reverseTranslation.put(entry.getValue(),
                        new ArrayList<Key>());
            }
            reverseTranslation.get(entry.getValue()).add(entry.getKey());
        }
        
        Map<Integer,String> actionNames = new HashMap<>();
        for (Map.Entry<Integer,List<Key>> entry :
            reverseTranslation.entrySet()) {
            // Sorting fixes both the action name and the order in which listeners are offered the
            // Keys.
            Collections.sort(entry.getValue());
            actionNames.put(entry.getKey(), getBindingName(entry.getValue()));
        }
        
        for (Integer key : reverseTranslation.keySet()) {
            String name = actionNames.get(key);
            InputActionPair pair = new InputActionPair(key, name);
            inputActions.add(pair);
            // The action names double as the input-map values; each press and release keystroke is
            // bound under all 32 modifier combinations.
            am.put(name + " pressed", pair.pressAction);
            am.put(name + " released", pair.releaseAction);
            for (Integer mod : MODIFIER_COMBOS) {
                im.put(KeyStroke.getKeyStroke(key, mod, false),
                        name + " pressed");
                im.put(KeyStroke.getKeyStroke(key, mod, true),
                        name + " released");
            }
        }
    }
    
    @Override
    public void addRawKeyListener(RawKeyListener rk) {
        rawKeyListeners.add(rk);
    }
    
    /**
     * Takes effect at the next tick; typing listener removal works the same way.
     */
    @Override
    public void removeRawKeyListener(RawKeyListener rk) {
        deadRawKeyListeners.add(rk);
    }
    
    @Override
    public void addTypingListener(TypingListener tl) {
        typingListeners.add(tl);
    }
    
    @Override
    public void removeTypingListener(TypingListener tl) {
        deadTypingListeners.add(tl);
    }
    
    @Override
    public void shutdown() {
        // Swing key bindings stay installed on the widget; only the raw key listener is detached.
        gamepads = new ArrayList<>();
        widget.removeKeyListener(keyListener);
        if (enableGLFW) {
        	GLFW.glfwTerminate();
        }
    }
    
    @Override
    public EnumMap<Key, Integer> getKeyboardTranslation() {
        // Returns a copy, so changes the caller makes have no effect until they are passed to
        // setKeyboardTranslation.
        return new EnumMap<Key,Integer>(keyboardTranslation);
    }
    
    @Override
    public String getRawKeyName(int key) {
        // Looks up /data/keynames.json first by the VK_ constant name and then by
        // KeyEvent.getKeyText, and returns the text itself when neither lookup matches.
        JSONLoader loader = Assets.getInstance().getLoader(JSONLoader.class);
        JSON keynames = loader.get("/data/keynames.json");
        String vk_name = findVKFieldName(key);
        if (vk_name != null && keynames.has(vk_name)) {
            return keynames.get(vk_name).asString();
        } else {
            String key_text = KeyEvent.getKeyText(key);
            if (keynames.has(key_text)) {
                return keynames.get(key_text).asString();
            } else {
                return key_text;
            }
        }
    }
    
    /**
     * Scans KeyEvent's static VK_ fields by reflection and returns the first whose value equals
     * key. Any exception is swallowed, and then, as when nothing matches, null is returned.
     */
    private String findVKFieldName(int key) {
        try {
            for (Field f : KeyEvent.class.getDeclaredFields()) {
                if (f.getName().startsWith("VK_") &&
                        (f.getModifiers() & Modifier.STATIC) != 0 &&
                        f.getInt(null) == key) {
                    return f.getName();
                }
            }
        } catch (Exception e) {}
        return null;
    }
    
    /**
     * Writes keynames.json to the working directory, mapping each VK_ field name to its default
     * key text with 2-space indentation. This is the name-keyed shape that getRawKeyName reads.
     */
    @SuppressWarnings("unused")
    private void generateKeyNames() {
        try {
            Map<String,JSON> keynames = new HashMap<>();
            for (Field f : KeyEvent.class.getDeclaredFields()) {
                if (f.getName().startsWith("VK_") &&
                        (f.getModifiers() & Modifier.STATIC) != 0) {
                    keynames.put(f.getName(),
                            new JSON(KeyEvent.getKeyText(f.getInt(null))));
                }
            }
            JSON.object(keynames).dump(new File("keynames.json"), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void clearState() {
        keysDown.clear();
        lastKeysDown.clear();
        controlsDown.clear();
        lastControlsDown.clear();
        pendingControlEvents.clear();
        pendingRawKeyEvents.clear();
        pendingKeysDown.clear();
        for (InputActionPair pair : inputActions) {
            pair.clearState();
        }
        for (IGamepad gp : gamepads) {
        	gp.clearState();
        }
        for (IPlayerControls pc : playerControls) {
        	pc.clearState();
        }
    }
}
