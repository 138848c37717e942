package net.dorneto.inceptus.logic.mob;

import org.junit.BeforeClass;
import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.model.mob.WallHuggerMob;

/**
 * Every action that a shipped weapon, monster or pet puts on its mob hurts a monster in its way,
 * through the hit checks the monster runs each tick.
 */
public class ShippedActionsTest {

	/** Made by their code with a direction only, so their data gives the shape. */
	private static final String[] DIRECTED = { "sword_swing", "tungsten_swing", "bow_punch", "hammer", "swing_fire", "charge",
			"arrow_touch", "silver_arrow_touch", "fire", "bullet_touch", "projectile_book_touch",
			"cane_delete", "skeleton_sword_swing", "skeleton_sword_thrust", "skeleton_axe_swing",
			"giant_sword_thrust", "giant_sword_thrust_inverted", "giant_sword_diagonal" };

	/** Made by their code with their mob's bounds as the shape. */
	private static final String[] BOUNDED = { "touch", "thrown_touch", "fire_ball", "starfish",
			"shock", "lasso_touch", "explosion", "missile_explosion", "pet_touch", "pet_dash",
			"phoenix_fire" };

	private static GameEngine engine;

	@BeforeClass
	public static void start() throws Exception {
		engine = ShippedGame.startEngine();
	}

	@Test
	public void everyShippedActionHurtsAMonsterInItsWay() throws Exception {
		LocalWorldLayer layer = startStory("actions");
		Scene scene = ShippedGame.playerScene(layer.getWorld());
		PlayerMob player = scene.getPlayerMob();
		for (String id : DIRECTED)
			hits(engine, scene, player, new Action(id, player.getDirectionFacing()));
		for (String id : BOUNDED)
			hits(engine, scene, player, new Action(id, player.getBounds()));
		engine.popLayer(layer);
	}

	/**
	 * A still wall hugger hurts the player that reaches just into the top of its square (the row
	 * below the player's start spot is a wall, the one above is floor).
	 */
	@Test
	public void aWallHuggerHurtsWhatTouchesItsSquare() throws Exception {
		LocalWorldLayer layer = startStory("hugger");
		Scene scene = ShippedGame.playerScene(layer.getWorld());
		PlayerMob player = scene.getPlayerMob();
		WallHuggerMob hugger = new WallHuggerMob(scene.makeMobId());
		hugger.setBaseSpeed(0);
		player.setPosition(player.getPosition().add(0, -1));
		hugger.setPosition(player.getPosition().add(0, 0.6875));
		scene.addMob(hugger);
		ShippedGame.tickUntil(engine, "the wall hugger to hurt the player",
				() -> player.getHearts() < player.getMaxHearts());
		engine.popLayer(layer);
	}

	private static LocalWorldLayer startStory(String save) throws Exception {
		return ShippedGame.startStory(engine, engine.getSaveSystem().createFile(save));
	}

	/** The player holds the action, with a harmless slime in the middle of its shape. */
	private static void hits(GameEngine engine, Scene scene, PlayerMob player, Action action)
			throws Exception {
		player.getActions().add(action);
		SlimeMob slime = new SlimeMob(scene.makeMobId());
		slime.getActions().clear();
		slime.setPosition(player.getPosition().add(Rect2D.boundBox(action.getBaseShape()).center()));
		scene.addMob(slime);
		ShippedGame.tickUntil(engine, action.id() + " to hurt the slime",
				() -> slime.getHearts() < slime.getMaxHearts() || slime.getState() == -1);
		player.getActions().remove(action.id());
		scene.removeMob(slime);
	}
}
