/*
 * Shows a visitor (the player) the profile menu of a target merchant identified by a UUID, with
 * buttons taken from the current language's Custom-Buttons section of the merchant profile config.
 * open fires a cancellable event, reloads the visitor and target placeholders, builds a fresh
 * inventory and hands it to the player's MerchantCache, optionally after a delay. refresh and
 * refreshButtons act only after the view has been marked open through setOpen and only while
 * button moving is off. close fires its event, plays effects and clears that flag. The placeholder
 * maps, the inventory and the slot map are shared by these calls and rebuilt by them.
 */
package studio.torlenex.bukkit.globalmarketplus.e.profile;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantProfileGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantProfileGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

/**
 * 
 * 商人主页菜单
 * 
 */
public final class MerchantProfileGUI implements GuiView {

    private final boolean enabled = true;
    private final GUIType feature = GUIType.MERCHANT_PROFILE;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsynchronously;
    private final boolean buttonsLabel;
    private final double refreshDelay;
    private final double cooldown;
    private final String title;
    private final Player player;
    private final UUID uniqueId;
    private final OpenSettings openEffects;
    private final OpenSettings closeEffects;

    /**
     * Set by open to the view that was showing before, so the player can go back. It stays null on
     * reloads, when the earlier view forbids returning, or when the earlier view is this same
     * visitor/target view.
     */
    private GuiView returnGUI = null;
    /**
     * Written only by setOpen and close; while it is false, refresh and refreshButtons do nothing.
     */
    private boolean opened = false;
    /**
     * Wall-clock milliseconds of the last button refresh; 0 until refreshButtons or setLastRefresh
     * runs.
     */
    private long lastUpdate = 0;
    private Inventory inventory = null;
    /**
     * Replaced only through setButtons; createInventory loads buttons from config and does not
     * read this list.
     */
    private List buttons = new ArrayList(); // 按钮信息
    /**
     * Filled by refreshPlaceholders from the visitor's own UUID, and cleared first so keys from an
     * earlier open do not linger.
     */
    private Map placeholders = new HashMap(); // 菜单变量
    /**
     * Filled from the target merchant's UUID; getAllPlaceholders merges it after the visitor map,
     * so its values win on a shared key.
     */
    private Map extraPlaceholders = new HashMap(); // 菜单变量
    /**
     * Maps a 0-based inventory index to the button drawn there; config slots are 1-based, so slot
     * 1 is stored under 0.
     */
    private Map<Integer, MenuButton> slotMap = new HashMap<>();

    /**
     * Every setting is read under the language prefix current at construction and kept in final
     * fields for the life of this instance. The effect settings are built before
     * refreshPlaceholders has ever run, so at that point getAllPlaceholders holds only the shared
     * message placeholders and the four yes/no flags.
     */
    public MerchantProfileGUI(UUID uniqueId, Player player) {
        ProtectedConfig config = ConfigFile.MERCHANT_PROFILE_GUI.getProtectedConfig();
        String language = MessageManager.getLanguage();
        this.player = player;
        this.uniqueId = uniqueId;

        title = config.getString(language + ".GUI-Title");
        size = config.getInt(language + ".GUI-Size");
        openAsynchronously = config.getBoolean(language + ".Open-With-Asynchronous", false);
        buttonsLabel = config.getBoolean(language + ".Buttons-Label", false);
        autoRefresh = config.getBoolean(language + ".Auto-Refresh.Enabled", false);
        refreshDelay = config.getDouble(language + ".Auto-Refresh.Delay", -1);
        cooldown = config.getDouble(language + ".Cooldown-Of-Button-Click", 0);
        openEffects = new OpenSettings(ConfigFile.MERCHANT_PROFILE_GUI, language + ".GUI-Effects.On-Open", player, getAllPlaceholders());
        closeEffects = new OpenSettings(ConfigFile.MERCHANT_PROFILE_GUI, language + ".GUI-Effects.On-Close", player, getAllPlaceholders());
    }

    @Override
    public void open(boolean isReload) {
        // A listener cancelling the event stops the open before any placeholder, inventory or
        // return target changes.
        MerchantProfileGUIOpenEvent event = new MerchantProfileGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Placeholders are reloaded before createInventory because the title and button texts are
        // formatted from them.
        refreshPlaceholders();
        Inventory inventory = createInventory();
        openEffects.playEffects(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // Only a fresh open (not a reload) records a return target. The view currently shown must
        // allow returning and must not be this same visitor/target pair, so reopening the same
        // profile cannot make it its own parent.
        if (!isReload && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            returnGUI = cache.getOpeningGUI();
        }
        Runnable runnable = () -> cache.openInventory(inventory, this);
        // The delay is in seconds and is turned into ticks at 20 per second: 1.5 s becomes 30
        // ticks, and the cast drops the fraction, so 0.07 s gives 1 tick. The open effects have
        // already played before the wait.
        if (openEffects.getOpenDelay() > 0) {
            Scheduler.runLater(runnable, (long) (openEffects.getOpenDelay() * 20));
            return;
        }
        runnable.run();
    }

    @Override
    public void refresh() {
        // Does nothing unless the view is marked open and button moving is disabled. Unlike
        // refreshButtons, it leaves lastUpdate unchanged.
        if (opened && !isMoveButtonsAllowed()) {
            refreshPlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
        }
    }

    @Override
    public void refreshButtons() {
        if (opened && !isMoveButtonsAllowed()) {
            // Runs only when some button now in the slot map is flagged async. It then reloads
            // every button from config and writes only the visible async ones into the existing
            // inventory in place, leaving other slots as drawn. Slots above size are dropped, and
            // a 1-based slot s goes to index s - 1.
            if (slotMap.values().stream().anyMatch(b -> b.isAsyncOpen())) {
                getButtons().stream().filter(b -> b.canView(player) && b.isAsyncOpen()).forEach(b -> {
                    b.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                        slotMap.put(slot - 1, b);
                        inventory.setItem(slot - 1, b.getItem());
                    });
                });
            }
            // Stamped whenever the guard passes, even if no slot was rewritten.
            lastUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void close() {
        // The close event's result is not checked, so the close effects always play and the open
        // flag is always cleared.
        MerchantProfileGUICloseEvent event = new MerchantProfileGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.playEffects(player, placeholders);
        opened = false;
    }

    @Override
    public boolean isReturnAllowed() {
        // Read from the live config on each call rather than kept in a field, so it follows the
        // file's current value and language.
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }
    
    @Override
    public boolean isSameView(GuiView guiView) {
        // Two views match when their JSON keys match: same view type name, same visitor UUID and
        // same target UUID.
        return guiView.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("GUIType", "MerchantProfileGUI");
        jsonObject.put("Visitor", player.getUniqueId());
        jsonObject.put("Target", uniqueId);
        return jsonObject.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Cleared first so that buttons no longer visible, or moved to another slot, leave no
        // stale entries. On a shared slot, later buttons in the section's key order overwrite
        // earlier ones in both the map and the inventory.
        slotMap.clear();
        Inventory inv = MarketUtils.createInventory(size, MessageManager.formatMessage(player, title, getAllPlaceholders()));
        getButtons().stream().filter(b -> b.canView(player)).forEach(b -> {
            b.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                slotMap.put(slot - 1, b);
                inv.setItem(slot - 1, b.getItem());
            });
        });
        // Kept so refreshButtons can update this inventory in place.
        inventory = inv;
        return inv;
    }
    
    @Override
    public List<MenuButton> getButtons() {
        // Placeholders are computed once and shared by every button loaded in this call; each call
        // creates new MenuButton objects from config.
        Map placeholders = getAllPlaceholders();
        Map descHolders = MarketUtils.getMerchantDescriptionPlaceholders(uniqueId);
        return ConfigFile.MERCHANT_PROFILE_GUI.getProtectedConfig().getConfigurationSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(b -> {
            return MenuButton.newInstance().load(MerchantProfileGUI.this, ConfigFile.MERCHANT_PROFILE_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + b, player, placeholders, descHolders);
        }).collect(Collectors.toList());
    }

    @Override
    public Map getAllPlaceholders() {
        // Later merges win on a shared key, in this order: base message placeholders, the
        // visitor's, the target's, then four yes/no flags read from the target merchant's current
        // profile and store.
        Map maps = MessageManager.getPlaceholders();
        maps.putAll(placeholders);
        maps.putAll(extraPlaceholders);
        Merchant merchant = Merchant.getMerchant(uniqueId);
        maps.put("{hiddingName}", merchant.getProfile().isHiddenMerchantName() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        maps.put("{hiddingMerchandises}", merchant.getProfile().isHiddenMerchandises() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        maps.put("{storeClosed}", merchant.getStore().isStoreClosed() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        maps.put("{mailboxLocked}", merchant.getProfile().isMailboxLocked() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        return maps;
    }

    private void refreshPlaceholders() {
        placeholders.clear();
        placeholders.putAll(MarketUtils.getMerchantPlaceholders(player.getUniqueId()));
        extraPlaceholders.clear();
        extraPlaceholders.putAll(MarketUtils.getTargetPlaceholders(uniqueId));
    }
    
    /**
     * Reuses the view the player has open when it is a profile view of the same target, so its
     * open flag and return target carry over; otherwise it builds a new one. The visitor needs no
     * check because the cache is looked up per player.
     */
    public static MerchantProfileGUI getOrCreate(UUID uniqueId, Player player) {
        GuiView openingGUI = MerchantCache.getCache(player).getOpeningGUI();
        if (openingGUI != null && openingGUI instanceof MerchantProfileGUI) {
            if (uniqueId.equals((((MerchantProfileGUI) openingGUI).getUniqueId()))) {
                return (MerchantProfileGUI) openingGUI;
            }
        }
        return new MerchantProfileGUI(uniqueId, player);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public GUIType getType() {
        return feature;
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
        return openAsynchronously;
    }

    @Override
    public boolean hasButtonLabels() {
        return buttonsLabel;
    }

    @Override
    public double getRefreshDelay() {
        return refreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return cooldown;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Player getPlayer() {
        return player;
    }

    public UUID getUniqueId() {
        return uniqueId;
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
        return returnGUI;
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
        return lastUpdate;
    }

    @Override
    public void setLastRefresh(long lastRefresh) {
        this.lastUpdate = lastRefresh;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
    
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List<MenuButton> getStoredButtons() {
        return buttons;
    }
    
    public void setButtons(List<MenuButton> buttons) {
        this.buttons = buttons;
    }

    public Map getPlaceholders() {
        return placeholders;
    }
    
    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    public Map getExtraPlaceholders() {
        return extraPlaceholders;
    }
    
    public void setExtraPlaceholders(Map extraPlaceholders) {
        this.extraPlaceholders = extraPlaceholders;
    }

    @Override
    public Map getButtonMap() {
        return slotMap;
    }
    
    public void setSlotMap(Map slotMap) {
        this.slotMap = slotMap;
    }
}
