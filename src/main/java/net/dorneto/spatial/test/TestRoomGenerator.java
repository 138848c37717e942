/*
 * Builds a fixed test catalogue of key items, block kinds and lock kinds in the constructor,
 * linking each block and lock to its key item by name lookups. clear() then creates a fresh 16x11
 * TestScene with random exits, each optionally guarded by a random lock, stores it in the
 * inherited scene field and resets it. The remaining methods pass straight through to the
 * inherited zoner, tiler and RoomGenerator stages, so a caller can drive generation one stage at a
 * time. Every random choice draws from the single Random passed to the constructor.
 */
package net.dorneto.spatial.test;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.RandUtil;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.KeyItem;
import net.dorneto.spatial.LockKind;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.RoomGenerator;
import net.dorneto.spatial.SceneStylist;

public class TestRoomGenerator extends RoomGenerator {
    
    /**
     * Item name to item; filled before blocks, because the block kinds look their items up here.
     */
    protected Map<String, KeyItem> keys;
    /**
     * Block name to kind; TestScene.reset reads "Wall" from this map to build the border.
     */
    protected Map<String, BlockKind> blocks;
    /**
     * clear() picks exit locks from this array uniformly at random.
     */
    protected LockKind[] locks;
    protected SceneStylist stylist;
    
    public TestRoomGenerator(Random rand) {
        super(rand);
        
        // The ranks given here are 0, 1, 2, 3 and -1; several items share -1.
        keys = new HashMap<String, KeyItem>();
        TestKeyItem[] keyItems = {
            new TestKeyItem("Blue Key", 0),
            new TestKeyItem("Green Key", 1),
            new TestKeyItem("Red Key", 2),
            
            new TestKeyItem("Sword", -1),
            new TestKeyItem("Spring", 3),
            new TestKeyItem("Bomb", -1),
            new TestKeyItem("Buoy", -1),
        };
        for (TestKeyItem k : keyItems) keys.put(k.name, k);
        
        blocks = new HashMap<String, BlockKind>();
        // Each keys.get must match an item name exactly, since a misspelling silently yields a
        // null usableWith, the same value Wall passes on purpose.
        TestBlockKind[] blockKinds = {
            new TestBlockKind("Blue Lock", BlockKind.Adjacency.DISALLOWED,
                    0.0,
                    true, true, false, false, false, true,
                    keys.get("Blue Key"),
                    Color.BLUE
            ),
            new TestBlockKind("Green Lock", BlockKind.Adjacency.DISALLOWED,
                    0.0,
                    true, true, false, false, false, true,
                    keys.get("Green Key"),
                    Color.GREEN
            ),
            new TestBlockKind("Red Lock", BlockKind.Adjacency.DISALLOWED,
                    0.0,
                    true, true, false, false, false, true,
                    keys.get("Red Key"),
                    Color.RED
            ),
        
            new TestBlockKind("Bush", BlockKind.Adjacency.PERMITTED,
                    0.3,
                    true, true, false, true, false, true,
                    keys.get("Sword"),
                    Color.YELLOW
            ),
            new TestBlockKind("Hole", BlockKind.Adjacency.DISALLOWED,
                    0.3,
                    true, true, false, true, true, false,
                    keys.get("Spring"),
                    Color.BLACK
            ),
            new TestBlockKind("Cracked Rock", BlockKind.Adjacency.PERMITTED,
                    0.1,
                    true, true, false, true, false, true,
                    keys.get("Bomb"),
                    Color.GRAY
            ),
            new TestBlockKind("Water", BlockKind.Adjacency.PREFERRED,
                    0.4,
                    true, true, false, false, false, false,
                    keys.get("Buoy"),
                    Color.CYAN
            ),
            
            new TestBlockKind("Wall", BlockKind.Adjacency.PERMITTED,
                    0.0,
                    true, true, false, false, false, false,
                    null,
                    Color.LIGHT_GRAY
            ),
        };
        for (TestBlockKind bk : blockKinds) blocks.put(bk.name, bk);
        
        // Built last because every entry reads both maps by name; all seven share Wall as their
        // final argument.
        this.locks = new LockKind[] {
            new LockKind("Blue Lock", 0.0, 0.1, 0.0,
                    0,
                    keys.get("Blue Key"), blocks.get("Blue Lock"),
                    blocks.get("Wall")
            ),
            new LockKind("Green Lock", 0.0, 0.1, 0.0,
                    0,
                    keys.get("Green Key"), blocks.get("Green Lock"),
                    blocks.get("Wall")
            ),
            new LockKind("Red Lock", 0.0, 0.1, 0.0,
                    0,
                    keys.get("Red Key"), blocks.get("Red Lock"),
                    blocks.get("Wall")
            ),
            new LockKind("Sword", 0.1, 1.0, 0.6,
                    1,
                    keys.get("Sword"), blocks.get("Bush"),
                    blocks.get("Wall")
            ),
            new LockKind("Spring", 0.1, 1.0, 0.9,
                    1,
                    keys.get("Spring"), blocks.get("Hole"),
                    blocks.get("Wall")
            ),
            new LockKind("Bomb", 0.1, 0.9, 0.4,
                    3,
                    keys.get("Bomb"), blocks.get("Cracked Rock"),
                    blocks.get("Wall")
            ),
            new LockKind("Buoy", 0.1, 1.0, 0.9,
                    1,
                    keys.get("Buoy"), blocks.get("Water"),
                    blocks.get("Wall")
            ),
        };
    }
    
    /**
     * Must run before the other stages, as it is what assigns the scene they work on.
     */
    public void clear() {
        TestScene s = new TestScene(this, 16, 11);
        this.scene = s;
        
        // Capacity 4: at most one exit per cardinal direction.
        List<TestScene.Exit> exits = new ArrayList<TestScene.Exit>(4);
        // The start direction is random, so the guaranteed first exit can land on any side.
        Direction d = RandUtil.uniformChoice(rand, Direction.CARDINALS);
        for (int i = 0; i < Direction.CARDINALS.length; ++i) {
            // i == 0 forces the first direction to get an exit, so exits[0], which
            // TestScene.getParentExit returns, always exists; each later direction gets one with
            // probability 0.8.
            if (i == 0 || rand.nextDouble() < 0.8) {
                // pos falls in [2, length - 3], keeping exits off corners and their neighbours: on
                // the 16-wide N/S walls that is 2..13, on the 11-high E/W walls 2..8.
                int pos = 2 + rand.nextInt(
                        ((d == Direction.N || d == Direction.S) ?
                                s.getSize().x : s.getSize().y) - 4);
                LockKind lock;
                // About 30% of exits stay unlocked; the rest pick one of the seven lock kinds with
                // equal chance.
                if (rand.nextDouble() < 0.3)
                    lock = null;
                else
                    lock = locks[rand.nextInt(locks.length)];
                exits.add(new TestScene.Exit(d, pos, lock));
            }
            
            d = d.nextClockwise();
        }
        // Exits are stored before reset() so that the reset happens with the new exit list in
        // place.
        s.setExits(exits.toArray(new TestScene.Exit[exits.size()]));
        
        reset();
    }
    
    @Override
    public IScene getScene() {
        return scene;
    }
    
    public void stepZones() {
        zoner.step();
    }
    
    public void spread() {
        tiler.spread();
    }

    /**
     * Builds a new TestStylist on each call, sharing this generator's Random.
     */
    @Override
    public SceneStylist getStylist() {
        return new TestStylist(rand);
    }

    /**
     * This method and those below it only delegate to RoomGenerator, making each stage a public
     * method of this class; tile and style can throw RetryException.
     */
    public void reset() {
        super.reset();
    }

    public void zonify() {
        super.zonify();
    }

    public void combineZones() {
        super.combineZones();
    }

    public boolean checkPaths() {
        return super.checkPaths();
    }

    public void identifyNeutralZones() {
        super.identifyNeutralZones();
    }

    public void fill() {
        super.fill();
    }

    public void tile() throws RetryException {
        super.tile();
    }

    public void style() throws RetryException {
        super.style();
    }

    public void fullSpread() {
        super.fullSpread();
    }

}
