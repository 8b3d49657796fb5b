/*
 * Paged inventory menu that shows one player's search results, with its layout read from the
 * search GUI config under the current language prefix. open fires a cancellable event, refreshes
 * cached merchant placeholders, builds the inventory and hands it to MerchantCache, immediately or
 * after a tick delay. createInventory places the configured custom buttons and then the
 * merchandise buttons for the current page, recording which button sits at each zero-based index
 * in slotButtons and merchandiseButtons. refresh rebuilds the whole inventory, while autoRefresh
 * rewrites only refreshable buttons in place. obtain reuses an open search GUI whose criteria
 * match.
 */
package studio.torlenex.bukkit.globalmarketplus.search.gui;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SearchGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SearchGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.PagedListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.search.SearchEngine;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class SearchGUI implements PagedListGUI {
    
    private final MenuType type = MenuType.SEARCH;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsync;
    /**
     * Falls back to -1.0 when the config has no Auto-Refresh.Delay.
     */
    private final double autoRefreshDelay;
    private final double buttonCooldown;
    private final String title;
    private final SearchEngine merchandiseList;
    private final Player player;
    private final Merchant merchant;
    private final ActionSetImpl openEffects;
    private final ActionSetImpl closeEffects;
    /**
     * GUI the player had open before this one, kept by open so a return can go back to it.
     */
    private GUI previousGUI = null;
    /**
     * One-based page number, kept within 1..getPageCount by setPage.
     */
    private int page = 1;
    
    /**
     * Gates refresh and autoRefresh; set through setOpened and cleared by close.
     */
    private boolean opened = false;
    private long lastRefresh = 0L;
    private Inventory inventory = null;
    private List items = new ArrayList<>();
    /**
     * Merchant placeholders cached by updatePlaceholders; getPlaceholders layers page values over
     * them.
     */
    private Map placeholders = new HashMap<>();
    /**
     * Custom buttons keyed by zero-based inventory index.
     */
    private Map<Integer, BaseButton> slotButtons = new HashMap<>();
    /**
     * Merchandise buttons keyed by their zero-based inventory index.
     */
    private Map<Integer, MerchandiseButton> merchandiseButtons = new HashMap<>();
    
    public SearchGUI(Player player, SearchEngine merchandiseList) {
        this.player = player;
        this.merchandiseList = merchandiseList;
        this.merchant = Merchant.getMerchant(player);
        ProtectedConfig guiFile = ConfigFile.SEARCH_GUI.getProtectedConfig();
        String lang = MessageUtil.getLanguage();
        this.title = guiFile.getString(lang + ".GUI-Title");
        this.size = guiFile.getInt(lang + ".GUI-Size");
        this.openAsync = guiFile.getBoolean(lang + ".Open-With-Asynchronous", false);
        this.autoRefresh = guiFile.getBoolean(lang + ".Auto-Refresh.Enabled", false);
        this.autoRefreshDelay = guiFile.getDouble(lang + ".Auto-Refresh.Delay", -1.0);
        this.buttonCooldown = guiFile.getDouble(lang + ".Cooldown-Of-Button-Click", 0.0);
        // Effects are given getPlaceholders() as built at this point, when the cached merchant map
        // is still empty and page is 1; open later passes the current map to execute.
        this.openEffects = new ActionSetImpl(ConfigFile.SEARCH_GUI, lang + ".GUI-Effects.On-Open", player, getPlaceholders());
        this.closeEffects = new ActionSetImpl(ConfigFile.SEARCH_GUI, lang + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    @Override
    public void open(boolean allowReturn) {
        SearchGUIOpenEvent event = new SearchGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event stops everything, including the placeholder update.
        if (event.isCancelled()) {
            return;
        }
        // Placeholders are refreshed before createInventory so the title and buttons use current
        // merchant values.
        updatePlaceholders();
        Inventory inv = createInventory();
        openEffects.execute(player, placeholders);
        MerchantCache merchantCache = MerchantCache.getCache(player);
        // When allowReturn is false and the player's current GUI allows return and is a different
        // GUI by identifier, that GUI is kept as previousGUI.
        if (!allowReturn) {
            if (merchantCache.getOpeningGUI() != null && merchantCache.getOpeningGUI().isAllowToReturn() && !merchantCache.getOpeningGUI().isSameGUI(this)) {
                previousGUI = merchantCache.getOpeningGUI();
            }
        }
        Runnable runnable = () -> merchantCache.openInventory(inv, this);
        // The open delay is in seconds and is converted to server ticks at 20 per second,
        // truncated, so 1.5 gives 30 ticks.
        if (openEffects.getOpenDelay() > 0) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, (long) (openEffects.getOpenDelay() * 20));
        } else {
            runnable.run();
        }
    }

    @Override
    public void refresh() {
        // Runs only while opened is true and moving buttons is disabled; it rebuilds the whole
        // inventory and reopens it through MerchantCache.
        if (opened) {
            if (!isAllowMoveButtons()) {
                updatePlaceholders();
                MerchantCache cache = MerchantCache.getCache(player);
                cache.openInventory(createInventory(), this);
                lastRefresh = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void autoRefresh() {
        if (opened) {
            if (!isAllowMoveButtons()) {
                // The check looks at the buttons already placed, but the items written come from a
                // fresh getButtons load. Each refreshable button the player has permission for
                // goes to every configured slot within size, converted from one-based to
                // zero-based.
                if (slotButtons.values().stream().anyMatch((button) -> (button.isRefreshable()))) {
                    getButtons().stream().filter(button -> (button.checkPermission(player) && button.isRefreshable())).forEach((button) -> {
                        button.getSlots().stream().filter(slot -> (slot <= size)).forEach(slot -> {
                            slotButtons.put(slot - 1, button);
                            inventory.setItem(slot - 1, button.getItem());
                        });
                    });
                }
                if (merchandiseButtons.values().stream().anyMatch((button) -> (button.isRefreshable()))) {
                    // Page items are rebuilt, and a merchandise slot is replaced only when both
                    // the new button and the one already stored at that index are refreshable.
                    // Slots that were empty or held non-refreshable merchandise stay as they are.
                    getPageItems().stream().filter(button -> (button.getIndex() + 1 <= size && button.checkPermission(player) && button.isRefreshable() && merchandiseButtons.get(button.getIndex()) != null && merchandiseButtons.get(button.getIndex()).isRefreshable())).forEach((button) -> {
                        merchandiseButtons.put(button.getIndex(), button);
                        inventory.setItem(button.getIndex(), button.getItem());
                    });
                }
                lastRefresh = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void close() {
        SearchGUICloseEvent event = new SearchGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // Close effects run and opened is cleared after the event fires, whatever listeners do
        // with it.
        closeEffects.execute(player, placeholders);
        opened = false;
    }
    
    @Override
    public int getPageCount() {
        // Counts the non-expired results of a fresh search, then takes the ceiling of items over
        // slots. For example, 30 items and 28 slots give 1+1 = 2 pages, and zero items give 0,
        // which is raised to 1.
        int itemCount = merchandiseList.search().stream().filter(item -> !item.isExpired()).toArray().length;
        int slotCount = MerchandiseButtonBuilder.getSlots(ConfigFile.SEARCH_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Merchandise-Buttons")).size();
        int pages = itemCount % slotCount == 0 ? itemCount / slotCount : itemCount / slotCount + 1;
        if (pages < 1) {
            pages = 1;
        }
        return pages;
    }

    @Override
    public boolean isAllowToReturn() {
        YamlConfiguration config = ConfigFile.SEARCH_GUI.getConfig();
        return config.getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        YamlConfiguration config = ConfigFile.SEARCH_GUI.getConfig();
        return config.getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        YamlConfiguration config = ConfigFile.SEARCH_GUI.getConfig();
        return config.getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI gui) {
        return gui.getIdentifier().equals(getIdentifier());
    }

    @Override
    public String getViewPermission() {
        YamlConfiguration config = ConfigFile.SEARCH_GUI.getConfig();
        return config.getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public String getIdentifier() {
        // The identifier holds only the GUI type and the visitor's UUID, so isSameGUI treats two
        // search GUIs of one player as equal whatever their page or search.
        JSONObject linkedHashMap = new JSONObject();
        linkedHashMap.put("GUIType", "SearchGUI");
        linkedHashMap.put("Visitor", player.getUniqueId());
        return linkedHashMap.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Both maps are cleared first so entries from an earlier page or layout do not survive the
        // rebuild.
        slotButtons.clear();
        merchandiseButtons.clear();
        Inventory inv = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        // Custom buttons are placed first, at index slot-1 for each configured one-based slot up
        // to size. Merchandise buttons follow at their own index, so where both use one slot the
        // merchandise item is what shows, while slotButtons still holds the custom entry.
        getButtons().stream().filter(button -> button.checkPermission(player)).forEach(button -> {
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                slotButtons.put(slot - 1, button);
                inv.setItem(slot - 1, button.getItem());
            });
        });
        getPageItems().stream().filter(button -> (button.getIndex() + 1 <= size && button.checkPermission(player))).forEach((button) -> {
            merchandiseButtons.put(button.getIndex(), button);
            inv.setItem(button.getIndex(), button.getItem());
        });
        this.inventory = inv;
        return inv;
    }

    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        // Loads a new button for each key under Custom-Buttons on every call, all sharing the one
        // placeholder map built just above.
        return ConfigFile.SEARCH_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(key -> BaseButton.getLoader().load(ConfigFile.SEARCH_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." +  key, player, placeholders)).collect(Collectors.toList());
    }

    @Override
    public List<MerchandiseButton> getPageItems() {
        // Builds through a new MerchandiseButtonBuilder, so each call reruns the search for the
        // current page.
        return new MerchandiseButtonBuilder(this, merchandiseList.search(), player).build(merchant, player, page).getButtons();
    }

    @Override
    public Map getPlaceholders() {
        // Layers are applied in order, each overriding the one before: defaults, cached merchant
        // placeholders, then page numbers. Computing {nextPage}, {previousPage} and {maxpage} each
        // calls getPageCount, so each runs a search.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.put("{page}", String.valueOf(page));
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{maxpage}", String.valueOf(getPageCount()));
        return placeholders;
    }
    
    private void updatePlaceholders() {
        // Clears first so keys the merchant map no longer has do not linger.
        this.placeholders.clear();
        this.placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
    }
    
    public void setPage(int page) {
        // Clamps into 1..getPageCount: with 3 pages, 0 becomes 1 and 5 becomes 3.
        int maxPage = getPageCount();
        if (page < 1) {
            page = 1;
        } else if (page > maxPage) {
            page = maxPage;
        }
        this.page = page;
    }
    
    public String getMerchandiseTypeName(MerchandiseType type) {
        switch (type) {
            case SELLING:
                return MessageSender.getSellingTypeName();
            case PURCHASING:
                return MessageSender.getPurchasingTypeName();
        }
        // Types other than SELLING and PURCHASING yield the text "null", not a null reference.
        return "null";
    }
    
    public int getNextPage() {
        // Wraps around: on the last page the next page is 1, and with a single page next and
        // previous are both 1.
        if (page == getPageCount()) {
            return 1;
        }
        return page + 1;
    }

    public int getPreviousPage() {
        // Page 1 wraps to the last page.
        if (page == 1) {
            return getPageCount();
        }
        return page - 1;
    }
    
    public static SearchGUI obtain(Player player, SearchEngine merchandiseList) {
        // Reuses the player's open GUI when it is a SearchGUI whose engine matches the given
        // criteria, keeping its page and state; otherwise it returns a new instance that has not
        // been opened.
        GUI gui = MerchantCache.getCache(player).getOpeningGUI();
        if (gui != null) {
            if (gui instanceof SearchGUI && ((SearchGUI) gui).getMerchandiseList().matchesCriteria(merchandiseList)) {
                return (SearchGUI) gui;
            }
        }
        SearchGUI newGUI = new SearchGUI(player, merchandiseList);
        return newGUI;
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
        return openAsync;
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
        return openEffects;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return closeEffects;
    }

    public SearchEngine getMerchandiseList() {
        return merchandiseList;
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
    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    @Override
    public long getLastRefreshTime() {
        return lastRefresh;
    }

    @Override
    public void setLastRefreshTime(long lastRefresh) {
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
    public List getCachedButtons() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public Map getCachedPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map getSlotButtons() {
        // Zero-based index to custom button, as filled by createInventory and autoRefresh.
        return slotButtons;
    }

    public void setSlotButtons(Map slotButtons) {
        this.slotButtons = slotButtons;
    }

    @Override
    public Map getPageSlots() {
        // Zero-based index to merchandise button, as filled by createInventory and autoRefresh.
        return merchandiseButtons;
    }

    public void setMerchandiseButtonMap(Map merchandiseButtons) {
        this.merchandiseButtons = merchandiseButtons;
    }
    
}
