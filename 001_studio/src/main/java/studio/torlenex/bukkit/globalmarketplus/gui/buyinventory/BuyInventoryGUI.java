/*
 * Builds and manages the chest menu in which a player turns items from their inventory into buy
 * orders for a fixed sum of money in one currency. The constructor reads title, size, refresh,
 * cooldown and effect settings for the current language once. open fires a cancellable open event,
 * reloads the merchant placeholders, builds the inventory and hands it to the player's
 * MerchantCache, either at once or after a delay. createInventory is the one place that rebuilds
 * both slot maps and stores the inventory, and autoRefresh writes into that stored inventory.
 * close fires the close event, runs the close effects and clears the opened flag that gates both
 * refresh paths.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.buyinventory;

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
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.BuyInventoryGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.BuyInventoryGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.ListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * The class represents the GUI "BuyInventory".
 *
 */
public final class BuyInventoryGUI implements ListGUI {
    
    private final MenuType type = MenuType.BUY_INVENTORY;
    
    /**
     * Inventory size from GUI-Size, and also the highest 1-based slot number a button may use.
     */
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsync;
    /**
     * Falls back to -1 when Auto-Refresh.Delay is absent from the config.
     */
    private final double autoRefreshDelay;
    /**
     * Falls back to 0 when Cooldown-Of-Button-Click is absent; it is only read back through
     * getClickCooldown.
     */
    private final double buttonCooldown;
    private final double money;
    private final Player player;
    private final Merchant merchant;
    private final String title;
    private final Currency currency;
    private final ActionSetImpl openEffects;
    private final ActionSetImpl closeEffects;
    /**
     * The GUI that was showing when this one opened, kept only when that GUI allowed a return;
     * otherwise it stays null.
     */
    private GUI previousGui = null;
    /**
     * Gates refresh and autoRefresh; close clears it, and setOpened changes it from outside.
     */
    private boolean opened = false;
    /**
     * Epoch milliseconds of the last refresh or autoRefresh; 0 until one has run.
     */
    private long lastRefreshTime = 0L;
    /**
     * The last inventory built by createInventory; it is null until then, and autoRefresh draws
     * straight into it.
     */
    private Inventory inventory = null;
    /**
     * Changed only through setButtons; getButtons reloads from the config and never reads this
     * list.
     */
    private List<BaseButton> buttons = new ArrayList();
    /**
     * Merchant placeholders filled by updatePlaceholders and layered by getPlaceholders between
     * the defaults and the money and currency entries.
     */
    private Map<String, String> placeholders = new HashMap();
    /**
     * Maps a 0-based inventory index to the custom button drawn there.
     */
    private Map<Integer, BaseButton> customButtonSlots = new HashMap();
    /**
     * Maps a 0-based inventory index to the upload button drawn there.
     */
    private Map<Integer, BaseButton> merchandiseSlots = new HashMap();
    
    public BuyInventoryGUI(Player player, double money, Currency currency) {
        this.player = player;
        this.money = money;
        this.currency = currency;
        merchant = Merchant.getMerchant(player);
        ProtectedConfig config = ConfigFile.BUY_INVENTORY_GUI.getProtectedConfig();
        String code = MessageUtil.getLanguage();
        title = config.getString(code + ".GUI-Title");
        size = config.getInt(code + ".GUI-Size");
        openAsync = config.getBoolean(code + ".Open-With-Asynchronous", false);
        autoRefresh = config.getBoolean(code + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(code + ".Auto-Refresh.Delay", -1);
        buttonCooldown = config.getDouble(code + ".Cooldown-Of-Button-Click", 0);
        // Field initializers run before this body, so getPlaceholders sees an empty merchant map
        // here and the effect sets start with only the default, money and currency entries. open
        // and close pass the live map again when they execute.
        openEffects = new ActionSetImpl(ConfigFile.BUY_INVENTORY_GUI, code + ".GUI-Effects.On-Open", player, getPlaceholders());
        closeEffects = new ActionSetImpl(ConfigFile.BUY_INVENTORY_GUI, code + ".GUI-Effects.On-Close", player, getPlaceholders());
    }
    
    @Override
    public void open(boolean syncPreviousGUI) {
        // A listener that cancels this event stops the whole open: no placeholder reload, no
        // effects and no inventory.
        BuyInventoryGUIOpenEvent event = new BuyInventoryGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Placeholders are reloaded before createInventory so the title and buttons are formatted
        // with current merchant values.
        updatePlaceholders();
        Inventory inventory = createInventory();
        openEffects.execute(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // The current GUI becomes the return target only on a fresh open, only if it permits
        // returning, and only if it is not an equivalent buy menu with the same money and
        // currency.
        if (!syncPreviousGUI && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            previousGui = cache.getOpeningGUI();
        }
        Runnable runnable = () -> cache.openInventory(inventory ,this);
        if (openEffects.getOpenDelay() > 0) {
            // The open delay is in seconds and Bukkit schedules in ticks at 20 per second, so 0.5
            // becomes 10 ticks. The cast truncates, so 0.04 becomes 0 ticks.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, (long)(openEffects.getOpenDelay() * 20));
        } else {
            runnable.run();
        }
    }

    @Override
    public void refresh() {
        // Rebuilds every slot and reopens the menu, but only while it is open and when moving
        // buttons is disabled.
        if (opened && !isAllowMoveButtons()) {
            updatePlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    @Override
    public void autoRefresh() {
        if (opened && !isAllowMoveButtons()) {
            // Unlike refresh, this redraws only refreshable buttons in place and only if a
            // refreshable one is already on screen. The slot maps are added to here but not
            // cleared first.
            if (customButtonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
                getButtons().stream().filter(button -> button.checkPermission(player) && button.isRefreshable()).forEach(button -> {
                    // Config slots are 1-based: slot 1 lands at index 0 and slot 54 of a size-54
                    // menu at index 53, while any slot above size is dropped.
                    button.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                        customButtonSlots.put(i - 1, button);
                        inventory.setItem(i - 1, button.getItem());
                    });
                });
            }
            if (merchandiseSlots.values().stream().anyMatch(uploadButton -> uploadButton.isRefreshable())) {
                getPageItems().stream().filter(uploadButton -> uploadButton.checkPermission(player) && uploadButton.isRefreshable()).forEach(uploadButton -> {
                    uploadButton.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                        merchandiseSlots.put(i - 1, uploadButton);
                        inventory.setItem(i - 1, uploadButton.getItem());
                    });
                });
            }
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        // Close effects run and opened is cleared whatever listeners do with this event.
        BuyInventoryGUICloseEvent event = new BuyInventoryGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.execute(player, placeholders);
        opened = false;
    }

    @Override
    public boolean isAllowToReturn() {
        // Read from the live config for the current language on every call, unlike the values the
        // constructor stores.
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }
    
    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }
    
    @Override
    public boolean isSameGUI(GUI gui) {
        // Compares identifiers, so two buy menus match whenever their money and currency match,
        // whoever the player is.
        return gui.getIdentifier().equals(getIdentifier());
    }
    
    @Override
    public String getIdentifier() {
        // Only the GUI type, money and currency go into the identifier.
        JSONObject identifier = new JSONObject();
        identifier.put("GUIType", "BuyInventoryGUI");
        identifier.put("Money", money);
        identifier.put("Currency", currency.name());
        return identifier.toJSONString();
    }
    
    @Override
    public String getViewPermission() {
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public Inventory createInventory() {
        // Both slot maps are emptied first so that no entry from an earlier layout remains.
        customButtonSlots.clear();
        merchandiseSlots.clear();
        // The title is formatted for this player with the full layered placeholder map.
        Inventory inventory = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        getButtons().stream().filter(button -> button.checkPermission(player)).forEach(button -> {
            button.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                customButtonSlots.put(i - 1, button);
                inventory.setItem(i - 1, button.getItem());
            });
        });
        // Page items are placed after custom buttons, so on a shared slot the inventory shows the
        // page item while each map keeps its own entry.
        getPageItems().stream().filter(uploadButton -> uploadButton.checkPermission(player)).forEach(uploadButton -> {
            uploadButton.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                merchandiseSlots.put(i - 1, uploadButton);
                inventory.setItem(i - 1, uploadButton.getItem());
            });
        });
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        // Builds a new list from every key under Custom-Buttons on each call, with one placeholder
        // snapshot shared by all buttons. The result is not stored in the buttons field.
        return ConfigFile.BUY_INVENTORY_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream()
                .map(buttonKey -> BaseButton.getLoader().load(ConfigFile.BUY_INVENTORY_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + buttonKey, player, placeholders))
                .collect(Collectors.toList());
    }

    @Override
    public List<BuyInventoryUploadButton> getPageItems() {
        // A new set of upload buttons is built on each call, so createInventory and autoRefresh
        // each work with new instances.
        return new UploadButtons(this).build().getButtons();
    }

    @Override
    public Map<String, String> getPlaceholders() {
        // Layering order sets precedence: defaults first, then merchant placeholders, then {money}
        // and {currency}, so neither earlier map can override the last two.
        Map map = MessageUtil.getDefaultPlaceholders();
        map.putAll(placeholders);
        map.put("{money}", String.valueOf(money));
        map.put("{currency}", MessageSender.getCurrencyDisplayName(currency));
        return map;
    }
    
    private void updatePlaceholders() {
        // The map is cleared before the reload so that keys no longer supplied do not linger.
        placeholders.clear();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
    }
    
    public static BuyInventoryGUI getOrCreate(Player player, double money, Currency currency) {
        GUI gui = MerchantCache.getCache(player).getOpeningGUI();
        // Reuses the open buy menu only when money compares equal with == and the currency
        // matches. For example, 100.0 against 100.0 reuses it, while 100.0 against 100.5 builds a
        // new one.
        if (gui != null && (gui instanceof BuyInventoryGUI)) {
            BuyInventoryGUI buyInventoryGUI = (BuyInventoryGUI) gui;
            if (buyInventoryGUI.getMoney() == money && buyInventoryGUI.getCurrency().equals(currency)) {
                return buyInventoryGUI;
            }
        }
        return new BuyInventoryGUI(player, money, currency);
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

    public double getMoney() {
        return money;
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

    public Currency getCurrency() {
        return currency;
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
        return previousGui;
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
        return lastRefreshTime;
    }

    @Override
    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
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

    /**
     * Returns the live map, so changes made through it show up in later getPlaceholders results.
     */
    public Map<String, String> getCachedPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return customButtonSlots;
    }

    public void setCustomButtonSlots(Map<Integer, BaseButton> customButtonSlots) {
        this.customButtonSlots = customButtonSlots;
    }

    @Override
    public Map<Integer, BaseButton> getPageSlots() {
        return merchandiseSlots;
    }

    public void setMerchandiseSlots(Map<Integer, BaseButton> merchandiseSlots) {
        this.merchandiseSlots = merchandiseSlots;
    }
    
}
