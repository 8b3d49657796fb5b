/*
 * Runs a configured set of effects for a player: onOpen goes through six lists in a fixed order.
 * Messages go to the player and broadcasts to every online player. Commands are parsed with the
 * values and run for the player. Titles, action bars and then sounds follow. Each list comes from
 * an implementing getter, and a null list is skipped; execute only calls onOpen.
 */
package studio.torlenex.bukkit.globalmarketplus.category.action;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public interface ActionSet {

    /**
     * 执行全部动作: 消息, 公告, 指令, 标题, 动作栏, 音效
     * 
     * @param p       玩家
     * @param values  变量
     */
    public default void onOpen(Player p, Map values) {
        if (getMessages() != null) {
            MessageUtil.sendFormattedMessages(p, getMessages(), values);
        }
        if (getBroadcasts() != null) {
            // Every online player gets the broadcast formatted with the same values map, not with
            // values of their own.
            Bukkit.getOnlinePlayers().stream().forEach(player -> MessageUtil.sendFormattedMessages(player, getBroadcasts(), values));
        }
        if (getCommands() != null) {
            getCommands().stream().forEach(command -> CommandParser.parse(command, values).execute(p));
        }
        if (getTitles() != null) {
            getTitles().stream().forEach(title -> title.send(p, values));
        }
        if (getActionBars() != null) {
            getActionBars().stream().forEach(actionBar -> actionBar.send(p, values));
        }
        if (getClientSounds() != null) {
            // Sounds are the one effect played without the values.
            getClientSounds().stream().forEach(sound -> sound.play(p));
        }
    }

    public default void execute(Player p, Map values) {
        onOpen(p, values);
    }

    public List<String> getMessages();
    public void setMessages(List<String> messages);
    public List<String> getBroadcasts();
    public void setBroadcasts(List<String> broadcasts);
    public List<String> getCommands();
    public void setCommands(List<String> commands);
    public List<TitleBuilder> getTitles();
    public void setTitles(List<TitleBuilder> titles);
    public List<ActionBarBuilder> getActionBars();
    public void setActionBars(List<ActionBarBuilder> actionBars);
    public List<SoundBuilder> getClientSounds();
    public void setClientSounds(List<SoundBuilder> clientSounds);
}
