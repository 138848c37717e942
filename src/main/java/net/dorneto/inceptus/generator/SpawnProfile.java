/*
 * Read-only view over one spawner's JSON config. Every accessor reads its key anew on each call.
 * force defaults to false and allowAlone to true, while limit and initialStates are read as
 * optional. factory looks up a script instance through the asset loader on every call.
 */
package net.dorneto.inceptus.generator;

import assets.Assets;

import java.util.Map;
import java.util.Set;

import net.dorneto.inceptus.scripting.ScriptLoader;
import net.dorneto.inceptus.util.IMobFactory;
import net.dorneto.json.JSON;
import net.dorneto.json.JSONUtil;

public class SpawnProfile {

	private String id;
	private JSON config;
	
	public SpawnProfile(String id, JSON config) {
		this.id = id;
		this.config = config;
	}
	
	public String id() {
		return id;
	}
	
	public double rank() {
		return config.getDouble("rank");
	}
	
	public boolean force() {
		return config.getBoolean("force", false);
	}
	
	public IMobFactory factory() {
		return (IMobFactory) Assets.getInstance().getLoader(ScriptLoader.class).getInstance(
				config.get("factory")
		);
	}
	
	public Integer limit() {
		return config.optInt("limit");
	}
	
	public boolean allowAlone() {
		return config.getBoolean("allowAlone", true);
	}
	
	public Set<String> location() {
		return config.get(JSONUtil.cStringSet, "location");
	}
	
	public Map<String, Integer> initialStates() {
		return config.opt(JSONUtil.cDefaultHashMap(JSON.cInt), "initialStates");
	}
}
