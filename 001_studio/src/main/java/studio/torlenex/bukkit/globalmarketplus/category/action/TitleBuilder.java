/*
 * Builds a title and subtitle shown to a player, with fade-in, stay and fade-out times and an
 * optional delay, all in seconds. send formats both texts for the player and converts the times to
 * ticks. It then shows the title at once or through a scheduled task. The setters and their short
 * aliases return the builder for chaining.
 */
package studio.torlenex.bukkit.globalmarketplus.category.action;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

// A title shown to a player; delay and fade times in seconds
public class TitleBuilder {

    /**
     * All four are seconds. With the defaults of zero, the title appears and leaves with no fade
     * and no stay time.
     */
    private double delay = 0, fadeIn = 0, stay = 0, fadeOut = 0;
    /**
     * Null until set, and passed to formatMessage as they are.
     */
    private String title = null, subTitle = null;

    public static TitleBuilder create() {
        return new TitleBuilder();
    }

    public TitleBuilder setDelay(double delay) {
        this.delay = delay;
        return this;
    }

    public TitleBuilder setFadeIn(double fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public TitleBuilder setStay(double stay) {
        this.stay = stay;
        return this;
    }

    public TitleBuilder setFadeOut(double fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }

    public TitleBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public TitleBuilder setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    public TitleBuilder fadeIn(double fadeIn) {
        return setFadeIn(fadeIn);
    }

    public TitleBuilder stay(double stay) {
        return setStay(stay);
    }

    public TitleBuilder fadeOut(double fadeOut) {
        return setFadeOut(fadeOut);
    }

    public TitleBuilder title(String title) {
        return setTitle(title);
    }

    public TitleBuilder subtitle(String subTitle) {
        return setSubTitle(subTitle);
    }

    public void send(Player p) {
        send(p, MessageUtil.getDefaultPlaceholders());
    }

    public void send(Player p, Map placeholders) {
        // Both texts are formatted now, so a delayed title shows the placeholder values from the
        // time of the call.
        String text = MessageUtil.formatMessage(p, title, placeholders);
        String subText = MessageUtil.formatMessage(p, subTitle, placeholders);
        // Each time is multiplied by 20 ticks per second and truncated. For example, fadeIn 0.5,
        // stay 3 and fadeOut 1 give 10, 60 and 20 ticks.
        int fadeInTicks = (int) (fadeIn * 20), stayTicks = (int) (stay * 20), fadeOutTicks = (int) (fadeOut * 20);
        // The lambda uses the values computed for this call, so later setter calls do not affect a
        // title that is already scheduled.
        Runnable show = () -> p.sendTitle(text, subText, fadeInTicks, stayTicks, fadeOutTicks);
        if (delay > 0) {
            Bukkit.getScheduler().runTaskLater(Main.getInstance(), show, (long) (delay * 20));
        } else {
            show.run();
        }
    }
}
