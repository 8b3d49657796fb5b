// Stand-in for the Bukkit API's Projectile, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

import java.util.UUID;

public class Projectile extends Entity {

    private final Entity shooter;

    public Projectile(Entity shooter) {
        super(UUID.randomUUID(), shooter.getLocation());
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
