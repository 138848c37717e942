package net.dorneto.spatial.test;

import java.awt.Color;

import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.KeyItem;

/**
 * A TestScene whose empty cells read as floor, as the generator expects of a scene, and whose
 * owned key the test sets.
 */
public class FloorScene extends TestScene {

	public static final TestBlockKind FLOOR = new TestBlockKind("Floor",
			BlockKind.Adjacency.PERMITTED, 0.0,
			false, false, true, false, false, false,
			null, Color.WHITE);

	public KeyItem ownedKey;

	public FloorScene(TestRoomGenerator gen, int w, int h) {
		super(gen, w, h);
	}

	@Override
	public BlockKind get(int x, int y) {
		BlockKind k = super.get(x, y);
		return k == null ? FLOOR : k;
	}

	@Override
	public KeyItem getMaxKeyKnownToBeOwned() {
		return ownedKey;
	}
}
