// Stand-in for the Bukkit API's ThrownPotion, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface ThrownPotion extends Projectile {
}
