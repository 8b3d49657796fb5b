/*
 * Shows one viewer a menu of category buttons for a target merchant, laid out from the language
 * section of the category GUI config. createInventory places custom buttons and then category
 * buttons into a new inventory and two slot maps. open fires a cancellable event, refreshes
 * placeholders, runs open effects and hands the inventory to the viewer's merchant cache,
 * optionally after a delay. refresh rebuilds the whole inventory, while autoRefresh rewrites only
 * refreshable buttons in place; both act only while the GUI is flagged open and button moving is
 * off.
 */
package studio.torlenex.bukkit.globalmarketplus.categorygui;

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
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CategoryGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CategoryGUIOpenEvent;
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

public final class CategoryGui implements ListGUI {

    private final boolean allowed, openAsync, autoRefresh;
    private final int size;
    private final double autoRefreshDelay, clickCooldown;
    private final MenuType type = MenuType.CATEGORY;
    private final String title;
    private final Player player;
    private final UUID target;
    private final ActionSetImpl onOpenEffects, onCloseEffects;
    
    /**
     * The previous GUI to return to, set by open only when the earlier GUI allows returning and is
     * a different GUI.
     */
    private GUI openingGui = null;
    private boolean open = false;
    /**
     * Millisecond timestamp of the last refresh or auto refresh; zero until the first one.
     */
    private long lastRefresh = 0L;
    /**
     * The inventory last produced by createInventory, which autoRefresh writes into directly.
     */
    private Inventory inventory = null;
    
    private List cachedItems = new ArrayList();
    private Map playerPlaceholders = new HashMap();
    private Map merchantPlaceholders = new HashMap();
    /**
     * Maps a zero-based inventory index to the button drawn there; createInventory clears and
     * refills both maps.
     */
    private Map<Integer, BaseButton> customButtonSlots = new HashMap();
    private Map<Integer, CategoryButton> categoryButtonSlots = new HashMap();

    /**
     * Reads layout and behaviour settings once. The defaults are false for async opening and auto
     * refresh, -1 for the refresh delay and 0 for the click cooldown.
     */
    public CategoryGui(UUID merchant, Player player) {
        this.allowed = true;
        this.player = player;
        this.target = merchant;
        ProtectedConfig config = ConfigFile.CATEGORY_GUI.getProtectedConfig();
        String language = MessageUtil.getLanguage();
        this.title = config.getString(language + ".GUI-Title");
        this.size = config.getInt(language + ".GUI-Size");
        this.openAsync = config.getBoolean(language + ".Open-With-Asynchronous", false);
        this.autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        this.autoRefreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1D);
        this.clickCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0D);
        // Built before any placeholder refresh, so these effects see only the default placeholders
        // and {category_selected}, because both placeholder maps are still empty here.
        this.onOpenEffects = new ActionSetImpl(
                ConfigFile.CATEGORY_GUI, 
                language + ".GUI-Effects.On-Open", 
                player, 
                getPlaceholders());
        this.onCloseEffects = new ActionSetImpl(
                ConfigFile.CATEGORY_GUI, 
                language + ".GUI-Effects.On-Close", 
                player, 
                getPlaceholders());
    }

    @Override
    public void open(boolean clearOldCache) {
        CategoryGUIOpenEvent event = new CategoryGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled open event stops everything, so no placeholders, effects or inventory are
        // produced.
        if (event.isCancelled()) {
            return;
        }
        refreshPlaceholders();
        Inventory inventory = createInventory();
        onOpenEffects.execute(player, playerPlaceholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // With clearOldCache false, remembers the current GUI as the one to return to if it allows
        // returning and its identifier differs from this GUI's.
        if ((!clearOldCache && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn()) && !cache.getOpeningGUI().isSameGUI(this)) {
            openingGui = cache.getOpeningGUI();
        }
        Runnable run = () -> cache.openInventory(inventory, this);
        // The open delay is in seconds and is scheduled in ticks at 20 per second; a delay of 1.5
        // gives 30 ticks, while zero or less opens immediately.
        if (onOpenEffects.getOpenDelay() > 0D) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), run, (long) (onOpenEffects.getOpenDelay() * 20));
        } else {
            run.run();
        }
    }

    @Override
    public void refresh() {
        if (open) {
            if (isAllowMoveButtons()) {
                return;
            }
            refreshPlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void autoRefresh() {
        if (open) {
            if (isAllowMoveButtons()) {
                return;
            }
            // Only the buttons flagged for updating are redrawn in the open inventory
            if (customButtonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
                // Runs only when some button currently placed is refreshable. It then reloads the
                // buttons from config and writes each permitted, refreshable one into its
                // zero-based slot.
                getButtons().stream().filter(button -> button.checkPermission(player) && button.isRefreshable()).forEach((button) -> {
                    button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                        customButtonSlots.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }
            // Same pass for category buttons, reloaded through getPageItems and written after the
            // custom buttons.
            if (categoryButtonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
                getPageItems().stream().filter(button -> button.checkPermission(player) && button.isRefreshable()).forEach((button) -> {
                    button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                        categoryButtonSlots.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        // The close event's cancellation is not consulted: close effects run with the player
        // placeholders, and the GUI is then marked closed.
        CategoryGUICloseEvent event = new CategoryGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        onCloseEffects.execute(player, playerPlaceholders);
        open = false;
    }
    
    @Override
    public boolean isAllowToReturn() {
        // The return and move settings are read from the live config on each call rather than
        // cached in fields.
        return ConfigFile.CATEGORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.CATEGORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.CATEGORY_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isPaged() {
        return true;
    }
    
    @Override
    public boolean isSameGUI(GUI gui) {
        // Compares identifier strings; for two category GUIs, this means the same viewer and the
        // same target.
        return gui.getIdentifier().equals(this.getIdentifier());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.CATEGORY_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public String getIdentifier() {
        // The JSON identifier combines a fixed type tag, the viewer's UUID and the target UUID.
        JSONObject identifierData = new JSONObject();
        identifierData.put("GUIType", "CategoryGUI");
        identifierData.put("Visitor", player.getUniqueId());
        identifierData.put("Target", target);
        return identifierData.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // The slot maps are cleared so buttons from a previous layout, or ones whose permission
        // has since been lost, do not linger.
        customButtonSlots.clear();
        categoryButtonSlots.clear();
        Inventory inventory = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        getButtons().stream().filter(button -> button.checkPermission(player)).forEach((button) -> {
            // Configured slots are 1-based: slot 9 in a 27-slot GUI lands at index 8, and slots
            // above the size are skipped.
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                customButtonSlots.put(slot - 1, button);
                inventory.setItem(slot - 1, button.getItem());
            });
        });
        // Category buttons are placed after custom buttons, so on a shared slot the category item
        // overwrites the custom one in the inventory.
        getPageItems().stream().filter(button -> button.checkPermission(player)).forEach((button) -> {
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                categoryButtonSlots.put(slot - 1, button);
                inventory.setItem(slot - 1, button.getItem());
            });
        });
        // Kept so that autoRefresh can update this inventory in place.
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        ProtectedConfig config = ConfigFile.CATEGORY_GUI.getProtectedConfig();
        return config.getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream()
                .map(key -> BaseButton.getLoader().load(ConfigFile.CATEGORY_GUI, 
                        MessageUtil.getLanguage() + ".Custom-Buttons." + key, player, placeholders))
                .collect(Collectors.toList());
    }

    @Override
    public List<CategoryButton> getPageItems() {
        return new CategoryButtons(this).load(Merchant.getMerchant(target)).getButtons();
    }

    @Override
    public Map getPlaceholders() {
        // Later entries win: merchant placeholders override player ones with the same key, and
        // {category_selected} is set last from the target's selected category.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(playerPlaceholders);
        placeholders.putAll(merchantPlaceholders);
        placeholders.put("{category_selected}", Merchant.getMerchant(target).getProfile().getCategory().getDisplayName());
        return placeholders;
    }
    
    private void refreshPlaceholders() {
        // Called before each open and refresh so player and target merchant values are current;
        // the maps are refilled in place rather than replaced.
        playerPlaceholders.clear();
        playerPlaceholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
        merchantPlaceholders.clear();
        merchantPlaceholders.putAll(MessageSender.getTargetMerchantPlaceholders(target));
    }
    
    /**
     * Reuses the viewer's currently opened GUI when it is a category GUI for the same target
     * merchant, keeping state such as its previous GUI; otherwise builds a new one.
     */
    public static CategoryGui getOrCreate(UUID merchant, Player p) {
        GUI gui = MerchantCache.getCache(p).getOpeningGUI();
        if (gui != null && 
                gui instanceof CategoryGui && 
                merchant.equals(((CategoryGui) gui).getTarget())) {
            return (CategoryGui) gui;
        }
        return new CategoryGui(merchant, p);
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

    @Override
    public String getTitle() {
        return title;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getTarget() {
        return target;
    }

    @Override
    public ActionSetImpl getOpenEffects() {
        return onOpenEffects;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return onCloseEffects;
    }

    @Override
    public GUI getPreviousGUI() {
        return openingGui;
    }

    @Override
    public boolean isOpened() {
        return open;
    }

    @Override
    public void setOpened(boolean open) {
        this.open = open;
    }

    @Override
    public long getLastRefreshTime() {
        return lastRefresh;
    }

    @Override
    public void setLastRefreshTime(long time) {
        this.lastRefresh = time;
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
        return cachedItems;
    }

    public void setCachedItems(List cachedItems) {
        this.cachedItems = cachedItems;
    }

    public Map getPlayerPlaceholders() {
        return playerPlaceholders;
    }

    /**
     * Replaces the map instance itself; refreshPlaceholders then clears and fills whatever map is
     * set here.
     */
    public void setPlayerPlaceholders(Map playerPlaceholders) {
        this.playerPlaceholders = playerPlaceholders;
    }

    public Map getMerchantPlaceholders() {
        return merchantPlaceholders;
    }

    public void setMerchantPlaceholders(Map merchantPlaceholders) {
        this.merchantPlaceholders = merchantPlaceholders;
    }

    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return customButtonSlots;
    }
    
    /**
     * Replacing these maps changes what getSlotButtons and getPageSlots return until the next
     * createInventory clears and refills them.
     */
    public void setCustomButtonSlots(Map<Integer, BaseButton> customButtons) {
        this.customButtonSlots = customButtons;
    }

    @Override
    public Map<Integer, CategoryButton> getPageSlots() {
        return categoryButtonSlots;
    }

    public void setCategoryButtonSlots(Map<Integer, CategoryButton> plugins) {
        this.categoryButtonSlots = plugins;
    }
    
}
