/*
 * Carries out one player's trade against a market listing: either buying items the owner put up
 * for sale, or supplying items the owner asked to buy. A Transaction is built from the listing,
 * the player and an optional partial quantity. confirm() then validates the listing, checks
 * affordability through canAfford, and updates stock in the GlobalMarket. It also moves money
 * between the two Merchant accounts, delivers items to an inventory or mailbox, and fills a
 * TransactionResult. Player notices, removal of items from inventory and mail records are queued
 * as Runnables on the result instead of run here, and completed trades are logged through record.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.TransactionRecord;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * All four fields are final, so the quantity and retail flag fixed by the constructor are what
 * both canAfford and confirm see.
 */
public class Transaction {

    private final Merchandise merchandise;
    private final Player trader;
    /**
     * True when a partial quantity was requested; it selects the retail paths, which price by
     * getRetailPrice per item instead of getPrice for the whole stack.
     */
    private final boolean isRetail;
    /**
     * Number of items in a retail trade, kept by the constructor within 1 and the stack size; 0
     * for a whole-listing trade.
     */
    private final int amount;
    
    /**
     * Whole-listing trade: amount 0 and not retail, so confirm moves the entire stack at getPrice.
     */
    public Transaction(Merchandise m, Player p) {
        trader = p;
        merchandise = m;
        amount = 0;
        isRetail = false;
    }
    
    /**
     * Partial trade. Example with a 64-item stack: 100 becomes 64, -5 becomes 1 and 10 stays 10.
     * isRetail tests the raw argument, so only 0 gives a non-retail trade with amount 0.
     */
    public Transaction(Merchandise m, Player p, int amount) {
        trader = p;
        merchandise = m;
        ItemStack item = m.getItem();
        if (amount > item.getAmount()) {
            this.amount = item.getAmount();
        }
        else if (amount < 0) {
            this.amount = 1;
        }
        else {
            this.amount = amount;
        }
        isRetail = amount != 0;
    }
    
    /**
     * Checks run in order: a missing player gives FAILED, a missing listing NOT_EXIST, a bidding
     * listing UNSUPPORT and an expired one EXPIRED. Each of these returns a result holding only
     * its type; any listing type the switch below does not handle ends as NOT_EXIST.
     */
    public TransactionResult confirm() {
        TransactionResult result = new TransactionResult(this);
        if (trader == null) {
            result.setResultType(TransactionResultType.FAILED);
            return result;
        }
        if (merchandise == null) {
            result.setResultType(TransactionResultType.NOT_EXIST);
            return result;
        }
        // Bidding listings stop here and never reach canAfford or the switches below.
        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            result.setResultType(TransactionResultType.UNSUPPORT);
            return result;
        }
        if (merchandise.isExpired()) {
            result.setResultType(TransactionResultType.EXPIRED);
            return result;
        }
        Currency currency;
        // With multiple currencies off, every trade is settled in the system currency whatever
        // currency the listing names.
        if (Currency.useMultipleCurrency()) {
            currency = merchandise.getCurrency();
        }
        else {
            currency = Currency.getSystemCurrency();
        }
        // This local Merchant shadows the trader field from here on; getTrader() still gives the
        // Player.
        Merchant trader = Merchant.getMerchant(this.trader);
        Merchant owner = Merchant.getMerchant(merchandise.getOwnerUUID());
        // Both accounts are reloaded before canAfford reads any balance and before anything below
        // changes one.
        MessageSender.reloadMerchant(owner, true);
        MessageSender.reloadMerchant(trader, true);
        // price is the whole-stack price and retailPrice the per-item price; the code below treats
        // -1 as unset for either.
        ItemStack item = merchandise.getItem();
        double price = merchandise.getPrice();
        double retailPrice = merchandise.getRetailPrice();
        // Affordability is checked before the listing is touched, so a failed check leaves stock
        // and balances unchanged.
        if (canAfford(currency, trader)) {
            GlobalMarket market;
            switch (merchandise.getMerchandiseType()) {
                // SELLING: the player buys from the owner, pays, and receives the items.
                case SELLING:
                    market = GlobalMarket.getGlobalMarket();
                    if (isRetail) {
                        boolean success = true;
                        ItemStack retailItem = new ItemStack(item);
                        retailItem.setAmount(amount);
                        // Unlimited listings keep their stock; otherwise the sold quantity is
                        // taken from the listing.
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            // If stock is left over, the stack is set to the remainder (64 with 10
                            // bought leaves 54) and the listing saved. Buying the whole remaining
                            // stack removes the listing instead; if that removal fails, the market
                            // is reloaded and NOT_EXIST returned before any money moves.
                            if (item.getAmount() > amount) {
                                item.setAmount(item.getAmount() - amount);
                                success = market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString());
                            } else {
                                if (market.removeMerchandise(merchandise.getMerchandiseUID())) {
                                    success = true;
                                } else {
                                    market.reloadMarket();
                                    result.setResultType(TransactionResultType.NOT_EXIST);
                                    return result;
                                }
                            }
                        }
                        // success is false only when saving a reduced limited listing failed.
                        if (success) {
                            final double tax;
                            double s;
                            if (!MessageSender.isTransactionAfterTaxes()) {
                                // Tax still owed on this sale, minus what the merchandise has already been taxed
                                double itemPriceTax = merchandise.getPrice() * merchandise.getMerchant().getGroup().getTaxRate_Selling();
                                double retailPriceTax = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * merchandise.getItem().getAmount() * merchandise.getMerchant().getGroup().getTaxRate_Selling() : 0;
                                // The larger of the two tax figures wins, less what was already
                                // taxed. Example at rate 0.1 with price 100 and retail price 2 on
                                // 64 items: 10 against 12.8, so the first sale charges 12.8 and
                                // records it as taxed, and a later sale with the same figures
                                // charges 0.
                                if (itemPriceTax >= retailPriceTax) {
                                    s = itemPriceTax - merchandise.getTaxed();
                                } else {
                                    s = retailPriceTax - merchandise.getTaxed();
                                }
                                merchandise.setTaxed(merchandise.getTaxed() + s);
                                tax = s;
                                // The owner receives the gross retail sum minus this sale's tax
                                // share; for example 10 items at 2 with s of 12.8 gives 7.2.
                                MessageSender.addMerchantBalance(owner, currency, amount * retailPrice - s);
                            } else {
                                tax = 0;
                                MessageSender.addMerchantBalance(owner, currency, amount * retailPrice);
                            }

                            result.getRunTasks().add((Runnable) () -> MessageSender.sendTransactionRetailSellingNotice(getTrader().getName(), owner.getPlayerUUID(), item, amount * retailPrice - tax, amount));
                            // The buyer always pays the gross amount; tax only lowers what the
                            // owner gets.
                            trader.setBalance(currency, trader.getBalance(currency) - amount * retailPrice);
                            MerchantGroup group = trader.getGroup();
                            Mailbox mailbox;
                            ItemMail mail;
                            // Delivery order: the mailbox when the config forces it, then the
                            // inventory directly, then the mailbox as a fallback.
                            if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Transaction.Selling.Send-To-Mailbox")) {
                                mailbox = trader.getMailbox();
                                MessageSender.reloadMailbox(mailbox, true);
                                mail = mailbox.addMail(getTrader().getUniqueId(), getTrader().getName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfSelling(), retailItem, merchandise.getOwnerUUID(), merchandise.getOwnerName());
                                result.getRunTasks().add((Runnable) () -> {
                                    MessageSender.sendShoppingSentToMailboxMessage(getTrader(), mail);
                                    Mailbox.record(mail, null);
                                });
                                result.setMail(mail);
                            } else if (getTrader().getInventory().firstEmpty() != -1 && amount <= retailItem.getMaxStackSize()) {
                                getTrader().getInventory().addItem(retailItem);
                            } else {
                                mailbox = trader.getMailbox();
                                MessageSender.reloadMailbox(mailbox, true);
                                mail = mailbox.addMail(getTrader().getUniqueId(), getTrader().getName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfSelling(), retailItem, merchandise.getOwnerUUID(), merchandise.getOwnerName());
                                result.setMail(mail);
                                result.getRunTasks().add((Runnable) () -> {
                                    MessageSender.sendShoppingSentToMailboxMessage(getTrader(), mail);
                                    Mailbox.record(mail, null);
                                });
                            }
                            result.setResultType(TransactionResultType.SUCCESSFUL);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(retailItem);
                            result.setMerchandiseType(MerchandiseType.SELLING);
                            result.setAction(TransactionAction.RETAIL);
                            // The reported price is gross, before tax.
                            result.setPrice(amount * retailPrice);
                            result.setTrader(trader);
                            result.setMerchant(owner);
                            record(result);
                        } else {
                            result.setResultType(TransactionResultType.FAILED);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(retailItem);
                            result.setMerchandiseType(MerchandiseType.SELLING);
                            result.setAction(TransactionAction.RETAIL);
                            result.setPrice(amount * retailPrice);
                            result.setTrader(trader);
                            result.setMerchant(owner);
                            market.reloadMarket();
                        }
                        return result;
                    }
                    else {
                        // Whole-listing purchase: a limited listing must be removed successfully
                        // before any money moves.
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            if (market.removeMerchandise(merchandise.getMerchandiseUID())) {
                            } else {
                                market.reloadMarket();
                                result.setResultType(TransactionResultType.NOT_EXIST);
                                return result;
                            }
                        }
                        final double tax;
                        if (!MessageSender.isTransactionAfterTaxes()) {
                            // Tax here is just price times the owner group's selling rate, with no
                            // taxed-so-far adjustment.
                            tax = merchandise.getPrice() * merchandise.getMerchant().getGroup().getTaxRate_Selling();
                            MessageSender.addMerchantBalance(owner, currency, price - tax);
                        } else {
                            tax = 0;
                            MessageSender.addMerchantBalance(owner, currency, price);
                        }
                        result.getRunTasks().add((Runnable) () -> MessageSender.sendTransactionNormalSellingNotice(getTrader().getName(), owner.getPlayerUUID(), item, price - tax));
                        trader.setBalance(currency, trader.getBalance(currency) - price);
                        MerchantGroup group = trader.getGroup();
                        Mailbox mailbox;
                        ItemMail mail;
                        if (ConfigFile.GLOBAL_MARKET.getProtectedConfig().getBoolean("Transaction.Selling.Send-To-Mailbox")) {
                            mailbox = trader.getMailbox();
                            MessageSender.reloadMailbox(mailbox, true);
                            mail = mailbox.addMail(getTrader().getUniqueId(), getTrader().getName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfSelling(), item, merchandise.getOwnerUUID(), merchandise.getOwnerName());
                            result.getRunTasks().add((Runnable) () -> {
                                MessageSender.sendShoppingSentToMailboxMessage(getTrader(), mail);
                                Mailbox.record(mail, null);
                            });
                            result.setMail(mail);
                        } else if (getTrader().getInventory().firstEmpty() != -1) {
                            for (ItemStack leftover : getTrader().getInventory().addItem(new ItemStack(item)).values()) {
                                mailbox = trader.getMailbox();
                                MessageSender.reloadMailbox(mailbox, true);
                                ItemMail leftoverMail = mailbox.addMail(getTrader().getUniqueId(), getTrader().getName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfSelling(), leftover, merchandise.getOwnerUUID(), merchandise.getOwnerName());
                                result.setMail(leftoverMail);
                                result.getRunTasks().add((Runnable) () -> {
                                    MessageSender.sendShoppingSentToMailboxMessage(getTrader(), leftoverMail);
                                    Mailbox.record(leftoverMail, null);
                                });
                            }
                        } else {
                            mailbox = trader.getMailbox();
                            MessageSender.reloadMailbox(mailbox, true);
                            mail = mailbox.addMail(getTrader().getUniqueId(), getTrader().getName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfSelling(), item, merchandise.getOwnerUUID(), merchandise.getOwnerName());
                            result.setMail(mail);
                            result.getRunTasks().add((Runnable) () -> {
                                MessageSender.sendShoppingSentToMailboxMessage(getTrader(), mail);
                                Mailbox.record(mail, null);
                            });
                        }
                        result.setResultType(TransactionResultType.SUCCESSFUL);
                        // The amount reports the full stack, since the whole listing changed
                        // hands.
                        result.setAmount(item.getAmount());
                        result.setRetail(false);
                        result.setItem(item);
                        result.setMerchandiseType(MerchandiseType.SELLING);
                        result.setAction(TransactionAction.ORIGINAL);
                        result.setPrice(price);
                        result.setTrader(trader);
                        result.setMerchant(owner);
                        record(result);
                        return result;
                    }
                // PURCHASING: the owner wants items. The player supplies them and is paid, and the
                // items are mailed to the owner.
                case PURCHASING:
                    market = GlobalMarket.getGlobalMarket();
                    if (isRetail) {
                        boolean success = true;
                        double refund;
                        ItemStack retailItem = new ItemStack(item);
                        retailItem.setAmount(amount);
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            // refund is the listing's whole-stack price, returned below to the
                            // owner as a deposit.
                            refund = merchandise.getPrice();
                            if (item.getAmount() > amount) {
                                item.setAmount(item.getAmount() - amount);
                                success = market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString());
                                // The first partial sale disables whole-stack selling by setting
                                // the price to -1. Later partial sales see -1 and skip this block.
                                if (merchandise.getPrice() != -1) {
                                    merchandise.setPrice(-1);
                                    // A second save persists the cleared price, and the owner gets
                                    // the former price back only if this save succeeds.
                                    boolean s = market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString());
                                    if (s) {
                                        owner.setBalance(currency, owner.getBalance(currency) + refund);
                                        if (refund != 0) {
                                            result.getRunTasks().add((Runnable) () -> MessageSender.sendDepositRefundRetail(owner.getPlayerUUID(), item, refund));
                                        }
                                    }
                                }
                            } else {
                                if (market.removeMerchandise(merchandise.getMerchandiseUID())) {
                                    success = true;
                                    // Selling the last items also returns the deposit, unless it
                                    // is 0 or was already cleared to -1.
                                    if (refund != 0 && refund != -1) {
                                        owner.setBalance(currency, owner.getBalance(currency) + refund);
                                        result.getRunTasks().add((Runnable) () -> MessageSender.sendDepositRefundRetail(owner.getPlayerUUID(), item, refund));
                                    }
                                } else {
                                    market.reloadMarket();
                                    result.setResultType(TransactionResultType.NOT_EXIST);
                                    return result;
                                }
                            }
                        }
                        if (success) {
                            // Removal from the player's inventory is queued, while the payment
                            // just below is made now.
                            result.getRunTasks().add((Runnable) () -> MessageSender.removeItemsOfType(trader.getPlayer(), item.getType(), item.getData().getData(), item.getItemMeta(), Merchandise.comparisonMeta(), amount));
                            // Payment is amount times retail price; for example 10 items at 2 pays
                            // 20.
                            trader.setBalance(currency, trader.getBalance(currency) + amount * retailPrice);
                            Mailbox mailbox = owner.getMailbox();
                            MerchantGroup group = owner.getGroup();
                            MessageSender.reloadMailbox(mailbox, true);
                            // Items always go to the owner's mailbox, with expiry taken from the
                            // owner group's purchasing setting.
                            ItemMail mail = mailbox.addMail(owner.getPlayerUUID(), owner.getPlayerName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfPurchasing(), retailItem, getTrader().getUniqueId(), getTrader().getName());
                            result.getRunTasks().add((Runnable) () -> {
                                MessageSender.sendTransactionRetailPurchasingNotice(getTrader().getName(), owner.getPlayerUUID(), mail, amount * retailPrice, amount);
                                Mailbox.record(mail, null);
                            });
                            result.setMail(mail);
                            result.setResultType(TransactionResultType.SUCCESSFUL);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(retailItem);
                            result.setMerchandiseType(MerchandiseType.PURCHASING);
                            result.setAction(TransactionAction.RETAIL);
                            result.setPrice(amount * retailPrice);
                            result.setTrader(trader);
                            result.setMerchant(owner);
                            record(result);
                        } else {
                            result.setResultType(TransactionResultType.FAILED);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(retailItem);
                            result.setMerchandiseType(MerchandiseType.PURCHASING);
                            result.setAction(TransactionAction.RETAIL);
                            result.setPrice(amount * retailPrice);
                            result.setTrader(trader);
                            result.setMerchant(owner);
                            market.reloadMarket();
                        }
                        return result;
                    }
                    else {
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            // On a whole-stack sale the owner gets back the retail deposit for the
                            // full stack; for example retail price 2 on 64 items returns 128, and
                            // -1 returns nothing. It is worked out before the listing is removed.
                            double refund = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * item.getAmount() : 0;
                            if (market.removeMerchandise(merchandise.getMerchandiseUID())) {
                            } else {
                                market.reloadMarket();
                                result.setResultType(TransactionResultType.NOT_EXIST);
                                return result;
                            }
                            if (refund != 0) {
                                owner.setBalance(currency, owner.getBalance(currency) + refund);
                                result.getRunTasks().add((Runnable) () -> MessageSender.sendDepositRefundWholesale(owner.getPlayerUUID(), item, refund));
                            }
                        }
                        // The whole stack is matched against the player's inventory, and removal
                        // is queued as in the retail case.
                        result.getRunTasks().add((Runnable) () -> MessageSender.removeItems(trader.getPlayer(), item, Merchandise.comparisonMeta()));
                        // The supplier is credited the whole-stack price immediately.
                        trader.setBalance(currency, trader.getBalance(currency) + price);
                        Mailbox mailbox = owner.getMailbox();
                        MessageSender.reloadMailbox(mailbox, true);
                        MerchantGroup group = owner.getGroup();
                        ItemMail mail = mailbox.addMail(owner.getPlayerUUID(), owner.getPlayerName(), ItemMailType.FROM_TRANSACTION, System.currentTimeMillis(), group.getExpirationTimeOfPurchasing(), item, getTrader().getUniqueId(), getTrader().getName());
                        result.getRunTasks().add((Runnable) () -> {
                            MessageSender.sendTransactionNormalPurchasingNotice(getTrader().getName(), owner.getPlayerUUID(), mail, price);
                            Mailbox.record(mail, null);
                        });
                        result.setMail(mail);
                        result.setResultType(TransactionResultType.SUCCESSFUL);
                        result.setAmount(item.getAmount());
                        result.setRetail(false);
                        result.setItem(item);
                        result.setMerchandiseType(MerchandiseType.PURCHASING);
                        result.setAction(TransactionAction.ORIGINAL);
                        result.setPrice(price);
                        result.setTrader(trader);
                        result.setMerchant(owner);
                        record(result);
                        return result;
                    }
                // Other types leave the switch and end as NOT_EXIST below.
                default:
            }
        } else {
            // The failure type names what was missing: money for a buyer, items for a supplier.
            // Other types fall through to NOT_EXIST.
            switch (merchandise.getMerchandiseType()) {
                case SELLING:
                    result.setResultType(TransactionResultType.CANT_AFFORD_BY_MONEY);
                    return result;
                case PURCHASING:
                    result.setResultType(TransactionResultType.CANT_AFFORD_BY_ITEM);
                    return result;
            }
        }
        result.setResultType(TransactionResultType.NOT_EXIST);
        return result;
    }
    
    /**
     * Resolves the player's Merchant and delegates; confirm calls the two-argument form with the
     * Merchant it has already reloaded.
     */
    public boolean canAfford(Currency currency) {
        Merchant trader = Merchant.getMerchant(this.trader);
        return canAfford(currency, trader);
    }
    
    /**
     * Returns false when no player is set or for any type other than SELLING and PURCHASING. A
     * buyer needs at least retail price times amount (10 at 2 needs 20) or the whole price. A
     * supplier needs the matching items, compared with Merchandise.comparisonMeta().
     */
    public boolean canAfford(Currency currency, Merchant trader) {
        ItemStack item = merchandise.getItem();
        if (this.trader != null) {
            switch (merchandise.getMerchandiseType()) {
                case SELLING:
                    if (isRetail) {
                        return trader.getBalance(currency) >= merchandise.getRetailPrice() * amount;
                    }
                    else {
                        return trader.getBalance(currency) >= merchandise.getPrice();
                    }
                case PURCHASING:
                    if (isRetail) {
                        ItemStack item1 = new ItemStack(merchandise.getItem());
                        item1.setAmount(amount);
                        return MessageSender.hasEnoughItems(getTrader(), item1, Merchandise.comparisonMeta());
                    }
                    else {
                        return MessageSender.hasEnoughItems(getTrader(), item, Merchandise.comparisonMeta());
                    }
            }
        }
        return false;
    }
    
    /**
     * Logs only when the result is non-null and both the recorder and transaction records are
     * enabled. If logging fails, the record's JSON is sent to the console.
     */
    public void record(TransactionResult result) {
        if (result != null && Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.TRANSACTION_RECORD)) {
            Recorder recorder = Recorder.getRecorder();
            // Time, trader identity, price and action come from the result and the listing from
            // this transaction. result.getTrader() must already be set, which confirm does before
            // each record call.
            TransactionRecord record = new TransactionRecord(System.currentTimeMillis(), result.getTrader().getPlayerUUID(), result.getTrader().getPlayerName(), result.getPrice(), getMerchandise(), result.getAction());
            if (!recorder.logRecord(record)) {
                Map<String, Object> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{record}", record.getJSONObject().toJSONString());
                Messages.sendConsoleFormattedMessage("CreateRecordFailed", placeholders);
            }
        }
    }
    
    /**
     * Get the {@link Merchandise} of this transaction.
     * 
     * @return the {@link Merchandise} of this transaction
     */
    public Merchandise getMerchandise() {
        return merchandise;
    }
    
    public Player getTrader() {
        return trader;
    }
    
    public boolean isRetail() {
        return isRetail;
    }
    
    public int getAmount() {
        return amount;
    }
}
