/*
 * A clickable slot in the auction menu, tied to one menu and one auction and tagged with a
 * ButtonType. ButtonBuilder makes these through the two factory methods, and only bidding-price
 * buttons get a non-zero step. On click, the base handling runs first. A task is then handed to
 * AsyncThread that closes the viewer's inventory if the auction has expired and, for bidding-price
 * buttons, shifts the menu's pending bid by the step and rebuilds the menu.
 */
package studio.torlenex.bukkit.globalmarketplus.auction.gui;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;

public class AuctionButton extends BaseButton {
    
    private final boolean enabled = true;
    private final AuctionMenu menu;
    private final Auction auction;
    private final ButtonType type;
    /**
     * Amount added to the menu's pending bid per click; 0.0 for every button made without a step.
     */
    private final double step;
    
    public AuctionButton(AuctionMenu menu, Auction auction, ButtonType type) {
        this.menu = menu;
        this.type = type;
        this.auction = auction;
        this.step = 0.0D;
    }
    
    public AuctionButton(AuctionMenu menu, Auction auction, ButtonType type, double size) {
        this.menu = menu;
        this.type = type;
        this.auction = auction;
        this.step = size;
    }
    
    @Override
    public void onClick(ClickType click, Player visitor, Map placeholders) {
        super.onClick(click, visitor, placeholders);
        AsyncThread.runEventNameAsync("InventoryClickEvent", () -> {
            if (auction.isExpired()) {
                visitor.closeInventory();
            }
            switch (type) {
                case BIDDING_PRICE:
                    // The menu clamps the sum up to the auction's current bid, so with a bid of
                    // 100 and a pending 110, a step of -50 gives 60, which is raised to 100.
                    menu.setBiddingPrice(menu.getBiddingPrice() + step);
                    menu.refresh();
                    break;
            }
        });
    }
    
    public static AuctionButton create(AuctionMenu menu, Auction auction, ButtonType type) {
        return new AuctionButton(menu, auction, type);
    }
    
    public static AuctionButton createWithStep(AuctionMenu menu, Auction auction, ButtonType type, double size) {
        return new AuctionButton(menu, auction, type, size);
    }
    
    @Override
    public boolean isPaged() {
        return enabled;
    }
    
    public AuctionMenu getMenu() {
        return menu;
    }
    
    public Auction getAuction() {
        return auction;
    }
    
    public ButtonType getButtonType() {
        return type;
    }
    
    public double getStep() {
        return step;
    }
}
