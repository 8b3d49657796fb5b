/*
 * Holds one command line and runs it on behalf of a player. The parse factories store the line as
 * given, with placeholders applied, or fully formatted for a sender. execute then picks who runs
 * it from an optional prefix and passes the rest to Bukkit.dispatchCommand.
 */
package studio.torlenex.bukkit.globalmarketplus.category.action;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

// A command line run for a player: "console: ..." runs it as the console, else ("player: ..." or no prefix) as the player
public class CommandParser {

    private final String command;

    private CommandParser(String command) {
        this.command = command;
    }

    public static CommandParser parse(String command) {
        return new CommandParser(command);
    }

    /**
     * Only placeholder replacement is done here; the full sender-based formatting is done by the
     * three-argument overload.
     */
    public static CommandParser parse(String command, Map placeholders) {
        return new CommandParser(MessageUtil.applyPlaceholders(command, placeholders));
    }

    public static CommandParser parse(CommandSender sender, String command, Map placeholders) {
        return new CommandParser(MessageUtil.formatMessage(sender, command, placeholders));
    }

    public String getCommand() {
        return command;
    }

    public void execute(Player player) {
        String line = command.trim();
        CommandSender sender = player;
        // The prefix match ignores case. "Console: /say hi" runs "say hi" as the console, while a
        // line with no prefix runs as the player.
        if (line.toLowerCase().startsWith("console:")) {
            sender = Bukkit.getConsoleSender();
            line = line.substring("console:".length()).trim();
        } else if (line.toLowerCase().startsWith("player:")) {
            line = line.substring("player:".length()).trim();
        }
        // Only one leading slash is removed, because dispatchCommand takes the command without it.
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        Bukkit.dispatchCommand(sender, line);
    }
}
