// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
// A simple stand-in: plain debug drawing of the dungeon graph.
package net.dorneto.metazelda.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.constraints.ColorMap;

/**
 * Paints every cell of the colour map by its room (green at intensity 0 to red at 1, grey with
 * no room), then the links and labels at the room centres.
 */
public class FreeformDungeonView implements IDungeonView {

	public enum ColoringMode { INTENSITY }

	private ColorMap colorMap;
	private ColoringMode coloringMode = ColoringMode.INTENSITY;

	public FreeformDungeonView(ColorMap colorMap) {
		this.colorMap = colorMap;
	}

	public void setColoringMode(ColoringMode coloringMode) {
		this.coloringMode = coloringMode;
	}

	public void setColorMap(ColorMap colorMap) {
		this.colorMap = colorMap;
	}

	@Override
	public void draw(Graphics2D g, Dimension size, IDungeon d) {
		Map<Integer,Room> rooms = GridDungeonView.snapshot(d);
		List<Vec2I> cells;
		try {
			cells = new ArrayList<Vec2I>(colorMap.positions());
		}
		catch (RuntimeException e) {
			return;
		}
		if (rooms == null || cells.isEmpty())
			return;
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Vec2I c : cells) {
			minX = Math.min(minX, c.x);
			minY = Math.min(minY, c.y);
			maxX = Math.max(maxX, c.x);
			maxY = Math.max(maxY, c.y);
		}
		int s = Math.max(1, Math.min(size.width / (maxX - minX + 1), size.height / (maxY - minY + 1)));
		for (Vec2I c : cells) {
			Integer color = colorMap.get(c.x, c.y);
			Room r = color == null ? null : rooms.get(color);
			if (r == null) {
				g.setColor(Color.GRAY);
			}
			else {
				float i = (float)Math.max(0, Math.min(1, r.getIntensity()));
				g.setColor(new Color(i, 1 - i, 0));
			}
			g.fillRect((c.x - minX) * s, (c.y - minY) * s, s, s);
		}
		GridDungeonView.drawGraph(g, rooms, minX, minY, s);
	}
}
