/*
 * A cancellable Bukkit event that carries a Player and a MerchantStoreListGUI. Listeners can set
 * the cancelled flag, and whoever fires the event reads it back afterwards. Every instance shares
 * one static HandlerList, returned by both getHandlerList and getHandlers.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.gui.merchant.MerchantStoreListGUI;

public class MerchantStoreListGUIOpenEvent extends Event implements Cancellable {
    
    private static final HandlerList handlers = new HandlerList();
    /**
     * Starts false, so the event stays uncancelled unless a listener calls setCancelled(true). Any
     * later listener can set it back.
     */
    private boolean cancelled = false;
    private final Player player;
    private final MerchantStoreListGUI gui;
    
    public MerchantStoreListGUIOpenEvent(Player player, MerchantStoreListGUI gui) {
        this.player = player;
        this.gui = gui;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public Player getPlayer() {
        return player;
    }

    public MerchantStoreListGUI getGUI() {
        return gui;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
