/*
 * Lists the items a player placed in the sell-inventory GUI on the global market, one listing per
 * occupied slot, when the upload button is clicked. The click handler collects the items, then
 * hands the work to a background task. That task branches on the current mode: average upload
 * splits the GUI's money total across the items, and equality upload gives each item the full
 * amount. Each item passes blacklist, price-limit, listing-cap and event checks before being
 * added. The tax is charged only for items that were listed, and the open market and store menus
 * are refreshed.
 */
package studio.torlenex.bukkit.globalmarketplus.sellinventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchandiseSellEvent;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.category.ItemBlacklist;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.gui.button.BaseButton;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.nms.ItemNameUtils;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class SellInventoryUploadButton
extends BaseButton {
    /**
     * Constant true that isPaged returns, so this button always reports itself as paged.
     */
    private final boolean enabled = true;
    /**
     * Raw-typed list handed out directly by getEntries, so callers see and change this same
     * instance.
     */
    private final List entries = new ArrayList();
    private final SellInventoryGUI gui;
    /**
     * Selects the upload strategy and starts as null. The lambda in onClick reads it when the
     * background task runs, not when the click arrives, so a setMode call made in between decides
     * which branch runs.
     */
    private UploadType mode = null;

    public SellInventoryUploadButton(SellInventoryGUI gui) {
        this.gui = gui;
    }

    @Override
    public void onClick(ClickType clickType, Player player, Map placeholders) {
        // Base click handling runs first, before any market work.
        super.onClick(clickType, player, placeholders);
        Merchant merchant = Merchant.getMerchant(player);
        // The merchant is reloaded before its group and balance are read, so the limits and rates
        // below come from that state.
        MessageSender.reloadMerchant(merchant, true);
        MerchantGroup group = merchant.getGroup();
        // The listing cap is read once, on the clicking thread, and every loop iteration compares
        // against this captured value.
        int merchandises_Selling = merchant.getGroup().getMaximumOfMerchandises_Selling();
        // Maps slot index to the ItemStack in that slot; the keys are later used to clear exactly
        // those slots.
        Map items = InventoryListener.collectReturnableItems(this.gui);
        // The empty case is handled synchronously, so no background task is started when there is
        // nothing to list.
        if (items.isEmpty()) {
            player.closeInventory();
            MessageUtil.sendCommandMessage(player, "Market.SellInventory.GUI-Empty");
            return;
        }
        // All remaining work runs off the calling thread; every inventory close or slot change
        // inside it goes back through runEventNameOnMain.
        AsyncThread.runEventNameAsync("InventoryClickEvent", () -> {
            switch (this.mode) {
                case AVERAGE_UPLOAD: {
                    Currency currency = this.gui.getCurrency();
                    // The balance is read once here, and both the affordability check and the
                    // final setBalance use this value.
                    double balance = merchant.getBalance(currency);
                    double takeTax = 0.0;
                    if (MessageSender.isTransactionAfterTaxes()) {
                        // Tax is per item, on the per-item price. Example: money 100, 4 items,
                        // rate 0.1 gives a price of 25 and takeTax 2.5, so a balance of at least
                        // 10 is needed.
                        takeTax = this.gui.getMoney() / items.size() * merchant.getGroup().getTaxRate_Selling();
                        // The check assumes every collected item will be listed, even though some
                        // may be skipped later.
                        if (balance < takeTax * items.size()) {
                            MessageSender.sendCantAffordMessage(player, takeTax * items.size() - balance);
                            AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                            return;
                        }
                    }
                    double price = this.gui.getMoney() / items.size();
                    // The group range is checked on the per-item price, not on the total. If it
                    // fails, nothing is listed and the GUI is closed with the items left in place.
                    if (price < group.getLowestPrice_Selling() || price > group.getHighestPrice_Selling()) {
                        placeholders.put("{price}", String.valueOf(price));
                        placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling()));
                        placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling()));
                        MessageUtil.sendFormattedCommandMessage(player, "Market.SellInventory.Price-Over-Limit", placeholders);
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                    } else {
                        int amount = 0;
                        GlobalMarket market = GlobalMarket.getGlobalMarket();
                        // The market is reloaded once, before the loop, not once per item.
                        MessageSender.reloadGlobalMarket(market, true);
                        for (int slot : (Set<Integer>) items.keySet()) {
                            ItemStack item = (ItemStack)items.get(slot);
                            // Rejected when listed in blacklist mode, or not listed in whitelist mode
                            if (ItemBlacklist.isBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
                                MessageSender.sendItemInBlacklistMessage(player, item);
                                continue;
                            }
                            // Unlike the group range above, this limit depends on the specific
                            // item, so it can reject single items while others still go through.
                            if (MessageSender.isPriceOutOfLimit(MerchandiseType.SELLING, item, price)) {
                                placeholders.put("{price}", String.valueOf(price));
                                placeholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.SELLING, item));
                                // The item name goes into a copy so that it does not stay in the
                                // shared placeholders map for later messages.
                                Map newPlaceholders = MessageUtil.copyHandlers(placeholders);
                                newPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                                MessageUtil.sendCommandMessageWithHandlers(player, "Market.SellInventory.Item-Price-Over-Limit", placeholders, newPlaceholders);
                                continue;
                            }
                            // The count is read fresh on each pass, so listings added earlier in
                            // this loop count toward the cap.
                            int merchandises = merchant.getMerchandises(MerchandiseType.SELLING).size();
                            if (merchandises >= merchandises_Selling) {
                                placeholders.put("{merchandises}", String.valueOf(merchandises));
                                MessageUtil.sendFormattedCommandMessage(player, "Market.SellInventory.Maximum", placeholders);
                                AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                                // Stops the whole batch: items not yet processed stay in the GUI
                                // and are neither listed nor taxed.
                                break;
                            }
                            // Bukkit's copy constructor gives the listing its own ItemStack,
                            // separate from the one still in the GUI slot.
                            item = new ItemStack(item);
                            long startTime = System.currentTimeMillis();
                            long endTime = merchant.getGroup().getExpirationTimeOfSelling();
                            MerchandiseSellEvent event = new MerchandiseSellEvent(player, item, startTime, endTime, price, currency, true);
                            Bukkit.getPluginManager().callEvent(event);
                            if (event.isCancelled()) {
                                // A cancelled event skips the item without a message, and it is
                                // not counted in amount, so no tax is charged for it.
                                continue;
                            }
                            // A non-null result means the listing was stored. The per-item takeTax
                            // is passed along with it.
                            if (market.addMerchandise(player.getUniqueId(), player.getName(), item, MerchandiseType.SELLING, startTime, endTime, price, currency, takeTax) != null) {
                                // Clearing the slot is scheduled on the main thread, and only for
                                // items that were actually listed. Rejected items remain in the
                                // GUI.
                                AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> this.gui.getInventory().setItem(slot, null));
                                ++amount;
                                continue;
                            }
                            Map newPlaceholders = MessageUtil.copyHandlers(placeholders);
                            newPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendCommandMessageWithHandlers(player, "Market.SellInventory.Failed", placeholders, newPlaceholders);
                        }
                        // Charges only the listed count. Example: a takeTax of 2.5 with 3 of 4
                        // items listed deducts 7.5 from the balance read before the loop.
                        if (takeTax > 0.0) {
                            merchant.setBalance(currency, balance - takeTax * amount);
                        }
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                        // Shows the total tax actually charged, which is 0 when taxes after the
                        // transaction are off.
                        placeholders.put("{takedTax}", String.valueOf(takeTax * amount));
                        placeholders.put("{price}", String.valueOf(price));
                        placeholders.put("{amount}", String.valueOf(amount));
                        MessageUtil.sendFormattedCommandMessage(player, "Market.SellInventory.Successfully.Average-Upload", placeholders);
                        // Both menu types are refreshed so that viewers see the new listings.
                        InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                        InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                    }
                    break;
                }
                // Every item is listed at the full GUI amount instead of a share of it. Apart from
                // that, the flow matches the average branch.
                case EQUALITY_UPLOAD: {
                    Currency currency = this.gui.getCurrency();
                    double balance = merchant.getBalance(currency);
                    double takeTax = 0.0;
                    if (MessageSender.isTransactionAfterTaxes()) {
                        // The tax uses the full amount per item. Example: money 10, 4 items, rate
                        // 0.1 gives takeTax 1 per item, so a balance of at least 4 is needed up
                        // front.
                        takeTax = this.gui.getMoney() * merchant.getGroup().getTaxRate_Selling();
                        if (balance < takeTax * items.size()) {
                            MessageSender.sendCantAffordMessage(player, takeTax * items.size() - balance);
                            AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                            return;
                        }
                    }
                    // The price is not divided by the item count, so the group range applies to
                    // the whole amount.
                    double price = this.gui.getMoney();
                    if (price < group.getLowestPrice_Selling() || price > group.getHighestPrice_Selling()) {
                        placeholders.put("{price}", String.valueOf(price));
                        placeholders.put("{minimum}", String.valueOf(group.getLowestPrice_Selling()));
                        placeholders.put("{maximum}", String.valueOf(group.getHighestPrice_Selling()));
                        MessageUtil.sendFormattedCommandMessage(player, "Market.SellInventory.Price-Over-Limit", placeholders);
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                    } else {
                        int amount = 0;
                        GlobalMarket market = GlobalMarket.getGlobalMarket();
                        MessageSender.reloadGlobalMarket(market, true);
                        // The per-item checks run in the same order as the average branch:
                        // blacklist, item price limit, listing cap, event, then add.
                        for (int slot : (Set<Integer>) items.keySet()) {
                            ItemStack item = (ItemStack)items.get(slot);
                            // Rejected when listed in blacklist mode, or not listed in whitelist mode
                            if (ItemBlacklist.isBlacklisted(item, ConfigFile.GLOBAL_MARKET) ? !ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET) : ItemBlacklist.isWhitelistEnabled(ConfigFile.GLOBAL_MARKET)) {
                                MessageSender.sendItemInBlacklistMessage(player, item);
                                continue;
                            }
                            if (MessageSender.isPriceOutOfLimit(MerchandiseType.SELLING, item, price)) {
                                placeholders.put("{price}", String.valueOf(price));
                                placeholders.putAll(MessageSender.getPriceLimitPlaceholders(MerchandiseType.SELLING, item));
                                Map newPlaceholders = MessageUtil.copyHandlers(placeholders);
                                newPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                                MessageUtil.sendCommandMessageWithHandlers(player, "Market.SellInventory.Item-Price-Over-Limit", placeholders, newPlaceholders);
                                continue;
                            }
                            int merchandises = merchant.getMerchandises(MerchandiseType.SELLING).size();
                            if (merchandises >= merchandises_Selling) {
                                placeholders.put("{merchandises}", String.valueOf(merchandises));
                                MessageUtil.sendFormattedCommandMessage(player, "Market.SellInventory.Maximum", placeholders);
                                AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                                break;
                            }
                            item = new ItemStack(item);
                            long startTime = System.currentTimeMillis();
                            long endTime = merchant.getGroup().getExpirationTimeOfSelling();
                            MerchandiseSellEvent event = new MerchandiseSellEvent(player, item, startTime, endTime, price, currency, true);
                            Bukkit.getPluginManager().callEvent(event);
                            if (event.isCancelled()) {
                                continue;
                            }
                            if (market.addMerchandise(player.getUniqueId(), player.getName(), item, MerchandiseType.SELLING, startTime, endTime, price, currency, takeTax) != null) {
                                AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> this.gui.getInventory().setItem(slot, null));
                                ++amount;
                                continue;
                            }
                            Map newPlaceholders = MessageUtil.copyHandlers(placeholders);
                            newPlaceholders.put("{item}", ItemNameUtils.getItemName(item));
                            MessageUtil.sendCommandMessageWithHandlers(player, "Market.SellInventory.Failed", placeholders, newPlaceholders);
                        }
                        // The tax is charged per listed item, computed from the balance captured
                        // before the loop.
                        if (takeTax > 0.0) {
                            merchant.setBalance(currency, balance - takeTax * amount);
                        }
                        AsyncThread.runEventNameOnMain("InventoryClickEvent", () -> player.closeInventory());
                        placeholders.put("{takedTax}", String.valueOf(takeTax * amount));
                        placeholders.put("{price}", String.valueOf(price));
                        placeholders.put("{amount}", String.valueOf(amount));
                        // This uses its own success message key, apart from average upload, with
                        // the same placeholders.
                        MessageUtil.sendFormattedCommandMessage(player, "Market.SellInventory.Successfully.Equality-Upload", placeholders);
                        InventoryListener.refreshByType(MenuType.GLOBAL_MARKET);
                        InventoryListener.refreshByType(MenuType.MERCHANT_STORE);
                    }
                    break;
                }
                // Any other mode does nothing: no listing, no tax and no close.
                default:
                    break;
            }
        });
    }

    /**
     * Factory that only wraps the constructor; mode stays null until setMode is called.
     */
    public static SellInventoryUploadButton create(SellInventoryGUI gui) {
        return new SellInventoryUploadButton(gui);
    }

    @Override
    public boolean isPaged() {
        return this.enabled;
    }

    public List getEntries() {
        // Returns the field itself, not a copy.
        return this.entries;
    }

    public SellInventoryGUI getGui() {
        return this.gui;
    }

    public UploadType getMode() {
        return this.mode;
    }

    /**
     * Must be set before the background task runs for an upload branch to execute, since the
     * switch reads the field at that time.
     */
    public void setMode(UploadType mode) {
        this.mode = mode;
    }
}
