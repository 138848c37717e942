package net.dorneto.inceptus.generator.overworld;

import assets.Assets;

import java.util.List;
import java.util.Random;

import net.dorneto.assets.JSONLoader;
import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.Predicate;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Selection;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.DungeonRoomRegistry;
import net.dorneto.inceptus.generator.overworld.importantobjs.CityObjectRegistry;
import net.dorneto.inceptus.generator.overworld.importantobjs.ImportantObject;
import net.dorneto.inceptus.generator.overworld.importantobjs.OptionalObjectRegistry;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;
import net.dorneto.inceptus.generator.tmx.MapSectionPlacer;
import net.dorneto.inceptus.generator.tmx.TMXMapSection;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.Room;

/**
 * Adds one optional object to some puzzle groups that hold no item. A chance from the overworld
 * config gates each group. Sections come from the city or the optional registry depending on the
 * group's biome. Only sections that fit the group's safe inner rectangle are kept, and a chosen
 * one is placed, randomly flipped, at a random spot. postprocess, a hook for subclasses, runs
 * after placement. The group is then recorded with its object centre.
 */
public class SpatialPlaceOptionalObjectsPhase extends
		AbstractSpatialPhase {
	
	public SpatialPlaceOptionalObjectsPhase(Random r) {
		super(r);
	}

	@Override
	protected void handleGroup(Group group, final OverworldSpatialGenerator gen)
			throws RetryException {
		Room node = data.itemPuzzle.get(group.id);
		if (node == null || node.getItem() != null) return;
		
		JSON overworldJSON = Assets.getInstance().getLoader(JSONLoader.class)
				.get("/generation/overworld.json");
		// A random draw above the configured chance skips the group, so a chance of 1.0 always
		// places an object.
		if (r.nextDouble() > overworldJSON.getDouble("optionalObjectChance"))
			return;
		
		ImportantObject.IPlacementSafetyCheck safety = new ImportantObject.IPlacementSafetyCheck() {
			@Override
			public void check(Vec2I xy) {
				assert gen.getZoneContaining(
						xy.subtract(gen.getScene().getOffset())) == null;
			}
		};

		final Rect2I space = data.getSafeInnerRect(group);

		List<DungeonRoomRegistry.TMXRoomInfo> refs;
		if (data.biomes.get(group.id).hasCityObjects()) {
			refs = Assets.getInstance().getRegistry(CityObjectRegistry.class).assets();
		} else {
			refs = Assets.getInstance().getRegistry(OptionalObjectRegistry.class).assets();
		}
		// Only sections no larger than the safe rectangle on both axes stay, so choosePos never
		// needs a negative range.
		refs = CollectionUtil.filtered(refs, new Predicate<DungeonRoomRegistry.TMXRoomInfo>() {
			@Override
			public boolean query(DungeonRoomRegistry.TMXRoomInfo x) {
				return x.size.x <= space.w && x.size.y <= space.h;
			}
		});
		
		if (refs.size() == 0) return;
		
		// Each candidate is paired with its larger side as a double, for example 5.0 for a 5x3
		// section. The Selection built from these pairs drives the choice below.
		Selection<DungeonRoomRegistry.TMXRoomInfo> sel = new Selection<>(CollectionUtil.mapped(refs,
				new UnaryFunction<Pair<Double,DungeonRoomRegistry.TMXRoomInfo>, DungeonRoomRegistry.TMXRoomInfo>(){
			@Override
			public Pair<Double, DungeonRoomRegistry.TMXRoomInfo> run(DungeonRoomRegistry.TMXRoomInfo x) {
				return new Pair<Double, DungeonRoomRegistry.TMXRoomInfo>(0.0 +
						Math.max(x.size.x, x.size.y), x);
			}
		}));
		
		DungeonRoomRegistry.TMXRoomInfo ref = RandUtil.choice(r, sel);
		TMXMapSection sec = new TMXMapSection(ref.path);
		Vec2I placedAt = choosePos(space, ref.size);
		// Only a horizontal flip is applied, at random; the vertical flip is always off.
		sec.flip(r.nextBoolean(), false);
		sec.place(new MapSectionPlacer(r, data.map, placedAt,
				sec.getLabels(), sec.getLabelSizes()));
		postprocess(group, gen, ref, placedAt);
		data.optionalObjectGroups.add(group);
		
		// The centre uses integer halves; a 5x3 object placed at (10, 20) gets centre (12, 21).
		group.objectCenter = placedAt.add(ref.size.x / 2, ref.size.y / 2);
	}

	protected Vec2I choosePos(Rect2I space, Vec2I size) {
		int x = space.x;
		int y = space.y;
		// nextInt(w - size) gives offsets 0 to w-size-1; with w 10 and size 4, x lies in space.x
		// to space.x+5. An exact fit stays at the rectangle's origin.
		if (space.w > size.x)
			x += r.nextInt(space.w - size.x);
		if (space.h > size.y)
			y += r.nextInt(space.h - size.y);
		
		return new Vec2I(x, y);
	}
	
	/**
	 * Postprocess after placing optional object. Base class does nothing.
	 * @param group {@link Group} in which object was placed
	 * @param gen {@link OverworldSpatialGenerator} for scene in which object
	 * 		was placed
	 * @param ref Placed object
	 * @param placedAt Position in world of object placement
	 */
	protected void postprocess(Group group, OverworldSpatialGenerator gen,
			DungeonRoomRegistry.TMXRoomInfo ref, Vec2I placedAt) {}
	
}
