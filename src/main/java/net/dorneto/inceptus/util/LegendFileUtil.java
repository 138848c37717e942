/*
 * Resolves the user directory from the launch configuration and creates it when absent. Builds
 * files under that directory and creates their parent directories on demand.
 */
package net.dorneto.inceptus.util;

import assets.LaunchConfig;

import java.io.File;

public class LegendFileUtil {

    /**
     * User directory, created if it does not exist yet.
     * @return Non-null. Contract is that returned File is a directory.
     */
    public static File getUserDirectory() {
        String legendRoot = LaunchConfig.userDirectory();

        File root = new File(legendRoot);
        if (!root.isDirectory()) {
            if (!root.mkdirs()) {
                throw new RuntimeException("Cannot create " + root);
            }
        }

        return root;
    }

    public static File getGameLocalFile(String relPathname) {
        File result = new File(getUserDirectory(), relPathname);
        File parent = result.getParentFile();
        // A trailing "/" marks the path itself as a directory, so "saves/" creates saves, while
        // "saves/a.dat" creates only its parent.
        if (relPathname.endsWith("/")) {
            parent = result;
        }

        if (!parent.exists() || !parent.isDirectory()) {
            // A failure here is only logged; the File is still returned.
            if (!parent.mkdirs()) {
                System.err.println("Unable to create " + parent.getAbsolutePath());
            }
        }

        return result;
    }
}
