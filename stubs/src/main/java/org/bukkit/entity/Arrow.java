// Stand-in for the Bukkit API's Arrow, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
