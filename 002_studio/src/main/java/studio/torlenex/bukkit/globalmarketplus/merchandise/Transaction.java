/*
 * Carries out one player's trade against a market listing and reports the outcome as a
 * TransactionResult. A Transaction is built either for the whole listing or for a clamped part of
 * it. confirm then checks the listing, asks canAfford whether the trader can pay in money or
 * items, updates or removes the listing in GlobalMarket, moves balances through Merchant and
 * MarketUtils, and delivers goods to an inventory or a Mailbox. Mail delivery fires a NewMailEvent
 * inside AsyncTaskThread.executeSync and stores the mail inside a nested executeAsync, while
 * follow-ups such as notices, item removal and mail records are queued as run tasks on the result
 * instead of running at once. Successful trades are logged through record when the Recorder allows
 * it.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.api.event.NewMailEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.core.records.TransactionRecord;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.util.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

/**
 * Holds one pending trade: the listing, the acting player and, for a partial trade, how many units
 * move. The fields are final, so every call to confirm sees the same amount and retail flag, but
 * the listing object itself is mutated and saved by confirm.
 */
public class Transaction {
    
    /**
     * Listing being traded; its stack, prices and options are read, and for limited listings
     * shrunk, repriced or removed, during confirm.
     */
    private final Merchandise merchandise;
    
    /**
     * Player who buys from a SELLING listing or supplies items to a PURCHASING listing; a null
     * player makes confirm return FAILED and canAfford return false.
     */
    private final Player trader;
    
    /**
     * True for a partial trade priced per unit with the retail price, false for taking the whole
     * listing at its full price.
     */
    private final boolean isRetail;
    
    /**
     * Units moved in a retail trade after clamping in the constructor; stays 0 for a whole-listing
     * trade.
     */
    private final int amount;
    
    /**
     * Builds a whole-listing trade: amount 0 and isRetail false, so confirm uses the full price
     * and the listing's entire stack.
     */
    public Transaction(Merchandise merchandise, Player trader) {
        this.merchandise = merchandise;
        this.trader = trader;
        this.amount = 0;
        this.isRetail = false;
    }
    
    /**
     * Builds a partial trade, clamping the requested amount to what the listing can give.
     */
    public Transaction(Merchandise merchandise, Player trader, int amount) {
        this.merchandise = merchandise;
        this.trader = trader;
        ItemStack item = merchandise.getItem();
        // A limited listing can give at most its current stack size; e.g. a stack of 16 with a
        // request of 40 yields amount 16, and a request of -3 yields 1.
        if (!merchandise.getMerchandiseOption().isUnlimited()) {
            if (amount > item.getAmount()) {
                this.amount = item.getAmount();
            } else if (amount < 0) {
                this.amount = 1;
            } else {
                this.amount = amount;
            }
        } else {
            // An unlimited listing has no stock to run out, so the cap is the item's max stack
            // size instead; with a max of 64 a request of 100 becomes 64.
            if (amount < 0) {
                this.amount = 1;
            } else if (amount > item.getMaxStackSize()) {
                this.amount = item.getMaxStackSize();
            } else {
                this.amount = amount;
            }
        }
        // The flag tests the requested value, not the clamped one: a request of 0 leaves amount 0
        // and a whole-listing trade, while any negative request becomes a retail trade of one
        // unit.
        this.isRetail = amount != 0;
    }
    
    /**
     * Runs the trade and returns its result, with a distinct result type for each early exit.
     * isNotifyChangedBalance is passed through to every balance change. Work placed in the
     * result's run tasks, such as notices, taking items from the supplier and mail records, is
     * only added here, never executed.
     */
    public TransactionResult confirm(boolean isNotifyChangedBalance) {
        ConfigFile config = ConfigFile.GLOBAL_MARKET;
        TransactionResult result = new TransactionResult(this);
        // Guards run in this order, so a null trader reports FAILED even when the listing is also
        // null, and an expired bidding listing reports UNSUPPORT rather than EXPIRED.
        if (trader == null) {
            result.setResultType(TransactionResultType.FAILED);
            return result;
        }
        if (merchandise == null) {
            result.setResultType(TransactionResultType.NOT_EXIST);
            return result;
        }
        if (merchandise.getMerchandiseType().equals(MerchandiseType.BIDDING)) {
            result.setResultType(TransactionResultType.UNSUPPORT);
            return result;
        }
        if (merchandise.isExpired()) {
            result.setResultType(TransactionResultType.EXPIRED);
            return result;
        }
        // With multiple currencies on, the listing's own currency is used; otherwise every trade
        // settles in the system currency.
        Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
        Merchant merchant = Merchant.getMerchant(trader);
        Merchant owner = Merchant.getMerchant(merchandise.getOwnerUUID());
        // Both sides are reloaded before canAfford reads the trader's balance and before either
        // balance is changed.
        MarketUtils.reloadMerchantData(owner, true);
        MarketUtils.reloadMerchantData(merchant, true);
        // item is the listing's live stack, not a copy; retail branches shrink it in place, and
        // the whole-listing branches hand this same object to the mail event.
        ItemStack item = merchandise.getItem();
        // Read once here, before any branch changes the listing; price is the whole-listing price
        // and retailPrice is per unit, multiplied by amount in retail trades.
        double price = merchandise.getPrice();
        double retailPrice = merchandise.getRetailPrice();
        // Affordability means money for SELLING listings and items for PURCHASING listings.
        if (canAfford(currency, merchant)) {
            switch (merchandise.getMerchandiseType()) {
                // SELLING: the trader pays and receives the listed item.
                case SELLING: {
                    GlobalMarket market = GlobalMarket.getGlobalMarket();
                    // Retail buy: a copy sized to amount goes to the buyer and the listing keeps
                    // the remainder.
                    if (isRetail) {
                        // i is the NBT-preserving copy sized to amount that is delivered; item
                        // stays the listing's stack.
                        ItemStack i = MarketUtils.cloneWithNBT(item);
                        i.setAmount(amount);
                        boolean isRemove = false;
                        // For a limited listing, a buy smaller than the stack shrinks and saves
                        // it, while a buy of the rest removes it. If that removal fails the
                        // listing is treated as gone: the market is reloaded and NOT_EXIST
                        // returned before any money moves.
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            if (item.getAmount() > amount) {
                                item.setAmount(item.getAmount() - amount);
                                // isRemove here holds the outcome of saving the shrunk listing,
                                // not of a removal; a failed save leads to the FAILED branch
                                // below.
                                isRemove = market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString());
                            } else {
                                isRemove = market.removeMerchandise(merchandise.getMerchandiseUID());
                                if (!isRemove) {
                                    market.reloadMarket();
                                    result.setResultType(TransactionResultType.NOT_EXIST);
                                    return result;
                                }
                            }
                        } else {
                            // Unlimited listings are never shrunk or removed, so the trade always
                            // proceeds.
                            isRemove = true;
                        }
                        if (isRemove) {
                            // Tax is deducted from the seller's proceeds here only when
                            // MarketUtils reports that taxes are not applied after the
                            // transaction; otherwise the full proceeds go to
                            // changeBalanceForMerchandise.
                            double tax = 0.0;
                            if (!MarketUtils.isTransactionAfterTaxes()) {
                                // The rate comes from the group of merchandise.getMerchant().
                                // Example: retail price 10, amount 3, rate 0.05 gives tax 1.5, and
                                // the seller is credited 30 - 1.5 = 28.5. A retail price of -1
                                // yields no tax.
                                tax = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * amount * merchandise.getMerchant().getGroup().getTaxRate_Selling(currency) : 0;
                                // With PLAYERPOINTS and a non-zero rate, a computed tax of exactly
                                // 0 is raised to 1.
                                if (tax == 0 && (currency.equals(Currency.PLAYERPOINTS) && merchandise.getMerchant().getGroup().getTaxRate_Selling(currency) != 0)) {
                                    tax = 1;
                                }
                                // The running tax total is stored on the listing and saved before
                                // the seller is credited.
                                merchandise.setTaxed(merchandise.getTaxed() + tax);
                                market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString());
                                MarketUtils.changeBalance(owner, currency, amount * retailPrice - tax, BalanceChangeType.TRANSACTION, merchant, "MERCHANDISE_UID:" + merchandise.getMerchandiseUID(), isNotifyChangedBalance);
                            } else {
                                MarketUtils.changeBalanceForMerchandise(owner, currency, amount * retailPrice, BalanceChangeType.TRANSACTION, merchant, merchandise, isNotifyChangedBalance);
                            }
                            // Copied into an effectively final local so the queued notice can
                            // capture it; the notice reports the seller's net gain.
                            double finalTax = tax;
                            result.getRunTasks().add(() -> {
                                MarketUtils.notifyTransactionRetailSelling(trader.getName(), owner.getPlayerUUID(), item, amount * retailPrice - finalTax, amount);
                            });
                            // The buyer is charged the gross amount * retailPrice; only the
                            // seller's side is reduced by tax.
                            merchant.setBalance(currency, merchant.getBalance(currency) - amount * retailPrice, BalanceChangeType.TRANSACTION, owner, "MERCHANDISE_UID:" + merchandise.getMerchandiseUID(), isNotifyChangedBalance);
                            MerchantGroup group = merchant.getGroup();
                            // With Send-To-Mailbox on, goods always go to the buyer's mailbox;
                            // otherwise they go into the inventory when they fit, and to the
                            // mailbox as a fallback.
                            if (config.getProtectedConfig().getBoolean("Transaction.Selling.Send-To-Mailbox")) {
                                Mailbox mailbox = merchant.getMailbox();
                                MarketUtils.reloadMailbox(mailbox, true);
                                // The NewMailEvent is fired inside executeSync and the mail is
                                // stored inside a nested executeAsync. Listeners may change or
                                // cancel the event, and a cancelled event means no mail is
                                // created. The mail and its follow-up tasks are attached to result
                                // from inside these callbacks, not in line.
                                AsyncTaskThread.executeSync(() -> {
                                    // The buyer is the recipient and the listing owner the sender;
                                    // the expiry comes from the buyer's group selling expiration.
                                    NewMailEvent e = new NewMailEvent(trader.getUniqueId(), 
                                            trader.getName(), 
                                            ItemMailType.FROM_TRANSACTION, 
                                            System.currentTimeMillis(), 
                                            group.getExpirationTimeOfSelling(), 
                                            i, 
                                            merchandise.getOwnerUUID(), 
                                            merchandise.getOwnerName()
                                    );
                                    Bukkit.getPluginManager().callEvent(e);
                                    if (e.isCancelled()) {
                                        return;
                                    }
                                    AsyncTaskThread.executeAsync(() -> {
                                        // The mail is built from the event's getters, so changes
                                        // made by listeners take effect here.
                                        ItemMail mail = mailbox.addMail(e.getOwnerUUID(), 
                                                e.getOwnerName(), 
                                                e.getMailType(), 
                                                e.getSendingTime(), 
                                                e.getExpireTime(), 
                                                e.getItem(), 
                                                e.getSenderUUID(), 
                                                e.getSenderName(), 
                                                e.getAmount()
                                        );
                                        // A null mail leaves the result without mail and queues
                                        // neither the shopping notice nor the mail record.
                                        if (mail != null) {
                                            result.getRunTasks().add(() -> {
                                                MarketUtils.sendShoppingSentToMailbox(trader, mail);
                                                Mailbox.record(mail, null);
                                            });
                                            result.setMail(mail);
                                        }
                                    });
                                });
                            } else {
                                // Direct insertion needs both room in the inventory and amount no
                                // more than 64; larger amounts always go by mail.
                                if (MarketUtils.canFitItem(trader, i) && amount <= 64) {
                                    trader.getInventory().addItem(i);
                                } else {
                                    Mailbox mailbox = merchant.getMailbox();
                                    MarketUtils.reloadMailbox(mailbox, true);
                                    // Same event-then-store mail sequence as above, used when the
                                    // purchase cannot go into the inventory.
                                    AsyncTaskThread.executeSync(() -> {
                                        NewMailEvent e = new NewMailEvent(trader.getUniqueId(), 
                                                trader.getName(), 
                                                ItemMailType.FROM_TRANSACTION, 
                                                System.currentTimeMillis(), 
                                                group.getExpirationTimeOfSelling(), 
                                                i, 
                                                merchandise.getOwnerUUID(), 
                                                merchandise.getOwnerName()
                                        );
                                        Bukkit.getPluginManager().callEvent(e);
                                        if (e.isCancelled()) {
                                            return;
                                        }
                                        AsyncTaskThread.executeAsync(() -> {
                                            ItemMail mail = mailbox.addMail(e.getOwnerUUID(), 
                                                    e.getOwnerName(), 
                                                    e.getMailType(), 
                                                    e.getSendingTime(), 
                                                    e.getExpireTime(), 
                                                    e.getItem(), 
                                                    e.getSenderUUID(), 
                                                    e.getSenderName(), 
                                                    e.getAmount()
                                            );
                                            if (mail != null) {
                                                result.setMail(mail);
                                                result.getRunTasks().add(() -> {
                                                    MarketUtils.sendShoppingSentToMailbox(trader, mail);
                                                    Mailbox.record(mail, null);
                                                });
                                            }
                                        });
                                    });
                                }
                            }
                            // Success is set without waiting on the mail callbacks.
                            result.setResultType(TransactionResultType.SUCCESSFUL);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(i);
                            result.setMerchandiseType(MerchandiseType.SELLING);
                            result.setAction(TransactionAction.RETAIL);
                            // The recorded price is the buyer's gross payment, e.g. 3 units at 10
                            // gives 30, not the seller's taxed share.
                            result.setPrice(amount * retailPrice);
                            result.setTrader(merchant);
                            result.setMerchant(owner);
                            record(result);
                        } else {
                            // Reached only when saving a shrunk limited listing fails; the balance
                            // steps are skipped and the market is reloaded.
                            result.setResultType(TransactionResultType.FAILED);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(i);
                            result.setMerchandiseType(MerchandiseType.SELLING);
                            result.setAction(TransactionAction.RETAIL);
                            result.setPrice(amount * retailPrice);
                            result.setTrader(merchant);
                            result.setMerchant(owner);
                            market.reloadMarket();
                        }
                        return result;
                    } else {
                        // Whole-listing buy: an unlimited listing stays listed, and
                        // short-circuiting means removeMerchandise is not called for it. A limited
                        // listing must be removed successfully, otherwise the market is reloaded
                        // and NOT_EXIST returned.
                        if (merchandise.getMerchandiseOption().isUnlimited() || market.removeMerchandise(merchandise.getMerchandiseUID())) {
                            double tax = 0.0;
                            if (!MarketUtils.isTransactionAfterTaxes()) {
                                // Example: price 200 at rate 0.1 gives tax 20, so the seller
                                // receives 180. Unlike the retail branch, this tax is not added to
                                // the listing's taxed total and there is no -1 price check.
                                tax = merchandise.getPrice() * merchandise.getMerchant().getGroup().getTaxRate_Selling(currency);
                                if (tax == 0 && (currency.equals(Currency.PLAYERPOINTS) && merchandise.getMerchant().getGroup().getTaxRate_Selling(currency) != 0)) {
                                    tax = 1;
                                }
                                MarketUtils.changeBalanceForMerchandise(owner, currency, price - tax, BalanceChangeType.TRANSACTION, merchant, merchandise, isNotifyChangedBalance);
                            } else {
                                // In after-tax mode the full price goes to
                                // changeBalanceForMerchandise.
                                MarketUtils.changeBalanceForMerchandise(owner, currency, price, BalanceChangeType.TRANSACTION, merchant, merchandise, isNotifyChangedBalance);
                            }
                            double finalTax = tax;
                            result.getRunTasks().add(() -> {
                                MarketUtils.notifyTransactionNormalSelling(trader.getName(), owner.getPlayerUUID(), item, price - finalTax);
                            });
                            // The buyer is charged the full listing price.
                            merchant.setBalance(currency, merchant.getBalance(currency) - price, BalanceChangeType.TRANSACTION, owner, "MERCHANDISE_UID:" + merchandise.getMerchandiseUID(), isNotifyChangedBalance);
                            MerchantGroup group = merchant.getGroup();
                            if (config.getProtectedConfig().getBoolean("Transaction.Selling.Send-To-Mailbox")) {
                                Mailbox mailbox = merchant.getMailbox();
                                MarketUtils.reloadMailbox(mailbox, true);
                                AsyncTaskThread.executeSync(() -> {
                                    // The listing's own stack, not a copy, is the mail item; the
                                    // buyer is the recipient.
                                    NewMailEvent e = new NewMailEvent(trader.getUniqueId(), 
                                            trader.getName(), 
                                            ItemMailType.FROM_TRANSACTION, 
                                            System.currentTimeMillis(), 
                                            group.getExpirationTimeOfSelling(), 
                                            item, 
                                            merchandise.getOwnerUUID(), 
                                            merchandise.getOwnerName()
                                    );
                                    Bukkit.getPluginManager().callEvent(e);
                                    if (e.isCancelled()) {
                                        return;
                                    }
                                    AsyncTaskThread.executeAsync(() -> {
                                        ItemMail mail = mailbox.addMail(e.getOwnerUUID(), 
                                                e.getOwnerName(), 
                                                e.getMailType(), 
                                                e.getSendingTime(), 
                                                e.getExpireTime(), 
                                                e.getItem(), 
                                                e.getSenderUUID(), 
                                                e.getSenderName(), 
                                                e.getAmount()
                                        );
                                        if (mail != null) {
                                            result.getRunTasks().add(() -> {
                                                MarketUtils.sendShoppingSentToMailbox(trader, mail);
                                                Mailbox.record(mail, null);
                                            });
                                            result.setMail(mail);
                                        }
                                    });
                                });
                            } else {
                                // canFitItem checks the whole stack, and the inventory receives a
                                // clone rather than the listing's stack object.
                                if (MarketUtils.canFitItem(trader, item)) {
                                    trader.getInventory().addItem(item.clone());
                                } else {
                                    Mailbox mailbox = merchant.getMailbox();
                                    MarketUtils.reloadMailbox(mailbox, true);
                                    AsyncTaskThread.executeSync(() -> {
                                        NewMailEvent e = new NewMailEvent(trader.getUniqueId(), 
                                                trader.getName(), 
                                                ItemMailType.FROM_TRANSACTION, 
                                                System.currentTimeMillis(), 
                                                group.getExpirationTimeOfSelling(), 
                                                item, 
                                                merchandise.getOwnerUUID(), 
                                                merchandise.getOwnerName()
                                        );
                                        Bukkit.getPluginManager().callEvent(e);
                                        if (e.isCancelled()) {
                                            return;
                                        }
                                        AsyncTaskThread.executeAsync(() -> {
                                            ItemMail mail = mailbox.addMail(e.getOwnerUUID(), 
                                                    e.getOwnerName(), 
                                                    e.getMailType(), 
                                                    e.getSendingTime(), 
                                                    e.getExpireTime(), 
                                                    e.getItem(), 
                                                    e.getSenderUUID(), 
                                                    e.getSenderName(), 
                                                    e.getAmount()
                                            );
                                            if (mail != null) {
                                                result.setMail(mail);
                                                result.getRunTasks().add(() -> {
                                                    MarketUtils.sendShoppingSentToMailbox(trader, mail);
                                                    Mailbox.record(mail, null);
                                                });
                                            }
                                        });
                                    });
                                }
                            }
                            result.setResultType(TransactionResultType.SUCCESSFUL);
                            // The recorded amount is the listing's whole stack size.
                            result.setAmount(item.getAmount());
                            result.setRetail(false);
                            result.setItem(item);
                            result.setMerchandiseType(MerchandiseType.SELLING);
                            result.setAction(TransactionAction.ORIGINAL);
                            result.setPrice(price);
                            result.setTrader(merchant);
                            result.setMerchant(owner);
                            record(result);
                        } else {
                            // Removing the limited listing failed, so it is treated as already
                            // taken.
                            market.reloadMarket();
                            result.setResultType(TransactionResultType.NOT_EXIST);
                        }
                        return result;
                    }
                }
                // PURCHASING: the listing is a buy order; the trader supplies items and is paid,
                // and the items are mailed to the listing owner.
                case PURCHASING: {
                    GlobalMarket market = GlobalMarket.getGlobalMarket();
                    if (isRetail) {
                        // i is the supplied portion, sized to amount, that is mailed to the owner.
                        ItemStack i = MarketUtils.cloneWithNBT(item);
                        i.setAmount(amount);
                        boolean isRemove = false;
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            // For limited orders the listing's price field is treated as a deposit
                            // refunded to the owner, and -1 marks it as absent or already
                            // refunded.
                            double deposit = merchandise.getPrice();
                            // Partial fill: the order shrinks and is saved. On the first partial
                            // fill price is then set to -1 and saved again, and only if that
                            // second save succeeds is the deposit refunded, so later fills skip
                            // the refund. Example: price 50, order of 20, fill of 5 leaves 15 and
                            // refunds 50 once.
                            if (item.getAmount() > amount) {
                                item.setAmount(item.getAmount() - amount);
                                isRemove = market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString());
                                if (merchandise.getPrice() != -1) {
                                    merchandise.setPrice(-1);
                                    if (market.saveMerchandise(merchandise.getMerchandiseUID(), UUID.randomUUID().toString())) {
                                        MarketUtils.changeBalanceForMerchandise(owner, currency, deposit, BalanceChangeType.REFUND, merchant, merchandise, isNotifyChangedBalance);
                                        // The refund call runs even for a deposit of 0; only the
                                        // notice is skipped.
                                        if (deposit != 0) {
                                            result.getRunTasks().add(() -> {
                                                MarketUtils.notifyDepositRefundRetail(owner.getPlayerUUID(), item, deposit);
                                            });
                                        }
                                    }
                                }
                            } else {
                                // The final fill removes the order. The deposit is refunded only
                                // when it is neither 0 nor -1, and the counterpart passed is the
                                // owner rather than the trader.
                                isRemove = market.removeMerchandise(merchandise.getMerchandiseUID());
                                if (isRemove) {
                                    if (deposit != 0 && deposit != -1) {
                                        MarketUtils.changeBalanceForMerchandise(owner, currency, deposit, BalanceChangeType.REFUND, owner, merchandise, isNotifyChangedBalance);
                                        result.getRunTasks().add(() -> {
                                            MarketUtils.notifyDepositRefundRetail(owner.getPlayerUUID(), item, deposit);
                                        });
                                    }
                                } else {
                                    // Removal failed, so the order is treated as gone before any
                                    // items are queued or the trader is paid.
                                    market.reloadMarket();
                                    result.setResultType(TransactionResultType.NOT_EXIST);
                                    return result;
                                }
                            }
                        } else {
                            // Unlimited orders are never shrunk, removed or refunded.
                            isRemove = true;
                        }
                        if (isRemove) {
                            // Taking the supplied items from the trader is queued on the result,
                            // not done here, while the payment below is made at once.
                            result.getRunTasks().add(() -> {
                                MarketUtils.takeItemAmount(merchant.getPlayer(), item, Merchandise.comparisonMeta(), MarketUtils.getItemNBT(item), amount);
                            });
                            // The trader is paid amount * retailPrice; e.g. 5 units at 4 gives 20.
                            merchant.setBalance(currency, merchant.getBalance(currency) + amount * retailPrice, BalanceChangeType.TRANSACTION, owner, "MERCHANDISE_UID:" + merchandise.getMerchandiseUID(), isNotifyChangedBalance);
                            // Goods go to the owner's mailbox using the owner's group purchasing
                            // expiration; PURCHASING has no inventory route.
                            Mailbox mailbox = owner.getMailbox();
                            MerchantGroup group = owner.getGroup();
                            MarketUtils.reloadMailbox(mailbox, true);
                            AsyncTaskThread.executeSync(() -> {
                                // The listing owner is the recipient and the trader the sender.
                                NewMailEvent e = new NewMailEvent(owner.getPlayerUUID(), 
                                        owner.getPlayerName(), 
                                        ItemMailType.FROM_TRANSACTION, 
                                        System.currentTimeMillis(), 
                                        group.getExpirationTimeOfPurchasing(), 
                                        i, 
                                        trader.getUniqueId(), 
                                        trader.getName()
                                );
                                Bukkit.getPluginManager().callEvent(e);
                                if (e.isCancelled()) {
                                    return;
                                }
                                AsyncTaskThread.executeAsync(() -> {
                                    ItemMail mail = mailbox.addMail(e.getOwnerUUID(), 
                                            e.getOwnerName(), 
                                            e.getMailType(), 
                                            e.getSendingTime(), 
                                            e.getExpireTime(), 
                                            e.getItem(), 
                                            e.getSenderUUID(), 
                                            e.getSenderName(), 
                                            e.getAmount()
                                    );
                                    // The owner's purchase notice and mail record are queued only
                                    // once the mail exists.
                                    if (mail != null) {
                                        result.getRunTasks().add(() -> {
                                            MarketUtils.notifyTransactionRetailPurchasing(trader.getName(), owner.getPlayerUUID(), mail, amount * retailPrice, amount);
                                            Mailbox.record(mail, null);
                                        });
                                        result.setMail(mail);
                                    }
                                });
                            });
                            // Success is set without waiting on the mail callbacks; the recorded
                            // price is the trader's gross payment.
                            result.setResultType(TransactionResultType.SUCCESSFUL);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(i);
                            result.setMerchandiseType(MerchandiseType.PURCHASING);
                            result.setAction(TransactionAction.RETAIL);
                            result.setPrice(amount * retailPrice);
                            result.setTrader(merchant);
                            result.setMerchant(owner);
                            record(result);
                        } else {
                            // Reached when saving the shrunk order fails; the trader is not paid,
                            // no items are queued for taking, and the market is reloaded.
                            result.setResultType(TransactionResultType.FAILED);
                            result.setAmount(amount);
                            result.setRetail(true);
                            result.setItem(i);
                            result.setMerchandiseType(MerchandiseType.PURCHASING);
                            result.setAction(TransactionAction.RETAIL);
                            result.setPrice(amount * retailPrice);
                            result.setTrader(merchant);
                            result.setMerchant(owner);
                            market.reloadMarket();
                        }
                        return result;
                    } else {
                        // Whole-order fill: a limited order is removed and its deposit refunded,
                        // while an unlimited one stays listed.
                        if (!merchandise.getMerchandiseOption().isUnlimited()) {
                            // The deposit here is retailPrice times the stack size, e.g. 5 * 16 =
                            // 80; a retail price of -1 means no deposit.
                            double deposit = merchandise.getRetailPrice() != -1 ? merchandise.getRetailPrice() * item.getAmount() : 0;
                            boolean isRemove = market.removeMerchandise(merchandise.getMerchandiseUID());
                            if (isRemove) {
                                // A zero deposit skips both the refund and its notice.
                                if (deposit != 0) {
                                    MarketUtils.changeBalanceForMerchandise(owner, currency, deposit, BalanceChangeType.REFUND, owner, merchandise, isNotifyChangedBalance);
                                    result.getRunTasks().add(() -> {
                                        MarketUtils.notifyDepositRefundWholesale(owner.getPlayerUUID(), item, deposit);
                                    });
                                }
                            } else {
                                market.reloadMarket();
                                result.setResultType(TransactionResultType.NOT_EXIST);
                                return result;
                            }
                        }
                        // Taking the whole stack from the trader is queued on the result, while
                        // the payment below happens at once.
                        result.getRunTasks().add(() -> {
                            MarketUtils.takeItems(merchant.getPlayer(), item, Merchandise.comparisonMeta());
                        });
                        // The trader is paid the full listing price.
                        merchant.setBalance(currency, merchant.getBalance(currency) + price, BalanceChangeType.TRANSACTION, owner, "MERCHANDISE_UID:" + merchandise.getMerchandiseUID(), isNotifyChangedBalance);
                        Mailbox mailbox = owner.getMailbox();
                        MarketUtils.reloadMailbox(mailbox, true);
                        MerchantGroup group = owner.getGroup();
                        AsyncTaskThread.executeSync(() -> {
                            // Same event-then-store mail sequence, with the order's own stack as
                            // the mail item.
                            NewMailEvent e = new NewMailEvent(owner.getPlayerUUID(), 
                                    owner.getPlayerName(), 
                                    ItemMailType.FROM_TRANSACTION, 
                                    System.currentTimeMillis(), 
                                    group.getExpirationTimeOfPurchasing(), 
                                    item, 
                                    trader.getUniqueId(), 
                                    trader.getName()
                            );
                            Bukkit.getPluginManager().callEvent(e);
                            if (e.isCancelled()) {
                                return;
                            }
                            AsyncTaskThread.executeAsync(() -> {
                                ItemMail mail = mailbox.addMail(e.getOwnerUUID(), 
                                        e.getOwnerName(), 
                                        e.getMailType(), 
                                        e.getSendingTime(), 
                                        e.getExpireTime(), 
                                        e.getItem(), 
                                        e.getSenderUUID(), 
                                        e.getSenderName(), 
                                        e.getAmount()
                                );
                                if (mail != null) {
                                    result.getRunTasks().add(() -> {
                                        MarketUtils.notifyTransactionNormalPurchasing(trader.getName(), owner.getPlayerUUID(), mail, price);
                                        Mailbox.record(mail, null);
                                    });
                                    result.setMail(mail);
                                }
                            });
                        });
                        result.setResultType(TransactionResultType.SUCCESSFUL);
                        // The recorded amount is the order's whole stack size.
                        result.setAmount(item.getAmount());
                        result.setRetail(false);
                        result.setItem(item);
                        result.setMerchandiseType(MerchandiseType.PURCHASING);
                        result.setAction(TransactionAction.ORIGINAL);
                        result.setPrice(price);
                        result.setTrader(merchant);
                        result.setMerchant(owner);
                        record(result);
                        return result;
                    }
                }
            }
        } else {
            // Not affordable: for SELLING the trader lacks money, for PURCHASING the trader lacks
            // items.
            switch (merchandise.getMerchandiseType()) {
                case SELLING:{
                    result.setResultType(TransactionResultType.CANT_AFFORD_BY_MONEY);
                    return result;
                }
                case PURCHASING: {
                    result.setResultType(TransactionResultType.CANT_AFFORD_BY_ITEM);
                    return result;
                }
            }
        }
        // Reached only when the type is neither SELLING nor PURCHASING, whether or not canAfford
        // passed.
        result.setResultType(TransactionResultType.NOT_EXIST);
        return result;
    }
    
    /**
     * Convenience form that looks up the Merchant for the stored player.
     */
    public boolean canAfford(Currency currency) {
        return canAfford(currency, Merchant.getMerchant(trader));
    }
    
    /**
     * Checks whether the trader can cover this trade. The Merchant parameter shadows the trader
     * field: money is read from the parameter, while the null guard and item checks use the stored
     * Player. Returns false for a null player and for types other than SELLING and PURCHASING.
     */
    public boolean canAfford(Currency currency, Merchant trader) {
        ItemStack item = merchandise.getItem();
        if (this.trader != null) {
            switch (merchandise.getMerchandiseType()) {
                case SELLING: {
                    if (isRetail) {
                        // A retail buy needs retailPrice * amount, e.g. 10 * 3 = 30.
                        return trader.getBalance(currency) >= (merchandise.getRetailPrice() * amount);
                    } else {
                        // A whole buy needs the full price.
                        return trader.getBalance(currency) >= merchandise.getPrice();
                    }
                }
                case PURCHASING: {
                    if (isRetail) {
                        // A partial supply needs amount matching units in the player's inventory,
                        // compared against an NBT-preserving copy using
                        // Merchandise.comparisonMeta().
                        ItemStack i = MarketUtils.cloneWithNBT(merchandise.getItem());
                        i.setAmount(amount);
                        return MarketUtils.hasItemAmount(this.trader, i, Merchandise.comparisonMeta());
                    } else {
                        // A whole supply needs the entire listing stack.
                        return MarketUtils.hasItemAmount(this.trader, item, Merchandise.comparisonMeta());
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Writes a transaction record when the Recorder and TRANSACTION_RECORD are both enabled; a
     * null result is ignored. confirm calls it on every SUCCESSFUL path.
     */
    public void record(TransactionResult result) {
        if (result != null) {
            if (Recorder.isRecorderEnabled() && Recorder.isRecordEnabled(RecordType.TRANSACTION_RECORD)) {
                Recorder recorder = Recorder.getRecorder();
                // Trader, price and action come from the result, and the timestamp is taken at
                // recording time.
                TransactionRecord record = new TransactionRecord(System.currentTimeMillis(),
                        result.getTrader().getPlayerUUID(),
                        result.getTrader().getPlayerName(),
                        result.getPrice(),
                        merchandise,
                        result.getAction()
                );
                // When the recorder rejects the record, its JSON form is put into the {record}
                // placeholder and the CreateRecordFailed error is sent; the trade itself is not
                // undone.
                if (!recorder.addRecord(record)) {
                    Map placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{record}", record.toJson().toJSONString());
                    MessageUtil.sendErrorMessage("CreateRecordFailed", placeholders);
                }
            }
        }
    }

    /**
     * Returns the listing given at construction, whose stack and price confirm may have changed.
     */
    public Merchandise getMerchandise() {
        return merchandise;
    }

    public Player getTrader() {
        return trader;
    }

    /**
     * False when the two-argument constructor was used or the amount constructor received 0.
     */
    public boolean isRetail() {
        return isRetail;
    }

    /**
     * The clamped unit count, or 0 for whole-listing trades.
     */
    public int getAmount() {
        return amount;
    }

}
