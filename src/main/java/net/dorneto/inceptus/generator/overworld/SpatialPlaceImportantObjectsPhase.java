package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.importantobjs.ImportantObject;
import net.dorneto.inceptus.generator.overworld.importantobjs.OverworldObject;
import net.dorneto.inceptus.generator.spatial.overworld.OverworldSpatialGenerator;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;

/**
 * Places the registered object for each puzzle group's item, except start items. The boss room
 * takes the last dungeon, the slot MetazeldaPhase gives it.
 */
public class SpatialPlaceImportantObjectsPhase extends
		AbstractSpatialPhase {
	
	public SpatialPlaceImportantObjectsPhase(Random r) {
		super(r);
	}

	@Override
	protected void handleGroup(Group group, final OverworldSpatialGenerator gen)
			throws RetryException {
		Room node = data.itemPuzzle.get(group.id);
		if (node == null || node.getItem() == null) return;
		
		Symbol item = node.getItem();
		assert !item.isSwitch();
		if (item.isStart()) return;
		int value = item.getValue();
		if (item.isBoss()) value = data.params.blueprint.get("objects").get("dungeons").size() - 1;
		
		// Asserts that no placed cell falls inside a spatial zone. Coordinates are converted to
		// scene-local first. This only runs with assertions enabled.
		ImportantObject.IPlacementSafetyCheck safety = new ImportantObject.IPlacementSafetyCheck() {
			@Override
			public void check(Vec2I xy) {
				assert gen.getZoneContaining(
						xy.subtract(gen.getScene().getOffset())) == null;
			}
		};
		
		// The registry is keyed by the item symbol's value.
		OverworldObject impObj = data.impObjRegistry.get(value);
		assert impObj != null;
		
		Vec2I placedAt = choosePos(group, impObj);
		// The safe rect can hold a zone: a start bridge's ground keeps its start cell near its
		// centre. An object drawn over a zone makes the overworld try again.
		for (int x = 0; x < impObj.getWidth(); ++x)
			for (int y = 0; y < impObj.getHeight(); ++y)
				if (gen.getZoneContaining(placedAt.add(x, y).subtract(gen.getScene().getOffset())) != null)
					throw new RetryException("An object over a zone of " + group);
		impObj.place(r, data, data.map, placedAt, safety);
	}

	protected Vec2I choosePos(Group group, OverworldObject ioref) {
		Rect2I safe = data.getSafeInnerRect(group);
		
		return ioref.choosePos(r, safe);
	}
	
}
