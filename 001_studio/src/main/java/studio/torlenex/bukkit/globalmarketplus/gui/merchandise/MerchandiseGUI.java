/*
 * Shows one merchandise listing to one player as an inventory menu, made of custom buttons from
 * config plus the listing's item button. Settings are read per language at construction. open
 * fires a cancellable open event, reloads merchant placeholders, builds the inventory, runs the
 * open effects and hands the inventory to the player's MerchantCache, either at once or after a
 * delay. createInventory rebuilds both slot maps from scratch. refresh rebuilds the whole
 * inventory while autoRefresh only redraws refreshable buttons, and both do nothing until
 * setOpened(true) or while button moving is allowed.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.merchandise;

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
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchandiseGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchandiseGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.ListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class MerchandiseGUI implements ListGUI {

    private final boolean enabled = true;
    private final MenuType type = MenuType.MERCHANDISE;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsync;
    private final double autoRefreshDelay;
    private final double clickCooldown;
    private final long merchandiseId;
    private final String title;
    private final Player visitor;
    private final ActionSetImpl openEffect;
    private final ActionSetImpl closeEffect;
    /**
     * GUI to return to, set by open only when the open is not silent and the player's current GUI
     * allows returning and is a different GUI.
     */
    private GUI previousGUI = null;
    private boolean opened = false;
    /**
     * Milliseconds of the last refresh or auto refresh; stays 0 until one happens.
     */
    private long lastRefresh = 0;
    /**
     * Inventory from the latest createInventory call; autoRefresh writes into it, so it must be
     * built before autoRefresh runs.
     */
    private Inventory inventory = null;
    private List<MerchandiseButton> buttons = new ArrayList();
    /**
     * Merchant placeholders for the visitor, replaced by refreshPlaceholders and layered over the
     * defaults by getPlaceholders.
     */
    private Map<String, String> placeholders = new HashMap();
    /**
     * Zero-based inventory index to the custom button placed there, filled by createInventory and
     * autoRefresh.
     */
    private Map<Integer, BaseButton> customButtonSlots = new HashMap();
    /**
     * Zero-based inventory index to the merchandise button placed there.
     */
    private Map<Integer, MerchandiseButton> merchandiseButtonSlots = new HashMap();

    public MerchandiseGUI(long merchandiseId, Player visitor) {
        this.merchandiseId = merchandiseId;
        this.visitor = visitor;

        final ProtectedConfig config = ConfigFile.MERCHANDISE_GUI.getProtectedConfig();
        final String language = MessageUtil.getLanguage();

        this.title = config.getString(language + ".GUI-Title");
        this.size = config.getInt(language + ".GUI-Size");
        this.openAsync = config.getBoolean(language + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        // Falls back to -1 when no delay is configured.
        this.autoRefreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1d);
        this.clickCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0d);
        // The placeholder map built here holds only defaults and merchandise values, since no
        // merchant placeholders are loaded yet. If the listing is already gone, this call also
        // closes the visitor's inventory.
        this.openEffect = new ActionSetImpl(ConfigFile.MERCHANDISE_GUI, language + ".GUI-Effects.On-Open", visitor, getPlaceholders());
        this.closeEffect = new ActionSetImpl(ConfigFile.MERCHANDISE_GUI, language + ".GUI-Effects.On-Close", visitor, getPlaceholders());
    }

    @Override
    public void open(boolean silently) {
        // A cancelled event stops open before placeholders, inventory or effects are touched.
        MerchandiseGUIOpenEvent event = new MerchandiseGUIOpenEvent(visitor, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }

        refreshPlaceholders();
        final Inventory inventory = createInventory();

        // Open effects run right away, even when the inventory itself opens later.
        openEffect.execute(visitor, placeholders);

        final MerchantCache cache = MerchantCache.getCache(visitor);
        // Checked before the inventory is handed to the cache below. isSameGUI compares
        // identifiers, so reopening the same listing never points back to itself.
        if (!silently && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            this.previousGUI = cache.getOpeningGUI();
        }

        final Runnable task = () -> cache.openInventory(inventory, this);
        if (openEffect.getOpenDelay() > 0) {
            // The delay is in seconds and is scheduled in ticks at 20 per second: 1.5 seconds
            // becomes 30 ticks, and the cast drops any fraction of a tick.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), task, (long) (20D * openEffect.getOpenDelay()));
        } else {
            task.run();
        }
    }

    @Override
    public void refresh() {
        // Runs only after setOpened(true) and while moving buttons is disabled; it reloads
        // placeholders, rebuilds the inventory and reopens it through the cache.
        if (opened && !isAllowMoveButtons()) {
            refreshPlaceholders();
            MerchantCache.getCache(visitor).openInventory(createInventory(), this);
            this.lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void autoRefresh() {
        if (opened && !isAllowMoveButtons()) {
            // Custom buttons are redrawn only when at least one button already placed is
            // refreshable. Freshly loaded refreshable buttons then replace both the map entry and
            // the item in each of their slots. Merchandise buttons are checked separately below.
            if (customButtonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
                getButtons().stream()
                        .filter(button -> button.checkPermission(visitor) && button.isRefreshable())
                        .forEach(button -> button.getSlots().stream()
                        .filter(s -> s <= size)
                        .forEach(s -> {
                            customButtonSlots.put(s - 1, button);
                            // Config slots are 1-based: slot s goes to inventory index s - 1, and
                            // slots beyond size are skipped.
                            inventory.setItem(s - 1, button.getItem());
                        })
                );
            }
            if (merchandiseButtonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
                getPageItems().stream()
                        .filter(button -> button.checkPermission(visitor) && button.isRefreshable())
                        .forEach(button -> button.getSlots().stream()
                        .filter(s -> s <= size)
                        .forEach(s -> {
                            merchandiseButtonSlots.put(s - 1, button);
                            inventory.setItem(s - 1, button.getItem());
                        })
                );
            }
            this.lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        MerchandiseGUICloseEvent event = new MerchandiseGUICloseEvent(visitor, this);
        Bukkit.getPluginManager().callEvent(event);
        
        // The event's result is not read, so close effects run and opened is cleared in every
        // case.
        closeEffect.execute(visitor, placeholders);
        opened = false;
    }

    @Override
    public boolean isAllowToReturn() {
        // Read from the config on each call, unlike the settings cached in the constructor.
        return ConfigFile.MERCHANDISE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI other) {
        // Two GUIs match when their JSON identifiers are equal, meaning the same type, visitor and
        // merchandise id.
        return other.getIdentifier().equals(getIdentifier());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public String getIdentifier() {
        // isSameGUI relies on these three keys to tell GUIs apart.
        final JSONObject object = new JSONObject();
        object.put("GUIType", "MerchandiseGUI");
        object.put("Visitor", visitor.getUniqueId());
        object.put("MerchandiseUID", merchandiseId);
        return object.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Both maps are cleared first so slots from an earlier build do not linger.
        this.customButtonSlots.clear();
        this.merchandiseButtonSlots.clear();

        final Inventory inventory = MessageSender.createInventory(size, MessageUtil.formatMessage(visitor, title, getPlaceholders()));
        getButtons().stream().filter(button -> button.checkPermission(visitor)).forEach(button -> button.getSlots().stream()
                .filter(s -> s <= size)
                .forEach(s -> {
                    customButtonSlots.put(s - 1, button);
                    inventory.setItem(s - 1, button.getItem());
                })
        );
        // Page items are placed after custom buttons, so where both use a slot the inventory shows
        // the merchandise button while each map keeps its own entry.
        getPageItems().stream()
                .filter(button -> button.checkPermission(visitor))
                .forEach(button -> button.getSlots().stream()
                .filter(s -> s <= size)
                .forEach(s -> {
                    merchandiseButtonSlots.put(s - 1, button);
                    inventory.setItem(s - 1, button.getItem());
                })
        );
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<BaseButton> getButtons() {
        final Map<String, String> placeholders = getPlaceholders();
        // Each call loads new button objects for every key under Custom-Buttons, so no button is
        // shared between calls.
        return ConfigFile.MERCHANDISE_GUI.getProtectedConfig()
                .getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons")
                .getKeys(false).stream()
                .map(name -> BaseButton.getLoader().load(ConfigFile.MERCHANDISE_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + name, visitor, placeholders))
                .collect(Collectors.toList());
    }

    @Override
    public List<MerchandiseButton> getPageItems() {
        // Builds a new list on each call; it holds no button once the listing is gone.
        return new MerchandiseButtonBuilder(this).build().getButtons();
    }

    @Override
    public Map<String, String> getPlaceholders() {
        // Later puts override earlier keys: defaults first, then cached merchant placeholders,
        // then merchandise values.
        final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);

        final Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseId);
        // A missing listing closes the visitor's inventory and returns without merchandise keys.
        // open, refresh and createInventory all pass through here.
        if (merchandise == null) {
            if (visitor != null) {
                visitor.closeInventory();
            } 
            return placeholders;
        }

        placeholders.putAll(MessageSender.getMerchandisePlaceholders(merchandise));
        // Each option flag becomes the configured yes or no text.
        placeholders.put("{neverExpire}", merchandise.getMerchandiseOption().isNeverExpire() ? MessageSender.getYesText() : MessageSender.getNoText());
        placeholders.put("{unlimited}", merchandise.getMerchandiseOption().isUnlimited() ? MessageSender.getYesText() : MessageSender.getNoText());
        placeholders.put("{hiddingName}", merchandise.getMerchandiseOption().isHiddenMerchantName() ? MessageSender.getYesText() : MessageSender.getNoText());
        placeholders.put("{hiddingMerchandise}", merchandise.getMerchandiseOption().isHiddenMerchandise() ? MessageSender.getYesText() : MessageSender.getNoText());

        return placeholders;
    }

    private void refreshPlaceholders() {
        this.placeholders.clear();
        // Replaces the cached merchant placeholders rather than merging into them.
        this.placeholders.putAll(MessageSender.getMerchantPlaceholders(visitor.getUniqueId()));
    }

    /**
     * Reuses the player's open GUI when it shows the same merchandise id; otherwise it returns a
     * new, unopened GUI.
     */
    public static MerchandiseGUI getOrCreate(long merchandiseId, Player player) {
        final MerchantCache cache = MerchantCache.getCache(player);
        final GUI gui = cache.getOpeningGUI();
        if (gui != null && gui instanceof MerchandiseGUI && ((MerchandiseGUI) gui).getMerchandiseId() == merchandiseId) {
            return (MerchandiseGUI) gui;
        }
        return new MerchandiseGUI(merchandiseId, player);
    }
    
    @Override
    public boolean isPaged() {
        return true;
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
        return clickCooldown;
    }

    public long getMerchandiseId() {
        return merchandiseId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Player getVisitor() {
        return visitor;
    }

    @Override
    public ActionSetImpl getOpenEffects() {
        return openEffect;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return closeEffect;
    }

    @Override
    public GUI getPreviousGUI() {
        return previousGUI;
    }
    
    @Override
    public boolean isOpened() {
        return opened;
    }
    
    @Override
    public void setOpened(boolean opened) {
        // refresh and autoRefresh depend on this flag, and open itself never sets it.
        this.opened = opened;
    }
    
    @Override
    public long getLastRefreshTime() {
        return this.lastRefresh;
    }
    
    @Override
    public void setLastRefreshTime(long millis) {
        this.lastRefresh = millis;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List<MerchandiseButton> getCachedButtons() {
        return buttons;
    }

    public void setButtonList(List<MerchandiseButton> buttons) {
        this.buttons = buttons;
    }

    public Map<String, String> getCachedPlaceholders() {
        return placeholders;
    }

    public void setCachedPlaceholders(Map<String, String> placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return customButtonSlots;
    }

    public void setCustomButtonSlots(Map<Integer, BaseButton> slots) {
        this.customButtonSlots = slots;
    }

    @Override
    public Map<Integer, MerchandiseButton> getPageSlots() {
        return merchandiseButtonSlots;
    }

    public void setMerchandiseButtonSlots(Map<Integer, MerchandiseButton> slots) {
        this.merchandiseButtonSlots = slots;
    }
}
