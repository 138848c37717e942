/*
 * Contract for a game generator: it carries its JSON config and a set of options, builds a world
 * and a player's data for that world, and exposes an observer that is told when a part generator
 * starts and finishes and is given scene mapping links.
 */
package net.dorneto.inceptus.generator;

import java.util.Collection;
import java.util.HashMap;

import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.model.SceneMappingLinks;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;
import net.dorneto.json.JSON;

public interface IGameGenerator {
    public JSON config();
    public void setOptions(Collection<String> options);
    public Collection<String> getOptions();
    public void createWorld(IWorld world);
    public PlayerData createPlayerData(IWorld world, Player player);

    public IObserver getObserver();


    public interface IObserver {
        public void notifyGeneration(PartGenerator<?> partgen);
        public void notifyGenerationComplete(PartGenerator<?> partgen);
        public void notifyMappingData(HashMap<String,SceneMappingLinks> links);
    }
}
