/*
 * Builds a map from a TMX resource. The section's width and height are rounded up to whole 20 by
 * 11 scenes, the base map is laid out at that size, and a placer copies the section onto it from
 * the origin. The generator then attaches teleport scripts to labelled blocks, applies
 * appearances, biome, music and description from the section's properties, runs the fixupLabels
 * hook and adds redirect scenes. setBlueprint must come first, since it supplies the resource path
 * and the label-to-target teleport map.
 */
package net.dorneto.inceptus.generator.mapgen;

import assets.Assets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.tmx.IMapSectionPlacer;
import net.dorneto.inceptus.generator.tmx.MapSectionPlacer;
import net.dorneto.inceptus.generator.tmx.TMXMapSection;
import net.dorneto.inceptus.generator.util.Blueprint;
import net.dorneto.inceptus.model.BlockAppearance;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;

public class TMXMapGenerator extends BlankMapGenerator {

    protected TMXParams params;
    /**
     * Teleport label to target, in the order listed in the blueprint; a repeated label keeps its
     * last target.
     */
    protected Map<String, String> teleports;
    protected JSON config;

    public static class TMXParams extends Blueprint {
        public String res;
        public String[] teleports;

        @Override
        protected String[] expectedKeys() {
            return new String[] { "res", "teleports" };
        }

        @Override
        public void fromJSON(JSON json) {
            setBlueprintJSON(json);
            res = getString("res");
            
            String ts = getString("teleports");
            // A missing or empty string yields no teleports, where splitting "" would give one
            // empty entry.
            if (ts == null || ts.equals(""))
                teleports = new String[0];
            else
                teleports = ts.split(",");
        }
    }

    public TMXMapGenerator(Random rand) {
        super(rand);
        JSONLoader assets = Assets.getInstance().getLoader(JSONLoader.class);
        // Loaded once per generator; setTeleports takes its teleport scripts from the scripts
        // object here.
        config = assets.get("/generation/tmx.json");
    }

    @Override
    public void setBlueprint(JSON blueprint) {
        params = new TMXParams();
        params.fromJSON(blueprint);
        teleports = new LinkedHashMap<String, String>();
        for (String te: params.teleports) {
            // Splits at the first colon only, so "door:town:gate" maps label door to "town:gate".
            String[] parts = te.split(":", 2);
            assert parts.length == 2;
            teleports.put(parts[0], parts[1]);
        }
    }
    
    @Override
    protected void generateMainImpl(GameMap map) {
        assert params != null;
        
        TMXMapSection map_ = new TMXMapSection(params.res,
                teleports.keySet().toArray(new String[0]));
        int u_width = map_.getWidth();
        int u_height = map_.getHeight();
        int s_width = 20;
        int s_height = 11;
        // Round up to whole scenes
        int width = (u_width+s_width-1)/s_width;
        int height = (u_height+s_height-1)/s_height;
        setWidth(width);
        setHeight(height);
        
        super.generateMainImpl(map);
        
        MapSectionPlacer placer = new MapSectionPlacer(getRandom(), map,
                new Vec2I(0,0),
                map_.getLabels(),
                map_.getLabelSizes());
        
        // Placement must come before the steps below, which look up scenes and blocks through the
        // placer.
        map_.place(placer);
        
        setTeleports(placer);
        setProperties(map, map_);
        fixupLabels(placer);
        setRedirects(map, map_, placer);
    }

    /**
     * Each redirect position's integer part picks the target scene through the placer, and its
     * fractional part is kept. For (2.5, 1.25), the scene is looked up at (2, 1) and the new
     * position is that scene's offset plus (0.5, 0.25). Strict redirects get no position, and
     * every redirect scene is 20 by 11.
     */
    protected void setRedirects(GameMap map, TMXMapSection map_, IMapSectionPlacer placer) {
        Map<String,Pair<Vec2D,Boolean>> redirects = map_.getRedirects();
        for (String sceneName: redirects.keySet()) {
            Pair<Vec2D,Boolean> place = redirects.get(sceneName);
            Vec2D v = place.first;
            Vec2I s = v.floor();
            Vec2D u = v.subtract(new Vec2D(s));
            String target = placer.scene(s).id;
            boolean strict = place.second;
            v = new Vec2D(placer.offsetWithinScene(s)).add(u);
            sceneName = map.makeSceneId(sceneName);
            RedirectScene redirect = new RedirectScene(
                    sceneName, 20, 11, target);
            if (!strict) {
                redirect.setRedirectPosition(v);
            }
            map.putScene(redirect);
        }
    }

    /**
     * Blocks on a scene's bottom row teleport when the player pushes against them, and all others
     * when touched. With scene height 11, y values 10 and 21 count as bottom rows, since y modulo
     * 11 is 10 for both.
     */
    protected void setTeleports(IMapSectionPlacer placer) {
        for (String teleLabel: teleports.keySet()) {
            Scene scene = placer.labeledScene(teleLabel);
            for (Vec2I v: placer.labeledVec2I(teleLabel)) {
                Block b = placer.block(v);
                if (v.y % scene.getHeight() == scene.getHeight()-1) {
                    b.setOnPlayerPush(
                            new ScriptHook(b, config.get("scripts").getString("teleportOnScreenEdge"),
                                    teleports.get(teleLabel)));
                    scene.setSceneLink(Direction.S,
                            scene.getSceneLink(Direction.S), false);
                } else {
                    b.setOnPlayerTouch(
                            new ScriptHook(b, config.get("scripts").getString("teleportOnFloor"),
                                    teleports.get(teleLabel)));
                }
            }
        }
    }
    
    /**
     * tilesheets and colors are required and must be the same length; palettes, when present, must
     * cover every sheet. Each sheet gets its own random palette variant, and every scene receives
     * the same appearance list and primary biome, plus music if given.
     */
    protected void setProperties(GameMap map, TMXMapSection map_) {
        String[] sheets = map_.properties().get(TMXMapSection.cStringArray, "tilesheets");
        Pindxed[] pindxeds = map_.properties().get(TMXMapSection.cPindxedArray, "colors");
        
        String[] paletteChoices = map_.properties().opt(TMXMapSection.cStringArray, "palettes");
        
        assert sheets.length == pindxeds.length;
        
        List<BlockAppearance> appearances = new ArrayList<BlockAppearance>();
        for (int i = 0; i < sheets.length; ++i) {
            String palette = "default";
            if (paletteChoices != null)
                palette = paletteChoices[i];
            appearances.add(new BlockAppearance(sheets[i], pindxeds[i], palette,
                    getRandom().nextInt()));
        }
        assert appearances.size() > 0;
        
        for (Scene s: map.getScenes()) {
            s.addAppearances(appearances);
            s.setPrimaryBiomeId(map_.properties().getString("primaryBiome"));
            if (map_.properties().has("music"))
                s.setMusic(map_.properties().getString("music"));
        }
        
        if (map_.properties().has("description"))
            map.setDescription(map_.properties().getString("description"));
    }

    /**
     * Empty hook that runs after properties and before redirects, with placement already done.
     */
    protected void fixupLabels(IMapSectionPlacer placer) {
    }
    
    public static void putBlueprint(IWorld world, String id, String res, String[] teleports,
            long paletteSeed, JSON appearanceJSON) {
        deferBlueprint(id, res, teleports, paletteSeed, appearanceJSON).apply(world);
    }

    public static void putBlueprint(IWorld world, String id, String res, String[] teleports,
            long paletteSeed) {
        
        putBlueprint(world,id,res,teleports,paletteSeed,null);
        
    }
    
    public static DeferredBlueprint deferBlueprint(String id, String res, String[] teleports,
            long paletteSeed) {
        return deferBlueprint(id,res,teleports,paletteSeed,null);
    }
    
    /**
     * Teleports are joined with commas, the form TMXParams.fromJSON splits again, and a null or
     * empty array adds no key. appearanceJSON, when given, is merged in last through overwrite.
     */
    public static DeferredBlueprint deferBlueprint(String id, String res, String[] teleports,
            long paletteSeed, JSON appearanceJSON) {
        
        JSON json =
                JSON.object("res", res);
        if (teleports != null && teleports.length > 0)
            json = json.put("teleports", new JSON(StringUtil.join(",",teleports)));
        
        if (appearanceJSON != null)
            json = json.overwrite(appearanceJSON);
        
        return new DeferredBlueprint(paletteSeed, id, "TMX", json);
    }
}
