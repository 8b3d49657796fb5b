/*
 * Exposes a player's PvP state to PlaceholderAPI under the "pvp" identifier. The placeholders
 * %pvp_status%, %pvp_cooldown% and %pvp_is_cooldown% resolve from the player's cached data, and
 * %pvp_inanyregion% resolves from the region check.
 */
package studio.torlenex.bukkit.pvpprotection.Placeholders;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

import studio.torlenex.bukkit.pvpprotection.Cache.CachePlayerData;
import studio.torlenex.bukkit.pvpprotection.Utils.PvPRegion;

public class PlaceholderAPIHook extends PlaceholderExpansion{

	public boolean canRegister() {
		return true;
	}

	public String getVersion() {
		return "1.0.0";
	}

	public String getAuthor() {
		return "ExampleAuthor";
	}

	public String getIdentifier() {
		return "pvp";
	}

	public String getPlugin() {
		return "PvPProtection";
	}

	/**
	 * Identifiers are matched ignoring case. A null player yields the literal text "null", and an
	 * unrecognised identifier returns null, so it is reported as not handled.
	 */
	public String onPlaceholderRequest(Player p, String identifier) {
		if (p == null) {
			return "null";
		}
		CachePlayerData data = CachePlayerData.getPlayer(p);
		if(identifier.equalsIgnoreCase("status")) {
			return String.valueOf(data.enabledPvP());
		}else if(identifier.equalsIgnoreCase("cooldown")) {
			return String.valueOf(data.getCooldown());
		}else if(identifier.equalsIgnoreCase("is_cooldown")) {
			return String.valueOf(data.isCooldown());
		}else if(identifier.equalsIgnoreCase("inanyregion")) {
			return String.valueOf(PvPRegion.inAnyRegion(p.getLocation()));
		}else {
			return null;
		}
	}

}
