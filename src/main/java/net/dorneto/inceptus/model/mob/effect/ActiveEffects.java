/*
 * Holds a mob's effects in two stores. Permanent ones go in an insertion-ordered list that accepts
 * duplicates, and time-limited ones go in a map keyed by effect id, so each id has at most one
 * entry. Every mutator notifies the owning IChangeable after it changes the stores.
 */
package net.dorneto.inceptus.model.mob.effect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorneto.inceptus.logic.mob.effect.EffectDefinition;
import net.dorneto.inceptus.model.IChangeable;

/**
 * The set of effects which are currently acting on a mob.
 *
 */
public class ActiveEffects implements Serializable, Iterable<ActiveEffect> {
    private static final long serialVersionUID = 1L;
    private IChangeable parent;
    private List<ActiveEffect> persistentEffects;
    private Map<String, ActiveEffect> transientEffects;

    public ActiveEffects(IChangeable parent) {
        super();
        this.parent = parent;
        persistentEffects = new ArrayList<ActiveEffect>();
        transientEffects = new HashMap<String, ActiveEffect>();
    }

    public ActiveEffects(IChangeable parent, ActiveEffects e) {
        this(parent);
        // Each effect is deep-copied and routed through add, so the new parent is notified once
        // per copied effect.
        for (ActiveEffect i : e) {
            add(new ActiveEffect(i));
        }
    }

    protected void changed() {
        parent.changed();
    }

    public int size() {
        return persistentEffects.size() + transientEffects.size();
    }
    public List<ActiveEffect> persistentEffects() {
        return Collections.unmodifiableList(persistentEffects);
    }
    protected final static Comparator<ActiveEffect> effectCmp = new Comparator<ActiveEffect>() {
        @Override
        public int compare(ActiveEffect o1, ActiveEffect o2) {
            return o1.getEffectId().compareTo(o2.getEffectId());
        }
    };
    public List<ActiveEffect> transientEffects() {
        ArrayList<ActiveEffect> l = new ArrayList<ActiveEffect>(transientEffects.values());
        // The result is sorted by id because HashMap order is unspecified, which gives callers a
        // stable order.
        Collections.sort(l, effectCmp);
        return Collections.unmodifiableList(l);
    }
    @Override
    public Iterator<ActiveEffect> iterator() {
        // Iteration runs over a snapshot, with persistent effects first. Removing effects during a
        // loop, as ActiveEffect.tick does, therefore does not disturb the loop.
        List<ActiveEffect> c = new ArrayList<ActiveEffect>(size());
        c.addAll(persistentEffects);
        c.addAll(transientEffects.values());
        return c.iterator();
    }
    public ActiveEffect get(EffectDefinition r) {
        for (ActiveEffect e : persistentEffects) {
            // Persistent effects match by definition identity, and they take precedence over a
            // transient effect with the same definition.
            if (e.defn() == r)
                return e;
        }
        return transientEffects.get(r.id());
    }

    public boolean has(EffectDefinition r) {
        return get(r) != null;
    }

    public void add(ActiveEffect effect) {
        if (effect.isTimeLimited()) {
            if (transientEffects.containsKey(effect.getEffectId())) {
                ActiveEffect e = transientEffects.get(effect.getEffectId());
                // A repeat of a time-limited id extends the stored effect by the definition's full
                // duration and discards the new object. For example, 2 ticks left plus a duration
                // of 5 gives 7.
                e.addDuration(effect.defn().duration());
            } else {
                transientEffects.put(effect.getEffectId(), effect);
            }
        } else {
            persistentEffects.add(effect);
        }
        changed();
    }
    public void remove(ActiveEffect effect) {
        // ActiveEffect does not override equals, so both stores match only the same object. A
        // different instance with the same id is left in place, and the parent is notified either
        // way.
        if (!persistentEffects.remove(effect)) {
            if (transientEffects.containsValue(effect))
                transientEffects.remove(effect.getEffectId());
        }
        changed();
    }
    public void clearPersistentEffects() {
        persistentEffects.clear();
        changed();
    }
    public void clearTransientEffects() {
        transientEffects.clear();
        changed();
    }
    public void clear() {
        // Clearing both stores notifies the parent twice, once per store.
        clearPersistentEffects();
        clearTransientEffects();
    }
}
