/*
 * Sets the input contract between the engine and an input backend. Game key listeners receive
 * logical Key events and report whether they were handled; raw listeners get platform key codes,
 * and typing listeners get characters with modifiers. Per-player and gamepad views answer whether
 * a Key is down or changing. The keyboard translation maps each Key to an int code and has a
 * default map and a current, savable map.
 */
package net.dorneto.inceptus;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import net.dorneto.inceptus.util.Key;

public interface IGameControls {
    public interface TypingListener {
        public void
        onType(char c, int modifiers);
    }
    
    public interface RawKeyListener {
        public void
        onRawKeyUp(int key);
        
        public void
        onRawKeyDown(int key);
    }
    
    public enum CheatCode {
        KONAMI
    }
    
    /**
     * GameEngine implements this; when it returns true, the handled key is passed to
     * keyChangeHandled.
     */
    public interface GameKeyListener {
        public boolean
        onKeyUp(Key key, int keyCode);
        
        public boolean
        onKeyDown(Key key, int keyCode);
        
        public boolean
        onCheatCode(CheatCode code);
    }
    
    public interface IPlayerControls {
        public boolean isControlDown(Key key);
        public boolean isControlChanging(Key key);
        public boolean isActive();
        public int     getPlayerIndex();
        public void clearState();
    }
    
    public interface IGamepad {
        public void setDevice(Object device);
        
        public Object getDevice();
        
        public boolean isAttached();
        
        public String getName();
        
        public void processInputs();
        
        public boolean isControlDown(Key key);
        public boolean isControlChanging(Key key);
        public Set<Key> getControlState();
        public String  getButtonName(Key key);
        
        public long inactivityDuration();
        
        public boolean isInactive();
        
        public void clearState();
    }
    
    public boolean isControlDown(Key key);
    
    public void addKeyListener(GameKeyListener l);
    
    public void removeKeyListener(GameKeyListener l);
    
    public boolean isControlChanging(Key key);
    
    public void keyChangeHandled(Key key);
    
    /**
     * GameEngine calls this only on world ticks, right after updating the multiplayer flag from
     * the world's player data.
     */
    public void tick();
    
    public List<IGamepad> getGamepads();
    
    public List<IPlayerControls> getPlayerControls();
    
    public boolean isMultiplayerEnabled();
    
    public void setMultiplayerEnabled(boolean newsetting);
    
    public void handleGamepadPress(Key key, int playerIndex);
    
    public void handleGamepadRelease(Key key, int playerIndex);
    
    public EnumMap<Key, Integer> getDefaultKeyboardTranslation();
    
    public EnumMap<Key, Integer> getKeyboardTranslation();
    
    public void setKeyboardTranslation(EnumMap<Key, Integer> newMap);
    
    public void saveKeyboardTranslation();
    
    public void addRawKeyListener(RawKeyListener l);
    
    public void removeRawKeyListener(RawKeyListener l);
    
    public void addTypingListener(TypingListener l);
    
    public void removeTypingListener(TypingListener l);
    
    public String getRawKeyName(int k);
    
    /**
     * GameEngine calls this when focus is lost and again when it is regained, so keys held across
     * the switch do not stay down.
     */
    public void clearState();
    
    /**
     * GameEngine.shutdown calls this after stopping sound and before shutting down the save
     * system.
     */
    public void shutdown();
}
