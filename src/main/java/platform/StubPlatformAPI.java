/*
 * Supplies the platform behaviour used without Steam. init always succeeds, and the user name
 * comes from the operating-system account. Achievements and update do nothing, web pages open in
 * the desktop browser, and no virtual keyboard or gamepads are offered.
 */
package platform;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;

import net.dorneto.inceptus.IGameControls;

class StubPlatformAPI implements IPlatformAPI {

    @Override
    public boolean init() {
        System.out.println("Initializing in standalone mode");
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void update() {
    }

    @Override
    public String getUserName() {
        // The login name of the account that runs the JVM.
        return System.getProperty("user.name");
    }

    @Override
    public void setAchievement(String name) {
    }

    @Override
    public void clearAchievements() {
    }

    @Override
    public void openWebPage(String url) {
        try {
            // Any failure, such as a desktop with no browse support or a malformed URL, is printed
            // rather than thrown.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean openVirtualKeyboard(String existingText, String description, int maxLength, boolean password, boolean multiline, PlatformAPI.ITextInputCallback textInputCallback) {
        return false;
    }

    @Override
    public boolean providesGamepadSupport() {
        return false;
    }

    @Override
    public List<IGameControls.IGamepad> getGamepads(IGameControls controls) {
        // Returns null rather than an empty list, which matches providesGamepadSupport returning
        // false.
        return null;
    }

    @Override
    public void detectGamepadChanges(List<IGameControls.IGamepad> gamepads) { 
        
    }

}
