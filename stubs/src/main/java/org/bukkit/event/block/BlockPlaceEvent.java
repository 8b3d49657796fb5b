// Stand-in for the Bukkit API's BlockPlaceEvent, written from the plugins' calls; not Bukkit's code.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {

    private final Block block;

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Takes only the block; Bukkit's also takes player and item.
     */
    public BlockPlaceEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
