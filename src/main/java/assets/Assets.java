/*
 * Builds the single asset manager for the game and answers questions about which packages it
 * loaded. initialize expands each configured package pattern into paths under the game directory
 * and opens each path as a directory or jar package. When mod loading is off, it keeps only the
 * game package, then loads the packages and starts the manager from "/asset-manager.json". The
 * static accessors and query methods all work on that one instance, so initialize must run first.
 * The queries split the loaded package ids into the game package, mods, unofficial mods, and
 * unofficial mods that contain more than presentation assets.
 */
package assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorneto.assets.AssetException;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.AssetPackage;
import net.dorneto.assets.DirectoryAssetPackage;
import net.dorneto.assets.JarAssetPackage;
import net.dorneto.assets.PackageMetadata;

public class Assets extends AssetManager {
    /**
     * The negative lookahead matches any asset path that does not start with one of the listed
     * folders or equal /package-id.json, and the extra alternatives also match any .jar or .class
     * path; so "/sprites/a.png" does not match, while "/data/items.json" and "/sprites/x.class"
     * do.
     */
    private static final String GAMEPLAY_AFFECTING_REGEX = "^(?!"
            + "/META-INF/"
            + "|/package-id.json$"
            + "|/fonts/"
            + "|/sprites/"
            + "|/tiles/"
            + "|/images/"
            + "|/strings/"
            + "|/critters/"
            + "|/cinematics/"
            + "|/dialogue/"
            + "|/sounds/"
            + "|/music/"
            + ").*|.*\\.jar|.*\\.class";

    /**
     * Static shortcut through the single instance's locator; with assertions enabled it fails if
     * initialize has not run yet.
     */
    @Deprecated
    public static InputStream getResourceAsStream(String path) {
        assert instance != null;
        return instance.locator().optAssetAsStream(path);
    }

    @Deprecated
    public static URL getResource(String path) {
        assert instance != null;
        return instance.locator().optAsset(path);
    }

    public static Assets getInstance() {
        assert instance != null;
        return instance;
    }

    /**
     * Set exactly once by initialize; the assertions in the static accessors depend on it.
     */
    private static Assets instance = null;

    /**
     * Kept in the order their paths were first matched, and handed to load in that order.
     */
    private List<AssetPackage> packages = new ArrayList<>();
    private File gameDir;
    private String gamePackageId;
    private List<String> officialModIds;

    public Assets(File gameDir, String gamePackageId,
            List<String> officialModIds) {
        this.gameDir = gameDir;
        this.gamePackageId = gamePackageId;
        this.officialModIds = officialModIds;
    }

    public File getGameDirectory() {
        return gameDir;
    }

    public PackageMetadata getGamePackageMetadata() {
        return getPackageById(gamePackageId).metadata();
    }

    /**
     * Copied into a fresh set so that removing the game id does not touch the manager's own
     * collection.
     */
    public Set<String> getModIds() {
        Set<String> modIds = new HashSet<>(getLoadedPackageIds());
        modIds.remove(gamePackageId);
        return modIds;
    }

    public Set<String> getUnofficialModIds() {
        Set<String> modIds = getModIds();
        // Safe to modify because getModIds returns a new set on each call.
        modIds.removeAll(officialModIds);
        return modIds;
    }

    /**
     * True when at least one asset in the package matches the regex, such as any file outside the
     * presentation folders or any jar or class file.
     */
    public boolean isGameplayAffectingPackage(AssetPackage p) {
        return !p.locator().findAssets(GAMEPLAY_AFFECTING_REGEX).isEmpty();
    }

    public Set<String> getUnofficialGameplayModIds() {
        Set<String> modIds = getUnofficialModIds();
        Set<String> gpModIds = new HashSet<>();
        for (String id: modIds) {
            if (isGameplayAffectingPackage(getPackageById(id)))
                gpModIds.add(id);
        }
        return gpModIds;
    }

    public List<AssetPackage> getPackages() {
        return Collections.unmodifiableList(packages);
    }

    public static void initialize(File gameDir, String gamePackageId,
            List<String> officialModIds,
            List<String> assetPackagePatterns) {
        assert instance == null;
        instance = new Assets(gameDir, gamePackageId, officialModIds);
        List<Path> packagePaths = new ArrayList<>();
        // Patterns are expanded in order and repeats are dropped by a list lookup, so a path
        // matched by two patterns is loaded once, at its first position.
        for (String m: assetPackagePatterns)
            for (Path p: packageMatches(gameDir, m))
                if (!packagePaths.contains(p))
                    packagePaths.add(p);
        for (Path p: packagePaths) {
            AssetPackage ap = assetPackage(p);
            // Building the package reads its metadata to get the id; the game package is kept even
            // when mods are disabled.
            if (!LaunchConfig.loadMods()
                    && !ap.metadata().id().equals(gamePackageId))
                continue;
            instance.packages.add(ap);
        }
        // Packages are registered through load before the manager is switched to minimal mode and
        // started with its configuration file.
        instance.load(instance.packages);
        instance.setMinimal(true);
        instance.startUp("/asset-manager.json");
    }

    /**
     * Any existing directory becomes a directory package and any existing regular file becomes a
     * jar package, whatever its extension; a path that does not exist throws.
     */
    private static AssetPackage assetPackage(Path p) {
        File f = p.toFile();
        if (f.isDirectory())
            return new DirectoryAssetPackage(f);
        else if (f.isFile())
            return new JarAssetPackage(f);
        else
            throw new AssetException("Unable to read asset package '"
                    + p.toString() + "'");
    }

    private static List<Path> packageMatches(final File gameDir,
            String pattern) {
        /* If the pattern is a filesystem-specific file name, then just use it
         * as-is. Otherwise, search for files below the system's game
         * directory.
         */
        File f = new File(gameDir, pattern);
        // A name that already exists relative to the game directory is returned as the only match,
        // without any globbing.
        if (f.exists())
            return Arrays.asList(Paths.get(f.toURI()));
        // A leading slash, backslash or drive letter such as "C:" marks an absolute path; it is
        // returned unchecked, and assetPackage throws later if it does not exist.
        if (pattern.matches("^(/|\\\\|[a-zA-Z]:).*"))
            // Absolute path or Windows drive letter
            return Arrays.asList(Paths.get(pattern));
        final List<Path> results = new ArrayList<>();
        // Joined to the game directory so that the glob matches the absolute paths produced by the
        // walk; backslashes become slashes because glob syntax treats a backslash as an escape.
        pattern = new File(gameDir, pattern)
                .toString().replace("\\", "/");
        final PathMatcher m = FileSystems.getDefault()
                .getPathMatcher("glob:" + pattern);
        try {
            // Walks the whole game directory tree, testing directories as well as files, so a glob
            // can select unpacked directory packages as well as jars.
            Files.walkFileTree(Paths.get(gameDir.toURI()),
                    new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(
                        Path file, BasicFileAttributes attrs)
                        throws IOException {
                    if (m.matches(file))
                        results.add(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult preVisitDirectory(Path dir,
                        BasicFileAttributes attrs) throws IOException {
                    if (m.matches(dir))
                        results.add(dir);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFileFailed(
                        Path file, IOException exc) throws IOException {
                    // Entries that cannot be read are skipped instead of aborting the whole
                    // search.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new AssetException(e);
        }
        return results;
    }
}
