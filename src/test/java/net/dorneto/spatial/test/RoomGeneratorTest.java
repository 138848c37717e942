package net.dorneto.spatial.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import net.dorneto.gameutil.Direction;
import net.dorneto.spatial.KeyItem;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.PathChecker;

public class RoomGeneratorTest {

	private static LockKind lock(TestRoomGenerator gen, String name) {
		for (LockKind l : gen.locks)
			if (l.name.equals(name))
				return l;
		throw new IllegalArgumentException(name);
	}

	/**
	 * A 16x11 room entered from the south, with a Blue-locked exit north and a Sword-locked one
	 * east: the finished room keeps both behind their locks, and with every key they are reached.
	 */
	@Test(timeout = 30000)
	public void generatedRoomKeepsLockedExitsBehindTheirLocks() {
		for (long seed = 0; seed < 4; seed++) {
			TestRoomGenerator gen = new TestRoomGenerator(new Random(seed));
			FloorScene scene = new FloorScene(gen, 16, 11);
			scene.setExits(new TestScene.Exit[] {
					new TestScene.Exit(Direction.S, 7, null),
					new TestScene.Exit(Direction.N, 5, lock(gen, "Blue Lock")),
					new TestScene.Exit(Direction.E, 4, lock(gen, "Sword")) });
			gen.generate(scene);

			assertFalse("seed " + seed, new PathChecker(scene).check());
			// Spring ranks highest of the test keys.
			scene.ownedKey = new KeyItem(3);
			assertTrue("seed " + seed, new PathChecker(scene).check());
		}
	}
}
