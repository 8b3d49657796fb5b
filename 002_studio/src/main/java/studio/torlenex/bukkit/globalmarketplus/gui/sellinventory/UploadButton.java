/*
 * Lists every movable item in a sell-inventory GUI on the global market when the upload button is
 * clicked. The click handler reads the merchant, currency and group limits on the calling thread,
 * then hands the real work to an async task. One of two pricing modes is chosen by the upload type
 * set beforehand through setUploadType. AVERAGE_UPLOAD splits the GUI's money evenly across the
 * items, and EQUALITY_UPLOAD gives each item the full amount. Both modes filter each item, fire a
 * sell event, add the listing, clear its slot, then charge tax once and report a summary.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.sellinventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseSellEvent;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.gui.model.MenuButton;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ItemNames;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.support.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;

/**
 * A menu button bound to one sell-inventory GUI, whose money, currency, silent flag and inventory
 * drive each upload.
 */
public class UploadButton extends MenuButton {

    /**
     * Always reports locked, because it returns the final field constantTrue; what locking means
     * is decided by MenuButton.
     */
    @Override
    public boolean isLocked() {
        return constantTrue;
    }

    /**
     * The GUI this button uploads from; fixed at construction and read on every click.
     */
    private final SellInventoryGUI gui;
    /**
     * Starts null and must be set through setUploadType before a click, since the async task
     * switches on it.
     */
    private UploadType uploadType = null;

    public UploadButton(SellInventoryGUI gui) {
        this.gui = gui;
    }

    /**
     * Checks for an empty GUI on the calling thread and returns early, so no async task is
     * started. Otherwise each mode runs in the async task. Every closeInventory call is scheduled
     * back to the synchronous side.
     */
    @Override
    public void onClick(InventoryClickEvent event, Player clicker, Map<String, String> placeholders) {
        super.onClick(event, clicker, placeholders);
        Merchant merchant = Merchant.getMerchant(clicker);
        // Runs before the group is read, so the limits, tax rate and price range below come from
        // the reloaded merchant.
        MarketUtils.reloadMerchantData(merchant, true);
        MerchantGroup group = merchant.getGroup();
        Currency currency = gui.getCurrency();
        int maximumMerchandises = merchant.getGroup().getMaximumOfMerchandises_Selling(currency);
        // A map from GUI slot to item; the slot key is used later to clear exactly the slot whose
        // item was listed.
        Map<Integer, ItemStack> items = InventoryGuiListener.getMovableItems(gui);
        if (items.isEmpty()) {
            clicker.closeInventory();
            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.GUI-Empty");
            return;
        }
        // Everything below runs later on another thread; placeholders, items and merchant are
        // captured and changed from there.
        AsyncTaskThread.executeAsyncEventName("InventoryClickEvent", () -> {
            switch (uploadType) {
                case AVERAGE_UPLOAD: {
                    double currentBalance = merchant.getBalance(currency);
                    double tax;
                    if (MarketUtils.isTransactionAfterTaxes()) {
                        // Tax per listing is a share of the total money times the rate, e.g. money
                        // 100 over 4 items at rate 0.05 gives 100/4*0.05 = 1.25.
                        tax = gui.getMoney() / items.size() * merchant.getGroup().getTaxRate_Selling(currency);
                        // When PLAYERPOINTS is used and the rate is non-zero but the product is
                        // exactly zero, the tax is raised to 1 per listing.
                        if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Selling(currency) != 0) {
                            tax = 1;
                        }
                        // The check covers one tax per occupied slot; with the example above the
                        // merchant needs at least 1.25*4 = 5.
                        if (currentBalance < tax * items.size()) {
                            MarketUtils.sendCantAffordMessage(clicker, (tax * items.size()) - currentBalance);
                            AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                            return;
                        }
                    } else {
                        tax = 0;
                    }
                    // Each listing's price is the even share passed through
                    // MarketUtils.roundPrice; it must fall within the group's selling price range.
                    double everyPrice = MarketUtils.roundPrice(gui.getMoney() / items.size());
                    if (everyPrice < group.getLowestPrice_Selling(currency) || everyPrice > group.getHighestPrice_Selling(currency)) {
                        placeholders.put("{price}", String.valueOf(everyPrice));
                        placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling(currency)));
                        placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling(currency)));
                        MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Price-Over-Limit", placeholders);
                        AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                        return;
                    }
                    GlobalMarket market = GlobalMarket.getGlobalMarket();
                    // Reloads the market before any listing is added.
                    MarketUtils.reloadGlobalMarket(market, true);
                    // currentMerchandises is recomputed for each item. upshelfMerchandises counts
                    // successful listings. amount is the tax multiplier: stack sizes in silent
                    // mode, otherwise one per listing.
                    int currentMerchandises;
                    int upshelfMerchandises = 0;
                    int amount = 0;
                    for (int slot : items.keySet()) {
                        final ItemStack item = items.get(slot);
                        // An item is rejected when its list match disagrees with the mode: it is
                        // on the list in blacklist mode, or it is not on the list in whitelist
                        // mode. The bypass permission lets it through anyway.
                        if (ItemBlacklist.isItemBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET)) {
                            if (!PermissionChecker.checkPermission(clicker, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                                MarketUtils.sendItemInBlacklistMessage(clicker, item);
                                continue;
                            }
                        }
                        // The quantity passed is the stack size when not silent, and 1 when
                        // silent; a non-null result is the item whose limit was broken.
                        ItemStack limitItem = MarketUtils.checkPriceLimit(MerchandiseType.SELLING, item, everyPrice, !gui.isSilent() ? item.getAmount() : 1);
                        if (limitItem != null) {
                            placeholders.put("{price}", String.valueOf(everyPrice));
                            placeholders.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.SELLING, limitItem, item, !gui.isSilent() ? limitItem.getAmount() : 1));
                            // The resolved copy gets the item name, while the shared placeholders
                            // map keeps the price and range keys for later messages.
                            Map<String, String> ph = MessageManager.resolvePlaceholders(placeholders);
                            ph.put("{item}", ItemNames.getItemName(limitItem));
                            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Item-Price-Over-Limit", placeholders, ph);
                            continue;
                        }
                        // Re-read for each item, so listings added earlier in this loop count
                        // toward the limit.
                        currentMerchandises = merchant.getMerchandises(MerchandiseType.SELLING).size();
                        // Items stored in a shulker box count towards the merchandise limit
                        if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Scan-Shulker-Box-When-Uploading") && item.getType().name().endsWith("SHULKER_BOX") && item.getItemMeta() instanceof BlockStateMeta) {
                            // Adds the number of non-empty slots in the box. For example, 10
                            // existing listings plus a box holding 5 stacks counts as 15.
                            currentMerchandises += Arrays.stream(((ShulkerBox) ((BlockStateMeta) item.getItemMeta()).getBlockState()).getInventory().getContents()).filter(p -> p != null).count();
                        }
                        // Reaching the maximum stops the whole loop, not just this item. Listings
                        // already made are still taxed and reported below.
                        if (currentMerchandises >= maximumMerchandises) {
                            placeholders.put("{merchandises}", String.valueOf(currentMerchandises));
                            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Maximum", placeholders);
                            AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                            break;
                        }
                        // The listed copy is what the event and the market receive; the original
                        // stack stays in the GUI until the listing succeeds.
                        ItemStack addItem = MarketUtils.cloneWithNBT(item);
                        long time = System.currentTimeMillis();
                        long limitTime = merchant.getGroup().getExpirationTimeOfSelling();
                        MerchandiseSellEvent sellEvent = new MerchandiseSellEvent(clicker, addItem, time, limitTime, everyPrice, currency, true);
                        // Other plugins may cancel the event; a cancelled item is skipped and left
                        // in its slot.
                        Bukkit.getPluginManager().callEvent(sellEvent);
                        if (sellEvent.isCancelled()) {
                            continue;
                        }
                        // A non-null return means the listing was stored; only then is the slot
                        // emptied, so failed or skipped items remain in the GUI.
                        if (market.addMerchandise(clicker.getUniqueId(), clicker.getName(), addItem, MerchandiseType.SELLING, time, limitTime, everyPrice, currency, tax, gui.isSilent()) != null) {
                            gui.getInventory().setItem(slot, null);
                            if (gui.isSilent()) {
                                amount += item.getAmount();
                            } else {
                                amount++;
                            }
                            upshelfMerchandises += 1;
                        } else {
                            Map<String, String> ph = MessageManager.resolvePlaceholders(placeholders);
                            ph.put("{item}", ItemNames.getItemName(addItem));
                            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Failed", placeholders, ph);
                        }
                    }
                    // Tax is charged once after the loop, as tax times amount, from the balance
                    // read before the loop. In silent mode it is charged only if at least one
                    // listing succeeded.
                    if (tax > 0) {
                        if (gui.isSilent()) {
                            if (upshelfMerchandises > 0) {
                                merchant.setBalance(currency, currentBalance - (tax * amount), BalanceChangeType.TAX, null, "SELL_INVENTORY", true);
                            }
                        } else {
                            merchant.setBalance(currency, currentBalance - (tax * amount), BalanceChangeType.TAX, null, "SELL_INVENTORY", true);
                        }
                    }
                    // The summary uses upshelfMerchandises for the listing count and tax*amount
                    // for the tax taken.
                    AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                    placeholders.put("{takedTax}", MarketUtils.formatDecimal(tax * amount));
                    placeholders.put("{price}", MarketUtils.formatDecimal(everyPrice));
                    placeholders.put("{amount}", String.valueOf(upshelfMerchandises));
                    MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Successfully.Average-Upload", placeholders);
                    // Both market views are refreshed so the new listings appear in open GUIs.
                    InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                    InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                    break;
                }
                // Same flow as the average mode, but every item is listed at the full GUI money
                // instead of a share.
                case EQUALITY_UPLOAD: {
                    double currentBalance = merchant.getBalance(currency);
                    double tax;
                    if (MarketUtils.isTransactionAfterTaxes()) {
                        // Tax per unit is the whole money times the rate, e.g. money 10 at rate
                        // 0.1 gives 1.
                        tax = gui.getMoney() * merchant.getGroup().getTaxRate_Selling(currency);
                        if (tax == 0 && currency.equals(Currency.PLAYERPOINTS) && merchant.getGroup().getTaxRate_Selling(currency) != 0) {
                            tax = 1;
                        }
                        // In silent mode the affordability check counts every item unit, e.g.
                        // stacks of 16 and 32 make 48, so the example needs 48. Otherwise it
                        // counts one per slot.
                        int taxedCount = gui.isSilent() ? items.values().stream().mapToInt(ItemStack::getAmount).sum() : items.size();
                        if (currentBalance < tax * taxedCount) {
                            MarketUtils.sendCantAffordMessage(clicker, (tax * taxedCount) - currentBalance);
                            AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                            return;
                        }
                    } else {
                        tax = 0;
                    }
                    // The unrounded GUI money is used directly as each listing's price and checked
                    // against the group range.
                    double price = gui.getMoney();
                    if (price < group.getLowestPrice_Selling(currency) || price > group.getHighestPrice_Selling(currency)) {
                        placeholders.put("{price}", String.valueOf(price));
                        placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling(currency)));
                        placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling(currency)));
                        MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Price-Over-Limit", placeholders);
                        AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                        return;
                    }
                    GlobalMarket market = GlobalMarket.getGlobalMarket();
                    MarketUtils.reloadGlobalMarket(market, true);
                    int currentMerchandises;
                    int upshelfMerchandises = 0;
                    int amount = 0;
                    for (int slot : items.keySet()) {
                        final ItemStack item = items.get(slot);
                        if (ItemBlacklist.isItemBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistMode(ConfigFile.GLOBAL_MARKET)) {
                            if (!PermissionChecker.checkPermission(clicker, PermissionCategory.OTHERS, "Item-Blacklist-Bypass")) {
                                MarketUtils.sendItemInBlacklistMessage(clicker, item);
                                continue;
                            }
                        }
                        // Same per-item quantity rule as the average mode: stack size when not
                        // silent, 1 when silent.
                        ItemStack limitItem = MarketUtils.checkPriceLimit(MerchandiseType.SELLING, item, price, !gui.isSilent() ? item.getAmount() : 1);
                        if (limitItem != null) {
                            placeholders.put("{price}", String.valueOf(price));
                            placeholders.putAll(MarketUtils.getPriceLimitRange(MerchandiseType.SELLING, limitItem, item, !gui.isSilent() ? limitItem.getAmount() : 1));
                            Map<String, String> ph = MessageManager.resolvePlaceholders(placeholders);
                            ph.put("{item}", ItemNames.getItemName(limitItem));
                            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Item-Price-Over-Limit", placeholders, ph);
                            continue;
                        }
                        // Recomputed for each item, so this mode also counts listings made earlier
                        // in the loop against the maximum.
                        currentMerchandises = merchant.getMerchandises(MerchandiseType.SELLING).size();
                        // Items stored in a shulker box count towards the merchandise limit
                        if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Scan-Shulker-Box-When-Uploading") && item.getType().name().endsWith("SHULKER_BOX") && item.getItemMeta() instanceof BlockStateMeta) {
                            currentMerchandises += Arrays.stream(((ShulkerBox) ((BlockStateMeta) item.getItemMeta()).getBlockState()).getInventory().getContents()).filter(p -> p != null).count();
                        }
                        if (currentMerchandises >= maximumMerchandises) {
                            placeholders.put("{merchandises}", String.valueOf(currentMerchandises));
                            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Maximum", placeholders);
                            AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                            // Stops listing the remaining items; tax and the success message below
                            // still apply to listings already made.
                            break;
                        }
                        ItemStack addItem = MarketUtils.cloneWithNBT(item);
                        long time = System.currentTimeMillis();
                        long limitTime = merchant.getGroup().getExpirationTimeOfSelling();
                        MerchandiseSellEvent sellEvent = new MerchandiseSellEvent(clicker, addItem, time, limitTime, price, currency, true);
                        Bukkit.getPluginManager().callEvent(sellEvent);
                        if (sellEvent.isCancelled()) {
                            continue;
                        }
                        // On success the slot is cleared and amount grows by the stack size in
                        // silent mode, or by one otherwise.
                        if (market.addMerchandise(clicker.getUniqueId(), clicker.getName(), addItem, MerchandiseType.SELLING, time, limitTime, price, currency, tax, gui.isSilent()) != null) {
                            gui.getInventory().setItem(slot, null);
                            if (gui.isSilent()) {
                                amount += item.getAmount();
                            } else {
                                amount++;
                            }
                            upshelfMerchandises += 1;
                        } else {
                            Map<String, String> ph = MessageManager.resolvePlaceholders(placeholders);
                            ph.put("{item}", ItemNames.getItemName(addItem));
                            MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Failed", placeholders, ph);
                        }
                    }
                    // Unlike the average mode, tax is written whenever it is positive, even if
                    // nothing was listed; then amount is 0 and the balance stays as read.
                    if (tax > 0) {
                        merchant.setBalance(currency, currentBalance - (tax * amount), BalanceChangeType.TAX, null, "SELL_INVENTORY", true);
                    }
                    AsyncTaskThread.executeSyncEventName("InventoryClickEvent", () -> clicker.closeInventory());
                    placeholders.put("{takedTax}", MarketUtils.formatDecimal(tax * amount));
                    placeholders.put("{price}", MarketUtils.formatDecimal(price));
                    placeholders.put("{amount}", String.valueOf(upshelfMerchandises));
                    // Reports with the Equality-Upload message key, using the full price and the
                    // number of listings.
                    MessageManager.sendCommandMessage(clicker, "Market.SellInventory.Successfully.Equality-Upload", placeholders);
                    InventoryGuiListener.refreshGuis(GUIType.GLOBAL_MARKET);
                    InventoryGuiListener.refreshGuis(GUIType.MERCHANT_STORE);
                    break;
                }
            }
        });
    }

    /**
     * Backs isLocked.
     */
    private final boolean constantTrue = true;

    /**
     * Static factory equivalent to the constructor.
     */
    public static UploadButton of(SellInventoryGUI gui) {
        return new UploadButton(gui);
    }

    /**
     * A raw list that starts empty; nothing in this class adds to it.
     */
    private final List buttons = new ArrayList();
    /**
     * Returns the field itself, so callers share and can change the same list.
     */
    public List getButtons() {
        return buttons;
    }

    public SellInventoryGUI getGui() {
        return gui;
    }

    public UploadType getUploadType() {
        return uploadType;
    }

    /**
     * Chooses which branch the next click's async task runs. It must be non-null when a click
     * reaches the switch.
     */
    public void setUploadType(UploadType uploadType) {
        this.uploadType = uploadType;
    }
}
