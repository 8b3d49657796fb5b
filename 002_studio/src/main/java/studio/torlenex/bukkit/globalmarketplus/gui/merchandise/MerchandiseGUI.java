/*
 * Shows one merchandise listing, identified by its UID, to one viewer as an inventory. The title,
 * size and refresh settings are read once in the constructor from the current language's config
 * section, while the return, move and permission flags are read on each call. open fires a
 * cancellable event, refreshes the session placeholders, builds the inventory, plays the open
 * effects and opens it through the viewer's MerchantCache. createInventory fills two maps from
 * 0-based inventory index to button: one for custom buttons from config and one for the key button
 * from MerchandiseButtonBuilder. refresh and refreshButtons rebuild or update them while the view
 * is open.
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

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchandiseGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MerchandiseGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomizableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class MerchandiseGUI implements CustomizableGUI {

    /**
     * Always true, so isReady never reports this view as not ready.
     */
    private final boolean ready = true;
    private final GUIType type = GUIType.MERCHANDISE;
    private final int size;
    private final boolean autoRefresh;
    private final boolean asyncOpen;
    private final boolean labels;
    private final double autoRefreshDelay;
    private final double buttonCooldown;
    private final long merchandiseUID;
    private final String title;
    private final Player viewer;
    private final OpenSettings openEffects;
    private final OpenSettings closeEffects;
    /**
     * The view that was open before this one, returned by getParent. It stays null when there was
     * none or when returning was not allowed.
     */
    private GuiView openingGUI = null;
    private boolean open = false;
    /**
     * Time in milliseconds of the last refresh or button refresh; it stays 0 until one happens.
     */
    private long lastRefresh = 0L;
    private Inventory inventory = null;
    private List<MenuButton> buttonList = new ArrayList<>();
    private Map<String, String> sessionPlaceholders = new HashMap<>();
    /**
     * Both maps are keyed by 0-based inventory index, one below the 1-based slot numbers the
     * buttons carry.
     */
    private Map<Integer, MenuButton> customButtonMap = new HashMap<>();
    private Map<Integer, MenuButton> merchandiseButtonMap = new HashMap<>();

    
    public MerchandiseGUI(long merchandiseUID, Player viewer) {
        this.merchandiseUID = merchandiseUID;
        this.viewer = viewer;
        ProtectedConfig cfg = ConfigFile.MERCHANDISE_GUI.getProtectedConfig();
        String l = MessageManager.getLanguage();
        title = cfg.getString(l + ".GUI-Title");
        size = cfg.getInt(l + ".GUI-Size");
        asyncOpen = cfg.getBoolean(l + ".Open-With-Asynchronous", false);
        labels = cfg.getBoolean(l + ".Buttons-Label", false);
        autoRefresh = cfg.getBoolean(l + ".Auto-Refresh.Enabled", false);
        autoRefreshDelay = cfg.getDouble(l + ".Auto-Refresh.Delay", -1.0);
        buttonCooldown = cfg.getDouble(l + ".Cooldown-Of-Button-Click", 0.0);
        // At this point getAllPlaceholders sees an empty session map, because updatePlaceholders
        // has not run yet. If the listing is already gone, the call also closes the viewer's
        // inventory.
        openEffects = new OpenSettings(ConfigFile.MERCHANDISE_GUI, l + ".GUI-Effects.On-Open", viewer, getAllPlaceholders());
        closeEffects = new OpenSettings(ConfigFile.MERCHANDISE_GUI, l + ".GUI-Effects.On-Close", viewer, getAllPlaceholders());
    }

    @Override
    public void open(boolean force) {
        MerchandiseGUIOpenEvent event = new MerchandiseGUIOpenEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // The session placeholders are refreshed before the inventory is built, so the title and
        // buttons show current merchant values.
        updatePlaceholders();
        Inventory inv = createInventory();
        openEffects.playEffects(viewer, sessionPlaceholders);
        MerchantCache cache = MerchantCache.getCache(viewer);
        // A forced open never records a parent. Otherwise the current view becomes the parent only
        // if it allows returning and is not this same view, so reopening the same listing does not
        // point back at itself.
        if (!force && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            openingGUI = cache.getOpeningGUI();
        }
        Runnable openAction = () -> {
            cache.openInventory(inv, this);
        };
        // The delay is multiplied by 20 and truncated before it is scheduled. For example, 0.5
        // becomes 10 and 0.04 becomes 0.
        if (openEffects.getOpenDelay() > 0) {
            Scheduler.runTaskLater(openAction, (long)(openEffects.getOpenDelay() * 20L));
        } else {
            openAction.run();
        }
    }

    @Override
    public void refresh() {
        // Nothing happens while the view is closed or while moving buttons is allowed. Otherwise a
        // fresh inventory is built, which clears and refills both slot maps, and it is reopened
        // through the cache.
        if (!open || isMoveButtonsAllowed()) {
            return;
        }
        updatePlaceholders();
        MerchantCache.getCache(viewer).openInventory(createInventory(), this);
        lastRefresh = System.currentTimeMillis();
    }
    
    @Override
    public void refreshButtons() {
        if (!open || isMoveButtonsAllowed()) {
            return;
        }
        // Custom buttons are reloaded only if at least one button now in the map is updatable.
        // Then only visible, updatable buttons overwrite their slots in the current inventory, and
        // other map entries are left as they are.
        if (customButtonMap.values().stream().anyMatch(button -> button.isUpdatable())) {
            loadButtons().stream().filter(button -> button.canView(viewer) && button.isUpdatable()).forEach(button -> {
                button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                    customButtonMap.put(slot - 1, button);
                    inventory.setItem(slot - 1, button.getDisplayItem());
                });
            });
        }
        // The key button follows the same rule, built anew by MerchandiseButtonBuilder.
        if (merchandiseButtonMap.values().stream().anyMatch(button -> button.isUpdatable())) {
            getKeyButtons().stream().filter(button -> button.canView(viewer) && button.isUpdatable()).forEach(button -> {
                button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                    merchandiseButtonMap.put(slot - 1, button);
                    inventory.setItem(slot - 1, button.getDisplayItem());
                });
            });
        }
        lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void close() {
        // The close event is fired without a cancel check, so a close always plays the close
        // effects and clears the open flag.
        MerchandiseGUICloseEvent event = new MerchandiseGUICloseEvent(viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffects.playEffects(viewer, sessionPlaceholders);
        open = false;
    }

    /**
     * Read from the config on every call, unlike the title and size, which are stored in fields.
     */
    @Override
    public boolean isReturnAllowed() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView view) {
        // Two views match when their view keys are equal strings built from the GUI type, viewer
        // UUID and merchandise UID.
        return view.getViewKey().equals(getViewKey());
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MERCHANDISE_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        // The key combines the GUI type, the viewer's UUID and the merchandise UID, so each viewer
        // has a separate key for each listing.
        JSONObject key = new JSONObject();
        key.put("GUIType", "MerchandiseGUI");
        key.put("Visitor", viewer.getUniqueId());
        key.put("MerchandiseUID", merchandiseUID);
        return key.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Both maps are cleared so that slots from an earlier build do not remain.
        customButtonMap.clear();
        merchandiseButtonMap.clear();
        Inventory inv = MarketUtils.createInventory(size, MessageManager.formatMessage(viewer, title, getAllPlaceholders()));
        // Only buttons the viewer can see are placed. Slots above size are dropped and the rest
        // are shifted to 0-based, so slot 1 goes to index 0 and, in a 27-slot inventory, slot 27
        // goes to index 26.
        loadButtons().stream().filter(button -> button.canView(viewer)).forEach(button -> {
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                customButtonMap.put(slot - 1, button);
                inv.setItem(slot - 1, button.getDisplayItem());
            });
        });
        // The key button is placed after the custom buttons, so on a shared slot its item is the
        // one shown, while the index then appears in both maps.
        getKeyButtons().stream().filter(button -> button.canView(viewer)).forEach(button -> {
            button.getSlots().stream().filter(slot -> slot <= size).forEach(slot -> {
                merchandiseButtonMap.put(slot - 1, button);
                inv.setItem(slot - 1, button.getDisplayItem());
            });
        });
        // Stored so that refreshButtons can update this inventory in place.
        inventory = inv;
        return inv;
    }

    @Override
    public List<MenuButton> loadButtons() {
        Map<String, String> placeholders = getAllPlaceholders();
        // Each key directly under Custom-Buttons becomes one button, loaded from its own path. The
        // section must exist for the current language.
        return ConfigFile.MERCHANDISE_GUI.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map(buttonPath -> {
            return MenuButton.newInstance().load(this, ConfigFile.MERCHANDISE_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + buttonPath, viewer, placeholders);
        }).collect(Collectors.toList());
    }

    @Override
    public List<MenuButton> getKeyButtons() {
        // A new builder runs on each call, so the key button reflects the listing's current state.
        // The list is empty once the listing is gone.
        return new MerchandiseButtonBuilder(this).build().getButtons();
    }

    @Override
    public Map<String, String> getAllPlaceholders() {
        // Later puts win: session placeholders override the MessageManager ones, and listing
        // placeholders override both.
        Map<String, String> placeholders = MessageManager.getPlaceholders();
        placeholders.putAll(sessionPlaceholders);
        Merchandise merchandise = GlobalMarket.getGlobalMarket().getMerchandise(merchandiseUID);
        // When the listing no longer exists, the viewer's inventory is closed and only the general
        // and session placeholders are returned.
        if (merchandise == null) {
            if (viewer != null) {
                viewer.closeInventory();
            }
            return placeholders;
        }
        placeholders.putAll(MarketUtils.getMerchandisePlaceholders(merchandise));
        // Each of the four listing options becomes the configured yes or no text.
        placeholders.put("{neverExpire}", merchandise.getMerchandiseOption().isNeverExpire() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        placeholders.put("{unlimited}", merchandise.getMerchandiseOption().isUnlimited() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        placeholders.put("{hiddingName}", merchandise.getMerchandiseOption().isHiddenMerchantName() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        placeholders.put("{hiddingMerchandise}", merchandise.getMerchandiseOption().isHiddenMerchandise() ? MarketUtils.getYesText() : MarketUtils.getNoText());
        return placeholders;
    }
    
    private void updatePlaceholders() {
        // Clearing before refilling keeps keys from an earlier merchant lookup from surviving.
        sessionPlaceholders.clear();
        sessionPlaceholders.putAll(MarketUtils.getMerchantPlaceholders(viewer.getUniqueId()));
    }
    
    public static MerchandiseGUI getOrCreate(long merchandiseUID, Player viewer) {
        GuiView view = MerchantCache.getCache(viewer).getOpeningGUI();
        // The viewer's current view is reused when it is a MerchandiseGUI for the same UID, which
        // keeps its open flag, parent and slot maps. Otherwise a new one is built, and it reads
        // the config again.
        return view != null && view instanceof MerchandiseGUI && ((MerchandiseGUI)view).getMerchandiseUID() == merchandiseUID ? (MerchandiseGUI)view : new MerchandiseGUI(merchandiseUID, viewer);
    }

    @Override
    public boolean isReady() {
        return ready;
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
        return labels;
    }

    @Override
    public double getRefreshDelay() {
        return autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return buttonCooldown;
    }

    public long getMerchandiseUID() {
        return merchandiseUID;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Player getViewer() {
        return viewer;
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
        return openingGUI;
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

    /**
     * Replaces the inventory that refreshButtons writes into.
     */
    public void setInventory(Inventory newInv) {
        inventory = newInv;
    }

    @Override
    public List<MenuButton> getButtons() {
        return buttonList;
    }
    
    public void setButtonList(List<MenuButton> buttonList) {
        this.buttonList = buttonList;
    }

    public Map<String, String> getSessionPlaceholders() {
        return sessionPlaceholders;
    }

    /**
     * Replaces the map itself, so updatePlaceholders and getAllPlaceholders work on the new map
     * from then on.
     */
    public void setSessionPlaceholders(Map<String, String> sessionPlaceholders) {
        this.sessionPlaceholders = sessionPlaceholders;
    }

    @Override
    public Map<Integer, MenuButton> getButtonMap() {
        return customButtonMap;
    }

    /**
     * createInventory clears and refills whichever map is set when it runs.
     */
    public void setCustomButtonMap(Map<Integer, MenuButton> customButtonMap) {
        this.customButtonMap = customButtonMap;
    }

    @Override
    public Map<Integer, MenuButton> getKeyButtonSlots() {
        return merchandiseButtonMap;
    }

    public void setMerchandiseButtonMap(Map<Integer, MenuButton> merchandiseButtonMap) {
        this.merchandiseButtonMap = merchandiseButtonMap;
    }
    
}
