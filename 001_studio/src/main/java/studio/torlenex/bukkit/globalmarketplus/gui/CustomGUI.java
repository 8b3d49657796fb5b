/*
 * Builds and drives one player's view of a custom menu defined by a YAML file. Settings are read
 * once, under the current language, in the constructor, while buttons are reloaded from the config
 * each time the inventory is built. open fires a cancellable event, reloads the player's
 * placeholders, builds the inventory and runs open effects, then hands the inventory to the
 * player's MerchantCache, either at once or after a delay. createInventory fills slotButtons,
 * which autoRefresh later checks to decide whether to redraw into the same inventory; refresh
 * instead rebuilds the whole inventory. Placeholders merge the defaults, the player's values and
 * the extra JSON data passed in.
 */
package studio.torlenex.bukkit.globalmarketplus.gui;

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

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CustomGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.CustomGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public final class CustomGUI implements GUI {
   
    /**
     * Constants: a custom menu is never paged and is always of type CUSTOM.
     */
    private final boolean paged = false;
    private final MenuType type = MenuType.CUSTOM;
    private final int size;
    private final boolean autoRefreshEnabled;
    private final boolean openAsynchronously;
    private final double autoRefreshDelay;
    private final double clickCooldown;
    private final String name;
    private final String title;
    private final String configName;
    private final Player player;
    private final YamlConfiguration config;
    private final ActionSetImpl openEffects;
    private final ActionSetImpl closeEffects;
    // ====[额外信息]====
    private GUI openingGUI = null;
    /**
     * refresh and autoRefresh do nothing while this is false; close resets it, and setOpened is
     * the only way this class sets it to true.
     */
    private boolean opened = false;
    /**
     * Epoch milliseconds of the last autoRefresh pass, stamped even when nothing was redrawn.
     */
    private long lastRefreshTime = 0;
    /**
     * Set by createInventory; autoRefresh writes straight into it, so the inventory must have been
     * built first.
     */
    private Inventory inventory = null;
    /**
     * Its keys become placeholders and override any default or player placeholder with the same
     * name.
     */
    private JSONObject extraData = new JSONObject();
    private List cachedButtons = new ArrayList();
    /**
     * Filled by loadPlaceholders from the merchant placeholders for this player's UUID; empty
     * until open or refresh runs.
     */
    private Map playerPlaceholders = new HashMap();
    /**
     * Maps a 0-based inventory index to the button drawn there; createInventory rebuilds it and
     * autoRefresh patches it.
     */
    private Map<Integer, BaseButton> slotButtons = new HashMap<>();

    /**
     * Every setting is read under the key prefix of the language current at construction. The
     * effects get placeholders without player values, because playerPlaceholders is still empty
     * here; the extra data is assigned first, so it is included. Defaults are: not asynchronous,
     * no auto refresh, delay -1, cooldown 0.
     */
    public CustomGUI(CustomGUIData customGUIData, Player customGUIOwner, JSONObject customGUIExtraData){
        player = customGUIOwner;
        extraData = customGUIExtraData;
        config = customGUIData.getConfig();
        name = customGUIData.getName();
        configName = customGUIData.getConfigPath();
        String language = MessageUtil.getLanguage();
        title = config.getString(language + ".GUI-Title");
        size = config.getInt(language + ".GUI-Size");
        openAsynchronously = config.getBoolean(language + ".Open-With-Asynchronous", false);
        autoRefreshEnabled = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1);
        clickCooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0.0);
        openEffects = new ActionSetImpl(config, language + ".GUI-Effects.On-Open", customGUIOwner, getPlaceholders());
        closeEffects = new ActionSetImpl(config, language + ".GUI-Effects.On-Close", customGUIOwner, getPlaceholders());
    }

    @Override
    public void open(boolean ignorePreviousGUI) {
        CustomGUIOpenEvent openEvent = new CustomGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(openEvent);
        if (openEvent.isCancelled()) {
            return;
        }
        // Placeholders are reloaded before building, so the title and buttons use the player's
        // current values.
        loadPlaceholders();
        Inventory openedInventory = createInventory();
        openEffects.execute(player, playerPlaceholders);
        MerchantCache merchantCache = MerchantCache.getCache(player);
        // The replaced menu is remembered only when the caller does not skip it, that menu allows
        // returning, and its identifier differs from this one.
        if (!ignorePreviousGUI && merchantCache.getOpeningGUI() != null && merchantCache.getOpeningGUI().isAllowToReturn() && !merchantCache.getOpeningGUI().isSameGUI(this)) {
            this.openingGUI = merchantCache.getOpeningGUI();
        }
        Runnable showGUI = () -> {
            merchantCache.openInventory(openedInventory, this);
        };
        // The delay is in seconds and is converted to server ticks at 20 per second, so 1.5 gives
        // 30 ticks. The inventory and open effects are already prepared before the wait.
        if (openEffects.getOpenDelay() > 0) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), showGUI, (long) (openEffects.getOpenDelay() * 20));
        } else {
            showGUI.run();
        }
    }

    @Override
    public void refresh() {
        // Does nothing unless the menu is opened and moving buttons is disabled; otherwise it
        // reloads player placeholders and reopens a freshly built inventory.
        if (opened && !isAllowMoveButtons()) {
            loadPlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
        }
    }

    @Override
    public void autoRefresh() {
        if (opened && !isAllowMoveButtons()) {
            // This is a quick check against the buttons drawn last time: if none is refreshable,
            // only the timestamp moves and the config is not reloaded.
            if (!(slotButtons.values().stream().anyMatch(b -> b.isRefreshable()))) {
                lastRefreshTime = System.currentTimeMillis();
                return;
            }
            // Buttons are reloaded from config, but only the refreshable ones the player may see
            // are redrawn, into the existing inventory. The inventory is not reopened and player
            // placeholders are not reloaded.
            getButtons().stream().filter(b -> b.checkPermission(player) && b.isRefreshable()).forEach(b -> {
                // Config slots are 1-based: slot 1 is index 0, and with size 27, slot 27 is index
                // 26 while slot 28 is dropped.
                b.getSlots().stream().filter(s -> s <= size).forEach(s -> {
                    slotButtons.put(s - 1, b);
                    inventory.setItem(s - 1, b.getItem());
                });
            });
            lastRefreshTime = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        // The close event's cancellation is not checked; close effects run and opened is cleared
        // in every case.
        CustomGUICloseEvent event = new CustomGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.execute(player, playerPlaceholders);
        opened = false;
    }

    @Override
    public boolean isAllowToReturn() {
        // Read from the config on each call, so it uses the language current at call time.
        return config.getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isAllowMoveButtons() {
        return config.getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return config.getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI gui) {
        // Two menus match when their identifier strings are equal; for a CustomGUI that means the
        // same name, whatever the player or extra data.
        return gui.getIdentifier().equals(getIdentifier());
    }

    @Override
    public String getViewPermission() {
        return config.getString(MessageUtil.getLanguage() + ".View-Permission");
    }

    @Override
    public String getIdentifier() {
        // Type and name in JSON form; the name is also the key under which CustomGUIManager caches
        // the GUI data.
        JSONObject identifier = new JSONObject();
        identifier.put("GUIType", "CustomGUI");
        identifier.put("GUIName", name);
        return identifier.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Cleared first so that slots from an earlier build do not survive.
        slotButtons.clear();
        Inventory gui = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        // Buttons that fail the permission check are left out, leaving their slots empty; a later
        // button on the same slot replaces an earlier one in both the map and the inventory.
        getButtons().stream().filter(b -> b.checkPermission(player)).forEach(b -> {
            b.getSlots().stream().filter(s -> s <= size).forEach(s -> {
                slotButtons.put(s - 1, b);
                gui.setItem(s - 1, b.getItem());
            });
        });
        inventory = gui;
        return gui;
    }

    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        // Loads one button per direct child key of Custom-Buttons; the placeholders are computed
        // once and shared by all of them.
        return config.getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(key -> {
            return BaseButton.getLoader().load(config, configName, MessageUtil.getLanguage() + ".Custom-Buttons." + key, player, placeholders);
        }).collect(Collectors.toList());
    }

    @Override
    public Map getPlaceholders() {
        // Later puts win, in the order defaults, then player placeholders, then extra data, so an
        // extra-data key {a} overrides a player value for {a}.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(playerPlaceholders);
        extraData.keySet().stream().forEach(k -> {
            placeholders.put(k.toString(), extraData.getString(k));
        });
        return placeholders;
    }

    /**
     * Replaces the map contents rather than merging, so values from an earlier load disappear.
     */
    private void loadPlaceholders() {
        playerPlaceholders.clear();
        playerPlaceholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
    }

    @Override
    public boolean isPaged() { return paged; }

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
        return autoRefreshEnabled;
    }

    @Override
    public boolean isOpenAsynchronously() {
        return openAsynchronously;
    }

    @Override
    public double getAutoRefreshDelay() {
        return autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return clickCooldown;
    }

    public String getConfigName() {
        // Returns the GUI name; getConfigPath returns the file name.
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getConfigPath() {
        return configName;
    }

    public Player getPlayer() {
        return player;
    }

    public YamlConfiguration getConfig() {
        return config;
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
        return openingGUI;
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

    public JSONObject getExtraData() {
        return extraData;
    }

    public void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    @Override
    public List getCachedButtons() {
        return cachedButtons;
    }

    public void setCachedButtons(List cachedButtons) {
        this.cachedButtons = cachedButtons;
    }

    public Map getPlayerPlaceholders() {
        return playerPlaceholders;
    }

    public void setPlayerPlaceholders(Map playerPlaceholders) {
        this.playerPlaceholders = playerPlaceholders;
    }

    @Override
    public Map getSlotButtons() {
        return slotButtons;
    }

    public void setSlotButtons(Map<Integer, BaseButton> slotButtons) {
        this.slotButtons = slotButtons;
    }
}
