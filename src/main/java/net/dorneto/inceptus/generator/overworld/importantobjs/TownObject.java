/*
 * Base for town objects: they only go in key level 0 groups and are picked through
 * ChoiceHelp.chooseTown. fixupTiles, which subclasses call first, adds the town NPC generator on
 * loading the first scene, fresh town info, the freebie flag and a mob ban on that scene.
 */
package net.dorneto.inceptus.generator.overworld.importantobjs;

import java.util.List;
import java.util.Random;

import net.dorneto.inceptus.generator.overworld.GenData;
import net.dorneto.inceptus.generator.overworld.Group;
import net.dorneto.inceptus.generator.tmx.IMapSection;
import net.dorneto.inceptus.model.ISceneMappingLinks;
import net.dorneto.inceptus.model.Scene;
import net.dorneto.inceptus.scripting.ScriptHook;

public abstract class TownObject extends OverworldObject {

    public TownObject(String name, String mapFilename, String... auxRegions) {
        super(name, mapFilename, auxRegions);
    }
    public TownObject(String name, IMapSection section) {
        super(name, section);
    }

    @Override
    protected int requiredKeyLevel(GenData data) { return 0; }

    protected void fixupTiles(OverworldMapSectionPlacer placer) {
        Scene s = placer.scene(0,0);
        s.addOnSceneLoad(new ScriptHook(s, "scripts.TownNPCGeneratorScript"));
        placer.mappingLinks().townInfo = new ISceneMappingLinks.TownInfo();
        placer.mappingLinks().freebie = true;
        placer.illegalMobScene(0,0);
    }

    @Override
    protected Group chooseFrom(GenData data, Random rnd, List<Group> candidates) {
        return ChoiceHelp.chooseTown(data, rnd, candidates);
    }

}
