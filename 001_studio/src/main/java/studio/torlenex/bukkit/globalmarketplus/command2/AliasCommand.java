/*
 * Registers command aliases from the config and forwards them to other commands with preset
 * leading arguments. In the alias config's Aliases section, each entry maps a label to a string:
 * the first space-separated word is the target command and the remaining words are preset
 * arguments. registerAliases removes the previous run's aliases from the server's command map by
 * reflection, registers the new ones under the globalmarketplus prefix, and refreshes players'
 * command lists when the set has changed. At execute and tab-complete time, the target and presets
 * are formatted with the sender's placeholders, the typed arguments are appended, and the call is
 * passed to whatever command the formatted label resolves to.
 */
package studio.torlenex.bukkit.globalmarketplus.command2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class AliasCommand extends Command {

    /**
     * Labels registered by the latest registerAliases run; the next run uses them to unregister
     * the old aliases before refilling the list.
     */
    public static final List registeredAliases = new ArrayList();
    /**
     * Null until the first registerAliases run, which only records the list; later runs compare
     * against it to decide whether to refresh players.
     */
    private static List previousAliases = null;
    private final String targetCommand;
    private final List<String> presetArgs;

    /**
     * commandLabelGlobal becomes this command's name; targetCommand and presetArgs may contain
     * placeholders that are resolved per sender.
     */
    public AliasCommand(String commandLabelGlobal, String targetCommand, List<String> presetArgs) {
        super(commandLabelGlobal);
        this.targetCommand = targetCommand;
        this.presetArgs = presetArgs;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        Map placeholders;
        // Senders that pass the player check get merchant placeholders for their UUID; others,
        // such as the console, get only the default set.
        if (MessageSender.checkPlayerSender(sender, false)) {
            placeholders = MessageSender.getMerchantPlaceholders(((Player) sender).getUniqueId());
        } else {
            placeholders = MessageUtil.getDefaultPlaceholders();
        }
        // Formatted on every call, so the target can change with the sender, for example through a
        // placeholder in the label.
        String mappedLabel = MessageUtil.formatMessage(sender, targetCommand, placeholders);
        List formattedPresetArgs = (List) presetArgs.stream()
                .map((presetArgument) -> MessageUtil.formatMessage(sender, presetArgument, placeholders))
                .collect(Collectors.toList());
        // Resolved against the live command map; for example, target gmp with presets [market] and
        // typed args [sell] runs gmp with [market, sell].
        Command mappedCommand = getCommandMap().getCommand(mappedLabel);
        if (mappedCommand != null) {
            List matchedArgs = new ArrayList();
            matchedArgs.addAll(formattedPresetArgs);
            matchedArgs.addAll(Arrays.asList(args));
            if (mappedCommand instanceof PluginCommand) {
                PluginCommand polledCommand = (PluginCommand) mappedCommand;
                // A plugin command whose owning plugin is disabled is skipped without any message.
                if (polledCommand.getPlugin().isEnabled()) {
                    polledCommand.execute(sender, mappedLabel, (String[]) matchedArgs.toArray(new String[0]));
                }
            } else {
                mappedCommand.execute(sender, mappedLabel, (String[]) matchedArgs.toArray(new String[0]));
            }
        } else if (MessageSender.checkPlayerSender(sender, true)) {
            // Unknown target: let the player run the assembled command line
            Player player = (Player) sender;
            // Builds "label presets args"; for example, label gmp, presets [a, b] and args [c]
            // give "gmp a b c", and presets [a] with no args give "gmp a".
            StringBuilder sb = new StringBuilder();
            sb.append(mappedLabel).append(" ");
            for (int index = 0; index < formattedPresetArgs.size(); index++) {
                sb.append((String) formattedPresetArgs.get(index));
                // A space follows a preset only when another preset or at least one typed argument
                // comes after it.
                if (index < formattedPresetArgs.size() - 1 || args.length != 0) {
                    sb.append(" ");
                }
            }
            for (int index = 0; index < args.length; index++) {
                sb.append(args[index]);
                if (index < args.length - 1) {
                    sb.append(" ");
                }
            }
            // performCommand runs the line as the player, so the player's own permissions apply.
            player.performCommand(sb.toString());
        }
        // Always returns true, so Bukkit never prints the usage text.
        return true;
    }

    @Override
    public List tabComplete(CommandSender sender, String label, String[] args) {
        Map placeholders;
        if (MessageSender.checkPlayerSender(sender, false)) {
            placeholders = MessageSender.getMerchantPlaceholders(((Player) sender).getUniqueId());
        } else {
            placeholders = MessageUtil.getDefaultPlaceholders();
        }
        String mappedLabel = MessageUtil.formatMessage(sender, targetCommand, placeholders);
        List formattedPresetArgs = (List) presetArgs.stream()
                .map((presetArgument) -> MessageUtil.formatMessage(sender, presetArgument, placeholders))
                .collect(Collectors.toList());
        // Resolves the target the same way execute does, so completions match what execute would
        // run.
        Command mappedCommand = getCommandMap().getCommand(mappedLabel);
        if (mappedCommand != null) {
            List matchedArgs = new ArrayList();
            matchedArgs.addAll(formattedPresetArgs);
            matchedArgs.addAll(Arrays.asList(args));
            // Non-plugin commands are always asked for completions; plugin commands are asked only
            // while their plugin is enabled, and otherwise the player-name fallback below is used.
            if (!(mappedCommand instanceof PluginCommand)) {
                return mappedCommand.tabComplete(sender, mappedLabel, (String[]) matchedArgs.toArray(new String[0]));
            } else {
                PluginCommand polledCommand = (PluginCommand) mappedCommand;
                if (polledCommand.getPlugin().isEnabled()) {
                    return polledCommand.tabComplete(sender, mappedLabel, (String[]) matchedArgs.toArray(new String[0]));
                }
            }
        }
        // Fallback: online player names whose lowercase form starts with the last typed argument,
        // so "al" matches any name beginning with Al.
        List<String> onlinePlayerNames = (List) Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.toList());
        ArrayList list = new ArrayList();
        onlinePlayerNames.stream()
                .filter((onlinePlayerName) -> onlinePlayerName.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .forEach((onlinePlayerName) -> {
                    list.add(onlinePlayerName);
                });
        return list;
    }

    public static void registerAliases() {
        try {
            CommandMap commandMap = getCommandMap();
            // The knownCommands field is reached by reflection, so the server's map has to be a
            // SimpleCommandMap or a subclass of it.
            Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
            knownCommandsField.setAccessible(true);
            Map knownCommands = (Map) knownCommandsField.get(commandMap);
            registeredAliases.stream().forEach((command) -> {
                Command commandInstance = (Command) knownCommands.get(command);
                // A bare label is removed only while it still holds an AliasCommand, so a label
                // taken by another command is kept; the globalmarketplus: prefixed key is removed
                // in every case.
                if (commandInstance instanceof AliasCommand) {
                    commandInstance.unregister(commandMap);
                    knownCommands.remove(command);
                }
                knownCommands.remove("globalmarketplus:" + command);
            });
            knownCommandsField.setAccessible(false);
            // Cleared only after the old entries are gone, because the loop above iterates over
            // this list.
            registeredAliases.clear();
            ConfigurationSection section = ConfigFile.ALIAS.getProtectedConfig().getConfigurationSection("Aliases");
            if (section.getKeys(false) != null) {
                section.getKeys(false).stream().forEach((command) -> {
                    // Splitting with limit -1 keeps trailing empty strings, so "gmp market " gives
                    // target gmp and presets [market, ""].
                    String[] value = section.getString(command).split(" ", -1);
                    List presetArgs = new ArrayList();
                    for (int index = 1; index < value.length; index++) {
                        presetArgs.add(value[index]);
                    }
                    // Registered with globalmarketplus as the fallback prefix, the same prefix the
                    // removal step above strips.
                    commandMap.register(command, "globalmarketplus", new AliasCommand(command, value[0], presetArgs));
                    registeredAliases.add(command);
                });
            }
            // The first run only records the aliases; there is nothing to compare against yet.
            if (previousAliases == null) {
                previousAliases = new ArrayList();
                previousAliases.addAll(registeredAliases);
            } else {
                ArrayList copyOfPreviousState = new ArrayList(previousAliases);
                previousAliases.clear();
                previousAliases.addAll(registeredAliases);
                // List.equals is order-sensitive, so a reordered set also counts as a change;
                // players are refreshed only on versions that MessageSender does not report as
                // legacy.
                if (!previousAliases.equals(copyOfPreviousState) && !MessageSender.isLegacyVersion()) {
                    Bukkit.getOnlinePlayers().forEach(Player::updateCommands);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static CommandMap getCommandMap() {
        CommandMap map = null;
        try {
            // Invokes getCommandMap on the server's runtime class by reflection; if that fails,
            // the trace is printed and null is returned.
            map = (CommandMap) Bukkit.getServer().getClass()
                    .getMethod("getCommandMap")
                    .invoke(Bukkit.getServer());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public String getTargetCommand() {
        return targetCommand;
    }

    public List getPresetArgs() {
        return presetArgs;
    }

}
