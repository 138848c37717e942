/*
 * Checks PathChecker on a small FloorScene where a gate needing a key, or a zone lying across
 * column 3, must cut the west exit off from the east one until the key is owned or the zone has
 * doors. JUnit runs setUp before each test, so an owned key or zone added in one test never
 * reaches another. Every check builds a new PathChecker after the scene changes.
 */
package net.dorneto.spatial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.test.FloorScene;
import net.dorneto.spatial.test.TestBlockKind;
import net.dorneto.spatial.test.TestRoomGenerator;
import net.dorneto.spatial.test.TestScene;

/**
 * A 7x5 walled room with exits at (0,2) (the parent) and (6,2), split by a wall in column 3
 * whose middle cell (3,2) is left for a gate or a door.
 */
public class PathCheckerTest {

	private FloorScene scene;

	@Before
	public void setUp() {
		scene = new FloorScene(new TestRoomGenerator(new Random(0)), 7, 5);
		scene.setExits(new TestScene.Exit[] {
				new TestScene.Exit(Direction.W, 2, null),
				new TestScene.Exit(Direction.E, 2, null) });
		scene.reset();
	}

	@Test
	public void lockBlocksThePathUntilItsKeyIsOwned() {
		KeyItem key = new KeyItem(1);
		// The corner (0,0) lies on the room's outer wall, so its kind is reused as the wall of the
		// dividing column.
		BlockKind wall = scene.get(new Vec2I(0, 0));
		BlockKind gate = new TestBlockKind("Gate", BlockKind.Adjacency.DISALLOWED, 0.0,
				true, true, false, false, false, true, key, Color.BLUE);
		// Rows 0 and 4 of column 3 are outer wall, so once rows 1 to 3 are filled the gate at
		// (3,2) is the only way east.
		scene.set(3, 1, wall);
		scene.set(3, 2, gate);
		scene.set(3, 3, wall);

		assertFalse(new PathChecker(scene).check());
		List<Vec2I> accessible = new PathChecker(scene).getAccessibleFloorPositions();
		assertTrue(accessible.contains(new Vec2I(2, 2)));
		// Without the key, flood fill stops at the gate: (2,2) west of it is reached and (4,2)
		// east of it is not.
		assertFalse(accessible.contains(new Vec2I(4, 2)));

		scene.ownedKey = new KeyItem(0);
		// Owning key 0 is not owning the gate's key 1, so the path stays shut.
		assertFalse(new PathChecker(scene).check());

		scene.ownedKey = key;
		assertTrue(new PathChecker(scene).check());
		accessible = new PathChecker(scene).getAccessibleFloorPositions();
		assertTrue(accessible.contains(new Vec2I(5, 2)));
		// The gate is crossed but is no floor.
		assertFalse(accessible.contains(new Vec2I(3, 2)));
	}

	@Test
	public void zoneEdgesStopThePathExceptAtDoors() {
		Zone z = new Zone(scene, new Vec2I(3, 2), null);
		for (int y = 1; y <= 3; y++) {
			z.positions.add(new Vec2I(3, y));
			z.edges.add(new Vec2I(3, y));
		}
		scene.addZone(z);
		assertTrue(new PathChecker(scene).check());

		// With its doors cleared, the zone's edge cells across column 3 stop the path.
		z.doors.clear();
		assertFalse(new PathChecker(scene).check());
	}
}
