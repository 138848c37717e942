package net.dorneto.spatial;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2I;

/**
 * A way out of a scene, on the side given by getDirection.
 */
public interface IExit {
    Vec2I getPosition(IScene scene);

    /**
     * A null lock means the exit gets no zone of its own.
     */
    LockKind getLock();

    Direction getDirection();
}
