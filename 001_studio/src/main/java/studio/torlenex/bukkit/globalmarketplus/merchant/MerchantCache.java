/*
 * Keeps one state object per player UUID for the marketplace screens. getCache fills a static map
 * on first lookup and returns the same instance on every later lookup. Each entry holds the
 * player's chosen currency and the GUI last opened through openInventory. It also holds two
 * separate repricing records (a flag, a time, a merchandise UID and an item) and the profile and
 * mailbox being viewed. Both the profile and the mailbox start as the player's own UUID and name.
 * openInventory shows an inventory either on the calling thread or through AsyncThread, then
 * records which GUI it was.
 */
package studio.torlenex.bukkit.globalmarketplus.merchant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.gui.GUI;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

public class MerchantCache {
    
    /**
     * Keyed by player UUID. Only getCache(UUID) adds entries, and getCache() hands out this same
     * map object, so changes made through it affect later lookups.
     */
    private static final Map<UUID, MerchantCache> cache = new HashMap<>();
    
    private final UUID uuid;
    /**
     * The system currency is read once, when the entry is built. A later change to the system
     * currency leaves existing entries on the value they captured.
     */
    private Currency currency = Currency.getSystemCurrency();
    /**
     * Set by openInventory right after the open runs or is queued, and directly by setOpeningGUI.
     * Null until then.
     */
    private GUI openingGUI = null;
    
    /**
     * First repricing record. Until a caller sets it, the flag is false, the time is 0, the UID is
     * -1 and the item is null.
     */
    private boolean repricing = false;
    private long repricingTime = 0;
    private long repricingMerchandiseUID = -1;
    private ItemStack repricingMerchandiseItem = null;
    
    /**
     * Second repricing record, kept apart from the first so that the two can be in progress at the
     * same time without overwriting each other.
     */
    private boolean retailPriceRepricing = false;
    private long retailPriceRepricingTime = 0;
    private long retailPriceRepricingMerchandiseUID = -1;
    private ItemStack retailPriceRepricingMerchandiseItem = null;
    
    /**
     * The constructor points this at the player's own UUID. Callers change it to view another
     * profile.
     */
    private UUID selectingProfileUUID;
    private String selectingProfileName;
    
    private UUID selectingMailboxUUID;
    private String selectingMailboxName;
    
    public MerchantCache(UUID uuid) {
        this.uuid = uuid;
        selectingProfileUUID = uuid;
        // The name is resolved in order: the online player's name, then the offline player's name,
        // then the "Unknown" message. The field stores the result once and does not update it if
        // the player later renames.
        selectingProfileName = (Bukkit.getPlayer(uuid) != null) ? Bukkit.getPlayer(uuid).getName() : (Bukkit.getOfflinePlayer(uuid) != null) ? Bukkit.getOfflinePlayer(uuid).getName() : Messages.getMessage("Unknown");
        selectingMailboxUUID = uuid;
        // Same three-step lookup as the profile name, so by default the mailbox shown is the
        // player's own under the same name.
        selectingMailboxName = (Bukkit.getPlayer(uuid) != null) ? Bukkit.getPlayer(uuid).getName() : (Bukkit.getOfflinePlayer(uuid) != null) ? Bukkit.getOfflinePlayer(uuid).getName() : Messages.getMessage("Unknown");
    }
    
    /**
     * Returns without doing anything if the player is not online, and in that case openingGUI is
     * not recorded. For an asynchronous GUI, the current view is closed here on the calling
     * thread, and the open, the opened flag and the refresh time happen later in the queued task.
     * openingGUI is assigned before that task runs, so getOpeningGUI can return a GUI that is not
     * yet marked opened.
     */
    public void openInventory(Inventory inventory, GUI openingGUI) {
        Player player = Bukkit.getPlayer(this.uuid);
        if (player == null) {
            return;
        }
        // Only asynchronous opens close the current view first. Synchronous opens go straight to
        // player.openInventory in the runnable below.
        if (openingGUI.isOpenAsynchronously()) {
            player.closeInventory();
        }
        Runnable runnable = () -> {
            player.openInventory(inventory);
            openingGUI.setOpened(true);
            // The refresh time is stamped in epoch milliseconds at the moment the inventory is
            // actually shown, not when the open was requested.
            openingGUI.setLastRefreshTime(System.currentTimeMillis());
        };
        if (openingGUI.isOpenAsynchronously()) {
            AsyncThread.queueAsync(runnable);
        } else {
            runnable.run();
        }
        this.openingGUI = openingGUI;
    }
    
    public static MerchantCache getCache(Player player) {
        return getCache(player.getUniqueId());
    }
    
    /**
     * Creates the entry lazily. The first call for a UUID builds and stores a new object, and each
     * later call returns that same object, so state set through one reference is seen by all.
     */
    public static MerchantCache getCache(UUID uuid) {
        if (cache.containsKey(uuid)) {
            return (MerchantCache) cache.get(uuid);
        }
        // This local variable shadows the static field, which is why the next line has to name
        // MerchantCache.cache to reach the map.
        MerchantCache cache = new MerchantCache(uuid);
        MerchantCache.cache.put(uuid, cache);
        return cache;
    }
    
    public static Map<UUID, MerchantCache> getCache() {
        return cache;
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public Currency getCurrency() {
        return currency;
    }
    
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
    
    public GUI getOpeningGUI() {
        return openingGUI;
    }
    
    public void setOpeningGUI(GUI openingGUI) {
        this.openingGUI = openingGUI;
    }

    public boolean isRepricing() {
        return repricing;
    }

    public void setRepricing(boolean repricing) {
        this.repricing = repricing;
    }

    public long getRepricingTime() {
        return repricingTime;
    }

    public void setRepricingTime(long repricingTime) {
        this.repricingTime = repricingTime;
    }

    public long getRepricingMerchandiseUID() {
        return repricingMerchandiseUID;
    }

    public void setRepricingMerchandiseUID(long repricingMerchandiseUID) {
        this.repricingMerchandiseUID = repricingMerchandiseUID;
    }

    public ItemStack getRepricingMerchandiseItem() {
        return repricingMerchandiseItem;
    }

    public void setRepricingMerchandiseItem(ItemStack repricingMerchandiseItem) {
        this.repricingMerchandiseItem = repricingMerchandiseItem;
    }

    public boolean isRetailPriceRepricing() {
        return retailPriceRepricing;
    }

    public void setRetailPriceRepricing(boolean retailPriceRepricing) {
        this.retailPriceRepricing = retailPriceRepricing;
    }

    public long getRetailPriceRepricingTime() {
        return retailPriceRepricingTime;
    }

    public void setRetailPriceRepricingTime(long retailPriceRepricingTime) {
        this.retailPriceRepricingTime = retailPriceRepricingTime;
    }

    public long getRetailPriceRepricingMerchandiseUID() {
        return retailPriceRepricingMerchandiseUID;
    }

    public void setRetailPriceRepricingMerchandiseUID(long retailPriceRepricingMerchandiseUID) {
        this.retailPriceRepricingMerchandiseUID = retailPriceRepricingMerchandiseUID;
    }

    public ItemStack getRetailPriceRepricingMerchandiseItem() {
        return retailPriceRepricingMerchandiseItem;
    }

    public void setRetailPriceRepricingMerchandiseItem(ItemStack retailPriceRepricingMerchandiseItem) {
        this.retailPriceRepricingMerchandiseItem = retailPriceRepricingMerchandiseItem;
    }

    public UUID getSelectingProfileUUID() {
        return selectingProfileUUID;
    }

    public void setSelectingProfileUUID(UUID selectingProfileUUID) {
        this.selectingProfileUUID = selectingProfileUUID;
    }

    public String getSelectingProfileName() {
        return selectingProfileName;
    }

    public void setSelectingProfileName(String selectingProfileName) {
        this.selectingProfileName = selectingProfileName;
    }

    public UUID getSelectingMailboxUUID() {
        return selectingMailboxUUID;
    }

    public void setSelectingMailboxUUID(UUID selectingMailboxUUID) {
        this.selectingMailboxUUID = selectingMailboxUUID;
    }

    public String getSelectingMailboxName() {
        return selectingMailboxName;
    }

    public void setSelectingMailboxName(String selectingMailboxName) {
        this.selectingMailboxName = selectingMailboxName;
    }
    
}
