// Stand-in for the Bukkit API's Egg, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface Egg extends Projectile {
}
