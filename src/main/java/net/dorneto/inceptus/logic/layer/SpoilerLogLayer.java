/*
 * Writes a spoiler log for the current world. It builds a separate LocalWorld from the save file
 * and generator, creates a per-world output folder, and writes log.json and index.html. It then
 * renders each configured map to a PNG. Map rendering is chained through load callbacks: each
 * onLoad writes one image, advances mapIndex and calls stepMaps again. After the last map, finish
 * opens index.html and removes the layer. Map ids, screenshot names, boss display names and
 * redirect labels all come from config.json.
 */
package net.dorneto.inceptus.logic.layer;

import assets.Assets;
import assets.LaunchConfig;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import net.dorneto.assets.JSONLoader;
import net.dorneto.assets.TextLoader;
import net.dorneto.gameutil.FileUtil;
import net.dorneto.gameutil.TextSubstitution;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.GameConfig;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.LocalWorld;
import net.dorneto.inceptus.frontend.text.BitmapFont;
import net.dorneto.inceptus.frontend.world.AtlasDrawer;
import net.dorneto.inceptus.generator.GameGeneratorRegistry;
import net.dorneto.inceptus.generator.OverworldGameGenerator;
import net.dorneto.inceptus.generator.TowerGamePlanner;
import net.dorneto.inceptus.generator.dungeon.DungeonNameGenerator;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.item.TunicPotionDescription;
import net.dorneto.inceptus.item.TunicsAndPotions;
import net.dorneto.inceptus.logic.mob.effect.EffectDefinition;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.save.ISaveFile;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class SpoilerLogLayer extends SelfDrawnLayer {

    private LocalWorld world;
    private Persist worldPersist;
    private OverworldGameGenerator generator;
    private int mapIndex;
    private String normalizedName;
    /**
     * Field initializers run before the constructor body, so config and both arrays exist by the
     * time stepMaps uses them. screenshotPaths[i] is the output file for mapIds[i].
     */
    private JSON config = Assets.getInstance().
            getLoader(JSONLoader.class).
            get("/data/spoiler_log/config.json");
    private String[] mapIds = config.getArray(JSON.cString, "mapIds");
    private String[] screenshotPaths = config.getArray(JSON.cString, "screenshotPaths");
    private File dir;
    
    public SpoilerLogLayer(GameEngine engine, ISaveFile saveFile) {
        this(engine, saveFile, getGenerator(engine));
    }

    public SpoilerLogLayer(GameEngine engine, ISaveFile saveFile, OverworldGameGenerator generator) {
        super(engine);
        this.generator = generator;
        this.world = new LocalWorld(engine, saveFile, generator);
        this.world.setPlayer(engine.getPlayer());
        this.worldPersist = world.getPersist(Persist.Kind.WORLD);

        // The folder is spoiler_logs/<normalized world name> under the user directory.
        // Construction throws if mkdirs reports failure or the result is not a directory.
        this.normalizedName = world.getPlayerData().getCurrentNormalizedWorldName();
        dir = new File(LaunchConfig.userDirectory(), "spoiler_logs/"+normalizedName);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs() || !dir.isDirectory()) {
                throw new RuntimeException("Unable to create spoiler log directory");
            }
        }
        
        // Both text files are written before any map loads. finish opens index.html, so that file
        // must already exist when the chain ends.
        generateJson();
        generateHtml();
        stepMaps();
    }

    /**
     * Looks up the "overworld" entry in the generator registry, builds it with the engine's
     * generation options and casts it to the overworld type.
     */
    private static OverworldGameGenerator getGenerator(GameEngine engine) {
        GameConfig config = engine.getConfig();
        return (OverworldGameGenerator)Assets.getInstance().getRegistry(
                GameGeneratorRegistry.class).get("overworld").createGenerator(
                        engine, config.getGenOptions());
    }

    /**
     * Each "*" in a configured id is replaced by the world name, so "map:*" for a world named foo
     * becomes "map:foo".
     */
    public void stepMaps() {
        if (mapIndex < mapIds.length) {
            String mapId = mapIds[mapIndex].replace("*", normalizedName);
            world.loadMap(mapId, new IWorld.MapLoadListener() {
                @Override
                public void onLoad(String mapId) {
                    GameMap map = worldPersist.getMap(mapId);
                    // Image size comes from the atlas. viewDrawer is the field SelfDrawnLayer sets
                    // in draw.
                    AtlasDrawer atlasDrawer = new AtlasDrawer(viewDrawer, map);
                    BufferedImage buf = new BufferedImage(atlasDrawer.getSize().x,
                            atlasDrawer.getSize().y, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = buf.createGraphics();
                    atlasDrawer.draw(g, false);
                    // redirectLabels maps extra-scene keys to label text. Only keys that this map
                    // actually has are drawn.
                    JSON labelsJson = config.get("redirectLabels");
                    for (Map.Entry<String,String> e : labelsJson.iterateObject(JSON.cString)) {
                        if (map.getExtraScenes().containsKey(e.getKey())) {
                            drawRedirect(g, map.getExtraScenes().get(e.getKey()), e.getValue());
                        }
                    }
                    g.dispose();
                    // A write failure is rethrown unchecked, which stops the chain before finish.
                    try {
                        ImageIO.write(buf, "png",
                                new File(dir, screenshotPaths[mapIndex]));
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    System.out.println("Generated "+screenshotPaths[mapIndex]);
                    // The index moves forward before the recursive call, so the next call handles
                    // the next entry. When the index reaches the array length, the else branch
                    // runs finish.
                    mapIndex++;
                    stepMaps();
                }
            });
        }
        else {
            finish();
        }
    }

    /**
     * A failure to open the page is only printed. The layer is popped either way.
     */
    private void finish() {
        File html = new File(dir, "index.html");
        try {
            PlatformAPI.openWebPage(html.toURI().toURL().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        engine.popLayer(this);
    }
    
    private static final int LABEL_SCALE = 3;
    
    /**
     * Converts a redirect into atlas pixels. Example: grid id (2,1) times scene size 20x15 gives
     * (40,15). Adding a redirect position of (5,3) gives (45,18), which times 16 is (720,288).
     * Shifting up by 64 gives (720,224). The text is then drawn at 3× scale, so those coordinates
     * are divided by 3 with integer division, giving (240,74). The transform is restored in
     * finally.
     */
    private void drawRedirect(Graphics2D g, Scene scene, String label) {
        Vec2I idVec = IdUtils.idVec2I(IdUtils.idLast(scene.getRedirect()));
        if (idVec == null) {
            // Don't know what to do with other types of redirects
            return;
        }
        Vec2I tileVec = idVec.toVec2D()
                .piecewiseMultiply(new Vec2D(scene.getWidth(), scene.getHeight()))
                .add(scene.getRedirectPosition())
                .piecewiseMultiply(new Vec2D(16, 16))
                .floor().add(0, -64);
        BitmapFont font = view.getFont("outlined");
        AffineTransform t = g.getTransform();
        try {
            g.scale(LABEL_SCALE, LABEL_SCALE);
            palette.drawString(g, font, label, tileVec.x/LABEL_SCALE, tileVec.y/LABEL_SCALE, null, true);
        }
        finally {
            g.setTransform(t);
        }
    }

    /**
     * Reads the dungeon blueprint from the world variable "blueprint:map:<name>-dungeon<i>", where
     * i is zero-based.
     */
    private DungeonMapGenerator.Params getDungeonParams(int i) {
        String scopeId = "map:"+normalizedName+"-dungeon"+Integer.toString(i);
        DungeonMapGenerator.Params p = new DungeonMapGenerator.Params();
        p.fromJSON(world.optVar("blueprint:"+scopeId));
        return p;
    }
    
    /**
     * The RNG is seeded from the stored blueprint seed and given the dungeon's theme, so repeated
     * calls give the same name. That keeps the JSON and HTML entries in agreement.
     */
    private String generateDungeonName(int i) {
        String scopeId = "map:"+normalizedName+"-dungeon"+Integer.toString(i);
        long seed = world.optVar("blueprint-seed:"+scopeId).asLong();
        Random rng = new Random(seed);
        DungeonNameGenerator g = new DungeonNameGenerator(rng,
                getDungeonParams(i).theme.id());
        return g.generate();
    }
    
    /**
     * Writes one entry per dungeon plan with the generated name added. Potions and tunics are
     * keyed by effect name. The file is written with 2-space indentation, and I/O failures are
     * rethrown unchecked.
     */
    public void generateJson() {
        JSON[] dungeons = new JSON[generator.getPlans().length];
        for (int i = 0; i < generator.getPlans().length; i++) {
            dungeons[i] = generator.getPlans()[i].toJSON()
                .put("name", new JSON(generateDungeonName(i)));
        }
        JSON potionsMap = JSON.object(), tunicsMap = JSON.object();
        Map<EffectDefinition, TunicPotionDescription> descriptions =
                TunicsAndPotions.getDescriptions(world.getPlayerData());
        for (EffectDefinition effect : descriptions.keySet()) {
            potionsMap =
                potionsMap.put(effect.name(),
                    new JSON(descriptions.get(effect).asPotion()));
            tunicsMap =
                tunicsMap.put(effect.name(),
                    new JSON(descriptions.get(effect).asTunic()));
        }
        JSON json = JSON.object("dungeons", JSON.array(dungeons),
                "potions", potionsMap, "tunics", tunicsMap);
        try {
            FileUtil.writeText(new File(dir, "log.json"), json.repr(2));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the page template's worldName, dungeons and potions_tunics placeholders. The last two
     * are built from the per-dungeon and per-effect fragments, each followed by a newline.
     */
    public void generateHtml() {
        TextLoader textAsset = Assets.getInstance().
                getLoader(TextLoader.class);
        StringBuilder dungeons = new StringBuilder();
        for (int i = 0; i < generator.getPlans().length; i++) {
            dungeons.append(generateHtmlForDungeon(i)).append("\n");
        }
        StringBuilder potionsTunics = new StringBuilder();
        Map<EffectDefinition, TunicPotionDescription> descriptions =
            TunicsAndPotions.getDescriptions(world.getPlayerData());
        for (EffectDefinition effect : descriptions.keySet()) {
            potionsTunics.append(generateHtmlForEffect(effect, descriptions.get(effect))).append("\n");
        }
        String template = textAsset.get("/data/spoiler_log/index.html");
        Map<String,String> vars = new HashMap<>();
        vars.put("worldName", world.getSaveFile().getMeta().worldName);
        vars.put("dungeons", dungeons.toString());
        vars.put("potions_tunics", potionsTunics.toString());
        String html = TextSubstitution.substitute(
                TextSubstitution.adapt(vars), template);
        try {
            FileUtil.writeText(new File(dir, "index.html"), html);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dungeons are numbered from 1. The boss id is swapped for its display name from config when
     * one exists, otherwise shown as it is. Any item that is absent shows as "(none)".
     */
    public String generateHtmlForDungeon(int i) {
        TowerGamePlanner.Level level = generator.getPlans()[i];

        TextLoader textAsset = Assets.getInstance().
                getLoader(TextLoader.class);
        String template = textAsset.get("/data/spoiler_log/dungeons.html");
        Map<String,String> vars = new HashMap<>();
        vars.put("n", Integer.toString(i + 1));
        vars.put("name", generateDungeonName(i));
        vars.put("bossName", config.get("bosses").has(level.boss) ?
                config.get("bosses").getString(level.boss) :
                    level.boss);
        vars.put("prize", level.prize() == null ? "(none)" : level.prize().getName());
        vars.put("itemKey", level.itemKey() == null ? "(none)" : level.itemKey().getName());
        vars.put("bonusItem", level.bonusItem() == null ? "(none)" : level.bonusItem().getName());
        vars.put("hiddenItem", level.hiddenItem() == null ? "(none)" : level.hiddenItem().getName());
        return TextSubstitution.substitute(
                TextSubstitution.adapt(vars), template);
    }
    
    /**
     * Fills one potion/tunic fragment with the effect name and both of its descriptions.
     */
    public String generateHtmlForEffect(EffectDefinition effect,
            TunicPotionDescription description) {
        TextLoader textAsset = Assets.getInstance().
                getLoader(TextLoader.class);
        String template = textAsset.get("/data/spoiler_log/potions_tunics.html");
        Map<String,String> vars = new HashMap<>();
        vars.put("effectName", effect.name());
        vars.put("potionDescription", description.asPotion());
        vars.put("tunicDescription", description.asTunic());
        return TextSubstitution.substitute(
                TextSubstitution.adapt(vars), template);
    }
}
