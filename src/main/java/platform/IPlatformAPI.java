/*
 * Declares the operations the static platform facade forwards to one backing implementation:
 * startup and shutdown, per-frame update, user name, achievements, web pages, an on-screen text
 * keyboard that reports through a callback, and gamepad discovery and change detection.
 */
package platform;

import java.util.List;

import net.dorneto.inceptus.IGameControls;

interface IPlatformAPI {
	boolean init();
	void shutdown();
	
	void update();
	
	String getUserName();
	
	void setAchievement(String achievement);
	void clearAchievements();
	
	void openWebPage(String url);
	
	boolean openVirtualKeyboard(String description, String initialText, int maxLength, boolean password, boolean multiline, PlatformAPI.ITextInputCallback callback);
	
	boolean providesGamepadSupport();
	List<IGameControls.IGamepad> getGamepads(IGameControls controls);
	void detectGamepadChanges(List<IGameControls.IGamepad> gamepads);
}
