/*
 * Shows one player's mailbox of item mails to a viewer as a paged inventory, with its layout read
 * from the language section of the mailbox GUI config. The constructor fixes size, title, effects
 * and the number of mail buttons per page. open, refresh and refreshButtons reload mails and
 * placeholders, and createInventory lays out custom buttons from Custom-Buttons plus the current
 * page's mail buttons rendered by MailboxPage. Both button maps are keyed by zero-based inventory
 * index and are rebuilt by every createInventory call. Pages are 1-based, wrap at both ends and
 * are clamped to the count that getPageEnd derives from mailCount.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.mailbox;

import com.bradavan.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MailboxGUICloseEvent;
import studio.torlenex.bukkit.globalmarketplus.api.event.gui.MailboxGUIOpenEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui2.GuiView;
import studio.torlenex.bukkit.globalmarketplus.gui2.RefreshableGUI;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.gui.model.OpenSettings;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class MailboxGUI implements RefreshableGUI {

    private final GUIType type = GUIType.MAIL_BOX;
    private final int size;
    private final boolean autoRefresh;
    private final boolean asyncOpen;
    private final boolean buttonsLabel;
    private final double autoRefreshDelay;
    private final double clickCooldown;
    private final Player viewer;
    private final Merchant merchant;
    private final UUID targetId;
    private final String title;
    private final OpenSettings openEffects;
    private final OpenSettings closeEffects;
    /**
     * Accepts a mail when the target merchant's profile category matches it; callers read it
     * through getMailFilter.
     */
    private final Predicate mailFilter;
    /**
     * Number of configured mail slots, fixed at construction. getPageEnd divides by it, so
     * Item-Mail-Buttons needs at least one slot or paging throws ArithmeticException.
     */
    private final int buttonsPerPage;
    /**
     * Set by open to the GUI the viewer had open before, when that GUI allows returning; exposed
     * through getParent.
     */
    private GuiView returnGUI = null;
    /**
     * 1-based current page, kept within 1..getPageEnd by setPage.
     */
    private int page = 1;
    /**
     * Mirrors itemMails.size() after each reload; it stays 0 until the last step of the
     * constructor.
     */
    private int mailCount = 0;
    private boolean open = false;
    /**
     * Time of the last refresh in milliseconds, 0 until the first refresh.
     */
    private long lastRefresh = 0;
    private Inventory inventory = null;
    private List buttons = new ArrayList();
    private List itemMails = new ArrayList();
    private Map playerPlaceholders = new HashMap();
    private Map targetPlaceholders = new HashMap();
    /**
     * Custom buttons keyed by zero-based inventory index; one button can sit under several
     * indexes.
     */
    private Map<Integer, MenuButton> customButtons = new HashMap();
    /**
     * Mail buttons keyed by the zero-based index from MailboxItemButton.getIndex.
     */
    private Map<Integer, MenuButton> itemMailButtons = new HashMap();

    public MailboxGUI(UUID targetId, Player viewer) {
        // buttonsPerPage is set first because getAllPlaceholders, called below while the effects
        // are built, computes getPageEnd and would divide by zero otherwise.
        this.buttonsPerPage = MailboxPage.getSlots(ConfigFile.MAILBOX_GUI.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Item-Mail-Buttons")).size();
        this.viewer = viewer;
        this.targetId = targetId;
        this.merchant = Merchant.getMerchant(targetId);
        ProtectedConfig config = ConfigFile.MAILBOX_GUI.getProtectedConfig();
        String cont = MessageManager.getLanguage();
        this.title = config.getString(cont + ".GUI-Title");
        this.size = config.getInt(cont + ".GUI-Size");
        this.asyncOpen = config.getBoolean(cont + ".Open-With-Asynchronous", false);
        this.buttonsLabel = config.getBoolean(cont + ".Buttons-Label", false);
        this.autoRefresh = config.getBoolean(cont + ".Auto-Refresh.Enabled", false);
        this.autoRefreshDelay = config.getDouble(cont + ".Auto-Refresh.Delay", -1.0);
        this.clickCooldown = config.getDouble(cont + ".Cooldown-Of-Button-Click", 0.0);
        // The placeholders passed here are computed before refreshData has run, so the player and
        // target values are still empty and {maxpage} is 1, since mailCount is still 0.
        this.openEffects = new OpenSettings(ConfigFile.MAILBOX_GUI, cont + ".GUI-Effects.On-Open", viewer, this.getAllPlaceholders());
        this.closeEffects = new OpenSettings(ConfigFile.MAILBOX_GUI, cont + ".GUI-Effects.On-Close", viewer, this.getAllPlaceholders());
        this.mailFilter = (Predicate<ItemMail>) (m -> this.merchant.getProfile().getCategory().matches(m));
        this.itemMails = this.merchant.getMailbox().getItemMails();
        this.mailCount = this.itemMails.size();
    }

    @Override
    public void open(boolean fromReturn) {
        // A cancelled open event stops everything, including effects and return tracking.
        MailboxGUIOpenEvent event = new MailboxGUIOpenEvent(this.viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Placeholders and mails are reloaded before the inventory is built, so the first render
        // shows current data.
        this.refreshData();
        this.itemMails = this.merchant.getMailbox().getItemMails();
        this.mailCount = this.itemMails.size();
        Inventory inventory = this.createInventory();
        this.openEffects.play(this.viewer, this.playerPlaceholders);
        MerchantCache cache = MerchantCache.getCache(this.viewer);
        // The previous GUI becomes the return target only on a fresh open (not one reached by
        // returning), only if it allows returning, and only if it is a different view. Reopening
        // the same mailbox keeps the earlier returnGUI.
        if (!fromReturn && cache.getOpeningGUI() != null && cache.getOpeningGUI().isReturnAllowed() && !cache.getOpeningGUI().isSameView(this)) {
            this.returnGUI = cache.getOpeningGUI();
        }
        Runnable open = () -> cache.openInventory(inventory, this);
        // The open-effect delay is in seconds and is converted at 20 ticks per second, e.g. 0.5
        // becomes 10 ticks. The inventory is already built, so it opens with the contents from the
        // time of this call.
        if (this.openEffects.getDelay() > 0.0) {
            Scheduler.runLater(open, (long)(this.openEffects.getDelay() * 20.0));
        } else {
            open.run();
        }
    }

    @Override
    public void refresh() {
        // Skips while closed or while Allow-Move-Buttons is enabled.
        if (!this.open || this.isMoveButtonsAllowed()) {
            return;
        }
        this.refreshData();
        this.itemMails = this.merchant.getMailbox().getItemMails();
        this.mailCount = this.itemMails.size();
        // Rebuilds the whole inventory and has the cache open it again, then stamps lastRefresh.
        MerchantCache.getCache(this.viewer).openInventory(this.createInventory(), this);
        this.lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void refreshButtons() {
        if (!this.open || this.isMoveButtonsAllowed()) {
            return;
        }
        // Custom buttons are reloaded only when at least one currently placed button is
        // refreshable. Only refreshable ones the viewer may see are then written back, directly
        // into the current inventory without reopening it.
        if (this.customButtons.values().stream().anyMatch((b) -> b.isRefreshable())) {
            ((List<MenuButton>) this.loadButtons()).stream().filter((b) -> b.hasViewPermission(this.viewer) && b.isRefreshable()).forEach((b) -> ((List<Integer>) b.getSlots()).stream().filter((slot) -> slot <= this.size).forEach((slot) -> {
                // Config slots are 1-based: slot - 1 is the inventory index, and slots above size
                // were filtered out.
                this.customButtons.put(slot - 1, b);
                this.inventory.setItem(slot - 1, b.getItem());
            }));
        }
        if (this.itemMailButtons.values().stream().anyMatch((b) -> b.isRefreshable())) {
            ((List<MailboxItemButton>) this.getKeyButtons()).stream().filter((b) -> b.getIndex() + 1 <= this.size && b.hasViewPermission(this.viewer) && b.isRefreshable() && this.itemMailButtons.get(b.getIndex()) != null && this.itemMailButtons.get(b.getIndex()).isRefreshable()).forEach((b) -> {
                this.itemMailButtons.put(b.getIndex(), b);
                this.inventory.setItem(b.getIndex(), b.getItem());
            });
        }
        this.lastRefresh = System.currentTimeMillis();
    }

    @Override
    public void close() {
        // Fires the close event, plays close effects with the player placeholders and marks the
        // view closed; the inventory and button maps stay as they are.
        MailboxGUICloseEvent event = new MailboxGUICloseEvent(this.viewer, this);
        Bukkit.getPluginManager().callEvent(event);
        this.closeEffects.play(this.viewer, this.playerPlaceholders);
        this.open = false;
    }

    @Override
    public boolean isReturnAllowed() {
        // Read from the config on every call rather than cached in a field like the constructor's
        // settings.
        return ConfigFile.MAILBOX_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-To-Return");
    }

    @Override
    public boolean isMoveButtonsAllowed() {
        return ConfigFile.MAILBOX_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Enabled");
    }

    @Override
    public boolean isReturnMovedButtons() {
        return ConfigFile.MAILBOX_GUI.getConfig().getBoolean(MessageManager.getLanguage() + ".Allow-Move-Buttons.Return-Moved-Buttons");
    }

    @Override
    public boolean isSameView(GuiView view) {
        // Keys hold only the type, viewer and target, so two mailbox views of the same target for
        // the same viewer match whatever their page.
        return view.getViewKey().equals(this.getViewKey());
    }

    @Override
    public int getPageEnd() {
        // Ceiling division of mails by slots, never below 1. With 45 mails and 28 slots, 45 / 28 =
        // 1 plus 1 for the remainder gives 2 pages. With 0 mails the result 0 is raised to 1.
        int result = this.mailCount % this.buttonsPerPage == 0 ? this.mailCount / this.buttonsPerPage : this.mailCount / this.buttonsPerPage + 1;
        return result < 1 ? 1 : result;
    }

    @Override
    public String getViewPermission() {
        return ConfigFile.MAILBOX_GUI.getConfig().getString(MessageManager.getLanguage() + ".View-Permission");
    }

    @Override
    public String getViewKey() {
        JSONObject json = new JSONObject();
        json.put("GUIType", "MailboxGUI");
        json.put("Visitor", this.viewer.getUniqueId());
        json.put("Target", this.targetId);
        return json.toJSONString();
    }

    @Override
    public Inventory createInventory() {
        // Both maps are cleared first so they describe only the inventory built here.
        this.customButtons.clear();
        this.itemMailButtons.clear();
        Inventory inventory = MarketUtils.createInventory(this.size, MessageManager.formatMessage(this.viewer, this.title, this.getAllPlaceholders()));
        ((List<MenuButton>) this.loadButtons()).stream().filter((b) -> b.hasViewPermission(this.viewer)).forEach((b) -> ((List<Integer>) b.getSlots()).stream().filter((slot) -> slot <= this.size).forEach((slot) -> {
            this.customButtons.put(slot - 1, b);
            inventory.setItem(slot - 1, b.getItem());
        }));
        ((List<MailboxItemButton>) this.getKeyButtons()).stream().filter((b) -> b.getIndex() + 1 <= this.size && b.hasViewPermission(this.viewer)).forEach((b) -> {
            this.itemMailButtons.put(b.getIndex(), b);
            inventory.setItem(b.getIndex(), b.getItem());
        });
        // Kept so refreshButtons can edit this inventory in place.
        this.inventory = inventory;
        return inventory;
    }

    @Override
    public List loadButtons() {
        // Placeholders are computed once and shared by every button loaded from the keys under
        // Custom-Buttons.
        Map phs = this.getAllPlaceholders();
        return (List)ConfigFile.MAILBOX_GUI.getProtectedConfig().getSection(MessageManager.getLanguage() + ".Custom-Buttons").getKeys(false).stream().map((s) -> MenuButton.getRefreshDelay().load(this, ConfigFile.MAILBOX_GUI, MessageManager.getLanguage() + ".Custom-Buttons." + s, this.viewer, phs)).collect(Collectors.toList());
    }

    @Override
    public List getKeyButtons() {
        // A new MailboxPage is rendered on each call for the current page, so the buttons reflect
        // itemMails as it is now.
        MailboxPage page = new MailboxPage(this, this.itemMails);
        page.render(this.merchant, this.viewer, this.page);
        return page.getButtons();
    }

    @Override
    public Map getAllPlaceholders() {
        // Later entries override earlier ones: target values win over player values, which win
        // over the global set, and the page keys are written last.
        Map placeholders = MessageManager.getPlaceholders();
        placeholders.putAll(this.playerPlaceholders);
        placeholders.putAll(this.targetPlaceholders);
        placeholders.put("{page}", String.valueOf(this.page));
        placeholders.put("{nextPage}", String.valueOf(this.getNextPage()));
        placeholders.put("{previousPage}", String.valueOf(this.getPreviousPage()));
        placeholders.put("{maxpage}", String.valueOf(this.getPageEnd()));
        return placeholders;
    }

    private void refreshData() {
        // Clears and refills the existing maps instead of replacing them, so any holder of these
        // maps sees the new values.
        this.playerPlaceholders.clear();
        this.playerPlaceholders.putAll(MarketUtils.getMerchantPlaceholders(this.viewer.getUniqueId()));
        this.targetPlaceholders.clear();
        this.targetPlaceholders.putAll(MarketUtils.getTargetPlaceholders(this.targetId));
    }

    public void setPage(int page) {
        // Clamps to 1..getPageEnd, e.g. 5 with 2 pages becomes 2 and 0 becomes 1. The upper bound
        // uses the current mailCount, which open and refresh update.
        int max = this.getPageEnd();
        if (page < 1) {
            page = 1;
        } else if (page > max) {
            page = max;
        }
        this.page = page;
    }

    public double getBarrierDelay() {
        // Read from the config on each call.
        return ConfigFile.MAILBOX_GUI.getProtectedConfig().getDouble(MessageManager.getLanguage() + ".Barrier-Button.Delay");
    }

    public int getNextPage() {
        // Wraps around: on the last page the next page is 1, and with a single page both next and
        // previous are 1.
        if (this.page == this.getPageEnd()) {
            return 1;
        }
        return this.page + 1;
    }

    public int getPreviousPage() {
        if (this.page == 1) {
            return this.getPageEnd();
        }
        return this.page - 1;
    }

    public static MailboxGUI getOrCreate(UUID targetId, Player viewer) {
        // Reuses the GUI the viewer has open when it is a mailbox for the same target, keeping its
        // page and return target; otherwise a new, unopened GUI is built.
        GuiView existingGUI = MerchantCache.getCache(viewer).getOpeningGUI();
        if (existingGUI != null && existingGUI instanceof MailboxGUI && targetId.equals(((MailboxGUI)existingGUI).getTargetId())) {
            return (MailboxGUI)existingGUI;
        }
        return new MailboxGUI(targetId, viewer);
    }

    @Override
    public GUIType getType() {
        return this.type;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public boolean isAutoRefresh() {
        return this.autoRefresh;
    }

    @Override
    public boolean isAsyncOpen() {
        return this.asyncOpen;
    }

    @Override
    public boolean hasButtonLabels() {
        return this.buttonsLabel;
    }

    @Override
    public double getRefreshDelay() {
        return this.autoRefreshDelay;
    }

    @Override
    public double getClickCooldown() {
        return this.clickCooldown;
    }

    public Player getViewer() {
        return this.viewer;
    }

    public Merchant getMerchant() {
        return this.merchant;
    }

    public UUID getTargetId() {
        return this.targetId;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public OpenSettings getOpenEffects() {
        return this.openEffects;
    }

    @Override
    public OpenSettings getCloseEffects() {
        return this.closeEffects;
    }

    public Predicate getMailFilter() {
        return this.mailFilter;
    }

    public int getButtonsPerPage() {
        return this.buttonsPerPage;
    }

    @Override
    public GuiView getParent() {
        return this.returnGUI;
    }

    @Override
    public int getPageStart() {
        return this.page;
    }

    public int getMailCount() {
        return this.mailCount;
    }

    /**
     * Changes the page count without touching itemMails; open and refresh overwrite it from the
     * mail list.
     */
    public void setMailCount(int mailCount) {
        this.mailCount = mailCount;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public void setOpen(boolean open) {
        this.open = open;
    }

    @Override
    public long getLastRefresh() {
        return this.lastRefresh;
    }

    @Override
    public void setLastRefresh(long lastRefresh) {
        this.lastRefresh = lastRefresh;
    }

    @Override
    public Inventory getInventory() {
        return this.inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public List getButtons() {
        return this.buttons;
    }

    public void setButtonList(List buttons) {
        this.buttons = buttons;
    }

    public List getItemMails() {
        return this.itemMails;
    }

    public void setItemMails(List itemMails) {
        this.itemMails = itemMails;
    }

    public Map getPlayerPlaceholders() {
        return this.playerPlaceholders;
    }

    public void setPlayerPlaceholders(Map playerPlaceholders) {
        this.playerPlaceholders = playerPlaceholders;
    }

    public Map getTargetPlaceholders() {
        return this.targetPlaceholders;
    }

    public void setTargetPlaceholders(Map targetPlaceholders) {
        this.targetPlaceholders = targetPlaceholders;
    }

    @Override
    public Map<Integer, MenuButton> getButtonMap() {
        return this.customButtons;
    }

    public void setCustomButtons(Map<Integer, MenuButton> customButtons) {
        this.customButtons = customButtons;
    }

    @Override
    public Map<Integer, MenuButton> getKeyButtonSlots() {
        return this.itemMailButtons;
    }

    /**
     * createInventory clears whichever map is set here before filling it.
     */
    public void setItemMailButtons(Map<Integer, MenuButton> itemMailButtons) {
        this.itemMailButtons = itemMailButtons;
    }
}
