/*
 * Base for objects stamped onto the overworld map. Each one holds a map section, either given
 * directly or loaded lazily from a TMX resource with its expected label names, and its size comes
 * from that section. The final place method builds an OverworldMapSectionPlacer at the base
 * position from the section's labels, writes the tiles with placeTiles, and then runs the
 * subclass's fixupTiles on those placed blocks. The putRedirect helpers register 20×11 redirect
 * scenes used as exits.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.Random;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.mapgen.DeferredBlueprint;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.spatial.ISpatialAreaTheme;
import net.dorneto.inceptus.generator.tmx.IMapSection;
import net.dorneto.inceptus.generator.tmx.TMXMapSection;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.inceptus.model.RedirectScene;
import net.dorneto.inceptus.util.IIdable;

public abstract class ImportantObject implements IIdable<Integer> {

	/**
	 * Stays Integer.MAX_VALUE until setId assigns a value.
	 */
	protected int id = Integer.MAX_VALUE;
	protected IMapSection section;
	protected String name;
	protected String resPath;
	protected String[] expectedLabels;

	/**
	 * Resource constructor: the section is built from resPath and the expected labels on the first
	 * getSection call.
	 */
	public ImportantObject(String _name, String _resPath, String ... _expectedLabels) {
		name = _name;
		resPath = _resPath;
		expectedLabels = _expectedLabels;
	}
	
	/**
	 * Direct constructor: resPath and expectedLabels stay null, so getSection returns this section
	 * as long as it is non-null.
	 */
	public ImportantObject(String _name, IMapSection _section) {
		name = _name;
		section = _section;
	}

	public String getName() { return name; }

	public IMapSection getSection() {
		if (section == null) {
			section = new TMXMapSection(resPath, expectedLabels);
		}
		return section;
	}

	@Override
	public Integer id() {
		return id;
	}
	@Override
	public void setId(Integer _id) {
		id = _id;
	}
	
	public int getWidth() { return getSection().getWidth(); }
	public int getHeight() { return getSection().getHeight(); }
	
	protected void placeTiles(OverworldMapSectionPlacer placer) {
		getSection().place(placer);
	}
	
	protected abstract void fixupTiles(OverworldMapSectionPlacer placer);
	
	protected ISpatialAreaTheme getTheme(GenData gd, Vec2I offset) {
		return gd.getBiome(offset);
	}
	
	/**
	 * Tiles are placed before fixup, so the fixup's hooks and flags go on the freshly written
	 * blocks. psc goes to the placer, which checks each block position it hands out.
	 */
	public final void place(Random r, GenData gd, GameMap m, Vec2I base,
			IPlacementSafetyCheck psc) {
		OverworldMapSectionPlacer placer = new OverworldMapSectionPlacer(
				r, gd, m, base, getSection().getLabels(), getSection().getLabelSizes(), psc);
		
		placeTiles(placer);
		fixupTiles(placer);
	}

	public static interface IPlacementSafetyCheck {
		void check(Vec2I pos);
	}
	
	/**
	 * Creates a 20×11 redirect scene with an id built by gendata that sends arrivals to redirectId
	 * at pos. It registers the scene on the map and returns its id, which callers pass as a
	 * blueprint exit.
	 */
	protected String putRedirect(OverworldMapSectionPlacer placer, String id,
			String redirectId, Vec2D pos) {
		String sceneId = placer.gendata.makeSceneId(id);
		RedirectScene scene = new RedirectScene(sceneId, 20, 11, redirectId);
		scene.setRedirectPosition(pos);
		placer.map.putScene(scene);
		return scene.id;
	}
	
	/**
	 * Same as above, but the destination comes from a deferred blueprint instead of a fixed
	 * position.
	 */
	protected String putRedirect(OverworldMapSectionPlacer placer, String id,
			String redirectId, DeferredBlueprint bp) {
		String sceneId = placer.gendata.makeSceneId(id);
		RedirectScene scene = new RedirectScene(sceneId, 20, 11, redirectId);
		scene.setRedirectBlueprint(bp);
		placer.map.putScene(scene);
		return scene.id;
	}
	
	@Override
	public String toString() {
		// For example, a Library with id 3 prints as Library(3); an unassigned one shows
		// 2147483647.
		return String.format("%s(%s)", getName(), id()==null ? "null" : id().toString());
	}
}
