/*
 * A paged store menu lists one merchant's merchandise, the merchant given by the target UUID, to a
 * visiting player, with its layout and behaviour read from per-language config. open fires a
 * cancellable event, reloads placeholders, builds the inventory, runs the open effects and hands
 * the inventory to the player's MerchantCache, either at once or after a scheduler delay.
 * createInventory clears and refills two slot maps, one for custom buttons and one for merchandise
 * on the current page. refresh rebuilds the whole menu, while autoRefresh rewrites only
 * refreshable items in the inventory already built. The page number and filterType feed both
 * getPageCount and the placeholders.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise2;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantStoreGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantStoreGUIOpenEvent;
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

public final class MerchantStoreGUI implements PagedListGUI {

    private final MenuType type = MenuType.MERCHANT_STORE;
    private final int size;
    private final boolean autoRefreshEnabled;
    private final boolean openAsync;
    /**
     * autoRefreshDelay falls back to -1 and cooldown falls back to 0 when the config omits them.
     */
    private final double autoRefreshDelay, cooldown;
    /**
     * target is the merchant whose store is shown, and player is the visitor who sees it.
     */
    private final UUID target;
    private final Player player;
    private final Merchant merchant;
    private final String title;
    private final ActionSetImpl openEffects, closeEffects;
    /**
     * Set only by a non-forced open, when the cached GUI allows returning and is not this same
     * view.
     */
    private GUI previousGUI = null;
    /**
     * The page number is 1-based and is kept within 1..getPageCount by setPage.
     */
    private int page = 1;
    private boolean opened = false;
    /**
     * Holds milliseconds since the epoch and stays 0 until the first refresh.
     */
    private long lastRefresh = 0;
    /**
     * Stays null until createInventory runs, and autoRefresh edits this inventory directly.
     */
    private Inventory inventory = null;
    private MerchandiseType filterType = MerchandiseType.ANY;
    /**
     * Starts empty, and in this class it is only read or replaced through getCachedButtons and
     * setButtons.
     */
    private List buttons = new ArrayList<>();
    /**
     * placeholders holds the visitor's merchant values and customPlaceholders holds the target
     * merchant's values; loadPlaceholders refills both.
     */
    private Map placeholders = new HashMap<>();
    private Map customPlaceholders = new HashMap<>();
    /**
     * Keys are zero-based inventory indexes, while the slots in the config are 1-based.
     */
    private Map<Integer, BaseButton> buttonSlots = new HashMap<>();
    private Map<Integer, MerchandiseButton> merchandiseSlots = new HashMap<>();

    /**
     * The open and close effects capture getPlaceholders() here, before loadPlaceholders has ever
     * run, so they get only the defaults and page values. getPlaceholders needs merchant and
     * filterType, and both are set by this point.
     */
    public MerchantStoreGUI(UUID target, Player player) {
        this.player = player;
        this.target = target;
        merchant = Merchant.getMerchant(target);
        ProtectedConfig cfg = ConfigFile.MERCHANT_STORE_GUI.getProtectedConfig();
        String language = MessageUtil.getLanguage();
        title = cfg.getString(language + ".GUI-Title");
        size = cfg.getInt(language + ".GUI-Size");
        openAsync = cfg.getBoolean(language + ".Open-With-Asynchronous", false);
        autoRefreshEnabled = cfg.getBoolean(language + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = cfg.getDouble(language + ".Auto-Refresh.Delay", -1d);
        cooldown = cfg.getDouble(language + ".Cooldown-Of-Button-Click", 0d);
        openEffects = new ActionSetImpl(ConfigFile.MERCHANT_STORE_GUI, language + ".GUI-Effects.On-Open", player, getPlaceholders());
        closeEffects = new ActionSetImpl(ConfigFile.MERCHANT_STORE_GUI, language + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    @Override
    public void open(boolean force) {
        MerchantStoreGUIOpenEvent event = new MerchantStoreGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Placeholders are loaded before the inventory is built, so the title and the buttons use
        // current values.
        loadPlaceholders();
        Inventory inv = createInventory();
        openEffects.execute(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // Remember the GUI the player can return to
        if (!force && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            previousGUI = cache.getOpeningGUI();
        }
        // The inventory is built before any delay, so a delayed open shows the content as it was
        // at call time.
        Runnable runnable = () -> cache.openInventory(inv, this);
        // Delay is given in seconds, the scheduler expects ticks
        if (openEffects.getOpenDelay() > 0) {
            // A 1.5 second delay becomes 30 ticks, and the cast truncates the result, so 0.07
            // seconds gives 1.4 and then 1 tick.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, (long) (openEffects.getOpenDelay() * 20));
        } else {
            runnable.run();
        }
    }

    @Override
    public void refresh() {
        // Skipped when the view is not open, or when moving buttons is allowed, because a rebuild
        // replaces every item.
        if (!opened || isAllowMoveButtons()) {
            return;
        }
        loadPlaceholders();
        // Opens a freshly built inventory through the cache rather than editing the current one.
        MerchantCache.getCache(player).openInventory(createInventory(), this);
        lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void autoRefresh() {
        if (!opened || isAllowMoveButtons()) {
            return;
        }
        // Runs only if a refreshable custom button already sits in some slot. Each permitted,
        // refreshable button from a fresh config load is then written back, so config slot 1 lands
        // at index 0, and slots above size are skipped.
        if (buttonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
            getButtons().stream().filter(button -> button.checkPermission(player) && button.isRefreshable()).forEach(button -> {
                button.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                    buttonSlots.put(i - 1, button);
                    inventory.setItem(i - 1, button.getItem());
                });
            });
        }
        // An index is rewritten only when both its current merchandise button and the new page
        // item are refreshable. Indexes whose current occupant is not refreshable keep their old
        // item.
        if (merchandiseSlots.values().stream().anyMatch(c -> c.isRefreshable())) {
            getPageItems().stream().filter(button -> 
                    button.getZeroIndex() + 1 <= size && button.checkPermission(player) 
                    && button.isRefreshable() && merchandiseSlots.get(button.getZeroIndex()) != null && merchandiseSlots.get(button.getZeroIndex()).isRefreshable()
            ).forEach(button -> {
                merchandiseSlots.put(button.getZeroIndex(), button);
                inventory.setItem(button.getZeroIndex(), button.getItem());
            });
        }
        lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void close() {
        MerchantStoreGUICloseEvent event = new MerchantStoreGUICloseEvent(player, this);
        // The event's cancel state is not checked, so the close effects run and opened is cleared
        // in every case.
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.execute(player, placeholders);
        opened = false;
    }

    @Override
    public boolean isAllowToReturn() {
        // These three flags read the live config on each call instead of values cached at
        // construction.
        return ConfigFile.MERCHANT_STORE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.MERCHANT_STORE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MERCHANT_STORE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI gui) {
        // Two views are equal when their JSON identifiers match, which encode the GUI type, the
        // visitor UUID and the target UUID.
        return gui.getIdentifier().equals(getIdentifier());
    }

    @Override
    public int getPageCount() {
        // Counts the target's merchandise that is not expired, matches the merchant's category, is
        // owned by the target, and matches filterType unless the filter is ANY.
        int currentPageItems = GlobalMarket.getGlobalMarket().getMerchandises(target).stream().filter(merchandise -> 
                !merchandise.isExpired() && merchant.getProfile().getCategory().matches(merchandise.getItem()) 
                && merchandise.getOwnerUUID().equals(target) && 
                        (filterType.equals(MerchandiseType.ANY) ? true : merchandise.getMerchandiseType().equals(filterType))
        ).toArray().length;
        // emptySlots is the number of merchandise slots configured for one page.
        int emptySlots = MerchandisePage.getSlots(ConfigFile.MERCHANT_STORE_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchandise-Buttons")).size();
        // This is a ceiling division, so 25 items over 12 slots give 2 pages plus a remainder,
        // making 3 pages, and 24 items give exactly 2.
        int page = currentPageItems % emptySlots == 0 ? (currentPageItems / emptySlots) : (currentPageItems / emptySlots) + 1;
        // With no items the division yields 0, which is raised to 1 page.
        return page < 1 ? 1 : page;
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MERCHANT_STORE_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public String getIdentifier() {
        JSONObject obj = new JSONObject();
        obj.put("GUIType", "MerchantStoreGUI");
        obj.put("Visitor", player.getUniqueId());
        obj.put("Target", target);
        return obj.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Both maps are cleared so that entries from a previous page or layout do not linger.
        buttonSlots.clear();
        merchandiseSlots.clear();
        Inventory inv = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        // Custom buttons are placed first, so a merchandise item at the same index overwrites the
        // custom button's item in the inventory while both maps keep an entry.
        getButtons().stream().filter(button -> button.checkPermission(player)).forEach(button -> {
            button.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                buttonSlots.put(i - 1, button);
                inv.setItem(i - 1, button.getItem());
            });
        });
        // The check getZeroIndex() + 1 <= size keeps only indexes below size.
        getPageItems().stream().filter(button -> button.getZeroIndex() + 1 <= size && button.checkPermission(player)).forEach(button -> {
            merchandiseSlots.put(button.getZeroIndex(), button);
            inv.setItem(button.getZeroIndex(), button.getItem());
        });
        inventory = inv;
        return inv;
    }

    @Override
    public List<BaseButton> getButtons() {
        // The buttons are reloaded from config on each call, so every call returns new BaseButton
        // objects, and the !description! message is filled with the store description.
        Map placeholders = getPlaceholders();
        Map messages = new HashMap<>();
        messages.put("!description!", merchant.getStore().getDisplayStoredescription());
        return ConfigFile.MERCHANT_STORE_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(
                key -> BaseButton.getLoader().load(ConfigFile.MERCHANT_STORE_GUI,
                        MessageUtil.getLanguage() + ".Custom-Buttons." + key, player, placeholders, messages)
        ).collect(Collectors.toList());
    }

    @Override
    public List<MerchandiseButton> getPageItems() {
        // A new MerchandisePage is built for the current page on every call.
        return new MerchandisePage(this, GlobalMarket.getGlobalMarket().getMerchandises(target), player).populate(merchant, player, page).getButtons();
    }

    @Override
    public Map getPlaceholders() {
        // Later putAll calls win, so target values override visitor values, which override
        // defaults, and the page values put last override all of them. Working these out can run
        // getPageCount up to three times.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.putAll(customPlaceholders);
        placeholders.put("{page}", String.valueOf(page));
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{maxpage}", String.valueOf(getPageCount()));
        return placeholders;
    }

    private void loadPlaceholders() {
        placeholders.clear();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
        customPlaceholders.clear();
        customPlaceholders.putAll(MessageSender.getTargetMerchantPlaceholders(target));
    }

    /**
     * With 3 pages, a request for page 0 becomes 1 and a request for page 5 becomes 3.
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
     * Any type other than SELLING or PURCHASING, ANY included, yields the literal text "null".
     */
    public String getTypeLabel(MerchandiseType type) {
        switch (type) {
            case SELLING:
                return MessageSender.getSellingTypeName();
            case PURCHASING:
                return MessageSender.getPurchasingTypeName();
            default:
                return "null";
        }
    }

    /**
     * Wraps around, so the last page points to page 1 next.
     */
    public int getNextPage() {
        if (page == getPageCount()) {
            return 1;
        }
        return page + 1;
    }

    /**
     * Wraps around, so page 1 points back to the last page, and with a single page both directions
     * give 1.
     */
    public int getPreviousPage() {
        if (page == 1) {
            return getPageCount();
        }
        return page - 1;
    }

    /**
     * The player's open view is reused only when it is a store view for the same target, and
     * otherwise a new one is built, which rereads the config.
     */
    public static MerchantStoreGUI getOrCreate(UUID target, Player player) {
        GUI GUI = MerchantCache.getCache(player).getOpeningGUI();
        if (GUI != null && GUI instanceof MerchantStoreGUI && target.equals(((MerchantStoreGUI) GUI).getTarget())) {
            return (MerchantStoreGUI) GUI;
        }
        return new MerchantStoreGUI(target, player);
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
        return autoRefreshEnabled;
    }

    @Override
    public boolean isOpenAsynchronously() {
        return openAsync;
    }

    @Override
    public double getAutoRefreshDelay() {
        return autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return cooldown;
    }

    public UUID getTarget() {
        return target;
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
        return openEffects;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return closeEffects;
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
        return opened;
    }

    @Override
    public void setOpened(boolean value) {
        opened = value;
    }

    @Override
    public long getLastRefreshTime() {
        return lastRefresh;
    }

    @Override
    public void setLastRefreshTime(long value) {
        lastRefresh = value;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    public MerchandiseType getFilterType() {
        return filterType;
    }

    public void setFilterType(MerchandiseType filterType) {
        this.filterType = filterType;
    }

    @Override
    public List getCachedButtons() {
        return buttons;
    }

    public void setButtons(List buttons) {
        this.buttons = buttons;
    }

    /**
     * The returned map is the live field, which each loadPlaceholders call empties and refills.
     */
    public Map getVisitorPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    public Map getCustomPlaceholders() {
        return customPlaceholders;
    }

    public void setCustomPlaceholders(Map customPlaceholders) {
        this.customPlaceholders = customPlaceholders;
    }

    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return buttonSlots;
    }

    /**
     * These setters swap the field itself, so later createInventory calls clear and fill the map
     * that was passed in.
     */
    public void setButtonSlots(Map<Integer, BaseButton> buttonSlots) {
        this.buttonSlots = buttonSlots;
    }

    @Override
    public Map<Integer, MerchandiseButton> getPageSlots() {
        return merchandiseSlots;
    }

    public void setMerchandiseSlots(Map<Integer, MerchandiseButton> merchandiseSlots) {
        this.merchandiseSlots = merchandiseSlots;
    }

}
