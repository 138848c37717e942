/*
 * Builds a temporary game directory with two asset packages, base and mod, and starts LaunchConfig
 * and then Assets on it, reading back through the JSON and text loaders and Strings. LaunchConfig
 * must be initialised first, because Assets.initialize is given LaunchConfig.assetPackages(),
 * which by then includes the mod added on the command line.
 */
package assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import net.dorneto.assets.AssetNotFoundException;
import net.dorneto.assets.JSONLoader;
import net.dorneto.assets.TextLoader;
import net.dorneto.gameutil.FileUtil;

/**
 * The start path: a launch config with a -D override names a directory asset package, which is
 * loaded and read through the loaders and Strings.
 */
public class AssetsTest {

    /**
     * Parent directories are created first so nested asset paths such as base/strings/menu.json
     * can be written.
     */
    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileUtil.writeText(f, text);
    }

    @Test
    public void launchConfigAndDirectoryPackage() throws Exception {
        File game = Files.createTempDirectory("game").toFile();
        // The config lists only base; the mod is added by -DassetPackages+=mod below, giving the
        // [base, mod] checked after initialisation.
        write(game, "launch-config.json", "{\"title\":\"T\",\"mainClass\":\"M\","
                + "\"userDirectory\":\"~/u\",\"assetPackages\":[\"base\"]}");
        write(game, "base/package-id.json", "{\"id\":\"g\",\"version\":\"1.2.3\"}");
        // The mod's id file has no version; since the official mod list passed to
        // Assets.initialize is empty, "m" is expected among the unofficial gameplay mod ids.
        write(game, "mod/package-id.json", "{\"id\":\"m\"}");
        write(game, "base/asset-manager.json", "{\"registries\":{\"minimal\":[],\"full\":[]}}");
        write(game, "base/strings/menu.json", "{\"greet\":\"Hi ${0}, ${x}\"}");
        write(game, "base/data/a.json", "{\"n\":1}");
        write(game, "mod/data/a.json.patch1", "[{\"op\":\"add\",\"path\":\"/m\",\"value\":2}]");
        write(game, "base/credits.txt", "text");

        // -DuserDirectory overrides the config's "~/u", so userDirectory() is expected to be the
        // temporary directory.
        LaunchConfig.initialize(new String[] { "-newgame", "-DuserDirectory=" + game,
                "-DassetPackages+=mod", "-DdevMode" }, game);
        assertEquals(game.toString(), LaunchConfig.userDirectory());
        assertEquals(Arrays.asList("base", "mod"), LaunchConfig.assetPackages());
        assertEquals("T", LaunchConfig.title());

        // "g" matches the id in base/package-id.json, so the game package metadata is expected to
        // carry its version 1.2.3.
        Assets.initialize(game, "g", Collections.<String>emptyList(),
                LaunchConfig.assetPackages());
        Assets a = Assets.getInstance();
        assertEquals("1.2.3", a.getGamePackageMetadata().versionNumber());
        assertEquals(Collections.singleton("m"), a.getUnofficialGameplayModIds());

        JSONLoader json = a.getLoader(JSONLoader.class);
        assertEquals(1, json.get("/data/a.json").getInt("n"));
        // the mod's patch file applies to the game's file
        assertEquals(2, json.get("/data/a.json").getInt("m"));
        // The "file:/pointer" form reads a single value inside the JSON file.
        assertEquals(1, json.get("/data/a.json:/n").asInt());
        assertEquals("text", a.getLoader(TextLoader.class).get("/credits.txt"));
        // opt answers null for an asset that no package holds.
        assertNull(a.getLoader(TextLoader.class).opt("/none.txt"));
        // ${0} takes the first argument; ${x} has no argument and stays as written.
        assertEquals("Hi you, ${x}", Strings.get("menu:greet", "you"));
        try {
            Strings.get("menu:absent");
            fail();
        } catch (AssetNotFoundException e) {
            // The key "menu:absent" maps to the file /strings/menu.json and the pointer /absent,
            // and the message names both.
            assertTrue(e.getMessage().contains("/strings/menu.json:/absent"));
        }
    }
}
