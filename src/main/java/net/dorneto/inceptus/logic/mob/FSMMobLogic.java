/*
 * Runs a mob's behavior as a finite state machine on top of random-walker logic. Each tick it
 * looks up the state object registered under the mob's stored integer state id, ticks it, runs the
 * shared per-tick logic, and then applies any transition queued through setNextState, calling
 * leave on the old state and enter on the new one. The inherited per-state setters and handlers
 * are rerouted, so base-class transitions become queued FSM transitions and base-class behaviors
 * run inside the matching state objects. Movement toward a target uses A* on a grid padded by two
 * tiles, with a fallback that stitches partial A* segments and single greedy steps together.
 */
package net.dorneto.inceptus.logic.mob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.gameutil.Vec2I;
import net.dorneto.gameutil.Vec2ISet;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.mob.effect.HoverEffect;
import net.dorneto.inceptus.model.ITileable;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.block.BlockProperties;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.AStarHop;

/**
 * getMob casts the stored Mob to MobT without a check, so a mob of another type fails only where
 * the result is used as MobT.
 */
public abstract class FSMMobLogic <MobT extends Mob>
                                   extends RandomWalkerLogic
{
    /**
     * enter runs when a state becomes current through setState, leave runs before switching away,
     * and tick runs once per game tick while the state is current. damageable gates canTakeDamage.
     * toInt is both the id stored on the mob and the key in stateObjects, so it must be unique
     * among registered states.
     */
    public interface IState {
        public void enter();
        public void leave();
        public void tick();

        public boolean damageable();
        public int toInt();
    }

    /**
     * Holds a fixed id and supplies no-op enter and leave, and damageable returning true, so a
     * subclass only has to write tick. As a non-static inner class it reaches the enclosing
     * logic's mob, scene and world.
     */
    public abstract class AbstractState implements IState {

        private final int value;

        public AbstractState(int value) {
            this.value = value;
        }

        @Override
        public int toInt() {return value;}

        public void enter() {
        }

        public void leave() {
        }

        public boolean damageable() {
            return true;
        }
    }

    /**
     * Moves the mob toward getTarget along pathCache. targetCache and pathCache are fields of the
     * enclosing logic, so every move state of one logic instance shares a single cached target and
     * path.
     */
    protected abstract class AStarMoveState extends AbstractState {

        /**
         * Set by stop(); the next tick calls onArrival without moving. It is cleared again by
         * enter.
         */
        private boolean stopped = false;

        public AStarMoveState(int value) {
            super(value);
        }

        protected abstract Vec2I getTarget();

        /**
         * True when no target is cached or the target differs from the cached one, which makes
         * tick replan.
         */
        protected boolean targetMoved(Vec2I target) {
            return (targetCache == null || !targetCache.equals(target));
        }

        protected abstract void onArrival();

        /**
         * An empty remaining path means arrival. pathCache must be non-null here, which tick
         * ensures by running computePath first.
         */
        protected boolean hasArrived() {
            return pathCache.size() == 0;
        }

        protected void stop() {
            stopped = true;
        }

        @Override
        public void tick() {

            // A stop request takes precedence over any target or path checks.
            if (stopped) {
                onArrival();
                return;
            }

            Vec2I target = getTarget();
            // With no target there is nothing to chase, so this is handled as an arrival.
            if (target == null) {
                onArrival();
                return;
            }

            // cachedPathIsWalkable only reports whether a path is cached, so after arrival sets
            // pathCache to null the next tick recomputes a path even if the target is unchanged.
            if (targetMoved(target) || !cachedPathIsWalkable()) {
                targetCache = target;
                computePath(target);
            }

            // computePath never leaves pathCache null: it stores either the A* result or a newly
            // built fallback list.
            assert(pathCache != null);

            // The cache is cleared on arrival so that the following tick replans instead of
            // reusing the empty list.
            if (hasArrived()) {
                pathCache = null;
                onArrival();
                return;
            }

            // Convert path to direction
            Vec2I waypoint = pathCache.get(0);
            // Aims at the center of the waypoint tile: waypoint (3,4) becomes (3.5,4.5), and the
            // mob's position is subtracted from that.
            Vec2D delta = new Vec2D(waypoint).add(0.5, 0.5).subtract(getMob().getPosition());
            // If the waypoint is closer than one tick's movement, it is consumed and the mob heads
            // for the next one. For example, at speed 0.2 a distance of 0.15 drops the waypoint.
            // When none remain, the mob does not move this tick, and the next tick sees the empty
            // path and calls onArrival.
            if (delta.magnitude() < getMob().getSpeed()) {
                pathCache.remove(0);
                if (pathCache.size() == 0)
                    return;
                Vec2I nextWaypoint = pathCache.get(0);
                delta = new Vec2D(nextWaypoint).add(0.5, 0.5).subtract(getMob().getPosition());
            }

            Vec2D unitDelta = delta.unit();

            // The base speed is saved so that the outer finally restores it after either boost
            // below, even if a step throws.
            double baseSpeed = getMob().getBaseSpeed();
            try {
                // While the current position is not walkable, the base speed is raised by half for
                // this tick only.
                if (!isCurrentPosWalkable())
                {
                    getMob().setBaseSpeed(baseSpeed * 1.5);
                }

                if (isDirectional(getMob(), getScene(), getWorld()))
                    getMob().setDirectionFacing(unitDelta.nearestCardinalDirection());

                // When a normal step is blocked, a grounded mob that cannot jump stays put this
                // tick. Otherwise the mob jumps (only when on screen), doubles its base speed and
                // retries with every tile treated as walkable. If that retry also fails, it moves
                // directly along the direction, bypassing step.
                if (!step(unitDelta))
                {
                    if (!canJump(getWorld(), getMob()) && getMob().isGrounded())
                        return;
                    if (isOnScreen(getMob(), getScene()))
                        setJumping(getWorld(), getMob(), 1);
                    getMob().setBaseSpeed(baseSpeed * 2);
                    try {
                        // The flag is reset in finally so the relaxed walkability cannot carry
                        // over into later checks.
                        everythingWalkable = true;
                        if (!step(unitDelta))
                        {
                            getMob().moveDelta(unitDelta.x * getMob().getSpeed(), unitDelta.y * getMob().getSpeed());
                        }
                    } finally {
                        everythingWalkable = false;
                    }
                }
            }
            finally {
                getMob().setBaseSpeed(baseSpeed);
            }
        }

        @Override
        public void enter() {
            // Clears any earlier stop and plans at once. With a null target the cached path is
            // left as it is, and the first tick then calls onArrival.
            stopped = false;
            targetCache = getTarget();
            if (targetCache != null)
                computePath(targetCache);
        }
    }

    /**
     * On its first tick it queues stateNormal. Built-in ids are 0, -1 to -7 and -100 to -102; a
     * subclass state registered with one of these ids replaces the built-in state in stateObjects.
     */
    public final AbstractState stateInit =
        new AbstractState(-102) {
            @Override
            public void tick() {
                FSMMobLogic.this.setNextState(stateNormal);
            }
        };
    /**
     * Does nothing on its own. tickCommon still runs on every tick whatever the current state is.
     */
    public final AbstractState stateNormal =
        new AbstractState(0) {
            @Override
            public void tick() {
            }
            @Override
            public void enter() {
            }
        };
    /**
     * Returns to stateNormal once the mob's time in this state exceeds the stun duration. It calls
     * setState directly, so leave and enter run inside this tick instead of at its end.
     */
    public final AbstractState stateStunned =
        new AbstractState(-7) {
            @Override
            public void tick() {
                if (getMob().getStateDuration() > getStunDuration(getMob()))
                    setState(stateNormal);
            }
        };
    /**
     * This state and the ones below wrap the base-class handler and setter through
     * FSMMobLogic.super. Calling this class's overrides instead would loop, because, for example,
     * handleStateDying calls stateDying.tick and setStateDying only queues stateDying.
     */
    public final AbstractState stateDying = new AbstractState(-1) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateDying(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateDying(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateSlipping = new AbstractState(-2) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateSlipping(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateSlipping(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateFalling = new AbstractState(-3) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateFalling(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateFalling(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateSinking = new AbstractState(-4) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateSinking(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateSinking(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateSwimming = new AbstractState(-5) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateSwimming(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateSwimming(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateDiving = new AbstractState(-6) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateDiving(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateDiving(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateChooseNewDir = new AbstractState(-100) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateChooseNewDir(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateChooseNewDir(getMob(), getScene(), getWorld());
        }
    };
    public final AbstractState stateRandomWalk = new AbstractState(-101) {
        @Override
        public void tick() {
            FSMMobLogic.super.handleStateWalk(getMob(), getScene(), getWorld());
        }
        @Override
        public void enter() {
            FSMMobLogic.super.setStateWalk(getMob(), getScene(), getWorld());
        }
    };

    /**
     * mob, scene and world are refreshed by set at the start of every tick and frozenTick, and all
     * state objects read them through the getters.
     */
    private Mob mob;
    private Scene scene;
    private IWorld world;
    private Map<Integer, IState> stateObjects;
    /**
     * state is the current state object, and nextState is the transition applied at the end of the
     * tick.
     */
    private IState state;
    private IState nextState;
    /**
     * True only while tickCommon runs. It makes the base-class handleState overrides do nothing,
     * so a state is not ticked a second time from inside tickCommon.
     */
    private boolean inTickCommon = false;

    /**
     * pathIsAStar is true when the path came from a single A* solve, and false when it came from
     * the fallback in computePath.
     */
    protected Vec2I targetCache;
    protected List<Vec2I> pathCache;
    protected boolean pathIsAStar;

    /**
     * Only built-in states are registered here. Subclass state fields are initialized after this
     * constructor returns, so a subclass has to register its own states in its own constructor.
     */
    public FSMMobLogic() {
        stateObjects = new HashMap<Integer, IState>();
        registerStates(stateInit,
                       stateNormal,
                       stateStunned,
                       stateChooseNewDir,
                       stateDiving,
                       stateDying,
                       stateFalling,
                       stateRandomWalk,
                       stateSinking,
                       stateSlipping,
                       stateSwimming);
    }

    /**
     * Keyed by toInt; registering a second state with the same id replaces the first.
     */
    protected void registerState(IState state) {
        stateObjects.put(state.toInt(), state);
    }

    protected void registerStates(IState... states) {
        for (IState state : states)
            registerState(state);
    }

    @SuppressWarnings("unchecked")
    public MobT getMob() { return (MobT)mob; }
    public Scene getScene() { return scene; }
    public IWorld getWorld() { return world; }
    public IState getState() { return state; }

    /**
     * The queued state is applied at the end of tick or frozenTick. A later call in the same tick
     * overrides an earlier one.
     */
    public void setNextState(IState nextState) {
        this.nextState = nextState;
    }

    /**
     * An unregistered id maps to null, which leaves no transition pending.
     */
    public void setNextState(int stateId) {
        this.nextState = stateObjects.get(stateId);
    }

    public void set(Mob mob, Scene scene, IWorld world) {
        this.mob = mob;
        this.scene = scene;
        this.world = world;
    }

    @Override
    public void tick(Mob mob, Scene scene, IWorld world)
    {
        set(mob, scene, world);
        // The state is looked up from the mob's stored id each tick, so an id written elsewhere
        // takes effect here. An unknown id skips the state tick.
        state = stateObjects.get(getMob().getState());
        if (state != null) {
            state.tick();
        }

        // The order is: state tick, then the fsmTickCommon hook, then the base tickCommon with
        // inTickCommon set, and finally the pending transition.
        fsmTickCommon();
        try {
            inTickCommon = true;
            tickCommon(mob, scene, world);
        } finally {
            inTickCommon = false;
        }


        // A transition queued anywhere during this tick is entered only after all tick work is
        // done.
        if (nextState != null) {
            setState(nextState);
            nextState = null;
        }
    }

    @Override
    public void frozenTick(Mob mob, Scene scene, IWorld world)
    {
        set(mob, scene, world);
        // A frozen mob runs the base frozen behavior only when its id maps to a registered state,
        // and no state tick runs. Queued transitions are still applied.
        state = stateObjects.get(mob.getState());
        if (state != null) {
            super.frozenTick(mob, scene, world);
        }

        if (nextState != null) {
            setState(nextState);
            nextState = null;
        }
    }

    /**
     * Hook for subclasses; it runs after the state tick and before tickCommon.
     */
    protected void fsmTickCommon() { }

    /**
     * After leaving the old state, the id is written to the mob and the state is looked up again
     * by that id. If the state is unregistered, the mob keeps the id but this.state becomes null
     * and no enter runs.
     */
    private void setState(IState state) {
        if (this.state != null) {
            this.state.leave();
        }
        getMob().setState(state.toInt());
        this.state = stateObjects.get(getMob().getState());
        if (this.state != null) {
            this.state.enter();
        }
    }

    public boolean step(Direction direction) {
        return step(getMob(), getScene(), getWorld(), direction);
    }

    public boolean step(Vec2D d) {
        return step(getMob(), getScene(), getWorld(), d);
    }

    public boolean stepBy(Vec2D d) {
        return stepBy(getMob(), getScene(), getWorld(), d);
    }

    public MobLogic.Enemy getNearestEnemy() {
        return getNearestEnemy(getScene(), getMob());
    }

    /**
     * The third argument is passed as null, and the method reports true in every case.
     */
    public boolean startScript(ScriptHook hook) {
        hook.startScript(getWorld(), getScene(), null);
        return true;
    }

    /**
     * Routes base-class walkability queries to walkable(x, y) so the flags below also govern base
     * movement. The passed world, scene and mob are ignored in favor of the fields.
     */
    @Override final protected boolean walkable(IWorld world, Scene scene,
            Mob mob, double x, double y)
    {
        return walkable(x, y);
    }

    /**
     * everythingWalkable makes every tile pass. planningWalkability additionally requires a normal
     * floor, or water for swimmers, on top of base walkability.
     */
    protected boolean everythingWalkable = false;
    protected boolean planningWalkability = true;

    protected boolean isFloor(Block block) {
        return (block.getProperties().isPassable() &&
            block.getProperties().getFloor() == BlockProperties.Floor.NORMAL);
    }

    /**
     * An airborne mob treats every tile as walkable.
     */
    protected boolean isJumpingOverObstacles() {
        return !getMob().isGrounded();
    }

    /**
     * The casts truncate toward zero, so x = -0.5 reads column 0. The flag checks short-circuit
     * first; only then do the base check and the planning restriction apply.
     */
    protected boolean walkable(double x, double y) {
        Block blockBounded = getScene().getBlockBounded((int)x,(int)y);
        return everythingWalkable ||
            isJumpingOverObstacles() ||
            (everythingWalkableWithHover() &&
             getMob().getEffects().has(HoverEffect.instance())) ||
            (super.walkable(getWorld(), getScene(), getMob(), x, y)
                && (!planningWalkability
                || isFloor(blockBounded) ||
                (canSwim() && blockBounded.isWater())));
    }

    protected boolean isCurrentPosWalkable() {
        return walkableIgnoringCurrentPos(getWorld(), getScene(), getMob(), getMob().getPosition().x, getMob().getPosition().y);
    }

    /**
     * Scans the top and bottom rows, since the y step of height-1 visits only 0 and height-1, and
     * then the left and right columns, looking for walkable border tiles within distance 100. The
     * exit lies two tiles past that border. For example, with height 10, a walkable tile (3,9)
     * gives (3.5,11.5).
     */
    public Vec2D getNearestExit(Vec2D point)
    {
        Vec2D nearest = null;
        double nearestDistance = 100;

        for (int x = 0; x < getScene().getWidth(); ++x)
            for (int y = 0; y < getScene().getHeight(); y += getScene().getHeight()-1)
            {
                if (walkable(x, y))
                {
                    double magnitude = new Vec2D(x,y).subtract(point).magnitude();
                    if (magnitude < nearestDistance)
                    {
                        int exitY;
                        if (y == 0)
                            exitY = y-2;
                        else
                            exitY = y+2;
                        nearest = new Vec2D(x+0.5, exitY+0.5);
                        nearestDistance = magnitude;
                    }
                }
            }
        for (int y = 0; y < getScene().getHeight(); ++y)
            for (int x = 0; x < getScene().getWidth(); x += getScene().getWidth()-1)
            {
                if (walkable(x, y))
                {
                    double magnitude = new Vec2D(x,y).subtract(point).magnitude();
                    if (magnitude < nearestDistance)
                    {
                        int exitX;
                        if (x == 0)
                            exitX = x-2;
                        else
                            exitX = x+2;
                        nearest = new Vec2D(exitX+0.5, y+0.5);
                        nearestDistance = magnitude;
                    }
                }
            }

        if (nearest != null)
            return nearest;

        // If no border tile qualifies, the nearest reachable off-screen point is used instead.
        // Failing that, the method takes the closest of four points two tiles past each edge in a
        // straight line, and as a last resort the point itself.
        Vec2I wall = nearestReachableWall(point.floor());
        if (wall != null)
            return new Vec2D(wall).add(0.5,0.5);

        List<Vec2D> candidates = new ArrayList<Vec2D>();
        candidates.add(new Vec2D(point.x, -2.0));
        candidates.add(new Vec2D(point.x, getScene().getHeight()+2));
        candidates.add(new Vec2D(-2.0, point.y));
        candidates.add(new Vec2D(getScene().getWidth()+2, point.y));
        for (Vec2D candidate : candidates)
        {
            double magnitude = candidate.subtract(point).magnitude();
            if (magnitude < nearestDistance)
            {
                nearestDistance = magnitude;
                nearest = candidate;
            }
        }

        if (nearest == null)
            nearest = point;

        return nearest;
    }

    /**
     * Shifts coordinates by two so that start and goal up to two tiles off screen fit in the grid,
     * then shifts the result back. A null result means that AStarHop found no path.
     */
    protected List<Vec2I> astarSolve(Vec2I start, Vec2I goal) {
        // The search grid has a two-tile margin around the scene
        List<Vec2I> path = new AStarHop(new ITileable() {
            @Override
            public int getWidth() {
                return getScene().getWidth() + 4;
            }
            @Override
            public int getHeight() {
                return getScene().getHeight() + 4;
            }
            @Override
            public Block getBlock(int x, int y) {
                return getScene().getBlockBounded(x-2,y-2);
            }
        }, start.add(2,2), goal.add(2,2), true) {
            @Override
            protected boolean weaklyAvoid(Vec2I tile) {
                // With width 10 the grid is 14 wide and the scene occupies x 2..11, so margin
                // tiles and unwalkable tiles are only weakly avoided rather than forbidden.
                if (tile.x < 2 || tile.y < 2 ||
                    tile.x > getScene().getWidth() + 1 ||
                    tile.y > getScene().getHeight() + 1)
                    return true;
                return !walkable(tile.x-2,tile.y-2);
            }
        }.solve();

        if (path != null) {
            for (int k = 0; k < path.size(); ++k)
                path.set(k, path.get(k).add(-2,-2));
        }
        return path;
    }

    /**
     * Returns 1 or -1. computePath only passes nonzero values, because it picks the axis with the
     * larger magnitude and current differs from target.
     */
    private int sign(int i) {
        return i / Math.abs(i);
    }

    protected boolean withinScreen(Vec2I position) {
        return position.x >= 0 && position.y >= 0 &&
               position.x < getScene().getWidth() &&
               position.y < getScene().getHeight();
    }

    //BFS and check for borders
    protected Vec2I nearestReachableWall(Vec2I origin) {
        // Breadth-first search over walkable on-screen tiles from origin. For each visited tile it
        // looks two tiles ahead in each cardinal direction and keeps the off-screen point closest
        // to origin, under distance 100. An origin off screen gives null.
        if (!withinScreen(origin))
            return null;

        Set<Vec2I> visited = new Vec2ISet();
        List<Vec2I> queue = new ArrayList<Vec2I>();

        queue.add(origin);
        visited.add(origin);

        double bestDistance = 100;
        Vec2I best = null;

        while (!queue.isEmpty())
        {
            Vec2I current = queue.remove(0);

            // Check for walls
            for (Direction direction : Direction.CARDINALS)
            {
                // Only points beyond the scene count: for example, tile (0,5) looking west yields
                // (-2,5), while on-screen points are skipped.
                Vec2I beyond = current.add(direction.x*2, direction.y*2);
                if (withinScreen(beyond))
                    continue;

                double distance = beyond.distance(origin);
                if (distance < bestDistance)
                {
                    bestDistance = distance;
                    best = beyond;
                }
            }

            for (Direction direction : Direction.CARDINALS)
            {
                Vec2I next = current.add(direction.x, direction.y);
                if (visited.contains(next) || !walkable(next.x, next.y) || !withinScreen(next))
                    continue;
                queue.add(next);
                visited.add(next);
            }
        }

        return best;
    }

    //BFS without going outside [from,to]
    protected Vec2I nearestReachable(Vec2I from, Vec2I to) {
        // Breadth-first search limited to the box spanned by from and to. It returns the visited
        // tile closest to to, stops early on reaching it, and returns from when nothing closer is
        // found.
        int minX = Math.min(from.x, to.x), minY = Math.min(from.y, to.y);
        int maxX = Math.max(from.x, to.x), maxY = Math.max(from.y, to.y);

        Set<Vec2I> visited = new Vec2ISet();
        List<Vec2I> queue = new ArrayList<Vec2I>();

        queue.add(from);
        visited.add(from);

        double bestDistance = 100;
        Vec2I best = from;

        while (!queue.isEmpty())
        {
            Vec2I current = queue.remove(0);

            double distance = current.distance(to);
            if (distance < bestDistance)
            {
                bestDistance = distance;
                best = current;

                if (best.equals(to))
                    return to;
            }

            for (Direction direction : Direction.CARDINALS)
            {
                Vec2I next = current.add(direction.x, direction.y);
                // from itself is not tested for walkability; only the neighbors that get enqueued
                // are.
                if (visited.contains(next) || !walkable(next.x, next.y))
                    continue;

                if (next.x >= minX && next.y >= minY && next.x <= maxX && next.y <= maxY)
                {
                    queue.add(next);
                    visited.add(next);
                }
            }
        }

        return best;
    }

    /**
     * Tries a full A* path first. The fallback repeatedly reaches the tile nearest the target
     * inside the box, appends an A* segment to it, and then takes one greedy step along the larger
     * axis, adding that tile even if it is unwalkable. Every tile in the box is no farther from
     * the target on either axis, and the step cuts one axis by one, so the loop ends. For example,
     * delta (3,1) steps along x.
     */
    protected void computePath(Vec2I target) {
        Vec2I start = getMob().getPosition().floor();
        pathCache = astarSolve(start, target);
        pathIsAStar = true;

        // If path wasn't found, do a "common sense" search with A*
        if (pathCache == null)
        {
            pathIsAStar = false;
            pathCache = new ArrayList<Vec2I>();
            Vec2I current = start;
            while (!current.equals(target))
            {
                Vec2I reachable = nearestReachable(current, target);
                {
                    if (!reachable.equals(current)) // if path found
                    {
                        List<Vec2I> segment = astarSolve(current, reachable);
                        assert(segment != null);

                        if (segment != null)
                            pathCache.addAll(segment);
                        else
                            pathCache.add(reachable);
                    }
                }
                current = reachable;

                if (!current.equals(target))
                {
                    Vec2I delta = target.subtract(current);
                    if (Math.abs(delta.x) > Math.abs(delta.y))
                        current = current.add(sign(delta.x), 0);
                    else
                        current = current.add(0, sign(delta.y));
                    pathCache.add(current);
                }
            }
        }
    }

    /**
     * Only reports whether a path is cached; tick relies on this to replan after the cache has
     * been cleared.
     */
    protected boolean cachedPathIsWalkable()
    {
        return (pathCache != null);
    }

    /**
     * With false here, tick never updates the facing direction unless a subclass overrides this.
     */
    @Override
    public boolean isDirectional(Mob mob, Scene scene, IWorld world) {
        return false;
    }

    /**
     * Reports true to the base class in every case.
     */
    @Override
    protected boolean endWalkState(Mob mob) {
        return true;
    }

    /**
     * These setters turn base-class transitions into queued FSM transitions, so they take effect
     * at the end of the tick through setState, with leave and enter.
     */
    @Override
    @Deprecated
    public void setStateWalk(Mob mob, Scene scene, IWorld world) {
        setNextState(stateRandomWalk);
    }

    @Override
    @Deprecated
    public void setStateChooseNewDir(Mob mob, Scene scene, IWorld world) {
        setNextState(stateChooseNewDir);
    }

    @Override
    @Deprecated
    protected void setStateDying(Mob mob, Scene scene, IWorld world) {
        setNextState(stateDying);
    }

    @Override
    @Deprecated
    protected void setStateSinking(Mob mob, Scene scene, IWorld world) {
        setNextState(stateSinking);
    }

    @Override
    @Deprecated
    protected void setStateSwimming(Mob mob, Scene scene, IWorld world) {
        setNextState(stateSwimming);
    }

    @Override
    @Deprecated
    protected void setStateFalling(Mob mob, Scene scene, IWorld world) {
        setNextState(stateFalling);
    }

    @Override
    @Deprecated
    protected void setStateSlipping(Mob mob, Scene scene, IWorld world) {
        setNextState(stateSlipping);
    }

    @Override
    @Deprecated
    public void setStateNormal(Mob mob, Scene scene, IWorld world) {
        setNextState(stateNormal);
    }

    @Override
    @Deprecated
    protected void setStateDiving(Mob mob, Scene scene, IWorld world) {
        setNextState(stateDiving);
    }

    /**
     * This handler and handleStateWalk tick their state unconditionally, unlike the handlers
     * below, which do nothing while tickCommon runs.
     */
    @Override
    @Deprecated
    public void handleStateChooseNewDir(Mob mob, Scene scene, IWorld world) {
        stateChooseNewDir.tick();
    }

    @Override
    @Deprecated
    public void handleStateWalk(Mob mob, Scene scene, IWorld world) {
        stateRandomWalk.tick();
    }

    @Override
    @Deprecated
    public void tickRandomWalk(Mob mob, Scene scene, IWorld world) {
        super.tickRandomWalk(mob, scene, world);
    }

    @Override
    @Deprecated
    public void handleStateDying(Mob mob, Scene scene, IWorld world) {
        if (!inTickCommon)
            stateDying.tick();
    }

    @Override
    @Deprecated
    public void handleStateSlipping(Mob mob, Scene scene, IWorld world) {
        if (!inTickCommon)
            stateSlipping.tick();
    }

    @Override
    @Deprecated
    protected void handleStateSwimming(Mob mob, Scene scene, IWorld world) {
        if (!inTickCommon)
            stateSwimming.tick();
    }

    @Override
    @Deprecated
    public void handleStateSinking(Mob mob, Scene scene, IWorld world) {
        if (!inTickCommon)
            stateSinking.tick();
    }

    @Override
    @Deprecated
    public void handleStateFalling(Mob mob, Scene scene, IWorld world) {
        if (!inTickCommon)
            stateFalling.tick();
    }

    @Override
    @Deprecated
    protected void handleStateDiving(Mob mob, Scene scene, IWorld world) {
        if (!inTickCommon)
            stateDiving.tick();
    }

    /**
     * Bridges the base-class query to the no-arg version, which subclasses override and which
     * walkable also uses during planning.
     */
    @Override
    @Deprecated
    protected boolean canSwim(Mob mob, Scene scene, IWorld world) {
        return canSwim();
    }

    protected boolean canSwim() {
        return false;
    }

    /**
     * Damage needs both the base check and the current state's consent; with no current state,
     * only the base check applies.
     */
    @Override
    public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
        return super.canTakeDamage(mob, scene, world) && (getState() == null || getState().damageable());
    }
}
