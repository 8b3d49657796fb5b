/*
 * Shows one player (the visitor) a fixed inventory of configured buttons about another merchant's
 * profile, chosen by the target UUID. open fires a cancellable event, reloads visitor and target
 * placeholders, builds the inventory with createInventory and passes it to MerchantCache,
 * optionally after a configured delay. getPlaceholders adds yes/no flags read from the target
 * merchant's profile and store, and recomputes them on every build. createInventory records each
 * button by zero-based slot in buttonSlots, and autoRefresh uses that map to overwrite refreshable
 * items in place.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.profile;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantProfileGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchantProfileGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class MerchantProfileGUI implements GUI {
    
    /**
     * A constant, so isPaged always reports true.
     */
    private final boolean enabled = true;
    private final MenuType guiType = MenuType.MERCHANT_PROFILE;
    /**
     * Slot count from the language section; configured one-based slots above it are skipped.
     */
    private final int size;
    private final boolean autoRefreshEnabled;
    private final boolean openAsync;
    /**
     * When the keys are absent, the delay defaults to -1 and the click cooldown to 0.
     */
    private final double autoRefreshDelay, clickCooldown;
    private final String title;
    private final Player player;
    private final UUID target;
    private final ActionSetImpl openEffects, closeEffects;
    /**
     * Set only by open, when the GUI the player was viewing allows returning and is not this one.
     */
    private GUI previousGUI = null;
    private boolean opened = false;
    private long lastRefresh = 0;
    private Inventory inventory = null;
    /**
     * Returned by getCachedButtons and replaced by setButtons; nothing here fills it.
     */
    private List buttons = new ArrayList<>();
    private Map placeholders = new HashMap<>();
    private Map customPlaceholders = new HashMap<>();
    /**
     * Keys are zero-based inventory indexes, the configured slot minus one.
     */
    private Map<Integer, BaseButton> buttonSlots = new HashMap<>();

    public MerchantProfileGUI(UUID target, Player player) {
        this.player = player;
        this.target = target;
        ProtectedConfig cfg = ConfigFile.MERCHANT_PROFILE_GUI.getProtectedConfig();
        String language = MessageUtil.getLanguage();
        title = cfg.getString(language + ".GUI-Title");
        size = cfg.getInt(language + ".GUI-Size");
        openAsync = cfg.getBoolean(language + ".Open-With-Asynchronous", false);
        autoRefreshEnabled = cfg.getBoolean(language + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = cfg.getDouble(language + ".Auto-Refresh.Delay", -1d);
        clickCooldown = cfg.getDouble(language + ".Cooldown-Of-Button-Click", 0d);
        // Built before loadPlaceholders has run, so these sets see empty visitor and target maps
        // but already include the target's yes/no flags. open and close pass the current
        // placeholders when they execute them.
        openEffects = new ActionSetImpl(ConfigFile.MERCHANT_PROFILE_GUI, language + ".GUI-Effects.On-Open", player, getPlaceholders());
        closeEffects = new ActionSetImpl(ConfigFile.MERCHANT_PROFILE_GUI, language + ".GUI-Effects.On-Close", player, getPlaceholders());
    }

    @Override
    public boolean isPaged() {
        return enabled;
    }

    @Override
    public void open(boolean force) {
        MerchantProfileGUIOpenEvent event = new MerchantProfileGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // Cancelling the event skips placeholder loading, the open effects and the inventory
        // hand-off.
        if (event.isCancelled()) {
            return;
        }
        loadPlaceholders();
        Inventory inv = createInventory();
        openEffects.execute(player, placeholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // Remember the GUI the player can return to
        if (!force && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) {
            previousGUI = cache.getOpeningGUI();
        }
        // The inventory contents are fixed at this point; only the hand-off to the cache waits for
        // the delay.
        Runnable runnable = () -> cache.openInventory(inv, this);
        // Delay is given in seconds, the scheduler expects ticks
        if (openEffects.getOpenDelay() > 0) Bukkit.getScheduler().runTaskLater(Main.getInstance(), runnable, (long) (openEffects.getOpenDelay() * 20));
        else runnable.run();
    }
    
    @Override
    public void refresh() {
        // Skipped while closed, and while the config enables moving buttons, so that layout is not
        // replaced.
        if (!opened || isAllowMoveButtons()) return;
        loadPlaceholders();
        // Rebuilds the whole inventory with fresh placeholders and hands it to the cache again,
        // instead of editing it in place.
        MerchantCache.getCache(player).openInventory(createInventory(), this);
    }
    
    @Override
    public void autoRefresh() {
        if (!opened || isAllowMoveButtons()) return;
        // Buttons are reloaded only if a placed button is refreshable. Only refreshable buttons
        // the player may see are then rewritten, in place, into the current inventory.
        if (buttonSlots.values().stream().anyMatch(button -> button.isRefreshable())) {
            getButtons().stream().filter(button -> button.checkPermission(player) && button.isRefreshable()).forEach(button -> {
                button.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                    buttonSlots.put(i - 1, button);
                    inventory.setItem(i - 1, button.getItem());
                });
            });
        }
        lastRefresh = System.currentTimeMillis();
    }
    
    @Override
    public void close() {
        // The event's outcome does not stop the close effects or the reset of opened.
        MerchantProfileGUICloseEvent event = new MerchantProfileGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.execute(player, placeholders);
        opened = false;
    }

    @Override
    public boolean isAllowToReturn() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return");
    }
    
    @Override
    public boolean isAllowMoveButtons() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameGUI(GUI GUI) {
        // Identifiers hold only type, visitor and target, so two instances for the same visitor
        // and target count as the same GUI.
        return GUI.getIdentifier().equals(getIdentifier());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MERCHANT_PROFILE_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission");
    }
    
    @Override
    public String getIdentifier() {
        // Serialised to JSON so that isSameGUI compares GUIs by string.
        JSONObject obj = new JSONObject();
        obj.put("GUIType", "MerchantProfileGUI");
        obj.put("Visitor", player.getUniqueId());
        obj.put("Target", target);
        return obj.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Cleared first so entries for slots the player has lost permission for do not remain.
        buttonSlots.clear();
        Inventory inv = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        getButtons().stream().filter(button -> button.checkPermission(player)).forEach(button -> {
            // Config slots are one-based: slot 1 goes to index 0, and with size 27 a slot 28 is
            // dropped.
            button.getSlots().stream().filter(i -> i <= size).forEach(i -> {
                buttonSlots.put(i - 1, button);
                inv.setItem(i - 1, button.getItem());
            });
        });
        inventory = inv;
        return inv;
    }
    
    @Override
    public List<BaseButton> getButtons() {
        // Each call rebuilds the buttons from config, one per Custom-Buttons key, and passes the
        // target's description placeholders as messages.
        Map placeholders = getPlaceholders();
        Map messages = MessageSender.getMerchantDescriptionPlaceholders(target);
        return ConfigFile.MERCHANT_PROFILE_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(
                key -> BaseButton.getLoader().load(ConfigFile.MERCHANT_PROFILE_GUI, 
                        MessageUtil.getLanguage() + ".Custom-Buttons." + key, player, placeholders, messages)
        ).collect(Collectors.toList());
    }
    
    @Override
    public Map getPlaceholders() {
        // On equal keys the later put wins: defaults, then visitor values, then target values,
        // then the four flags.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(this.placeholders);
        placeholders.putAll(customPlaceholders);
        // Looked up on every call, so the four flags show the target's current profile and store
        // state.
        Merchant targetMerchant = Merchant.getMerchant(target);
        // Each flag becomes the configured yes or no text; for example, a hidden merchant name
        // gives the yes text for {hiddingName}.
        placeholders.put("{hiddingName}", targetMerchant.getProfile().isHiddenMerchantName() ? MessageSender.getYesText() :  MessageSender.getNoText());
        placeholders.put("{hiddingMerchandises}", targetMerchant.getProfile().isHiddenMerchandises() ? MessageSender.getYesText() :  MessageSender.getNoText());
        placeholders.put("{storeClosed}", targetMerchant.getStore().isStoreClosed() ? MessageSender.getYesText() :  MessageSender.getNoText());
        placeholders.put("{mailboxLocked}", targetMerchant.getProfile().isMailboxLocked() ? MessageSender.getYesText() :  MessageSender.getNoText());
        return placeholders;
    }

    private void loadPlaceholders() {
        placeholders.clear();
        // Visitor values are keyed by the player's UUID; target values go into customPlaceholders.
        placeholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
        customPlaceholders.clear();
        customPlaceholders.putAll(MessageSender.getTargetMerchantPlaceholders(target));
    }
    
    public static MerchantProfileGUI getOrCreate(UUID target, Player player) {
        GUI GUI = MerchantCache.getCache(player).getOpeningGUI();
        // Reuses the player's open profile GUI when it already shows this target, keeping its
        // previousGUI; otherwise creates a new one.
        if (GUI != null && GUI instanceof MerchantProfileGUI && target.equals(((MerchantProfileGUI) GUI).getTarget())) {
            return (MerchantProfileGUI) GUI;
        }
        return new MerchantProfileGUI(target, player);
    }

    @Override
    public MenuType getType() {
        return guiType;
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
        return openEffects;
    }

    @Override
    public ActionSetImpl getCloseEffects() {
        return closeEffects;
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
    public void setOpened(boolean value) {
        opened = value;
    }

    @Override
    public long getLastRefreshTime() {
        return lastRefresh;
    }

    @Override
    public void setLastRefreshTime(long value) {
        lastRefresh = value;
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
        return buttons;
    }

    public void setButtons(List buttons) {
        this.buttons = buttons;
    }

    public Map getVisitorPlaceholders() {
        return placeholders;
    }

    /**
     * These setters replace the backing maps outright instead of copying entries into them.
     */
    public void setPlaceholders(Map placeholders) {
        this.placeholders = placeholders;
    }

    public Map getCustomPlaceholders() {
        return customPlaceholders;
    }

    public void setCustomPlaceholders(Map customPlaceholders) {
        this.customPlaceholders = customPlaceholders;
    }

    @Override
    public Map<Integer, BaseButton> getSlotButtons() {
        return buttonSlots;
    }

    public void setButtonSlots(Map<Integer, BaseButton> buttonSlots) {
        this.buttonSlots = buttonSlots;
    }

}
