/*
 * Models a box between two corner locations and tests whether a location or a player lies inside
 * it, comparing whole block coordinates. The static helpers build regions from the Regions section
 * of Main.regions on every call. Lookups such as inAnyRegion therefore always use the current
 * in-memory region data.
 */
package studio.torlenex.bukkit.pvpprotection.Utils;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.pvpprotection.Main;

public class PvPRegion {

	private final Location pos1;
	private final Location pos2;

	public PvPRegion(Location pos1, Location pos2) {
		this.pos1 = pos1;
		this.pos2 = pos2;
	}

	/**
	 * Both corners must share a non-null world with the target. Each axis is then checked
	 * inclusively, with either corner allowed to be the larger one. Example: with corners x=10 and
	 * x=-5, a location at x=-0.5 floors to block -1, which lies within -5..10, so that axis
	 * passes.
	 */
	public boolean inRegion(Location l) {
		if (pos1.getWorld() == null || !pos1.getWorld().equals(pos2.getWorld())
				|| !pos1.getWorld().equals(l.getWorld())) {
			return false;
		}
		double X = l.getBlockX();
		double Y = l.getBlockY();
		double Z = l.getBlockZ();
		boolean x = false;
		boolean y = false;
		boolean z = false;
		if (pos1.getBlockX() >= pos2.getBlockX()) {
			if (X <= pos1.getBlockX() && X >= pos2.getBlockX()) {
				x = true;
			}
		} else if (pos1.getBlockX() < pos2.getBlockX()) {
			if (X >= pos1.getBlockX() && X <= pos2.getBlockX()) {
				x = true;
			}
		}

		if (pos1.getBlockY() >= pos2.getBlockY()) {
			if (Y <= pos1.getBlockY() && Y >= pos2.getBlockY()) {
				y = true;
			}
		} else if (pos1.getBlockY() < pos2.getBlockY()) {
			if (Y >= pos1.getBlockY() && Y <= pos2.getBlockY()) {
				y = true;
			}
		}

		if (pos1.getBlockZ() >= pos2.getBlockZ()) {
			if (Z <= pos1.getBlockZ() && Z >= pos2.getBlockZ()) {
				z = true;
			}
		} else if (pos1.getBlockZ() < pos2.getBlockZ()) {
			if (Z >= pos1.getBlockZ() && Z <= pos2.getBlockZ()) {
				z = true;
			}
		}

		return x && y && z;
	}

	/**
	 * Same test, using the player's current world and location.
	 */
	public boolean inRegion(Player player) {
		if (pos1.getWorld() == null || !pos1.getWorld().equals(pos2.getWorld())
				|| !pos1.getWorld().equals(player.getWorld())) {
			return false;
		}
		Location l = player.getLocation();
		double X = l.getBlockX();
		double Y = l.getBlockY();
		double Z = l.getBlockZ();
		boolean x = false;
		boolean y = false;
		boolean z = false;
		if (pos1.getBlockX() >= pos2.getBlockX()) {
			if (X <= pos1.getBlockX() && X >= pos2.getBlockX()) {
				x = true;
			}
		} else if (pos1.getBlockX() < pos2.getBlockX()) {
			if (X >= pos1.getBlockX() && X <= pos2.getBlockX()) {
				x = true;
			}
		}

		if (pos1.getBlockY() >= pos2.getBlockY()) {
			if (Y <= pos1.getBlockY() && Y >= pos2.getBlockY()) {
				y = true;
			}
		} else if (pos1.getBlockY() < pos2.getBlockY()) {
			if (Y >= pos1.getBlockY() && Y <= pos2.getBlockY()) {
				y = true;
			}
		}

		if (pos1.getBlockZ() >= pos2.getBlockZ()) {
			if (Z <= pos1.getBlockZ() && Z >= pos2.getBlockZ()) {
				z = true;
			}
		} else if (pos1.getBlockZ() < pos2.getBlockZ()) {
			if (Z >= pos1.getBlockZ() && Z <= pos2.getBlockZ()) {
				z = true;
			}
		}

		return x && y && z;
	}

	@Override
	public String toString() {
		// Corners are printed in stored order and without the world, so corners x=10 and x=-5
		// appear as "10--5".
		return "PvPRegion[" + pos1.getBlockX() + "-" + pos2.getBlockX() + ", " + pos1.getBlockY() + "-"
				+ pos2.getBlockY() + ", " + pos1.getBlockZ() + "-" + pos2.getBlockZ() + "]";
	}

	/**
	 * Returns null when regions are off, when the name has no entry, or when building the region
	 * throws a NullPointerException. Missing coordinates read as 0. A world name that matches no
	 * loaded world gives corners with a null world, which inRegion treats as outside.
	 */
	public static PvPRegion getRegion(String name) {
		if (PluginControl.fightingRegion() && Main.regions.get("Regions." + name) != null) {
			try {
				return new PvPRegion(
						new Location(Bukkit.getWorld(Main.regions.getString("Regions." + name + ".World")),
								Main.regions.getDouble("Regions." + name + ".Location.Spot1.X"),
								Main.regions.getDouble("Regions." + name + ".Location.Spot1.Y"),
								Main.regions.getDouble("Regions." + name + ".Location.Spot1.Z")),
						new Location(Bukkit.getWorld(Main.regions.getString("Regions." + name + ".World")),
								Main.regions.getDouble("Regions." + name + ".Location.Spot2.X"),
								Main.regions.getDouble("Regions." + name + ".Location.Spot2.Y"),
								Main.regions.getDouble("Regions." + name + ".Location.Spot2.Z")));

			} catch (NullPointerException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public static Set<PvPRegion> getRegionCollection() {
		Set<PvPRegion> set = new HashSet<>();
		if (PluginControl.fightingRegion() && Main.regions.get("Regions") != null) {
			// getKeys(false) lists only the direct region names. An entry whose construction
			// throws a NullPointerException is skipped, and the remaining entries are still added.
			for (String name : Main.regions.getConfigurationSection("Regions").getKeys(false)) {
				try {
					PvPRegion pvp = new PvPRegion(
							new Location(Bukkit.getWorld(Main.regions.getString("Regions." + name + ".World")),
									Main.regions.getDouble("Regions." + name + ".Location.Spot1.X"),
									Main.regions.getDouble("Regions." + name + ".Location.Spot1.Y"),
									Main.regions.getDouble("Regions." + name + ".Location.Spot1.Z")),
							new Location(Bukkit.getWorld(Main.regions.getString("Regions." + name + ".World")),
									Main.regions.getDouble("Regions." + name + ".Location.Spot2.X"),
									Main.regions.getDouble("Regions." + name + ".Location.Spot2.Y"),
									Main.regions.getDouble("Regions." + name + ".Location.Spot2.Z")));
					// PvPRegion does not override equals or hashCode, so regions with identical
					// corners are kept as separate elements.
					set.add(pvp);
				} catch (NullPointerException e) {
				}
			}
		} else {
			return set;
		}
		return set;
	}

	/**
	 * Rebuilds the whole region set on each call and stops at the first region that contains the
	 * location. It returns false when no regions are configured.
	 */
	public static boolean inAnyRegion(Location l) {
		for (PvPRegion pvp : getRegionCollection()) {
			if (pvp.inRegion(l)) {
				return true;
			}
		}
		return false;
	}
}
