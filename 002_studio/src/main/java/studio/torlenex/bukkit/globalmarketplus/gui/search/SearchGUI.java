/*
 * Implements a paged inventory menu that lists unexpired merchandise matching a MerchandiseFilter
 * for one player. The constructor reads title, size, refresh, cooldown and effect settings from
 * the language section of the search GUI config and fetches the first merchandise list. open and
 * refresh re-fetch that list, rebuild the inventory through createInventory and hand it to the
 * player's MerchantCache. createInventory places the configured custom buttons and the current
 * page of merchandise buttons, recording them in two slot maps that refreshButtons later updates
 * in place. Page number, merchandise count and buttons per page together drive the page
 * placeholders and the wrap-around navigation.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.search;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SearchGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SearchGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui2.RefreshableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.MerchandiseFilter;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class SearchGUI implements RefreshableGUI {

    private final GUIType guiType = GUIType.SEARCH;
    private final int size;
    private final boolean autoRefresh;
    private final boolean asyncOpen;
    private final boolean buttonsLabel;
    private final double autoRefreshDelay;
    private final double clickCooldown;
    private final Player player;
    private final Merchant merchant;
    private final String title;
    private final OpenSettings openEffects;
    private final OpenSettings closeEffects;
    private final MerchandiseFilter merchandiseProvider;
    private final Predicate<Merchandise> merchandiseFilter;
    /**
     * Number of configured merchandise slots; used as the divisor in getPageEnd.
     */
    private final int buttonsPerPage;

    private GuiView previousGUI = null;
    private int page = 1;
    /**
     * Stays -1 until the constructor counts the matches; getPageEnd turns any count at or below
     * zero into a single page.
     */
    private int merchandiseCount = -1;
    private boolean open = false;
    private long lastRefresh = 0;
    private Inventory inventory = null;
    private List<MenuButton> customButtons = new ArrayList<>();
    private List<Merchandise> merchandises = new ArrayList<>();
    private Map<String, String> placeholders = new HashMap<>();
    /**
     * Both slot maps key on the 0-based inventory index and are rebuilt on every createInventory.
     */
    private Map<Integer, MenuButton> customButtonSlots = new HashMap<>();
    private Map<Integer, SearchMerchandiseButton> merchandiseButtonSlots = new HashMap<>();

    public SearchGUI(Player player, MerchandiseFilter merchandiseProvider) {
        // buttonsPerPage must be assigned before the effect settings below, because they call
        // getAllPlaceholders, which reaches getPageEnd and divides by it.
        this.buttonsPerPage = SearchMerchandiseButtons.getSlots(ConfigFile.SEARCH_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Merchandise-Buttons")).size();
        this.player = player;
        this.merchandiseProvider = merchandiseProvider;
        this.merchant = Merchant.getMerchant(player);
        ProtectedConfig protectedConfig = ConfigFile.SEARCH_GUI.getProtectedConfig();
        String lang = MessageManager.getLanguage();
        this.title = protectedConfig.getString(lang + ".GUI-Title");
        this.size = protectedConfig.getInt(lang + ".GUI-Size");
        this.asyncOpen = protectedConfig.getBoolean(lang + ".Open-With-Asynchronous", false);
        this.buttonsLabel = protectedConfig.getBoolean(lang + ".Buttons-Label", false);
        this.autoRefresh = protectedConfig.getBoolean(lang + ".Auto-Refresh.Enabled", false);
        this.autoRefreshDelay = protectedConfig.getDouble(lang + ".Auto-Refresh.Delay", -1);
        this.clickCooldown = protectedConfig.getDouble(lang + ".Cooldown-Of-Button-Click", 0);
        this.openEffects = new OpenSettings(ConfigFile.SEARCH_GUI, lang + ".GUI-Effects.On-Open", player, getAllPlaceholders());
        this.closeEffects = new OpenSettings(ConfigFile.SEARCH_GUI, lang + ".GUI-Effects.On-Close", player, getAllPlaceholders());
        // Only unexpired merchandise is shown; the same predicate is reused on every open and
        // refresh.
        this.merchandiseFilter = (merchandise) -> !merchandise.isExpired();
        this.merchandises = merchandiseProvider.findMerchandisesMatching(merchandiseFilter);
        this.merchandiseCount = merchandiseProvider.findMerchandisesMatching(merchandiseFilter).size();
    }

    @Override
    public void open(boolean reset) {
        SearchGUIOpenEvent event = new SearchGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled SearchGUIOpenEvent stops the open before any data is reloaded or any effect
        // is played.
        if (event.isCancelled()) {
            return;
        }
        // Placeholders and merchandise are reloaded before createInventory so that the title and
        // buttons reflect the current state.
        loadPlayerPlaceholders();
        merchandises = merchandiseProvider.findMerchandisesMatching(merchandiseFilter);
        merchandiseCount = merchandiseProvider.findMerchandisesMatching(merchandiseFilter).size();
        Inventory inventory = createInventory();

        openEffects.playEffects(player, placeholders);
        final MerchantCache cache = MerchantCache.getCache(player);
        // The GUI currently open becomes this one's parent only on a non-reset open, only when
        // that GUI allows returning, and only when it is not a search GUI of the same player,
        // since isSameView compares view keys.
        if (!reset && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed()) {
            if (!cache.getOpeningGUI().isSameView(this)) {
                previousGUI = cache.getOpeningGUI();
            }
        }

        final Runnable sync = () -> {
            cache.openInventory(inventory, this);
        };
        // The open delay is in seconds and is converted to ticks at 20 per second, so 0.5 opens
        // after 10 ticks; the cast drops any fractional tick.
        if (openEffects.getOpenDelay() > 0) {
            Scheduler.runLater(sync, (long) (openEffects.getOpenDelay() * 20));
        } else {
            sync.run();
        }
    }

    @Override
    public void refresh() {
        // A full refresh applies only while the GUI is open and players may not move buttons. It
        // rebuilds the inventory, reopens it through the cache and stamps lastRefresh in
        // milliseconds.
        if (open && !isMoveButtonsAllowed()) {
            loadPlayerPlaceholders();
            merchandises = merchandiseProvider.findMerchandisesMatching(merchandiseFilter);
            merchandiseCount = merchandiseProvider.findMerchandisesMatching(merchandiseFilter).size();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            this.lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void refreshButtons() {
        if (open && !isMoveButtonsAllowed()) {
            // Redraws only buttons flagged for async opening. Custom buttons are reloaded from
            // config only if a placed one is async; each async button the player can view is then
            // written at every configured 1-based slot within the size, stored 0-based.
            if (customButtonSlots.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                loadButtons().stream().filter(b -> b.canView(player) && b.isAsyncOpen()).forEach(b -> {
                    b.getDescription().stream().filter(i -> i <= size).forEach(index -> {
                        customButtonSlots.put(index - 1, b);
                        inventory.setItem(index - 1, b.getItem());
                    });
                });
            }
            if (merchandiseButtonSlots.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                // A merchandise button is swapped in only if the button already in that slot is
                // async too, so slots held by non-async buttons keep their items.
                getKeyButtons().stream().filter(b -> b.getSlotIndex() + 1 <= size && b.canView(player) && b.isAsyncOpen() && merchandiseButtonSlots.get(b.getSlotIndex()) != null && merchandiseButtonSlots.get(b.getSlotIndex()).isAsyncOpen()).forEach(b -> {
                    merchandiseButtonSlots.put(b.getSlotIndex(), b);
                    inventory.setItem(b.getSlotIndex(), b.getItem());
                });
            }
            this.lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        SearchGUICloseEvent event = new SearchGUICloseEvent(player, this);
        // The close event's cancellation is not consulted; effects play and the open flag clears
        // in every case.
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.playEffects(player, placeholders);
        this.open = false;
    }

    @Override
    public int getPageEnd() {
        // Ceiling division clamped to at least 1. For example, 30 items at 28 per page leave a
        // remainder of 2, giving 2 pages, and 0 items gives 1 page.
        int maxpage = merchandiseCount % buttonsPerPage == 0 ? merchandiseCount / buttonsPerPage : merchandiseCount / buttonsPerPage + 1;
        return maxpage < 1 ? 1 : maxpage;
    }

    @Override
    public boolean isReturnAllowed() {
        return ConfigFile.SEARCH_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.SEARCH_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.SEARCH_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView view) {
        // Equality is by view key, which holds only the GUI type and the viewer's UUID, so two
        // search GUIs of the same player match whatever their filter or page.
        return view.getViewKey().equals(this.getViewKey());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.SEARCH_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        JSONObject object = new JSONObject();
        object.put("GUIType", "SearchGUI");
        object.put("Visitor", player.getUniqueId());
        return object.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // The slot maps are cleared so that entries from the previous page don't survive the
        // rebuild.
        customButtonSlots.clear();
        merchandiseButtonSlots.clear();
        final Inventory inventory = MarketUtils.createInventory(size, MessageManager.formatMessage(player, title, getAllPlaceholders()));
        // Custom button slots are 1-based in config; any above the GUI size are skipped and the
        // rest are stored 0-based.
        loadButtons().stream().filter(b -> b.canView(player)).forEach(b -> {
            b.getDescription().stream().filter(i -> i <= size).forEach(index -> {
                customButtonSlots.put(index - 1, b);
                inventory.setItem(index - 1, b.getItem());
            });
        });
        // Merchandise buttons are placed after custom buttons, so where both claim a slot the
        // merchandise item is what the inventory shows, while each map still keeps its entry.
        getKeyButtons().stream().filter(b -> b.getSlotIndex() + 1 <= size && b.canView(player)).forEach(b -> {
            merchandiseButtonSlots.put(b.getSlotIndex(), b);
            inventory.setItem(b.getSlotIndex(), b.getItem());
        });
        // Kept on the field so refreshButtons can set items on this same inventory later.
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<MenuButton> loadButtons() {
        // One placeholder map is built up front and shared by every custom button in this load.
        Map<String, String> placeholders = getAllPlaceholders();
        // Each key directly under Custom-Buttons becomes one button, loaded from its own path.
        return ConfigFile.SEARCH_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream()
                .map(n -> MenuButton.newButton().load(this, ConfigFile.SEARCH_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + n, player, placeholders)).collect(Collectors.toList());
    }

    @Override
    public List<SearchMerchandiseButton> getKeyButtons() {
        // Each call builds new button objects for the current page from the merchandise list last
        // fetched.
        return new SearchMerchandiseButtons(this, merchandises, player).loadPage(merchant, player, page).getButtons();
    }

    @Override
    public Map<String, String> getAllPlaceholders() {
        // Later puts override earlier ones: player placeholders override the message defaults, and
        // the four page keys override both.
        Map<String, String> placeholders = MessageManager.getPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.put("{page}", String.valueOf(page));
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{maxpage}", String.valueOf(getPageEnd()));
        return placeholders;
    }

    private void loadPlayerPlaceholders() {
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
    }

    /**
     * Clamps the page to the range 1 to getPageEnd, so 5 with 3 pages becomes 3; the end is
     * computed from merchandiseCount at the time of the call.
     */
    public void setPage(int page) {
        int end = getPageEnd();
        if (page < 1) {
            page = 1;
        } else if (page > end) {
            page = end;
        }
        this.page = page;
    }

    public String getSortLabel(MerchandiseType type) {
        switch (type) {
            case SELLING: {
                return MarketUtils.getSellingTypeName();
            }

            case PURCHASING: {
                return MarketUtils.getPurchasingTypeName();
            }
        }
        // Any other type gets the literal text null.
        return "null";
    }

    /**
     * Navigation wraps: from the last page, next is 1, and from page 1, previous is the last page;
     * with only one page, both are 1.
     */
    public int getNextPage() {
        if (page == getPageEnd()) {
            return 1;
        }
        return page + 1;
    }

    public int getPreviousPage() {
        if (page == 1) {
            return getPageEnd();
        }
        return page - 1;
    }

    /*
     * Returns the search GUI the player has open if its merchandise filter covers the
     * given one, otherwise creates a new one.
     */
    public static SearchGUI getOrCreate(Player player, MerchandiseFilter merchandiseProvider) {
        // A reused GUI keeps its current page and parent; its merchandise list is re-fetched only
        // on the next open or refresh.
        MerchantCache cache = MerchantCache.getCache(player);
        GuiView view = cache.getOpeningGUI();
        if (view == null || !(view instanceof SearchGUI) || !((SearchGUI) view).getMerchandiseProvider().covers(merchandiseProvider)) {
            return new SearchGUI(player, merchandiseProvider);
        } else {
            return (SearchGUI) view;
        }
    }

    @Override
    public GUIType getType() {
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
    public boolean isAsyncOpen() {
        return asyncOpen;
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
        return clickCooldown;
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
    public OpenSettings getOpenEffects() {
        return openEffects;
    }

    @Override
    public OpenSettings getCloseEffects() {
        return closeEffects;
    }

    public MerchandiseFilter getMerchandiseProvider() {
        return merchandiseProvider;
    }

    public Predicate<Merchandise> getMerchandiseFilter() {
        return merchandiseFilter;
    }

    public int getButtonsPerPage() {
        return buttonsPerPage;
    }

    @Override
    public GuiView getParent() {
        return previousGUI;
    }

    @Override
    public int getPageStart() {
        // Returns the current page, not a fixed first page.
        return page;
    }

    public int getMerchandiseCount() {
        return merchandiseCount;
    }

    /**
     * Changing the count changes getPageEnd and the page placeholders derived from it.
     */
    public void setMerchandiseCount(int merchandiseCount) {
        this.merchandiseCount = merchandiseCount;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void setOpen(boolean open) {
        this.open = open;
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
    public List<MenuButton> getButtons() {
        return customButtons;
    }

    public void setCustomButtons(List<MenuButton> customButtons) {
        this.customButtons = customButtons;
    }

    public List<Merchandise> getMerchandises() {
        return merchandises;
    }

    public void setMerchandises(List<Merchandise> merchandises) {
        this.merchandises = merchandises;
    }

    public Map<String, String> getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map<Integer, MenuButton> getButtonMap() {
        return customButtonSlots;
    }

    public void setCustomButtonSlots(Map<Integer, MenuButton> customButtonSlots) {
        this.customButtonSlots = customButtonSlots;
    }

    @Override
    public Map<Integer, SearchMerchandiseButton> getKeyButtonSlots() {
        return merchandiseButtonSlots;
    }

    public void setMerchandiseButtonSlots(Map<Integer, SearchMerchandiseButton> merchandiseButtonSlots) {
        this.merchandiseButtonSlots = merchandiseButtonSlots;
    }
}
