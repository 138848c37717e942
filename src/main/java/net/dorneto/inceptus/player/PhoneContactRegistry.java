/*
 * Loads every contact JSON under /telephone during initialization and indexes each config twice,
 * by contact id through the base registry and by phone number in a local map. Both keys must be
 * unique across assets, and a duplicate of either aborts initialization with an AssetException.
 */
package net.dorneto.inceptus.player;

import assets.Logging;

import java.util.HashMap;
import java.util.Map;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetException;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.json.JSON;

public class PhoneContactRegistry extends AbstractRegistry<String, PhoneContactConfig> {
    
    /**
     * Second index alongside the base registry's id map, filled only by initialize.
     */
    private Map<Integer, PhoneContactConfig> contactsByNumber =
        new HashMap<Integer, PhoneContactConfig>();
    
    /**
     * Returns null for an unknown number, where get throws instead.
     */
    public PhoneContactConfig opt(int number) {
        return contactsByNumber.get(number);
    }
    public PhoneContactConfig get(int number) {
        PhoneContactConfig o = opt(number);
        if (o != null)
            return o;
        throw new AssetException("No such telephone contact number "+number);
    }

    @Override
    public void initialize(AssetLocator locator, AssetManager manager) {
        JSONLoader load = manager.getLoader(JSONLoader.class);
        // Each found name is turned back into a full path as /telephone/<name>.json before
        // loading.
        for (String asset: locator.findAssets("/telephone/([^/]+)\\.json")) {
            Logging.log("PhoneContactRegistry", "found contact %s", asset);
            JSON json = load.get("/telephone/"+asset+".json");
            PhoneContactConfig config = new PhoneContactConfig(json);
            String id = config.contactId();
            // Both duplicate checks run before either put, so a rejected config lands in neither
            // index.
            if (keys().contains(id))
                throw new AssetException("Duplicate telephone contact id: "+id);
            if (contactsByNumber.containsKey(config.number()))
                throw new AssetException("Duplicate telephone contact number: "+config.numberFullString());
            put(id, config);
            contactsByNumber.put(config.number(), config);
        }
    }

}
