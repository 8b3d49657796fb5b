// Stand-in for the Bukkit API's CommandMap, written from the plugins' calls; not Bukkit's code.
package org.bukkit.command;

public interface CommandMap {

    boolean register(String label, String fallbackPrefix, Command command);

    Command getCommand(String label);
}
