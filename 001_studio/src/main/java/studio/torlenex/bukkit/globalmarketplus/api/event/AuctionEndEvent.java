/*
 * Carries the outcome of a finished auction to Bukkit listeners as a non-cancellable event that
 * wraps a single AuctionResult fixed at construction.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.AuctionResult;

public class AuctionEndEvent extends Event {
    
    /**
     * One list serves the whole class, returned both by the instance getHandlers and by the static
     * getHandlerList that Bukkit looks up.
     */
    private static final HandlerList handlers = new HandlerList();
    private final AuctionResult auctionResult;
    
    public AuctionEndEvent(AuctionResult auctionResult) {
        this.auctionResult = auctionResult;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }
}
