/*
 * Represents one effect on a mob by its definition id, a time-limited flag, a colour and optional
 * per-instance data. The behaviour itself comes from the EffectDefinition, which is looked up in
 * the Effects registry on every call. Each tick counts a time-limited effect down and removes it
 * from the mob's ActiveEffects once it is spent. Otherwise, and always for permanent effects, the
 * tick is handed to the definition together with this instance.
 */
package net.dorneto.inceptus.model.mob.effect;

import java.io.Serializable;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.logic.mob.effect.EffectArgs;
import net.dorneto.inceptus.logic.mob.effect.EffectData;
import net.dorneto.inceptus.logic.mob.effect.EffectDefinition;
import net.dorneto.inceptus.logic.mob.effect.Effects;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Pindxed;

/**
 * An effect which is currently acting on a mob. Can be time-limited
 * or permanent.
 */
public class ActiveEffect implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String effectId;
    protected boolean timeLimited;
    protected Pindxed color;
    protected EffectData data;
    protected int ticks;

    public ActiveEffect(String effectId, boolean timeLimited, Pindxed color) {
        super();
        this.effectId = effectId;
        this.timeLimited = timeLimited;
        this.color = color;
        // The starting count is the definition's duration, so the id must already resolve in
        // Effects at construction time.
        ticks = defn().duration();
    }

    public ActiveEffect(EffectDefinition r, boolean timeLimited, Pindxed color) {
        this(r.id(), timeLimited, color);
    }

    public ActiveEffect(final ActiveEffect e) {
        this.effectId = e.effectId;
        this.timeLimited = e.timeLimited;
        this.color = e.color;
        this.ticks = e.ticks;
        // Data is duplicated through copy(), so the clone's state changes independently of the
        // original, while color is shared by reference.
        this.data = e.data == null ? null : e.data.copy();
    }

    @Override
    public String toString() {
        return "ActiveEffect(" + effectId + ", " + timeLimited + ", (" + color
                + "))";
    }

    @SuppressWarnings("unchecked")
    public <T extends EffectData> T data() {
        return (T) data;
    }

    public boolean hasData() {
        return data != null;
    }
    public void setData(EffectData data) {
        this.data = data;
    }

    public Pindxed getColor() {
        return color;
    }
    public String getEffectId() {
        return effectId;
    }
    public boolean isTimeLimited() {
        return timeLimited;
    }

    public void addDuration(int n) {
        ticks += n;
    }
    public int getDuration() {
        return ticks;
    }

    public EffectDefinition defn() {
        return Effects.instance().get(effectId);
    }

    public ISprite modifySprite(Mob m, ISprite base, ISpriteFactory sprites) {
        return defn().modifySprite(m, base, sprites);
    }

    public void tick(IWorld w, Scene f, Mob m) {
        if (isTimeLimited()) {
            // Countdown trace with a duration of 3: successive calls take ticks to 2, 1 and 0 and
            // run the definition each time. The fourth call drops ticks to -1 and removes the
            // effect without running it.
            ticks--;
            if (ticks < 0) {
                m.getEffects().remove(this);
                return;
            }
        }
        defn().tick(new EffectArgs(w, f, m, this));
    }

    public void apply(IWorld w, Scene f, Mob m) {
        defn().apply(new EffectArgs(w, f, m, this));
    }
}
