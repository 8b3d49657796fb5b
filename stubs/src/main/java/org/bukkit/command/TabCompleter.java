// Stand-in for the Bukkit API's TabCompleter, written from the plugins' calls; not Bukkit's code.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
