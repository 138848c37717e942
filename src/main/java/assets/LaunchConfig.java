/*
 * Holds the launch settings from launch-config.json as static state for the rest of the program.
 * initialize loads the file and applies each -D command-line argument onto the JSON as an
 * override. It then builds the set of logged event types from the result and, in dev mode, loads a
 * cheats file. Every accessor reads those static fields, so initialize must run before any of
 * them. Most accessors pass a fallback value for their key, while the getString ones pass none.
 */
package assets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.gameutil.TextSubstitution;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;
import net.dorneto.json.JSONUtil;

public class LaunchConfig {
    public static final String FILENAME = "launch-config.json";

    public static final Vec2I DEFAULT_SCREENSHOT_SIZE = new Vec2I(1920, 1080);
    public static final Vec2I DEFAULT_RESOLUTION = new Vec2I(1280, 720);

    /**
     * Replaced by initialize with the raw argument array.
     */
    public static String[] arguments = new String[0];

    /** @see #initialize */
    public static List<String> assetPackages() {
        // Returns an empty list when the key is absent; otherwise the patterns are returned in
        // file order, which is the order Assets.initialize expands them.
        List<String> result = new ArrayList<>();
        JSON obj = json.opt("assetPackages");
        if (obj == null)
            return result;
        for (JSON o: obj.iterateArray())
            result.add(o.asString());
        return result;
    }

    public static boolean isMacOS() {
        // The "generic" default avoids a null when the property is missing, and lowercasing lets
        // "Mac OS X" match "mac".
        String name = System.getProperty("os.name", "generic").toLowerCase();
        return (name.contains("mac") || name.contains("darwin"));
    }

    public static boolean useGLFW() {
        // GLFW is on by default everywhere except macOS, unless the config says otherwise.
        return json.getBoolean("useGLFW", !isMacOS());
    }

    /** Looks up variables in system properties, and falls back to
     * environment variables. Used for substituting directory paths. */
    private static class Environment implements TextSubstitution.IVariables {
        @Override
        public String get(String key) {
            // A system property takes precedence, and the environment variable is used only as its
            // default.
            return System.getProperty(key, System.getenv(key));
        }
    }

    /** Look up the user directory based on the key 'userDirectory' in
     * launch-config.json, and resolve its environment variables. */
    public static String userDirectory() {
        // Every "~" in the value, not just a leading one, becomes the user's home directory before
        // variables are substituted.
        String path = json.getString("userDirectory")
                .replace("~", System.getProperty("user.home"));
        return TextSubstitution.substitute(new Environment(), path);
    }

    /** The game window title */
    public static String title() {
        return json.getString("title");
    }

    /** The name of the game's entry point */
    public static String mainClass() {
        return json.getString("mainClass");
    }

    /** Developer mode; when set, cheats.json is loaded on initialization. */
    public static boolean devMode() {
        return json.getBoolean("devMode", false);
    }

    /** The game's official website */
    public static String siteBase() {
        return json.optString("siteBase");
    }

    public static String leaderboards() {
        return json.getString("leaderboards");
    }

    /** Whether to create the window with OpenGL capabilities. */
    public static boolean useOpenGL() {
        return json.getBoolean("useOpenGL", true);
    }

    /** Whether to use shaders. */
    public static boolean useShader() {
        return json.getBoolean("useShader", true);
    }

    /** Target rendering framerate */
    public static double targetFPS() {
        return json.getDouble("targetFPS", 60.0);
    }

    /** Target game state update rate */
    public static double targetTPS() {
        return json.getDouble("targetTPS", 45.0);
    }

    /** Whether to load mods, or only the main package */
    public static boolean loadMods() {
        return json.getBoolean("loadMods", true);
    }

    public static String openGLProfileOverride() {
        return json.optString("openGLProfileOverride");
    }

    public static boolean debugOpenGL() {
        return json.getBoolean("debugOpenGL", false);
    }

    public static boolean traceOpenGL() {
        return json.getBoolean("traceOpenGL", false);
    }

    public static boolean vsync() {
        return json.getBoolean("vsync", false);
    }

    /**
     * Filled by initialize, so isLogging fails with a null set before that call.
     */
    private static Set<String> logging;
    public static boolean isLogging(String eventType) {
        return logging.contains(eventType);
    }

    /**
     * An empty object unless dev mode finds a cheats file.
     */
    private static JSON cheats;
    public static JSON cheats() {
        return cheats;
    }

    private static JSON json;

    public static Vec2I screenshotSize() {
        // Parsed as a two-integer vector, falling back to the default constant.
        return json.get(JSONUtil.cVec2I, "screenshotSize",
                DEFAULT_SCREENSHOT_SIZE);
    }

    public static Vec2I resolution() {
        return json.get(JSONUtil.cVec2I, "resolution",
                DEFAULT_RESOLUTION);
    }

    public static Double autoScreenshotRate() {
        return json.optDouble("autoScreenshotRate");
    }

    public static boolean preferGLFWGamepad() {
        return json.getBoolean("preferGLFWGamepad", false);
    }

    public static void initialize(String[] arguments, File configDir)
            throws IOException {
        LaunchConfig.arguments = arguments;
        LaunchConfig.json = JSON.load(new File(configDir, FILENAME));

        // Process command line arguments that should override constants in
        // the JSON
        for (String arg: arguments) {
            // Only -D arguments are overrides; every other argument is left for other code to
            // read.
            if (!arg.startsWith("-D"))
                continue;

            // Splits at the first "=" only, so values may themselves contain "="; for example,
            // "-DtargetFPS=30" gives key "targetFPS" and the value 30 parsed as JSON.
            String[] parts = arg.substring(2).split("=", 2);
            String key = parts[0];
            // A trailing "+" turns the key into a JSON pointer ending in "/-", which addresses the
            // position past the end of an array; for example, "-Dlogging+=net" appends "net" to
            // the logging list.
            if (key.endsWith("+"))
                key = key.substring(0, key.length()-1) + "/-";
            JSON value = null;
            // A bare "-Dkey" with no "=" stores a default-constructed JSON value.
            if (parts.length == 1)
                value = new JSON();
            else
                try {
                    value = JSON.parse(parts[1]);
                } catch (JSONException ex) {
                    // Text that is not valid JSON is kept as a plain string, so "-Dtitle=Foo"
                    // works without quotes.
                    value = new JSON(parts[1]);
                }
            // The result replaces json, so each later argument applies on top of the earlier ones.
            json = json.pointer("/" + key).addWithParents(value);
        }

        // Record which events are being logged
        List<String> jLogging = json.get("logging", JSON.array())
                .asList(JSON.cString);
        // Read after the overrides so that "-Dlogging+=..." takes effect; a missing key gives an
        // empty set and nothing is logged.
        logging = new HashSet<>(jLogging);

        // Load up cheats
        cheats = JSON.object();
        // The user directory's cheats.json wins over the config directory's; if neither exists,
        // cheats stays empty.
        if (devMode()) {
            File cheatsFile = new File(userDirectory(), "cheats.json");
            if (!cheatsFile.exists())
                cheatsFile = new File(configDir, "cheats.json");
            if (cheatsFile.exists()) {
                cheats = JSON.load(cheatsFile);
            }
        }
    }

    private LaunchConfig() {
    }
}
