/*
 * Drives a mob that stays perched for a set time, then flies in a straight line across the scene
 * and is killed once it has left it. It ignores gravity, falling, walkability and damage, and may
 * step off the scene. tick runs the shared per-tick update, then dispatches on state 0 (perched)
 * or state 1 (flying). The flight vector is chosen on the first flying tick and stored on the mob.
 */
package net.dorneto.inceptus.logic.mob;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.GameItem;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.ChickenMinionMob;
import net.dorneto.inceptus.model.mob.Mob;

public class ChickenMinionMobLogic extends MobLogic {
	
	public static final int DURATION_PERCH = 800;

	@Override
	protected boolean affectedByGravity(Mob mob) {
		return false;
	}
	
	@Override
	protected boolean canFall(Mob mob) {
		return false;
	}
	
	@Override
	protected boolean walkable(IWorld world, Scene scene, Mob mob,
	        double x, double y) {
		return true;
	}
	
	@Override
	public boolean canTakeDamage(Mob mob, Scene scene, IWorld world) {
		return false;
	}
	
	public void handleStatePerched(Mob mob, Scene scene, IWorld world) {
		// Strictly greater, so the mob takes off on the first tick after its state duration passes
		// 800.
		if (mob.getStateDuration() > DURATION_PERCH)
			setStateFlying(mob, scene, world);
	}
	
	public void setStateFlying(Mob mob, Scene scene, IWorld world) {
		mob.setState(1);
	}
	
	public void handleStateFlying(Mob mob_, Scene scene, IWorld world) {
		ChickenMinionMob mob = (ChickenMinionMob)mob_;
		// Computed only while no vector is stored, so the heading stays fixed for the whole
		// flight.
		if (mob.getFlightVector() == null) {
			Vec2D centre = new Vec2D(
				scene.getWidth()/2,
				scene.getHeight()/2);
			Vec2D toCentre = centre.subtract(mob.getPosition());
			Direction d = toCentre.nearestCardinalDirection();
			Vec2D skew =
			    d.nextAnticlockwise()
				.toVec2D()
				.multiply(random(mob)*2.0 - 1.0);
			// Heads for the centre along axis d, scaled by the distance to the centre on that
			// axis, plus up to three units along d's anticlockwise neighbour; e.g. with d=(1,0)
			// and toCentre=(11,1) the raw vector is (11+3*skew.x, 3*skew.y) before unit()
			// normalises it.
			mob.setFlightVector(new Vec2D(
				d.x*Math.abs(toCentre.x) + 3*skew.x,
				d.y*Math.abs(toCentre.y) + 3*skew.y).unit());
			mob.setDirectionFacing(mob.getFlightVector()
				.nearestCardinalDirection());
		}
		step(mob, scene, world, mob.getFlightVector());
		
		if (mob.getX() < -1 || mob.getY() < -1
			|| mob.getX() > scene.getWidth() + 1
			|| mob.getY() > scene.getHeight() + 1)
		{
			Vec2D centre = new Vec2D(
			    scene.getWidth()/2,
			    scene.getHeight()/2);
			Vec2D toCentre = centre.subtract(mob.getPosition());
			// Kills the mob only when it is outside and moving away from the centre (negative dot
			// product), so a mob that starts beyond the edge and flies inward is not removed.
			if (mob.getFlightVector().dot(toCentre) < 0) {
				world.killMob(mob_);
			}
		}
	}
	
	@Override
	public void tick(Mob mob, Scene scene, IWorld world) {
		tickCommon(mob, scene, world);
		if (mob.getState() == 0)
			handleStatePerched(mob, scene, world);
		else if (mob.getState() == 1)
			handleStateFlying(mob, scene, world);
	}
	
	@Override
	protected boolean testStepOffScene(Mob mob, Scene scene, IWorld world,
			double x, double y) 
	{
		return false;
	}
	
	@Override
	protected GameItem chooseDrop(Mob mob, Scene scene, IWorld world) {
		return ItemRegistry.generate("COIN");
	}
}
