/*
 * A per-visitor inventory screen for a transaction on one marketplace merchandise, identified by
 * uid, with a chosen amount. The constructors read every setting once from the language section of
 * the transaction GUI config. open fires a cancellable open event, reloads merchant placeholders,
 * builds the inventory and plays the open effect. It then hands the inventory to the visitor's
 * MerchantCache, possibly after a delay. createInventory places configured custom buttons first
 * and ButtonFactory key buttons second, so on a shared slot the key button's item is the one
 * shown. Both kinds are recorded in 0-based slot maps. Amount buttons change the amount through
 * setAmount, which clamps or wraps it against stock, and then refresh rebuilds the screen.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.gui;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.TransactionGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.TransactionGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class TransactionGUI implements CustomizableGUI {
    
    /**
     * Constant true, returned by isLocked.
     */
    private final boolean ready = true;
    private final GUIType type = GUIType.TRANSACTION;
    private final int guiSize;
    private final boolean autoRefreshEnabled;
    private final boolean openAsynchronous;
    private final boolean buttonsLabel;
    private final double autoRefreshDelay;
    private final double cooldown;
    /**
     * Only the uid is stored. The merchandise is looked up again from GlobalMarket on each use, so
     * a removed listing is noticed right away.
     */
    private final long merchandiseUid;
    private final String title;
    private final Player visitor;
    private final OpenSettings openEffect;
    private final OpenSettings closeEffect;
    /**
     * Earlier view to return to. It stays null unless open records one.
     */
    private GuiView openingGUI = null;
    /**
     * Gate for refresh and refreshButtons. setOpen makes it true and close makes it false.
     */
    private boolean opened = false;
    /**
     * Chooses between the retail and the normal transaction name in {transactionType}.
     */
    private boolean customAmount = false;
    private long lastRefreshTime = 0;
    /**
     * The last inventory built by createInventory. refreshButtons writes into it directly.
     */
    private Inventory inventory = null;
    private List<MenuButton> extraButtons = new ArrayList<>();
    /**
     * Merchant placeholders for the visitor, reloaded by updatePlaceholders and merged by
     * getAllPlaceholders.
     */
    private Map<String, String> placeholders = new HashMap<>();
    /**
     * Keyed by 0-based inventory index, that is, the configured slot minus 1.
     */
    private Map<Integer, MenuButton> customButtonSlots = new HashMap<>();
    private Map<Integer, TransactionButton> keyButtonSlots = new HashMap<>();
    /**
     * 0 means no amount was chosen. {transaction_amount} is then empty and {displayAmount} falls
     * back to the item's stack size.
     */
    private int amount = 0;
    
    /**
     * Opens with no chosen amount. An absent auto-refresh delay reads as -1 and an absent click
     * cooldown as 0. Building the effects calls getAllPlaceholders, which closes the visitor's
     * inventory if the listing is already gone.
     */
    public TransactionGUI(long merchandiseUid, Player visitor) {
        this.merchandiseUid = merchandiseUid;
        this.visitor = visitor;
        ProtectedConfig config = ConfigFile.TRANSACTION_GUI.getProtectedConfig();
        String lang = MessageManager.getLanguage();
        title = config.getString(lang + ".GUI-Title");
        guiSize = config.getInt(lang + ".GUI-Size");
        openAsynchronous = config.getBoolean(lang + ".Open-With-Asynchronous", false);
        buttonsLabel = config.getBoolean(lang + ".Buttons-Label", false);
        autoRefreshEnabled = config.getBoolean(lang + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(lang + ".Auto-Refresh.Delay", -1d);
        cooldown = config.getDouble(lang + ".Cooldown-Of-Button-Click", 0d);
        openEffect = new OpenSettings(ConfigFile.TRANSACTION_GUI, lang + ".GUI-Effects.On-Open", visitor, getAllPlaceholders());
        closeEffect = new OpenSettings(ConfigFile.TRANSACTION_GUI, lang + ".GUI-Effects.On-Close", visitor, getAllPlaceholders());
    }
    
    /**
     * Opens with a chosen amount and marks it custom. The 64 limit here is fixed, while setAmount
     * uses the stock or the item's max stack size.
     */
    public TransactionGUI(long merchandiseUid, Player visitor, int amount) {
        this.merchandiseUid = merchandiseUid;
        this.visitor = visitor;
        // Initial amount is kept within a single stack
        this.amount = (amount > 64) ? 64 : ((amount < 1) ? 1 : amount);
        customAmount = true;
        ProtectedConfig config = ConfigFile.TRANSACTION_GUI.getProtectedConfig();
        String lang = MessageManager.getLanguage();
        title = config.getString(lang + ".GUI-Title");
        guiSize = config.getInt(lang + ".GUI-Size");
        openAsynchronous = config.getBoolean(lang + ".Open-With-Asynchronous", false);
        buttonsLabel = config.getBoolean(lang + ".Buttons-Label", false);
        autoRefreshEnabled = config.getBoolean(lang + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(lang + ".Auto-Refresh.Delay", -1d);
        cooldown = config.getDouble(lang + ".Cooldown-Of-Button-Click", 0d);
        openEffect = new OpenSettings(ConfigFile.TRANSACTION_GUI, lang + ".GUI-Effects.On-Open", visitor, getAllPlaceholders());
        closeEffect = new OpenSettings(ConfigFile.TRANSACTION_GUI, lang + ".GUI-Effects.On-Close", visitor, getAllPlaceholders());
    }
    
    @Override
    public void open(boolean simulateOpen) {
        TransactionGUIOpenEvent event = new TransactionGUIOpenEvent(visitor, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled event stops everything, so no placeholders, inventory or effects are
        // produced.
        if (event.isCancelled()) {
            return;
        }
        // This must run before createInventory, because the title and buttons read
        // getAllPlaceholders, which merges these merchant values.
        updatePlaceholders();
        Inventory inventory = createInventory();
        openEffect.play(visitor, placeholders);
        MerchantCache cache = MerchantCache.getCache(visitor);
        // A parent is kept only for a real open, when the current view allows returning and is not
        // the same screen. The same screen means the same visitor and uid, whatever the amount.
        if (!simulateOpen && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            openingGUI = cache.getOpeningGUI();
        }
        Runnable r = () -> cache.openInventory(inventory, this);
        // The delay is multiplied by 20 and truncated. For example, 0.5 gives 10 and 0.04 gives 0.
        if (openEffect.getDelay() > 0) {
            Scheduler.runTaskLater(r, (long) (openEffect.getDelay() * 20));
        } else {
            r.run();
        }
    }
    
    /**
     * Rebuilds the whole inventory and reopens it through the cache. It does nothing while closed
     * or while buttons may be moved.
     */
    @Override
    public void refresh() {
        if (opened && !isMoveButtonsAllowed()) {
            updatePlaceholders();
            MerchantCache.getCache(visitor).openInventory(createInventory(), this);
            lastRefreshTime = System.currentTimeMillis();
        }
    }
    
    @Override
    public void refreshButtons() {
        if (opened && !isMoveButtonsAllowed()) {
            // Each group is reloaded only if one of its current buttons auto-updates. Only
            // auto-updating buttons are rewritten, in place in the stored inventory.
            if (customButtonSlots.values().stream().anyMatch(b -> b.isAutoUpdate())) {
                loadButtons().stream().filter(b -> b.canView(visitor) && b.isAutoUpdate()).forEach(b -> {
                    b.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                        customButtonSlots.put(slot - 1, b);
                        inventory.setItem(slot - 1, b.getDisplayItem());
                    });
                });
            }
            if (keyButtonSlots.values().stream().anyMatch(b -> b.isAutoUpdate())) {
                getKeyButtons().stream().filter(b -> b.canView(visitor) && b.isAutoUpdate()).forEach(b -> {
                    b.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                        keyButtonSlots.put(slot - 1, b);
                        inventory.setItem(slot - 1, b.getDisplayItem());
                    });
                });
            }
            lastRefreshTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Plays the close effect and clears opened whatever the close event reports.
     */
    @Override
    public void close() {
        TransactionGUICloseEvent event = new TransactionGUICloseEvent(visitor, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffect.play(visitor, placeholders);
        opened = false;
    }
    
    /**
     * These three flags are read from the live config on every call, not cached like the
     * constructor settings.
     */
    @Override
    public boolean isReturnAllowed() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }
    
    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }
    
    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }
    
    @Override
    public boolean isSameView(GuiView gui) {
        // Compares JSON keys built from GUI type, visitor uuid and merchandise uid, so the amount
        // plays no part in the match.
        return gui.getViewKey().equals(getViewKey());
    }
    
    @Override
    public String getViewPermission() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }
    
    @Override
    public String getViewKey() {
        JSONObject key = new JSONObject();
        key.put("GUIType", "TransactionGUI");
        key.put("Visitor", visitor.getUniqueId());
        key.put("MerchandiseUID", merchandiseUid);
        return key.toJSONString();
    }
    
    @Override
    public Inventory createInventory() {
        // Clearing first stops slots from an earlier layout staying in the maps.
        customButtonSlots.clear();
        keyButtonSlots.clear();
        Inventory inventory = MarketUtils.createInventory(guiSize, MessageManager.formatMessage(visitor, title, getAllPlaceholders()));
        loadButtons().stream().filter(b -> b.canView(visitor)).forEach(b -> {
            // Configured slots start at 1. For example, slot 9 in a 27-slot screen goes to index
            // 8, and slots above the size are dropped.
            b.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                customButtonSlots.put(slot - 1, b);
                inventory.setItem(slot - 1, b.getDisplayItem());
            });
        });
        getKeyButtons().stream().filter(b -> b.canView(visitor)).forEach(b -> {
            b.getSlots().stream().filter(slot -> slot <= guiSize).forEach(slot -> {
                keyButtonSlots.put(slot - 1, b);
                inventory.setItem(slot - 1, b.getDisplayItem());
            });
        });
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<MenuButton> loadButtons() {
        Map<String, String> placeholders = getAllPlaceholders();
        // Builds fresh MenuButtons, one per key under Custom-Buttons, on every call.
        return ConfigFile.TRANSACTION_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(key -> MenuButton.getFactory().createButton(this, ConfigFile.TRANSACTION_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + key, visitor, placeholders)).collect(Collectors.toList());
    }
    
    @Override
    public List<TransactionButton> getKeyButtons() {
        // A new factory is made on each call, so key buttons always reflect the current config and
        // listing.
        return new ButtonFactory(this).loadButtons().getButtons();
    }
    
    /**
     * Layers global placeholders, then the merchant values, uid, amount and transaction type, then
     * the merchandise's own values. Later entries overwrite earlier ones with the same key.
     */
    @Override
    public Map<String, String> getAllPlaceholders() {
        Map<String, String> placeholders = MessageManager.getPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.put("{uid}", String.valueOf(merchandiseUid));
        // An amount of 0 gives an empty string, and 5 gives "5".
        placeholders.put("{transaction_amount}", String.valueOf((amount != 0) ? amount : "" ));
        if (customAmount) {
            placeholders.put("{transactionType}", MarketUtils.getRetailTransactionName());
        } else {
            placeholders.put("{transactionType}", MarketUtils.getNormalTransactionName());
        }
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUid);
        if (merchandise == null) {
            // A listing that is gone closes the visitor's inventory. The map is returned without
            // any merchandise entries.
            if (visitor != null) {
                visitor.closeInventory();
            }
            return placeholders;
        }
        placeholders.put("{displayAmount}", String.valueOf((amount != 0) ? amount : merchandise.getItem().getAmount()));
        placeholders.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
        return placeholders;
    }
    
    private void updatePlaceholders() {
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(visitor.getUniqueId()));
    }
    
    /**
     * Does nothing if the listing is gone, and always marks the amount as custom otherwise.
     */
    public void setAmount(int amount) {
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUid);
        if (merchandise == null) {
            return;
        }
        ItemStack item = merchandise.getItem();
        // Limited stock wraps around between 1 and the available amount; unlimited stock is clamped to one stack
        if (!merchandise.getMerchandiseOption().isUnlimited()) {
            if (amount > item.getAmount()) {
                amount = 1;
            } else if (amount < 1) {
                amount = item.getAmount();
            }
        } else {
            if (amount < 1) {
                amount = 1;
            } else if (amount > item.getMaxStackSize()) {
                amount = item.getMaxStackSize();
            }
        }
        customAmount = true;
        this.amount = amount;
    }
    
    /**
     * Types other than selling and purchasing give an empty string.
     */
    public String getTypeName(MerchandiseType type) {
        switch (type) {
            case SELLING:
                return MarketUtils.getSellingTypeName();
            case PURCHASING:
                return MarketUtils.getPurchasingTypeName();
        }
        return "";
    }

    public static TransactionGUI create(long merchandiseUid, Player visitor) {
        return new TransactionGUI(merchandiseUid, visitor);
    }

    public static TransactionGUI create(long merchandiseUid, Player visitor, int amount) {
        return new TransactionGUI(merchandiseUid, visitor, amount);
    }
    
    @Override
    public boolean isLocked() {
        return ready;
    }
    
    @Override
    public GUIType getType() {
        return type;
    }
    
    @Override
    public int getSize() {
        return guiSize;
    }
    
    @Override
    public boolean isAutoRefresh() {
        return autoRefreshEnabled;
    }
    
    @Override
    public boolean isAsyncOpen() {
        return openAsynchronous;
    }
    
    @Override
    public boolean hasButtonLabels() {
        return buttonsLabel;
    }
    
    @Override
    public double getRefreshDelay() {
        // -1 when the config sets no delay.
        return autoRefreshDelay;
    }
    
    @Override
    public double getClickCooldown() {
        return cooldown;
    }
    
    public long getMerchandiseUid() {
        return merchandiseUid;
    }
    
    @Override
    public String getTitle() {
        return title;
    }
    
    public Player getVisitor() {
        return visitor;
    }
    
    @Override
    public OpenSettings getOpenEffects() {
        return openEffect;
    }
    
    @Override
    public OpenSettings getCloseEffects() {
        return closeEffect;
    }
    
    @Override
    public GuiView getParent() {
        // Null unless open recorded the earlier view.
        return openingGUI;
    }
    
    @Override
    public boolean isOpen() {
        return opened;
    }
    
    @Override
    public void setOpen(boolean opened) {
        this.opened = opened;
    }
    
    public boolean isCustomAmount() {
        return customAmount;
    }
    
    public void setCustomAmount(boolean customAmount) {
        this.customAmount = customAmount;
    }
    
    @Override
    public long getLastRefresh() {
        return lastRefreshTime;
    }
    
    @Override
    public void setLastRefresh(long lastRefresh) {
        lastRefreshTime = lastRefresh;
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
        // Returns extraButtons, not the custom or key buttons placed by createInventory.
        return extraButtons;
    }
    
    public void setExtraButtons(List<MenuButton> extraButtons) {
        this.extraButtons = extraButtons;
    }
    
    public Map<String, String> getPlaceholders() {
        return placeholders;
    }
    
    /**
     * Replaces the map itself. updatePlaceholders then clears and refills whatever map is set
     * here.
     */
    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }
    
    @Override
    public Map<Integer, MenuButton> getButtonMap() {
        // Custom buttons by 0-based index, as filled by the last createInventory or
        // refreshButtons.
        return customButtonSlots;
    }
    
    public void setCustomButtonSlots(Map<Integer, MenuButton> customButtonSlots) {
        this.customButtonSlots = customButtonSlots;
    }
    
    @Override
    public Map<Integer, TransactionButton> getKeyButtonSlots() {
        return keyButtonSlots;
    }
    
    public void setKeyButtonSlots(Map<Integer, TransactionButton> keyButtonSlots) {
        this.keyButtonSlots = keyButtonSlots;
    }
    
    public int getAmount() {
        return amount;
    }
}
