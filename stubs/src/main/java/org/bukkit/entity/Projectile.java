// Stand-in for the Bukkit API's Projectile, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public interface Projectile {

    Entity getShooter();
}
