/*
 * Kinds of key button in the auction menu, each with a display name; AuctionButton's click switch
 * acts only on BIDDING_PRICE.
 */
package studio.torlenex.bukkit.globalmarketplus.auction.gui;

public enum ButtonType {
    
    AUCTION("Auction"),
    BIDDING_PRICE("Bidding-Price"),
    TOP_BIDDER("TopBidder");
    
    private final String name;
    
    private ButtonType(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
}
