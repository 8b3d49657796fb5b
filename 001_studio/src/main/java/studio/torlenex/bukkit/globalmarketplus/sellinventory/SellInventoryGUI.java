/*
 * Builds and runs a per-player menu for listing inventory items for sale at a fixed money amount
 * in one currency. The constructor reads title, size, refresh, cooldown and open/close effect
 * settings from the sell-inventory config under the current language key. open fires a cancellable
 * event, loads merchant placeholders, builds the inventory, runs the open effects and hands the
 * inventory to the player's MerchantCache, possibly after a delay. createInventory fills two slot
 * maps, one for custom buttons and one for upload buttons, and autoRefresh later redraws only the
 * refreshable buttons in the inventory already shown. The identifier encodes the type, money and
 * currency, and isSameGUI and getOrCreate use these values to match menus.
 */
package studio.torlenex.bukkit.globalmarketplus.sellinventory;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SellInventoryGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SellInventoryGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.ListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class SellInventoryGUI
implements ListGUI {
    /**
     * Fixed menu category returned by getType.
     */
    private final MenuType guiType = MenuType.SELL_INVENTORY;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsync;
    private final double refreshDelay;
    private final double buttonCooldown;
    private final double money;
    private final Player player;
    private final Merchant merchant;
    private final String title;
    private final Currency currency;
    private final ActionSetImpl openEffect;
    private final ActionSetImpl closeEffect;
    /**
     * Menu that was open before this one, kept so the player can be sent back to it. It stays null
     * when opened with firstToThis or when the earlier menu does not allow returning.
     */
    private GUI openingGUI = null;
    private boolean open = false;
    private long lastRefresh = 0L;
    private Inventory inventory = null;
    /**
     * Returned by getCachedButtons and replaced only through setItems.
     */
    private List items = new ArrayList();
    /**
     * Merchant placeholders loaded by loadPlaceholders on each open or refresh, and merged into
     * the result of getPlaceholders.
     */
    private Map placeholders = new HashMap();
    /**
     * Keyed by zero-based inventory index. Configured slots are one-based, so configured slot 1 is
     * stored under 0.
     */
    private Map<Integer, BaseButton> slotCustomButtons = new HashMap<>();
    private Map<Integer, BaseButton> slotMerchandiseButtons = new HashMap<>();

    /**
     * Field initializers have already run, so this.placeholders is an empty map here. The effect
     * sets built below therefore get only the default, {money} and {currency} placeholders.
     */
    public SellInventoryGUI(Player player, double money, Currency currency) {
        this.player = player;
        this.money = money;
        this.currency = currency;
        this.merchant = Merchant.getMerchant(player);
        ProtectedConfig config = ConfigFile.SELL_INVENTORY_GUI.getProtectedConfig();
        String header = MessageUtil.getLanguage();
        this.title = config.getString(header + ".GUI-Title");
        this.size = config.getInt(header + ".GUI-Size");
        this.openAsync = config.getBoolean(header + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(header + ".Auto-Refresh.Enabled", false);
        // -1.0 is used when no delay is configured.
        this.refreshDelay = config.getDouble(header + ".Auto-Refresh.Delay", -1.0);
        this.buttonCooldown = config.getDouble(header + ".Cooldown-Of-Button-Click", 0.0);
        this.openEffect = new ActionSetImpl(ConfigFile.SELL_INVENTORY_GUI, header + ".GUI-Effects.On-Open", player, this.getPlaceholders());
        this.closeEffect = new ActionSetImpl(ConfigFile.SELL_INVENTORY_GUI, header + ".GUI-Effects.On-Close", player, this.getPlaceholders());
    }

    @Override
    public void open(boolean firstToThis) {
        SellInventoryGUIOpenEvent event = new SellInventoryGUIOpenEvent(this.player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        this.loadPlaceholders();
        Inventory _inventory = this.createInventory();
        this.openEffect.execute(this.player, this.placeholders);
        MerchantCache cache = MerchantCache.getCache(this.player);
        // The earlier menu is remembered only if it allows returning and is not this same menu by
        // identifier, which avoids a return loop onto itself.
        if (!firstToThis && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            this.openingGUI = cache.getOpeningGUI();
        }
        Runnable processor = () -> cache.openInventory(_inventory, this);
        if (this.openEffect.getOpenDelay() > 0.0) {
            // The open delay is in seconds and is converted to server ticks at 20 per second. For
            // example, 1.5 becomes 30 ticks.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), processor, (long)(this.openEffect.getOpenDelay() * 20.0));
        } else {
            processor.run();
        }
    }

    @Override
    public void refresh() {
        if (this.open && !this.isAllowMoveButtons()) {
            this.loadPlaceholders();
            MerchantCache.getCache(this.player).openInventory(this.createInventory(), this);
            this.lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void autoRefresh() {
        // Same guards as refresh, but updates items in place in the current inventory without
        // reopening. This relies on createInventory having set this.inventory.
        if (this.open && !this.isAllowMoveButtons()) {
            // Custom buttons are reloaded only if at least one button currently placed is
            // refreshable. The reloaded refreshable ones then overwrite their slots.
            if (this.slotCustomButtons.values().stream().anyMatch(BaseButton::isRefreshable)) {
                this.getButtons().stream().filter(button -> button.checkPermission(this.player) && button.isRefreshable()).forEach(button -> button.getSlots().stream().filter(slot -> slot <= this.size).forEach(slot -> {
                    this.slotCustomButtons.put(slot - 1, button);
                    this.inventory.setItem(slot - 1, button.getItem());
                }));
            }
            // The same in-place update for the upload buttons, gated on the upload slot map.
            if (this.slotMerchandiseButtons.values().stream().anyMatch(BaseButton::isRefreshable)) {
                this.getPageItems().stream().filter(button -> button.checkPermission(this.player) && button.isRefreshable()).forEach(button -> button.getSlots().stream().filter(slot -> slot <= this.size).forEach(slot -> {
                    this.slotMerchandiseButtons.put(slot - 1, button);
                    this.inventory.setItem(slot - 1, button.getItem());
                }));
            }
            this.lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        SellInventoryGUICloseEvent event = new SellInventoryGUICloseEvent(this.player, this);
        Bukkit.getPluginManager().callEvent(event);
        this.closeEffect.execute(this.player, this.placeholders);
        this.open = false;
    }

    @Override
    public boolean isAllowToReturn() {
        // Read from the live config on every call, so a config reload takes effect without
        // rebuilding this menu. The same holds for the next two checks.
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI gui) {
        return gui.getIdentifier().equals(this.getIdentifier());
    }

    @Override
    public String getIdentifier() {
        JSONObject json = new JSONObject();
        json.put("GUIType", "SellInventoryGUI");
        json.put("Money", this.money);
        json.put("Currency", this.currency.name());
        return json.toJSONString();
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public Inventory createInventory() {
        this.slotCustomButtons.clear();
        this.slotMerchandiseButtons.clear();
        Inventory _inventory = MessageSender.createInventory(this.size, MessageUtil.formatMessage(this.player, this.title, this.getPlaceholders()));
        // Slots above size are dropped. The check is <= because slots are one-based: with size 54,
        // slot 54 maps to the last index, 53.
        this.getButtons().stream().filter(button -> button.checkPermission(this.player)).forEach(button -> button.getSlots().stream().filter(slot -> slot <= this.size).forEach(slot -> {
            this.slotCustomButtons.put(slot - 1, button);
            _inventory.setItem(slot - 1, button.getItem());
        }));
        this.getPageItems().stream().filter(button -> button.checkPermission(this.player)).forEach(button -> button.getSlots().stream().filter(slot -> slot <= this.size).forEach(slot -> {
            this.slotMerchandiseButtons.put(slot - 1, button);
            _inventory.setItem(slot - 1, button.getItem());
        }));
        // Kept so autoRefresh and the upload button can edit the shown inventory later.
        this.inventory = _inventory;
        return _inventory;
    }

    @Override
    public List<BaseButton> getButtons() {
        // Builds one button per key under Custom-Buttons, freshly loaded from config on each call,
        // with the current placeholders applied.
        Map placeholders = this.getPlaceholders();
        return ConfigFile.SELL_INVENTORY_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(key -> BaseButton.getLoader().load(ConfigFile.SELL_INVENTORY_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + key, this.player, placeholders)).collect(Collectors.toList());
    }

    @Override
    public List<SellInventoryUploadButton> getPageItems() {
        // Builds a new set of upload buttons on each call.
        return new UploadButtons(this).loadButtons().getButtons();
    }

    @Override
    public Map getPlaceholders() {
        // Order matters: defaults first, then merchant placeholders, then {money} and {currency}
        // last, so these two override any same-named key.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.put("{money}", String.valueOf(this.money));
        placeholders.put("{currency}", MessageSender.getCurrencyDisplayName(this.currency));
        return placeholders;
    }

    private void loadPlaceholders() {
        // Cleared before refilling so keys from an earlier load do not survive.
        this.placeholders.clear();
        this.placeholders.putAll(MessageSender.getMerchantPlaceholders(this.player.getUniqueId()));
    }

    // Reuses the GUI the player already has open when it was made for the same amount and currency.
    public static SellInventoryGUI getOrCreate(Player player, double money, Currency currency) {
        GUI gui = MerchantCache.getCache(player).getOpeningGUI();
        // Money is compared with exact double equality, so 100.0 and 100.0 match but any rounding
        // difference creates a new menu.
        if (gui != null && gui instanceof SellInventoryGUI && ((SellInventoryGUI)gui).getMoney() == money && ((SellInventoryGUI)gui).getCurrency().equals(currency)) {
            return (SellInventoryGUI)gui;
        }
        return new SellInventoryGUI(player, money, currency);
    }

    @Override
    public MenuType getType() {
        return this.guiType;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public boolean isAutoRefresh() {
        return this.autoRefresh;
    }

    @Override
    public boolean isOpenAsynchronously() {
        return this.openAsync;
    }

    @Override
    public double getAutoRefreshDelay() {
        return this.refreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return this.buttonCooldown;
    }

    public double getMoney() {
        return this.money;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Merchant getMerchant() {
        return this.merchant;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    public Currency getCurrency() {
        return this.currency;
    }

    @Override
    public ActionSetImpl getOpenEffects() {
        return this.openEffect;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return this.closeEffect;
    }

    @Override
    public GUI getPreviousGUI() {
        return this.openingGUI;
    }

    @Override
    public boolean isOpened() {
        return this.open;
    }

    @Override
    public void setOpened(boolean open) {
        this.open = open;
    }

    @Override
    public long getLastRefreshTime() {
        return this.lastRefresh;
    }

    @Override
    public void setLastRefreshTime(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    /**
     * Replacing this changes which inventory autoRefresh and the upload button edit.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List getCachedButtons() {
        return this.items;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public Map getLoadedPlaceholders() {
        return this.placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map getSlotButtons() {
        return this.slotCustomButtons;
    }

    /**
     * The map passed in is also the one createInventory clears and refills on the next build.
     */
    public void setSlotCustomButtons(Map slotCustomButtons) {
        this.slotCustomButtons = slotCustomButtons;
    }

    @Override
    public Map getPageSlots() {
        return this.slotMerchandiseButtons;
    }

    public void setSlotMerchandiseButtons(Map slotMerchandiseButtons) {
        this.slotMerchandiseButtons = slotMerchandiseButtons;
    }
}
