/*
 * Describes a player placing a bid on an auction as a Bukkit event that listeners can cancel. The
 * code that fires it passes in the bidder, the auction and the proposed price, and listeners read
 * them through getters. Only the cancelled flag can change after construction.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;

public class AuctionBidEvent extends Event implements Cancellable {
    
    /**
     * Shared by every instance, because Bukkit's registration needs the static getHandlerList to
     * return the same list that getHandlers returns.
     */
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled = false;
    private final double newBiddingPrice;
    private final Player newTopBidder;
    private final Auction auction;
    
    public AuctionBidEvent(Player newTopBidder, Auction auction, double newBiddingPrice) {
        this.newTopBidder = newTopBidder;
        this.auction = auction;
        this.newBiddingPrice = newBiddingPrice;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public double getNewBiddingPrice() {
        return newBiddingPrice;
    }

    public Player getNewTopBidder() {
        return newTopBidder;
    }

    public Auction getAuction() {
        return auction;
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
