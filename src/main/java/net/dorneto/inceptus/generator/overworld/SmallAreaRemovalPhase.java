package net.dorneto.inceptus.generator.overworld;

import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;

/**
 * Merges small terrain groups into a neighbour.
 */
public class SmallAreaRemovalPhase extends TerrainPhase {

	public static final int THRESHOLD = 24;
	
	public SmallAreaRemovalPhase(Random r) {
		super(r);
	}

	@Override
	protected void runImpl() {
		for (Group g: data.groups) {
			// Groups of up to 24 cells that have neighbours take a random neighbour's terrain
			// value, read from one of its cells.
			if (g.xyset.size() > THRESHOLD) continue;
			if (g.neighbors.size() == 0) continue;
			Group n = RandUtil.uniformChoice(r, g.neighbors);
			Vec2I p = n.xyset.iterator().next();
			double v = data.terrain.get(p.x, p.y);
			for (Vec2I q: g.xyset)
				data.terrain.set(q.x, q.y, v);
		}
	}

}
