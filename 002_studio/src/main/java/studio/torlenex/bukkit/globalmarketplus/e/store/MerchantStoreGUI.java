/*
 * Shows a visitor a paged store of one merchant's merchandise, using the style config chosen by
 * the merchant's profile or the default store config. A filter keeps the merchant's own unexpired
 * items in the profile category and, if a type is set, of that type. open and refresh re-run the
 * filter and cache the list and the count that paging depends on. createInventory lays out the
 * configured custom buttons first, then the current page's merchandise buttons built by
 * MerchandisePaginator, tracking each kind in its own slot map. Page numbers run from 1 to
 * getPageEnd and wrap around in getNextPage and getPreviousPage.
 */
package studio.torlenex.bukkit.globalmarketplus.e.store;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantStoreGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantStoreGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui2.RefreshableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

/**
 * 
 * 商人商店菜单
 * 
 */
public final class MerchantStoreGUI implements RefreshableGUI {

    private final GUIType feature = GUIType.MERCHANT_STORE;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsynchronously;
    private final boolean buttonsLabel;
    private final double refreshDelay;
    private final double cooldown;
    private final UUID uniqueId;
    private final Player player;
    private final Merchant merchant;
    private final ProtectedConfig config;
    private final String title;
    private final OpenSettings openEffects;
    private final OpenSettings closeEffects;
    /**
     * Built once in the constructor, but it reads merchandiseType each time it is tested, so
     * setMerchandiseType takes effect on the next open or refresh without replacing the predicate.
     */
    private final Predicate<Merchandise> filter;
    /**
     * Number of merchandise slots on one page, counted from the Merchandise-Buttons section;
     * getPageEnd divides by it.
     */
    private final int pageSize;

    private GuiView returnGUI = null;
    /**
     * 1-based current page; setPage clamps it to the range 1 to getPageEnd.
     */
    private int page = 1;
    /**
     * Count from the last filter run; it drives the page count and the page placeholders.
     */
    private int merchandiseCount = 0;
    private boolean opened = false;
    private long lastUpdate = 0;
    private Inventory inventory = null;
    private MerchandiseType merchandiseType = MerchandiseType.ANY;
    private List buttons = new ArrayList();
    private List merchandises = new ArrayList();
    private Map placeholders = new HashMap();
    private Map extraPlaceholders = new HashMap();
    /**
     * Custom buttons keyed by 0-based inventory index.
     */
    private Map<Integer, MenuButton> slotMap = new HashMap<>();
    /**
     * The current page's merchandise buttons keyed by 0-based index, kept apart from slotMap so
     * refreshButtons can update each kind separately.
     */
    private Map<Integer, MerchandiseButton> customSlotMap = new HashMap<>();

    public MerchantStoreGUI(UUID uniqueId, Player player) {
        this.player = player;
        this.uniqueId = uniqueId;
        this.merchant = Merchant.getMerchant(uniqueId);
        // A null style, or one that is not a registered loader, falls back to the default store
        // config (see getStoreConfig).
        this.config = getStoreConfig(merchant.getProfile().getStoreStyle());
        String language = MessageManager.getLanguage();
        // pageSize is assigned before getAllPlaceholders is first called below, because that call
        // reaches getPageEnd, which divides by pageSize.
        this.pageSize = MerchandisePaginator.getSlots(config.getConfigurationSection(language + ".Merchandise-Buttons")).size();

        title = config.getString(language + ".GUI-Title");
        size = config.getInt(language + ".GUI-Size");
        openAsynchronously = config.getBoolean(language + ".Open-With-Asynchronous", false);
        buttonsLabel = config.getBoolean(language + ".Buttons-Label", false);
        autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        refreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1);
        cooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0);
        // At this point the placeholder maps are still empty and merchandiseCount is 0, so the
        // page placeholders come out as page 1 of 1, with next and previous both 1.
        openEffects = new OpenSettings(config.getConfig(), language + ".GUI-Effects.On-Open", player, getAllPlaceholders());
        closeEffects = new OpenSettings(config.getConfig(), language + ".GUI-Effects.On-Close", player, getAllPlaceholders());
        filter = m -> {
            // Rejects expired items, items outside the merchant profile's category, and items
            // owned by anyone other than the target merchant. Among the rest, ANY accepts every
            // type and any other value requires an exact match.
            if (m.isExpired() || !merchant.getProfile().getCategory().matches(m) || !m.getOwnerUUID().equals(uniqueId)) {
                return false;
            }
            return merchandiseType.equals(MerchandiseType.ANY) ? true : m.getMerchandiseType().equals(merchandiseType);
        };
        // Fetched here so a getKeyButtons call made before open already has data; open fetches the
        // list again.
        this.merchandises = GlobalMarket.getGlobalMarket().getMerchandises(filter);
        this.merchandiseCount = GlobalMarket.getGlobalMarket().getMerchandises(filter).size();
    }

    @Override
    public void open(boolean isReload) {
        MerchantStoreGUIOpenEvent event = new MerchantStoreGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        refreshPlaceholders();
        // The list and count are reloaded before createInventory, so the page buttons and
        // {maxpage} match the market at open time. The current page is kept as it is.
        merchandises = GlobalMarket.getGlobalMarket().getMerchandises(filter);
        merchandiseCount = GlobalMarket.getGlobalMarket().getMerchandises(filter).size();
        Inventory inventory = createInventory();
        openEffects.playEffects(player, this.placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // Records the previous view as the return target only on a fresh open, and only when that
        // view allows returning and is a different visitor/target view.
        if (!isReload && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            returnGUI = cache.getOpeningGUI();
        }
        Runnable runnable = () -> cache.openInventory(inventory, this);
        // The delay in seconds is turned into ticks at 20 per second, so 0.5 becomes 10; the cast
        // drops any fraction.
        if (openEffects.getOpenDelay() > 0) {
            Scheduler.runLater(runnable, (long) (openEffects.getOpenDelay() * 20));
            return;
        }
        runnable.run();
    }

    @Override
    public void refresh() {
        // Besides rebuilding the inventory, this also re-runs the filter and stamps lastUpdate.
        if (opened && !isMoveButtonsAllowed()) {
            refreshPlaceholders();
            merchandises = GlobalMarket.getGlobalMarket().getMerchandises(filter);
            merchandiseCount = GlobalMarket.getGlobalMarket().getMerchandises(filter).size();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void refreshButtons() {
        if (opened && !isMoveButtonsAllowed()) {
            // Reloads every custom button and rewrites, in place, only the visible async ones; it
            // runs only if some current custom button is async.
            if (slotMap.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                getButtons().stream().filter(b -> b.canView(player) && b.isAsyncOpen()).forEach(b -> {
                    b.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                        slotMap.put(slot - 1, b);
                        inventory.setItem(slot - 1, b.getItem());
                    });
                });
            }
            // A merchandise slot is rewritten only when both the button now in that slot and the
            // newly built button for the same index are async. Newly shown slots, and slots whose
            // current button is not async, keep their drawn item.
            if (customSlotMap.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                getKeyButtons().stream().filter(b -> (b.getSlotIndex() + 1) <= size && b.canView(player)).filter(b -> b.isAsyncOpen()).filter(b -> {
                    return customSlotMap.get(b.getSlotIndex()) != null && customSlotMap.get(b.getSlotIndex()).isAsyncOpen();
                }).forEach(b -> {
                    customSlotMap.put(b.getSlotIndex(), b);
                    inventory.setItem(b.getSlotIndex(), b.getItem());
                });
            }
            lastUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        MerchantStoreGUICloseEvent event = new MerchantStoreGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // The close event's result is not checked, so the effects always play and the open flag is
        // always cleared.
        closeEffects.playEffects(player, placeholders);
        opened = false;
    }

    @Override
    public boolean isReturnAllowed() {
        return config.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return config.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return config.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }
    
    @Override
    public boolean isSameView(GuiView guiView) {
        return guiView.getViewKey().equals(getViewKey());
    }

    /**
     * Ceiling of count over page size, with a floor of 1. For example, 45 items at 21 per page
     * give 2 with remainder 3, so 3 pages; 42 items give exactly 2; 0 items give 0, which is
     * raised to 1.
     */
    @Override
    public int getPageEnd() {
        int i = merchandiseCount % pageSize == 0 ? merchandiseCount / pageSize : (merchandiseCount / pageSize) + 1;
        return i < 1 ? 1 : i;
    }

    @Override
    public String getViewPermission() {
        return config.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("GUIType", "MerchantStoreGUI");
        jsonObject.put("Visitor", player.getUniqueId());
        jsonObject.put("Target", uniqueId);
        return jsonObject.toJSONString();
    }

    /**
     * Both maps are cleared first. Custom buttons are placed before merchandise buttons, so a
     * merchandise button sharing a slot replaces the custom item in the inventory, while the
     * custom button still stays in slotMap.
     */
    @Override
    public Inventory createInventory() {
        slotMap.clear();
        customSlotMap.clear();
        Inventory inv = MarketUtils.createInventory(size, MessageManager.formatMessage(player, title, getAllPlaceholders()));
        getButtons().stream().filter(b -> b.canView(player)).forEach(b -> {
            b.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                slotMap.put(slot - 1, b);
                inv.setItem(slot - 1, b.getItem());
            });
        });
        // getSlotIndex + 1 is the 1-based slot, so this applies the same slot <= size rule as the
        // custom buttons.
        getKeyButtons().stream().filter(b -> (b.getSlotIndex() + 1) <= size && b.canView(player)).forEach(b -> {
            customSlotMap.put(b.getSlotIndex(), b);
            inv.setItem(b.getSlotIndex(), b.getItem());
        });
        // Kept so refreshButtons can update this inventory in place.
        inventory = inv;
        return inv;
    }

    @Override
    public List<MenuButton> getButtons() {
        Map placeholders = getAllPlaceholders();
        Map descHolders = new HashMap<>();
        // Custom buttons get the store description under the !description! key, in a map separate
        // from the general placeholders.
        descHolders.put("!description!", merchant.getStore().getDisplayStoredescription());
        return config.getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(b -> {
            return MenuButton.newInstance().load(MerchantStoreGUI.this, config.getConfig(), getFileName(), MessageManager.getLanguage() + ".Custom-Buttons." + b, player, placeholders, descHolders);
        }).collect(Collectors.toList());
    }

    @Override
    public List<MerchandiseButton> getKeyButtons() {
        // A new paginator is built on every call from the cached list and the current page, so a
        // page change shows up once createInventory runs again.
        return new MerchandisePaginator(MerchantStoreGUI.this, merchandises, player).configure(merchant, player, page).build();
    }

    @Override
    public Map getAllPlaceholders() {
        Map maps = MessageManager.getPlaceholders();
        maps.putAll(placeholders);
        maps.putAll(extraPlaceholders);
        // The page values are added after the merges, so any same-named key from the other maps is
        // overridden. On page 1 of 3, {nextPage} is 2 and {previousPage} is 3.
        maps.put("{page}", String.valueOf(page));
        maps.put("{nextPage}", String.valueOf(getNextPage()));
        maps.put("{previousPage}", String.valueOf(getPreviousPage()));
        maps.put("{maxpage}", String.valueOf(getPageEnd()));
        return maps;
    }

    private void refreshPlaceholders() {
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
        extraPlaceholders.clear();
        extraPlaceholders.putAll(MarketUtils.getTargetPlaceholders(uniqueId));
    }

    /**
     * Clamps to the range 1 to getPageEnd: with 3 pages, 0 becomes 1 and 5 becomes 3. It only
     * stores the page; the inventory changes on the next createInventory.
     */
    public void setPage(int page) {
        int pages = getPageEnd();
        if (page < 1) {
            page = 1;
        } else if (page > pages) {
            page = pages;
        }
        this.page = page;
    }

    /**
     * Returns the style id plus ".yml" whenever a style is set, and the default store file name
     * only when the style is null.
     */
    public String getFileName() {
        return merchant.getProfile().getStoreStyle() != null ? merchant.getProfile().getStoreStyle() + ".yml" : ConfigFile.MERCHANT_STORE_GUI.getFileName();
    }

    /**
     * Only SELLING and PURCHASING are mapped; ANY and any other value return the literal text
     * "null".
     */
    public String getTypeTitle(MerchandiseType type) {
        String result = "null";
        switch (type) {
            case SELLING:
                result = MarketUtils.getSellingTypeName();
                break;
            case PURCHASING:
                result = MarketUtils.getPurchasingTypeName();
                break;
        }
        return result;
    }

    /**
     * Wraps around: on the last page the next page is 1. With a single page, both next and
     * previous give 1.
     */
    public int getNextPage() {
        if (page == getPageEnd()) {
            return 1;
        }
        return page + 1;
    }

    /**
     * On page 1 the previous page is the last one, for example 3 when there are 3 pages.
     */
    public int getPreviousPage() {
        if (page == 1) {
            return getPageEnd();
        }
        return page - 1;
    }

    /**
     * Reuses the player's currently open store view if it shows the same merchant, keeping its
     * page, type and return target; otherwise it creates a new one.
     */
    public static MerchantStoreGUI getOrCreate(UUID uniqueId, Player player) {
        GuiView openingGUI = MerchantCache.getCache(player).getOpeningGUI();
        if (openingGUI != null && openingGUI instanceof MerchantStoreGUI) {
            if (uniqueId.equals((((MerchantStoreGUI) openingGUI).getUniqueId()))) {
                return (MerchantStoreGUI) openingGUI;
            }
        }
        return new MerchantStoreGUI(uniqueId, player);
    }

    /**
     * A null style, or one with no registered GuiLoader, falls back to the default store config.
     */
    public static ProtectedConfig getStoreConfig(String styleId) {
        if (styleId != null) {
            return GuiLoader.getLoaders().containsKey(styleId) ? GuiLoader.getLoaders().get(styleId).getProtectedConfig() : ConfigFile.MERCHANT_STORE_GUI.getProtectedConfig();
        }
        return ConfigFile.MERCHANT_STORE_GUI.getProtectedConfig();
    }

    @Override
    public GUIType getType() {
        return feature;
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
    public boolean isAsyncOpen() {
        return openAsynchronously;
    }

    @Override
    public boolean hasButtonLabels() {
        return buttonsLabel;
    }

    @Override
    public double getRefreshDelay() {
        return refreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return cooldown;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Player getPlayer() {
        return player;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public ProtectedConfig getConfig() {
        return config;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public OpenSettings getOpenEffects() {
        return openEffects;
    }

    @Override
    public OpenSettings getCloseEffects() {
        return closeEffects;
    }

    public Predicate<Merchandise> getFilter() {
        return filter;
    }

    public int getPageSize() {
        return pageSize;
    }

    @Override
    public GuiView getParent() {
        return returnGUI;
    }

    @Override
    public int getPage() {
        return page;
    }

    public int getMerchandiseCount() {
        return merchandiseCount;
    }

    public void setMerchandiseCount(int merchandiseCount) {
        this.merchandiseCount = merchandiseCount;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public void setOpen(boolean opened) {
        this.opened = opened;
    }

    @Override
    public long getLastRefresh() {
        return lastUpdate;
    }

    @Override
    public void setLastRefresh(long lastRefresh) {
        this.lastUpdate = lastRefresh;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
    
    public MerchandiseType getMerchandiseType() {
        return merchandiseType;
    }
    
    /**
     * Only stored here; the filter uses the new type at the next open or refresh, and the cached
     * list keeps the old result until then.
     */
    public void setMerchandiseType(MerchandiseType merchandiseType) {
        this.merchandiseType = merchandiseType;
    }

    @Override
    public List<MenuButton> getStoredButtons() {
        return buttons;
    }
    
    public void setButtons(List<MenuButton> buttons) {
        this.buttons = buttons;
    }

    public List<Merchandise> getMerchandises() {
        return merchandises;
    }
    
    public void setMerchandises(List<Merchandise> merchandises) {
        this.merchandises = merchandises;
    }

    public Map getPlaceholders() {
        return placeholders;
    }
    
    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    public Map getExtraPlaceholders() {
        return extraPlaceholders;
    }
    
    public void setExtraPlaceholders(Map extraPlaceholders) {
        this.extraPlaceholders = extraPlaceholders;
    }

    @Override
    public Map getButtonMap() {
        return slotMap;
    }
    
    public void setSlotMap(Map slotMap) {
        this.slotMap = slotMap;
    }

    @Override
    public Map getKeyButtonSlots() {
        return customSlotMap;
    }
    
    public void setCustomSlotMap(Map customSlotMap) {
        this.customSlotMap = customSlotMap;
    }
}
