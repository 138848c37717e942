// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
// A simple stand-in: plain debug drawing of the dungeon graph.
package net.dorneto.metazelda.viewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorneto.gameutil.Vec2I;
import net.dorneto.metazelda.Edge;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;

/**
 * Draws each grid room as a box labelled with its id and item, and each link as a line (red with
 * the lock number when locked).
 */
public class GridDungeonView implements IDungeonView {

	@Override
	public void draw(Graphics2D g, Dimension size, IDungeon d) {
		Map<Integer,Room> rooms = snapshot(d);
		if (rooms == null || rooms.isEmpty())
			return;
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (Room r : rooms.values()) {
			minX = Math.min(minX, r.getCenter().x);
			minY = Math.min(minY, r.getCenter().y);
			maxX = Math.max(maxX, r.getCenter().x);
			maxY = Math.max(maxY, r.getCenter().y);
		}
		int s = Math.max(1, Math.min(size.width / (maxX - minX + 1), size.height / (maxY - minY + 1)));
		g.setColor(Color.LIGHT_GRAY);
		for (Room r : rooms.values())
			g.fillRect((r.getCenter().x - minX) * s + s / 8, (r.getCenter().y - minY) * s + s / 8,
					s * 3 / 4, s * 3 / 4);
		drawGraph(g, rooms, minX, minY, s);
	}

	/** Copies the rooms by id, or null if the generator changed them mid-copy (skip the frame). */
	static Map<Integer,Room> snapshot(IDungeon d) {
		if (d == null)
			return null;
		try {
			Map<Integer,Room> rooms = new HashMap<Integer,Room>();
			for (Room r : new ArrayList<Room>(d.getRooms()))
				rooms.put(r.id, r);
			return rooms;
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	/** Links and labels, with cell (x,y) drawn at ((x-minX)*s, (y-minY)*s), s pixels wide. */
	static void drawGraph(Graphics2D g, Map<Integer,Room> rooms, int minX, int minY, int s) {
		for (Room r : rooms.values()) {
			List<Edge> edges;
			try {
				edges = new ArrayList<Edge>(r.getEdges());
			}
			catch (RuntimeException e) {
				continue;
			}
			Vec2I a = r.getCenter();
			for (Edge e : edges) {
				Room t = rooms.get(e.getTargetRoomId());
				if (t == null)
					continue;
				Vec2I b = t.getCenter();
				g.setColor(e.hasSymbol() ? Color.RED : Color.BLACK);
				int x1 = (a.x - minX) * s + s / 2, y1 = (a.y - minY) * s + s / 2;
				int x2 = (b.x - minX) * s + s / 2, y2 = (b.y - minY) * s + s / 2;
				g.drawLine(x1, y1, x2, y2);
				if (e.hasSymbol())
					g.drawString(e.getSymbol().toString(), (x1 + x2) / 2, (y1 + y2) / 2);
			}
		}
		g.setColor(Color.BLUE);
		for (Room r : rooms.values()) {
			String label = r.id + (r.getItem() != null ? " " + r.getItem() : "");
			g.drawString(label, (r.getCenter().x - minX) * s + s / 4, (r.getCenter().y - minY) * s + s / 2);
		}
	}
}
