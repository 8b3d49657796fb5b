/*
 * Produces the key buttons of an auction menu from the current language's Key-Buttons config
 * section. build looks up the menu's auction again. If it is a bidding auction, build adds, in
 * this order, the auction's item button, one price-step button per numeric key under
 * Bidding-Price, and a top-bidder button when someone has bid. The list is owned by the builder
 * and refilled on each build, and AuctionMenu reads it through getButtons.
 */
package studio.torlenex.bukkit.globalmarketplus.auction.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class ButtonBuilder {
    
    private final AuctionMenu menu;
    /**
     * Filled by build; left empty when the auction cannot be found or is not a bidding auction.
     */
    private final List<AuctionButton> buttons = new ArrayList<>();
    
    public ButtonBuilder(AuctionMenu menu) {
        this.menu = menu;
    }
    
    public AuctionButton createAuctionButton(Auction auction, ConfigFile file, ConfigurationSection configurationSection, Player viewer, Map placeholders) {
        AuctionButton button = AuctionButton.create(menu, auction, ButtonType.AUCTION);
        ConfigurationSection section = configurationSection.getConfigurationSection("Auction");
        // Shows the auctioned item itself, styled by the Auction subsection, with the item's own
        // meta shown only when Display-Item-Meta is set.
        button.loadFromItem(auction.getItem(), file.getConfig(), file.getFileName(), section.getCurrentPath(), viewer, placeholders, section.getBoolean("Display-Item-Meta"));
        return button;
    }
    
    public AuctionButton createTopBidderButton(Auction auction, UUID uid, ConfigFile file, ConfigurationSection configurationSection, Player viewer, Map placeholders) {
        AuctionButton button = AuctionButton.create(menu, auction, ButtonType.TOP_BIDDER);
        Merchant topBidder = Merchant.getMerchant(uid);
        ConfigurationSection section = configurationSection.getConfigurationSection("Top-Bidder");
        // Shows the top bidder's profile head, styled by the Top-Bidder subsection, under the same
        // Display-Item-Meta rule.
        button.loadFromItem(topBidder.getProfile().getHead(), file.getConfig(), file.getFileName(), section.getCurrentPath(), viewer, placeholders, section.getBoolean("Display-Item-Meta"));
        return button;
    }
    
    public List<AuctionButton> createBiddingPriceButtons(Auction auction, ConfigFile file, ConfigurationSection configurationSection, Player viewer, Map placeholders) {
        List<AuctionButton> buttons = new ArrayList<>();
        ConfigurationSection section = configurationSection.getConfigurationSection("Bidding-Price");
        // Each numeric key becomes a step: a key of 10 adds 10 to the pending bid per click and
        // 0.5 adds half a unit, while non-numeric keys are skipped; each button's look comes from
        // its own key's path.
        section.getKeys(false).stream().filter(key -> MessageSender.isDouble(key)).forEach(key -> {
            double step = Double.valueOf(key);
            AuctionButton button = AuctionButton.createWithStep(menu, auction, ButtonType.BIDDING_PRICE, step);
            String path = section.getCurrentPath() + "." + key;
            button.load(file.getConfig(), file.getFileName(), path, viewer, placeholders);
            buttons.add(button);
        });
        return buttons;
    }
    
    public ButtonBuilder build() {
        // Cleared first so building twice does not duplicate buttons.
        buttons.clear();
        ConfigFile file = ConfigFile.AUCTION_GUI;
        ConfigurationSection configurationSection = file.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Key-Buttons");
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(menu.getAuctionId());
        if (merchandise != null && merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            Auction auction = (Auction) merchandise;
            Player viewer = menu.getViewer();
            // One placeholder map is built here and shared by all key buttons of this build.
            Map placeholders = createPlaceholders(auction);
            
            buttons.add(createAuctionButton(auction, file, configurationSection, viewer, placeholders));
            buttons.addAll(createBiddingPriceButtons(auction, file, configurationSection, viewer, placeholders));
            if (auction.getTopBidder() != null) {
                buttons.add(createTopBidderButton(auction, auction.getTopBidder(), file, configurationSection, viewer, placeholders));
            }
            return this;
        }
        
        return this;
    }
    
    public Map createPlaceholders(Auction auction) {
        // Starts from the menu's full placeholder set and layers the auction's placeholders on
        // top.
        Map placeholders = menu.getPlaceholders();
        placeholders.putAll(MessageSender.getAuctionPlaceholders(auction));
        return placeholders;
    }
    
    public AuctionMenu getMenu() {
        return menu;
    }
    
    public List<AuctionButton> getButtons() {
        return buttons;
    }
}
