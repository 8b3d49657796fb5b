/*
 * Handles the reload subcommand: after a Reload.All permission check, it either reloads everything
 * or runs the ReloadSubcommand whose name matches the second argument. Tab completion offers only
 * the reload target names the sender has permission for.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class ReloadCommand implements SubCommand {
    
    @Override
    public void execute(CommandSender sender, String commandLabel, String... args) {
        
        // Reload.All is required even for a single targeted reload, so a sender holding only, say,
        // Reload.Config is stopped here.
        if (!MessageSender.checkCommandPermission(sender, "Reload.All", true)) {
            return;
        }
        // args[1] is the reload target, so one argument means no target was given; with zero
        // arguments nothing happens.
        if (args.length == 1) {
            ReloadManager.reloadAll(sender);
        } else if (args.length > 1) {
            for (ReloadSubcommand subcommand : ReloadSubcommand.values()) {
                // Names compare case-insensitively; a match that fails its permission check does
                // not return, so the loop runs on and the sender also gets Reload.Unknown.
                if (args[1].equalsIgnoreCase(subcommand.getCommandName())
                        && MessageSender.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), true)) {
                    subcommand.run(sender);
                    return;
                }
            }
            MessageUtil.sendCommandMessage(sender, "Reload.Unknown");
        }
        
    }
    
    @Override
    public String getName() {
        return "reload";
    }
    
    @Override
    public CommandType getType() {
        return CommandType.RELOAD;
    }
    
    @Override
    public List tabComplete(CommandSender sender, String commandLabel, String... args) {
        // Only the second argument is completed, and the permission check here passes false where
        // execute passes true.
        if (args.length == 2) {
            return completeFrom(
                    args,
                    2,
                    Arrays.stream(ReloadSubcommand.values())
                    .filter(subcommand -> MessageSender.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), false))
                    .map(subcommand -> subcommand.getCommandName())
                    .collect(Collectors.toList())
            );
        }
        return new ArrayList<>();
    }
    
}
