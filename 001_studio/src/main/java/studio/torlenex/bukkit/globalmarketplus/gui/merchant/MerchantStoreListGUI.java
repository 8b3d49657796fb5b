/*
 * Shows every merchant store as a paged chest menu for one player, with configurable custom
 * buttons placed around the store buttons. Settings are read once from the MERCHANT_STORE_LIST_GUI
 * config under the current language key. open fires a cancellable event, builds the inventory and
 * hands it to the player's MerchantCache, optionally after a delay. createInventory rebuilds both
 * slot maps from scratch, while autoRefresh redraws only refreshable buttons into the current
 * inventory. The page field decides which stores MerchantStorePage renders and fills the page
 * placeholders.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchant;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantStoreListGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantStoreListGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.PagedListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class MerchantStoreListGUI implements PagedListGUI {

    private final MenuType type = MenuType.MERCHANT_STORE_LIST;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsynchronously;
    private final double autoRefreshDelay;
    private final double buttonCooldown;
    private final Player player;
    private final Merchant merchant;
    private final String title;
    private final ActionSetImpl onOpenEffects;
    private final ActionSetImpl onCloseEffects;
    /**
     * The GUI the player had open before this one. It is kept only when that GUI allows returning;
     * getPreviousGUI exposes it.
     */
    private GUI openingGUI = null;
    /**
     * 1-based; setPage keeps it between 1 and getPageCount.
     */
    private int page = 1;
    private boolean open = false;
    private long lastRefresh = 0;
    private UUID inventoryId = null;
    private Inventory inventory = null;
    private List<BaseButton> buttons = new ArrayList();
    private Map<String, String> uuidPlaceholders = new HashMap();
    private Map<String, String> playerPlaceholders = new HashMap();
    /**
     * Keys are 0-based inventory indexes. createInventory fills these maps, autoRefresh updates
     * them, and getSlotButtons and getPageSlots expose them.
     */
    private Map<Integer, BaseButton> customButtonSlots = new HashMap();
    private Map<Integer, MerchantButton> merchantButtonSlots = new HashMap();

    /**
     * Reads the title, size, refresh and cooldown settings once, so later config edits need a new
     * instance. The effect sets are built with the placeholders available at construction, when
     * playerPlaceholders is still empty.
     */
    public MerchantStoreListGUI(Player player) {
        this.player = player;
        this.merchant = Merchant.getMerchant(player);
        ProtectedConfig config = ConfigFile.MERCHANT_STORE_LIST_GUI.getProtectedConfig();
        String loc = MessageUtil.getLanguage();
        this.title = config.getString(loc + ".GUI-Title");
        this.size = config.getInt(loc + ".GUI-Size");
        this.openAsynchronously = config.getBoolean(loc + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(loc + ".Auto-Refresh.Enabled", false);
        this.autoRefreshDelay = config.getDouble(loc + ".Auto-Refresh.Delay", -1D);
        this.buttonCooldown = config.getDouble(loc + ".Cooldown-Of-Button-Click", 0D);
        this.uuidPlaceholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
        this.onOpenEffects = new ActionSetImpl(ConfigFile.MERCHANT_STORE_LIST_GUI, loc + ".GUI-Effects.On-Open", player, getPlaceholders());
        this.onCloseEffects = new ActionSetImpl(ConfigFile.MERCHANT_STORE_LIST_GUI, loc + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    /**
     * A listener cancelling the open event stops everything, including the open effects.
     * Placeholders are refreshed before the inventory is built so the title and buttons use
     * current merchant data. Unless forced, a previously open GUI that allows returning is
     * remembered, as long as it is not this same GUI; comparing identifiers stops a reopened menu
     * from pointing back at itself. The open delay is in seconds and is converted to ticks, so 0.5
     * waits 10 ticks.
     */
    @Override
    public void open(boolean force) {
        MerchantStoreListGUIOpenEvent event = new MerchantStoreListGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        refreshPlaceholders();
        Inventory gui = createInventory();
        onOpenEffects.execute(player, playerPlaceholders);
        MerchantCache cache = MerchantCache.getCache(player);
        if (!force && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            openingGUI = cache.getOpeningGUI();
        }
        // The open flag is not set here, so refresh and autoRefresh do nothing until
        // setOpened(true) is called.
        Runnable task = () -> cache.openInventory(gui, this);
        if (onOpenEffects.getOpenDelay() > 0) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), task, (long) (onOpenEffects.getOpenDelay() * 20));
        } else {
            task.run();
        }
    }

    /**
     * Rebuilds the whole inventory and both slot maps and reopens it through the cache. It is
     * skipped while the menu is closed or while moving buttons is allowed.
     */
    @Override
    public void refresh() {
        if (open && !isAllowMoveButtons()) {
            refreshPlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastRefresh = System.currentTimeMillis();
        }
    }

    /**
     * Unlike refresh, writes into the existing inventory and keeps the current slot maps, only
     * replacing entries for the buttons it redraws.
     */
    @Override
    public void autoRefresh() {
        if (open && !isAllowMoveButtons()) {
            // Only buttons marked as refreshable are redrawn in place
            if (customButtonSlots.values().stream().anyMatch(b -> b.isRefreshable())) {
                // Custom buttons are reloaded from config, so their items pick up fresh
                // placeholders. Each refreshable one overwrites every in-range slot it lists.
                getButtons().stream().filter((b) -> b.checkPermission(player) && b.isRefreshable()).forEach(button -> {
                    button.getSlots().stream().filter((slot) -> (slot <= size)).forEach((slot) -> {
                        customButtonSlots.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }
            if (merchantButtonSlots.values().stream().anyMatch(b -> b.isRefreshable())) {
                // A store button is redrawn only when both the freshly built button and the one
                // already shown at that index are refreshable. A slot that holds a non-refreshable
                // button, or no store button, is left alone.
                getPageItems().stream().filter((buttonx) -> buttonx.getZeroIndex() + 1 <= size && buttonx.checkPermission(player) && buttonx.isRefreshable() && merchantButtonSlots.get(buttonx.getZeroIndex()) != null && merchantButtonSlots.get(buttonx.getZeroIndex()).isRefreshable()).forEach(buttonx -> {
                    merchantButtonSlots.put(buttonx.getZeroIndex(), buttonx);
                    inventory.setItem(buttonx.getZeroIndex(), buttonx.getItem());
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }

    /**
     * The close event's result is not checked, so close effects always run and the open flag is
     * always cleared.
     */
    @Override
    public void close() {
        MerchantStoreListGUICloseEvent event = new MerchantStoreListGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        onCloseEffects.execute(player, playerPlaceholders);
        open = false;
    }

    /**
     * Returns the stores divided by slots per page, rounded up, with at least 1: 30 stores on 28
     * slots give 2 pages, and no stores still give 1. It counts every store in the market, which
     * is the same list that MerchantStorePage pages through.
     */
    @Override
    public int getPageCount() {
        int storesCount = GlobalMarket.getGlobalMarket().getMerchantStores().size();
        List<Integer> storeSlots = MerchantStorePage
                .getSlots(ConfigFile.MERCHANT_STORE_LIST_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchant-Buttons"));
        int pageCount = (storesCount % storeSlots.size() == 0) ? storesCount / storeSlots.size() : (storesCount / storeSlots.size()) + 1;
        return pageCount < 1 ? 1 : pageCount;
    }

    @Override
    public boolean isAllowToReturn() {
        return ConfigFile.MERCHANT_STORE_LIST_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.MERCHANT_STORE_LIST_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MERCHANT_STORE_LIST_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI gui) {
        return gui.getIdentifier().equals(getIdentifier());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MERCHANT_STORE_LIST_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    /**
     * Built only from the GUI type and the visitor's UUID. Any two list menus for the same player
     * therefore count as the same GUI in isSameGUI, whatever their page.
     */
    @Override
    public String getIdentifier() {
        JSONObject object = new JSONObject();
        object.put("GUIType", "MerchantStoreListGUI");
        object.put("Visitor", player.getUniqueId());
        return object.toJSONString();
    }

    /**
     * Custom buttons are placed before store buttons, so a store button in the same slot replaces
     * the custom item in the inventory while both slot maps keep an entry. Config slots are
     * 1-based and are shifted down by one; any slot above size is skipped. Each rebuild gets a new
     * inventoryId.
     */
    @Override
    public Inventory createInventory() {
        customButtonSlots.clear();
        merchantButtonSlots.clear();
        Inventory gui = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        getButtons().stream().filter((b) -> b.checkPermission(player)).forEach(button -> {
            button.getSlots().stream().filter(slot -> (slot <= size)).forEach(slot -> {
                customButtonSlots.put(slot - 1, button);
                gui.setItem(slot - 1, button.getItem());
            });
        });
        getPageItems().stream().filter((button) -> button.getZeroIndex() + 1 <= size && button.checkPermission(player)).forEach((button) -> {
            merchantButtonSlots.put(button.getZeroIndex(), button);
            gui.setItem(button.getZeroIndex(), button.getItem());
        });
        inventory = gui;
        inventoryId = UUID.randomUUID();
        return gui;
    }

    /**
     * Loads every key under Custom-Buttons again on each call. The result is not stored in the
     * buttons field that getCachedButtons returns.
     */
    @Override
    public List<BaseButton> getButtons() {
        Map<String, String> placeholders = getPlaceholders();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
        return ConfigFile.MERCHANT_STORE_LIST_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map((path) -> {
            return BaseButton.getLoader().load(ConfigFile.MERCHANT_STORE_LIST_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + path, player, placeholders);
        }).collect(Collectors.toList());
    }

    /**
     * Each call builds a new MerchantStorePage for the current page, so the returned buttons are
     * new objects every time.
     */
    @Override
    public List<MerchantButton> getPageItems() {
        return new MerchantStorePage(this).populate(player, page).getButtons();
    }

    /**
     * Merges the default placeholders with the merchant placeholders from the last refresh, then
     * adds page values. {nextPage} and {previousPage} wrap around at the ends.
     */
    @Override
    public Map<String, String> getPlaceholders() {
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(playerPlaceholders);
        placeholders.put("{page}", String.valueOf(page));
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{maxpage}", String.valueOf(getPageCount()));
        return placeholders;
    }

    /**
     * Replaces the map contents rather than merging, so values from an earlier refresh do not
     * linger.
     */
    private void refreshPlaceholders() {
        playerPlaceholders.clear();
        playerPlaceholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
    }

    /**
     * Clamps instead of rejecting: 0 becomes 1, and 5 with 3 pages becomes 3.
     */
    public void setPage(int page) {
        int max = getPageCount();
        if (page < 1) {
            page = 1;
        } else if (page > max) {
            page = max;
        }
        this.page = page;
    }

    /**
     * Wraps from the last page to the first, so with a single page the next page is 1.
     */
    public int getNextPage() {
        if (page == getPageCount()) {
            return 1;
        }
        return page + 1;
    }

    /**
     * Wraps from page 1 to the last page, so {previousPage} on page 1 of 4 is 4.
     */
    public int getPreviousPage() {
        if (page == 1) {
            return getPageCount();
        }
        return page - 1;
    }

    /**
     * Reuses the player's currently open list menu, keeping its page, before creating a new one.
     */
    public static MerchantStoreListGUI of(Player player) {
        GUI gui = MerchantCache.getCache(player).getOpeningGUI();
        if (gui != null && gui instanceof MerchantStoreListGUI) {
            return (MerchantStoreListGUI) gui;
        }
        return new MerchantStoreListGUI(player);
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

    public Player getPlayerObject() {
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
        return openingGUI;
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
        this.open = open;
    }

    @Override
    public long getLastRefreshTime() {
        return lastRefresh;
    }

    @Override
    public void setLastRefreshTime(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    public UUID getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(UUID inventoryId) {
        this.inventoryId = inventoryId;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List<BaseButton> getCachedButtons() {
        return buttons;
    }

    public void setButtons(List<BaseButton> buttons) {
        this.buttons = buttons;
    }

    public Map<String, String> getUuidPlaceholders() {
        return uuidPlaceholders;
    }

    public void setUuidPlaceholders(Map<String, String> uuidPlaceholders) {
        this.uuidPlaceholders = uuidPlaceholders;
    }

    public Map<String, String> getPlayerPlaceholders() {
        return playerPlaceholders;
    }

    public void setPlayerPlaceholders(Map<String, String> playerPlaceholders) {
        this.playerPlaceholders = playerPlaceholders;
    }

    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return customButtonSlots;
    }

    public void setCustomButtonSlots(Map<Integer, BaseButton> customButtonSlots) {
        this.customButtonSlots = customButtonSlots;
    }

    @Override
    public Map<Integer, MerchantButton> getPageSlots() {
        return merchantButtonSlots;
    }

    public void setMerchantButtonSlots(Map<Integer, MerchantButton> merchantButtonSlots) {
        this.merchantButtonSlots = merchantButtonSlots;
    }
}
