/*
 * Carries the outcome of Auction.confirm back to its caller. It holds the auction, result type,
 * price, extra tax, mailed item, mail, seller and top bidder. It also holds a list of Runnables
 * that confirm queues instead of running itself. For outcomes other than SUCCESSFUL, confirm sets
 * only the type, so the other fields keep their null or zero defaults.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise.auction;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;

public class AuctionResult {

    private final Auction auction;
    private double price = 0;
    private double extraTaxed = 0;
    private ItemStack item = null;
    private ItemMail mail = null;
    /**
     * The winning bidder's Merchant; record reads its UUID and name, so it must be set before a
     * result is passed there.
     */
    private Merchant topBidder = null;
    /**
     * The seller, as confirm sets it, not the buyer.
     */
    private Merchant merchant = null;
    private AuctionResultType resultType = null;
    /**
     * Tasks the caller is expected to run. confirm adds one on success, sending the mailbox notice
     * and recording the mail.
     */
    private List<Runnable> runTasks = new ArrayList<>();

    public AuctionResult(Auction auction) {
        this.auction = auction;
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

    public List<Runnable> getRunTasks() {
        return runTasks;
    }

    public void setRunTasks(List<Runnable> runTasks) {
        this.runTasks = runTasks;
    }

}
