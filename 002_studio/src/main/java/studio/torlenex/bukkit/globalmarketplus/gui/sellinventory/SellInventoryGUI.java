/*
 * Builds and shows a per-player "sell inventory" chest menu for a fixed money amount and currency,
 * laid out from the language section of the sell-inventory config. The constructor reads the
 * layout settings once. open() fires a cancellable event, refreshes the merchant placeholders,
 * builds the inventory and hands it to the player's MerchantCache, either right away or after a
 * delay. Building an inventory fills two slot-to-button maps, one for custom buttons and one for
 * sell buttons. refresh() and refreshButtons() redraw from those maps while the menu is open, and
 * getOrCreate() reuses the open menu when money and currency match.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.sellinventory;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SellInventoryGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.SellInventoryGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class SellInventoryGUI implements CustomizableGUI {

    private final GUIType guiType = GUIType.SELL_INVENTORY;
    private final Player player;
    private final Merchant merchant;
    private final String title;
    private final int size;
    private final boolean autoRefresh, openAsync, buttonsLabel;
    private final double autoRefreshDelay, cooldown, money;
    private final boolean silent;
    private final Currency currency;
    private final OpenSettings openEffects, closeEffects;
    private GuiView previousGUI = null;
    private boolean opened = false;
    private long lastRefresh = 0L;
    private Inventory inventory = null;
    private List buttons = new ArrayList();
    private Map variables = new HashMap();
    private Map customButtonsBySlot = new HashMap();
    private Map sellButtonsBySlot = new HashMap();

    /**
     * The config keys are read once under the current language prefix, so later config changes
     * reach this instance only through the methods that read the config on each call. Both effect
     * settings get placeholders while variables is still empty, so they carry no merchant
     * placeholders yet.
     */
    public SellInventoryGUI(Player viewer, double money, Currency currency, boolean silent) {
        this.player = viewer;
        this.money = money;
        this.currency = currency;
        this.silent = silent;
        this.merchant = Merchant.getMerchant(player);
        ProtectedConfig config = ConfigFile.SELL_INVENTORY_GUI.getProtectedConfig();
        String path = MessageManager.getLanguage() + ".";
        this.title = config.getString(path + "GUI-Title");
        this.size = config.getInt(path + "GUI-Size");
        this.openAsync = config.getBoolean(path + "Open-With-Asynchronous", false);
        this.buttonsLabel = config.getBoolean(path + "Buttons-Label", false);
        this.autoRefresh = config.getBoolean(path + "Auto-Refresh.Enabled", false);
        // A delay of -1.0 is returned when the key is missing.
        this.autoRefreshDelay = config.getDouble(path + "Auto-Refresh.Delay", -1.0);
        this.cooldown = config.getDouble(path + "Cooldown-Of-Button-Click", 0.0);
        this.openEffects = new OpenSettings(ConfigFile.SELL_INVENTORY_GUI, path + "GUI-Effects.On-Open", player, getAllPlaceholders());
        this.closeEffects = new OpenSettings(ConfigFile.SELL_INVENTORY_GUI, path + "GUI-Effects.On-Close", player, getAllPlaceholders());
    }

    @Override
    public void open(boolean isForce) {
        SellInventoryGUIOpenEvent event = new SellInventoryGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Variables are refreshed before building the inventory, so the title and button
        // placeholders show current merchant values.
        updateVariables();
        Inventory inv = createInventory();
        openEffects.play(player, variables);
        MerchantCache cache = MerchantCache.getCache(player);
        // The current menu becomes the parent only on a non-forced open, only when it allows
        // returning, and only when its view key differs. Reopening the same money and currency
        // view therefore never links the menu to itself.
        if (!isForce && cache.getOpeningGUI() != null) {
            if (cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
                previousGUI = cache.getOpeningGUI();
            }
        }
        Runnable task = () -> cache.openInventory(inv, this);
        if (openEffects.getOpenDelay() > 0) {
            // delay is configured in seconds, the scheduler expects ticks
            Scheduler.runTaskLater(task, (long) (openEffects.getOpenDelay() * 20));
        } else {
            task.run();
        }
    }

    @Override
    public void refresh() {
        // A full redraw only runs while the menu is marked open and buttons may not be moved. The
        // inventory is rebuilt and reopened, and lastRefresh is stamped in milliseconds.
        if (opened && !isMoveButtonsAllowed()) {
            updateVariables();
            MerchantCache cache = MerchantCache.getCache(player);
            cache.openInventory(createInventory(), this);
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void refreshButtons() {
        if (opened && !isMoveButtonsAllowed()) {
            // only re-render buttons that are flagged for refreshing, leaving the rest of the inventory untouched
            if (customButtonsBySlot.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                loadButtons().stream().filter(b -> b.canView(player) && b.isAsyncOpen()).forEach(b -> {
                    b.getSlots().stream().filter(num -> num <= size).forEach(num -> {
                        customButtonsBySlot.put(num - 1, b);
                        inventory.setItem(num - 1, b.getItemStack());
                    });
                });
            }
            if (sellButtonsBySlot.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                getKeyButtons().stream().filter(b -> b.canView(player) && b.isAsyncOpen()).forEach(b -> {
                    b.getSlots().stream().filter(num -> num <= size).forEach(num -> {
                        sellButtonsBySlot.put(num - 1, b);
                        inventory.setItem(num - 1, b.getItemStack());
                    });
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        // The close event's result is not checked here. Effects play with the last computed
        // variables, then the open flag is cleared.
        SellInventoryGUICloseEvent event = new SellInventoryGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.play(player, variables);
        opened = false;
    }

    @Override
    public boolean isReturnAllowed() {
        // This and the next two methods read the live config on every call, so a reload takes
        // effect without building a new menu.
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView view) {
        // Views match by their JSON key, so menus are the same when type, money and currency
        // match. The silent flag is not part of the key.
        return view.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewKey() {
        JSONObject viewKey = new JSONObject();
        viewKey.put("GUIType", "SellInventoryGUI");
        viewKey.put("Money", money);
        viewKey.put("Currency", currency.name());
        return viewKey.toJSONString();
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.SELL_INVENTORY_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public Inventory createInventory() {
        // Both maps are cleared first so slots from an earlier layout do not linger. Custom
        // buttons are placed before sell buttons. Where both use a slot, the sell button's item is
        // shown, but the custom map still keeps its entry.
        customButtonsBySlot.clear();
        sellButtonsBySlot.clear();
        Inventory inv = MarketUtils.createInventory(size, MessageManager.formatMessage(player, title, getAllPlaceholders()));
        loadButtons().stream().filter(b -> b.canView(player)).forEach(b -> {
            b.getSlots().stream().filter(num -> num <= size).forEach(num -> {
                customButtonsBySlot.put(num - 1, b);
                inv.setItem(num - 1, b.getItemStack());
            });
        });
        getKeyButtons().stream().filter(b -> b.canView(player)).forEach(b -> {
            b.getSlots().stream().filter(num -> num <= size).forEach(num -> {
                sellButtonsBySlot.put(num - 1, b);
                inv.setItem(num - 1, b.getItemStack());
            });
        });
        inventory = inv;
        return inv;
    }

    @Override
    public List loadButtons() {
        // Placeholders are computed once and shared by every button. There is one button per
        // direct child key of Custom-Buttons, since getKeys(false) does not descend.
        Map placeholders = getAllPlaceholders();
        return ConfigFile.SELL_INVENTORY_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream()
                .map(s -> MenuButton.getRefreshDelay().load(this, ConfigFile.SELL_INVENTORY_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + s, player, placeholders))
                .collect(Collectors.toList());
    }

    @Override
    public List getKeyButtons() {
        // A new SellInventoryButtons is built on every call, so each caller gets fresh button
        // objects.
        return new SellInventoryButtons(this).build().getButtons();
    }

    @Override
    public Map getAllPlaceholders() {
        // Merchant variables are added after the shared placeholders. {money} and {currency} are
        // put last, so they override any entry with the same key.
        Map placeholders = MessageManager.getPlaceholders();
        placeholders.putAll(variables);
        placeholders.put("{money}", MarketUtils.formatDecimal(money));
        placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
        return placeholders;
    }

    private void updateVariables() {
        // Clearing first drops placeholders that the merchant lookup no longer returns.
        variables.clear();
        variables.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
    }

    public static SellInventoryGUI getOrCreate(Player viewer, double money, Currency currency, boolean silent) {
        GuiView currentGUI = MerchantCache.getCache(viewer).getOpeningGUI();
        // The open menu is reused only when money is exactly equal as a double and the currency is
        // equal. A reused menu keeps its own silent flag and ignores the one passed in.
        if (currentGUI != null && currentGUI instanceof SellInventoryGUI) {
            SellInventoryGUI sellGUI = (SellInventoryGUI) currentGUI;
            if (sellGUI.getMoney() == money && sellGUI.getCurrency().equals(currency)) {
                return sellGUI;
            }
        }
        // A new menu is built from the current config when there is no match.
        return new SellInventoryGUI(viewer, money, currency, silent);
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
        return cooldown;
    }

    public double getMoney() {
        return money;
    }

    public boolean isSilent() {
        return silent;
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
    public OpenSettings getOpenEffects() {
        return openEffects;
    }

    @Override
    public OpenSettings getCloseEffects() {
        return closeEffects;
    }

    @Override
    public GuiView getParent() {
        return previousGUI;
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

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List getButtons() {
        return buttons;
    }

    public void setButtons(List buttons) {
        this.buttons = buttons;
    }

    public Map getVariables() {
        return variables;
    }

    public void setVariables(Map variables) {
        this.variables = variables;
    }

    @Override
    public Map getButtonMap() {
        return customButtonsBySlot;
    }

    public void setCustomButtonsBySlot(Map customButtonsBySlot) {
        this.customButtonsBySlot = customButtonsBySlot;
    }

    @Override
    public Map getKeyButtonSlots() {
        return sellButtonsBySlot;
    }

    public void setSellButtonsBySlot(Map sellButtonsBySlot) {
        this.sellButtonsBySlot = sellButtonsBySlot;
    }
}
