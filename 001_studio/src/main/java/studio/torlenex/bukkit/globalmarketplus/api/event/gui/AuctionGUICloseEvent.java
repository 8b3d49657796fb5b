/*
 * A Bukkit event that carries a Player and the AuctionMenu it refers to. It cannot be cancelled.
 * Every instance shares one static HandlerList, which both getHandlerList and getHandlers return,
 * as Bukkit's event system requires.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.auction.gui.AuctionMenu;

public class AuctionGUICloseEvent extends Event {
    
    /**
     * Listeners registered for this event type are kept here for all instances.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final AuctionMenu gui;
    
    public AuctionGUICloseEvent(Player player, AuctionMenu gui) {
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

    public AuctionMenu getGUI() {
        return gui;
    }
}
