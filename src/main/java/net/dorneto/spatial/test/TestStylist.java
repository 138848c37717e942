/*
 * Offers three ZoneStylist options through zoneStylists(), each scoring a zone with getWeight and
 * filling it in style(). The water stylist scores only Buoy-locked zones and floods them with the
 * lock's block, the normal one leaves a zone unchanged, and the box one fills the zone's internal
 * box with a magenta block. partialDesignIsOK rejects a design with any Cracked Rock closer than
 * BOMB_DIST to an exit.
 */
package net.dorneto.spatial.test;

import java.awt.Color;
import java.util.Random;

import net.dorneto.gameutil.Rect2I;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.spatial.BlockKind;
import net.dorneto.spatial.IExit;
import net.dorneto.spatial.IScene;
import net.dorneto.spatial.RetryException;
import net.dorneto.spatial.SceneStylist;
import net.dorneto.spatial.Zone;
import net.dorneto.spatial.ZoneStylist;

public class TestStylist extends SceneStylist {

    public TestStylist(Random rand) {
        super(rand);
    }
    
    /**
     * The test is strictly less than, so a rock at distance exactly 2.0 passes.
     */
    public static final double BOMB_DIST = 2.0;
    
    public static class WaterZoneStylist implements ZoneStylist {

        public double getWeight(IScene scene, Zone zone) {
            // Checks lock for null first; any zone not locked by Buoy scores 0.
            if (zone.lock != null && zone.lock.name.equals("Buoy"))
                return 2.0;
            return 0.0;
        }

        /**
         * Places the zone's lock block on every internal cell of the zone.
         */
        public void style(IScene scene, Zone zone) {
            for (Vec2I p : zone.internalPositions())
                try {
                    zone.lock.placeLock(scene, p);
                } catch (RetryException e) {
                    // With assertions off, the failure is only printed and the remaining cells are
                    // still tried.
                    assert false;
                    e.printStackTrace();
                }
        }
        
    }
    
    public static class NormalZoneStylist implements ZoneStylist {

        public double getWeight(IScene scene, Zone zone) {
            return 1.0;
        }

        public void style(IScene scene, Zone zone) {
        }
        
    }
    
    public static class InternalBoxStylist implements ZoneStylist {

        public double getWeight(IScene scene, Zone zone) {
            // Weight 0.01, far below the normal stylist's 1.0.
            return 0.01;
        }
        
        /**
         * One shared static kind; its name "style" is absent from TestRoomGenerator.blocks.
         */
        public static final TestBlockKind block =
            new TestBlockKind("style",
                              BlockKind.Adjacency.PERMITTED,
                              0.0,
                              false, false, true, false, false, true,
                              null,
                              Color.MAGENTA);

        public void style(IScene scene, Zone zone) {
            Rect2I ibox = zone.getInternalBox();
            // bottomRight is exclusive on both axes.
            for (int x = ibox.topLeft().x; x < ibox.bottomRight().x; ++x)
                for (int y = ibox.topLeft().y; y < ibox.bottomRight().y; ++y)
                    scene.set(new Vec2I(x, y), block);
        }
        
    }
    

    public static final ZoneStylist[] STYLISTS = {
        new WaterZoneStylist(),
        new NormalZoneStylist(),
        new InternalBoxStylist()
    };
    
    public ZoneStylist[] zoneStylists() {
        return STYLISTS;
    }
    
    protected boolean partialDesignIsOK(IScene s) {
        // The loops skip the outer ring of cells.
        for (int x = 1; x < s.getSize().x - 1; ++x) {
            for (int y = 1; y < s.getSize().y - 1; ++y) {
                Vec2I p = new Vec2I(x,  y);
                // The cast requires every non-null block inside the ring to be a TestBlockKind;
                // any other kind throws ClassCastException.
                TestBlockKind b = (TestBlockKind) s.get(p);
                if (b != null && b.name.equals("Cracked Rock")) {
                    for (IExit e : s.getExits()) {
                        if (p.distance(e.getPosition(s)) < BOMB_DIST)
                            return false;
                    }
                }
            }
        }
        
        return true;
    }
    
}
