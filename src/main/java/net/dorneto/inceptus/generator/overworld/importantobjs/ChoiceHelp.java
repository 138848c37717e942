/*
 * Picks placement groups by their closeness to existing towns. chooseTown takes the group whose
 * centre is nearest any town centre, records its id in data.townGroups and returns it. Each chosen
 * town therefore draws later choices toward it. When there are no towns yet, the pick is uniformly
 * random.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;

public class ChoiceHelp {

    /**
     * Divides dx by 20 and dy by 11 before taking the Euclidean length, so dx 20 and dy 11 give
     * sqrt(2), about 1.414.
     */
    private static double normalDistance(Vec2I p1, Vec2I p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return Math.sqrt((dx/20)*(dx/20) + (dy/11)*(dy/11));
    }

    /**
     * Returns null for an empty list; on ties the earliest point wins.
     */
    private static Vec2I nearestPos(Vec2I p, List<Vec2I> ps) {
        Vec2I closest = null;
        double cdist = Double.MAX_VALUE;
        for (Vec2I p2 : ps) {
            double dist = normalDistance(p, p2);
            if (dist < cdist) {
                cdist = dist;
                closest = p2;
            }
        }
        return closest;
    }

    public static Group chooseNearTown(GenData data, Random r, List<Group> groups) {
        List<Vec2I> pos = new ArrayList<Vec2I>();
        for (Integer i : data.townGroups) {
            pos.add(data.groups.get(i).center);
        }
        return chooseNear(data, r, groups, pos);
    }

    public static Group chooseNear(GenData data, Random r, List<Group> groups,
            List<Vec2I> pos) {
        if (pos.size() == 0)
            return RandUtil.uniformChoice(r, groups);

        Group nearest = null;
        double ndist = Double.MAX_VALUE;
        // Strict less-than keeps the first of equally near groups; if groups is empty, nearest
        // stays null and the random fallback runs.
        for (Group group : groups) {
            Vec2I nearestPos = nearestPos(group.center, pos);
            assert(nearestPos != null);
            double dist = normalDistance(group.center, nearestPos);
            if (dist < ndist) {
                ndist = dist;
                nearest = group;
            }
        }
        assert(nearest != null);
        if (nearest == null)
            return RandUtil.uniformChoice(r, groups);
        return nearest;
    }

    public static Group chooseTown(GenData data, Random r, List<Group> groups) {
        Group g = chooseNearTown(data, r, groups);
        data.townGroups.add(g.id);
        return g;
    }

}
