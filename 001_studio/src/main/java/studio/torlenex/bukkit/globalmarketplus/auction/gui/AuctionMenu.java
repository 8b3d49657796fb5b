/*
 * Builds and manages one player's chest view of a single auction, where custom buttons from the
 * AUCTION_GUI config sit beside key buttons made by ButtonBuilder and the player can nudge a
 * pending bid. open fires a cancellable open event, loads the viewer's merchant placeholders,
 * builds the inventory and shows it through the player's MerchantCache, optionally after a delay.
 * createInventory records which button sits in each slot in two maps, custom buttons in
 * slotButtons and key buttons in bidButtons, and refresh and autoRefresh rebuild them. The auction
 * is looked up again by ID on every placeholder build and price change, so its removal is noticed
 * at those points.
 */
package studio.torlenex.bukkit.globalmarketplus.auction.gui;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.AuctionGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.AuctionGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.ListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class AuctionMenu implements ListGUI {
    
    private final boolean enabled = true;
    private final MenuType guiType = MenuType.AUCTION;
    private final int size;
    private final boolean autoRefresh;
    private final boolean asyncOpen;
    private final double autoRefreshDelay;
    private final double cooldown;
    private final long auctionId;
    private final String title;
    private final Player viewer;
    private final ActionSetImpl openEffects;
    private final ActionSetImpl closeEffects;
    /**
     * Pending bid shown as {dynamicBiddingPrice}; it starts at the auction's current bid, or 0.0
     * when the ID does not resolve to a bidding auction, and setBiddingPrice never lets it fall
     * below the live bid.
     */
    private double biddingPrice;
    
    private GUI previousGUI = null;
    private boolean open = false;
    private long lastRefresh = 0L;
    private Inventory inventory = null;
    private List items = new ArrayList<>();
    /**
     * Viewer's merchant placeholders, refilled by loadPlaceholders on open and refresh;
     * getPlaceholders layers them over the defaults.
     */
    private Map placeholders = new HashMap<>();
    /**
     * Zero-based inventory index mapped to the custom button drawn there.
     */
    private Map<Integer, BaseButton> slotButtons = new HashMap<>();
    /**
     * Zero-based inventory index mapped to the key button (auction item, price step or top bidder)
     * drawn there.
     */
    private Map<Integer, AuctionButton> bidButtons = new HashMap<>();
    
    public AuctionMenu(long auctionId, Player visitor) {
        this.auctionId = auctionId;
        this.viewer = visitor;
        
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(auctionId);
        if (merchandise != null && merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            this.biddingPrice = ((Auction) merchandise).getBiddingPrice();
        }
        
        // Every setting is read under the current language's section, so each language can shape
        // the menu differently; missing flags default to off, the refresh delay to -1.0 and the
        // click cooldown to 0.0.
        ProtectedConfig config = ConfigFile.AUCTION_GUI.getProtectedConfig();
        String lang = MessageUtil.getLanguage();
        this.title = config.getString(lang + ".GUI-Title");
        this.size = config.getInt(lang + ".GUI-Size");
        this.asyncOpen = config.getBoolean(lang + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(lang + ".Auto-Refresh.Enabled", false);
        this.autoRefreshDelay = config.getDouble(lang + ".Auto-Refresh.Delay", -1.0);
        this.cooldown = config.getDouble(lang + ".Cooldown-Of-Button-Click", 0.0D);
        // The placeholders field is still empty here, so these action sets get only the default
        // and auction placeholders; getPlaceholders may also close the viewer's inventory at this
        // point if the auction is not a live bidding one.
        this.openEffects = new ActionSetImpl(ConfigFile.AUCTION_GUI, lang + ".GUI-Effects.On-Open", visitor, getPlaceholders());
        this.closeEffects = new ActionSetImpl(ConfigFile.AUCTION_GUI, lang + ".GUI-Effects.On-Close", visitor, getPlaceholders());
    }
    
    @Override
    public void open(boolean knowPrevious) {
        AuctionGUIOpenEvent event = new AuctionGUIOpenEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        
        // A listener cancelling the event stops the open before any placeholder, inventory or
        // effect work happens.
        if (event.isCancelled()) {
            return;
        }
        
        // Placeholders must be loaded before createInventory, since the title and buttons are
        // formatted from them.
        loadPlaceholders();
        Inventory inv = createInventory();
        openEffects.execute(viewer, placeholders);
        MerchantCache cache = MerchantCache.getCache(viewer);
        // The menu the player is leaving is remembered only when the caller has not already set up
        // the back link, that menu permits returning, and it is not this same menu (same viewer
        // and auction).
        if (!knowPrevious && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            previousGUI = cache.getOpeningGUI();
        }
        
        Runnable runnable = () -> {
            cache.openInventory(inv, this);
        };
        // The open delay is taken as seconds and turned into server ticks at 20 per second, so 1.5
        // waits 30 ticks; zero or less opens at once.
        if (openEffects.getOpenDelay() > 0) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, (long)(openEffects.getOpenDelay() * 20));
        } else {
            runnable.run();
        }
    }
    
    @Override
    public void refresh() {
        // Skipped when the menu is closed or when buttons may be moved, so a rebuild never undoes
        // a player's rearrangement; otherwise the whole inventory is rebuilt and reopened with
        // fresh placeholders.
        if (open && !isAllowMoveButtons()) {
            loadPlaceholders();
            Inventory newInv = createInventory();
            MerchantCache.getCache(viewer).openInventory(newInv, this);
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void autoRefresh() {
        if (open && !isAllowMoveButtons()) {
            // A group is redrawn only when at least one of its currently placed buttons is
            // refreshable; then freshly loaded refreshable buttons overwrite their slots in the
            // existing inventory without reopening it.
            if (slotButtons.values().stream().anyMatch(b -> b.isRefreshable())) {
                getButtons().stream().filter(button -> button.checkPermission(viewer) && button.isRefreshable()).forEach(button -> {
                    // Config slots are 1-based and capped at the menu size, so with size 54, slot
                    // 54 goes to index 53 and slot 55 is dropped.
                    button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                        slotButtons.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }
            if (bidButtons.values().stream().anyMatch(b -> b.isRefreshable())) {
                getPageItems().stream().filter(button -> button.checkPermission(viewer) && button.isRefreshable()).forEach(button -> {
                    button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                        bidButtons.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void close() {
        AuctionGUICloseEvent event = new AuctionGUICloseEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        // Close effects use the placeholders last loaded by open or refresh; the close event's
        // outcome is not consulted.
        closeEffects.execute(viewer, placeholders);
        open = false;
    }
    
    @Override
    public boolean isAllowToReturn() {
        // These flags are read from the live config on every call instead of being fixed at
        // construction like the fields above.
        return ConfigFile.AUCTION_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }
    
    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.AUCTION_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }
    
    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.AUCTION_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }
    
    @Override
    public boolean isSameGUI(GUI gui) {
        // Menus match when their identifier strings are equal, meaning the same type, viewer and
        // auction.
        return gui.getIdentifier().equals(getIdentifier());
    }
    
    @Override
    public String getViewPermission() {
        return ConfigFile.AUCTION_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }
    
    @Override
    public String getIdentifier() {
        // The identifier holds the GUI type, viewer UUID and auction ID, so two menus for one
        // player and one auction compare equal.
        JSONObject json = new JSONObject();
        json.put("GUIType", "AuctionGUI");
        json.put("Visitor", viewer.getUniqueId());
        json.put("AuctionUID", auctionId);
        return json.toJSONString();
    }
    
    @Override
    public Inventory createInventory() {
        // Both maps are cleared first so slots from the previous build do not linger.
        slotButtons.clear();
        bidButtons.clear();
        
        Inventory inv = MessageSender.createInventory(size, MessageUtil.formatMessage(viewer, title, getPlaceholders()));
        
        getButtons().stream().filter(button -> button.checkPermission(viewer)).forEach(button -> {
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                slotButtons.put(slot - 1, button);
                inv.setItem(slot - 1, button.getItem());
            });
        });
        
        // Key buttons are placed after custom ones, so when both claim a slot the key button's
        // item is shown while each map still lists its own button there.
        getPageItems().stream().filter(button -> button.checkPermission(viewer)).forEach(button -> {
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                bidButtons.put(slot - 1, button);
                inv.setItem(slot - 1, button.getItem());
            });
        });
        
        inventory = inv;
        return inv;
    }
    
    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        // Placeholders are computed once and shared by every button loaded from the language's
        // Custom-Buttons keys.
        return ConfigFile.AUCTION_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(key -> BaseButton.getLoader().load(ConfigFile.AUCTION_GUI, MessageUtil.getLanguage() + ".Custom-Buttons" + "." + key, viewer, placeholders)).collect(Collectors.toList());
    }
    
    @Override
    public List<AuctionButton> getPageItems() {
        // A new builder is made on each call, so the key buttons are reloaded from config and from
        // the auction every time.
        return new ButtonBuilder(this).build().getButtons();
    }
    
    @Override
    public Map getPlaceholders() {
        // Later puts win: defaults first, then the viewer's merchant placeholders, then the
        // auction's, then the pending bid.
        Map map = MessageUtil.getDefaultPlaceholders();
        map.putAll(placeholders);
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(auctionId);
        if (merchandise != null && merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            map.putAll(MessageSender.getAuctionPlaceholders((Auction) merchandise));
            map.put("{dynamicBiddingPrice}", String.valueOf(biddingPrice));
            return map;
        }
        
        // The auction is gone or no longer open for bids, so the menu is closed
        if (viewer != null) {
            viewer.closeInventory();
        }
        
        return map;
    }
    
    private void loadPlaceholders() {
        // Cleared first so values from a previous load do not survive.
        placeholders.clear();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(viewer.getUniqueId()));
    }
    
    public void setBiddingPrice(double price) {
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(auctionId);
        // Only a live bidding auction accepts a new price; otherwise the pending bid is left as
        // is.
        if (merchandise != null && merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            Auction auction = (Auction) merchandise;
            // Clamp to the auction's current bid, so asking for 90 when it stands at 100 stores
            // 100.
            if (price < auction.getBiddingPrice()) {
                price = auction.getBiddingPrice();
            }
            biddingPrice = price;
        }
    }
    
    public static AuctionMenu create(long auctionId, Player visitor) {
        return new AuctionMenu(auctionId, visitor);
    }
    
    @Override
    public boolean isPaged() {
        return enabled;
    }
    
    @Override
    public MenuType getType() {
        return guiType;
    }
    
    @Override
    public int getSize() {
        return size;
    }
    
    @Override
    public boolean isAutoRefresh() {
        return autoRefresh;
    }
    
    @Override
    public boolean isOpenAsynchronously() {
        return asyncOpen;
    }
    
    @Override
    public double getAutoRefreshDelay() {
        return autoRefreshDelay;
    }
    
    @Override
    public double getClickCooldown() {
        return cooldown;
    }
    
    public long getAuctionId() {
        return auctionId;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    public Player getViewer() {
        return viewer;
    }
    
    @Override
    public ActionSetImpl getOpenEffects() {
        return openEffects;
    }
    
    @Override
    public ActionSetImpl getCloseEffects() {
        return closeEffects;
    }
    
    public double getBiddingPrice() {
        return biddingPrice;
    }
    
    @Override
    public GUI getPreviousGUI() {
        return previousGUI;
    }
    
    @Override
    public boolean isOpened() {
        return open;
    }
    
    @Override
    public void setOpened(boolean isOpened) {
        open = isOpened;
    }
    
    @Override
    public long getLastRefreshTime() {
        return lastRefresh;
    }
    
    @Override
    public void setLastRefreshTime(long time) {
        lastRefresh = time;
    }
    
    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
    
    @Override
    public List getCachedButtons() {
        return items;
    }
    
    public void setItems(List items) {
        this.items = items;
    }
    
    public Map getPlaceholderMap() {
        return placeholders;
    }
    
    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }
    
    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return slotButtons;
    }
    
    public void setSlotButtons(Map slotButtons) {
        this.slotButtons = slotButtons;
    }
    
    @Override
    public Map<Integer, AuctionButton> getPageSlots() {
        return bidButtons;
    }
    
    public void setBidButtons(Map bidButtons) {
        this.bidButtons = bidButtons;
    }
}
