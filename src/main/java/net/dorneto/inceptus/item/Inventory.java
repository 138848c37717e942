/*
 * Keeps a player's items in one ItemBag per category, created on first use, plus a map from key
 * names to bound items. The constructor gives every id listed under "initialInventory" in the
 * inventory config. give adds an item, binds new items in autobindable categories to their first
 * free bind slot, and rechecks the max-items achievement. withMap pushes a map id onto a stack
 * shared by every bag, so operations inside it see that map as current; outside it, bags see the
 * owner's map. Id-based queries scan every bag created so far.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.Key;
import net.dorneto.json.JSON;

import platform.PlatformAPI;

public class Inventory implements Serializable
{
    private static final long serialVersionUID = 1;

    public interface IInventoryOperation {
        public void run(Inventory inv);
    }
    
    /**
     * Shared as the owner of every bag; withMap calls nest, with the innermost map id at the head
     * of the list.
     */
    private class BagOwner implements ItemBag.IItemOwner
    {
        private static final long serialVersionUID = 1L;
        
        private LinkedList<String> mapIds = new LinkedList<String>();
        
        public void pushMapId(String mapId) {
            mapIds.push(mapId);
        }
        
        public void popMapId() {
            mapIds.pop();
        }

        @Override
        public String getCurrentMapId() {
            // With no withMap in progress, bags see the inventory owner's current map.
            if (mapIds.isEmpty())
                return inventoryOwner.getCurrentMapId();
            return mapIds.peek();
        }
    }
    
    /**
     * checkMaxItemsAchievement casts this to PlayerData once all listed major items are present,
     * so the owner must then be a PlayerData.
     */
    private ItemBag.IItemOwner inventoryOwner;
    private BagOwner bagOwner;
    private Map<String,ItemBag> bags;
    /**
     * Keyed by Key.name() rather than by Key; getBinding(GameItem) skips names that no longer
     * match a Key.
     */
    private HashMap<String,GameItem> bindings = new HashMap<String,GameItem>();
    
    public Inventory(ItemBag.IItemOwner owner) {
        this.inventoryOwner = owner;
        // bagOwner and bags must exist before the loop below, since each give creates or uses a
        // bag.
        this.bagOwner = new BagOwner();
        this.bags = new HashMap<String,ItemBag>();

        for (String itemId : config().get("initialInventory").iterateArray(JSON.cString)) {
            // Each starting item goes through give, so it can be autobound and triggers the
            // achievement check.
            give(ItemRegistry.generate(itemId));
        }
    }
    
    /**
     * Read through JSONLoader on each call; the constructor, isBindable and isAutobindable all use
     * it.
     */
    public static JSON config() {
        return Assets.getInstance().getLoader(JSONLoader.class)
            .get("/items/inventory.json")
            .get("inventory");
    }
    
    private ItemBag getBag(GameItem item) {
        return getBag(item.getCategory());
    }
    
    public ItemBag getBag(String category) {
        // Even read-only queries such as size or contains create an empty bag for an unknown
        // category.
        if (!bags.containsKey(category)) {
            ItemBag bag = new ItemBag(bagOwner);
            bags.put(category, bag);
        }
        return bags.get(category);
    }
    
    public void withMap(String mapId, IInventoryOperation op) {
        bagOwner.pushMapId(mapId);
        try {
            op.run(this);
        }
        finally {
            // The pop runs even if op throws, which keeps the map stack balanced.
            bagOwner.popMapId();
        }
    }
    
    public void give(GameItem item) {
        // Both branches add the item; only an item with no replaceable counterpart in its bag is
        // considered for autobinding.
        if (getBag(item).containsReplaceable(item)) {
            getBag(item).give(item);
        }
        else {
            getBag(item).give(item);
            if (isAutobindable(item)) {
                // Binds to the first free slot in the item's bind-slot order: with slots [A, B]
                // and A taken, the item binds to B; with both taken, it stays unbound.
                for (Key key : item.getBindSlots()) {
                    if (getBinding(key) == null) {
                        setBinding(key, item);
                        break;
                    }
                }
            }
        }
        
        // Runs after every give, including those made by the constructor.
        checkMaxItemsAchievement();
    }
    
    public int getCount(GameItem item) {
        return getBag(item).getCount(item);
    }

    public void setCount(GameItem item, int count) {
        getBag(item).setCount(item, count);
    }
    
    /**
     * Unbinds the given item and removes it from its bag.
     * @param item
     */
    public void remove(GameItem item) {
        // Unbinds by kind before removing, so a binding to an item with the same id and modifier
        // is also dropped.
        unbind(item);
        getBag(item).remove(item);
    }
    
    /**
     * Query whether or not the inventory contains this item.
     * @param item the item for which you are querying the inventory
     * @return true if the bag contains this item exactly
     */
    public boolean contains(GameItem item) {
        return getBag(item).contains(item);
    }
    
    /**
     * Query whether or not the inventory contains an item that "occupies the same slot"
     * as the given item. See comment for {@link #getMatching(GameItem)} for the definition
     * of "occupies the same slot".
     * @param item
     * @return true if the bag contains an item occupying the same slot
     */
    public boolean containsMatching(GameItem item) {
        return getBag(item).containsMatchingSlot(item);
    }
    
    /**
     * Gets an item that "occupies the same slot" as the given item (i.e.,
     * two items {@code x,y} are considered to "occupy the same slot" iff
     * {@code x.isSameSlot(y)}).
     */
    public GameItem getMatching(GameItem item) {
        return getBag(item).getMatching(item);
    }

    /**
     * Check to see if any bag has an item with the given id
     */
    public boolean contains(String id) {
        // Only bags already created are scanned, so a category never touched holds nothing here.
        for (ItemBag bag : bags.values())
            if (bag.contains(id))
                return true;
        return false;
    }
    
    public boolean containsAny(Collection<String> itemIds) {
        for (ItemBag bag : bags.values())
            if (bag.containsAny(itemIds))
                return true;
        return false;
    }
    
    public GameItem getAny(Collection<String> itemIds) {
        GameItem match;
        for (ItemBag bag : bags.values())
            if ((match = bag.getAny(itemIds)) != null)
                return match;
        return null;
    }
    
    public GameItem getAny(String... itemIds) {
        return getAny(Arrays.asList(itemIds));
    }
    public boolean containsAny(String... itemIds) {
        return containsAny(Arrays.asList(itemIds));
    }
    
    public List<GameItem> getSparseView(String category) {
        return getBag(category).getSparseView();
    }
    
    public List<GameItem> getSortedView(String category) {
        return getBag(category).getSortedView();
    }

    public List<GameItem> getDenseView(String category) {
        return getBag(category).getDenseView();
    }
    
    public int size(String category) {
        return getBag(category).size();
    }
    
    public int capacity(String category) {
        return getBag(category).capacity();
    }
    
    public boolean isBindable(GameItem item) {
        return config().get("bindableItemCategories")
                .contains(new JSON(item.getCategory()));
    }
    
    public boolean isAutobindable(GameItem item) {
        return config().get("autobindableItemCategories")
                .contains(new JSON(item.getCategory()));
    }

    public GameItem getBinding(Key key) {
        return bindings.get(key.name());
    }

    public Key getBinding(GameItem item) {
        for (Map.Entry<String,GameItem> e : bindings.entrySet()) {
            // Matches by identity, not equals, so a copy of the bound item finds no key.
            if (e.getValue() == item) {
                // A stored name that no longer names a Key is skipped, and the search goes on.
                try {
                    return Key.valueOf(e.getKey());
                }
                catch (IllegalArgumentException iae) {
                    // Deleted key
                }
            }
        }
        return null;
    }

    public void unbind(Key key) {
        bindings.remove(key.name());
    }
    
    public void unbind(GameItem item) {
        for (Map.Entry<String,GameItem> e : bindings.entrySet()) {
            // Removes the first binding whose item has the same id and modifier. The break is
            // needed because removing from the map and then continuing the iteration would throw
            // ConcurrentModificationException.
            if (e.getValue() != null && item.isSameKind(e.getValue())) {
                bindings.remove(e.getKey());
                break;
            }
        }
    }
    
    public Collection<GameItem> getBoundItems() {
        // Returns the map's live values view, which can include null items stored through
        // setBinding.
        return bindings.values();
    }
    
    public Set<Key> getBoundKeys() {
        // Lists keys in Key declaration order and leaves out names bound to null.
        Set<Key> keys = EnumSet.noneOf(Key.class);
        for (Key k : Key.values()) {
            if (bindings.get(k.name()) != null) {
                keys.add(k);
            }
        }
        return keys;
    }

    public void setBinding(Key key, GameItem item) {
        // An existing binding for the key is replaced; the same item may also stay bound to other
        // keys.
        if (bindings.get(key.name()) != null)
            unbind(key);
        bindings.put(key.name(), item);
    }

    public void checkMaxItemsAchievement() {
        // Grants "max_items" only when every id in max_items.json is in some bag, every
        // collectible kind except LIBRARY_BOOK is owned at least once, and every tunic and potion
        // has an item in its slot. The first failure returns early, and once all pass, PlatformAPI
        // is called again on each later give.
        JSON json = Assets.getInstance().getLoader(JSONLoader.class).get("/data/max_items.json");
        for (String id : json.asList(JSON.cString)) {
            if (!containsAny(id)) {
                // missing major item
                return;
            }
        }
        
        PlayerData data = (PlayerData)inventoryOwner;
        for (Collectibles.Kind kind : Collectibles.Kind.values()) {
            if (kind == Collectibles.Kind.LIBRARY_BOOK) continue;
            if (data.getCollectibles().getOwned(kind) == 0) {
                // no collectible
                return;
            }
        }

        for (TunicPotion t : TunicsAndPotions.getAllTunics(data)) {
            // containsMatching accepts any item occupying the same slot, so an item that replaces
            // the listed tunic also counts.
            if (!containsMatching(t.asTunicItem())) {
                // no tunic
                return;
            }
        }

        for (TunicPotion p : TunicsAndPotions.getAllPotions(data)) {
            if (!containsMatching(p.asPotionItem())) {
                // no potion
                return;
            }
        }
        
        PlatformAPI.setAchievement("max_items");
    }
}
