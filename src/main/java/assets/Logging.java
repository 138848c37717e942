/*
 * Prints formatted messages, with a newline appended, only for event types that LaunchConfig has
 * enabled for logging.
 */
package assets;

public class Logging {
    public static void log(String eventType, String fmt, Object... args) {
        if (LaunchConfig.isLogging(eventType))
            System.out.printf(fmt + "\n", args);
    }

    public static void error(String eventType, String fmt, Object... args) {
        if (LaunchConfig.isLogging(eventType))
            System.err.printf(fmt + "\n", args);
    }
}
