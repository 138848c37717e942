/*
 * Pairs an effect with a name and a description, and builds the matching tunic or potion items and
 * sprites. The Tunic and Potion modifiers prefix the description's tunic or potion wording to the
 * item name and replace the sprite with one built here. Only the effect id is stored, and
 * getEffect resolves it through Effects on each call. Identity rests on toString: objects with the
 * same effect id, name and description string are equal and hash alike.
 */
package net.dorneto.inceptus.item;

import assets.Assets;

import java.io.Serializable;

import net.dorneto.inceptus.logic.mob.effect.EffectDefinition;
import net.dorneto.inceptus.logic.mob.effect.Effects;
import net.dorneto.inceptus.model.mob.ISpriter;
import net.dorneto.inceptus.view.IPindxed;
import net.dorneto.inceptus.view.ISprite;
import net.dorneto.inceptus.view.ISpriteFactory;
import net.dorneto.inceptus.view.Pindxed;
import net.dorneto.inceptus.view.Spriter;

public class TunicPotion implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shared holder of the TunicPotion for both modifier kinds.
     */
    public static abstract class Modifier implements GameItem.IModifier {
        private static final long serialVersionUID = 1L;

        private TunicPotion tp;

        public Modifier(TunicPotion tp) {
            this.tp = tp;
        }

        public TunicPotion getTunicPotion() {
            return tp;
        }
    }

    public static class Tunic extends Modifier {
        private static final long serialVersionUID = 1L;

        public Tunic(TunicPotion tp) {
            super(tp);
        }

        @Override
        public String getModifiedName(String name) {
            return getTunicPotion().getDescription().asTunic()+" "+name;
        }

        /**
         * baseSprite is ignored; the sprite always comes from this tunic's own spriter, and the
         * same holds for Potion.
         */
        @Override
        public ISprite createModifiedSprite(ISpriteFactory factory,
                        ISprite baseSprite) {
            ISpriter tunicSpriter = getTunicPotion().createTunicSpriter();
            return tunicSpriter.createSprite(factory);
        }

        /**
         * Hash and equality both come from the TunicPotion plus a kind prefix, so a Tunic never
         * equals a Potion of the same pair.
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Tunic
                            && getTunicPotion().equals(((Tunic)other).getTunicPotion());
        }

        @Override
        public String toString() {
            return "Tunic" + getTunicPotion().toString();
        }
    }

    public static class Potion extends Modifier {
        private static final long serialVersionUID = 1L;

        public Potion(TunicPotion tp) {
            super(tp);
        }

        @Override
        public String getModifiedName(String name) {
            return getTunicPotion().getDescription().asPotion()+" "+name;
        }

        @Override
        public ISprite createModifiedSprite(ISpriteFactory factory,
                        ISprite baseSprite) {
            ISpriter potionSpriter = getTunicPotion().createPotionSpriter();
            return potionSpriter.createSprite(factory);
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Potion && getTunicPotion().equals(((Potion)o).getTunicPotion());
        }

        @Override
        public String toString() {
            return "Potion"+getTunicPotion().toString();
        }
    }


    private final String effectId;
    private final String name;
    private final TunicPotionDescription description;

    /**
     * @param effect The effect of the tunic or potion
     * @param name The "proper name" of the tunic or potion
     * @param description The description of the tunic or potion
     */
    public TunicPotion(EffectDefinition effect,String name,TunicPotionDescription description) {
        this.effectId = effect.id();
        this.name = name;
        this.description = description;
    }

    /**
     * Joins the effect id, name and description id with colons; this differs from toString, which
     * uses the description's toString.
     */
    public String id() {
        return effectId+":"+name+":"+description.id();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description
     */
    public TunicPotionDescription getDescription() {
        return description;
    }

    /**
     * @return the effect
     */
    public EffectDefinition getEffect() {
        return Effects.get(effectId);
    }

    /**
     * Tunic colours come straight from the description colour, and the sheet row is fixed.
     */
    public ISpriter createTunicSpriter() {
        Spriter potionSpriter = new Spriter();
        potionSpriter.setColors(description.color.pindx);
        potionSpriter.setSheetName("items/items");
        potionSpriter.setSheetRow(19);
        return potionSpriter;
    }

    public ISpriter createPotionSpriter() {
        Spriter potionSpriter = new Spriter();
        potionSpriter.setColors(getPotionColors());
        potionSpriter.setSheetName("items/items");
        // WOOL_VISCOUS and SILK_FIZZY each have their own row; every other texture shares the
        // default row.
        switch (getDescription().texture) {
        case WOOL_VISCOUS: potionSpriter.setSheetRow(35); break;
        case SILK_FIZZY: potionSpriter.setSheetRow(36); break;
        default:
            potionSpriter.setSheetRow(34);
        }
        return potionSpriter;
    }

    @Override
    public String toString() {
        return "("+effectId+","+name+","+description.toString()+")";
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Compares only toString output, so equality follows the effect id, the name and the
        // description's string form.
        return o instanceof TunicPotion && o.toString().equals(toString());
    }

    /**
     * Keeps the two palette indices of the description colour and sets the other two constructor
     * arguments to fixed values.
     */
    public IPindxed getPotionColors() {
        IPindxed cx2 = getDescription().color.pindx;
        return new Pindxed(0, cx2.getPindx1(), cx2.getPindx2(), 817);
    }

    /**
     * The container item ids come from the item registry config keys defaultTunicContainer and
     * defaultPotionContainer. The modifier is set after generate, replacing the null one generate
     * gives.
     */
    public GameItem asTunicItem() {
        ItemRegistry itemRegistry = Assets.getInstance().getRegistry(ItemRegistry.class);
        GameItem tunic = itemRegistry
                        .get(itemRegistry.getConfig().get("defaultTunicContainer").asString())
                        .generate();
        tunic.setModifier(new Tunic(this));
        return tunic;
    }

    public GameItem asPotionItem() {
        ItemRegistry itemRegistry = Assets.getInstance().getRegistry(ItemRegistry.class);
        GameItem potion = itemRegistry
                        .get(itemRegistry.getConfig().get("defaultPotionContainer").asString())
                        .generate();
        potion.setModifier(new Potion(this));
        return potion;
    }
}
