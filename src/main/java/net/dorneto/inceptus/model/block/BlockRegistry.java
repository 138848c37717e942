/*
 * Loads block definitions from "/blocks/blocks.json" into a registry keyed by string id, keeps a
 * second map of the same blocks by numeric index, and builds horizontal and vertical flip tables
 * that map one block index to another. initialize must run before opt or flipTile, because the
 * alias and flip maps are only created there. opt swaps an alias for its target id before the
 * superclass lookup, and put refuses two blocks with the same index.
 */
package net.dorneto.inceptus.model.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorneto.assets.AbstractRegistry;
import net.dorneto.assets.AssetException;
import net.dorneto.assets.AssetLocator;
import net.dorneto.assets.AssetManager;
import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.Direction;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class BlockRegistry extends AbstractRegistry<String, BlockConfig> {
	
	/**
	 * TreeMap keeps indexSet in ascending index order.
	 */
	private TreeMap<Integer, BlockConfig> byIndex = new TreeMap<Integer, BlockConfig>();
	private Map<String, String> aliases;
	private Map<Integer, Integer> hFlips, vFlips;
	
	@Override
	public BlockConfig opt(String id) {
		// Only one level of alias is resolved; an alias whose target is itself an alias is not
		// followed again.
		if (aliases.containsKey(id)) {
			id = aliases.get(id);
		}
		return super.opt(id);
	}
	
	public BlockConfig optByIndex(int index) {
		return byIndex.get(index);
	}
	
	public BlockConfig getByIndex(int index) {
		BlockConfig bc = byIndex.get(index);
		if (bc == null) {
			throw new AssetException("Block "+index+" not found in registry "+getClass().getSimpleName());
		}
		return bc;
	}
	
	public Set<Integer> indexSet() {
		return this.byIndex.keySet();
	}
	
	@Override
	protected void put(String id, BlockConfig bc) {
		super.put(id, bc);
		// The id entry is stored by the superclass before this index check runs.
		if (byIndex.containsKey(bc.getIndex())) {
			throw new AssetException("Duplicate block index "+bc.getIndex()+
					                  " in registry "+getClass().getSimpleName());
		}
		byIndex.put(bc.getIndex(), bc);
	}

	@Override
	public void initialize(AssetLocator locator, AssetManager assets) {
		JSONLoader jll = assets.getLoader(JSONLoader.class);
		JSON bb = jll.get("/blocks/blocks.json");
		
		for (Map.Entry<String, JSON> e: bb.get("blocks").iterateObject()) {
			BlockConfig bc = new BlockConfig(e.getKey());
			JSON j = e.getValue();
			bc.setKind(j.getString("kind"));
			bc.setIndex(j.getInt("index"));
			bc.setDirection(j.get(JSONUtil.cEnum(Direction.class), "direction", Direction.O));
			put(bc.id(), bc);
		}
		// Aliases and flips are read after every block is put, since readFlips looks blocks up by
		// id.
		aliases = bb.getMap(JSON.cString, "aliases");
		hFlips = readFlips(bb.get("hFlips"));
		vFlips = readFlips(bb.get("vFlips"));
	}
	
	private Map<Integer, Integer> readFlips(JSON j) {
		Map<Integer, Integer> m = new HashMap<Integer, Integer>();
		for (Map.Entry<String, String> e: j.iterateObject(JSON.cString)) {
			// Keys and values are block ids turned into indices; an entry "a":"b" with indices 3
			// and 7 stores 3 → 7.
			m.put(this.get(e.getKey()).getIndex(), this.get(e.getValue()).getIndex());
		}
		return m;
	}
	
	/**
	 * The horizontal flip is applied first and the vertical flip to its result; with hFlips 3 → 7
	 * and vFlips 7 → 9, flipTile(3, true, true) gives 9, and an index with no entry passes through
	 * unchanged.
	 */
	public int flipTile(int index, boolean horiz, boolean vert) {
		if (horiz && hFlips.containsKey(index)) { index = hFlips.get(index); }
		if (vert && vFlips.containsKey(index)) { index = vFlips.get(index); }
		return index;
	}
	
}
