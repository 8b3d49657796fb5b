/*
 * Maps configured short command names onto other commands. registerAliases reads the "Aliases"
 * section of the alias config and splits each value on spaces into a target command name and fixed
 * arguments. It then registers one AliasCommand per key under the "globalmarketplus" prefix, after
 * first removing the entries it registered earlier. When an alias runs or is tab-completed, the
 * target name and fixed arguments are formatted with placeholders for the sender and the typed
 * arguments are appended. The call then goes to the target command in the server command map; if
 * there is no such command, a player sender instead performs the rebuilt line as a command. The
 * static aliases list records what one registerAliases call added so the next call can undo it.
 */
package studio.torlenex.bukkit.globalmarketplus.handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public class AliasCommand extends Command {
    
    /**
     * Alias names added by the latest registerAliases call; the next call reads them to remove
     * those entries, then clears and refills the list.
     */
    public static final List<String> aliases = new ArrayList();
    /**
     * Alias names from the previous registration, in order; null until the first call, so the
     * first registration never triggers a command refresh for online players.
     */
    private static List<String> registeredAliases = null;
    @Getter
    private final String commandName;
    @Getter
    private final List<String> arguments;
    
    /**
     * alias is the name registered with the server; command and arguments are kept unformatted so
     * placeholders are resolved for each sender on every call.
     */
    public AliasCommand(String alias, String command, List<String> arguments) {
        super(alias);
        this.commandName = command;
        this.arguments = arguments;
    }
    
    @Override
    public boolean execute(CommandSender sender, String s, String[] args) {
        // Nothing is forwarded during a reload, and false is returned instead of the usual true.
        if (ReloadManager.isReloading()) return false;
        Map<String, String> placeholders;
        // Player senders get merchant placeholders keyed by their UUID; any other sender, such as
        // the console, gets the general placeholder map.
        if (MarketUtils.checkPlayerSender(sender, false)) {
            placeholders = MarketUtils.getMerchantPlaceholders(((Player) sender).getUniqueId());
        } else {
            placeholders = MessageManager.getPlaceholders();
        }
        String command = MessageManager.formatMessage(sender, commandName, placeholders);
        List<String> arguments = this.arguments.stream().map(argument -> MessageManager.formatMessage(sender, argument, placeholders)).collect(Collectors.toList());
        // The lookup uses the formatted name, so a placeholder in the configured target can pick
        // the command at run time.
        Command cmd = getCommandMap().getCommand(command);
        if (cmd != null) {
            // Fixed arguments come first, then the typed ones: a config value "market gui main"
            // with "/shop extra" typed forwards "market" with ["gui", "main", "extra"].
            List<String> argumentList = new ArrayList();
            argumentList.addAll(arguments);
            argumentList.addAll(Arrays.asList(args));
            if (cmd instanceof PluginCommand) {
                PluginCommand pluginCmd = (PluginCommand) cmd;
                // When the plugin that owns the command is disabled, nothing runs, yet true is
                // still returned.
                if (pluginCmd.getPlugin().isEnabled()) pluginCmd.execute(sender, command, argumentList.toArray(new String[0]));
            } else {
                cmd.execute(sender, command, argumentList.toArray(new String[0]));
            }
        } else if (MarketUtils.checkPlayerSender(sender, true)) {
            Player player = (Player) sender;
            StringBuilder builder = new StringBuilder();
            builder.append(command).append(" ");
            for (int i = 0; i < arguments.size(); i++) {
                builder.append(arguments.get(i));
                // A space follows each fixed argument except the last, and follows the last one
                // too when typed arguments come after it, keeping single spaces between the two
                // parts.
                if (i < arguments.size() - 1 || args.length != 0) builder.append(" ");
            }
            for (int i = 0; i < args.length; i++) {
                builder.append(args[i]);
                if (i < args.length - 1) builder.append(" ");
            }
            player.performCommand(builder.toString());
        }
        return true;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public List<String> tabComplete(CommandSender sender, String s, String[] args) {
        if (ReloadManager.isReloading()) return new ArrayList();
        Map<String, String> placeholders;
        if (MarketUtils.checkPlayerSender(sender, false)) {
            placeholders = MarketUtils.getMerchantPlaceholders(((Player) sender).getUniqueId());
        } else {
            placeholders = MessageManager.getPlaceholders();
        }
        String command = MessageManager.formatMessage(sender, commandName, placeholders);
        List<String> arguments = this.arguments.stream().map(argument -> MessageManager.formatMessage(sender, argument, placeholders)).collect(Collectors.toList());
        Command cmd = getCommandMap().getCommand(command);
        if (cmd != null) {
            List<String> argumentList = new ArrayList();
            argumentList.addAll(arguments);
            argumentList.addAll(Arrays.asList(args));
            if (cmd instanceof PluginCommand) {
                PluginCommand pluginCmd = (PluginCommand) cmd;
                // Plugin commands complete through their TabCompleter with the combined argument
                // list; when the plugin is disabled or has no completer, control falls through to
                // player-name completion.
                if (pluginCmd.getPlugin().isEnabled() && pluginCmd.getTabCompleter() != null) return pluginCmd.getTabCompleter().onTabComplete(sender, cmd, command, argumentList.toArray(new String[0]));
            } else {
                return cmd.tabComplete(sender, command, argumentList.toArray(new String[0]));
            }
        }
        // Fallback completion: names of online players whose lowercase form starts with the
        // lowercased last typed argument.
        List<String> players = Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        ArrayList matchedPlayers = new ArrayList();
        players.stream().filter(p -> p.toLowerCase().startsWith(args[args.length - 1].toLowerCase())).forEach(matchedPlayers::add);
        return matchedPlayers;
    }
    
    /**
     * Any exception is printed and ends the call, so a failure partway through can leave only some
     * aliases registered.
     */
    public static void registerAliases() {
        try {
            CommandMap commandMap = getCommandMap();
            // Remove the previously registered aliases from the server's command map
            Field field = SimpleCommandMap.class.getDeclaredField("knownCommands");
            field.setAccessible(true);
            Map<String, Command> knownCommands = (Map<String, Command>) field.get(commandMap);
            aliases.stream().forEach(alias -> {
                Command unregister = knownCommands.get(alias);
                // The plain key is removed only while it still holds an AliasCommand, so a command
                // that has since taken the name stays; the prefixed key is removed in every case.
                if (unregister instanceof AliasCommand) {
                    unregister.unregister(commandMap);
                    knownCommands.remove(alias);
                }
                knownCommands.remove("globalmarketplus:" + alias);
            });
            field.setAccessible(false);
            aliases.clear();
            ConfigurationSection section = ConfigFile.ALIAS.getProtectedConfig().getConfigurationSection("Aliases");
            if (section.getKeys(false) != null) {
                section.getKeys(false).stream().forEach(alias -> {
                    // A limit of -1 keeps trailing empty strings, so "market gui " yields target
                    // "market" and arguments ["gui", ""].
                    String[] commands = section.getString(alias).split(" ", -1);
                    List<String> arguments = new ArrayList();
                    for (int i = 1; i < commands.length; i++) {
                        arguments.add(commands[i]);
                    }
                    // Registering with the fallback prefix "globalmarketplus" also makes the alias
                    // reachable as "globalmarketplus:<alias>", the second key removed above.
                    commandMap.register(alias, "globalmarketplus", new AliasCommand(alias, commands[0], arguments));
                    aliases.add(alias);
                });
            }
            
            if (registeredAliases == null) {
                registeredAliases = new ArrayList();
                registeredAliases.addAll(aliases);
            } else {
                // The copy is taken before clearing so the old and new name lists can be compared,
                // order included.
                List<String> oldList = new ArrayList(registeredAliases);
                registeredAliases.clear();
                registeredAliases.addAll(aliases);
                if (!registeredAliases.equals(oldList) && !MarketUtils.isVersionBefore1_13()) Bukkit.getOnlinePlayers().forEach(Player::updateCommands); // The alias set changed since the last registration
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Calls getCommandMap reflectively on the server's runtime class; if that fails, it prints the
     * stack trace and returns null.
     */
    public static CommandMap getCommandMap() {
        CommandMap commandMap = null;
        try {
            commandMap = (CommandMap) Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return commandMap;
    }
    
}
