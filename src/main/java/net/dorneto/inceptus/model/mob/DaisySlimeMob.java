/*
 * A SlimeMob variant with 2 max hearts, no jump attack and the slime-daisy sheet; everything else
 * comes from SlimeMob.
 */
package net.dorneto.inceptus.model.mob;

public class DaisySlimeMob extends SlimeMob {

    private static final long serialVersionUID = 1L;

    public DaisySlimeMob(String id) {
        super(id);
    }

    public DaisySlimeMob(String id, DaisySlimeMob mob) {
        super(id, mob);
    }

    @Override
    public double getMaxHearts() {
        return 2;
    }

    @Override
    public boolean hasJumpAttack() {
        return false;
    }

    @Override
    protected String getSheetName() {
        return "slime-daisy";
    }
}
