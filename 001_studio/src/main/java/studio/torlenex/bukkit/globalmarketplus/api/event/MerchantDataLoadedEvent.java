/*
 * Wraps a Merchant in a non-cancellable Bukkit event so listeners can act on it. The reference is
 * fixed in the constructor and returned as-is by getMerchant.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;

/**
 * The Merchant data loaded event.<br>
 * 此事件在读取商家数据后执行
 */
public class MerchantDataLoadedEvent extends Event {
    
    /**
     * One static list backs both getHandlers and the static getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Merchant merchant;
    
    public MerchantDataLoadedEvent(Merchant merchant) {
        this.merchant = merchant;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public Merchant getMerchant() {
        return merchant;
    }
}
