/*
 * Fills game variables into dialog text and handles inline '#{...}' directives. GameVars answers
 * variable lookups for TextSubstitution using the player, the player data and the platform user
 * name. readDirective finds one directive at a position, and the strip and take helpers remove or
 * collect directives. wrapWords uses them to measure visible width only and to carry directives
 * onto later lines.
 */
package net.dorneto.inceptus.util;

import java.util.List;

import net.dorneto.gameutil.CollectionUtil;
import net.dorneto.gameutil.StringUtil;
import net.dorneto.gameutil.TextSubstitution;
import net.dorneto.gameutil.UnaryFunction;
import net.dorneto.inceptus.GameEngine;
import net.dorneto.inceptus.IWorld;
import net.dorneto.inceptus.item.ItemRegistry;
import net.dorneto.inceptus.player.Collectibles;
import net.dorneto.inceptus.player.LocalPlayer;
import net.dorneto.inceptus.player.Player;
import net.dorneto.inceptus.player.PlayerData;

import platform.PlatformAPI;

public class GameDialog {
    private static class GameVars implements TextSubstitution.IVariables {
        protected Player player;
        protected PlayerData playerData;

        public GameVars(Player player, PlayerData playerData) {
            this.player = player;
            this.playerData = playerData;
        }

        @Override
        public String get(String var) {
            if (var.equals("user.name"))
                return PlatformAPI.getUserName();
            if (var.equals("player.name") && playerData != null) {
                return playerData.getName();
            } else if (var.equals("player.name.upper") && playerData != null) {
                return playerData.getName().toUpperCase();
            } else if (var.startsWith("key.")) {
                // key.* requires the player to be a LocalPlayer; the rest of the name is
                // upper-cased for the Key lookup, so key.x looks up X.
                return Key.valueOf(var.substring(4).toUpperCase()).getName(
                        ((LocalPlayer) player).getControls());
            } else if (var.startsWith("collectibles.count.") && playerData != null) {
                String cStr = var.substring("collectibles.count.".length());
                return Integer.toString(playerData.getCollectibleDisplayCount(ItemRegistry.generate(cStr)));
            } else if (var.startsWith("collectibles.count+1.") && playerData != null) {
                // Does not overlap the count. branch above, because one name has '.' after "count"
                // and the other has '+'; the result is the displayed count plus one.
                String cStr = var.substring("collectibles.count+1.".length());
                return Integer.toString(playerData.getCollectibleDisplayCount(ItemRegistry.generate(cStr))+1);
            } else if (var.startsWith("collectibles.max.") && playerData != null) {
                String cStr = var.substring("collectibles.max.".length());
                Collectibles.Kind kind = Collectibles.Kind.valueOf(cStr.toUpperCase());
                return Integer.toString(playerData.getCollectibles().getMax(kind));
            } else if (playerData != null && var.equals("world.name") && playerData != null) {
                return playerData.getCurrentWorldName();
            }
            return null;
        }
    }

    public static String substituteText(   Player player,
                                           PlayerData playerData,
                                           String text)
    {
        return TextSubstitution.substitute(new GameVars(player,playerData), text);
    }
    public static String substituteText(GameEngine eng, String text) {
        IWorld world = eng.getWorld();
        LocalPlayer player = eng.getPlayer();
        // Without a world there is no player data, so only user.name and key.* variables resolve.
        if (world == null) {
            return substituteText(player, null, text);
        } else {
            return substituteText(player, world.getPlayerData(), text);
        }
    }
    
    public static String readDirective(String text, int start) {
        // Returns the text between '#{' at start and the next '}', or up to the end of the text if
        // none follows, e.g. "#{red}hi" at 0 gives "red"; any other start gives null.
        if (start+2 <= text.length() && text.substring(start,start+2).equals("#{")) {
            int end = start+2;
            while (end < text.length() && text.charAt(end) != '}') ++end;
            return text.substring(start + 2, end);
        } else {
            return null;
        }
    }
    
    /*
     * Removes text directives like '#{...}'.
     */
    public static String stripTextDirectives(String s) {
    	String result = "";
    	for (int i = 0; i < s.length(); ++i) {
    		String directive = readDirective(s, i);
    		if (directive != null) {
    			// Adding length+2 plus the loop's ++ skips '#{', the body and '}', so "a#{red}b"
    			// becomes "ab".
    			i += directive.length()+2;
    			continue;
    		}
    		result += s.charAt(i);
    	}
    	return result;
    }
    
    /*
     * Collects every '#{...}' directive, including the '#{' and '}'.
     */
    public static String takeTextDirectives(String s) {
    	String result = "";
    	for (int i = 0; i < s.length(); ++i) {
    		String directive = readDirective(s, i);
    		if (directive != null) {
    			// Math.min keeps an unclosed directive at the end from reading past the text;
    			// "x#{b}y#{i}" yields "#{b}#{i}".
    			result += s.substring(i, Math.min(s.length(), i+directive.length()+3));
    			i += directive.length()+2;
    			continue;
    		}
    	}
    	return result;
    }
    
    /*
     * Wrap words ignoring text directives when measuring line width. Directives
     * are preserved and prepended to every subsequent line.
     */
    public static List<String> wrapWords(String s, int width) {
    	// Lines are measured by visible characters only, so directives never push a line over
    	// width.
    	List<String> result = StringUtil.wrapWords(s, width, new UnaryFunction<Integer,String>() {
    		@Override
    		public Integer run(String s) { return stripTextDirectives(s).length(); }
    	});
    	// The one-slot array lets the anonymous function keep the directives seen so far, so each
    	// line is prefixed by those of all earlier lines: ["#{red}ab", "cd"] becomes ["#{red}ab",
    	// "#{red}cd"]. This depends on the lines being mapped from first to last.
    	String[] carry = { "" };
    	return CollectionUtil.mapped(result, new UnaryFunction<String,String>() {
			@Override
			public String run(String s) {
				String result = carry[0] + s;
				carry[0] += takeTextDirectives(s);
				return result;
			}    		
    	});
    }
}
