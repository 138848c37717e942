/*
 * Holds one player's saved progress: name, world and map position, save point, per-scene mapping
 * and warp data, visited scenes, flags, inventory, coins, heart containers, pets, phone contacts
 * and collectibles. Most collection fields are created on first use by an accessor, so a null
 * field reads as an empty collection; only mappingData and visitedScenes are set by the
 * constructor and used without null checks. Many mutators call the inherited changed() after
 * writing, while several, such as setName, setDeaths, the phone methods and the per-slot heart and
 * death setters, do not. Hearts and death flags are transient lists indexed by player slot and
 * grown on demand, so after loading they start again from the heart-container count.
 */
package net.dorneto.inceptus.player;

import assets.Assets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.Inventory;
import net.dorneto.inceptus.item.ItemBag;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.item.TunicPotion;
import net.dorneto.inceptus.item.TunicPotionDescription;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.SceneMappingLinks;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.util.GameDialog;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class PlayerData extends GameObject implements ItemBag.IItemOwner {
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String currentScene;
    protected String savePointScene;
    protected String currentMappedScene;
    protected String originalMapId;
    protected String originalMapName;
    protected String currentMapId;
    protected String currentMapName;
    protected String currentNormalizedWorldName;
    protected String currentWorldName;
    protected String originalNormalizedWorldName;
    protected String originalWorldName;
    protected Long tunicPotionSeed;
    protected Vec2D savePointPos;
    protected HashMap<String, SceneMappingLinks> mappingData;
    protected HashSet<String> visitedScenes;
    /**
     * Initialized here, but the accessors below still null-check it, because Java deserialization
     * does not run field initializers of a serializable class.
     */
    protected HashSet<String> fullyVisitedMaps = new HashSet<>();
    protected HashMap<String, String> droppedLoot; // scene -> item
    protected HashMap<String, String> lastScenePerMap;
    /**
     * Map id, then scene, then warp info; filled by addMappingData for warpable scenes and by
     * addUsableWarp.
     */
    protected HashMap<String, HashMap<String, ISceneMappingLinks.WarpInfo>> usableWarps;

    protected int heartContainers;
    protected int coins;
    /**
     * Transient, so it is not stored; after deserialization it is false, and binocularDistance is
     * 0.
     */
    protected transient boolean forceGlitch;
    protected transient int binocularDistance;

    protected TunicPotion currentTunic;
    protected HashSet<TunicPotionDescription> knownDescriptions;

    protected Inventory inventory;

    protected HashSet<String> flags;

    protected Journal journal;
    protected LibraryBookPlayerData libraryBooks;
    protected Collectibles collectibles;
    
    protected List<String> phoneContacts;
    protected HashMap<String, PhoneContact> phoneContactInfo;
    
    protected Investments investments;
    
    protected List<Pet> pets;
    
    /**
     * Current hearts per player slot, indexed like getHearts; rebuilt by ensureHeartsExist, with
     * new slots at full containers.
     */
    protected transient List<Double> hearts;
    /**
     * Death flag per player slot; new slots start alive.
     */
    protected transient List<Boolean> dead;
    protected int archangelMurders;

    /**
     * New objects start at one mapped dungeon.
     */
    protected int dungeonsMapped = 1;
    protected int deaths;
    protected boolean multiplayerUnlocked;
    protected boolean levelSelectUnlocked;

    @Deprecated protected boolean warpEnabled = true;
    @Deprecated protected transient int guardKills;
    @Deprecated protected double glitchiness;
    
    /**
     * Only mappingData and visitedScenes are created here; the other collections are filled in
     * lazily by their accessors.
     */
    public PlayerData(String id, String name) {
        super(id);
        this.name = name;
        this.mappingData = new HashMap<>();
        this.visitedScenes = new HashSet<>();
    }

    public boolean isLevelSelectUnlocked() {
        return levelSelectUnlocked;
    }

    public void setLevelSelectUnlocked(boolean levelSelectUnlocked) {
        this.levelSelectUnlocked = levelSelectUnlocked;
    }

    public int getDeaths() {
        return deaths;
    }

    public void setDeaths(int deaths) {
        this.deaths = deaths;
    }

    public int getDungeonsMapped() {
        return dungeonsMapped;
    }

    public void setDungeonsMapped(int dungeonsMapped) {
        this.dungeonsMapped = dungeonsMapped;
        changed();
    }

    public boolean isMultiplayerUnlocked() {
        return multiplayerUnlocked;
    }

    public void setMultiplayerUnlocked(boolean multiplayerUnlocked) {
        this.multiplayerUnlocked = multiplayerUnlocked;
    }

    /**
     * Uses the color of the worn tunic's description, or PlayerMob.DEFAULT_COLOR when no tunic is
     * set.
     */
    public IPindxed getPlayerColor() {
        Pindxed pindx;
        TunicPotion currentTunic = getCurrentTunic();
        if (currentTunic != null) {
            pindx = currentTunic.getDescription().color.pindx;
        } else {
            pindx = PlayerMob.DEFAULT_COLOR;
        }
        return pindx;
    }

    /**
     * Slot 0 is this player's own name; any other slot reads the default name from the shadowlenna
     * dialogue JSON and passes it through GameDialog.substituteText with this player data.
     */
    public String getPlayerName(int index) {
        if (index == 0) return getName();
        
        return GameDialog.substituteText(null, this,
            ((JSON) Assets.getInstance().getLoader(JSONLoader.class).get("/dialogue/shadowlenna.json"))
            .get("default").getString("name"));
    }

    /**
     * Appends entries until index is valid, each at the current heart-container count; existing
     * entries are left alone. With 3 containers and an empty list, index 1 yields [3.0, 3.0].
     */
    private void ensureHeartsExist(int index) {
        if (hearts == null)
            hearts = new ArrayList<>();
        while (hearts.size() <= index)
            hearts.add(0. + getHeartContainers());
    }

    public double getHearts(int index) {
        ensureHeartsExist(index);
        return hearts.get(index);
    }

    public void setHearts(int index, double heart) {
        ensureHeartsExist(index);
        hearts.set(index, heart);
    }

    /**
     * Grows the list with false until index is valid, so unseen slots count as alive.
     */
    private void ensureDeathStateExists(int index) {
        if (dead == null)
            dead = new ArrayList<>();
        while (dead.size() <= index)
            dead.add(false);
    }

    public boolean isDead(int index) {
        ensureDeathStateExists(index);
        return dead.get(index);
    }

    public void setDead(int index, boolean isDead) {
        ensureDeathStateExists(index);
        dead.set(index, isDead);
    }

    /**
     * Dereferences dead and hearts directly, so both lists must already exist through an earlier
     * getter or setter. Each slot's hearts is raised to bleedingHeartContainers()+1 and then
     * capped at the container count: with 5 containers, 0.0 becomes 1.0, 3.5 stays and 7.0 becomes
     * 5.0; with 0 containers, the result is 0.
     */
    public void clearDeathStates() {
        dead.clear();
        for (int i = 0; i < hearts.size(); i++) {
            hearts.set(i, Math.min(getHeartContainers(), Math.max(hearts.get(i), bleedingHeartContainers()+1)));
        }
    }

    /**
     * The next getHearts or setHearts refills slots at full containers; hearts must be non-null
     * here.
     */
    public void resetHearts() {
        hearts.clear();
    }
    
    public String getName() {
        // A null name reads as the default "Lenna".
        if (name == null) {
            return "Lenna";
        }
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public int getArchangelMurders() {
        return archangelMurders;
    }

    public void setArchangelMurders(int archangelMurders) {
        // Prints the new value to standard output, then stores it without calling changed().
        System.out.println("ArchangelMurders: " + archangelMurders);
        this.archangelMurders = archangelMurders;
    }

    public Investments getInvestments() {
        if (this.investments == null)
            this.investments = new Investments();
        return this.investments;
    }
    
    /**
     * Creates the ordered id list and the id-to-contact map if missing; every phone method calls
     * this first.
     */
    public void setUpPhone() {
        if (phoneContacts == null)
            phoneContacts = new ArrayList<String>();
        if (phoneContactInfo == null)
            phoneContactInfo = new HashMap<String, PhoneContact>();
    }
    
    public List<PhoneContact> phoneContacts() {
        setUpPhone();
        // Maps each id in phoneContacts to its PhoneContact through phoneContactInfo.
        return CollectionUtil.mapped(phoneContacts, new UnaryFunction<PhoneContact,String>() {
            @Override
            public PhoneContact run(String contactId) {
                return phoneContactInfo.get(contactId);
            }
        });
    }
    
    public void addPhoneContact(String id, String contactName) {
        setUpPhone();
        // Re-adding a known id removes its old entry first, so the id appears once and takes the
        // new name.
        if (phoneContactInfo.containsKey(id)) {
            phoneContactInfo.remove(id);
            phoneContacts.remove(id);
        }
        // Index 0 holds the newest contact.
        phoneContacts.add(0, id);
        phoneContactInfo.put(id,new PhoneContact(id,contactName));
    }
    
    public boolean hasPhoneContact(String id) {
        setUpPhone();
        return phoneContactInfo.containsKey(id);
    }

    /**
     * Moves a known contact to the front of the list; an unknown id is ignored.
     */
    public void touchPhoneContact(String id) {
        setUpPhone();
        if (phoneContactInfo.containsKey(id)) {
            phoneContacts.remove(id);
            phoneContacts.add(0, id);
        }
    }
    
    public long getTunicPotionSeed() {
        // On first call the seed is the String hash of originalNormalizedWorldName, widened to
        // long, and it is kept after that; a null name here throws NullPointerException.
        if (tunicPotionSeed == null) {
            tunicPotionSeed = (long) originalNormalizedWorldName.hashCode();
        }
        return tunicPotionSeed;
    }
    
    public void setTunicPotionSeed(long seed) {
        this.tunicPotionSeed = seed;
    }
    
    public Collectibles getCollectibles() {
        if (collectibles == null)
            collectibles = new Collectibles();
        return collectibles;
    }

    /**
     * Reads the collectibleKind enum from the item config; library books are counted as owned lost
     * books, and every other kind comes from Collectibles.getOwned.
     */
    public int getCollectibleCount(GameItem item) {
        Collectibles.Kind kind = item.getConfig().
            get(JSONUtil.cEnum(Collectibles.Kind.class), "collectibleKind");
        if (kind == Collectibles.Kind.LIBRARY_BOOK) {
            return getLibraryBooks().getOwnedLostBooks().size();
        } else {
            return getCollectibles().getOwned(kind);
        }
    }
    
    /**
     * Same lookup as getCollectibleCount, but other kinds use getDisplayOwned; library books still
     * count owned lost books.
     */
    public int getCollectibleDisplayCount(GameItem item) {
        Collectibles.Kind kind = item.getConfig().
            get(JSONUtil.cEnum(Collectibles.Kind.class), "collectibleKind");
        if (kind == Collectibles.Kind.LIBRARY_BOOK) {
            return getLibraryBooks().getOwnedLostBooks().size();
        } else {
            return getCollectibles().getDisplayOwned(kind);
        }
    }
    
    protected HashSet<TunicPotionDescription> knownDescriptions() {
        if (knownDescriptions == null) {
            knownDescriptions = new HashSet<>();
        }
        return knownDescriptions;
    }
    
    /**
     * Read-only view; additions go through addKnownDescription so that changed() is called.
     */
    public Set<TunicPotionDescription> getKnownDescriptions() {
        return Collections.unmodifiableSet(knownDescriptions());
    }
    
    public void addKnownDescription(TunicPotionDescription description) {
        knownDescriptions().add(description);
        changed();
    }

    public TunicPotion getCurrentTunic() {
        return currentTunic;
    }

    public void setCurrentTunic(TunicPotion currentTunic) {
        this.currentTunic = currentTunic;
        changed();
    }

    public LibraryBookPlayerData getLibraryBooks() {
        if (libraryBooks == null)
            libraryBooks = new LibraryBookPlayerData(this);
        return libraryBooks;
    }

    public String getCurrentWorldName() {
        return currentWorldName;
    }

    public void setCurrentWorldName(String currentWorldName) {
        this.currentWorldName = currentWorldName;
        changed();
    }
    
    public String getOriginalNormalizedWorldName() {
        return originalNormalizedWorldName;
    }
    
    public void setOriginalNormalizedWorldName(String originalNormalizedWorldName) {
        this.originalNormalizedWorldName = originalNormalizedWorldName;
        changed();
    }
    
    public String getOriginalWorldName() {
        return originalWorldName;
    }
    
    public void setOriginalWorldName(String originalWorldName) {
        this.originalWorldName = originalWorldName;
        changed();
    }

    public String getCurrentMappedScene() {
        return currentMappedScene;
    }

    public void setCurrentMappedScene(String currentMappedScene) {
        this.currentMappedScene = currentMappedScene;
        changed();
    }
    
    public HashMap<String,String> getLastScenePerMap() {
        if (lastScenePerMap == null) {
            lastScenePerMap = new HashMap<String,String>();
        }
        return lastScenePerMap;
    }

    public Journal getJournal() {
        if (journal == null) journal = new Journal(this);
        return journal;
    }

    public String getCurrentNormalizedWorldName() {
        return currentNormalizedWorldName;
    }

    public void setCurrentNormalizedWorldName(String currentNormalizedWorldName) {
        this.currentNormalizedWorldName = currentNormalizedWorldName;
        changed();
    }

    public String getOriginalMapId() {
        return originalMapId;
    }
    
    public void setOriginalMapId(String originalMapId) {
        this.originalMapId = originalMapId;
        changed();
    }
    
    public String getOriginalMapName() {
        return originalMapName;
    }

    public void setOriginalMapName(String originalMapName) {
        this.originalMapName = originalMapName;
        changed();
    }
    
    @Override
    public String getCurrentMapId() {
        return currentMapId;
    }

    public void setCurrentMapId(String currentMapId) {
        this.currentMapId = currentMapId;
        changed();
    }

    public String getCurrentMapName() {
        return currentMapName;
    }

    public void setCurrentMapName(String currentMapName) {
        this.currentMapName = currentMapName;
        changed();
    }
    
    private HashMap<String,String> droppedLoot() {
        if (droppedLoot == null) droppedLoot = new HashMap<String,String>();
        return droppedLoot;
    }
    
    /**
     * Read-only view of scene to item; writes go through addDroppedLoot.
     */
    public Map<String,String> getDroppedLoot() {
        return Collections.unmodifiableMap(droppedLoot());
    }
    
    /**
     * One item per scene: a second drop in the same scene replaces the first.
     */
    public void addDroppedLoot(String scene, String item) {
        droppedLoot().put(scene, item);
        changed();
    }

    public Collection<Pet> getPets() {
        if (pets == null)
            pets = new ArrayList<Pet>();
        return pets;
    }

    /**
     * Librarian max hearts is Kind.LIBRARIAN.maxHearts plus one for each owned lost book beyond 8:
     * 11 books give base + 3, and 5 books give the base. Only a pet whose max differs is updated,
     * and it is then healed to the new max. This does not call changed().
     */
    public void updatePets() {
        int max = Math.max(0, getLibraryBooks().getOwnedLostBooks().size() - 8);
        int i = Pet.Kind.LIBRARIAN.maxHearts + max;
        for (Pet pet: getPets()) {
            if (pet.getKind() == Pet.Kind.LIBRARIAN) {
                if (pet.getMaxHearts() != i) {
                    pet.setMaxHearts(i);
                    pet.setHearts(i);
                }
            }
        }
    }

    public void addPet(Pet pet) {
        // Checked only when assertions are enabled; otherwise unrecruited pets are added as well.
        assert pet.isRecruited();
        getPets().add(pet);
        changed();
    }
    
    public void removePet(Pet pet) {
        getPets().remove(pet);
        changed();
    }

    /**
     * Creating the missing set is itself reported through changed().
     */
    public Set<String> getFlags() {
        if (flags == null) {
            flags = new HashSet<>();
            changed();
        }
        return flags;
    }
    
    public boolean getFlag(String flag) {
        return getFlags().contains(flag);
    }
    
    public void setFlag(String flag) {
        getFlags().add(flag);
        changed();
    }
    
    public void unsetFlag(String flag) {
        getFlags().remove(flag);
        changed();
    }
    
    public void resetFlags() {
        getFlags().clear();
        changed();
    }
    
    public String getCurrentScene() {
        return currentScene;
    }

    public void setCurrentScene(String currentScene) {
        this.currentScene = currentScene;
        changed();
    }
    
    /**
     * Returns null for a scene with no mapping entry.
     */
    public SceneMappingLinks getMappingData(String scene) {
        return mappingData.get(scene);
    }

    protected HashMap<String,HashMap<String,ISceneMappingLinks.WarpInfo>> usableWarps() {
        if (usableWarps == null)
            usableWarps = new HashMap<>();
        return usableWarps;
    }

    /**
     * Creates and stores an empty map for an unknown mapId, so even a read through getUsableWarps
     * adds a key.
     */
    protected HashMap<String,ISceneMappingLinks.WarpInfo> usableWarps(String mapId) {
        HashMap<String,ISceneMappingLinks.WarpInfo> result = usableWarps().get(mapId);
        if (result == null) {
            result = new HashMap<>();
            usableWarps().put(mapId, result);
        }
        return result;
    }

    /**
     * Stores links, which may be null; for a warpable scene, its warp is also registered under
     * IdUtils.parentMapId(scene). An existing warp for that scene is kept, unlike addUsableWarp,
     * which overwrites.
     */
    public void addMappingData(String scene, SceneMappingLinks links) {
        mappingData.put(scene, links);
        if (links != null && links.getWarpInfo() != null) {
            ISceneMappingLinks.WarpInfo warpInfo = links.getWarpInfo();
            if (warpInfo.warpable) {
                String parentMapId = IdUtils.parentMapId(scene);
                if (!usableWarps(parentMapId).containsKey(scene))
                    usableWarps(parentMapId).put(scene, warpInfo);
            }
        }
        changed();
    }

    public Map<String,ISceneMappingLinks.WarpInfo> getUsableWarps(String mapId) {
        return Collections.unmodifiableMap(usableWarps(mapId));
    }

    public void addUsableWarp(String mapId, String scene, ISceneMappingLinks.WarpInfo info) {
        usableWarps(mapId).put(scene, info);
        changed();
    }
    
    public void clearMappingData() {
        mappingData.clear();
        // Drops warps for every map along with the mapping data.
        usableWarps().clear();
        changed();
    }
    
    public boolean isVisited(String scene) {
        return visitedScenes.contains(scene);
    }
    
    public void setVisited(String scene) {
        visitedScenes.add(scene);
        changed();
    }

    /**
     * Any "*" in mapId is replaced by the current normalized world name when one is set, so a
     * marking and a later query match only if made in the same world.
     */
    public boolean isMapFullyVisited(String mapId) {
        if (getCurrentNormalizedWorldName() != null)
            mapId = mapId.replace("*", getCurrentNormalizedWorldName());
        if (fullyVisitedMaps == null) fullyVisitedMaps = new HashSet<>();
        return fullyVisitedMaps.contains(mapId);
    }

    /**
     * Uses the same "*" substitution as isMapFullyVisited; it does not call changed().
     */
    public void setMapFullyVisited(String mapId, boolean visited) {
        if (getCurrentNormalizedWorldName() != null)
            mapId = mapId.replace("*", getCurrentNormalizedWorldName());
        if (fullyVisitedMaps == null) fullyVisitedMaps = new HashSet<>();
        if (visited) {
            fullyVisitedMaps.add(mapId);
        } else {
            fullyVisitedMaps.remove(mapId);
        }
    }

    /**
     * False when the scene has no mapping entry; otherwise the links decide.
     */
    public boolean hasLoot(String scene) {
        SceneMappingLinks links = mappingData.get(scene);
        if (links == null) {
            return false;
        } else {
            return links.hasItem();
        }
    }
    
    /**
     * Replaces the entry with the links returned by withItem(false); an unmapped scene is ignored.
     */
    public void setLooted(String scene) {
        if (mappingData.get(scene) == null) return; 
        mappingData.put(scene, mappingData.get(scene).withItem(false));
        changed();
    }

    /**
     * Mirror of setLooted, using withItem(true) so the scene shows loot again.
     */
    public void setUnlooted(String scene) {
        if (mappingData.get(scene) == null) return; 
        mappingData.put(scene, mappingData.get(scene).withItem(true));
        changed();
    }

    @Override
    protected void updateChildParents() {
    }

    public String getSavePointScene() {
        return savePointScene;
    }

    public void setSavePointScene(String savePointScene) {
        this.savePointScene = savePointScene;
        changed();
    }
    
    public Vec2D getSavePointPos() {
        return savePointPos;
    }
    
    public void setSavePointPos(Vec2D savePointPos) {
        this.savePointPos = savePointPos;
        changed();
    }
    
    public int getHeartContainers() {
        return heartContainers;
    }
    
    public void setHeartContainers(int heartContainers) {
        this.heartContainers = heartContainers;
        changed();
    }

    /**
     * Returns 0 in this class, so clearDeathStates leaves every slot with at least 1 heart when
     * containers allow.
     */
    public int bleedingHeartContainers() {
        return 0;
    }

    public int getCoins() {
        return coins;
    }
    
    /**
     * Read from the item registry config key "maxCoins" on every call.
     */
    public int getMaxCoins() {
        return Assets.getInstance().getRegistry(ItemRegistry.class).getConfig().get("maxCoins").asInt();
    }
    
    public void setCoins(int coins) {
        // Capped at getMaxCoins() with no lower bound, so a negative amount is stored as given.
        this.coins = Math.min(getMaxCoins(),coins);
        changed();
    }

    public Inventory getInventory() {
        // Created with this object as its owner.
        if (inventory == null)
            inventory = new Inventory(this);
        return inventory;
    }
    
    public boolean isForceGlitch() {
        return forceGlitch;
    }
    
    /**
     * Transient and stored without calling changed().
     */
    public void setForceGlitch(boolean forceGlitch) {
        this.forceGlitch = forceGlitch;
    }

    public int getBinocularDistance() {
        return binocularDistance;
    }

    /**
     * Calls changed() even though the field is transient and not saved.
     */
    public void setBinocularDistance(int binocularDistance) {
        this.binocularDistance = binocularDistance;
        changed();
    }

}
