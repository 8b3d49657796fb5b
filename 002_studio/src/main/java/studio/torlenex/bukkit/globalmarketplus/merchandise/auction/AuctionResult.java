/*
 * Settles an auction and carries the outcome. The static confirm looks up the listing and returns
 * early with FAILED, NO_BIDDER or EXPIRED; otherwise it removes the listing, credits the seller
 * the bid minus tax, and schedules delivery of the item to the top bidder's mailbox. The result
 * object collects the price, the tax, the item, both merchants and the result type. The mail and a
 * follow-up notification task are attached later from scheduled tasks.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.auction;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.NewMailEvent;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class AuctionResult {
    
    /**
     * May be null when confirm found no listing under the UID.
     */
    private final Auction auction;
    private double price = 0d;
    private double extraTaxed = 0d;
    private ItemStack item = null;
    private ItemMail mail = null;
    private Merchant topBidder = null;
    private Merchant merchant = null;
    private AuctionResultType resultType = null;
    /**
     * Runnables for the caller to run after settlement; confirm adds one that notifies the buyer
     * and records the mail, but only once the mail has been created.
     */
    private List runTasks = new ArrayList();
    
    public AuctionResult(Auction auction) {
        this.auction = auction;
    }
    
    public static AuctionResult confirm(long merchandiseUID, boolean allowExpired, boolean sendNotification) {
        final GlobalMarket globalMarket = GlobalMarket.getGlobalMarket();
        MarketUtils.reloadGlobalMarket(globalMarket, true);
        // A null lookup passes through the cast unchanged and is reported as FAILED just below.
        final Auction merchandise = (Auction)globalMarket.getMerchandise(merchandiseUID);
        final AuctionResult result = new AuctionResult(merchandise);
        if (merchandise == null) {
            result.setResultType(AuctionResultType.FAILED);
            return result;
        } else if (merchandise.getTopBidder() == null) {
            result.setResultType(AuctionResultType.NO_BIDDER);
            return result;
        } else if (merchandise.isExpired() && !allowExpired) {
            result.setResultType(AuctionResultType.EXPIRED);
            return result;
        }
        // With multiple currencies turned off, the sale settles in the system currency whatever
        // the listing's own currency is.
        final Currency currency = Currency.useMultipleCurrency() ? merchandise.getCurrency() : Currency.getSystemCurrency();
        final Merchant merchant = Merchant.getMerchant(merchandise.getTopBidder());
        final Merchant merchant1 = Merchant.getMerchant(merchandise.getOwnerUUID());
        MarketUtils.reloadMerchantData(merchant1, true);
        MarketUtils.reloadMerchantData(merchant, true);
        final ItemStack stack = MarketUtils.cloneWithNBT(merchandise.getItem());
        // Removal gates the whole settlement: if it returns false, no balance changes, no mail is
        // scheduled, and the result is FAILED.
        if (globalMarket.removeMerchandise(merchandise.getMerchandiseUID())) {
            // Tax is the bid times the seller group's bidding rate minus the listing's taxed
            // amount; for example, a 100 bid at rate 0.05 with taxed 2 gives 5 - 2 = 3, and the
            // seller is credited 97.
            double tax = merchandise.getBiddingPrice() * merchant1.getGroup().getTaxRate_Bidding(currency) - merchandise.getTaxed();
            // Player points charge at least one point when a bidding tax rate applies
            if (tax == 0d && currency.equals(Currency.PLAYERPOINTS) && merchant1.getGroup().getTaxRate_Bidding(currency) != 0) {
                tax = 1d;
            }
            // The seller receives the bid minus the tax, and the top bidder is passed in as the
            // other party of the transaction.
            MarketUtils.changeBalanceForMerchandise(merchant1, currency, merchandise.getBiddingPrice() - tax, BalanceChangeType.TRANSACTION, merchant, merchandise, sendNotification);
            final MerchantGroup group = merchant.getGroup();
            final Player player = merchant.getPlayer();
            final Mailbox mailbox = merchant.getMailbox();
            MarketUtils.reloadMailbox(mailbox, true);
            // The mail event is fired in a sync task and the mailbox write then moves to an async
            // task; both may run after confirm returns, so getMail can still be null and runTasks
            // empty when the caller first reads them.
            AsyncTaskThread.executeSync(() -> {
                final NewMailEvent e = new NewMailEvent(merchant.getPlayerUUID(), merchant.getPlayerName(), ItemMailType.FROM_AUCTION, System.currentTimeMillis(), group.getExpirationTimeOfMail(), stack, merchandise.getOwnerUUID(), merchandise.getOwnerName());
                Bukkit.getPluginManager().callEvent(e);
                // A cancelled event stops here: no mail is created and no run task is added.
                if (e.isCancelled()) {
                    return;
                }
                AsyncTaskThread.executeAsync(() -> {
                    // The mail is built from the event's values rather than from the local
                    // variables captured above.
                    final ItemMail mail = mailbox.addMail(e.getOwnerUUID(), e.getOwnerName(), e.getMailType(), e.getSendingTime(), e.getExpireTime(), e.getItem(), e.getSenderUUID(), e.getSenderName(), e.getAmount());
                    if (mail == null) {
                        return;
                    }
                    // The buyer notification and the mail record are deferred into runTasks
                    // instead of running here.
                    result.getRunTasks().add((Runnable) () -> {
                        MarketUtils.sendShoppingSentToMailbox(player, mail);
                        Mailbox.record(mail, null);
                    });
                    result.setMail(mail);
                });
            });
            // Unlike mail, these fields are set before confirm returns, so they are ready as soon
            // as the caller gets the result.
            result.setResultType(AuctionResultType.SUCCESSFUL);
            result.setItem(stack);
            result.setMerchant(merchant1);
            result.setExtraTaxed(tax);
            result.setPrice(merchandise.getBiddingPrice());
            result.setTopBidder(merchant);
        } else {
            result.setResultType(AuctionResultType.FAILED);
        }
        return result;
    }
    
    public Auction getAuction() {
        return auction;
    }
    
    public double getPrice() {
        return price;
    }
    
    public void setPrice(double price) {
        this.price = price;
    }
    
    public double getExtraTaxed() {
        return extraTaxed;
    }
    
    public void setExtraTaxed(double extraTaxed) {
        this.extraTaxed = extraTaxed;
    }
    
    public ItemStack getItem() {
        return item;
    }
    
    public void setItem(ItemStack item) {
        this.item = item;
    }
    
    public ItemMail getMail() {
        return mail;
    }
    
    public void setMail(ItemMail mail) {
        this.mail = mail;
    }
    
    public Merchant getTopBidder() {
        return topBidder;
    }
    
    public void setTopBidder(Merchant topBidder) {
        this.topBidder = topBidder;
    }
    
    public Merchant getMerchant() {
        return merchant;
    }
    
    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }
    
    public AuctionResultType getResultType() {
        return resultType;
    }
    
    public void setResultType(AuctionResultType resultType) {
        this.resultType = resultType;
    }
    
    public List getRunTasks() {
        return runTasks;
    }
    
    public void setRunTasks(List runTasks) {
        this.runTasks = runTasks;
    }
    
}
