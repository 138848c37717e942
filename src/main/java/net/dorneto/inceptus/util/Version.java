/*
 * Formats the game version read from the Assets package metadata, and lists the unofficial
 * gameplay mod ids.
 */
package net.dorneto.inceptus.util;

import assets.Assets;

import net.dorneto.gameutil.StringUtil;

public class Version {

	public static String getVersionNumber() {
		return Assets.getInstance().getGamePackageMetadata().versionNumber();
	}

	public static String getShortVersionNumber() {
		String s = getVersionNumber();
		// Keeps the text before the second dot, so a.b.c becomes a.b; with fewer dots the string
		// is unchanged.
		int i = s.indexOf('.');
		if (i != -1) {
			int j = s.indexOf('.', i+1);
			if (j != -1) s = s.substring(0, j);
		}
		return s;
	}

	public static String getVersionString() {
		return "v" + getVersionNumber();
	}
	
	public static String getUnofficialGameplayModsString() {
		return StringUtil.join(", ", Assets.getInstance().getUnofficialGameplayModIds());
	}
	
}
