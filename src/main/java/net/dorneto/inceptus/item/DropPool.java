/*
 * Reads one loot pool from JSON and picks at most one generated item from it. chooseOne first
 * rolls the pool's probability, then filters the drops twice inside ScriptErrorHandler.wrap. A
 * priority pass keeps drops whose script both allows and prioritizes them; a fallback pass keeps
 * every drop that canDrop allows. If both passes come up empty the failsafes are used unfiltered,
 * and the drop picked by RandUtil.choice is generated from its ItemDefinition and passed through
 * its script's modify. scriptFor decides the script for each drop: the named script, a
 * DefaultAmmoDropScript for AMMO items, or none.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import java.util.Random;

import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Selection;
import net.dorneto.inceptus.logic.item.DefaultAmmoDropScript;
import net.dorneto.inceptus.logic.item.IItemDropScript;
import net.dorneto.inceptus.scripting.ScriptContext;
import net.dorneto.inceptus.scripting.ScriptErrorHandler;
import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONException;
import net.dorneto.json.JSONUtil;

public class DropPool
{
    private String id;
    /**
     * Compared against rand.nextDouble(), which lies in [0,1). With 0.25 a roll of 0.1 goes on and
     * a roll of 0.6 yields null; the default 1.0 always goes on, and 0 never does.
     */
    private double probability;
    private Selection<Drop> drops;
    /**
     * Defaults to an empty Selection when the JSON has no "failsafes"; its drops skip the
     * required-item, onlyOne and script checks.
     */
    private Selection<Drop> failsafes;

    public static class Drop {
        private String item;
        private String script;
        /** If this is {@code true}, then the item will not be dropped if the
         * player has already had this item dropped as loot. */
        private boolean onlyOne;

        /**
         * A bare JSON string is taken as the item id with no script and onlyOne false. An object
         * must give "item" and may give "script" and "onlyOne", the latter defaulting to false.
         */
        private Drop(JSON json) {
            if (json.isString()) {
                item = json.asString();
                script = null;
                onlyOne = false;
            }
            else {
                item = json.getString("item");
                script = json.optString("script");
                onlyOne = json.getBoolean("onlyOne", false);
            }
        }

        public String getItem() {
            return item;
        }

        public String getScript() {
            return script;
        }

        public boolean isOnlyOne() {
            return onlyOne;
        }

        @Override
        public String toString() {
            return String.format("Drop(%s,%s,%s)",
                    item, script, onlyOne);
        }
    }

    /**
     * Lets JSONUtil.cSelection read and write Selections of drops; toJSON always writes the object
     * form, even for a drop read from a bare string.
     */
    private static class DropConverter implements JSON.Converter<Drop>
    {
        @Override
        public Drop fromJSON(JSON json) throws JSONException {
            return new Drop(json);
        }
        @Override
        public JSON toJSON(Drop drop) {
            return JSON.object("item", drop.getItem(), "script", drop.getScript(),
                    "onlyOne", drop.isOnlyOne());
        }
        @Override
        public Drop[] newArray(int length) {
            return new Drop[length];
        }
    }

    private static DropConverter cDrop = new DropConverter();

    public DropPool(String id, JSON json) {
        this.id = id;
        probability = json.getDouble("probability", 1.0);
        // Drops and failsafes are both parsed with the same shared converter.
        drops = json.get(JSONUtil.cSelection(cDrop), "drops");
        failsafes = json.get(JSONUtil.cSelection(cDrop), "failsafes",
                new Selection<Drop>());

        // Each drop script named in "drops" is fetched through the loader while the pool is built,
        // before any chooseOne; failsafe scripts are not fetched here.
        ScriptLoader loader = Assets.getInstance().getLoader(ScriptLoader.class);
        for (Pair<Double, Drop> pair : drops.getOptions()) {
            if (pair.second.getScript() != null)
                loader.get(pair.second.getScript());
        }
    }

    public String id() {
        return id;
    }

    public double getProbability() {
        return probability;
    }

    public Selection<Drop> getDrops() {
        return drops;
    }

    public Selection<Drop> getFailsafes() {
        return failsafes;
    }

    /**
     * Resolved anew on each call: a named script comes from loader.newInstance, an AMMO item
     * without one gets a new DefaultAmmoDropScript, and any other item gets null.
     */
    private IItemDropScript scriptFor(Drop drop, ItemDefinition def) {
        if (drop.getScript() != null) {
            ScriptLoader loader = Assets.getInstance().getLoader(ScriptLoader.class);

            return (IItemDropScript) loader.newInstance(drop.getScript());
        }
        if (def.getArgumentKind() == ItemDefinition.ArgumentKind.AMMO) {
            return new DefaultAmmoDropScript();
        }
        return null;
    }

    private boolean canDrop(ScriptContext ctx, IItemDropScript script, Drop drop,
            ItemDefinition def) {
        // onlyOne is checked against the definition's id in the player's dropped-loot map before
        // any script runs, so a script cannot override it.
        if (drop.isOnlyOne() && ctx.getPlayerData().getDroppedLoot().containsKey(def.id()))
            return false;
        // No script means no extra condition.
        if (script == null)
            return true;
        return script.canDrop(ctx, def);
    }
    
    public GameItem chooseOne(final ScriptContext ctx, final Random rand) {
        // The roll comes before anything else, so a pool with probability below 1 can return null
        // even when drops are available.
        if (rand.nextDouble() >= getProbability()) {
            return null;
        }

        return ScriptErrorHandler.wrap(ctx, new ScriptErrorHandler.ScriptFunction<GameItem>() {
            @Override
            public GameItem run() throws Exception {
                final ItemRegistry itemReg = Assets.getInstance().getRegistry(ItemRegistry.class);

                Selection<Drop> options = getDrops().filtered(new Predicate<Drop>() {
                    @Override
                    public boolean query(Drop drop) {
                        ItemDefinition def = itemReg.get(drop.getItem());
                        
                        // An item with required items is kept only if the inventory holds at least
                        // one of them; an empty requirement set skips the check.
                        if (!def.getRequiredItem().isEmpty()) {
                            if (!ctx.getInventory().containsAny(def.getRequiredItem()))
                                return false;
                        }
                        
                        IItemDropScript script = scriptFor(drop, def);
                        // A drop with no script can never be a priority drop, since prioritize
                        // needs a script.
                        if (script == null)
                            return false;
                        
                        // canDrop runs first and short-circuits, so prioritize is asked only about
                        // drops that may drop at all.
                        return canDrop(ctx, script, drop, def) &&
                                script.prioritize(ctx, def);
                    }
                });

                // The fallback pass repeats the same checks but accepts a null script, so plain
                // items without scripts become eligible here.
                if (options.size() == 0) {
                    /* Couldn't find any priority item drops, so just
                     * search for any normal item drops... */
                    
                    options = getDrops().filtered(new Predicate<Drop>() {
                        @Override
                        public boolean query(Drop drop) {
                            ItemDefinition def = itemReg.get(drop.getItem());
                            
                            if (!def.getRequiredItem().isEmpty()) {
                                if (!ctx.getInventory().containsAny(def.getRequiredItem()))
                                    return false;
                            }
                            
                            IItemDropScript script = scriptFor(drop, def);
                            
                            return canDrop(ctx, script, drop, def);
                        }
                    });
                }
                
                // Failsafes are taken as they stand, with none of the checks above.
                if (options.size() <= 0) {
                    options = getFailsafes();
                }
                if (options.size() == 0) {
                    return null;
                }
                
                Drop chosen = RandUtil.choice(rand, options);
                ItemDefinition def = itemReg.get(chosen.getItem());
                // scriptFor is called again for the chosen drop, so modify runs on a script
                // obtained separately from the one used while filtering.
                IItemDropScript script = scriptFor(chosen, def);
                
                GameItem item = def.generate();
                // Without a script, the freshly generated item is returned unchanged.
                if (script == null)
                    return item;
                return script.modify(ctx, rand, item);
            }
        });
    }
}
