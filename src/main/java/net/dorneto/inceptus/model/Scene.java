/*
 * Models one tile-based scene: a grid of blocks, the mobs standing in it, links to the
 * neighbouring scene in each compass direction, block appearances and many presentation settings.
 * Blocks and mobs get this scene as their parent when placed, and the player list is kept in step
 * with the mob map whenever mobs are added or removed. Edits report through the inherited change
 * hooks, either changed() for the scene itself or the descendant hooks for a single block or mob.
 * Several optional collections are created on first use, so a scene keeps working when they are
 * null.
 */
package net.dorneto.inceptus.model;

import assets.Assets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dorneto.gameutil.Array2D;
import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.Biome;
import net.dorneto.inceptus.generator.BiomeRegistry;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.ThrownLiftableMob;
import net.dorneto.inceptus.model.screeneffect.IScreenEffect;
import net.dorneto.inceptus.scripting.IScript;
import net.dorneto.inceptus.scripting.IScriptHook;
import net.dorneto.inceptus.scripting.MultiScriptHook;
import net.dorneto.inceptus.util.IdUtils;
import net.dorneto.inceptus.view.Picture;

public class Scene extends GameObject implements ITileable {
	private static final long serialVersionUID = 1L;

	public static enum PaletteKind {
		DEFAULT,
		GRAY,
		GRAYISH
	}
	
	/**
	 * Immutable once built, since every field is final; a scene keeps these in either its bottom
	 * list or its top list.
	 */
	public static class ImageLayer implements Serializable {
		public final Picture picture;
		public final Vec2D position;
		public final String blendMode;
		public final boolean drawOverNeighborScenes;
		
		public ImageLayer(final Picture pic, final Vec2D pos, final String blendMode,
				final boolean drawOverNeighborScenes) {
			this.picture = pic;
			this.position = pos;
			this.blendMode = blendMode;
			this.drawOverNeighborScenes = drawOverNeighborScenes;
		}
	}
	
	/**
	 * The first index is bounded by getCols(), the same bound getWidth() places on x, so blocks
	 * are addressed column first, as in getBlock(x, y).
	 */
	private Array2D<Block> grid;

	/**
	 * Keyed by mob id; addMob always stores a mob under its own id.
	 */
	private Map<String,Mob> mobs;
	/**
	 * Holds the PlayerMob entries that are also in mobs, in the order they were added, which the
	 * player lookups use to break ties.
	 */
	private List<PlayerMob> playerMobs;
	
	/**
	 * Slots follow getSceneLinkIndex (N 0, E 1, S 2, W 3); walkableLinks uses the same slots.
	 */
	private String[] sceneLinks = new String[4];
	private boolean[] walkableLinks = new boolean[4];
	
	/**
	 * Which links, if any, are world-wrapping
	 */
	private boolean[] worldWrapLinks = new boolean[4];
	
	private List<BlockAppearance> appearances = new ArrayList<BlockAppearance>();
	
	private String primaryBiome;
	
	private SceneMappingLinks mappingLinks = null;
	
	private String music;

	private String onScreenLevelName = null;
	
	private PaletteKind paletteKind = null;
	
	private IScreenEffect screenEffect;

	private IScriptHook onSceneLoad;
	
	/**
	 * Holds the bottom layers; it and topImageLayers stay null until setUpImageLayers runs.
	 */
	private List<ImageLayer> imageLayers;
	private List<ImageLayer> topImageLayers;
	
	private List<String> tags;
	
	private Vec2D respawnPos;
	
	private boolean hideGlitches;
	
	private boolean hideBindings;
	private boolean hideHealth;
	
	private boolean overridingGlitchMusic;
	
	private float chromaticAberration;
	
	private Vec2D glitchShift;
	private Vec2D vcrGlitchRange;
	
	/**
	 * Transient, so it is not serialized and is null after loading until addActiveScript runs;
	 * readers must allow for null.
	 */
	private transient List<IScript<?>> activeScripts;
	
	public Vec2D getVcrGlitchRange() {
		return vcrGlitchRange;
	}

	public void setVcrGlitchRange(Vec2D vcrGlitchRange) {
		this.vcrGlitchRange = vcrGlitchRange;
	}
	
	public Vec2D getGlitchShift() {
		return glitchShift;
	}

	public void setGlitchShift(Vec2D glitchesJump) {
		this.glitchShift = glitchesJump;
	}

	public float getChromaticAberration() {
		return chromaticAberration;
	}

	public void setChromaticAberration(float chromaticAberration) {
		this.chromaticAberration = chromaticAberration;
	}

	public boolean isOverridingGlitchMusic() {
		return overridingGlitchMusic;
	}
	
	public void setOverridingGlitchMusic(boolean overridingGlitchMusic) {
		this.overridingGlitchMusic = overridingGlitchMusic;
	}

	public boolean isHideHealth() {
		return hideHealth;
	}
	
	public void setHideHealth(boolean hideHealth) {
		this.hideHealth = hideHealth;
	}

	public boolean isHideBindings() {
		return hideBindings;
	}
	
	public void setHideBindings(boolean hideBindings) {
		this.hideBindings = hideBindings;
	}

	public Vec2D getRespawnPos() {
		return respawnPos;
	}
	
	public void setRespawnPos(Vec2D respawnPos) {
		this.respawnPos = respawnPos;
		changed();
	}
	
	public boolean isHideGlitches() {
		return hideGlitches;
	}
	
	public void setHideGlitches(boolean hideGlitches) {
		this.hideGlitches = hideGlitches;
	}

	/**
	 * True as soon as any NPC in the scene reports itself compassionable; scenes with no NPCs
	 * return false.
	 */
	public boolean isCompassionable() {
		for (Mob mob : getMobs())
			if (mob instanceof NPCMob && ((NPCMob) mob).isCompassionable())
				return true;
		return false;
	}
	
	public boolean hasBoss() {
		for (Mob mob : getMobs())
			if (mob.isBoss())
				return true;
		return false;
	}
	
	/**
	 * Creates the list on first call and returns the list itself, so callers add tags to it
	 * directly.
	 */
	public List<String> getTags() {
		if (tags == null)
			tags = new ArrayList<String>();
		return tags;
	}

	private void setUpImageLayers() {
		if (imageLayers == null)
			imageLayers = new ArrayList<ImageLayer>();
		if (topImageLayers == null)
			topImageLayers = new ArrayList<ImageLayer>();		
	}
	
	/**
	 * The views are read-only; layers are added only through addBottomImageLayer and
	 * addTopImageLayer.
	 */
	public List<ImageLayer> getBottomImageLayers() {
		setUpImageLayers();
		return Collections.unmodifiableList(imageLayers);
	}
	
	public List<ImageLayer> getTopImageLayers() {
		setUpImageLayers();
		return Collections.unmodifiableList(topImageLayers);
	}
	
	public void addBottomImageLayer(ImageLayer imageLayer) {
		setUpImageLayers();
		imageLayers.add(imageLayer);
	}

	public void addTopImageLayer(ImageLayer imageLayer) {
		setUpImageLayers();
		topImageLayers.add(imageLayer);
	}

	public IScriptHook getOnSceneLoad() {
		return onSceneLoad;
	}

	public void setOnSceneLoad(IScriptHook onSceneLoad) {
		this.onSceneLoad = onSceneLoad;
	}
	
	public void addOnSceneLoad(IScriptHook hook) {
		if (onSceneLoad == null)
			onSceneLoad = new MultiScriptHook();
		
		// Stores whatever add returns instead of keeping the old reference, and the null check
		// above gives add a hook to be called on.
		onSceneLoad = onSceneLoad.add(hook);
	}
	
	public IScreenEffect getScreenEffect() {
		return screenEffect;
	}

	public void setScreenEffect(IScreenEffect screenEffect) {
		this.screenEffect = screenEffect;
		changed();
	}

	public PaletteKind getPaletteKind() {
		return paletteKind;
	}

	public void setPaletteKind(PaletteKind paletteKind) {
		this.paletteKind = paletteKind;
	}

	public String getOnScreenLevelName() {
		return onScreenLevelName;
	}

	public void setOnScreenLevelName(String onScreenLevelName) {
		this.onScreenLevelName = onScreenLevelName;
		changed();
	}
	
	public List<IScript<?>> getActiveScripts() {
		// Can be null when no script has been added, as the freeze checks below allow.
		return activeScripts;
	}
	
	public void addActiveScript(IScript<?> script) {
		 if (activeScripts == null)
			 activeScripts = new ArrayList<IScript<?>>();
		 activeScripts.add(script);
	}
	
	public Scene(final String id, final int rows, final int cols) {
		super(id);
		
		init(rows, cols);
	}
	
	private void init(final int rows, final int cols) {
		grid = new Array2D<Block>(rows, cols);
		// The outer counter runs to getCols(), so it is the column and goes first both in the
		// block id and in the grid slot.
		for (int y = 0; y < grid.getCols(); ++y) {
			for (int x = 0; x < grid.getRows(); ++x) {
				final Block b = new Block(makeBlockId(y, x), 0);
				grid.set(y, x, b);
				b.setParent(this);
			}
		}
		
		mobs = new HashMap<String,Mob>();
		playerMobs = new ArrayList<PlayerMob>();
		
		// Starts as an empty hook, so addOnSceneLoad adds to it rather than creating one.
		onSceneLoad = new MultiScriptHook();
	}
	
	/**
	 * Any Direction other than the four compass points maps to -1, which the getters treat as no
	 * link, setSceneLink as an error and setWorldWrapLink as a no-op.
	 */
	private int getSceneLinkIndex(final Direction dir) {
		switch (dir) {
		case N:
			return 0;
		case E:
			return 1;
		case S:
			return 2;
		case W:
			return 3;
		}
		return -1;
	}
	
	/**
	 * Determines the player closest to the target point.
	 * Ties are broken by order of addition to the scene.
	 * Players are valid if in-bounds.
	 * Dead players are ranked behind living players.
	 * 
	 * If no players are valid, null is returned.
	 */
	public PlayerMob getNearestPlayer(final Vec2D target) {
		// Starting at the largest double makes the first valid player win until a strictly nearer
		// one appears.
		double minDist = Double.MAX_VALUE;
		PlayerMob best = null;
		for (PlayerMob pm : getPlayerMobs()) {
			// Players with a negative coordinate are skipped. The strict comparison keeps the
			// earlier player on a tie.
			if (!(pm.getPosition().x > -1 && pm.getPosition().y > -1))
				continue;
			
			double dist = pm.getPosition().subtract(target).magnitude();
			
			if (pm.isDead()) {
				// The penalty only outranks a gap under 10000: a dead player at distance 3 scores
				// 10003, so a living one at 50 wins.
				dist = dist + 10000;
			}
			
			if (dist < minDist) {
				minDist = dist;
				best = pm;
			}
		}
		return best;
	}
	
	/**
	 * Each cell gets a new Block built from b under that cell's own id, so the template b itself
	 * is never placed in the grid.
	 */
	public void fill(final Block b) {
		for (int y = 0; y < grid.getCols(); ++y) {
			for (int x = 0; x < grid.getRows(); ++x) {
				final Block newBlock = new Block(makeBlockId(y, x), b);
				grid.set(y, x, newBlock);
				newBlock.setParent(this);
			}
		}
		// Reports a single scene change after the whole grid is replaced, not one per block.
		changed();
	}
	
	public String getSceneLink(final Direction dir) {
		int idx = getSceneLinkIndex(dir);
		if (idx == -1) return null;
		
		return sceneLinks[idx];
	}
	
	public boolean isSceneLinkWalkable(final Direction dir) {
		int idx = getSceneLinkIndex(dir);
		if (idx == -1) return false;
		
		return walkableLinks[idx];
	}
	
	public void setSceneLink(final Direction dir, final String sceneId, final boolean walkable) {
		int idx = getSceneLinkIndex(dir);
		if (idx == -1) throw new RuntimeException("Invalid direction for scene link");
		
		sceneLinks[idx] = sceneId;
		walkableLinks[idx] = walkable;
		changed();
	}
	
	public boolean isWorldWrapLink(final Direction dir) {
		final int idx = getSceneLinkIndex(dir);
		if (idx == -1) return false;
		
		// Java deserialization does not run field initializers, so the array is rebuilt here if it
		// is missing.
		if (worldWrapLinks == null)
			worldWrapLinks = new boolean[4];
		
		return worldWrapLinks[idx];
	}
	
	public void setWorldWrapLink(final Direction dir, final boolean wrapping) {
		final int idx = getSceneLinkIndex(dir);
		if (idx == -1) return;
		
		if (worldWrapLinks == null)
			worldWrapLinks = new boolean[4];
		
		worldWrapLinks[idx] = wrapping;
	}
	
	@Override
	public int getWidth() {
		return grid.getCols();
	}
	
	@Override
	public int getHeight() {
		return grid.getRows();
	}
	
	/**
	 * Shortcut for getBlock(), but clamps coordinates to
	 * map boundaries if out of bounds.
	 * 
	 */
	public Block getBlockBounded(final int x, final int y) {
		// Out-of-range coordinates are moved to the nearest edge: with width 20, x = -3 reads
		// column 0 and x = 25 reads column 19.
		int xx = x;
		int yy = y;
		if (xx < 0) xx = 0;
		else if (xx >= getWidth()) xx = getWidth()-1;
		
		if (yy < 0) yy = 0;
		else if (yy >= getHeight()) yy = getHeight()-1;
		return getBlock(xx,yy);
	}
	
	public Block getBlockBounded(final Vec2I pos) {
		return getBlockBounded(pos.x, pos.y);
	}
	
	/**
	 * Shortcut for getBlock(), but returns the ceiling
	 * tile when the x,y coordinates are out of bounds.
	 * 
	 */
	public int getTileOrCeiling(final int x, final int y) {
		// Both axes are checked before getBlock is called, so out-of-range coordinates never reach
		// the grid.
		if (x < 0 || x >= getWidth()) return 175;
		if (y < 0 || y >= getHeight()) return 175;
		return getBlock(x,y).getIndex();
	}
	
	@Override
	public Block getBlock(final int x, final int y) {
		return grid.get(x, y);
	}
	
	public Block getBlock(final Vec2I pos) {
		return getBlock(pos.x, pos.y);
	}
	
	public Block getBlock(final String id) {
		// Takes the id's last segment and uses IdUtils to read x and y from it, then looks the
		// block up by position.
		String blockId = IdUtils.idLast(id);
		return getBlock(IdUtils.idVecFirst(blockId), IdUtils.idVecSecond(blockId));
	}
	
	/**
	 * Reparents the block and reports a change to that one block, not to the whole scene.
	 */
	public void setBlock(final int x, final int y, final Block b) {
		grid.set(x, y, b);
		b.setParent(this);
		descendantChanged(b);
	}
	
	public void setBlock(final String id, final Block b) {
		String blockId = IdUtils.idLast(id);
		setBlock(IdUtils.idVecFirst(blockId), IdUtils.idVecSecond(blockId), b);
	}
	
	public void setBlock(final int x, final int y, final int tile) {
		// Builds the id from x then y, the same order fill and init use for the grid slot.
		Block b = new Block(makeBlockId(x,y), tile);
		grid.set(x, y, b);
		b.setParent(this);
		descendantChanged(b);
	}
	
	/**
	 * Returns a copy, so callers may add or remove mobs while looping over the result.
	 */
	public List<Mob> getMobs() {
		return new ArrayList<Mob>(mobs.values());
	}
	
	public void clearMobs() {
		mobs.clear();
		playerMobs.clear();
	}
	
	/**
	 * For EVIL, mobs whose countsTowardsEvilCount() is false are left out; other alignments match
	 * on alignment alone.
	 */
	public List<Mob> getAlignedMobs(final Mob.Alignment alignment) {
		List<Mob> res = new ArrayList<Mob>();
		for (Mob m : mobs.values())
			if (m.getAlignment() == alignment && (alignment != Mob.Alignment.EVIL || m.countsTowardsEvilCount()))
				res.add(m);
		return res;
	}
	
	public Mob getMob(final String id) {
		return mobs.get(id);
	}
	
	/**
	 * The id argument is not used; the mob is stored under m.id.
	 */
	public void setMob(final String id, final Mob m) {
		addMob(m);
	}
	
	public void addMob(final Mob m) {
		boolean replacing = false;
		final Mob old = mobs.get(m.id);
		if (old != null) {
			replacing = true;
			// Dropping the old entry first keeps the replaced mob out of playerMobs; remove does
			// nothing if it was not a player.
			playerMobs.remove(old);
		}
		
		mobs.put(m.id, m);

		if (m instanceof PlayerMob)
			playerMobs.add((PlayerMob) m);
		
		m.setParent(this);
		// A replaced id is reported as a change, a new id as an addition.
		if (replacing)
			descendantChanged(m);
		else
			descendantAdded(m);
	}
	
	/**
	 * Does nothing for an unknown id; otherwise it clears the parent and removes the mob from both
	 * collections before reporting the removal.
	 */
	public void removeMob(final String id) {
		Mob m = mobs.get(id);
		if (m != null) {
			m.setParent(null);
			if (m instanceof PlayerMob)
				playerMobs.remove(m);
			mobs.remove(id);
			
			descendantRemoved(m);
		}
	}
	
	public void removeMob(final Mob m) {
		// Copies the keys first because removeMob(id) edits the map during the loop; every key
		// mapped to this same instance is removed.
		final List<String> removeIds = new ArrayList<String>(mobs.keySet());
		for (String id : removeIds)
			if (mobs.get(id) == m)
				removeMob(id);
	}
	
	public void removePlayerMobAndPets() {
		// Always takes index 0, since each removeMob call shrinks playerMobs.
		while (playerMobs.size() > 0) {
			removeMob(playerMobs.get(0).id);
		}
		removePets();
	}
	
	/**
	 * Works on the getMobs() snapshot and handles three cases: recruited pet mobs are removed,
	 * mobs holding a recruited pet drop it, and thrown mobs carrying a recruited pet are removed.
	 */
	public void removePets() {
		for (final Mob m : getMobs()) {
			if (m instanceof PetMob) {
				final PetMob pm = (PetMob) m;
				if (pm.getPet().isRecruited())
					removeMob(pm.id);
			}
			if (m.getHolding() != null && m.getHolding() instanceof PetMob
					&& ((PetMob) m.getHolding()).getPet().isRecruited())
				m.setHolding(null);
			if (m instanceof ThrownLiftableMob
					&& ((ThrownLiftableMob) m).getLiftable() instanceof PetMob
					&& ((PetMob) ((ThrownLiftableMob) m).getLiftable()).getPet().isRecruited())
				removeMob(m.id);
		}
	}
	
	/**
	 * Tries three passes in order: a living player with index 0, then the first living player,
	 * then the first player even if dead; null only when the list is empty.
	 */
	public PlayerMob getPlayerMob() {
		for (PlayerMob pm : playerMobs) {
			if (pm.isDead())
				continue;
			if (pm.getPlayerIndex() == 0)
				return pm;
		}
		
		for (PlayerMob pm : playerMobs) {
			if (pm.isDead())
				continue;
			return pm;
		}
		
		for (PlayerMob pm : playerMobs) {
			return pm;
		}
		
		return null;
	}

	/**
	 * Unlike getPlayerMob(), dead players are not skipped; null when no player has this index.
	 */
	public PlayerMob getPlayerMob(final int idx) {
		for (PlayerMob pm : playerMobs) {
			if (pm.getPlayerIndex() == idx)
				return pm;
		}
		
		// look for a player held by a mob or a thrown player
		for (Mob mob : mobs.values()) {
			if (mob.getHolding() instanceof PlayerMob) {
				PlayerMob pm = (PlayerMob) mob.getHolding();
				if (pm.getPlayerIndex() == idx)
					return pm;
			}
			if (mob instanceof ThrownLiftableMob) {
				ThrownLiftableMob lmob = (ThrownLiftableMob) mob;
				if (lmob.getLiftable() instanceof PlayerMob) {
					PlayerMob pm = (PlayerMob) lmob.getLiftable();
					if (pm.getPlayerIndex() == idx)
						return pm;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the internal list itself, not a copy, so it reflects later adds and removes.
	 */
	public Collection<PlayerMob> getPlayerMobs() {
		return playerMobs;
	}
	
	/**
	 * For a stripped scene id S, x = 3 and y = 4 give block:S:3,4.
	 */
	public String makeBlockId(final int x, final int y) {
		return "block:"+IdUtils.stripIdType(this.id)+":"+Integer.toString(x)+","+Integer.toString(y);
	}
	
	public String makeMobId(String suffix) {
		return "mob:"+IdUtils.stripIdType(this.id)+":"+suffix;
	}
	
	public String makeMobId() {
		// A random UUID suffix gives an id unlikely to match an existing mob, so addMob will add
		// instead of replacing.
		return makeMobId(UUID.randomUUID().toString());
	}
	
	/**
	 * Points every block and every mob in the map back at this scene, walking the grid column
	 * first as init does.
	 */
	@Override
	protected void updateChildParents() {
		for (int y = 0; y < grid.getCols(); ++y) {
			for (int x = 0; x < grid.getRows(); ++x) {
				grid.get(y, x).setParent(Scene.this);
			}
		}
		for (Mob m : mobs.values()) {
			m.setParent(this);
		}
	}
	
	/**
	 * Out-of-range coordinates and non-matching tiles are ignored; the block is reset in place and
	 * no change notification is raised.
	 */
	public void swapBlock(final int x, final int y,
			final int from, final int to) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight())
			return;
		if (getBlock(x, y).getIndex() == from)
			getBlock(x, y).reset(to);
	}
	
	public List<BlockAppearance> getAppearances() {
		return Collections.unmodifiableList(appearances);
	}
	
	public BlockAppearance getAppearance(final int index) {
		return appearances.get(index);
	}
	
	public void setAppearance(final int index, final BlockAppearance app) {
		// With 3 appearances, index 3 appends, index 1 replaces, and index 5 throws
		// IndexOutOfBoundsException from the ArrayList.
		if (index == appearances.size())
			appearances.add(app);
		else
			appearances.set(index, app);
		changed();
	}
	
	public void addAppearance(final BlockAppearance app) {
		appearances.add(app);
		changed();
	}
	
	public void addAppearances(final List<BlockAppearance> apps) {
		appearances.addAll(apps);
		changed();
	}
	
	/**
	 * Clearing first makes the result exactly apps, and addAppearances raises the single changed()
	 * call.
	 */
	public void setAppearances(final List<BlockAppearance> apps) {
		appearances.clear();
		addAppearances(apps);
	}
	
	public int getAppearanceCount() {
		return appearances.size();
	}
	
	public String getPrimaryBiomeId() {
		return primaryBiome;
	}
	
	public void setPrimaryBiomeId(final String biomeId) {
		this.primaryBiome = biomeId;
	}
	
	public Biome getPrimaryBiome() {
		String biomeId = primaryBiome;
		// A scene with no biome id set looks up the registry entry named default.
		if (biomeId == null) biomeId = "default";
		return Assets.getInstance().getRegistry(BiomeRegistry.class).get(biomeId);
	}
	
	public SceneMappingLinks getMappingLinks() {
		return mappingLinks;
	}
	
	public void setMappingLinks(SceneMappingLinks links) {
		this.mappingLinks = links;
		changed();
	}
	
	public String getRedirect() {
		return null;
	}
	
	public Vec2D getRedirectPosition() {
		return null;
	}
	
	public DeferredBlueprint getRedirectBlueprint() {
		return null;
	}
	
	public String getMusic() {
		return music;
	}
	
	public void setMusic(String music) {
		this.music = music;
		changed();
	}
	
	/**
	 * True if any active script freezes the world; with no scripts the answer is false.
	 */
	public boolean isWorldFrozen() {
		if (activeScripts == null) return false;
		for (IScript s : activeScripts)
			if (s.isWorldFrozen())
				return true;
		return false;
	}

	public boolean isPlayerFrozen() {
		if (activeScripts == null) return false;
		for (IScript s : activeScripts)
			if (s.isPlayerFrozen())
				return true;
		return false;
	}
	
}
