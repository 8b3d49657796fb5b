/*
 * Represents one locked slot in the auction menu, tied to a single auction and a ButtonType. A
 * click first runs the base MenuButton handling, then queues the button's own work through
 * AsyncTaskThread. That work closes the viewer's inventory when the auction has expired. For
 * BIDDING_PRICE buttons it also adds this button's price to the GUI's working bidding price and
 * redraws the GUI.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.auction;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;

public class AuctionButton extends MenuButton {
    
    private final boolean enabled = true;
    private final AuctionGUI gui;
    private final Auction auction;
    
    /**
     * Step added to the GUI's bidding price per click; only BIDDING_PRICE buttons use it.
     */
    private final double price;
    private final ButtonType type;
    
    /**
     * Leaves price at 0, so a BIDDING_PRICE button made this way adds nothing when clicked.
     */
    public AuctionButton(AuctionGUI gui, Auction auction, ButtonType type) {
        this.gui = gui;
        this.type = type;
        this.auction = auction;
        this.price = 0;
    }
    
    public AuctionButton(AuctionGUI gui, Auction auction, ButtonType type, double price) {
        this.gui = gui;
        this.type = type;
        this.auction = auction;
        this.price = price;
    }
    
    @Override
    public void onClick(InventoryClickEvent event, Player player, Map placeholders) {
        super.onClick(event, player, placeholders);
        // Runs on the AsyncTaskThread rather than inside the click event.
        AsyncTaskThread.executeAsyncEventName("InventoryClickEvent", () -> {
            if (auction.isExpired()) {
                player.closeInventory();
            }
            switch (type) {
                case BIDDING_PRICE: {
                    // For example, a working price of 100 and a button price of 10 give 110.
                    // setBiddingPrice lifts any result below the auction's current bid up to that
                    // bid.
                    gui.setBiddingPrice(gui.getBiddingPrice() + price);
                    gui.refresh();
                    break;
                }
            }
        });
    }
    
    public static AuctionButton create(AuctionGUI gui, Auction auction, ButtonType type) {
        return new AuctionButton(gui, auction, type);
    }
    
    public static AuctionButton create(AuctionGUI gui, Auction auction, ButtonType type, double price) {
        return new AuctionButton(gui, auction, type, price);
    }

    /**
     * Every auction button reports itself as locked, whatever its type.
     */
    @Override
    public boolean isLocked() {
        return true;
    }

    public AuctionGUI getGUI() {
        return gui;
    }

    public Auction getAuction() {
        return auction;
    }

    public ButtonType getButtonType() {
        return type;
    }

    public double getPrice() {
        return price;
    }
}
