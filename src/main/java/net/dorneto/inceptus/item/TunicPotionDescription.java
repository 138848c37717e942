/*
 * Describes one pairing of a texture and a color, which reads as a potion name (texture's potion
 * word, then color) or as a tunic name (color, then texture's tunic word). Two values are equal
 * when their enum fields match. Hashing and ordering both go through toString, which joins the
 * constant names, so all three stay consistent with each other. all() builds every texture and
 * color pairing as a sorted, read-only set.
 */
package net.dorneto.inceptus.item;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import net.dorneto.inceptus.view.Pindxed;

public class TunicPotionDescription implements Serializable, Comparable<TunicPotionDescription> {
    private static final long serialVersionUID = 1L;


    public enum Texture {
        LINEN_RUNNY("Linen", "Runny"),
        WOOL_VISCOUS("Wool", "Viscous"),
        SILK_FIZZY("Silk", "Fizzy"),
        ;
        public final String tunic;
        public final String potion;
        private Texture(String tunic, String potion) {
            this.tunic = tunic;
            this.potion = potion;
        }
    }

    public enum Color {
        /**
         * Each int pair goes through the second constructor, which wraps it as new Pindxed(from,
         * to); GRAY instead uses Pindxed's no-argument constructor.
         */
        RED("Red", 768, 1280),
        ORANGE("Orange", 1024, 1328),
        YELLOW("Yellow", 816, 1360),
        GREEN("Green", 48, 321),
        BLUE("Blue", 37, 85),
        PURPLE("Purple", 772, 1301),
        BROWN("Brown", 528, 801),
        BLACK("Black", 0, 273),
        GRAY("Gray", new Pindxed()),
        ;
        public final String description;
        public final Pindxed pindx;
        private Color(String description, Pindxed pindx) {
            this.description = description;
            this.pindx = pindx;
        }
        private Color(String description, int from, int to) {
            this(description, new Pindxed(from, to));
        }
    }


    public final Texture texture;
    public final Color color;

    public TunicPotionDescription(Texture texture, Color color) {
        this.texture = texture;
        this.color = color;
    }

    @Override
    public String toString() {
        // Uses enum constant names rather than display text, e.g. SILK_FIZZY GREEN; hashCode and
        // compareTo are both built on this string.
        return texture.name() + " " + color.name();
    }

    public String id() {
        // Joins the same constant names with a colon instead of a space, e.g. SILK_FIZZY:GREEN.
        return texture.name() + ":" + color.name();
    }

    public String asPotion() {
        // The potion word comes first: SILK_FIZZY with GREEN gives Fizzy Green, while asTunic
        // gives Green Silk.
        return texture.potion + " " + color.description;
    }

    public String asTunic() {
        return color.description + " " + texture.tunic;
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals is identity, so passing the same instance returns true without comparing
        // fields.
        if (super.equals(obj)) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TunicPotionDescription)) {
            return false;
        }
        TunicPotionDescription other = (TunicPotionDescription) obj;
        return texture == other.texture && color == other.color;
    }

    @Override
    public int hashCode() {
        // Equal texture and color pairs give the same string, so this hash agrees with equals.
        return toString().hashCode();
    }

    @Override
    public int compareTo(TunicPotionDescription rhs) {
        // Compares as strings, so with the current constants the order is by texture name, then
        // color name; e.g. LINEN_RUNNY BLACK sorts before LINEN_RUNNY BLUE.
        return this.toString().compareTo(rhs.toString());
    }

    public static Set<TunicPotionDescription> all() {
        // 3 textures times 9 colors gives 27 entries, kept in compareTo order by the TreeSet; the
        // wrapper returned below rejects adds and removes.
        Set<TunicPotionDescription> all = new TreeSet<>();
        for (Texture t : Texture.values()) {
            for (Color c : Color.values()) {
                all.add(new TunicPotionDescription(t, c));
            }
        }
        return Collections.unmodifiableSet(all);
    }

}
