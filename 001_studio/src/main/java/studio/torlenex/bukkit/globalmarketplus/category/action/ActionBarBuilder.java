/*
 * Builds an action-bar message for a player from a text and an optional delay. send formats the
 * text with MessageUtil for that player and wraps it as legacy-text components. It then shows it
 * at once or through the Bukkit scheduler. The setters return the builder so calls can be chained.
 */
package studio.torlenex.bukkit.globalmarketplus.category.action;

import java.util.Map;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

// A text shown in a player's action bar; delay in seconds
public class ActionBarBuilder {

    /**
     * Delay in seconds. Zero or a negative value shows the text at once.
     */
    private double delay = 0;
    private String text = "";

    public static ActionBarBuilder create() {
        return new ActionBarBuilder();
    }

    public ActionBarBuilder setDelay(double delay) {
        this.delay = delay;
        return this;
    }

    public ActionBarBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public ActionBarBuilder text(String text) {
        return setText(text);
    }

    public void send(Player p) {
        send(p, MessageUtil.getDefaultPlaceholders());
    }

    public void send(Player p, Map placeholders) {
        // Placeholders are filled in when send is called, not when a delayed task runs, so a
        // delayed bar shows the values of this moment.
        String formattedText = MessageUtil.formatMessage(p, text, placeholders);
        Runnable show = () -> p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(formattedText));
        if (delay > 0) {
            // Seconds become server ticks at 20 per second, truncated. For example, 1.5 s becomes
            // 30 ticks and 0.04 s becomes 0 ticks.
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), show, (long) (delay * 20));
        } else {
            show.run();
        }
    }
}
