/*
 * Builds and manages one player's paged view of the global market. The constructor reads size,
 * title, refresh and cooldown settings from the current language's section of the GUI config, and
 * createInventory fills a new inventory with permitted custom buttons plus the current page of
 * merchandise buttons, recording both in slot maps. open fires a cancellable event, reloads
 * merchant placeholders, builds the inventory, runs open effects and hands it to the player's
 * MerchantCache, optionally after a delay; refresh rebuilds everything while autoRefresh redraws
 * only refreshable buttons. Each build assigns a new session UUID, which MerchandiseButton checks
 * before restoring a slot covered by a barrier. Page, type filter and placeholder state live per
 * instance and feed the placeholders every button is rendered with.
 */
package studio.torlenex.bukkit.globalmarketplus.display;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.GlobalMarketGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.GlobalMarketGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.PagedListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class GlobalMarketGUI implements PagedListGUI {

    private final MenuType type = MenuType.GLOBAL_MARKET;
    
    /**
     * Read once in the constructor; custom slots above it and merchandise whose 1-based slot
     * exceeds it are not drawn.
     */
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsynchronously;
    /**
     * -1 when the config has no Auto-Refresh.Delay key; this class only returns it.
     */
    private final double autoRefreshDelay;
    private final double buttonCooldown;
    
    private final Player player;
    private final Merchant merchant;
    private final String title;
    
    private final ActionSetImpl onOpenEffects;
    private final ActionSetImpl onCloseEffects;

    /**
     * Set only by open, to the GUI the player had open before this one.
     */
    private GUI previousGUI = null;
    /**
     * 1-based; setPage clamps it to the range 1 to getPageCount().
     */
    private int page = 1;
    /**
     * Becomes true only through setOpened and is cleared by close; refresh, autoRefresh and the
     * barrier restore in MerchandiseButton do nothing while it is false.
     */
    private boolean open = false;
    /**
     * Epoch milliseconds of the last refresh or autoRefresh, 0 until one runs.
     */
    private long lastRefreshTime = 0;
    /**
     * Replaced on every createInventory so delayed tasks can tell that the inventory they changed
     * has been rebuilt.
     */
    private UUID sessionUuid = null;
    private Inventory inventory = null;
    /**
     * ANY counts every type; any other value limits getPageCount to that type and is part of
     * getIdentifier.
     */
    private MerchandiseType typeFilter = MerchandiseType.ANY;
    /**
     * Exposed through getCachedButtons; nothing in this class adds to it.
     */
    private List extraButtons = new ArrayList();
    /**
     * Merchant placeholders only, refilled by loadPlaceholders before each open and refresh.
     */
    private Map placeholders = new HashMap();
    /**
     * Zero-based slot to custom button, including barrier buttons that
     * MerchandiseButton.showDenyReason puts here.
     */
    private Map<Integer, BaseButton> customButtonMap = new HashMap<>();
    private Map<Integer, MerchandiseButton> merchandiseButtonMap = new HashMap<>();

    /**
     * merchant must be set before the effect sets are built, because getPlaceholders calls
     * getPageCount, which reads the merchant's profile; the merchant placeholder map is still
     * empty at this point.
     */
    public GlobalMarketGUI(Player player) {
        this.player = player;
        this.merchant = Merchant.getMerchant(player);
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig();
        String path = MessageUtil.getLanguage();
        title = config.getString(path + ".GUI-Title");
        size = config.getInt(path + ".GUI-Size");
        openAsynchronously = config.getBoolean(path + ".Open-With-Asynchronous", false);
        autoRefresh = config.getBoolean(path + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(path + ".Auto-Refresh.Delay", -1);
        buttonCooldown = config.getDouble(path + ".Cooldown-Of-Button-Click", 0);
        onOpenEffects = new ActionSetImpl(ConfigFile.GLOBAL_MARKET_GUI, path + ".GUI-Effects.On-Open", player, getPlaceholders());
        onCloseEffects = new ActionSetImpl(ConfigFile.GLOBAL_MARKET_GUI, path + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    @Override
    public void open(boolean ignoreReturnFunction) {
        // A listener cancelling the event stops everything, including open effects and tracking of
        // the previous GUI.
        GlobalMarketGUIOpenEvent event = new GlobalMarketGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Reloaded first so the title and buttons render with current merchant values.
        loadPlaceholders();
        Inventory i = createInventory();
        onOpenEffects.execute(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // A GUI with the same identifier (same visitor and filter, any page) is not recorded, so
        // paging never makes this view its own return target.
        if (!ignoreReturnFunction && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            previousGUI = cache.getOpeningGUI();
        }
        Runnable toOpen = () -> cache.openInventory(i, this);
        // The delay is in seconds and becomes ticks at 20 per second, so 0.5 gives 10 ticks; the
        // inventory is built before waiting, so a delayed open shows contents from this moment.
        if (onOpenEffects.getOpenDelay() > 0) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), toOpen, (long) (onOpenEffects.getOpenDelay() * 20));
        } else {
            toOpen.run();
        }
    }

    @Override
    public void refresh() {
        // Skipped while closed or while buttons may be moved, since a rebuild would overwrite the
        // current item layout.
        if (!open || isAllowMoveButtons()) {
            return;
        }
        loadPlaceholders();
        // A whole new inventory means a new session UUID, so pending barrier restores from the old
        // one are dropped.
        MerchantCache.getCache(player).openInventory(createInventory(), this);
        lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public void autoRefresh() {
        if (!open || isAllowMoveButtons()) {
            return;
        }
        // Only buttons marked as updatable are redrawn in place
        if (customButtonMap.values().stream().anyMatch(b -> b.isRefreshable())) {
            // The guard above runs this only if a placed custom button is refreshable; buttons are
            // reloaded from config but placeholders are not, and config slots are 1-based, hence i
            // - 1.
            getButtons().stream().filter(b -> b.checkPermission(player) && b.isRefreshable()).forEach(b -> b.getSlots().stream().filter(l -> l <= size).forEach(i -> {
                customButtonMap.put(i - 1, b);
                inventory.setItem(i - 1, b.getItem());
            }));
        }
        if (merchandiseButtonMap.values().stream().anyMatch(b -> b.isRefreshable())) {
            // A slot covered by a barrier is missing from merchandiseButtonMap and is skipped, so
            // the deny reason stays visible until its restore task runs.
            getPageItems().stream().filter(b -> b.getSlotIndex() + 1 <= size && b.checkPermission(player) && b.isRefreshable() && merchandiseButtonMap.get(b.getSlotIndex()) != null && merchandiseButtonMap.get(b.getSlotIndex()).isRefreshable()).forEach(b -> {
                merchandiseButtonMap.put(b.getSlotIndex(), b);
                inventory.setItem(b.getSlotIndex(), b.getItem());
            });
        }
        lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public void close() {
        // Close effects use the placeholders loaded at the last open or refresh.
        GlobalMarketGUICloseEvent event = new GlobalMarketGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        onCloseEffects.execute(player, placeholders);
        open = false;
    }

    @Override
    public boolean isAllowToReturn() {
        // These settings are read on each call, unlike the fields set in the constructor.
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI other) {
        // Two instances with the same visitor and type filter count as the same view whatever
        // their page.
        return other.getIdentifier().equals(getIdentifier());
    }

    @Override
    public int getPageCount() {
        // Counts merchandise that is not expired, not hidden, matches the merchant profile's
        // category and matches typeFilter unless it is ANY.
        int merchandises = GlobalMarket.getGlobalMarket().getMerchandises().stream().filter(m -> !m.isExpired() && !m.getMerchandiseOption().isHiddenMerchandise() && merchant.getProfile().getCategory().matches(m.getItem()) && (typeFilter.equals(MerchandiseType.ANY) ? true : m.getMerchandiseType().equals(typeFilter))).toArray().length;
        int buttonPerPage = MerchandisePage.getSlots(ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Shopping-Buttons")).size();
        // Ceiling division: 25 items with 12 shopping slots gives 2 with remainder 1, so 3 pages;
        // 24 items gives exactly 2.
        int result = merchandises % buttonPerPage == 0 ? merchandises / buttonPerPage : merchandises / buttonPerPage + 1;
        // No matching merchandise still yields one page, keeping page 1 valid.
        return result < 1 ? 1 : result;
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public String getIdentifier() {
        // The page is not included, which is why isSameGUI ignores paging.
        JSONObject o = new JSONObject();
        o.put("GUIType", "GlobalMarketGUI");
        o.put("MerchandiseType", typeFilter.name());
        o.put("Visitor", player.getUniqueId());
        return o.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Cleared first so slots from the previous page or a barrier do not carry into the new
        // build.
        customButtonMap.clear();
        merchandiseButtonMap.clear();
        Inventory inv = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        // Custom buttons go in first, then merchandise; a shared slot shows the merchandise item
        // while both maps keep an entry for it.
        getButtons().stream().filter(b -> b.checkPermission(player)).forEach(b -> b.getSlots().stream().filter(l -> l <= size).forEach(i -> {
            customButtonMap.put(i - 1, b);
            inv.setItem(i - 1, b.getItem());
        }));
        // getSlotIndex is zero-based, so +1 compares the 1-based slot with size as the
        // custom-button filter does.
        getPageItems().stream().filter(b -> b.getSlotIndex() + 1 <= size && b.checkPermission(player)).forEach(b -> {
            merchandiseButtonMap.put(b.getSlotIndex(), b);
            inv.setItem(b.getSlotIndex(), b.getItem());
        });
        inventory = inv;
        sessionUuid = UUID.randomUUID();
        return inv;
    }

    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        // Loads a new button per key under Custom-Buttons on every call, all sharing one
        // placeholder map computed once.
        return ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(s -> BaseButton.getLoader().load(ConfigFile.GLOBAL_MARKET_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + s, player, placeholders)).collect(Collectors.toList());
    }

    @Override
    public List<MerchandiseButton> getPageItems() {
        // Called by createInventory and autoRefresh, each call producing new button objects for
        // the current page.
        return new MerchandisePage(this, GlobalMarket.getGlobalMarket().getMerchandises()).build(merchant, player, page).getButtons();
    }

    public BaseButton getBarrierButton(String reason) {
        Map placeholders = getPlaceholders();
        // {reason} lets the barrier item's text show the ButtonDenyReason text passed in.
        placeholders.put("{reason}", reason);
        return BaseButton.getLoader().load(ConfigFile.GLOBAL_MARKET_GUI, MessageUtil.getLanguage() + ".Barrier-Button.Button", player, placeholders);
    }
    
    @Override
    public Map getPlaceholders() {
        // Merchant placeholders override defaults, then page and filter keys override both;
        // {maxpage} recounts the market through getPageCount each call.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.put("{page}", String.valueOf(page));
        // Both wrap around: on page 3 of 3 next is 1, and on page 1 previous is 3.
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{type}", typeFilter.name());
        placeholders.put("{maxpage}", String.valueOf(getPageCount()));
        placeholders.put("{guiType}", getTypeName(typeFilter));
        return placeholders;
    }

    public void setPage(int page) {
        // Out-of-range input is clamped: 0 becomes 1, and 7 with 5 pages becomes 5; the inventory
        // is not rebuilt here.
        int pageCount = getPageCount();
        if (page < 1) {
            page = 1;
        } else if (page > pageCount) {
            page = pageCount;
        }
        this.page = page;
    }
    
    private void loadPlaceholders() {
        // Cleared in place, so a map handed out by getRawPlaceholders sees the new values.
        placeholders.clear();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
    }
    
    public String getTypeName(MerchandiseType type) {
        switch (type) {
            case SELLING:
                return MessageSender.getSellingTypeName();
            case PURCHASING:
                return MessageSender.getPurchasingTypeName();
            default:
                // ANY renders {guiType} as an empty string.
                return "";
        }
    }
    
    public double getBarrierDelay() {
        // Seconds; MerchandiseButton multiplies by 20 to get the ticks before a barrier is
        // replaced.
        return ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getDouble(MessageUtil.getLanguage() + ".Barrier-Button.Delay");
    }
    
    public int getNextPage() {
        // With a single page both next and previous return 1.
        if (page == getPageCount()) {
            return 1;
        }
        return page + 1;
    }
    
    public int getPreviousPage() {
        if (page == 1) {
            return getPageCount();
        }
        return page - 1;
    }

    public static GlobalMarketGUI getGUI(Player player) {
        GUI gui = MerchantCache.getCache(player).getOpeningGUI();
        // Reusing the open instance keeps its page and filter; otherwise a new view starts on page
        // 1 with filter ANY.
        return gui != null && gui instanceof GlobalMarketGUI ?
               (GlobalMarketGUI) gui:
               new GlobalMarketGUI(player);
    }
    
    @Override
    public MenuType getType() {
        return type;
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
        return openAsynchronously;
    }
    
    @Override
    public double getAutoRefreshDelay() {
        return autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return buttonCooldown;
    }
    
    public Player getPlayer() {
        return player;
    }

    public Merchant getMerchant() {
        return merchant;
    }
    
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ActionSetImpl getOpenEffects() {
        return onOpenEffects;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return onCloseEffects;
    }
    
    @Override
    public GUI getPreviousGUI() {
        return previousGUI;
    }
    
    @Override
    public int getPageNumber() {
        return page;
    }
    
    @Override
    public boolean isOpened() {
        return open;
    }

    @Override
    public void setOpened(boolean open) {
        // The only way open becomes true; until a caller sets it, refresh and autoRefresh do
        // nothing.
        this.open = open;
    }
    
    @Override
    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    @Override
    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }
    
    public UUID getSessionUuid() {
        return sessionUuid;
    }

    public void setSessionUuid(UUID sessionUuid) {
        this.sessionUuid = sessionUuid;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Setting the inventory or slot maps directly bypasses createInventory, so the session UUID
     * stays the same.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
    
    public MerchandiseType getTypeFilter() {
        return typeFilter;
    }

    public void setTypeFilter(MerchandiseType typeFilter) {
        this.typeFilter = typeFilter;
    }
    
    @Override
    public List getCachedButtons() {
        return extraButtons;
    }
    
    public void setExtraButtons(List extraButtons) {
        this.extraButtons = extraButtons;
    }
    
    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        // The live map, which MerchandiseButton changes directly when showing and clearing
        // barriers.
        return customButtonMap;
    }

    public void setCustomButtonMap(Map customButtonMap) {
        this.customButtonMap = customButtonMap;
    }
    
    @Override
    public Map<Integer, MerchandiseButton> getPageSlots() {
        return merchandiseButtonMap;
    }

    public void setMerchandiseButtonMap(Map merchandiseButtonMap) {
        this.merchandiseButtonMap = merchandiseButtonMap;
    }
    
    /**
     * Only merchant placeholders, without the defaults and page keys that getPlaceholders adds.
     */
    public Map getRawPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }
}
