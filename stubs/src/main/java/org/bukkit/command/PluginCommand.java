// Stand-in for the Bukkit API's PluginCommand, written from the plugins' calls; not Bukkit's code.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {

    private final JavaPlugin plugin;
    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin plugin, String usage, String permission) {
        super(name);
        this.plugin = plugin;
        this.usage = usage;
        this.permission = permission;
        this.executor = plugin;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled plugin gets a message and false here, while Bukkit throws a CommandException
        // instead.
        if (!plugin.isEnabled()) {
            sender.sendMessage("Plugin " + plugin.getName() + " is disabled; /" + label + " is not available.");
            return false;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
            return true;
        }
        // Exceptions from the executor propagate as they are; Bukkit wraps them in a
        // CommandException.
        boolean done = executor.onCommand(sender, this, label, args);
        if (!done && usage != null) {
            for (String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> result = null;
        if (completer != null) {
            result = completer.onTabComplete(sender, this, label, args);
        } else if (executor instanceof TabCompleter tab) {
            result = tab.onTabComplete(sender, this, label, args);
        }
        return result != null ? result : super.tabComplete(sender, label, args);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? plugin : executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
