// Stand-in for the Bukkit API's Trident, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public class Trident extends Projectile {

    public Trident(Entity shooter) {
        super(shooter);
    }
}
