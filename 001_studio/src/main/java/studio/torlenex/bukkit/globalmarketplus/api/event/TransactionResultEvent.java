/*
 * Reports the TransactionResult of a player's trade on a piece of merchandise to Bukkit listeners.
 * Unlike TransactionEvent it cannot be cancelled, and all three values are final and fixed by the
 * constructor.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionResult;

public class TransactionResultEvent extends Event {
    
    /**
     * A shared static list, also returned by getHandlerList for Bukkit's listener registration.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Player trader;
    private final Merchandise merchandise;
    private final TransactionResult result;
    
    /**
     * Argument order is merchandise, trader, result, matching the first two parameters of
     * TransactionEvent.
     */
    public TransactionResultEvent(Merchandise merchandise, Player trader, TransactionResult result) {
        this.merchandise = merchandise;
        this.trader = trader;
        this.result = result;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public Player getTrader() {
        return trader;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public TransactionResult getResult() {
        return result;
    }
}
