/*
 * Describes a player trading for a piece of merchandise as a cancellable Bukkit event, recording
 * the amount and whether the trade is retail. The price is not stored; it is derived from the
 * merchandise whenever it is asked for.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;

public class TransactionEvent extends Event implements Cancellable {
    
    private final int amount;
    /**
     * Selects the pricing rule in getPrice and decides whether amount takes part in it.
     */
    private final boolean isRetail;
    private final Player trader;
    private final Merchandise merchandise;
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled = false;
    
    public TransactionEvent(Merchandise merchandise, Player trader, boolean isRetail, int amount) {
        this.merchandise = merchandise;
        this.trader = trader;
        this.isRetail = isRetail;
        this.amount = amount;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * A retail trade multiplies the per-unit retail price by amount, so 3 units at 2.5 give 7.5.
     * Otherwise the whole merchandise price is returned and amount is ignored. The price is read
     * from the merchandise on each call rather than kept in the event.
     */
    public double getPrice() {
        if (isRetail) return amount * merchandise.getRetailPrice();
        else return merchandise.getPrice();
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isRetail() {
        return isRetail;
    }

    public Player getTrader() {
        return trader;
    }

    public Merchandise getMerchandise() {
        return merchandise;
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
