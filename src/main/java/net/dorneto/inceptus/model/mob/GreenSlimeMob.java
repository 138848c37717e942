/*
 * Configures a slime variant with 2 hearts and a jump attack, drawn from the slime2 sheet. All
 * other behaviour comes from the slime base.
 */
package net.dorneto.inceptus.model.mob;

public class GreenSlimeMob extends SlimeMob {
    private static final long serialVersionUID = 1L;

    public GreenSlimeMob(String id) {
        super(id);
    }
    
    public GreenSlimeMob(String id, GreenSlimeMob other) {
        super(id, other);
    }

    @Override
    public double getMaxHearts() {
        return 2;
    }

    @Override
    public boolean hasJumpAttack() {
        return true;
    }

    @Override
    protected String getSheetName() {
        return "slime2";
    }
}
