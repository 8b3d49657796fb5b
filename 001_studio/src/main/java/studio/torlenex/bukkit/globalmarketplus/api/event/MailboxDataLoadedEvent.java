/*
 * Wraps a Mailbox in a non-cancellable Bukkit event so listeners can react to it. The reference is
 * fixed at construction and returned unchanged by getMailbox.
 */
package studio.torlenex.bukkit.globalmarketplus.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;

/**
 * The Mailbox data loaded event.<br>
 * 此事件在读取邮箱数据后执行
 */
public class MailboxDataLoadedEvent extends Event {
    
    /**
     * Static, so every instance and the required static getHandlerList share one listener list.
     */
    private static final HandlerList handlers = new HandlerList();
    private final Mailbox mailbox;
    
    public MailboxDataLoadedEvent(Mailbox mailbox) {
        this.mailbox = mailbox;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }
}
