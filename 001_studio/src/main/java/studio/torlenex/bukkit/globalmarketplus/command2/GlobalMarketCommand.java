/*
 * Handles and tab-completes the gmp command. onCommand does nothing unless the plugin is enabled.
 * It refreshes the update check when the calendar day has changed and ignores players who are
 * disconnected or whose tracked connection event is a quit. It shows help when there are no
 * arguments, refuses every sub-command while a backup or rollback is running, and otherwise passes
 * the full argument array to the handler that CommandType resolves. Completion offers the
 * sub-command names the sender is permitted at the first argument and delegates later arguments to
 * the permitted handler.
 */
package studio.torlenex.bukkit.globalmarketplus.command2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigHelper;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.PlayerConnectionTracker;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.category.UpdateChecker;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class GlobalMarketCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Filled by Main from CommandType; exposed only through getSubCommands, while dispatch and
     * completion below go through CommandType.
     */
    private static final Map subCommands = new HashMap();
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] commandArguments) {
        if (Main.getInstance().isEnabled()) {
            Player player;
            // Days are compared as yyyy-MM-dd strings in the default time zone, so a check at
            // 23:59 followed by a command at 00:01 starts a new check; nothing starts while
            // getLastChecked is null.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Re-run the update check once the day has changed
            if (UpdateChecker.getLastChecked() != null
                    && !dateFormat.format(new Date()).equals(dateFormat.format(UpdateChecker.getLastChecked()))) {
                UpdateChecker.startCheck(false);
            }
            if (sender instanceof Player) {
                player = (Player) sender;
                boolean isDisconnected = PlayerConnectionTracker.isPlayerDisconnected(player);
                // Starts true and is recomputed only when quitJoinEvents has an entry for the
                // player: true if that event is a PlayerQuitEvent, false for any other event.
                boolean isInHandledState = true;
                if (PlayerConnectionTracker.quitJoinEvents.containsKey(player.getUniqueId())) {
                    isInHandledState = ((Event) PlayerConnectionTracker.quitJoinEvents.get(player.getUniqueId())).getEventName().equalsIgnoreCase("PlayerQuitEvent");
                }
                // The command continues only when the player is not disconnected and the tracked
                // event is not a quit; the console notice is sent only when both conditions hold.
                if (isDisconnected || isInHandledState) {
                    if (isDisconnected && isInHandledState) {
                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{player}", player.getName());
                        Messages.sendConsoleFormattedMessage("CommandExceptionHandling", placeholders);
                    }
                    return true;
                }
            }
            // With no arguments the Help command message is sent.
            if (commandArguments.length == 0) {
                MessageUtil.sendCommandMessage(sender, "Help");
            } else if (commandArguments.length >= 1) {
                // These checks come before the sub-command lookup, so every sub-command, including
                // help, is blocked while a backup or rollback runs.
                if (DatabaseBackup.isBackingUp()) {
                    MessageUtil.sendConfigMessage(sender, ConfigHelper.getConfig(ConfigFile.MESSAGES), "BackingUp");
                    return true;
                }
                if (DatabaseRollBack.isRunning()) {
                    MessageUtil.sendConfigMessage(sender, ConfigHelper.getConfig(ConfigFile.MESSAGES), "RollingBack");
                    return true;
                }
                // The lowercased name is used both for the lookup and as the label passed to the
                // handler.
                String subCommandName = commandArguments[0].toLowerCase();
                if (CommandType.getCommandType(subCommandName) == null) {
                    MessageUtil.sendCommandMessage(sender, "Unknown-Command");
                    return true;
                }
                // The whole argument array is passed on, so handlers find the sub-command name at
                // index 0.
                CommandType.getCommandType(subCommandName).getSubCommand().execute(sender, subCommandName, commandArguments);
                return true;
            }
        }
        return true;
    }

    @Override
    public List onTabComplete(CommandSender sender, Command command, String label, String[] commandArguments) {
        // One argument completes sub-command names; more arguments go to the handler; zero gives
        // an empty list.
        if (commandArguments.length == 1) {
            return completeSubCommands(sender, commandArguments[0]);
        } else if (commandArguments.length > 1) {
            return completeSubCommandArgs(sender, commandArguments);
        }
        return new ArrayList();
    }
    
    public static Map<String, SubCommand> getSubCommands() {
        return subCommands;
    }
    
    private List completeSubCommands(CommandSender sender, String input) {
        // Keeps permitted names that start with the typed prefix, case-insensitively and in enum
        // order, so "m" gives market, money, merchandise and mailbox, minus any the sender lacks
        // permission for.
        return Arrays.stream(CommandType.values())
                .filter((commandType) -> MessageSender.checkCommandPermission(sender, commandType.getCommandPermissionPath(), false))
                .map(CommandType::getSubCommandName)
                .filter((subCommandName) -> subCommandName.toLowerCase().startsWith(input.toLowerCase()))
                .collect(Collectors.toList());
    }
    
    private List completeSubCommandArgs(CommandSender sender, String[] commandArguments) {
        String subCommandName = commandArguments[0].toLowerCase();
        if (CommandType.getCommandType(subCommandName) == null) {
            return new ArrayList();
        }
        SubCommand subCommand = CommandType.getCommandType(subCommandName).getSubCommand();
        // The permission path comes from the handler's own getType, not from the constant that
        // resolved it.
        if (MessageSender.checkCommandPermission(sender, subCommand.getType().getCommandPermissionPath(), false)) {
            return subCommand.tabComplete(sender, subCommandName, commandArguments);
        } else {
            return new ArrayList();
        }
    }

}
