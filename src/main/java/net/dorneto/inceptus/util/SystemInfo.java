/*
 * Builds one-line diagnostic strings for the OS and the Java runtime from JVM system properties.
 * The values of the requested keys are joined with " | " in argument order.
 */
package net.dorneto.inceptus.util;

import net.dorneto.gameutil.StringUtil;

public class SystemInfo {

    private static String readProperties(String... keys) {
        String[] elems = new String[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            // System.getProperty gives null for an unset key, and that null is passed to join as
            // it is.
            elems[i] = System.getProperty(keys[i]);
        }

        return StringUtil.join(" | ", elems);
    }

    public static String getOSVersion() {
        return readProperties("os.name", "os.version", "os.arch");
    }

    public static String getJavaVersion() {
        return readProperties("java.vm.name", "java.vendor", "java.version",
                "java.specification.vendor", "java.home");
    }
}
