/*
 * Handles the reload subcommand. It first checks the base Reload permission, then either reloads
 * everything or dispatches to the one ReloadSubcommand named by the second argument. Open merchant
 * GUIs are closed on the calling thread before the reload work is queued through AsyncTaskThread.
 * The reload itself then runs asynchronously.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.handler.SubCommandType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;

public class ReloadCommand implements SubCommand {

    @Override
    public void execute(CommandSender sender, String command, String... args) {
        if (!MarketUtils.checkCommandPermission(sender, "Reload", true)) {
            return;
        }
        // With exactly one argument, the full reload needs the extra Reload.All permission; with
        // no arguments nothing happens.
        if (args.length == 1) {
            if (MarketUtils.checkCommandPermission(sender, "Reload.All", true)) {
                MarketUtils.closeOpenedMerchantGUIs();
                AsyncTaskThread.executeAsync(() -> ReloadManager.reloadAll(sender));
            }
        } else if (args.length > 1) {
            MarketUtils.closeOpenedMerchantGUIs();
            AsyncTaskThread.executeAsync(() -> {
                // The first subcommand whose name matches case-insensitively and whose permission
                // passes is run. If none passes, Reload.Unknown is sent, even when a name matched
                // but its permission check failed.
                for (ReloadSubcommand subcommand : ReloadSubcommand.values()) {
                    if (args[1].equalsIgnoreCase(subcommand.getCommandName())
                            && MarketUtils.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), true)) {
                        subcommand.run(sender);
                        return;
                    }
                }
                MessageManager.sendCommandMessage(sender, "Reload.Unknown");
            });
        }
    }

    @Override
    public String getName() {
        return "reload";
    }

    @Override
    public SubCommandType getType() {
        return SubCommandType.RELOAD;
    }

    @Override
    public List suggest(CommandSender sender, String command, String... args) {
        // Suggestions are given only for the second argument and list just the subcommands whose
        // permission check passes; any other position gets an empty list.
        if (args.length == 2) {
            return getMatchingSuggestions(args, 2, Arrays.stream(ReloadSubcommand.values()).filter(subcommand -> {
                return MarketUtils.checkCommandPermission(sender, subcommand.getCommandPermissionPath(), false);
            }).map(subcommand -> subcommand.getCommandName()).collect(Collectors.toList()));
        }
        return new ArrayList();
    }

}
