/*
 * Turns the items held in the buy-inventory GUI into purchasing listings on the global market when
 * this button is clicked. onClick collects the GUI's returnable items, then does the rest on an
 * async task, branching on the mode given through setMode. AVERAGE_UPLOAD splits the GUI's money
 * across all items, while EQUALITY_UPLOAD offers the full amount for each item. For each item the
 * code applies the blacklist, a per-item price limit, the listing cap and a cancellable
 * MerchandiseBuyEvent. The balance is charged once at the end, only for the listings that were
 * added, and then the market and store menus are refreshed.
 */
package studio.torlenex.bukkit.globalmarketplus.gui.buyinventory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseBuyEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.category.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * The class represents the upload button in the "BuyInventory" GUI. An instance of this class
 * can be used to process user click events easily.
 *
 */
public class BuyInventoryUploadButton extends BaseButton {
    
    /**
     * Fixed at true and returned by isPaged.
     */
    private final boolean paged = true;
    /**
     * Returned by getSelectedItems. Inside onClick the name items refers to a local slot-to-item
     * map instead, which shadows this field.
     */
    private final List<ItemStack> items = new ArrayList();
    private final BuyInventoryGUI gui;
    /**
     * Chooses which upload branch onClick runs. It is set through setMode.
     */
    private UploadType mode = null;
    
    public BuyInventoryUploadButton(BuyInventoryGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onClick(ClickType clickType, Player player, Map otherPlaceholders) {
        super.onClick(clickType, player, otherPlaceholders);
        Merchant merchant = Merchant.getMerchant(player);
        // Reloads the merchant before its group and limits are read, so the checks below use fresh
        // values.
        MessageSender.reloadMerchant(merchant, true);
        MerchantGroup group = merchant.getGroup();
        // Read once on the click thread. The async loop compares every item against this captured
        // cap.
        int maximumOfMerchandises_Purchasing = merchant.getGroup().getMaximumOfMerchandises_Purchasing();
        // Maps each GUI slot to its item. If the map is empty, the menu is closed right here and
        // no async work is scheduled.
        Map<Integer, ItemStack> items = InventoryListener.collectReturnableItems(gui);
        if (items.isEmpty()) {
            player.closeInventory();
            MessageUtil.sendCommandMessage(player, "Market.BuyInventory.GUI-Empty");
            return;
        }
        // Everything in this task runs off the main thread. Each path that closes the inventory
        // hands the close back through runEventNameOnMain.
        AsyncThread.runEventNameAsync("InventoryClickEvent", () -> {
            switch (mode) {
                case AVERAGE_UPLOAD: {
                    Currency currency = gui.getCurrency();
                    double takedTax;
                    double balance = merchant.getBalance(currency);
                    // The tax is per item: money / count * rate. The required balance is that tax
                    // times the count plus the money. For example, 100 money, 4 items and a 0.1
                    // rate give 2.5 tax per item, so 110 is required.
                    if (balance < ((takedTax = (gui.getMoney() / items.size() * merchant.getGroup().getTaxRate_Purchasing())) * items.size() + gui.getMoney())) {
                        // Reports the shortfall. With 110 required and a balance of 90, the player
                        // is told 20 is missing.
                        MessageSender.sendCantAffordMessage(player, (gui.getMoney() + takedTax * items.size()) - balance);
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                        return;
                    }
                    // Each item's offer is an equal share of the money, for example 100 / 4 = 25.
                    double deposit = gui.getMoney() / items.size();
                    // The per-item share must lie within the group's lowest and highest purchasing
                    // price. Otherwise nothing is listed and the bounds are sent to the player.
                    if (deposit < group.getLowestPrice_Purchasing() || deposit > group.getHighestPrice_Purchasing()) {
                        otherPlaceholders.put("{deposit}", String.valueOf(deposit));
                        otherPlaceholders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing()));
                        otherPlaceholders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing()));
                        MessageUtil.sendFormattedCommandMessage(player, "Market.BuyInventory.Deposit-Over-Limit", otherPlaceholders);
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                        return;
                    }
                    GlobalMarket gm = GlobalMarket.getGlobalMarket();
                    // Reloads the market before listings are added to it.
                    MessageSender.reloadGlobalMarket(gm, true);
                    // Counts only the listings the market accepted. This count alone sets the
                    // final charge.
                    int amount = 0;
                    for (Iterator<Integer> iterator = items.keySet().iterator(); iterator.hasNext();) {
                        int slot = iterator.next();
                        ItemStack item = items.get(slot);
                        // Skip items the global market's blacklist or whitelist rejects
                        if (ItemBlacklist.isBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
                            // Reached when the isBlacklisted result differs from the whitelist
                            // flag: a listed item with the whitelist off, or an unlisted item with
                            // the whitelist on. The item is skipped and no charge is made for it.
                            MessageSender.sendItemInBlacklistMessage(player, item);
                            continue;
                        }
                        // A second, per-item price limit for this item. Its bounds are merged into
                        // the shared placeholders for the message.
                        if (MessageSender.isPriceOutOfLimit(MerchandiseType.PURCHASING, item, deposit)) {
                            otherPlaceholders.put("{deposit}", String.valueOf(deposit));
                            otherPlaceholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.PURCHASING, item));
                            // The item name goes into the map returned by copyHandlers rather than
                            // into otherPlaceholders itself.
                            Map mh = MessageUtil.copyHandlers(otherPlaceholders);
                            mh.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendCommandMessageWithHandlers(player, "Market.BuyInventory.Item-Deposit-Over-Limit", otherPlaceholders, mh);
                            continue;
                        }
                        int amount2 = merchant.getMerchandises(MerchandiseType.PURCHASING).size();
                        // The merchant's purchasing count is read again for each item. Reaching
                        // the cap stops the loop, leaving the remaining items unlisted while still
                        // charging for those added so far.
                        if (amount2 >= maximumOfMerchandises_Purchasing) {
                            otherPlaceholders.put("{merchandises}", String.valueOf(amount2));
                            MessageUtil.sendFormattedCommandMessage(player, "Market.BuyInventory.Maximum", otherPlaceholders);
                            AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                            break;
                        }
                        // Builds a separate ItemStack from the slot's item, and that new stack is
                        // what gets listed.
                        ItemStack itemStack = new ItemStack(item);
                        long publishTime = System.currentTimeMillis();
                        long expirationTime = merchant.getGroup().getExpirationTimeOfPurchasing();
                        // Listeners can cancel this event. A cancelled item is skipped without a
                        // message or a charge.
                        MerchandiseBuyEvent event = new MerchandiseBuyEvent(player, itemStack, publishTime, expirationTime, deposit, currency, true);
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            continue;
                        }
                        // A non-null result means the listing was stored. The per-item takedTax is
                        // recorded with it.
                        if (gm.addMerchandise(player.getUniqueId(), player.getName(), itemStack, MerchandiseType.PURCHASING, publishTime, expirationTime, deposit, currency, takedTax) != null) {
                            amount++;
                            continue;
                        }
                        // The market returned null, so the player is told this item failed and it
                        // is not charged.
                        Map mh = MessageUtil.copyHandlers(otherPlaceholders);
                        mh.put("{item}", ItemNameUtils.getItemName(itemStack));
                        MessageUtil.sendCommandMessageWithHandlers(player, "Market.BuyInventory.Failed", otherPlaceholders, mh);
                    }
                    // Charged once after the loop. With a balance of 200 and 3 of 4 items added:
                    // 200 - 2.5*3 - 25*3 = 117.5. When takedTax is zero or less, only the deposits
                    // are subtracted.
                    if (takedTax > 0) {
                        merchant.setBalance(currency, (balance - takedTax * amount) - (deposit * amount));
                    } else {
                        merchant.setBalance(currency, balance - (deposit * amount));
                    }
                    AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                    // Reports the tax for the added listings only.
                    otherPlaceholders.put("{takedTax}", String.valueOf(takedTax * amount));
                    otherPlaceholders.put("{deposit}", String.valueOf(deposit));
                    otherPlaceholders.put("{amount}", String.valueOf(amount));
                    MessageUtil.sendFormattedCommandMessage(player, "Market.BuyInventory.Successfully.Average-Upload", otherPlaceholders);
                    // Refreshes the open market and store menus so they show the new listings.
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                    break;
                }
                case EQUALITY_UPLOAD: {
                    Currency currency = gui.getCurrency();
                    double takedTax;
                    double balance = merchant.getBalance(currency);
                    // The full money is offered per item, with the tax computed on it. For
                    // example, 10 money, 4 items and a 0.1 rate give 1 tax per item, so (1 + 10) *
                    // 4 = 44 is required.
                    if (balance < ((takedTax = (gui.getMoney() * merchant.getGroup().getTaxRate_Purchasing())) + gui.getMoney()) * items.size()) {
                        MessageSender.sendCantAffordMessage(player, ((gui.getMoney() + takedTax) * items.size()) - balance);
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                        return;
                    }
                    // Unlike the average mode, every item offers the whole amount.
                    double deposit = gui.getMoney();
                    if (deposit < group.getLowestPrice_Purchasing() || deposit > group.getHighestPrice_Purchasing()) {
                        otherPlaceholders.put("{deposit}", String.valueOf(deposit));
                        otherPlaceholders.put("{minimum}", String.valueOf(group.getLowestPrice_Purchasing()));
                        otherPlaceholders.put("{maximum}", String.valueOf(group.getHighestPrice_Purchasing()));
                        MessageUtil.sendFormattedCommandMessage(player, "Market.BuyInventory.Deposit-Over-Limit", otherPlaceholders);
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                        return;
                    }
                    GlobalMarket gm = GlobalMarket.getGlobalMarket();
                    MessageSender.reloadGlobalMarket(gm, true);
                    int amount = 0;
                    // Adds takedTax once per accepted listing, giving the same total as takedTax
                    // times amount.
                    double totalTax = 0;
                    for (Iterator<Integer> iterator = items.keySet().iterator(); iterator.hasNext();) {
                        int slot = iterator.next();
                        ItemStack item = items.get(slot);
                        // Skip items the global market's blacklist or whitelist rejects
                        if (ItemBlacklist.isBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
                            MessageSender.sendItemInBlacklistMessage(player, item);
                            continue;
                        }
                        if (MessageSender.isPriceOutOfLimit(MerchandiseType.PURCHASING, item, deposit)) {
                            otherPlaceholders.put("{deposit}", String.valueOf(deposit));
                            otherPlaceholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.PURCHASING, item));
                            Map mh = MessageUtil.copyHandlers(otherPlaceholders);
                            mh.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendCommandMessageWithHandlers(player, "Market.BuyInventory.Item-Deposit-Over-Limit", otherPlaceholders, mh);
                            continue;
                        }
                        int amount2 = merchant.getMerchandises(MerchandiseType.PURCHASING).size();
                        if (amount2 >= maximumOfMerchandises_Purchasing) {
                            otherPlaceholders.put("{merchandises}", String.valueOf(amount2));
                            MessageUtil.sendFormattedCommandMessage(player, "Market.BuyInventory.Maximum", otherPlaceholders);
                            AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                            break;
                        }
                        ItemStack itemStack = new ItemStack(item);
                        long publishTime = System.currentTimeMillis();
                        long expirationTime = merchant.getGroup().getExpirationTimeOfPurchasing();
                        MerchandiseBuyEvent event = new MerchandiseBuyEvent(player, itemStack, publishTime, expirationTime, deposit, currency, true);
                        Bukkit.getPluginManager().callEvent(event);
                        if (event.isCancelled()) {
                            continue;
                        }
                        if (gm.addMerchandise(player.getUniqueId(), player.getName(), itemStack, MerchandiseType.PURCHASING, publishTime, expirationTime, deposit, currency, takedTax) != null) {
                            amount++;
                            totalTax += takedTax;
                            continue;
                        }
                        Map mh = MessageUtil.copyHandlers(otherPlaceholders);
                        mh.put("{item}", ItemNameUtils.getItemName(itemStack));
                        MessageUtil.sendCommandMessageWithHandlers(player, "Market.BuyInventory.Failed", otherPlaceholders, mh);
                    }
                    if (takedTax > 0) {
                        // With a balance of 60 and 3 listings added: 60 - 1*3 - 10*3 = 27.
                        merchant.setBalance(currency, balance - (takedTax * amount) - deposit * amount);
                    } else {
                        merchant.setBalance(currency, balance - deposit * amount);
                    }
                    AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                    // Reports the total tax across the listings that were added.
                    otherPlaceholders.put("{takedTax}", String.valueOf(totalTax));
                    otherPlaceholders.put("{deposit}", String.valueOf(deposit));
                    otherPlaceholders.put("{amount}", String.valueOf(amount));
                    MessageUtil.sendFormattedCommandMessage(player, "Market.BuyInventory.Successfully.Equality-Upload", otherPlaceholders);
                    InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                    InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                    break;
                }
                default:
                    break;
            }
        });
    }
    
    /**
     * Static factory that just calls the constructor.
     */
    public static BuyInventoryUploadButton of(BuyInventoryGUI gui) {
        return new BuyInventoryUploadButton(gui);
    }
    
    @Override
    public boolean isPaged() {
        return paged;
    }

    public List<ItemStack> getSelectedItems() {
        return items;
    }

    public BuyInventoryGUI getGui() {
        return gui;
    }

    public UploadType getMode() {
        return mode;
    }

    public void setMode(UploadType mode) {
        this.mode = mode;
    }
    
}
