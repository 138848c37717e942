/*
 * Lists the dungeon's monster kinds as an IMobFactory, with each constant overriding create to
 * build one mob using a fresh id from the scene's makeMobId. Most constants construct a matching
 * mob class, while three share SpiderMob with different Kind values and SNOWMAN builds a
 * TurretMob. The PLACEHOLDER and CRABADDON constants build an NPCMob driven by a ScriptHook given
 * a script class name and a number. Boss constants set the protected boss flag in an instance
 * initializer, which isBoss reports, and only CHICKEN_BOSS reads the generate flag to change scene
 * blocks before creating its mob.
 */
package net.dorneto.inceptus.generator.dungeon;

import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.block.Block;
import net.dorneto.inceptus.model.mob.BatBossMob;
import net.dorneto.inceptus.model.mob.BatMob;
import net.dorneto.inceptus.model.mob.BombSnailMob;
import net.dorneto.inceptus.model.mob.ChickenBossMob;
import net.dorneto.inceptus.model.mob.CrabKnightMob;
import net.dorneto.inceptus.model.mob.DaisySlimeMob;
import net.dorneto.inceptus.model.mob.DolphinMob;
import net.dorneto.inceptus.model.mob.GammonporkBossMob;
import net.dorneto.inceptus.model.mob.GoldenKnightBossMob;
import net.dorneto.inceptus.model.mob.GreenSlimeMob;
import net.dorneto.inceptus.model.mob.GreenWizardMob;
import net.dorneto.inceptus.model.mob.KittyBossMob;
import net.dorneto.inceptus.model.mob.KnightBossMob;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.PacsnakeMob;
import net.dorneto.inceptus.model.mob.ShieldedCrabKnightMob;
import net.dorneto.inceptus.model.mob.SkeletonBatMob;
import net.dorneto.inceptus.model.mob.SkeletonMob;
import net.dorneto.inceptus.model.mob.SkeletonMonarchMob;
import net.dorneto.inceptus.model.mob.SkeletonWarriorMob;
import net.dorneto.inceptus.model.mob.SkeletonWizardMob;
import net.dorneto.inceptus.model.mob.SkullbeakMob;
import net.dorneto.inceptus.model.mob.SlimeBossMob;
import net.dorneto.inceptus.model.mob.SlimeMob;
import net.dorneto.inceptus.model.mob.SnailMob;
import net.dorneto.inceptus.model.mob.SpiderMob;
import net.dorneto.inceptus.model.mob.TurretMob;
import net.dorneto.inceptus.model.mob.WallHuggerMob;
import net.dorneto.inceptus.model.mob.WerebunMob;
import net.dorneto.inceptus.model.mob.WitchBossMob;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.inceptus.util.IMobFactory;

/**
 * Each constant has its own class body, so the abstract create below is dispatched per constant;
 * callers pick a constant and call create with the target scene.
 */
public enum DungeonMonster implements IMobFactory {

    BAT {
        @Override
        public Mob create(Scene s, boolean generate) {
            // makeMobId is called on every create, so repeated calls on the same constant yield
            // separate mobs with new ids.
            return new BatMob(s.makeMobId());
        }
    },
    SKELETON_BAT {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SkeletonBatMob(s.makeMobId());
        }
    },
    SLIME {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SlimeMob(s.makeMobId());
        }
    },
    GREEN_SLIME {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new GreenSlimeMob(s.makeMobId());
        }
    },
    DAISY_SLIME {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new DaisySlimeMob(s.makeMobId());
        }
    },
    WALLHUGGER {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new WallHuggerMob(s.makeMobId());
        }
    },
    SKELETON {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SkeletonMob(s.makeMobId());
        }
    },
    CRAB_KNIGHT {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new CrabKnightMob(s.makeMobId());
        }
    },
    SKELETON_WARRIOR {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SkeletonWarriorMob(s.makeMobId());
        }
    },
    SKELETON_MONARCH {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SkeletonMonarchMob(s.makeMobId());
        }
    },
    /**
     * SMILEDER, SKELETON_SPIDER and SHARKTULA all build SpiderMob and differ only in the Kind
     * passed.
     */
    SMILEDER {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SpiderMob(s.makeMobId(), SpiderMob.Kind.SMILEDER);
        }
    },
    SKELETON_SPIDER {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SpiderMob(s.makeMobId(), SpiderMob.Kind.SKELETON);
        }
    },
    SNAIL {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SnailMob(s.makeMobId());
        }
    },
    SHARKTULA {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SpiderMob(s.makeMobId(), SpiderMob.Kind.SHARKTULA);
        }
    },
    DOLPHIN {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new DolphinMob(s.makeMobId());
        }
    },
    /**
     * The constant name does not follow the class here: SNOWMAN builds a TurretMob.
     */
    SNOWMAN {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new TurretMob(s.makeMobId());
        }
    },
    GREEN_WIZARD {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new GreenWizardMob(s.makeMobId());
        }
    },
    SKELETON_WIZARD {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SkeletonWizardMob(s.makeMobId());
        }
    },
    BOMB_SNAIL {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new BombSnailMob(s.makeMobId());
        }
    },
    SHIELDED_CRAB_KNIGHT {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new ShieldedCrabKnightMob(s.makeMobId());
        }
    },
    SKULLBEAK {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SkullbeakMob(s.makeMobId());
        }
    },
    WEREBUN {
        @Override
        public Mob create(Scene s, boolean generate) {
            return new WerebunMob(s.makeMobId());
        }
    },
    /**
     * The constant's body is an anonymous subclass whose initializer runs after the enum's own
     * field initializer sets boss to false, so true is the value that remains.
     */
    BAT_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new BatBossMob(s.makeMobId());
        }
    },
    SLIME_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new SlimeBossMob(s.makeMobId());
        }
    },
    KITTY_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new KittyBossMob(s.makeMobId());
        }
    },
    WITCH_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new WitchBossMob(s.makeMobId());
        }
    },
    KNIGHT_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new KnightBossMob(s.makeMobId());
        }
    },
    /**
     * Marked as a boss by its initializer even though the class it builds, PacsnakeMob, has no
     * Boss in its name.
     */
    PACSNAKE_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new PacsnakeMob(s.makeMobId());
        }
    },
    GAMMONPORK_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new GammonporkBossMob(s.makeMobId());
        }
    },
    CHICKEN_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            // With generate false only the mob is made; with true, each of four anchor points
            // first gets a 3-wide, 2-tall area reset to block index 80, e.g. anchor (4,2) covers x
            // 4..6 and y 2..3.
            if (generate) {
                Vec2D[] positions = new Vec2D[]{new Vec2D(4,2), new Vec2D(9,2), new Vec2D(4,7), new Vec2D(9,7)};
                for (Vec2D p: positions) {
                    for (int x=0; x<3; ++x) {
                        for (int y=0; y<2; ++y) {
                            // The highest cell touched is (11, 8), from anchor (9,7) plus offsets
                            // 2 and 1, and the Vec2D coordinates are cast to int before lookup.
                            Block bh = s.getBlock((int)(p.x+x),(int)(p.y+y));
                            bh.reset(80);
                        }
                    }
                }
            }
            return new ChickenBossMob(s.makeMobId());
        }
    },
    /**
     * The initializer sets boss, so isBoss returns true for this constant.
     */
    GOLDEN_KNIGHT_BOSS {
        { boss = true; }
        @Override
        public Mob create(Scene s, boolean generate) {
            return new GoldenKnightBossMob(s.makeMobId());
        }
    },
    /**
     * Not a boss, since no initializer sets the flag; behaviour comes from the ScriptHook with
     * number 0, and PLACEHOLDER5 differs only by passing 5.
     */
    PLACEHOLDER0 {
        @Override
        public Mob create(Scene s, boolean generate) {
            NPCMob m = new NPCMob(s.makeMobId());
            // The hook is built after the mob because it takes the mob itself as its first
            // argument.
            m.setScript(new ScriptHook(m, "scripts.boss.Placeholder", 0));
            return m;
        }
    },
    PLACEHOLDER5 {
        @Override
        public Mob create(Scene s, boolean generate) {
            NPCMob m = new NPCMob(s.makeMobId());
            m.setScript(new ScriptHook(m, "scripts.boss.Placeholder", 5));
            return m;
        }
    },
    /**
     * CRABADDON0 and CRABADDON5 follow the placeholder pattern with the Crabaddon script, again
     * differing only in the number passed.
     */
    CRABADDON0 {
        @Override
        public Mob create(Scene s, boolean generate) {
            NPCMob m = new NPCMob(s.makeMobId());
            m.setScript(new ScriptHook(m, "scripts.boss.Crabaddon", 0));
            return m;
        }
    },
    CRABADDON5 {
        @Override
        public Mob create(Scene s, boolean generate) {
            NPCMob m = new NPCMob(s.makeMobId());
            m.setScript(new ScriptHook(m, "scripts.boss.Crabaddon", 5));
            return m;
        }
    }, ;
    
    /**
     * Protected so the constant bodies, being anonymous subclasses, can assign it in their
     * initializers.
     */
    protected boolean boss = false;
    
    /**
     * Returns true for the nine constants whose bodies set boss, from BAT_BOSS through
     * GOLDEN_KNIGHT_BOSS, and false for all others.
     */
    public boolean isBoss() {
        return boss;
    }

    /**
     * Every constant must override this; the overrides name the flag generate, and only
     * CHICKEN_BOSS reads it.
     */
    @Override
    abstract public Mob create(Scene s, boolean generateScene);
}
