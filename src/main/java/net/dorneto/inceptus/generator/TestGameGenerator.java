/*
 * Test dungeon generator whose design is a fixed 3x3 grid of rooms instead of a planned one. It is
 * still rendered through generateFromDesign with a visual style seeded from the shared random. The
 * map generator's own seed is drawn first and the style seed afterwards.
 */
package net.dorneto.inceptus.generator;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.dungeon.DungeonVisualStyle;
import net.dorneto.inceptus.generator.mapgen.DungeonMapGenerator;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.json.JSON;
import net.dorneto.metazelda.Condition;
import net.dorneto.metazelda.Dungeon;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;

public class TestGameGenerator extends DungeonGameGenerator {

	public TestGameGenerator(JSON config, IObserver observer) {
		super(config, observer);
	}

	@Override
	protected DungeonMapGenerator createMapGenerator() {
		return new DungeonMapGenerator(getRandom().nextLong()) {
			@Override
			protected void generateMainImpl(GameMap map) {
				IDungeon dungeon = new Dungeon();
				createConstraints();
				// All nine grid cells get a room, with ids taken from their coordinates.
				for (int ix = 0; ix < 3; ++ix) {
					for (int iy = 0; iy < 3; ++iy) {
						Vec2I coords = new Vec2I(ix, iy);
						int roomId = getRoomId(coords);
						Room r = new Room(roomId, coords, null, null, new Condition());
						dungeon.add(r);
					}
				}
				Room room10 = dungeon.get(getRoomId(1, 0));
				Room room01 = dungeon.get(getRoomId(0, 1));
				Room room11 = dungeon.get(getRoomId(1, 1));
				Room room21 = dungeon.get(getRoomId(2, 1));
				Room room20 = dungeon.get(getRoomId(2, 0));
				Room room02 = dungeon.get(getRoomId(0, 2));
				Room room12 = dungeon.get(getRoomId(1, 2));
				// The center room links to all four edge-middle rooms. Corners (2,0) and (0,2)
				// each link their two neighbours, while corners (0,0) and (2,2) get no links.
				dungeon.link(room20, room10);
				dungeon.link(room20, room21);
				dungeon.link(room11, room10);
				dungeon.link(room11, room21);
				dungeon.link(room11, room01);
				dungeon.link(room11, room12);
				dungeon.link(room02, room01);
				dungeon.link(room02, room12);
				generateFromDesign(map, dungeon,
						new DungeonVisualStyle(getRandom().nextLong(), params));
			}
		};
	}
}
