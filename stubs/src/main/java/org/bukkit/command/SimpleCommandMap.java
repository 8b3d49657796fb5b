// Stand-in for the Bukkit API's SimpleCommandMap, written from the plugins' calls; not Bukkit's code.
package org.bukkit.command;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleCommandMap implements CommandMap {

    protected final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String label, String fallbackPrefix, Command command) {
        String key = label.toLowerCase();
        knownCommands.put(fallbackPrefix.toLowerCase() + ":" + key, command);
        return knownCommands.putIfAbsent(key, command) == null;
    }

    @Override
    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase());
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        // Exceptions from execute propagate unwrapped, unlike Bukkit, which rethrows them inside a
        // CommandException.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
