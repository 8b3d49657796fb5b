/*
 * Builds and runs one player's paged global market inventory. The constructor reads the title,
 * size, refresh, cooldown and effect settings from the current language section of the GUI config,
 * and installs a filter over market merchandise. open and refresh reload the merchant placeholders
 * and the filtered merchandise list, then createInventory lays out the custom buttons and the
 * current page's merchandise buttons. It records which slot holds which button in buttonMap and
 * keyButtonSlots. Each rebuild issues a fresh refreshId, which delayed per-slot tasks check before
 * touching the inventory. The paging state (page, merchandiseCount, buttonsPerPage) feeds both the
 * merchandise page and the placeholder map.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.GlobalMarketGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.GlobalMarketGUIOpenEvent;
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

public final class MarketGUI implements RefreshableGUI {

    private final GUIType guiType = GUIType.GLOBAL_MARKET;
    private final int guiSize;
    private final boolean autoRefresh;
    private final boolean openAsync;
    private final boolean buttonLabels;
    private final double autoRefreshDelay;
    private final double buttonClickCooldown;
    private final Player viewer;
    private final Merchant merchant;
    private final String guiTitle;
    private final OpenSettings openEffects;
    private final OpenSettings closeEffects;
    /**
     * Decides which market merchandise this view lists; it is reused by open, refresh and the
     * constructor, so all three apply the same rules.
     */
    private final Predicate<Merchandise> merchandiseFilter;
    /**
     * Number of merchandise slots on one page, taken from the count of configured shopping-button
     * slots.
     */
    private final int buttonsPerPage;
    /**
     * View to return to, recorded by open only when the player came from another returnable view.
     */
    private GuiView openingGUI = null;
    private int page;
    /**
     * Stays -1 until the constructor's first merchandise load, and is refreshed on every open and
     * refresh.
     */
    private int merchandiseCount;
    /**
     * Private and written only through setOpen and close, so it becomes true only through setOpen;
     * refresh and refreshButtons do nothing while it is false.
     */
    private boolean opened;
    private long lastRefresh;
    /**
     * Replaced on every createInventory so that delayed slot changes can tell whether the
     * inventory they edited has since been rebuilt.
     */
    private UUID refreshId;
    private Inventory inventory;
    private MerchandiseType merchandiseType;
    private List buttons;
    private List merchandises;
    private Map placeholders;
    /**
     * Custom button slots and barrier overlays, keyed by 0-based inventory slot.
     */
    private Map<Integer, MenuButton> buttonMap;
    /**
     * Merchandise button slots, keyed by 0-based inventory slot; a slot is moved out of here while
     * it shows a barrier.
     */
    private Map<Integer, MenuButton> keyButtonSlots;

    public MarketGUI(Player viewer) {
        page = 1;
        merchandiseCount = -1;
        // getPageEnd divides by this value, so a Shopping-Buttons section with no slots would make
        // it throw an ArithmeticException.
        buttonsPerPage = MerchandisePage.readSlots(ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Shopping-Buttons")).size();
        opened = false;
        lastRefresh = 0;
        refreshId = null;
        inventory = null;
        merchandiseType = MerchandiseType.ANY;
        buttons = new ArrayList();
        merchandises = new ArrayList();
        placeholders = new HashMap();
        buttonMap = new HashMap<>();
        keyButtonSlots = new HashMap<>();
        this.viewer = viewer;
        merchant = Merchant.getMerchant(viewer);
        ProtectedConfig config = ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig();
        String language = MessageManager.getLanguage();
        guiTitle = config.getString(language + ".GUI-Title");
        guiSize = config.getInt(language + ".GUI-Size");
        openAsync = config.getBoolean(language + ".Open-With-Asynchronous", false);
        buttonLabels = config.getBoolean(language + ".Buttons-Label", false);
        autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1.0);
        buttonClickCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0.0);
        // The effect placeholders are built before any merchandise load, while merchandiseCount is
        // still -1 and the merchant placeholders are empty. For example, with 28 slots per page,
        // -1 % 28 is -1, -1 / 28 is 0, and 0 + 1 gives a {maxpage} of 1; {guiType} is "" for ANY.
        openEffects = new OpenSettings(ConfigFile.GLOBAL_MARKET_GUI, language + ".GUI-Effects.On-Open", viewer, getAllPlaceholders());
        closeEffects = new OpenSettings(ConfigFile.GLOBAL_MARKET_GUI, language + ".GUI-Effects.On-Close", viewer, getAllPlaceholders());
        // An item is visible only if it is not expired, not hidden, and matches the merchant
        // profile's category. It must also have the selected type, unless that type is ANY.
        merchandiseFilter = (merchandise) -> {
            boolean visible;
            if (!merchandise.isExpired() && !merchandise.getMerchandiseOption().isHiddenMerchandise() && merchant.getProfile().getCategory().matches(merchandise)) {
                // Reads the field at test time, so after setMerchandiseType the next reload lists
                // the new type without rebuilding the filter.
                visible = this.merchandiseType.equals(MerchandiseType.ANY) || merchandise.getMerchandiseType().equals(this.merchandiseType);
            } else {
                visible = false;
            }

            return visible;
        };
        merchandises = GlobalMarket.getGlobalMarket().getMerchandises(merchandiseFilter);
        merchandiseCount = GlobalMarket.getGlobalMarket().getMerchandises(merchandiseFilter).size();
    }

    @Override
    public void open(boolean direct) {
        GlobalMarketGUIOpenEvent openEvent = new GlobalMarketGUIOpenEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(openEvent);
        // A cancelled open event leaves the view untouched, with no effects, reload or inventory.
        if (openEvent.isCancelled()) {
            return;
        }
        // The placeholders and the merchandise list must be fresh before createInventory, because
        // the title, the page count and the merchandise page are all built from them.
        loadMerchantPlaceholders();
        merchandises = GlobalMarket.getGlobalMarket().getMerchandises(merchandiseFilter);
        merchandiseCount = GlobalMarket.getGlobalMarket().getMerchandises(merchandiseFilter).size();
        Inventory gui = createInventory();
        openEffects.play(viewer, placeholders);
        MerchantCache cache = MerchantCache.getCache(viewer);
        // A parent is kept only for indirect opens from a returnable view that differs by view
        // key. Reopening the same market view therefore does not link to itself.
        if (!direct && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            openingGUI = cache.getOpeningGUI();
        }

        Runnable task = () -> {
            cache.openInventory(gui, this);
        };
        // The delay is in seconds and converted to server ticks at 20 per second; for example, 0.5
        // gives a 10-tick wait.
        if (openEffects.getOpenDelay() > 0.0) {
            Scheduler.runLater(task, (long)(openEffects.getOpenDelay() * 20.0));
        } else {
            task.run();
        }
    }

    @Override
    public void refresh() {
        // Skipped while moving buttons is allowed, since rebuilding would reset any buttons the
        // player has moved.
        if (opened && !isMoveButtonsAllowed()) {
            loadMerchantPlaceholders();
            merchandises = GlobalMarket.getGlobalMarket().getMerchandises(merchandiseFilter);
            merchandiseCount = GlobalMarket.getGlobalMarket().getMerchandises(merchandiseFilter).size();
            // Reopens a freshly built inventory rather than editing the current one, which also
            // issues a new refreshId.
            MerchantCache.getCache(viewer).openInventory(createInventory(), this);
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void refreshButtons() {
        if (opened && !isMoveButtonsAllowed()) {
            // Custom buttons are reloaded only when at least one placed button opens
            // asynchronously. Only those async buttons are rewritten in place, leaving the others
            // and the refreshId unchanged.
            if (buttonMap.values().stream().anyMatch((button) -> {
                return button.isAsyncOpen();
            })) {
                loadButtons().stream().filter((button) -> {
                    return button.canView(viewer) && button.isAsyncOpen();
                }).forEach((button) -> {
                    button.getSlots().stream().filter((slot) -> {
                        // Configured slots are 1-based; with guiSize 54, slot 54 goes to index 53
                        // and slot 55 is dropped.
                        return slot <= guiSize;
                    }).forEach((slot) -> {
                        buttonMap.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }

            if (keyButtonSlots.values().stream().anyMatch((button) -> {
                return button.isAsyncOpen();
            })) {
                getKeyButtons().stream().filter((button) -> {
                    // A merchandise slot is rewritten only when both the newly built button and
                    // the one already there open asynchronously. A slot currently showing a
                    // barrier is absent from keyButtonSlots and is left alone.
                    return button.getSlot() + 1 <= guiSize && button.canView(viewer) && button.isAsyncOpen() && keyButtonSlots.get(button.getSlot()) != null && ((MerchandiseButton)keyButtonSlots.get(button.getSlot())).isAsyncOpen();
                }).forEach((button) -> {
                    keyButtonSlots.put(button.getSlot(), button);
                    inventory.setItem(button.getSlot(), button.getItem());
                });
            }

            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        GlobalMarketGUICloseEvent closeEvent = new GlobalMarketGUICloseEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(closeEvent);
        // The close event is fired but not checked for cancellation; effects always play and the
        // view is marked closed.
        closeEffects.play(viewer, placeholders);
        opened = false;
    }

    @Override
    public boolean isReturnAllowed() {
        // This and the other Allow flags are read from the config on every call, unlike the values
        // cached by the constructor.
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView newGUI) {
        // Compares the view keys, so two market views for the same viewer and merchandise type
        // count as the same view whatever their page.
        return newGUI.getViewKey().equals(getViewKey());
    }

    @Override
    public int getPageEnd() {
        // Ceiling division with a floor of 1. For example, 45 items at 28 per page gives 45 / 28 =
        // 1 plus 1 for the remainder, so 2 pages; 0 items gives 0, raised to 1.
        int maxPage = merchandiseCount % buttonsPerPage == 0 ? merchandiseCount / buttonsPerPage : merchandiseCount / buttonsPerPage + 1;
        if (maxPage < 1) {
            maxPage = 1;
        }

        return maxPage;
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.GLOBAL_MARKET_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        // The key holds the GUI kind, the merchandise type and the viewer UUID, but not the page.
        JSONObject object = new JSONObject();
        object.put("GUIType", "GlobalMarketGUI");
        object.put("MerchandiseType", merchandiseType.name());
        object.put("Visitor", viewer.getUniqueId());
        return object.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Both slot maps are rebuilt from scratch, dropping any barrier overlays from the previous
        // inventory.
        buttonMap.clear();
        keyButtonSlots.clear();
        Inventory inv = MarketUtils.createInventory(guiSize, MessageManager.formatMessage(viewer, guiTitle, getAllPlaceholders()));
        loadButtons().stream().filter((button) -> {
            return button.canView(viewer);
        }).forEach((button) -> {
            button.getSlots().stream().filter((slot) -> {
                return slot <= guiSize;
            }).forEach((slot) -> {
                // Each custom button can fill several configured 1-based slots, each stored and
                // shown at its 0-based index.
                buttonMap.put(slot - 1, button);
                inv.setItem(slot - 1, button.getItem());
            });
        });
        getKeyButtons().stream().filter((button) -> {
            // Merchandise buttons already carry 0-based slots, hence the +1 before comparing with
            // guiSize.
            return button.getSlot() + 1 <= guiSize && button.canView(viewer);
        }).forEach((button) -> {
            keyButtonSlots.put(button.getSlot(), button);
            inv.setItem(button.getSlot(), button.getItem());
        });
        inventory = inv;
        // Set after the layout, so any pending barrier restore from an earlier inventory sees a
        // different id and does nothing.
        refreshId = UUID.randomUUID();
        return inv;
    }

    @Override
    public List<MenuButton> loadButtons() {
        Map placeholders = getAllPlaceholders();
        // Builds one button per key directly under Custom-Buttons, all sharing a single
        // placeholder map computed once.
        return (List)ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map((key) -> {
            return MenuButton.builder().load(this, ConfigFile.GLOBAL_MARKET_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + key, viewer, placeholders);
        }).collect(Collectors.toList());
    }

    @Override
    public List<MerchandiseButton> getKeyButtons() {
        // Builds the current page of merchandise buttons from the cached merchandise list, so
        // callers must reload that list first to see new items.
        return (new MerchandisePage(this, merchandises)).buildPage(merchant, viewer, page).getButtons();
    }

    public MenuButton createBarrierButton(String reason) {
        Map placeholders = getAllPlaceholders();
        // The barrier button's text can use {reason} alongside the usual page placeholders.
        placeholders.put("{reason}", reason);
        return MenuButton.builder().load(this, ConfigFile.GLOBAL_MARKET_GUI, MessageManager.getLanguage() + ".Barrier-Button.Button", viewer, placeholders);
    }

    @Override
    public Map getAllPlaceholders() {
        Map placeholders = MessageManager.getPlaceholders();
        // Merchant placeholders are added after the global ones and the page values last, so on a
        // key clash the later value wins.
        placeholders.putAll(this.placeholders);
        placeholders.put("{page}", String.valueOf(page));
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{type}", merchandiseType.name());
        placeholders.put("{maxpage}", String.valueOf(getPageEnd()));
        placeholders.put("{guiType}", getMerchandiseTypeName(merchandiseType));
        return placeholders;
    }

    public void setPage(int page) {
        int pageEnd = getPageEnd();
        // Clamped to the current page count; for example, with 3 pages, 0 becomes 1 and 7 becomes
        // 3. A page set before the merchandise count shrinks is not re-clamped.
        if (page < 1) {
            page = 1;
        } else if (page > pageEnd) {
            page = pageEnd;
        }

        this.page = page;
    }

    private void loadMerchantPlaceholders() {
        // Clears the map first, so placeholders from a previous load do not linger when the
        // merchant's set changes.
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(viewer.getUniqueId()));
    }

    public String getMerchandiseTypeName(MerchandiseType type) {
        String typeName;
        switch(type) {
        case SELLING:
            typeName = MarketUtils.getSellingTypeName();
            break;
        case PURCHASING:
            typeName = MarketUtils.getPurchasingTypeName();
            break;
        // ANY, or any type other than selling or purchasing, gives an empty name.
        default:
            typeName = "";
        }

        return typeName;
    }

    public double getBarrierDelay() {
        return ConfigFile.GLOBAL_MARKET_GUI.getProtectedConfig().getDoubleValue(MessageManager.getLanguage() + ".Barrier-Button.Delay");
    }

    public int getNextPage() {
        // Wraps around: with 3 pages, the page after 3 is 1.
        return page == getPageEnd() ? 1 : page + 1;
    }

    public int getPreviousPage() {
        // Wraps around: with 3 pages, the page before 1 is 3.
        return page == 1 ? getPageEnd() : page - 1;
    }

    public static MarketGUI getOrCreate(Player player) {
        GuiView gui = MerchantCache.getCache(player).getOpeningGUI();
        // Reuses the player's current view when it is a market view, keeping its page and type;
        // otherwise a new view starts on page 1 showing ANY.
        return gui != null && gui instanceof MarketGUI ? (MarketGUI)gui : new MarketGUI(player);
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
        return buttonLabels;
    }

    @Override
    public double getRefreshDelay() {
        return autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return buttonClickCooldown;
    }

    public Player getViewer() {
        return viewer;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    @Override
    public String getTitle() {
        return guiTitle;
    }

    @Override
    public OpenSettings getOpenEffects() {
        return openEffects;
    }

    @Override
    public OpenSettings getCloseEffects() {
        return closeEffects;
    }

    public Predicate getMerchandiseFilter() {
        return merchandiseFilter;
    }

    public int getButtonsPerPage() {
        return buttonsPerPage;
    }

    @Override
    public GuiView getParent() {
        return openingGUI;
    }

    @Override
    public int getPageStart() {
        // Returns the current page number, not the first page.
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
        return lastRefresh;
    }

    @Override
    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public UUID getRefreshId() {
        return refreshId;
    }

    public void setRefreshId(UUID refreshId) {
        this.refreshId = refreshId;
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

    public void setMerchandiseType(MerchandiseType merchandiseType) {
        this.merchandiseType = merchandiseType;
    }

    @Override
    public List getButtons() {
        return buttons;
    }

    public void setButtons(List buttons) {
        this.buttons = buttons;
    }

    public List getMerchandises() {
        return merchandises;
    }

    public void setMerchandises(List merchandises) {
        this.merchandises = merchandises;
    }

    public Map getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map<Integer, MenuButton> getButtonMap() {
        return buttonMap;
    }

    public void setButtonMap(Map buttonMap) {
        this.buttonMap = buttonMap;
    }

    @Override
    public Map<Integer, MenuButton> getKeyButtonSlots() {
        return keyButtonSlots;
    }

    public void setKeyButtonSlots(Map keyButtonSlots) {
        this.keyButtonSlots = keyButtonSlots;
    }
}
