/*
 * Handles the "help" subcommand by sending the "Help" command message to any sender, ignoring the
 * arguments and doing no permission or module check.
 */
package studio.torlenex.bukkit.globalmarketplus.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class HelpCommand
implements SubCommand {

    @Override
    public void execute(CommandSender sender, String label, String ... args) {
        MessageUtil.sendCommandMessage(sender, "Help");
    }

    @Override
    public String getName() {
        return "help";
    }

    @Override
    public CommandType getType() {
        return CommandType.HELP;
    }

    @Override
    public List tabComplete(CommandSender sender, String label, String ... args) {
        // The help subcommand has no arguments, so completion always returns an empty list.
        return new ArrayList();
    }
}
