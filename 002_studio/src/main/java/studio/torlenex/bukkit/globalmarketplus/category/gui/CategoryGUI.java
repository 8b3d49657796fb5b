/*
 * Inventory menu that lets a player pick a market category for a given merchant. Title, size,
 * refresh and effect settings are read once from the language's section of the category GUI config
 * when the object is built. open fires a cancellable open event, reloads the session and target
 * placeholders, builds the inventory from custom and category buttons, and hands it to the
 * player's MerchantCache, optionally after a delay. refresh rebuilds and reopens the whole
 * inventory, refreshButtons redraws only asynchronously opened buttons, and close fires the close
 * event and clears the open flag. Two slot maps record which button sits at each zero-based
 * inventory index.
 */
package studio.torlenex.bukkit.globalmarketplus.category.gui;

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

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CategoryGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CategoryGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class CategoryGUI implements CustomizableGUI {
    
    private final boolean visible = true;

    private final GUIType guiType = GUIType.CATEGORY;
    private final int size;
    private final boolean autoRefresh, asyncOpen, buttonLabels;
    private final double autoRefreshDelay, clickCooldown;
    
    private final String title;
    private final Player player;
    private final UUID merchantId;
    
    private final OpenSettings openEffects, closeEffects;
    /**
     * Set by open to the view that was showing before, if that view allows return; handed out by
     * getParent.
     */
    private GuiView previousGUI = null;
    
    private boolean opened = false;
    /**
     * Millisecond timestamp of the last refresh or refreshButtons, 0 before either runs.
     */
    private long lastRefresh = 0;
    private Inventory inventory = null;
    private List<MenuButton> buttons = new ArrayList<>();
    private Map<String, String> sessionPlaceholders = new HashMap<>();
    private Map<String, String> merchantPlaceholders = new HashMap<>();
    /**
     * Zero-based inventory index to custom button; cleared and refilled by createInventory.
     */
    private Map<Integer, MenuButton> customButtonsBySlot = new HashMap<>();
    /**
     * Same for category buttons; at a shared index the category item replaces the custom one in
     * the inventory, yet both maps keep their entry.
     */
    private Map<Integer, MenuButton> categoryButtonsBySlot = new HashMap<>();

    public CategoryGUI(UUID merchantId, Player player) {
        this.player = player;
        this.merchantId = merchantId;
        final ProtectedConfig protectedConfig = ConfigFile.CATEGORY_GUI.getProtectedConfig();
        final String prefix = MessageManager.getLanguage() + ".";

        this.title = protectedConfig.getString(prefix + "GUI-Title");

        this.size = protectedConfig.getInt(prefix + "GUI-Size");

        this.asyncOpen = protectedConfig.getBoolean(prefix + "Open-With-Asynchronous", false);

        this.buttonLabels = protectedConfig.getBoolean(prefix + "Buttons-Label", false);

        this.autoRefresh = protectedConfig.getBoolean(prefix + "Auto-Refresh.Enabled", false);

        // -1 when no delay is configured.
        this.autoRefreshDelay = protectedConfig.getDouble(prefix + "Auto-Refresh.Delay", -1);

        this.clickCooldown = protectedConfig.getDouble(prefix + "Cooldown-Of-Button-Click", 0);

        // Built before any loadPlaceholders call, so the session and target maps are still empty
        // here and the effects see only the base placeholders plus the selected category.
        this.openEffects = new OpenSettings(ConfigFile.CATEGORY_GUI, prefix + "GUI-Effects.On-Open", player, getAllPlaceholders());

        this.closeEffects = new OpenSettings(ConfigFile.CATEGORY_GUI, prefix + "GUI-Effects.On-Close", player, getAllPlaceholders());
    }

    @Override
    public void open(boolean canNotReturn) {
        CategoryGUIOpenEvent openEvent = new CategoryGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(openEvent);
        // A cancelled open leaves placeholders, inventory and parent untouched.
        if (openEvent.isCancelled()) {
            return;
        }
        // Placeholders load first so the title and buttons built in createInventory use current
        // values.
        loadPlaceholders();
        Inventory inventory = createInventory();
        openEffects.play(player, sessionPlaceholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // The current view becomes the parent only when this open permits return, that view allows
        // return and it is a different view; reopening the same player-and-merchant view keeps the
        // old parent.
        if (!canNotReturn && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            previousGUI = cache.getOpeningGUI();
        }
        Runnable command = () -> {
            cache.openInventory(inventory, this);
        };
        // The delay is multiplied by 20 before scheduling, e.g. 1.5 becomes 30; the cache and
        // inventory are captured now, so a delayed open shows what was built at call time.
        if (openEffects.getOpenDelay() > 0) {
            Scheduler.runLater(command, (long) (openEffects.getOpenDelay() * 20));
        } else {
            command.run();
        }
    }

    @Override
    public void refresh() {
        // Skipped when closed or when moving buttons is allowed; otherwise the whole inventory is
        // rebuilt and reopened.
        if (!isOpen() || isMoveButtonsAllowed()) {
            return;
        }
        loadPlaceholders();
        Inventory inventory = createInventory();
        MerchantCache.getCache(player).openInventory(inventory, this);
        lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void refreshButtons() {
        if (!isOpen() || isMoveButtonsAllowed()) {
            return;
        }
        // Runs only when a currently placed custom button opens asynchronously; it reloads all
        // custom buttons from config but writes just the async ones into the stored inventory, at
        // index slot minus 1.
        if (customButtonsBySlot.values().stream().anyMatch(button -> button.isAsyncOpen())) {
            loadButtons().stream().
                    filter(button -> button.canView(player) && button.isAsyncOpen()).
                    forEach(button -> button.getSlots().stream().
                    filter(slot -> slot <= size).
                    forEach(slot -> {
                        customButtonsBySlot.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    })
                    );
        }
        // Same for category buttons, which are rebuilt through a new CategoryButtonBuilder.
        if (categoryButtonsBySlot.values().stream().anyMatch(button -> button.isAsyncOpen())) {
            getKeyButtons().stream().
                    filter(button -> button.canView(player) && button.isAsyncOpen()).
                    forEach(button -> button.getSlots().stream().
                    filter(slot -> slot <= size).
                    forEach(slot -> {
                        categoryButtonsBySlot.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    })
                    );
        }
        lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void close() {
        CategoryGUICloseEvent closeEvent = new CategoryGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(closeEvent);
        // Effects play and the open flag clears after the event is dispatched.
        closeEffects.play(player, sessionPlaceholders);
        setOpen(false);
    }

    @Override
    public boolean isReturnAllowed() {
        return ConfigFile.CATEGORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.CATEGORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.CATEGORY_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView gui) {
        // Views match when their JSON keys are equal, that is same GUI kind, visiting player and
        // target merchant.
        return gui.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.CATEGORY_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        // Encodes GUI kind, the visiting player's UUID and the merchant UUID, so two CategoryGUI
        // objects for the same pair compare as the same view.
        JSONObject viewKey = new JSONObject();
        viewKey.put("GUIType", "CategoryGUI");
        viewKey.put("Visitor", player.getUniqueId());
        viewKey.put("Target", merchantId);
        return viewKey.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Clearing first keeps entries from an earlier build from pointing at buttons that are no
        // longer placed.
        customButtonsBySlot.clear();
        categoryButtonsBySlot.clear();
        // The title is formatted with the full placeholder map, so loadPlaceholders must run
        // before this for current values.
        Inventory inventory = MarketUtils.createInventory(size, MessageManager.formatMessage(player, title, getAllPlaceholders()));
        // Configured slots are 1-based
        loadButtons().stream().
                filter(button -> button.canView(player)).
                forEach(button -> button.getSlots().stream().
                filter(slot -> slot <= size).
                forEach(slot -> {
                    // E.g. configured slot 1 becomes index 0, and slot 54 in a 54-slot menu
                    // becomes 53; slots above size are dropped by the filter.
                    customButtonsBySlot.put(slot - 1, button);
                    inventory.setItem(slot - 1, button.getItem());
                })
                );
        // Category buttons are placed after the custom ones, so their items replace custom items
        // at the same index.
        getKeyButtons().stream().
                filter(button -> button.canView(player)).
                forEach(button -> button.getSlots().stream().
                filter(slot -> slot <= size).
                forEach(slot -> {
                    categoryButtonsBySlot.put(slot - 1, button);
                    inventory.setItem(slot - 1, button.getItem());
                })
                );
        // Kept so refreshButtons can later update this same inventory.
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List<MenuButton> loadButtons() {
        // One placeholder map is built and shared by every custom button loaded below.
        final Map<String, String> placeholders = getAllPlaceholders();
        return ConfigFile.CATEGORY_GUI.getProtectedConfig().
                getSection(MessageManager.getLanguage() + ".Custom-Buttons").
                getKeys(false).
                stream().
                map(s -> MenuButton.getRefreshDelay().load(this, ConfigFile.CATEGORY_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + s, player, placeholders)).
                collect(Collectors.toList());
    }

    @Override
    public List<MenuButton> getKeyButtons() {
        // Each call makes a fresh builder and fresh buttons for the merchant, re-reading config
        // and merchandise.
        final CategoryButtonBuilder builder = new CategoryButtonBuilder(this).buildButtons(Merchant.getMerchant(merchantId));
        return builder.getButtons();
    }

    @Override
    public Map<String, String> getAllPlaceholders() {
        // Later puts overwrite earlier keys: target placeholders beat session ones, and
        // {category_selected} is set last from the merchant's profile.
        final Map<String, String> placeholders = MessageManager.getPlaceholders();
        placeholders.putAll(sessionPlaceholders);
        placeholders.putAll(merchantPlaceholders);
        placeholders.put("{category_selected}", Merchant.getMerchant(merchantId).getProfile().getCategory().getDisplayName());
        return placeholders;
    }

    private void loadPlaceholders() {
        // Both maps are cleared before refilling so keys absent from the new data do not linger.
        sessionPlaceholders.clear();
        sessionPlaceholders.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
        merchantPlaceholders.clear();
        merchantPlaceholders.putAll(MarketUtils.getTargetPlaceholders(merchantId));
    }

    public static CategoryGUI getOrCreate(UUID merchantId, Player player) {
        // Reuses the player's open view only when it is a CategoryGUI for the same merchant;
        // otherwise a new one is made, e.g. a player moving from merchant A's menu to merchant B's
        // gets a new object.
        GuiView gui = MerchantCache.getCache(player).getOpeningGUI();
        if (gui == null || !(gui instanceof CategoryGUI) || !merchantId.equals(((CategoryGUI) gui).getMerchantId())) {
            gui = new CategoryGUI(merchantId, player);
        }
        return (CategoryGUI) gui;
    }

    @Override
    public boolean isLocked() {
        return visible;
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
        return buttonLabels;
    }

    @Override
    public double getRefreshDelay() {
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

    public UUID getMerchantId() {
        return merchantId;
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
        // Null until createInventory first runs.
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List<MenuButton> getButtons() {
        // Returns the list given to setButtons; createInventory records placed buttons in the slot
        // maps instead.
        return buttons;
    }

    public void setButtons(List<MenuButton> buttons) {
        this.buttons = buttons;
    }

    public Map<String, String> getSessionPlaceholders() {
        return sessionPlaceholders;
    }

    public void setSessionPlaceholders(Map<String, String> sessionPlaceholders) {
        this.sessionPlaceholders = sessionPlaceholders;
    }

    public Map<String, String> getMerchantPlaceholders() {
        return merchantPlaceholders;
    }

    public void setMerchantPlaceholders(Map<String, String> merchantPlaceholders) {
        this.merchantPlaceholders = merchantPlaceholders;
    }

    @Override
    public Map<Integer, MenuButton> getButtonMap() {
        // Returns the live custom-button map itself, not a copy.
        return customButtonsBySlot;
    }

    public void setCustomButtonsBySlot(Map<Integer, MenuButton> customButtonsBySlot) {
        this.customButtonsBySlot = customButtonsBySlot;
    }

    @Override
    public Map<Integer, MenuButton> getKeyButtonSlots() {
        // Returns the live category-button map itself, not a copy.
        return categoryButtonsBySlot;
    }

    public void setCategoryButtonsBySlot(Map<Integer, MenuButton> categoryButtonsBySlot) {
        this.categoryButtonsBySlot = categoryButtonsBySlot;
    }

}
