package platform;

import java.util.Collections;
import java.util.List;

import net.dorneto.inceptus.IGameControls;

/** Facade for platform specific APIs.
 */
public class PlatformAPI {
	private static IPlatformAPI api;
	
	public static void init() {
		// Repeat calls do nothing, so the backend is created and the shutdown hook registered only
		// once.
		if (api != null) return;
		
		createAPI();
		Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { shutdown(); } });
	}

	private static void shutdown() {
		api.shutdown();
	}
	
	private static void createAPI() {
		// Prefer Steam; fall back to the stub if it can't be loaded or initialized
		try {
			// Loading by name avoids a compile-time link to the Steam class. Any Throwable,
			// including linkage errors, falls through to the stub.
			api = createSteamAPI();
			// A backend that loads but fails init is replaced by the stub as well.
			if (api.init()) return;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		api = new StubPlatformAPI();
		api.init();
	}
	
	private static IPlatformAPI createSteamAPI() throws Exception {
		return (IPlatformAPI) Class.forName("platform.SteamPlatformAPI").newInstance();
	}
	
	public static void update() {
		api.update();
	}
	
	public static String getUserName() {
		return api.getUserName();
	}
	
	public static void setAchievement(String achievement) {
		// Null achievements are dropped before logging or reaching the backend.
		if (achievement == null) return;
		System.out.println("Achievement: " + achievement);
		api.setAchievement(achievement);
	}
	
	public static void clearAchievements() {
		api.clearAchievements();
	}
	
	public static void openWebPage(String url) {
		api.openWebPage(url);
	}
	
	/** Asks the platform for a short string of text from the user.  The callback
	 *  receives the resulting string when input is complete. */
	public static boolean openVirtualKeyboard(
			String description, String initialText, int maxLength, boolean password, boolean multiline,
			ITextInputCallback callback)
	{
		return api.openVirtualKeyboard(description, initialText, maxLength, password, multiline, callback);
	}
	
	public interface ITextInputCallback {
		/** Called with resulting string when text input is complete */
		void dismissed(String string);
	}

	public static boolean providesGamepadSupport() {
		return api.providesGamepadSupport();
	}

	public static List<IGameControls.IGamepad> getGamepads(IGameControls controls) {
		// Backends without gamepad support are never asked; callers get the shared immutable empty
		// list.
		if (!api.providesGamepadSupport()) return Collections.EMPTY_LIST;
		return api.getGamepads(controls);
	}
	
	public static void detectGamepadChanges(List<IGameControls.IGamepad> gamepads) {
		api.detectGamepadChanges(gamepads);
	}
}
