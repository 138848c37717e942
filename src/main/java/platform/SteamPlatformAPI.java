/*
 * Connects the game's platform layer to Steam through steamworks4j, and falls back to the stub's
 * desktop behaviour where Steam offers nothing. init loads the native libraries, starts Steam and
 * creates the friends, stats, utils and controller modules. After that, update must pump Steam
 * callbacks each frame, and shutdown releases the controller and then Steam. The module fields
 * stay null until init succeeds, so the query and achievement methods depend on that call order.
 * Gamepad support works in two steps: getGamepads builds fixed slots, and detectGamepadChanges
 * matches connected controller handles to those slots on each poll.
 */
package platform;

import com.codedisaster.steamworks.SteamAPI;
import com.codedisaster.steamworks.SteamController;
import com.codedisaster.steamworks.SteamControllerHandle;
import com.codedisaster.steamworks.SteamException;
import com.codedisaster.steamworks.SteamFriends;
import com.codedisaster.steamworks.SteamFriendsCallback;
import com.codedisaster.steamworks.SteamID;
import com.codedisaster.steamworks.SteamLeaderboardEntriesHandle;
import com.codedisaster.steamworks.SteamLeaderboardHandle;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUserStats;
import com.codedisaster.steamworks.SteamUserStatsCallback;
import com.codedisaster.steamworks.SteamUtils;
import com.codedisaster.steamworks.SteamUtilsCallback;

import java.util.ArrayList;
import java.util.List;

import net.dorneto.inceptus.IGameControls;

/**
 * Extends the stub so that openWebPage can fall back to the desktop browser through super.
 */
class SteamPlatformAPI extends StubPlatformAPI {

    // Steam application id (placeholder)
    public static final int APP_ID = 0;

    /**
     * Every handler is empty; an instance exists only to be passed to the SteamFriends
     * constructor.
     */
    private class MySteamFriendsCallback implements SteamFriendsCallback {

        @Override
        public void onSetPersonaNameResponse(boolean success, boolean localSuccess, SteamResult result) {

        }

        @Override
        public void onPersonaStateChange(SteamID steamID, SteamFriends.PersonaChange change) {

        }

        @Override
        public void onGameOverlayActivated(boolean active) {

        }

        @Override
        public void onGameLobbyJoinRequested(SteamID steamIDLobby, SteamID steamIDFriend) {

        }

        @Override
        public void onAvatarImageLoaded(SteamID steamID, int image, int width, int height) {

        }

        @Override
        public void onFriendRichPresenceUpdate(SteamID steamIDFriend, int appID) {

        }

        @Override
        public void onGameRichPresenceJoinRequested(SteamID steamIDFriend, String connect) {

        }

        @Override
        public void onGameServerChangeRequested(String server, String password) {

        }
    }

    /**
     * Results such as received stats or leaderboard replies are ignored, so no method here waits
     * for a Steam response.
     */
    private class MySteamUserStatsCallback implements SteamUserStatsCallback {

        @Override
        public void onUserStatsReceived(long gameID, SteamID steamIDUser, SteamResult result) {

        }

        @Override
        public void onUserStatsStored(long gameID, SteamResult result) {

        }

        @Override
        public void onUserStatsUnloaded(SteamID steamIDUser) {

        }

        @Override
        public void onUserAchievementStored(long gameID, boolean isGroupAchievement, String achievementName, int curProgress, int maxProgress) {

        }

        @Override
        public void onLeaderboardFindResult(SteamLeaderboardHandle leaderboard, boolean found) {

        }

        @Override
        public void onLeaderboardScoresDownloaded(SteamLeaderboardHandle leaderboard, SteamLeaderboardEntriesHandle entries, int numEntries) {

        }

        @Override
        public void onLeaderboardScoreUploaded(boolean success, SteamLeaderboardHandle leaderboard, int score, boolean scoreChanged, int globalRankNew, int globalRankPrevious) {

        }

        @Override
        public void onGlobalStatsReceived(long gameId, SteamResult result) {

        }

        @Override
        public void onNumberOfCurrentPlayersReceived(boolean success, int players) {

        }
    }

    private class MySteamUtilsCallback implements SteamUtilsCallback {

        @Override
        public void onSteamShutdown() {

        }

        /**
         * Hands the result to the pending callback once and then clears it, so a later dismissal
         * with no new request does nothing.
         */
        public void onGamepadTextInputDismissed(boolean submitted, String text) {
            if (textInputCallback != null) {
                // A cancelled input is reported as null
                String resultString = null;
                if (submitted)
                    resultString = text;
                textInputCallback.dismissed(resultString);
                textInputCallback = null;
            }
        }
    }

    /**
     * These stay null until setupModules runs, so getUserName, setAchievement and the other Steam
     * calls throw NullPointerException if init failed or was never called.
     */
    SteamFriends friends;
    SteamUserStats userStats;
    SteamUtils utils;
    SteamController controller;

    /**
     * The pending text-input listener, cleared to null after its dismissal is delivered.
     */
    PlatformAPI.ITextInputCallback textInputCallback;

    @Override
    public boolean init() {
        System.out.println("Initializing Steamworks API");

        try {
            // The native libraries must be loaded before SteamAPI.init can be called.
            SteamAPI.loadLibraries();
            if (!SteamAPI.init()) {
                return false;
            } else {
                // When this returns true, Steam relaunches the game through its client, so this
                // process exits with status 1.
                if (SteamAPI.restartAppIfNecessary(APP_ID)) {
                    System.exit(1);
                }

                setupModules();

                // Dispatches any responses that are already queued, such as the stats request made
                // in setupModules.
                SteamAPI.runCallbacks();
                return true;
            }
        } catch (SteamException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setupModules() {
        friends = new SteamFriends(new MySteamFriendsCallback());
        userStats = new SteamUserStats(new MySteamUserStatsCallback());
        // Requests the user's current stats up front, because Steamworks expects them to be loaded
        // before achievements are changed.
        userStats.requestCurrentStats();
        utils = new SteamUtils(new MySteamUtilsCallback());
        
        controller = new SteamController();
        // A controller init failure is only logged; init still returns true, and the gamepad code
        // keeps using this controller.
        if (!controller.init()) {
            System.err.println("ISteamController::Init failed!");
        }
    }

    @Override
    public void shutdown() {
        // controller is null if init stopped before setupModules ran.
        if (controller != null) {
            controller.shutdown();
        }
        SteamAPI.shutdown();
    }

    @Override
    public void update() {
        // Callbacks are pumped only while the Steam client is running.
        if (SteamAPI.isSteamRunning()) {
            SteamAPI.runCallbacks();
        }
    }

    @Override
    public String getUserName() {
        return friends.getPersonaName();
    }

    @Override
    public void setAchievement(String name) {
        userStats.setAchievement(name);
        // setAchievement changes only the local copy; storeStats sends it to Steam.
        userStats.storeStats();
    }

    @Override
    public void clearAchievements() {
        // Passing true also clears achievements; if the reset fails, stats are requested again so
        // the local copy is reloaded from Steam.
        if (!userStats.resetAllStats(true)) {
            userStats.requestCurrentStats();
        }
    }

    @Override
    public void openWebPage(String url) {
        // When the user has the overlay disabled, the page opens in the desktop browser instead.
        if (utils.isOverlayEnabled()) {
            friends.activateGameOverlayToWebPage(url, SteamFriends.OverlayToWebPageMode.Default);
        } else {
            super.openWebPage(url);
        }
    }

    @Override
    public boolean openVirtualKeyboard(String existingText, String description, int maxLength, boolean password, boolean multiline, PlatformAPI.ITextInputCallback textInputCallback) {
        // steamworks4j has no gamepad text input, so callers use their own on-screen keyboard.
        return false;
    }

    @Override
    public boolean providesGamepadSupport() {
        // Returning true tells callers to use getGamepads and detectGamepadChanges.
        return true;
    }

    @Override
    public List<IGameControls.IGamepad> getGamepads(IGameControls controls) {
        // Always exactly four slots, with indices 0 to 3 and no device at first;
        // detectGamepadChanges fills them in later.
        List<IGameControls.IGamepad> gamepads = new ArrayList<IGameControls.IGamepad>(4);
        for (int i = 0; i < 4; ++i) {
            SteamGamepad gamepad = new SteamGamepad(
                    controls,
                    controller,
                    i, null);
            gamepads.add(gamepad);
        }
        return gamepads;
    }

    /**
     * A poll sees at most 16 controllers; handles is a scratch list that is reused on each call.
     */
    SteamControllerHandle[] handleBuf = new SteamControllerHandle[16];
    List<SteamControllerHandle> handles = new ArrayList<SteamControllerHandle>();
    
    @Override
    public void detectGamepadChanges(List<IGameControls.IGamepad> gamepads) {
        // Returns how many entries of handleBuf were filled.
        int nControllers = controller.getConnectedControllers(handleBuf);
        for (int i = 0; i < nControllers; ++i) {
            handles.add(handleBuf[i]);
        }
        // Drop devices that disconnected; keep only unassigned handles in the list
        for (IGameControls.IGamepad gp: gamepads) {
            if (!(gp instanceof SteamGamepad)) continue;

            // Example: A and B are connected, slot 0 holds A and slot 1 holds a handle that has
            // disconnected. Slot 0 keeps A, and A leaves the list; slot 1 is cleared. Only B
            // remains, and the next loop gives it to slot 1. An empty slot fails contains(null)
            // and is simply set to null again.
            if (!handles.contains(gp.getDevice())) {
                gp.setDevice(null);
            } else {
                handles.remove(gp.getDevice());
            }
        }
        // Hand the remaining new handles to free gamepad slots
        int handlesIdx = 0;
        for (IGameControls.IGamepad gp: gamepads) {
            // Stops once every new handle is placed; handles left over when no slot is free are
            // dropped.
            if (handlesIdx >= handles.size()) break;
            if (!(gp instanceof SteamGamepad)) continue;
            if (gp.getDevice() != null) continue;
            gp.setDevice(handles.get(handlesIdx++));
        }
        // Emptied so the next poll starts only from the handles connected at that time.
        handles.clear();
    }

}
