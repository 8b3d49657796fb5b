// Stand-in for the Bukkit API's Block, written from the plugins' calls; not Bukkit's code.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;
    String[] lines = {"", "", "", ""};

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public void setType(Material type) {
        this.type = type;
        lines = new String[] {"", "", "", ""};
    }

    public BlockState getState() {
        return type.name().endsWith("SIGN") ? new Sign(this) : new BlockState(this);
    }
}
