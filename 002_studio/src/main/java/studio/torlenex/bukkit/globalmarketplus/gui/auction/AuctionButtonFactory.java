/*
 * Builds the key buttons of the auction menu from the "<language>.Key-Buttons" section of the
 * AUCTION_GUI config. loadButtons drives the process: it clears the list and looks up the
 * merchandise by the GUI's auction UID. Only when that merchandise is a BIDDING auction does it
 * build one placeholder map and share it among every button. It then adds the item button, one
 * button per numeric key under Bidding-Price, and, when a top bidder exists, a button showing that
 * bidder's head. Each create method makes its config sub-section first if it is absent.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.auction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class AuctionButtonFactory {

    private final AuctionGUI gui;
    /**
     * Filled by loadButtons in a fixed order: auction item, bidding-price buttons, then top
     * bidder. It is cleared at the start of each load.
     */
    private final List buttons = new ArrayList();
    
    public AuctionButtonFactory(AuctionGUI gui) {
        this.gui = gui;
    }
    
    public AuctionButton createAuctionButton(Auction auction, ConfigFile configFile, ConfigurationSection guiSection, Player player, Map placeholders) {
        AuctionButton button = AuctionButton.create(gui, auction, ButtonType.AUCTION);
        String section = "Auction";
        // Creates the missing sub-section at the same absolute path in the protected config, so
        // the lookup two lines down can return it.
        if (!guiSection.contains(section)) {
            configFile.getProtectedConfig().createSection(guiSection.getCurrentPath() + "." + section);
        }
        ConfigurationSection config = guiSection.getConfigurationSection(section);
        // The auction's own item is the icon. Display-Item-Meta reads as false when the key is
        // absent, following Bukkit's getBoolean default.
        button.loadWithItem(gui, auction.getItem(), configFile.getConfig(), configFile.getFileName(), config.getCurrentPath(), player, placeholders, config.getBoolean("Display-Item-Meta"));
        return button;
    }
    
    public AuctionButton createTopBidderButton(Auction auction, UUID merchantUID, ConfigFile configFile, ConfigurationSection guiSection, Player player, Map placeholders) {
        AuctionButton button = AuctionButton.create(gui, auction, ButtonType.TOP_BIDDER);
        String section = "Top-Bidder";
        if (!guiSection.contains(section)) {
            configFile.getProtectedConfig().createSection(guiSection.getCurrentPath() + "." + section);
        }
        // The top bidder's merchant record supplies the profile head used as this button's icon.
        Merchant merchant = Merchant.getMerchant(merchantUID);
        ConfigurationSection config = guiSection.getConfigurationSection(section);
        button.loadWithItem(gui, merchant.getProfile().getHead(), configFile.getConfig(), configFile.getFileName(), config.getCurrentPath(), player, placeholders, config.getBoolean("Display-Item-Meta"));
        return button;
    }
    
    public List createBiddingPriceButtons(Auction auction, ConfigFile configFile, ConfigurationSection guiSection, Player player, Map placeholders) {
        List biddingButtons = new ArrayList();
        String section = "Bidding-Price";
        if (!guiSection.contains(section)) {
            configFile.getProtectedConfig().createSection(guiSection.getCurrentPath() + "." + section);
        }
        ConfigurationSection config = guiSection.getConfigurationSection(section);
        // Only keys that parse as numbers become buttons. With keys "10", "50.5" and "Label", two
        // buttons are built, priced 10.0 and 50.5, and "Label" is skipped.
        config.getKeys(false).stream().filter(key -> MarketUtils.isDouble(key)).forEach(key -> {
            double price = Double.valueOf(key);
            AuctionButton button = AuctionButton.create(gui, auction, ButtonType.BIDDING_PRICE, price);
            // Each bidding button loads its look from the sub-section named by its own price key.
            String buttonSection =  config.getCurrentPath() + "." + key;
            button.load(gui, configFile.getConfig(), configFile.getFileName(), buttonSection, player, placeholders);
            biddingButtons.add(button);
        });
        return biddingButtons;
    }
    
    public AuctionButtonFactory loadButtons() {
        buttons.clear();
        ConfigFile configFile = ConfigFile.AUCTION_GUI;
        ConfigurationSection guiSection = configFile.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Key-Buttons");
        Merchandise auctionBase = GlobalMarket.getGlobalMarket().getMerchandise(gui.getAuctionUID());
        // A missing or non-bidding merchandise leaves the list empty, and the factory is still
        // returned for chaining.
        if (auctionBase != null && auctionBase.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            Auction auction = (Auction) auctionBase;
            Player player = gui.getViewer();
            Map placeholders = buildPlaceholders(auction);
            buttons.add(createAuctionButton(auction, configFile, guiSection, player, placeholders));
            buttons.addAll(createBiddingPriceButtons(auction, configFile, guiSection, player, placeholders));
            // The top-bidder button is added only when the auction has a top bidder.
            if (auction.getTopBidder() != null) {
                buttons.add(createTopBidderButton(auction, auction.getTopBidder(), configFile, guiSection, player, placeholders));
            }
            return this;
        }
        return this;
    }
    
    public Map buildPlaceholders(Auction auction) {
        // Auction placeholders are added after the GUI's own, so they win on any shared key.
        Map placeholders = gui.getAllPlaceholders();
        placeholders.putAll(MarketUtils.getAuctionPlaceholders(auction));
        return placeholders;
    }
    
    public AuctionGUI getGUI() {
        return gui;
    }

    public List getButtons() {
        return buttons;
    }
}
