/*
 * Green wizard variant whose only difference is that it draws from the skeleton-wizard sprite
 * sheet.
 */
package net.dorneto.inceptus.model.mob;

public class SkeletonWizardMob extends GreenWizardMob {
    private static final long serialVersionUID = 1L;

    public SkeletonWizardMob(String name) {
        super(name);
    }

    public SkeletonWizardMob(String name, SkeletonWizardMob other) {
        super(name, other);
    }

    @Override
    public String getSpriteSheet() {
        return "skeleton-wizard";
    }
}
