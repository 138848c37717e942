/*
 * Builds a dungeon's boss room: a room that keeps mobs locked, never decays, plays silence, lines
 * its inner ring of tiles and places one boss at its centre. The boss comes from params.bossId
 * when given, either as a scripted NPC or as a DungeonMonster name. Otherwise it is picked among
 * boss monsters by difficulty, or at random.
 */
package net.dorneto.inceptus.generator.dungeon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.dorneto.gameutil.Direction;
import net.dorneto.gameutil.Vec2D;
import net.dorneto.inceptus.logic.mob.effect.SlowEffect;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.model.mob.Mob;
import net.dorneto.inceptus.model.mob.NPCMob;
import net.dorneto.inceptus.model.mob.effect.ActiveEffect;
import net.dorneto.inceptus.scripting.ScriptHook;
import net.dorneto.metazelda.Room;
import net.dorneto.spatial.RetryException;

public class BossRoomGenerator extends DungeonRoomGenerator {

    public BossRoomGenerator(Random rand, ExtraData d, Room graphRoom) {
        super(rand, d, graphRoom);
        this.mobLocked = true;
    }
    
    @Override
    protected boolean allowDecay() {
        return false;
    }

    @Override
    protected void decorate(Scene s) {
        s.setMusic("silence");
        // Covers the ring one tile inside the outer edge: rows 1 and height-2, and columns 1 and
        // width-2. Each call to floorLiningTile may pick a different tile.
        for (int x = 1; x < s.getWidth() - 1; ++x) {
            s.setBlock(x, 1, floorLiningTile());
            s.setBlock(x, s.getHeight() - 2, floorLiningTile());
        }
        for (int y = 1; y < s.getHeight() - 1; ++y) {
            s.setBlock(1, y, floorLiningTile());
            s.setBlock(s.getWidth() - 2, y, floorLiningTile());
        }
    }
    
    protected int floorLiningTile() {
        // With the theme's randomizeBossRoomLining flag set, one of three tiles is picked with
        // equal odds on each call; otherwise every lining tile is 40.
        if (extraData.params.theme.config().getBoolean("randomizeBossRoomLining", false)) {
            switch (getRandom().nextInt(3)) {
            case 0: return 25;
            case 1: return 26;
            default: return 41;
            }
        }
        return 40;
    }

    @Override
    public String getMusic() {
        return "silence";
    }

    @Override
    protected void placeMobs(Scene s) {
        Mob boss;
        if (params.bossId != null) {
            // Ids with the scripts. prefix run as a script on a plain NPC. Any other id must match
            // a DungeonMonster constant name, since valueOf throws otherwise.
            if (params.bossId.startsWith("scripts.")) {
                boss = new NPCMob(s.makeMobId());
                ((NPCMob)boss).setScript(new ScriptHook(boss, params.bossId, params.level));
            } else {
                boss = DungeonMonster.valueOf(params.bossId).create(s, true);
            }
        } else {
            List<DungeonMonster> choices =
                    new ArrayList<DungeonMonster>(DungeonMonster.values().length);
            for (DungeonMonster m: DungeonMonster.values()) {
                if (m.isBoss())
                    choices.add(m);
            }
            assert choices.size() != 0;
            
            if (params.difficulty != null) {
                // Maps difficulty onto the boss list: with 4 bosses, 0.5 picks index 1 and 1.0
                // picks index 3. Difficulty below 0.5/n picks index 0; the index stays in range
                // up to just above 1.
                int i = Math.max(0, (int)Math.round(params.difficulty * choices.size() - 1));
                boss = choices.get(i).create(s, true);
            } else {
                boss = choices.get(getRandom().nextInt(choices.size()))
                        .create(s, true);
            }
        }
        if (params.equipmentKey != null && params.equipmentKey.id().equals("MISSINGLASSES"))
            boss.setGlitched(true);
        s.addMob(boss);
        boss.setPosition(new Vec2D(s.getWidth() / 2, s.getHeight() / 2));
        // The death hook gets the level and params.onWin, so the configured bossOnDeath script
        // decides what winning does.
        boss.setOnDeath(new ScriptHook(boss,
                this.getConfig().get("scripts").getString("bossOnDeath"),
                params.level, params.onWin));
        
        // Bosses on levels 0 to 2 start slowed.
        if (params.level >= 0 && params.level < 3) {
            ActiveEffect slow = new ActiveEffect(SlowEffect.instance(), false, null);
            boss.getEffects().add(slow);
        }
    }
    
    @Override
    protected void applyLink(Scene scene, Direction dir, int offset,
            RoomLinkKind kind) throws RetryException {
        // The requested kind is ignored, so every link into the boss room is applied as NORMAL.
        super.applyLink(scene, dir, offset, RoomLinkKind.NORMAL);
    }
}
