// Stand-in for the Bukkit API's BlockState, written from the plugins' calls; not Bukkit's code.
package org.bukkit.block;

public class BlockState {

    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }
}
