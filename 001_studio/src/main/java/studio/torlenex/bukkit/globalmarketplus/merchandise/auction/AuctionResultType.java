/*
 * Outcomes of Auction.confirm; only SUCCESSFUL means money and item moved.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.auction;

public enum AuctionResultType {
    SUCCESSFUL, EXPIRED, NO_BIDDER, FAILED;
}
