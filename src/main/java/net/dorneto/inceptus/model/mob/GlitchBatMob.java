/*
 * Reuses the bat mob unchanged, except that it draws from the glitch-bat sprite sheet and reports
 * no soul.
 */
package net.dorneto.inceptus.model.mob;

public class GlitchBatMob extends BatMob {
    private static final long serialVersionUID = 1L;

    public GlitchBatMob(String id) {
        super(id);
    }
    
    public GlitchBatMob(String id, GlitchBatMob other) {
        super(id, other);
    }
    
    @Override
    protected String sheetName() {
        return "glitch-bat";
    }
    
    @Override
    public boolean hasSoul() {
        return false;
    }
}
