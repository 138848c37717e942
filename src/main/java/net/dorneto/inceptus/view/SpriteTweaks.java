/*
 * Static factories that build ISpriteTweak objects, each an anonymous AbstractSpriteTweak whose
 * apply makes one change to the ITweakable passed in. Tweaks without parameters are single shared
 * instances held in static fields. Tweaks with parameters capture their arguments in a new
 * instance on each call. Building a tweak does nothing to any sprite; the change happens only when
 * a caller later invokes apply, and may happen again each time apply is called.
 */
package net.dorneto.inceptus.view;

import net.dorneto.gameutil.Rect2D;
import net.dorneto.gameutil.Vec2D;

public class SpriteTweaks {
    
    /**
     * Does nothing when applied. none() and colorize(null) both return it, so callers get a tweak
     * they can apply without a null check.
     */
    private static final ISpriteTweak NONE = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) { }
    };
    
    public static ISpriteTweak none() {
        return NONE;
    }

    public static ISpriteTweak translate(final double dx, final double dy) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.translate(dx, dy);
            }
        };
    }
    
    /**
     * d is read each time apply runs, not when the tweak is built, so the offset used is d's value
     * at that moment. A null d fails only on apply.
     */
    public static ISpriteTweak translate(final Vec2D d) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.translate(d.x, d.y);
            }
        };
    }
    
    /**
     * The two-color Pindxed constructor fills indexes 1 and 2 and keeps its defaults elsewhere, so
     * colorize(0x100, 0x200) colors with 0x000, 0x100, 0x200, 0x555.
     */
    public static ISpriteTweak colorize(int color0, int color1) {
        return colorize(new Pindxed(color0, color1));
    }

    public static ISpriteTweak colorize(int color0, int color1, int color2, int color3) {
        return colorize(new Pindxed(color0, color1, color2, color3));
    }

    /**
     * A null palette gives the shared no-op tweak instead of one that would pass null to
     * setColorize.
     */
    public static ISpriteTweak colorize(final IPindxed c) {
        if (c == null)
            return none();
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setColorize(c);
            }
        };
    }

    /**
     * Sets the same palette as colorize and also turns on the recolorize flag. Unlike colorize, it
     * has no null check, so c goes to setColorize as given.
     */
    public static ISpriteTweak recolorize(final IPindxed c) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setColorize(c);
                s.setRecolorize(true);
            }
        };
    }

    /**
     * Holds no state, so one instance is shared by every caller. The same holds for the
     * TRANSPARENT, BLINK, FLASH_RED, FLASH_INVERT and MULTIPLY fields.
     */
    private static final ISpriteTweak INVERT = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) {
            s.setBlendMode(ITweakable.BlendMode.INVERT);
        }
    };
    
    public static ISpriteTweak invert() {
        return INVERT;
    }
    
    public static ISpriteTweak animationSlowness(final int sl) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setAnimationSlowness(sl);
            }
        };
    }
    
    public static ISpriteTweak animationKind(final ITweakable.AnimKind kind) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setAnimationKind(kind);
            }
        };
    }
    
    private static final ISpriteTweak TRANSPARENT = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) {
            s.setTransparent(true);
        }
    };
    
    public static ISpriteTweak transparent() {
        return TRANSPARENT;
    }

    private static final ISpriteTweak BLINK = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) {
            s.setBlink(true);
        }
    };

    public static ISpriteTweak blink() {
        return BLINK;
    }

    private static final ISpriteTweak FLASH_RED = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) {
            s.setFlashRed(true);
        }
    };

    public static ISpriteTweak flashRed() {
        return FLASH_RED;
    }

    private static final ISpriteTweak FLASH_INVERT = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) {
            s.setFlashInvert(true);
        }
    };

    public static ISpriteTweak flashInvert() {
        return FLASH_INVERT;
    }

    private static final ISpriteTweak MULTIPLY = new AbstractSpriteTweak() {
        @Override
        public void apply(ITweakable s) {
            s.setBlendMode(ITweakable.BlendMode.MULTIPLY);
        }
    };
    
    public static ISpriteTweak multiply() {
        return MULTIPLY;
    }
    
    public static ISpriteTweak clip(final Rect2D rect) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.clip(rect);
            }
        };
    }
    
    public static ISpriteTweak scale(final double x) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setScale(x);
            }
        };
    }

    /**
     * Adds to the current position, so each apply moves the sprite again. A sprite at (10, 4) ends
     * at (12, 3) after one apply of moveBy(2, -1) and at (14, 2) after two.
     */
    public static ISpriteTweak moveBy(final double x, final double y) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setX(s.getX() + x);
                s.setY(s.getY() + y);
            }
        };
    }
    
    /**
     * Sets an absolute position, so applying it more than once gives the same result as applying
     * it once.
     */
    public static ISpriteTweak moveTo(final double x, final double y) {
        return new AbstractSpriteTweak() {
            @Override
            public void apply(ITweakable s) {
                s.setX(x);
                s.setY(y);
            }
        };
    }
    
}
