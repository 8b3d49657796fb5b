// Stand-in for the Bukkit API's Snowball, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface Snowball extends Projectile {
}
