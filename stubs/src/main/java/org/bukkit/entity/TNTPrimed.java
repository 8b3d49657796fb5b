// Stand-in for the Bukkit API's TNTPrimed, written from the plugins' calls; not Bukkit's code.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class TNTPrimed extends Entity {

    private final Entity source;

    public TNTPrimed(Location location, Entity source) {
        super(UUID.randomUUID(), location);
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
