/*
 * Builds and shows a per-player chest menu tied to one money amount and one currency. Its title,
 * size, buttons, effects and refresh settings come from the buy-inventory config under the current
 * language prefix. The static get either reuses the player's open menu of this type, when amount
 * and currency match, or constructs a new one. open fires a cancellable event, rebuilds
 * placeholders and the inventory, then hands it to the player's MerchantCache, either at once or
 * after a scheduled delay. createInventory, refresh and refreshButtons share buttonMap,
 * keyButtonSlots and the stored inventory, which map zero-based slots to the buttons drawn there.
 */
package studio.torlenex.bukkit.globalmarketplus.buyinventory;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.BuyInventoryGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.BuyInventoryGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class BuyInventoryGui implements CustomizableGUI {
    
    @Getter private final GUIType type = GUIType.BUY_INVENTORY;
    @Getter private final int size;
    @Getter private final boolean autoRefresh;
    @Getter private final boolean asyncOpen;
    @Getter private final boolean hasButtonLabels;
    /**
     * Falls back to -1 when the config has no Auto-Refresh.Delay entry.
     */
    @Getter private final double refreshDelay;
    @Getter private final double clickCooldown;
    @Getter private final double money;
    @Getter private final boolean forced;
    @Getter private final Player player;
    @Getter private final Merchant merchant;
    @Getter private final String title;
    @Getter private final Currency currency;
    @Getter private final OpenSettings openEffects;
    @Getter private final OpenSettings closeEffects;
    /**
     * Set only by open, and only when the previously open GUI allows returning and is a different
     * view.
     */
    @Getter private GuiView parent = null;
    @Getter @Setter private boolean open = false;
    @Getter @Setter private long lastRefresh = 0;
    @Getter @Setter private Inventory inventory = null;
    @Getter @Setter private List buttons = new ArrayList();
    /**
     * Holds the merchant placeholders for this player; it is cleared and refilled on every open
     * and refresh.
     */
    @Getter @Setter private Map placeholders = new HashMap();
    /**
     * Keyed by zero-based inventory slot, so a button listed for several slots appears under each
     * of those keys.
     */
    @Getter @Setter private Map<Integer, MenuButton> buttonMap = new HashMap<>();
    @Getter @Setter private Map<Integer, FunctionButton> keyButtonSlots = new HashMap<>();
    
    /**
     * Layout and effect settings are read once here, while the return and move-button flags below
     * are re-read from config on every call. The effects are built before any merchant
     * placeholders are loaded, so they see only the global, money and currency placeholders.
     */
    public BuyInventoryGui(Player player, double money, Currency currency, boolean forced) {
        this.player = player;
        this.money = money;
        this.currency = currency;
        this.forced = forced;
        merchant = Merchant.getMerchant(player);
        ProtectedConfig config = ConfigFile.BUY_INVENTORY_GUI.getProtectedConfig();
        String l = MessageManager.getLanguage();
        title = config.getString(l + ".GUI-Title");
        size = config.getInt(l + ".GUI-Size");
        asyncOpen = config.getBoolean(l + ".Open-With-Asynchronous", false);
        hasButtonLabels = config.getBoolean(l + ".Buttons-Label", false);
        autoRefresh = config.getBoolean(l + ".Auto-Refresh.Enabled", false);
        refreshDelay = config.getDouble(l + ".Auto-Refresh.Delay", -1D);
        clickCooldown = config.getDouble(l + ".Cooldown-Of-Button-Click", 0);
        openEffects = new OpenSettings(ConfigFile.BUY_INVENTORY_GUI, l + ".GUI-Effects.On-Open", player, getAllPlaceholders());
        closeEffects = new OpenSettings(ConfigFile.BUY_INVENTORY_GUI, l + ".GUI-Effects.On-Close", player, getAllPlaceholders());
    }
    
    @Override
    public void open(boolean force) {
        BuyInventoryGUIOpenEvent event = new BuyInventoryGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event stops everything: no inventory is built, no effects run and parent
        // stays unchanged.
        if (event.isCancelled()) return;
        refreshPlayerPlaceholders();
        Inventory inventory = createInventory();
        openEffects.run(player, placeholders);
        MerchantCache data = MerchantCache.getCache(player);
        // Remember the previous GUI so the player can return to it
        if (!force && data.getOpeningGUI() != null && data.getOpeningGUI().isReturnAllowed() && !data.getOpeningGUI().isSameView(this)) {
            // Passing force=true skips this step, so the new menu has no GUI to return to.
            parent = data.getOpeningGUI();
        }
        Runnable runnable = () -> {
            data.openInventory(inventory, this);
        };
        // Delay is configured in seconds, the scheduler takes ticks
        if (openEffects.getOpenDelay() > 0) {
            // Seconds are multiplied by 20 and truncated. A delay of 1.5 gives 30 ticks, and 0.04
            // gives 0.8, which truncates to 0 ticks.
            Scheduler.runLater(runnable, (long) (openEffects.getOpenDelay() * 20));
        } else {
            runnable.run();
        }
    }
    
    @Override
    public void refresh() {
        // When buttons may be moved, the menu is never rebuilt, so anything the player has moved
        // stays where it is.
        if (open && !isMoveButtonsAllowed()) {
            refreshPlayerPlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void refreshButtons() {
        if (open && !isMoveButtonsAllowed()) {
            // Runs only if at least one async button is already mapped. The maps are not cleared
            // here, so non-async entries keep their slots and only async buttons are redrawn over
            // them.
            if (buttonMap.values().stream().anyMatch(s -> s.isAsyncOpen())) {
                loadButtons().stream().filter(s -> s.canView(player) && s.isAsyncOpen()).forEach((button) -> {
                    button.getDescription().stream().filter(s -> s <= size).forEach(i -> {
                        buttonMap.put(i - 1, button);
                        // Writes into the inventory stored by the last createInventory call, not
                        // into a new one.
                        inventory.setItem(i - 1, button.getItem());
                    });
                });
            }
            if (keyButtonSlots.values().stream().anyMatch(s -> s.isAsyncOpen())) {
                getKeyButtons().stream().filter(s -> s.canView(player) && s.isAsyncOpen()).forEach((button) -> {
                    button.getDescription().stream().filter(s -> s <= size).forEach(i -> {
                        keyButtonSlots.put(i - 1, button);
                        inventory.setItem(i - 1, button.getItem());
                    });
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void close() {
        BuyInventoryGUICloseEvent event = new BuyInventoryGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // Effects use the placeholders captured by the last open or refresh.
        closeEffects.run(player, placeholders);
        open = false;
    }

    @Override
    public boolean isReturnAllowed() {
        // Read from the live config on every call rather than cached like the fields set in the
        // constructor.
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView view) {
        // Two menus count as the same view when their amount and currency match, whichever player
        // or forced flag they carry.
        return view.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewKey() {
        // The key holds only the type tag, money and currency name, so it identifies what the menu
        // shows, not who is viewing it.
        JSONObject object = new JSONObject();
        object.put("GUIType", "BuyInventoryGUI");
        object.put("Money", money);
        object.put("Currency", currency.name());
        return object.toJSONString();
    }
    
    @Override
    public String getViewPermission() {
        return ConfigFile.BUY_INVENTORY_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public Inventory createInventory() {
        // Clearing first stops slots from an earlier build from pointing at buttons that are no
        // longer drawn.
        buttonMap.clear();
        keyButtonSlots.clear();
        Inventory inventory = MarketUtils.createInventory(size, MessageManager.formatMessage(player, title, getAllPlaceholders()));
        // Configured slots are 1-based
        loadButtons().stream().filter(s -> s.canView(player)).forEach((button) -> {
            // With size 27, configured slots 1 to 27 become indexes 0 to 26, and slot 28 is
            // skipped.
            button.getDescription().stream().filter(s -> s <= size).forEach(i -> {
                buttonMap.put(i - 1, button);
                inventory.setItem(i - 1, button.getItem());
            });
        });
        // Key buttons are drawn after custom buttons, so their item wins in a shared slot, while
        // both maps still keep an entry for it.
        getKeyButtons().stream().filter(s -> s.canView(player)).forEach((button) -> {
            button.getDescription().stream().filter(s -> s <= size).forEach(i -> {
                keyButtonSlots.put(i - 1, button);
                inventory.setItem(i - 1, button.getItem());
            });
        });
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<MenuButton> loadButtons() {
        // Built once, so every button loaded below shares the same placeholder snapshot.
        Map placeholders = getAllPlaceholders();
        return ConfigFile.BUY_INVENTORY_GUI
                            .getProtectedConfig()
                            .getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons")
                            .getKeys(false).stream()
                            .map(s -> MenuButton.create().load(this, ConfigFile.BUY_INVENTORY_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + s, player, placeholders))
                            .collect(Collectors.toList());
    }
    
    @Override
    public List<FunctionButton> getKeyButtons() {
        // A new builder runs on every call, so each call returns new button objects.
        return new FunctionButtonBuilder(this)
                .build()
                .getButtons();
    }

    @Override
    public Map getAllPlaceholders() {
        Map placeholders = MessageManager.getPlaceholders();
        // The money and currency entries are put last, so they override any same-named key from
        // the global or merchant placeholders.
        placeholders.putAll(this.placeholders);
        placeholders.put("{money}", MarketUtils.formatDecimal(money));
        placeholders.put("{currency}", MarketUtils.getCurrencyName(currency));
        return placeholders;
    }

    private void refreshPlayerPlaceholders() {
        placeholders.clear();
        // Replaces rather than merges, so placeholders from a previous merchant lookup do not
        // survive.
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
    }

    // Reuses the currently open GUI when it shows the same amount and currency
    public static BuyInventoryGui get(Player player, double money, Currency currency, boolean forced) {
        GuiView gui = MerchantCache.getCache(player).getOpeningGUI();
        if (gui != null && gui instanceof BuyInventoryGui) {
            // The amounts are compared exactly, so 10.0 and 10.00001 produce a new menu. A reused
            // menu keeps its original forced flag and parent.
            if (((BuyInventoryGui) gui).getMoney() == money && ((BuyInventoryGui) gui).getCurrency().equals(currency)) {
                return (BuyInventoryGui) gui;
            }
            return new BuyInventoryGui(player, money, currency, forced);
        } else {
            return new BuyInventoryGui(player, money, currency, forced);
        }
    }
}
