/*
 * Mailbox screen showing the mailbox of the merchant identified by uuid to the viewing player. The
 * constructor reads the title, size, refresh, cooldown and effect settings from the language
 * section of the mailbox config. open fires a cancellable event, refreshes the placeholders,
 * builds the inventory, runs the open effects, remembers the GUI being left, and opens through the
 * player's MerchantCache, optionally after a delay. createInventory rebuilds two slot maps, one
 * for config-defined custom buttons and one for the current page's mail item buttons from
 * MailboxPageBuilder. autoRefresh later updates those maps and the stored inventory in place.
 * Pages are 1-based and wrap around in next and previous.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.mailbox;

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
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MailboxGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MailboxGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.gui.PagedListGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ActionSetImpl;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public final class MailboxGUI implements PagedListGUI {
    
    private final MenuType type = MenuType.MAIL_BOX;
    private final Player player;
    private final Merchant merchant;
    /**
     * Mailbox owner whose mail is listed; it is the "Target" in the identifier, while player is
     * the "Visitor".
     */
    private final UUID uuid;
    private final String title;
    private final ActionSetImpl openEffect;
    private final ActionSetImpl closeEffect;
    private final int size;
    private final boolean autoRefresh;
    private final boolean openAsync;
    private final double autoRefreshDelay;
    private final double clickCooldown;
    
    /**
     * Set only in open, and only when arriving from a different GUI that allows returning.
     */
    private GUI previousGUI = null;
    /**
     * Always 1-based; setPage clamps it into 1..getPageCount().
     */
    private int page = 1;
    private boolean open = false;
    private long lastRefresh = 0;
    private Inventory inventory = null;
    /**
     * Exposed through getCachedButtons and replaced only via setItems; nothing in this class fills
     * it.
     */
    private List items = new ArrayList();
    private Map playerPlaceholders = new HashMap();
    private Map merchantPlaceholders = new HashMap();
    /**
     * Keyed by 0-based inventory index, meaning the configured slot minus 1.
     */
    private Map<Integer, BaseButton> customButtonMap = new HashMap();
    /**
     * Keyed by MailboxItemButton.getIndex(), also a 0-based inventory index.
     */
    private Map<Integer, MailboxItemButton> itemButtonMap = new HashMap();
    
    public MailboxGUI(UUID uuid, Player player) {
        this.player = player; this.uuid = uuid;
        merchant = Merchant.getMerchant(uuid);
        ProtectedConfig config = ConfigFile.MAILBOX_GUI.getProtectedConfig();
        String root = MessageUtil.getLanguage();
        title = config.getString(root + ".GUI-Title");
        size = config.getInt(root + ".GUI-Size");
        openAsync = config.getBoolean(root + ".Open-With-Asynchronous", false);
        autoRefresh = config.getBoolean(root + ".Auto-Refresh.Enabled", false);
        // -1 when the key is missing.
        autoRefreshDelay = config.getDouble(root + ".Auto-Refresh.Delay", -1d);
        clickCooldown = config.getDouble(root + ".Cooldown-Of-Button-Click", 0d);
        // Built before updatePlaceholders ever runs, so only defaults and page values are baked in
        // here. Player placeholders are passed separately when the effects execute.
        openEffect = new ActionSetImpl(ConfigFile.MAILBOX_GUI, root + ".GUI-Effects.On-Open", player, getPlaceholders());
        closeEffect = new ActionSetImpl(ConfigFile.MAILBOX_GUI, root + ".GUI-Effects.On-Close", player, getPlaceholders());
    }
    
    @Override
    public void open(boolean returnFromPreviousGUI) {
        MailboxGUIOpenEvent event = new MailboxGUIOpenEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled open returns before any placeholders, inventory, effects or previous-GUI
        // bookkeeping happen.
        if (event.isCancelled()) { return; }
        // Must come before createInventory so the title and buttons are formatted with current
        // merchant values.
        updatePlaceholders();
        Inventory inventory = createInventory();
        openEffect.execute(player, playerPlaceholders);
        MerchantCache cache = MerchantCache.getCache(player);
        // Skipped when returning, so going back does not overwrite the chain. Also skipped when
        // reopening the same GUI, where "same" means the same identifier.
        if (!returnFromPreviousGUI && cache.getOpeningGUI() != null && cache.getOpeningGUI().isAllowToReturn() && !cache.getOpeningGUI().isSameGUI(this)) { previousGUI = cache.getOpeningGUI(); }
        Runnable mission = () -> {
            cache.openInventory(inventory, this);
        };
        // The delay is in seconds and is converted to ticks at 20 per second, with truncation. For
        // example, 0.5 gives 10 ticks and 0.04 gives 0, which still schedules a task.
        if (openEffect.getOpenDelay() > 0) { Bukkit.getScheduler().runTaskLater(Main.getInstance(), mission, (long) (openEffect.getOpenDelay()* 20)); }
        else { mission.run(); }
    }
    
    @Override
    public void refresh() {
        // Skipped while buttons may be moved, since rebuilding would discard the player's
        // rearrangement. Otherwise it reopens a freshly built inventory.
        if (open && !isAllowMoveButtons()) {
            updatePlaceholders();
            MerchantCache.getCache(player).openInventory(createInventory(), this);
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void autoRefresh() {
        if (open && !isAllowMoveButtons()) {
            // Updates the existing inventory without reopening. Custom buttons are reloaded from
            // config only if at least one currently mapped button is refreshable.
            if (customButtonMap.values().stream().anyMatch((button) -> button.isRefreshable())) { getButtons().stream().filter((button) -> button.checkPermission(player) && button.isRefreshable()).forEach((button) -> {
                    // Config slots are 1-based. With size 54, slot 54 maps to index 53 and slot 55
                    // is dropped.
                    button.getSlots().stream().filter((slot) -> slot <= size).forEach((slot) -> {
                        customButtonMap.put(slot - 1, button);
                        inventory.setItem(slot - 1, button.getItem());
                    });
                });
            }
            // An item button is replaced only if both the newly built button and the one already
            // at that index are refreshable.
            if (itemButtonMap.values().stream().anyMatch((button) -> button.isRefreshable())) { getPageItems().stream().filter((button) -> button.getIndex() + 1 <= size && button.checkPermission(player) && button.isRefreshable() && itemButtonMap.get(button.getIndex()) != null && itemButtonMap.get(button.getIndex()).isRefreshable()).forEach((button) -> {
                    itemButtonMap.put(button.getIndex(), button);
                    inventory.setItem(button.getIndex(), button.getItem());
                });
            }
            lastRefresh = System.currentTimeMillis();
        }
    }
    
    @Override
    public void close() {
        // The close event is fired, then close effects run and the GUI is marked closed.
        MailboxGUICloseEvent event = new MailboxGUICloseEvent(player, this);
        Bukkit.getPluginManager().callEvent(event);
        closeEffect.execute(player, playerPlaceholders);
        open = false;
    }
    
    @Override
    public boolean isAllowToReturn() { return ConfigFile.MAILBOX_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-To-Return"); }
    
    @Override
    public boolean isAllowMoveButtons() { return ConfigFile.MAILBOX_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Enabled"); }
    
    @Override
    public boolean isReturnMovedButtons() { return ConfigFile.MAILBOX_GUI.getConfig().getBoolean(MessageUtil.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons"); }
    
    /**
     * Two GUIs are the same when their JSON identifiers match, that is, the same type, visitor and
     * target.
     */
    @Override
    public boolean isSameGUI(GUI gui) { return gui.getIdentifier().equals(getIdentifier()); }
    
    @Override
    public int getPageCount() {
        // Counts only mails whose item matches the viewer profile's current category.
        int count = merchant.getMailbox().getItemMails().stream().filter((mail) -> merchant.getProfile().getCategory().matches(mail.getItem())).toArray().length;
        int slots = MailboxPageBuilder.getSlots(ConfigFile.MAILBOX_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Item-Mail-Buttons")).size();
        // Ceiling division: 10 mails on 9 slots gives 2 pages, and 18 gives 2. Zero mails gives 0,
        // which the next line raises to 1.
        int pageCount = count % slots == 0 ? count / slots : (count / slots) + 1;
        return pageCount < 1 ? 1 : pageCount;
    }
    
    @Override
    public String getViewPermission() { return ConfigFile.MAILBOX_GUI.getConfig().getString(MessageUtil.getLanguage() + ".View-Permission"); }
    
    @Override
    public String getIdentifier() {
        JSONObject object = new JSONObject();
        object.put("GUIType", "MailboxGUI");
        object.put("Visitor", player.getUniqueId());
        object.put("Target", uuid);
        return object.toJSONString();
    }
    
    @Override
    public Inventory createInventory() {
        // Cleared so slots filled by an earlier build, or by a button that now fails its
        // permission check, do not linger.
        customButtonMap.clear(); itemButtonMap.clear();
        Inventory inventory = MessageSender.createInventory(size, MessageUtil.formatMessage(player, title, getPlaceholders()));
        getButtons().stream().filter((button) -> button.checkPermission(player)).forEach((button) -> {
            // Buttons without permission are skipped, so their slots stay empty and unmapped.
            button.getSlots().stream().filter((slot) -> slot <= size).forEach((slot) -> {
                customButtonMap.put(slot - 1, button);
                inventory.setItem(slot - 1, button.getItem());
            });
        });
        // index + 1 <= size keeps the 1-based slot within the inventory.
        getPageItems().stream().filter((button) -> button.getIndex() + 1 <= size && button.checkPermission(player)).forEach((button) -> {
            itemButtonMap.put(button.getIndex(), button);
            inventory.setItem(button.getIndex(), button.getItem());
        });
        // Stored so autoRefresh and getInventory work on the inventory that was actually opened.
        this.inventory = inventory;
        return inventory;
    }
    
    @Override
    public List<BaseButton> getButtons() {
        Map placeholders = getPlaceholders();
        // Loads fresh button objects from config on every call. All of them share one placeholder
        // map computed at the start.
        return ConfigFile.MAILBOX_GUI.getProtectedConfig().getConfigurationSection(MessageUtil.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map((key) -> BaseButton.getLoader().load(ConfigFile.MAILBOX_GUI, MessageUtil.getLanguage() + ".Custom-Buttons." + key, player, placeholders)).collect(Collectors.toList());
    }
    
    @Override
    public Map getPlaceholders() {
        // Later puts win: merchant values override player values, which override defaults, and the
        // page values are set last.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.putAll(playerPlaceholders);
        placeholders.putAll(merchantPlaceholders);
        placeholders.put("{page}", String.valueOf(page));
        placeholders.put("{nextPage}", String.valueOf(getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(getPreviousPage()));
        placeholders.put("{maxpage}", String.valueOf(getPageCount()));
        return placeholders;
    }
    
    @Override
    public List<MailboxItemButton> getPageItems() { return new MailboxPageBuilder(this, merchant.getMailbox().getItemMails()).build(merchant, player, page).getButtons(); }
    
    private void updatePlaceholders() {
        // Cleared and refilled rather than replaced, so the same map objects stay referenced by
        // callers such as the effect execution.
        playerPlaceholders.clear();
        playerPlaceholders.putAll(MessageSender.getMerchantPlaceholders(player.getUniqueId()));
        merchantPlaceholders.clear();
        merchantPlaceholders.putAll(MessageSender.getTargetMerchantPlaceholders(uuid));
    }
    
    public void setPage(int page) {
        int maxPage =getPageCount();
        // Clamps out-of-range input. Page 0 becomes 1, and page 7 with 5 pages becomes 5.
        if (page < 1) { page = 1; }
        else if (page > maxPage) { page = maxPage; }
        this.page = page;
    }
    
    public double getBarrierDelay() { return ConfigFile.MAILBOX_GUI.getProtectedConfig().getDouble(MessageUtil.getLanguage() + ".Barrier-Button.Delay"); }
    
    public int getNextPage() {
        // Wraps around. Page 3 of 3 gives 1, and with a single page both next and previous give 1.
        if (page == getPageCount()) { return 1; }
        return page + 1;
    }
    
    public int getPreviousPage() {
        if (page == 1) { return getPageCount(); }
        return page - 1;
    }
    
    public static MailboxGUI getOrCreate(UUID uuid, Player player) {
        GUI gui = MerchantCache.getCache(player).getOpeningGUI();
        // Reuses the player's open GUI only if it is a mailbox for the same target uuid. Otherwise
        // a new instance starts on page 1.
        if (gui != null && gui instanceof MailboxGUI && uuid.equals(((MailboxGUI) gui).getUUID())) { return (MailboxGUI) gui; }
        else { return new MailboxGUI(uuid, player); }
    }
    
    @Override
    public MenuType getType() { return type; }
    
    @Override
    public int getSize() { return size; }

    @Override
    public boolean isAutoRefresh() { return autoRefresh; }
    
    @Override
    public boolean isOpenAsynchronously() { return openAsync; }
    
    @Override
    public double getAutoRefreshDelay() { return autoRefreshDelay; }
    
    @Override
    public double getClickCooldown() { return clickCooldown; }
    
    public Player getPlayer() { return player; }
    
    public Merchant getMerchant() { return merchant; }
    
    public UUID getUUID() { return uuid; }
    
    @Override
    public String getTitle() { return title; }
    
    @Override
    public ActionSetImpl getOpenEffects() { return openEffect; }
    
    @Override
    public ActionSetImpl getCloseEffects() { return closeEffect; }
    
    @Override
    public GUI getPreviousGUI() { return previousGUI; }
    
    @Override
    public int getPageNumber() { return page; }
    
    @Override
    public boolean isOpened() { return open; }
    
    @Override
    public void setOpened(boolean isOpened) { open = isOpened; }
    
    @Override
    public long getLastRefreshTime() { return lastRefresh; }
    
    @Override
    public void setLastRefreshTime(long time) { lastRefresh = time; }
    
    @Override
    public Inventory getInventory() { return inventory; }
    
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    
    @Override
    public List getCachedButtons() { return items; }
    
    public void setItems(List items) { this.items = items; }
    
    public Map getPlayerPlaceholders() { return playerPlaceholders; }
    
    public void setPlayerPlaceholders(Map placeholders) { playerPlaceholders = placeholders; }
    
    public Map getMerchantPlaceholders() { return merchantPlaceholders; }

    public void setMerchantPlaceholders(Map placeholders) { merchantPlaceholders = placeholders; }
    
    @Override
    public Map<Integer, BaseButton> getSlotButtons() { return customButtonMap; }
    
    /**
     * Replacing this map changes what createInventory clears and refills and what getSlotButtons
     * returns. The same holds for setItemButtonMap.
     */
    public void setCustomButtonMap(Map<Integer, BaseButton> map) { customButtonMap = map; }
    
    @Override
    public Map<Integer, MailboxItemButton> getPageSlots() { return itemButtonMap; }
    
    public void setItemButtonMap(Map<Integer, MailboxItemButton> map) { itemButtonMap = map; }
    
}
