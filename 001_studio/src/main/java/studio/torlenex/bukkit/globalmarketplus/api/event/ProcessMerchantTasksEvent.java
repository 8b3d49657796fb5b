/*
 * Pairs a Merchant with the tasks JSONArray read from its profile, in an event that listeners can
 * cancel; it has the same shape as ProcessMerchantNoticesEvent.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import com.bradavan.lib.json.JSONArray;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;

/**
 * The ProcessMerchantTasksEvent event.<br>
 * 此事件在处理商家任务时执行
 */
public class ProcessMerchantTasksEvent extends Event implements Cancellable {
    
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled = false;
    private final Merchant merchant;
    /**
     * Captured once in the constructor; getTasks returns that reference without asking the profile
     * again.
     */
    private final JSONArray tasks;
    
    public ProcessMerchantTasksEvent(Merchant merchant) {
        this.merchant = merchant;
        // A null merchant, or a merchant whose getProfile returns null, fails with a
        // NullPointerException during construction.
        this.tasks = merchant.getProfile().getTasks();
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

    public JSONArray getTasks() {
        return tasks;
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
