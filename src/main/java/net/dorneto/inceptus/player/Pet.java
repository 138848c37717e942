/*
 * Models a player's pet: its kind, name, heart count, recruitment and payment flags, and status
 * effects, and turns it into a scene mob through its kind. Each Kind constant supplies its own mob
 * class, tags and script names, so per-kind behaviour lives in the enum while Pet holds the
 * mutable state. Most setters report the change upward through changed() to the owning GameObject
 * once setParent has been called; before that, changes are recorded without notice. The copy
 * constructor carries the state across but not the parent, so a copy needs setParent before its
 * changes propagate.
 */
package net.dorneto.inceptus.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.RandUtil;
import net.dorneto.inceptus.model.GameObject;
import net.dorneto.inceptus.model.IChangeable;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.PetBatMob;
import net.dorneto.inceptus.model.mob.PetChickenMob;
import net.dorneto.inceptus.model.mob.PetLibrarianMob;
import net.dorneto.inceptus.model.mob.PetMob;
import net.dorneto.inceptus.model.mob.PetPhoenixMob;
import net.dorneto.inceptus.model.mob.PetPumpkinMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffects;

import platform.PlatformAPI;

public class Pet implements IChangeable {

	/**
	 * Each constant gives a default display name, a heart capacity and whether it may be picked as
	 * a starter, and overrides the factory hooks declared below; PHOENIX, for example, has 4
	 * hearts and is not a starter, so getRandomStarter never returns it.
	 */
	public enum Kind {
		/**
		 * createMob takes a fresh id from the scene and tags the new mob, while evolveMob builds
		 * the replacement from the old mob and reuses its id.
		 */
		BAT             ("Bruce",            3, true)  {protected PetMob createMob(Scene scene, Pet pet) {
		                                                    PetMob m = new PetBatMob(scene.makeMobId(), pet);
		                                                    m.setTags("bat");
		                                                    return m;
		                                                }
		                                                public PetMob evolveMob(PetMob old) {
		                                                    return new PetBatMob(old.id, old);}
		                                                public String getRecruitScript() {
		                                                    return "scripts.RecruitPetBatScript";}
		                                                public String getInteractScript() {
		                                                    return "scripts.pets.BatInteractScript";}},
		PUMPKIN         ("Gourdon",          5, true)  {protected PetMob createMob(Scene scene, Pet pet) {
		                                                    PetMob m = new PetPumpkinMob(scene.makeMobId(), pet);
		                                                    m.setTags("pumpkin");
		                                                    return m;
		                                                }
		                                                public PetMob evolveMob(PetMob old) {
		                                                    return new PetPumpkinMob(old.id, old);}
		                                                public String getRecruitScript() {
		                                                    return "scripts.RecruitPetPumpkinScript";}
		                                                public String getInteractScript() {
		                                                    return "scripts.pets.PumpkinInteractScript";}},
		CHICKEN         ("Henrietta",        3, true)  {protected PetMob createMob(Scene scene, Pet pet) {
		                                                    PetMob m = new PetChickenMob(scene.makeMobId(), pet);
		                                                    m.setTags("chicken");
		                                                    return m;
		                                                }
		                                                public PetMob evolveMob(PetMob old) {
		                                                    return new PetChickenMob(old.id, old);}
		                                                public String getRecruitScript() {
		                                                    return "scripts.RecruitPetChickenScript";}
		                                                public String getInteractScript() {
		                                                    return "scripts.pets.ChickenInteractScript";}},
		/**
		 * Shares the chicken recruit script and carries both the "phoenix" and "chicken" tags;
		 * evolving into it also sets a platform achievement each time evolveMob runs.
		 */
		PHOENIX          ("MeggaHenrietta",  4, false) {protected PetMob createMob(Scene scene, Pet pet) {
		                                                    PetMob m = new PetPhoenixMob(scene.makeMobId(), pet);
		                                                    m.setTags("phoenix", "chicken");
		                                                    return m;
		                                                }
		                                                public PetMob evolveMob(PetMob old) {
		                                                    PlatformAPI.setAchievement("unlock_phoenix");
		                                                    return new PetPhoenixMob(old.id, old);}
		                                                public String getRecruitScript() {
		                                                    return "scripts.RecruitPetChickenScript";}
		                                                public String getInteractScript() {
		                                                    return "scripts.pets.PhoenixInteractScript";}},
		LIBRARIAN         ("Paige", 3, false) {protected PetMob createMob(Scene scene, Pet pet) {
		                                                    PetMob m = new PetLibrarianMob(scene.makeMobId(), pet);
		                                                    m.setTags("paige", "librarian");
		                                                    return m;
		                                                }
		                                                public PetMob evolveMob(PetMob old) {
                                                            return new PetLibrarianMob(old.id, old);}
		                                                public String getRecruitScript() {
		                                                    return "scripts.RecruitLibrarianScript";}
		                                                public String getInteractScript() {
		                                                    return "scripts.pets.LibrarianInteractScript";}},
		;

		public final int maxHearts;
		public final String defaultName;
		public final boolean starter;

		Kind(String defaultName, int maxHearts, boolean starter) {
			this.defaultName = defaultName;
			this.maxHearts = maxHearts;
			this.starter = starter;
		}
		
		/**
		 * Protected so callers go through Pet.createMob(Scene), which passes the pet itself.
		 */
		protected abstract PetMob createMob(Scene scene, Pet pet);
		public abstract PetMob evolveMob(PetMob old);
		public abstract String getRecruitScript();
		/**
		 * Fallback for kinds without an interaction script; every constant declared here overrides
		 * it.
		 */
		public String getInteractScript() {
		    return null;
		}
		
		/**
		 * Gathers the starter kinds in declaration order (currently BAT, PUMPKIN and CHICKEN) and
		 * hands them to RandUtil.uniformChoice; the assert only fires when assertions are enabled.
		 */
		public static Kind getRandomStarter(Random rand) {
			List<Kind> choices = new ArrayList<Kind>();
			for (Kind k: Kind.values()) {
				if (k.starter) choices.add(k);
			}
			assert choices.size() > 0;
			return RandUtil.uniformChoice(rand, choices);
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Owner told about changes by changed(); null until setParent is called.
	 */
	private GameObject parent;
	private boolean recruited, paidFor;
    private String name;
	private Kind kind;
	/**
	 * Per-pet copy of the kind's capacity, so setMaxHearts changes this pet without touching the
	 * kind.
	 */
	private int maxHearts;
	/**
	 * Held as a double so fractional amounts are kept; zero or below counts as dead.
	 */
	private double hearts;
	private boolean active;
	/**
	 * Built lazily by getEffects, so a new pet has no effects object until one is asked for.
	 */
	private ActiveEffects effects;

	/**
	 * A new pet starts at full health (hearts equal the kind's maxHearts), active, unrecruited and
	 * unpaid, with no custom name so getName falls back to the kind's default.
	 */
	public Pet(Kind kind) {
		recruited = false;
		this.kind = kind;
		maxHearts = kind.maxHearts;
		hearts = maxHearts;
		active = true;
		name = null;
		paidFor = false;
	}
	
	/**
	 * Effects are rebuilt through ActiveEffects' copy constructor with this pet as their owner.
	 */
	public Pet(Pet prev) {
		this.recruited = prev.recruited;
		this.kind = prev.kind;
		this.maxHearts = prev.maxHearts;
		this.hearts = prev.hearts;
		this.active = prev.active;
		this.name = prev.name;
		this.paidFor = prev.paidFor;
		if (prev.effects != null)
			this.effects = new ActiveEffects(this, prev.effects);
	}
	
	public ActiveEffects getEffects() {
	    if (effects == null)
            effects = new ActiveEffects(this);
	    return effects;
	}
	
	public void setParent(GameObject parent) {
		this.parent = parent;
		changed();
	}
	public boolean isRecruited() {
		return recruited;
	}
	public void setRecruited(boolean recruited) {
		this.recruited = recruited;
		changed();
	}
	public Kind getKind() {
		return kind;
	}
	/**
	 * Exactly 0 hearts already counts as dead.
	 */
	public boolean isDead() {return hearts <= 0;}
	public int getMaxHearts() {
		return maxHearts;
	}
	/**
	 * Current hearts are not clamped here: lowering the cap from 5 to 3 while hearts are 5 leaves
	 * hearts at 5 until the next setHearts.
	 */
	public void setMaxHearts(int maxHearts) {
		this.maxHearts = maxHearts;
		changed();
	}
	public double getHearts() {
		return hearts;
	}
	/**
	 * Clamped only from above: with maxHearts 3, setHearts(4.5) stores 3, while setHearts(-1)
	 * stores -1 and makes isDead true.
	 */
	public void setHearts(double hearts) {
		this.hearts = Math.min(maxHearts, hearts);
		changed();
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
		changed();
	}
	/**
	 * A null name means the kind's default, so setName(null) restores it.
	 */
	public String getName() {
        if (name == null) return kind.defaultName;
        return name;
    }
    public void setName(String name) {
        this.name = name;
        changed();
    }
	
	/**
	 * Does nothing while no parent is set.
	 */
	public void changed() {
		if (parent != null)
			parent.changed();
	}
	
	public PetMob createMob(Scene scene) {
		return kind.createMob(scene, this);
	}

    /**
     * Does not call changed() and leaves maxHearts and hearts as they were.
     */
    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public boolean isPaidFor() {
        return paidFor;
    }

    public void setPaidFor(boolean paidFor) {
        this.paidFor = paidFor;
        changed();
    }
}
