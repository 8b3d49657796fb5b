/*
 * Drives a per-player GUI for a transaction on one merchandise, identified by its uid, with an
 * optional chosen amount. Most settings are read from the current language's section of the
 * transaction GUI config at construction, while flags such as Allow-To-Return are reread on each
 * call. open fires a cancellable event, refreshes the cached merchant placeholders, builds the
 * inventory and opens it through the player's MerchantCache, either immediately or after a delay.
 * createInventory places custom buttons from config and key buttons from KeyButtonLoader,
 * recording them in two slot maps. refresh, autoRefresh and the slot accessors share those maps.
 * setAmount is called by the amount buttons and shows its effect on the next refresh.
 */
package studio.torlenex.bukkit.globalmarketplus.transaction.keybutton;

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

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.TransactionGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.TransactionGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.ListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public final class TransactionGui implements ListGUI {

    private final boolean openable = true;
    private final MenuType type = MenuType.TRANSACTION;
    
    private final int guiSize;
    private final boolean autoRefresh;
    private final boolean openAsynchronously;
    private final double refreshDelay;
    private final double buttonCooldown;
    private final long merchandiseUid;
    private final String title;
    private final Player player;
    private final ActionSetImpl openEffects;
    private final ActionSetImpl closeEffects;
    private GUI previousGui = null;
    private boolean opened = false;
    /**
     * True once an amount has been given, through the amount constructor or setAmount; it switches
     * {transactionType} from the normal to the retail name.
     */
    private boolean amountSet = false;
    private long lastRefreshTime = 0L;
    /**
     * Last inventory built by createInventory; autoRefresh writes into it directly, so
     * createInventory must have run before autoRefresh does.
     */
    private Inventory inventory = null;
    /**
     * Only exposed through getCachedButtons and setButtonList; the buttons actually placed come
     * from getButtons, which builds a fresh list each time.
     */
    private List<BaseButton> buttonList = new ArrayList<>();
    /**
     * Merchant placeholders cached by updatePlaceholders and merged into every getPlaceholders
     * result.
     */
    private Map<String, String> placeholders = new HashMap<>();
    /**
     * Maps zero-based inventory index to the custom button drawn there; refilled by
     * createInventory and autoRefresh.
     */
    private Map<Integer, BaseButton> customButtonSlots = new HashMap<>();
    /**
     * Maps zero-based inventory index to the key button drawn there; refilled by createInventory
     * and autoRefresh.
     */
    private Map<Integer, BaseButton> merchandiseButtonSlots = new HashMap<>();
    
    /**
     * Zero means no amount chosen; the GUI then shows the merchandise item's own stack size as
     * {displayAmount}.
     */
    private int amount = 0;

    /**
     * Reads title, size, refresh and cooldown settings for the current language. A missing
     * Auto-Refresh.Delay gives -1 and a missing cooldown gives 0. The effect sets receive
     * placeholders computed at this point, before updatePlaceholders has filled the merchant
     * cache.
     */
    public TransactionGui(long merchandiseUid, Player player) {
        this.merchandiseUid = merchandiseUid;
        this.player = player;
        ProtectedConfig config = ConfigFile.TRANSACTION_GUI.getProtectedConfig();
        String language = MessageUtil.getLanguage();
        this.title = config.getString(language + ".GUI-Title");
        this.guiSize = config.getInt(language + ".GUI-Size");
        this.openAsynchronously = config.getBoolean(language + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        this.refreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1.0d);
        this.buttonCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0.0d);
        this.openEffects = new ActionSetImpl(ConfigFile.TRANSACTION_GUI, language + ".GUI-Effects.On-Open", player, getPlaceholders());
        this.closeEffects = new ActionSetImpl(ConfigFile.TRANSACTION_GUI, language + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    /**
     * Same setup as the plain constructor, plus an initial amount that is marked as chosen, e.g.
     * 100 becomes 64 and 0 becomes 1.
     */
    public TransactionGui(long merchandiseUid, Player player, int amount) {
        this.merchandiseUid = merchandiseUid;
        this.player = player;
        // Clamp the amount to a single stack (1..64)
        this.amount = amount > 64 ? 64 : amount < 1 ? 1 : amount;
        // Marks the amount as chosen, so {transactionType} uses the retail name from the first
        // build on.
        this.amountSet = true;
        ProtectedConfig config = ConfigFile.TRANSACTION_GUI.getProtectedConfig();
        String language = MessageUtil.getLanguage();
        this.title = config.getString(language + ".GUI-Title");
        this.guiSize = config.getInt(language + ".GUI-Size");
        this.openAsynchronously = config.getBoolean(language + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        this.refreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1.0d);
        this.buttonCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0.0d);
        this.openEffects = new ActionSetImpl(ConfigFile.TRANSACTION_GUI, language + ".GUI-Effects.On-Open", player, getPlaceholders());
        this.closeEffects = new ActionSetImpl(ConfigFile.TRANSACTION_GUI, language + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    /**
     * Opens the GUI unless a listener cancels the open event. Merchant placeholders are refreshed
     * before the inventory is built, so the title and buttons use current values. Open effects
     * then run with the cached placeholders.
     */
    @Override
    public void open(boolean ignorePrevious) {
        TransactionGUIOpenEvent openEvent = new TransactionGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(openEvent);
        if (openEvent.isCancelled())
            return ;
        updatePlaceholders();
        Inventory inventory = createInventory();
        openEffects.execute(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // The GUI the player has open becomes the return target only if the caller did not ask to
        // ignore it, it allows returning, and its identifier differs from this one. Otherwise
        // previousGui keeps its earlier value.
        if (!ignorePrevious && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this))
            previousGui = cache.getOpeningGUI();
        Runnable runnable = () -> cache.openInventory(inventory, this);
        // A positive open delay is multiplied by 20 and scheduled as server ticks, e.g. 1.5
        // becomes a 30-tick wait. Otherwise the inventory opens at once on the calling thread.
        if (openEffects.getOpenDelay() > 0)
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, (long) (openEffects.getOpenDelay() * 20));
        else
            runnable.run();
    }

    /**
     * Rebuilds the whole inventory and reopens it through MerchantCache, but only while the GUI is
     * open and button moving is disabled. Records the time, which auto-refresh timing can read
     * back through getLastRefreshTime.
     */
    @Override
    public void refresh() {
        if (isOpened() && !isAllowMoveButtons()) {
            updatePlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    /**
     * Updates items in place in the existing inventory instead of reopening it. Custom buttons are
     * redrawn only if one in the current slot map is refreshable, and the same test is applied
     * separately to key buttons. In each redraw only permitted, refreshable buttons are reloaded
     * and written. Configured slots are one-based: slot 1 maps to index 0, and slots above the GUI
     * size are skipped. The refresh time is recorded even when nothing is redrawn.
     */
    @Override
    public void autoRefresh() {
        if (isOpened() && !isAllowMoveButtons()) {
            if (customButtonSlots.values().stream().anyMatch((button) -> button.isRefreshable())) {
                getButtons().stream()
                        .filter((button) -> button.checkPermission(player) && button.isRefreshable())
                        .forEach((button) -> {
                            button.getSlots().stream()
                                    .filter((slot) -> slot <= guiSize)
                                    .forEach((slot) -> {
                                        customButtonSlots.put(slot - 1, button);
                                        inventory.setItem(slot - 1, button.getItem());
                                    });
                        });
            }
            if (merchandiseButtonSlots.values().stream().anyMatch((merchandiseButton) -> merchandiseButton.isRefreshable())) {
                getPageItems().stream()
                        .filter((merchandiseButton) -> merchandiseButton.checkPermission(player) && merchandiseButton.isRefreshable())
                        .forEach((merchandiseButton) -> {
                            merchandiseButton.getSlots().stream()
                                    .filter((slot) -> slot <= guiSize)
                                    .forEach((slot) -> {
                                        merchandiseButtonSlots.put(slot - 1, merchandiseButton);
                                        inventory.setItem(slot - 1, merchandiseButton.getItem());
                                    });
                        });
            }
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    /**
     * Fires the close event, runs the close effects with the cached merchant placeholders and
     * marks the GUI closed.
     */
    @Override
    public void close() {
        TransactionGUICloseEvent closeEvent = new TransactionGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(closeEvent);
        closeEffects.execute(player, placeholders);
        opened = false;
    }

    /**
     * Read from the config on every call rather than stored at construction, as are the other
     * config-backed flags below.
     */
    @Override
    public boolean isAllowToReturn() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    /**
     * Two transaction GUIs match when their player and merchandise uid match, because the
     * identifier is built only from those values and a fixed type name.
     */
    @Override
    public boolean isSameGUI(GUI gui) {
        return gui.getIdentifier().equals(getIdentifier());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.TRANSACTION_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    /**
     * Builds a JSON string of the GUI type, the viewer's UUID and the merchandise uid; the amount
     * is not part of it, so GUIs differing only in amount compare equal.
     */
    @Override
    public String getIdentifier() {
        JSONObject identifier = new JSONObject();
        identifier.put("GUIType", "TransactionGUI");
        identifier.put("Visitor", player.getUniqueId());
        identifier.put("MerchandiseUID", merchandiseUid);
        return identifier.toJSONString();
    }

    /**
     * Clears both slot maps and refills them while placing items: custom buttons first, then key
     * buttons, each only if the player passes its permission check. Because key buttons are placed
     * second, one sharing a slot with a custom button replaces its item, while the index stays in
     * both maps. Slots are one-based, so configured slot 9 lands at index 8.
     */
    @Override
    public Inventory createInventory() {
        customButtonSlots.clear();
        merchandiseButtonSlots.clear();
        Inventory inventory = MessageSender.createInventory(guiSize, MessageUtil.formatMessage(player, title, getPlaceholders()));
        getButtons().stream()
                .filter((button) -> button.checkPermission(player))
                .forEach((button) -> {
                    button.getSlots().stream()
                            .filter((slot) -> slot <= guiSize)
                            .forEach((slot) -> {
                                customButtonSlots.put(slot - 1, button);
                                inventory.setItem(slot - 1, button.getItem());
                            });
                });
        getPageItems().stream()
                .filter((merchandiseButton) -> merchandiseButton.checkPermission(player))
                .forEach((merchandiseButton) -> {
                    merchandiseButton.getSlots().stream()
                            .filter((slot) -> slot <= guiSize)
                            .forEach((slot) -> {
                                merchandiseButtonSlots.put(slot - 1, merchandiseButton);
                                inventory.setItem(slot - 1, merchandiseButton.getItem());
                            });
                });
        this.inventory = inventory;
        return inventory;
    }

    /**
     * Loads every key under the language's Custom-Buttons section on each call, so each call
     * yields new button objects built with one shared placeholder map.
     */
    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        return ConfigFile.TRANSACTION_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false)
                .stream()
                .map((key) -> BaseButton.getLoader().load(ConfigFile.TRANSACTION_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + key, player, placeholders))
                .collect(Collectors.toList());
    }

    /**
     * Builds the key buttons afresh on each call through KeyButtonLoader for this GUI.
     */
    @Override
    public List<? extends BaseButton> getPageItems() {
        return new KeyButtonLoader(this).load().getKeyButtons();
    }

    /**
     * Layers values in order: defaults, cached merchant placeholders, then uid, amount and
     * transaction type, then merchandise placeholders, so later entries override earlier ones with
     * the same key. {transaction_amount} is empty while the amount is 0. {displayAmount} then
     * falls back to the item's stack size, e.g. amount 0 on a stack of 16 gives 16.
     */
    @Override
    public Map<String, String> getPlaceholders() {
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.put("{uid}", String.valueOf(merchandiseUid));
        placeholders.put("{transaction_amount}", String.valueOf(amount != 0 ? amount : ""));
        if (amountSet)
            placeholders.put("{transactionType}", MessageSender.getRetailTransactionName());
        else
            placeholders.put("{transactionType}", MessageSender.getNormalTransactionName());
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUid);
        // When the merchandise no longer exists, the player's inventory is closed as a side effect
        // and the returned map lacks {displayAmount} and the merchandise entries.
        if (merchandise == null) {
            if (player != null) {
                player.closeInventory();
            }
            return placeholders;
        }
        placeholders.put("{displayAmount}", String.valueOf(amount != 0 ? amount : merchandise.getItem().getAmount()));
        placeholders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));

        return placeholders;
    }
    
    /**
     * Replaces the cached merchant placeholders in whichever map is currently set; open and
     * refresh call it before building the inventory.
     */
    private void updatePlaceholders() {
        placeholders.clear();
        placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
    }
    
    /**
     * Clamps to 1..64 and then to the item's stack size, e.g. 70 on a stack of 32 gives 32 and -3
     * gives 1. If the merchandise no longer exists, nothing changes and amountSet keeps its value.
     * The new amount appears only after the next refresh.
     */
    public void setAmount(int amount) {
        if (amount > 64) {
            amount = 64;
        } else if (amount < 1) {
            amount = 1;
        }
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUid);
        if (merchandise == null)
            return;
        ItemStack item = merchandise.getItem();
        if (amount > item.getAmount())
            amount = item.getAmount();
        amountSet = true;
        this.amount = amount;
    }
    
    /**
     * Maps a merchandise type to its display name; any other type gives an empty string.
     */
    public String getTypeName(MerchandiseType type) {
        switch (type) {
            case SELLING:
                return MessageSender.getSellingTypeName();
            case PURCHASING:
                return MessageSender.getPurchasingTypeName();
        }
        return "";
    }
    
    public static TransactionGui create(long merchandiseUid, Player player) {
        return new TransactionGui(merchandiseUid, player);
    }

    public static TransactionGui create(long merchandiseUid, Player player, int amount) {
        return new TransactionGui(merchandiseUid, player, amount);
    }

    /**
     * Returns the constant openable field, so this GUI always reports itself as paged.
     */
    @Override
    public boolean isPaged() {
        return openable;
    }

    @Override
    public MenuType getType() {
        return type;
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
    public boolean isOpenAsynchronously() {
        return openAsynchronously;
    }

    @Override
    public double getAutoRefreshDelay() {
        return refreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return buttonCooldown;
    }

    public long getMerchandiseUid() {
        return merchandiseUid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Player getPlayer() {
        return player;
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

    public boolean isAmountSet() {
        return amountSet;
    }

    public void setAmountSet(boolean amountSet) {
        this.amountSet = amountSet;
    }

    @Override
    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    @Override
    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    /**
     * Null until createInventory has run for the first time.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Returns buttonList, which only setButtonList changes; createInventory does not fill it.
     */
    @Override
    public List<BaseButton> getCachedButtons() {
        return buttonList;
    }

    public void setButtonList(List<BaseButton> buttonList) {
        this.buttonList = buttonList;
    }

    /**
     * Holds only the merchant placeholders from updatePlaceholders, without the defaults and
     * merchandise values that getPlaceholders adds.
     */
    public Map<String, String> getCachedPlaceholders() {
        return placeholders;
    }

    /**
     * Replacing this map changes what later getPlaceholders calls merge in and what
     * updatePlaceholders clears and refills.
     */
    public void setPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    /**
     * Keys are zero-based inventory indices, one less than the configured slot numbers.
     */
    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return customButtonSlots;
    }

    public void setCustomButtonSlots(Map<Integer, BaseButton> customButtonSlots) {
        this.customButtonSlots = customButtonSlots;
    }

    @Override
    public Map<Integer, BaseButton> getPageSlots() {
        return merchandiseButtonSlots;
    }

    public void setMerchandiseButtonSlots(Map<Integer, BaseButton> merchandiseButtonSlots) {
        this.merchandiseButtonSlots = merchandiseButtonSlots;
    }
    
    public int getAmount() {
        return amount;
    }
}
