package net.dorneto.inceptus.logic.mob;

import org.junit.Test;

import libloader.ShippedGame;
import net.dorneto.gameutil.Rect2D;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.layer.LocalWorldLayer;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Action;
import net.dorneto.inceptus.model.mob.PlayerMob;
import net.dorneto.inceptus.model.mob.SlimeMob;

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

	@Test
	public void everyShippedActionHurtsAMonsterInItsWay() throws Exception {
		GameEngine engine = ShippedGame.startEngine();
		LocalWorldLayer layer = ShippedGame.startStory(engine,
				engine.getSaveSystem().createFile("actions"));
		IWorld world = layer.getWorld();
		Scene scene = world.getScene(world.getPlayerData().getCurrentScene());
		PlayerMob player = scene.getPlayerMob();
		for (String id : DIRECTED)
			hits(engine, scene, player, new Action(id, player.getDirectionFacing()));
		for (String id : BOUNDED)
			hits(engine, scene, player, new Action(id, player.getBounds()));
		engine.popLayer(layer);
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
