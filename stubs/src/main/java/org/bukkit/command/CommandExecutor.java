// Stand-in for the Bukkit API's CommandExecutor, written from the plugins' calls; not Bukkit's code.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
