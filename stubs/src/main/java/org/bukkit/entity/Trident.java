// Stand-in for the Bukkit API's Trident, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface Trident extends Projectile {
}
