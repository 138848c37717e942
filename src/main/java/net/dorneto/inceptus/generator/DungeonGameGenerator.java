/*
 * Builds a world from one dungeon map. createWorld takes each setting from the options, falling
 * back to config defaults where it has them, and fills the map generator's params. It tells the
 * observer before and after generation, then stores the map with a start scene and position in the
 * world persist. createMapGenerator is the hook subclasses override to swap the generator. Every
 * id in the config's "equip" list is both recorded in the generator's playerHas and given to the
 * new player's inventory by createPlayerData.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.generator.dungeon.Theme;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.persist.WorldPersist;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class DungeonGameGenerator extends AbstractGameGenerator {
    public DungeonGameGenerator(JSON config, IObserver observer) {
        super(config,observer);
    }

    @Override
    public void createWorld(IWorld world) {
        super.createWorld(world);

        // The cast needs the world persist to be a WorldPersist, whose getString and setVar are
        // used below.
        WorldPersist persist = (WorldPersist) world.getPersist(Persist.Kind.WORLD);

        String prize_name = findStrOpt("prize");
        if (prize_name == null)
            prize_name = config.getString("defaultPrize");
        GameItem prize = ItemRegistry.generate(prize_name);

        String key_name = findStrOpt("equipmentKey");
        if (key_name == null)
            key_name = config.getString("defaultEquipmentKey");

        // Params are filled after this hook returns, so difficulty, which is always set below,
        // replaces any value the subclass put there.
        DungeonMapGenerator map_gen = createMapGenerator();

        map_gen.params.prize = prize;
        map_gen.params.equipmentKey = ItemRegistry.generate(key_name);
        map_gen.params.bossId = findStrOpt("boss");

        map_gen.params.hiddenItem = ItemRegistry.generate(
                config.getString("defaultHiddenItem"));

        for (String id : config.get("equip").iterateArray(JSON.cString))
            map_gen.params.playerHas.add(id);

        // Without a "difficulty" option the value is 0.5.
        Double difficulty = findDoubleOpt("difficulty");
        if (difficulty != null)
            map_gen.params.difficulty = difficulty;
        else
            map_gen.params.difficulty = 0.5;

        Integer level = findIntOpt("level");
        if (level != null)
            map_gen.params.level = level;

        String theme = findStrOpt("theme");
        if (theme != null)
            map_gen.params.theme = Theme.fromName(theme);

        String tilesheet = findStrOpt("tilesheet");
        if (tilesheet != null)
            map_gen.params.tilesheet = tilesheet;

        Integer paletteVar = findIntOpt("paletteVariant");
        if (paletteVar != null) {
            map_gen.params.paletteVariant = paletteVar;
        }

        getObserver().notifyGeneration(map_gen);

        GameMap gmap = map_gen.generate("map:dungeon");

        getObserver().notifyGenerationComplete(map_gen);

        persist.put(gmap);

        // Start scene and position are written only when the persist has none yet; the position
        // defaults to (10,10).
        if (persist.getString("startSceneId") == null)
            persist.setVar("startSceneId",new JSON(gmap.getDefaultSceneId()));

        if (persist.getString("startPos") == null)
            persist.setVar("startPos",new JSON(JSONUtil.cVec2D,
                    new Vec2D(10,10)));
    }

    /**
     * Seeds the map generator with one long drawn from the game generator's random.
     */
    protected DungeonMapGenerator createMapGenerator() {
        return new DungeonMapGenerator(getRandom().nextLong());
    }


    @Override
    public PlayerData createPlayerData(IWorld world, Player player) {
        PlayerData pd = super.createPlayerData(world, player);

        Inventory inven = pd.getInventory();
        for (String id : config.get("equip").iterateArray(JSON.cString))
            inven.give(ItemRegistry.generate(id));

        return pd;
    }
}
