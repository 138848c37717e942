/*
 * Library book drop rule whose quest check passes only while the quest is still incomplete.
 */
package net.dorneto.inceptus.logic.item;

import net.dorneto.inceptus.scripting.ScriptContext;

public class QuestlessLibraryBookDropScript extends LibraryBookDropScript {

	@Override
	protected boolean questConditionsSatisfied(ScriptContext ctx) {
		return !quest(ctx).isComplete();
	}
	
}
