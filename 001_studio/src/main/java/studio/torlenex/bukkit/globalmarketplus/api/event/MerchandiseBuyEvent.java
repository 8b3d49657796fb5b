/*
 * Packages a player's buy request into a cancellable Bukkit event: the item, the currency, the
 * deposit, the upload and expiry times and a bulk-upload flag. Every value is final and set by the
 * constructor. The only mutable state is the cancelled flag, which the dispatching code can read
 * back after listeners run. The class has the same shape as MerchandiseSellEvent but carries a
 * deposit where that class carries a price.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * The MerchandiseBuyEvent event.<br>
 * 此事件在购买求购物品时执行
 */
public class MerchandiseBuyEvent extends Event implements Cancellable {
    
    private static final HandlerList handlers = new HandlerList();
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled = false;
    private final long uploadTime;
    private final long expireTime;
    private final double deposit;
    private final boolean isBulkUpload;
    private final Player player;
    private final ItemStack item;
    private final Currency currency;
    
    /**
     * Parameters are positional: deposit precedes currency and the bulk flag comes last, which
     * differs from the order in which the fields are declared.
     */
    public MerchandiseBuyEvent(Player player, ItemStack item, long uploadTime, long expireTime, double deposit, Currency currency, boolean isBulkUpload) {
        this.player = player;
        this.item = item;
        this.uploadTime = uploadTime;
        this.expireTime = expireTime;
        this.deposit = deposit;
        this.currency = currency;
        this.isBulkUpload = isBulkUpload;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public double getDeposit() {
        return deposit;
    }

    public boolean isBulkUpload() {
        return isBulkUpload;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    public Currency getCurrency() {
        return currency;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
