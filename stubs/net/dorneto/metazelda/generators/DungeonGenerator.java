// Small working replacement, written from the game's callers, for the maker's unpublished
// lock-and-key dungeon-graph library (package net.dorneto.metazelda).
package net.dorneto.metazelda.generators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorneto.gameutil.Pair;
import net.dorneto.gameutil.logging.ILogger;
import net.dorneto.metazelda.Condition;
import net.dorneto.metazelda.Dungeon;
import net.dorneto.metazelda.IDungeon;
import net.dorneto.metazelda.Room;
import net.dorneto.metazelda.Symbol;
import net.dorneto.metazelda.constraints.IDungeonConstraints;
import net.dorneto.metazelda.util.GenerationFailureException;

/**
 * Grows a lock-and-key dungeon from a start room, asking the constraints about every room, link
 * and item. With K = getMaxKeys(), a room's key level is the number of keys needed to reach it:
 * lock k (symbol k) always leads into a key-level-(k+1) room (from a level-k room, unless growth
 * got stuck), and key k lies in a room of key level k, so every room can be reached from the
 * start by taking the keys in order.
 * <ul>
 * <li>Boss room locked (default): keys 0..K-1; the boss sits behind lock K-1 at level K.</li>
 * <li>Boss room unlocked: rooms fill levels 0..K; keys 0..K-2, and the boss stands in for key K-1
 * at level K-1.</li>
 * </ul>
 * A failed attempt starts over, up to maxRetries times, from one Random seeded once.
 */
public abstract class DungeonGenerator implements IDungeonGenerator {

	private static final Symbol START = new Symbol(-1), GOAL = new Symbol(-2),
			BOSS = new Symbol(-3);

	protected final ILogger logger;
	protected final long seed;
	protected final IDungeonConstraints constraints;
	/** Attempts that must use every room the constraints allow; later ones may leave some out. */
	private static final int FULL_ATTEMPTS = 1000;
	private int maxRetries = 200;
	private boolean generateGoal = true;
	private boolean bossRoomLocked = true;
	private Random random;
	private volatile Dungeon dungeon;

	public DungeonGenerator(ILogger logger, long seed, IDungeonConstraints constraints) {
		this.logger = logger;
		this.seed = seed;
		this.constraints = constraints;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setGenerateGoal(boolean generateGoal) {
		this.generateGoal = generateGoal;
	}

	public void setBossRoomLocked(boolean bossRoomLocked) {
		this.bossRoomLocked = bossRoomLocked;
	}

	/**
	 * Called while rooms of key level prevKeyLevel are grown: true moves on through a new lock.
	 * requiredCount is that level's fair share of the rooms.
	 */
	protected abstract boolean shouldAddNewLock(int prevKeyLevel, int placedCount,
			int requiredCount);

	@Override
	public IDungeon getDungeon() {
		return dungeon;
	}

	@Override
	public void generate() {
		random = new Random(seed);
		for (int attempt = 1; attempt <= maxRetries; ++attempt) {
			dungeon = new Dungeon();
			if (attempt(attempt > FULL_ATTEMPTS)) {
				logger.log("Dungeon generated after " + attempt + " attempt(s)");
				return;
			}
		}
		throw new GenerationFailureException("No dungeon after " + maxRetries + " attempts");
	}

	private boolean attempt(boolean leftoversAllowed) {
		int keys = constraints.getMaxKeys();
		int top = bossRoomLocked ? Math.max(keys - 1, 0) : keys;
		int budget = constraints.getMaxRooms() - (bossRoomLocked ? 1 : 0) - (generateGoal ? 1 : 0);
		if (budget < top + 1 || !placeStart())
			return false;

		// In a locked-boss dungeon the boss joins the top level once it holds its share (or at the
		// end), so the rest of the rooms can still grow around it.
		Room boss = null, goal = null;
		int level = 0;
		int required = share(budget, top + 1);
		while (dungeon.getRooms().size() - (boss != null ? 1 : 0) - (goal != null ? 1 : 0) < budget) {
			Room r = null;
			if (level < top) {
				boolean lock = shouldAddNewLock(level, countAt(level), required)
						|| budget - dungeon.getRooms().size() <= top - level;
				r = lock ? grow(level, level, 1) : grow(level, level, 0);
				if (r == null)
					r = lock ? grow(level, level, 0) : grow(level, level, 1);
			}
			else {
				r = grow(level, level, 0);
			}
			// Stuck at this level: grow from any earlier level instead
			if (r == null)
				r = grow(0, level, 0);
			if (r == null && level > 0)
				r = grow(0, level - 1, 1);
			// Still stuck: reach a room only the current level admits from further back, behind
			// the current level's lock
			for (int from = level - 2; r == null && from >= 0; --from)
				r = grow(from, from, level - from);
			// Rooms left over, cut off by the boss and the goal beside it: retried at first, then
			// left out, since on some shapes (the first tower shape) every attempt leaves some
			if (r == null && boss != null && !leftoversAllowed)
				return false;
			if (r == null)
				break;
			if (level(r) > level) {
				level = level(r);
				required = share(budget - dungeon.getRooms().size() + 1, top - level + 1);
			}
			if (bossRoomLocked && boss == null && level == top && countAt(top) >= required) {
				boss = attachBoss(keys, top);
				goal = attachGoal(boss);
			}
		}
		if (level < top)
			return false;
		if (bossRoomLocked && boss == null) {
			boss = attachBoss(keys, top);
			goal = attachGoal(boss);
		}

		int keySymbols = bossRoomLocked ? keys : Math.max(keys - 1, 0);
		for (int k = 0; k < keySymbols; ++k) {
			if (placeItem(k, new Symbol(k)) == null)
				return false;
		}
		if (!bossRoomLocked)
			boss = placeItem(Math.max(keys - 1, 0), BOSS);
		if (boss == null)
			return false;
		if (goal == null)
			goal = attachGoal(boss);
		if (generateGoal && goal == null)
			return false;
		graphify();
		setIntensities(boss);
		return true;
	}

	/**
	 * The goal room behind the boss, taken as soon as the boss is placed so that the rooms grown
	 * later leave a free neighbour for it. Null when there is to be no goal, or no room for it.
	 */
	private Room attachGoal(Room boss) {
		if (!generateGoal || boss == null)
			return null;
		return attach(Collections.singleton(boss), level(boss), null, GOAL);
	}

	/** The boss behind lock K-1 (none when K = 0), next to a room of the top level. */
	private Room attachBoss(int keys, int top) {
		return attach(roomsAt(top), keys, keys > 0 ? new Symbol(keys - 1) : null, BOSS);
	}

	/**
	 * A level's share of the rooms still to place: uniform in 1..2*rooms/levels-1 (an even split
	 * on average), so that tight shapes find a layout in some attempt.
	 */
	private int share(int rooms, int levels) {
		return 1 + random.nextInt(Math.max(1, (int)Math.round(2.0 * rooms / levels) - 1));
	}

	private static int level(Room r) {
		return r.getPrecond().getKeyLevel();
	}

	private List<Room> roomsAt(int level) {
		List<Room> result = new ArrayList<Room>();
		for (Room r : dungeon.getRooms()) {
			if (level(r) == level)
				result.add(r);
		}
		return result;
	}

	private int countAt(int level) {
		return roomsAt(level).size();
	}

	/**
	 * Adds a room, asks roomCanFitItem (the room is in the dungeon by then, parent set) and takes
	 * it out again if refused.
	 */
	private Room tryRoom(int id, Room parent, Symbol item, int level) {
		Room room = new Room(id, constraints.getCoords(id), parent, item, new Condition(level));
		dungeon.add(room);
		if (constraints.roomCanFitItem(id, item))
			return room;
		dungeon.remove(room);
		return null;
	}

	private boolean placeStart() {
		List<Integer> starts = new ArrayList<Integer>(constraints.initialRooms());
		Collections.shuffle(starts, random);
		for (int id : starts) {
			if (tryRoom(id, null, START, 0) != null)
				return true;
		}
		return false;
	}

	/**
	 * Adds one room next to a room of key level minLevel..maxLevel, picked by the constraint
	 * weights. step 0 links it plainly at the parent's level; step > 0 puts it that many levels
	 * up, behind the lock of the level below it. Null if there is no free neighbour.
	 */
	private Room grow(int minLevel, int maxLevel, int step) {
		List<Pair<Double,Pair<Room,Integer>>> options = new ArrayList<Pair<Double,Pair<Room,Integer>>>();
		double total = 0;
		for (Room r : dungeon.getRooms()) {
			if (level(r) < minLevel || level(r) > maxLevel || r.isBoss() || r.isGoal())
				continue;
			for (Pair<Double,Integer> p : constraints.getAdjacentRooms(r.id, level(r) + step)) {
				if (p.first > 0 && dungeon.get(p.second) == null) {
					options.add(new Pair<Double,Pair<Room,Integer>>(p.first,
							new Pair<Room,Integer>(r, p.second)));
					total += p.first;
				}
			}
		}
		if (options.isEmpty())
			return null;
		double x = random.nextDouble() * total;
		Pair<Room,Integer> choice = null;
		for (Pair<Double,Pair<Room,Integer>> o : options) {
			choice = o.second;
			x -= o.first;
			if (x < 0)
				break;
		}
		Room parent = choice.first;
		Room child = new Room(choice.second, constraints.getCoords(choice.second), parent, null,
				new Condition(level(parent) + step));
		dungeon.add(child);
		dungeon.link(parent, child, step > 0 ? new Symbol(level(parent) + step - 1) : null);
		return child;
	}

	/** Puts the item in a free room of the level, leaves (rooms with no child) first. */
	private Room placeItem(int level, Symbol item) {
		Set<Room> parents = new HashSet<Room>();
		for (Room r : dungeon.getRooms())
			parents.add(r.getParent());
		List<Room> leaves = new ArrayList<Room>(), others = new ArrayList<Room>();
		for (Room r : roomsAt(level)) {
			if (r.getItem() == null)
				(parents.contains(r) ? others : leaves).add(r);
		}
		Collections.shuffle(leaves, random);
		Collections.shuffle(others, random);
		leaves.addAll(others);
		for (Room r : leaves) {
			if (constraints.roomCanFitItem(r.id, item)) {
				r.setItem(item);
				return r;
			}
		}
		return null;
	}

	/** Adds a new room holding the item next to one of the parents, behind the lock (or null). */
	private Room attach(Collection<Room> parents, int level, Symbol lock, Symbol item) {
		List<Pair<Room,Integer>> options = new ArrayList<Pair<Room,Integer>>();
		for (Room p : parents) {
			for (Pair<Double,Integer> a : constraints.getAdjacentRooms(p.id, level)) {
				if (a.first > 0 && dungeon.get(a.second) == null)
					options.add(new Pair<Room,Integer>(p, a.second));
			}
		}
		Collections.shuffle(options, random);
		for (Pair<Room,Integer> o : options) {
			Room room = tryRoom(o.second, o.first, item, level);
			if (room != null) {
				dungeon.link(o.first, room, lock);
				return room;
			}
		}
		return null;
	}

	/**
	 * Extra links between adjacent rooms of the same level (plain) or of neighbouring levels
	 * (locked with the lower level's lock), so no room becomes easier to reach.
	 */
	private void graphify() {
		for (Room a : new ArrayList<Room>(dungeon.getRooms())) {
			for (int step = 0; step <= 1; ++step) {
				for (Pair<Double,Integer> p : constraints.getAdjacentRooms(a.id, level(a) + step)) {
					Room b = dungeon.get(p.second);
					if (p.first <= 0 || b == null || level(b) != level(a) + step
							|| (step == 0 && b.id < a.id) || dungeon.roomsAreLinked(a, b))
						continue;
					if (random.nextDouble() < constraints.edgeGraphifyProbability(a.id, b.id))
						dungeon.link(a, b, step == 1 ? new Symbol(level(a)) : null);
				}
			}
		}
	}

	/** Rises with tree depth and key level (a lock counts two steps); the boss is 1. */
	private void setIntensities(Room boss) {
		List<Room> rooms = new ArrayList<Room>(dungeon.getRooms());
		int[] score = new int[rooms.size()];
		int max = 0;
		for (int i = 0; i < rooms.size(); ++i) {
			for (Room r = rooms.get(i).getParent(); r != null; r = r.getParent())
				score[i]++;
			score[i] += 2 * level(rooms.get(i));
			max = Math.max(max, score[i]);
		}
		for (int i = 0; i < rooms.size(); ++i)
			rooms.get(i).setIntensity(max == 0 ? 0 : (double)score[i] / max);
		boss.setIntensity(1.0);
	}
}
