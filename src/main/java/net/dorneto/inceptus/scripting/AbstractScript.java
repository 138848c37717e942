/*
 * Base for scripts attached to a game object: it holds the world, scene, player, activator,
 * arguments and attached id injected before start. From these it derives the engine, a lazily
 * built ScriptContext, the attached object and its position, and which player mob to act on.
 * Subclasses supply tick and isFinished. The attached object is looked up by id in the scene
 * persist on every call rather than held.
 */
package net.dorneto.inceptus.scripting;

import java.util.Collection;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.persist.Persist;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.inceptus.util.IdUtils;

public abstract class AbstractScript<AttachedT extends GameObject> implements
        IScript<AttachedT> {
    private IWorld world;
    private Scene scene;
    private Player player;
    private PlayerMob activator;
    private ScriptContext context;
    private String attachedToId;
    private Object[] args;

    @Override
    public void setArgs(Object[] args) {
        this.args = args;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }

    /**
     * Converts argument i to type: null stays null, a matching type is cast, and a Double asked
     * for as Integer is truncated with intValue, so 2.0 gives 2 and 2.7 also gives 2; anything
     * else goes to argTypeErr. i must lie within the array set by setArgs.
     */
    public <T> T getArg (int i, Class<T> type) {
        if (args[i] == null) {
            return null;
        } else if (type.isAssignableFrom(args[i].getClass())) {
            return type.cast(args[i]);
        } else if (Double.class.isAssignableFrom(args[i].getClass()) &&
                Integer.class.isAssignableFrom(type)) {
            return type.cast(((Double)args[i]).intValue());
        } else {
            return argTypeErr(args[i], type);
        }
    }
    /**
     * Declared to return T only so getArg can return its call; it always throws ClassCastException
     * naming the offending argument's class.
     */
    protected <T> T argTypeErr(Object wrong, Class<T> type) {
        throw new ClassCastException("Wrong script argument type: " +
                wrong.getClass().getName());
    }

    @Override
    public IWorld getWorld() {
        return world;
    }

    @Override
    public void setWorld(IWorld world) {
        this.world = world;
    }

    @Override
    public Scene getScene(Persist.Kind kind) {
        // Finds the scene with the same id as the injected one in the persist of the given kind,
        // so setScene must have been called first.
        return getWorld().getPersist(kind).getScene(scene.id);
    }

    @Override
    public Scene getScene() {
        return scene;
    }

    @Override
    public void setScene(Scene scene) {
        this.scene = scene;
    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public PlayerMob getActivator() {
        return activator;
    }

    @Override
    public void setActivator(PlayerMob activator) {
        this.activator = activator;
    }

    @Override
    public LocalPlayer getLocalPlayer() {
        return player instanceof LocalPlayer ?
                (LocalPlayer)player : null;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public PlayerData getPlayerData() {
        return getWorld().getPlayerData();
    }

    @Override
    public PlayerMob getPlayerMob() {
        return activator != null ? activator : getScene().getPlayerMob();
    }

    public PlayerMob getPlayerMob(int i) {
        // Falls back to the nearby-player rule only for index 0 when the scene has no mob there;
        // other indexes may return null.
        PlayerMob mob = getScene().getPlayerMob(i);
        if (mob == null && i == 0) {
            return getPlayerMob(true);
        } else {
            return mob;
        }
    }

    public PlayerMob getPlayerMob(boolean nearby) {
        // The activator wins when set; otherwise, with nearby true and an attached object that has
        // a position, the scene's nearest player to that point is chosen, and in all other cases
        // the plain getPlayerMob rule applies.
        return nearby && getAttachedToPosition() != null ?
                (activator != null ? activator : getScene().getNearestPlayer(
                        getAttachedToPosition())) :
                getPlayerMob();
    }

    public Collection<PlayerMob> getPlayerMobs() {
        return getScene().getPlayerMobs();
    }

    @Override
    public GameEngine getEngine() {
        // Requires the player to be a LocalPlayer, since getLocalPlayer returns null otherwise.
        return getLocalPlayer().getEngine();
    }

    @Override
    public ScriptContext getContext() {
        if (context == null) {
            // Built once from the engine, world and scene present on first call; later setWorld or
            // setScene calls do not reach the cached context.
            context = new ScriptContext(getEngine(), getWorld(), getScene());
        }
        return context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public AttachedT getAttachedTo() {
        return (AttachedT)getWorld().getPersist(Persist.Kind.SCENE).getObject(attachedToId);
    }
    public Vec2D getAttachedToPosition() {
        if (getAttachedTo() instanceof Block) {
            // The last id segment is read as grid coordinates and 0.5 is added on each axis to
            // reach the block's centre, so a block at (3, 4) yields (3.5, 4.5).
            return IdUtils.getVec2I(IdUtils.idLast(getAttachedTo().id)).
                    toVec2D().add(0.5, 0.5);
        } else if (getAttachedTo() instanceof Mob) {
            return ((Mob)getAttachedTo()).getPosition();
        } else {
            return null;
        }
    }

    @Override
    public void setAttachedToId(String id) {
        this.attachedToId = id;
    }

    @Override
    public void start() {
    }

    @Override
    abstract public void tick();

    @Override
    abstract public boolean isFinished();

    @Override
    public boolean isPlayerFrozen() {
        return false;
    }

    @Override
    public boolean isWorldFrozen() {
        return false;
    }
}
