/*
 * Mutable outcome of Transaction.confirm. A completed trade records the quantity, price, item,
 * mail, both merchants and a list of deferred tasks. Early failures set only the result type and
 * leave the other fields at their defaults.
 */
package studio.torlenex.bukkit.globalmarketplus.merchandise;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;

public class TransactionResult {
    
    /**
     * The transaction this result belongs to, fixed at construction.
     */
    private final Transaction transaction;
    private int amount = 0;
    /**
     * Total money moved by the trade, for example amount times retail price for a retail trade.
     */
    private double price = 0;
    private boolean retail = false;
    private ItemStack item = null;
    /**
     * Mail created for delivery; when several leftover mails are made, this is the last one.
     */
    private ItemMail mail = null;
    /**
     * Merchant account of the player who confirmed the trade; merchant below holds the listing
     * owner's account.
     */
    private Merchant trader = null;
    private Merchant merchant = null;
    private MerchandiseType merchandiseType = null;
    private TransactionAction action = null;
    /**
     * Null until confirm assigns it; every return path in confirm sets it.
     */
    private TransactionResultType resultType = null;
    /**
     * Work confirm queues instead of doing itself: notices, mail records and removal of items from
     * a supplier's inventory.
     */
    private final List<Runnable> runTasks = new ArrayList<>();
    public TransactionResult(Transaction t) {
        transaction = t;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isRetail() {
        return retail;
    }

    public void setRetail(boolean retail) {
        this.retail = retail;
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

    public Merchant getTrader() {
        return trader;
    }

    public void setTrader(Merchant trader) {
        this.trader = trader;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public MerchandiseType getMerchandiseType() {
        return merchandiseType;
    }

    public void setMerchandiseType(MerchandiseType merchandiseType) {
        this.merchandiseType = merchandiseType;
    }

    public TransactionAction getAction() {
        return action;
    }

    public void setAction(TransactionAction action) {
        this.action = action;
    }

    public TransactionResultType getResultType() {
        return resultType;
    }

    public void setResultType(TransactionResultType resultType) {
        this.resultType = resultType;
    }

    /**
     * Returns the live list, which confirm appends to directly.
     */
    public List<Runnable> getRunTasks() {
        return runTasks;
    }
}
