/*
 * A per-viewer inventory menu for one auction, identified by auctionUID. The constructor reads
 * title, size and flags from the language section of the AUCTION_GUI config, and seeds
 * biddingPrice from the auction's current bid. open fires a cancellable open event, rebuilds
 * placeholders and the inventory, and plays open effects. It then records the previous view as
 * parent and opens through MerchantCache, after a delay if one is set. createInventory is the
 * shared build step used by open and refresh. refresh and refreshButtons act only while the open
 * flag, set through setOpen and cleared by close, is true.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.auction;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.AuctionGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.AuctionGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class AuctionGUI implements CustomizableGUI {
    
    private final boolean enabled = true;
    private final GUIType guiType = GUIType.AUCTION;
    
    private final int guiSize;
    private final boolean autoRefresh, openAsync, buttonsLabel;
    /**
     * autoRefreshDelay falls back to -1 and the click cooldown to 0 when the keys are absent.
     */
    private final double autoRefreshDelay, buttonClickCooldown;

    private final String guiTitle;
    private final OpenSettings openEffects, closeEffects;
    private final long auctionUID;
    private final Player viewer;
    
    private GuiView openingGUI = null;
    /**
     * Working bid the viewer is building with bidding-price buttons. It starts at the auction's
     * bidding price and is kept at or above it by setBiddingPrice.
     */
    private double biddingPrice;
    private boolean opened = false;
    private long lastRefresh = 0;
    
    private Inventory inventory = null;
    private List customButtonList = new ArrayList();
    private Map placeholders = new HashMap();
    /**
     * Both slot maps are keyed by zero-based inventory index and are rebuilt by createInventory.
     */
    private Map<Integer, MenuButton> customButtonSlots = new HashMap();
    private Map<Integer, AuctionButton> keyButtonSlots = new HashMap();
    
    public AuctionGUI(long auctionUID, Player viewer) {
        this.auctionUID = auctionUID;
        this.viewer = viewer;
        Merchandise auction = GlobalMarket.getGlobalMarket().getMerchandise(auctionUID);
        // If the auction is gone or is not a bidding auction, biddingPrice stays 0.0.
        if (auction != null && auction.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            biddingPrice = ((Auction) auction).getBiddingPrice();
        }
        ProtectedConfig config = ConfigFile.AUCTION_GUI.getProtectedConfig();
        String language = MessageManager.getLanguage();
        guiTitle = config.getString(language + ".GUI-Title");
        guiSize = config.getInt(language + ".GUI-Size");
        openAsync = config.getBoolean(language + ".Open-With-Asynchronous", false);
        buttonsLabel = config.getBoolean(language + ".Buttons-Label", false);
        autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1);
        buttonClickCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0);
        // Effects get placeholders as they stand during construction, before
        // loadPlayerPlaceholders has filled the viewer's entries. If the auction is gone, this
        // call also closes the viewer's inventory.
        openEffects = new OpenSettings(ConfigFile.AUCTION_GUI, language + ".GUI-Effects.On-Open", viewer, getAllPlaceholders());
        closeEffects = new OpenSettings(ConfigFile.AUCTION_GUI, language + ".GUI-Effects.On-Close", viewer, getAllPlaceholders());
    }
    
    @Override
    public void open(boolean nonparent) {
        AuctionGUIOpenEvent event = new AuctionGUIOpenEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event stops everything before placeholders or the inventory are built.
        if (event.isCancelled()) {
            return;
        }
        loadPlayerPlaceholders();
        Inventory inventory = createInventory();
        // The inventory is built, and the field replaced, before the auction check. If the auction
        // has vanished, the built inventory is never shown.
        if (!isAuctionAvailable()) {
            return;
        }
        openEffects.playFor(viewer, placeholders);
        MerchantCache cache = MerchantCache.getCache(viewer);
        // The previous view becomes the parent only when all of these hold: this is not a
        // parentless open, a view is open, that view allows return, and it is not this same view
        // by view key.
        if (!nonparent && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            openingGUI = cache.getOpeningGUI();
        }
        Runnable runnable = () -> cache.openInventory(inventory, this);
        if (openEffects.getOpenDelay() > 0) {
            // The delay is in seconds and becomes server ticks at 20 per second. 1.5 gives 30
            // ticks; the cast truncates, so 0.04 gives 0.
            Scheduler.runLater(runnable, (long) (openEffects.getOpenDelay() * 20));
        } else {
            runnable.run();
        }
    }

    @Override
    public void refresh() {
        // Does nothing while the GUI is not marked open or while moving buttons is enabled.
        if (opened && !isMoveButtonsAllowed()) {
            loadPlayerPlaceholders();
            MerchantCache cache = MerchantCache.getCache(viewer);
            Inventory refreshed = createInventory();
            if (!isAuctionAvailable()) {
                return;
            }
            // Reopening swaps in the rebuilt inventory. lastRefresh is stored in epoch
            // milliseconds.
            cache.openInventory(refreshed, this);
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void refreshButtons() {
        if (opened && !isMoveButtonsAllowed()) {
            // Rebuilds only if a button currently placed is async-open. It then reloads only the
            // visible async-open buttons and writes them into the existing inventory, leaving
            // other slots as they are.
            if (customButtonSlots.values().stream().anyMatch(button -> button.isAsyncOpen())) {
                loadButtons().stream()
                        .filter(menuButton -> menuButton.canView(viewer) && menuButton.isAsyncOpen())
                        .forEach(menuButton -> {
                    // Config slots are one-based: slot 1 maps to index 0, and slots above guiSize
                    // are dropped.
                    menuButton.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                        customButtonSlots.put(slot - 1, menuButton);
                        inventory.setItem(slot - 1, menuButton.getItem());
                    });
                });
            }
            if (keyButtonSlots.values().stream().anyMatch(keyButton -> keyButton.isAsyncOpen())) {
                getKeyButtons().stream()
                        .filter(keyButton -> keyButton.canView(viewer) && keyButton.isAsyncOpen())
                        .forEach(keyButton -> {
                    keyButton.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                        keyButtonSlots.put(slot - 1, keyButton);
                        inventory.setItem(slot - 1, keyButton.getItem());
                    });
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void close() {
        AuctionGUICloseEvent event = new AuctionGUICloseEvent(viewer, this);
        // The close event is only announced; the effects play and the open flag clears whatever
        // listeners do.
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.playFor(viewer, placeholders);
        opened = false;
    }
    
    @Override
    public boolean isReturnAllowed() {
        return ConfigFile.AUCTION_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.AUCTION_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }
    
    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.AUCTION_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }
    
    @Override
    public boolean isSameView(GuiView view) {
        return view.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.AUCTION_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }
    
    @Override
    public String getViewKey() {
        // Two AuctionGUIs for the same viewer and auction produce equal keys, so isSameView treats
        // them as one view.
        JSONObject data = new JSONObject();
        data.put("GUIType", "AuctionGUI");
        data.put("Visitor", viewer.getUniqueId());
        data.put("AuctionUID", auctionUID);
        return data.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        customButtonSlots.clear();
        keyButtonSlots.clear();
        // Clears both slot maps first, so slots from an earlier build cannot linger. The title is
        // formatted with the placeholders current at build time.
        Inventory inventory = MarketUtils.createInventory(guiSize, MessageManager.formatMessage(viewer, guiTitle, getAllPlaceholders()));
        loadButtons().stream()
                .filter(menuButton -> menuButton.canView(viewer))
                .forEach(menuButton -> {
            menuButton.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                customButtonSlots.put(slot - 1, menuButton);
                inventory.setItem(slot - 1, menuButton.getItem());
            });
        });
        // Key buttons are placed after custom buttons. In a shared slot the key button's item
        // shows, while both maps keep an entry for that index.
        getKeyButtons().stream()
                .filter(keyButton -> keyButton.canView(viewer))
                .forEach(keyButton -> {
            keyButton.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                keyButtonSlots.put(slot - 1, keyButton);
                inventory.setItem(slot - 1, keyButton.getItem());
            });
        });
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<MenuButton> loadButtons() {
        Map map = getAllPlaceholders();
        // Each key under Custom-Buttons is loaded through the MenuButton factory at its full path.
        // All of them share one placeholder map built at the start.
        return ConfigFile.AUCTION_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons")
                .getKeys(false)
                .stream().map(key -> MenuButton.getFactory().load(this, ConfigFile.AUCTION_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + key, viewer, map))
                .collect(Collectors.toList());
    }

    @Override
    public List<AuctionButton> getKeyButtons() {
        // A fresh factory per call means key buttons always reflect the current config and auction
        // state.
        return new AuctionButtonFactory(this).loadButtons().getButtons();
    }

    @Override
    public Map getAllPlaceholders() {
        // Layers are applied in order: message placeholders, the viewer's placeholders, then
        // auction values, with later layers overriding earlier ones on the same key. A
        // biddingPrice of 150 shows as "150.0" for {dynamicBiddingPrice}.
        Map map = MessageManager.getPlaceholders();
        map.putAll(placeholders);
        Merchandise auction = GlobalMarket.getGlobalMarket().getMerchandise(auctionUID);
        if (auction != null && auction.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            map.putAll(MarketUtils.getAuctionPlaceholders((Auction) auction));
            map.put("{dynamicBiddingPrice}", String.valueOf(biddingPrice));
        } else {
            // The auction is no longer available, so the viewer's inventory is closed
            if (viewer != null) {
                viewer.closeInventory();
            }
            return map;
        }
        return map;
    }
    
    /**
     * Same availability test used by the constructor, getAllPlaceholders and setBiddingPrice.
     */
    private boolean isAuctionAvailable() {
        Merchandise auction = GlobalMarket.getGlobalMarket().getMerchandise(auctionUID);
        return auction != null && auction.getMerchandiseType().equals(MerchandiseType.BIDDING);
    }
    
    private void loadPlayerPlaceholders() {
        // Replaces, not merges, so entries from a previous viewer state do not survive.
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(viewer.getUniqueId()));
    }

    public void setBiddingPrice(double biddingPrice) {
        Merchandise auction = GlobalMarket.getGlobalMarket().getMerchandise(auctionUID);
        if (auction != null && auction.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            Auction bidding = (Auction) auction;
            // Clamps to the auction's current bid. With a current bid of 100, a request of 80
            // stores 100 and 120 stores 120. If the auction is gone, the call changes nothing.
            if (biddingPrice < bidding.getBiddingPrice()) {
                biddingPrice = bidding.getBiddingPrice();
            }
            this.biddingPrice = biddingPrice;
        }
    }
    
    public static AuctionGUI create(long auctionUID, Player viewer) {
        return new AuctionGUI(auctionUID, viewer);
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public GUIType getType() {
        return guiType;
    }

    @Override
    public int getSize() {
        return guiSize;
    }

    @Override
    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    @Override
    public boolean isAsyncOpen() {
        return openAsync;
    }

    @Override
    public boolean hasButtonLabels() {
        return buttonsLabel;
    }

    @Override
    public double getRefreshDelay() {
        return autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return buttonClickCooldown;
    }
    
    public long getAuctionUID() {
        return auctionUID;
    }

    @Override
    public String getTitle() {
        return guiTitle;
    }

    public Player getViewer() {
        return viewer;
    }

    @Override
    public OpenSettings getOpenEffects() {
        return openEffects;
    }

    @Override
    public OpenSettings getCloseEffects() {
        return closeEffects;
    }

    public double getBiddingPrice() {
        return biddingPrice;
    }

    @Override
    public GuiView getParent() {
        return openingGUI;
    }
    
    @Override
    public boolean isOpen() {
        return opened;
    }
    
    @Override
    public void setOpen(boolean opened) {
        // refresh and refreshButtons stay inert until this sets the flag true; close sets it back
        // to false.
        this.opened = opened;
    }
    
    @Override
    public long getLastRefresh() {
        return lastRefresh;
    }

    @Override
    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List getButtons() {
        return customButtonList;
    }

    public void setCustomButtonList(List customButtonList) {
        this.customButtonList = customButtonList;
    }

    public Map getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map getButtonMap() {
        return customButtonSlots;
    }

    /**
     * Replaces the map object; createInventory clears whichever map is current at that time.
     */
    public void setCustomButtonSlots(Map customButtonSlots) {
        this.customButtonSlots = customButtonSlots;
    }

    @Override
    public Map getKeyButtonSlots() {
        return keyButtonSlots;
    }

    public void setKeyButtonSlots(Map keyButtonSlots) {
        this.keyButtonSlots = keyButtonSlots;
    }
}
