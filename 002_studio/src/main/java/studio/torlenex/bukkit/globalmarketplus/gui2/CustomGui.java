/*
 * Builds and manages one player's custom inventory menu from a YAML config, reading every setting
 * under a section named by the current MessageManager language. open fires a cancellable
 * CustomGUIOpenEvent, loads merchant placeholders, builds the inventory through createInventory
 * and hands it to the player's MerchantCache, optionally after a delay. createInventory and
 * refreshButtons both place buttons from loadButtons into slots and record them in buttonMap,
 * which other code can read through getButtonMap. Within this class the open flag is set true only
 * by setOpen, so refresh and refreshButtons do nothing until a caller marks the view open.
 */
package studio.torlenex.bukkit.globalmarketplus.gui2;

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

import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CustomGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CustomGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public class CustomGui implements GuiView {

    private final boolean locked = false;
    private final GUIType type = GUIType.CUSTOM;
    private final int size;
    private final boolean autoRefresh, asyncOpen, buttonLabels;
    private final double refreshDelay, clickCooldown;
    private final String guiName, title, configKey;
    private final Player player;
    private final YamlConfiguration config;
    private final OpenSettings openEffects, closeEffects;
    /**
     * Previous view the player came from; open sets it only when that view allows return and
     * differs from this one, and getParent returns it.
     */
    private GuiView openingGui = null;
    private boolean open = false;
    private long lastRefresh = 0;
    private Inventory inventory = null;
    /**
     * Extra key/value pairs merged last in getAllPlaceholders, so they override global and
     * merchant placeholders with the same key.
     */
    private JSONObject jsonData = new JSONObject();
    private List<MenuButton> buttons = new ArrayList<>();
    private Map<String, String> placeholders = new HashMap<>();
    /**
     * Maps each zero-based inventory slot to the button drawn there; createInventory clears and
     * rebuilds it, and refreshButtons patches it.
     */
    private Map<Integer, MenuButton> buttonMap = new HashMap<>();

    public CustomGui(GuiData data, Player player, JSONObject jsonData) {
        this.player = player;
        // Assigned before the effect settings below are built, because getAllPlaceholders reads
        // jsonData.
        this.jsonData = jsonData;
        this.config = data.getConfig();
        this.guiName = data.getGuiName();
        this.configKey = data.getConfigKey();
        String language = MessageManager.getLanguage();
        // Keys are prefixed with the language, so with language "en" the title comes from
        // "en.GUI-Title"; title and size stay fixed here even if the language changes later.
        this.title = this.config.getString(language + ".GUI-Title");
        this.size = this.config.getInt(language + ".GUI-Size");
        this.asyncOpen = this.config.getBoolean(language + ".Open-With-Asynchronous", false);
        this.buttonLabels = this.config.getBoolean(language + ".Buttons-Label", false);
        this.autoRefresh = this.config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        // Falls back to -1 when no auto-refresh delay is configured; the click cooldown falls back
        // to 0.
        this.refreshDelay = this.config.getDouble(language + ".Auto-Refresh.Delay", -1D);
        this.clickCooldown = this.config.getDouble(language + ".Cooldown-Of-Button-Click", 0D);
        // placeholders is still empty at this point, so both effect settings receive only the
        // global and JSON placeholders.
        this.openEffects = new OpenSettings(this.config, language + ".GUI-Effects.On-Open", player, this.getAllPlaceholders());
        this.closeEffects = new OpenSettings(this.config, language + ".GUI-Effects.On-Close", player, this.getAllPlaceholders());
    }

    @Override
    public void open(boolean clean) {
        // A listener cancelling this event stops the whole open, so no placeholders, inventory,
        // effects or parent link are set up.
        CustomGUIOpenEvent event = new CustomGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Merchant placeholders are loaded before createInventory so the title and buttons are
        // formatted with current values.
        loadPlaceholders();
        Inventory inv = createInventory();
        openEffects.playEffects(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // remember the previous GUI so the player can return to it
        if (!clean && cache.getOpeningGUI() != null) {
            GuiView gui = cache.getOpeningGUI();
            // The previous view becomes the parent only if its own config allows return and its
            // view key differs, so reopening the same menu does not point to itself; with clean
            // set the parent stays null.
            if (gui.isReturnAllowed() && !gui.isSameView(this)) {
                this.openingGui = cache.getOpeningGUI();
            }
        }
        Runnable process = () -> {
            cache.openInventory(inv, this);
        };
        // The delay is in seconds and converted to ticks at 20 per second with truncation: 1.5
        // gives 30 ticks, while 0.04 gives 0 ticks.
        if (openEffects.getOpenDelay() > 0D) {
            Scheduler.runLater(process, (long) (openEffects.getOpenDelay() * 20));
        } else {
            process.run();
        }
    }

    @Override
    public void refresh() {
        // A full rebuild runs only while open and while button moving is disabled, since the new
        // inventory replaces any items moved in the current one.
        if (open && !isMoveButtonsAllowed()) {
            loadPlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
        }
    }

    @Override
    public void refreshButtons() {
        if (open && !isMoveButtonsAllowed()) {
            // only buttons marked as refreshable are redrawn
            if (buttonMap.values().stream().anyMatch(b -> b.isRefreshable())) {
                loadButtons().stream()
                        .filter(b -> b.canView(player) && b.isRefreshable())
                        .forEach(b -> b.getDescription().stream()
                                .filter(s -> s <= size)
                                .forEach(s -> {
                                    // Writes into the inventory from the last createInventory, so
                                    // that must have run first; slot s is 1-based, so s = 1 goes
                                    // to index 0, and values above size were filtered out.
                                    buttonMap.put(s - 1, b);
                                    inventory.setItem(s - 1, b.getItemStack());
                                }));
            }
            // Stamped whenever the guard passes, even when no button was redrawn.
            lastRefresh = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        // The event's state is not checked afterwards, so the effects and flag change below always
        // follow.
        CustomGUICloseEvent event = new CustomGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.playEffects(player, placeholders);
        open = false;
    }

    @Override
    public boolean isReturnAllowed() {
        // Read from the config on each call with the current language, unlike title and size,
        // which the constructor caches.
        return config
                .getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return config
                .getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return config
                .getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView gui) {
        // View keys hold only the type and GUI name, so two menus with the same name match even
        // for different players or JSON data.
        return gui.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewPermission() {
        return config
                .getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getViewKey() {
        // The string form of this object is the identity isSameView compares.
        JSONObject object = new JSONObject();
        object.put("GUIType", "CustomGUI");
        object.put("GUIName", guiName);
        return object.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Cleared first so slots from a previous build do not stay mapped to old buttons.
        buttonMap.clear();
        Inventory inv = MarketUtils.createInventory(size, MessageManager
                .formatMessage(player, title, this.getAllPlaceholders()));
        // Buttons are placed in config order, so when two visible buttons list the same slot the
        // later one takes both the item and the buttonMap entry; a button failing canView takes no
        // slot.
        loadButtons().stream().filter(b -> b.canView(player))
                .forEach(b -> b.getDescription().stream()
                        .filter(s -> s <= size)
                        .forEach(s -> {
                            buttonMap.put(s - 1, b);
                            inv.setItem(s - 1, b.getItemStack());
                        }));
        this.inventory = inv;
        return inv;
    }

    @Override
    public List<MenuButton> loadButtons() {
        Map<String, String> map = getAllPlaceholders();
        // Each key under "<language>.Custom-Buttons" becomes a newly loaded MenuButton, and all of
        // them share the one placeholder map computed above.
        return config.getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream()
                .map(button -> MenuButton.newButton().load(this, config, configKey, MessageManager.getLanguage() + ".Custom-Buttons." + button, player, map))
                .collect(Collectors.toList());
    }

    @Override
    public Map getAllPlaceholders() {
        // Merge order sets precedence: global placeholders first, then merchant ones from
        // loadPlaceholders, then jsonData, so a key present in all three takes the jsonData value.
        Map<String, String> map = MessageManager.getPlaceholders();
        map.putAll(placeholders);
        jsonData.keySet().stream()
                .forEach(key -> map.put(key.toString(), jsonData.getString(key)));
        return map;
    }

    private void loadPlaceholders() {
        // Replaces rather than merges, so merchant placeholders from an earlier open do not
        // linger.
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public GUIType getType() {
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
    public boolean isAsyncOpen() {
        return asyncOpen;
    }

    @Override
    public boolean hasButtonLabels() {
        return buttonLabels;
    }

    @Override
    public double getRefreshDelay() {
        return refreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return clickCooldown;
    }

    public String getGuiName() {
        return guiName;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getConfigKey() {
        return configKey;
    }

    public Player getPlayer() {
        return player;
    }

    public YamlConfiguration getConfig() {
        return config;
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
        return openingGui;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void setOpen(boolean open) {
        this.open = open;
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

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    @Override
    public List getButtons() {
        return buttons;
    }

    public void setButtons(List buttons) {
        this.buttons = buttons;
    }

    public Map getPlaceholders() {
        return placeholders;
    }

    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    @Override
    public Map getButtonMap() {
        return buttonMap;
    }

    public void setButtonMap(Map buttonMap) {
        this.buttonMap = buttonMap;
    }
}
