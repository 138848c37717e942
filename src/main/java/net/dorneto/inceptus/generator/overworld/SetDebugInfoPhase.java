package net.dorneto.inceptus.generator.overworld;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.inceptus.model.GameMap;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.Room;

/**
 * Builds one debug tile group per overworld group and hands the list to the map. Groups without a
 * puzzle node get empty edges and null intensity and item. The others carry their puzzle edges,
 * intensity and an item label.
 */
public class SetDebugInfoPhase extends OverworldPhase {

	public SetDebugInfoPhase(Random r) {
		super(r);
	}
	
	@Override
	protected void runImpl() throws RetryException {
		List<GameMap.TileGroup> tilesets = new ArrayList<>();
		for (Group group: data.groups) {
			Room node = data.itemPuzzle.get(group.id);
			if (node == null) {
				tilesets.add(new GameMap.TileGroup(group.id, group.xyset,
						group.center, new ArrayList<Pair<String,Integer>>(),
						null, null));
			} else {
				String item = null;
				if (node.getItem() != null) {
					int n = node.getItem().getValue();
					// Item values 0 to 7 print as themselves, -3 prints as "7", and any other
					// value leaves the label null.
					if (0<=n && n<=7)
						item = Integer.toString(n);
					else if (n == -3)
						item = "7";
				}

				// Each edge becomes a pair of its symbol value as text, or null when it has none,
				// and the target room id.
				List<Pair<String,Integer>> edges = CollectionUtil.mapped(node.getEdges(),
						new UnaryFunction<Pair<String,Integer>, Edge>() {
					@Override
					public Pair<String,Integer> run(Edge e) {
						String label = null;
						if (e.hasSymbol()) {
							label = Integer.toString(e.getSymbol().getValue());
						}
						int targetId = e.getTargetRoomId();
						return new Pair<String,Integer>(label, targetId);
					}
				});
				
				tilesets.add(new GameMap.TileGroup(group.id, group.xyset,
						group.center, edges,
						node.getIntensity(),
						item));
			}
		}
		
		data.map.setDebugGroups(tilesets);
	}

	@Override
	public void render(Graphics2D g) {}
	
}
