/*
 * A bat variant that changes only the spritesheet name used for its sprite.
 */
package net.dorneto.inceptus.model.mob;

public class SkeletonBatMob extends BatMob {
	private static final long serialVersionUID = 1L;
	
	public SkeletonBatMob(String name) {
		super(name);
	}

	public SkeletonBatMob(String name, SkeletonBatMob mob) {
		super(name, mob);
	}
	
	@Override
	protected String sheetName() {
		return "skeleton-bat";
	}
}
