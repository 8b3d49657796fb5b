// Stand-in for the Bukkit API's EnderPearl, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

public class EnderPearl extends Projectile {

    public EnderPearl(Entity shooter) {
        super(shooter);
    }
}
