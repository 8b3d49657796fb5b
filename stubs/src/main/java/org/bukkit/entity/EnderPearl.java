// Stand-in for the Bukkit API's EnderPearl, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface EnderPearl extends Projectile {
}
