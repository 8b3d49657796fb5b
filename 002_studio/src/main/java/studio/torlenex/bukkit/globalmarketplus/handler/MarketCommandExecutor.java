/*
 * Handles the plugin's main command and its tab completion by routing the first argument to a
 * SubCommand resolved through SubCommandType. Before dispatching, onCommand may restart the
 * updater when the date has changed. It then applies a login cooldown and per-command cooldowns,
 * and refuses to run while a backup or rollback is in progress. A configured delay can defer the
 * sub command through the scheduler. Static maps keyed by player UUID keep cooldown timestamps and
 * the players with a pending delayed command across calls. Completion offers permitted sub command
 * names for the first argument and passes later arguments to the chosen sub command's suggest
 * method.
 */
package studio.torlenex.bukkit.globalmarketplus.handler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database.migration.DatabaseRollBack;
import studio.torlenex.bukkit.globalmarketplus.database.migration.IntegrityChecker;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionCategory;
import studio.torlenex.bukkit.globalmarketplus.permission.PermissionChecker;
import studio.torlenex.bukkit.globalmarketplus.listener.JoinQuitListener;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;
import studio.torlenex.bukkit.globalmarketplus.reload.Starter;
import studio.torlenex.bukkit.globalmarketplus.support.Updater;

public class MarketCommandExecutor implements CommandExecutor, TabCompleter {
    
    @Getter
    private static final Map<UUID, Map<String, Long>> commandCache = new HashMap();
    /**
     * For each player, maps a matched cooldown prefix to the time in milliseconds it last ran;
     * entries remain after the cooldown ends and are overwritten on the next allowed use.
     */
    public static final Map<UUID, Map<String, Long>> cooldownTimes = new HashMap();
    /**
     * Players whose delayed sub command is still waiting; checkCommandDelay adds them, and the
     * scheduled task removes them when it runs.
     */
    public static final List<UUID> delayedPlayers = new ArrayList();
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] arguments) {
        // When the plugin is disabled or reloading, nothing happens, but true is still returned.
        if (Main.getInstance().isEnabled() && !ReloadManager.isReloading()) {
            checkDateReset();
            // Both cooldown checks also apply to the bare command with no arguments, and either
            // one can end the call.
            if (checkLoginCooldown(sender) || checkCommandCooldown(sender, arguments)) return true;
            if (arguments.length == 0) {
                MessageManager.sendCommandMessage(sender, "Help");
            } else if (arguments.length >= 1) {
                // Backup and rollback messages take priority; the delay check comes last, and when
                // it schedules the command it returns true so the immediate dispatch is skipped.
                if (IntegrityChecker.isBackingUp()) MessageManager.sendConfigMessage(sender, ConfigLoader.getConfig(ConfigFile.MESSAGES), "BackingUp");
                else if (DatabaseRollBack.isRollingBack()) MessageManager.sendConfigMessage(sender, ConfigLoader.getConfig(ConfigFile.MESSAGES), "RollingBack");
                else if (checkCommandDelay(sender, arguments)) return true;
                else dispatchSubCommand(sender, arguments);
            }
        }
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] arguments) {
        if (Main.getInstance().isEnabled() && !ReloadManager.isReloading()) {
            if (arguments.length == 1) return suggestSubCommands(sender, arguments[0]);
            else if (arguments.length > 1) return suggestSubCommandArgs(sender, arguments);
        }
        return new ArrayList();
    }
    
    private void dispatchSubCommand(CommandSender sender, String[] arguments) {
        // The whole array, sub command name included, goes to the sub command, so index 0 always
        // holds its own name.
        String subCommandName = arguments[0].toLowerCase();
        if (SubCommandType.getCommandType(subCommandName) == null) {
            MessageManager.sendCommandMessage(sender, "Unknown-Command");
        } else {
            SubCommand subCommand = SubCommandType.getCommandType(subCommandName).getSubCommand();
            subCommand.execute(sender, subCommandName, arguments);
        }
    }
    
    private List<String> suggestSubCommands(CommandSender sender, String suggest) {
        // Only sub commands whose permission path the sender holds are offered, filtered by
        // case-insensitive prefix and listed in enum declaration order.
        return Arrays.stream(SubCommandType.values()).filter(subCommandType -> {
            return MarketUtils.checkCommandPermission(sender, subCommandType.getCommandPermissionPath(), false);
        }).map(SubCommandType::getSubCommandName).filter(subCommandName -> {
            return subCommandName.toLowerCase().startsWith(suggest.toLowerCase());
        }).collect(Collectors.toList());
    }
    
    private List<String> suggestSubCommandArgs(CommandSender sender, String[] arguments) {
        String subCommandName = arguments[0].toLowerCase();
        if (SubCommandType.getCommandType(subCommandName) == null) return new ArrayList();
        SubCommand subCommand = SubCommandType.getCommandType(subCommandName).getSubCommand();
        // Argument suggestions are withheld from senders who lack the sub command's permission.
        return MarketUtils.checkCommandPermission(sender, subCommand.getType().getCommandPermissionPath(), false) ? subCommand.suggest(sender, subCommandName, arguments) : new ArrayList();
    }
    
    private void checkDateReset() {
        if (Updater.getLastCheck() == null) return;
        // Compares today's date with the date of the last update check, both formatted in the
        // default time zone; on a new day the updater restarts, and nothing happens if it has
        // never run.
        if (!new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(new SimpleDateFormat("yyyy-MM-dd").format(Updater.getLastCheck()))) Updater.start(false);
    }
    
    private boolean checkLoginCooldown(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            boolean isStarting = Starter.isStarting(player);
            // No recorded event, or a recorded quit event, blocks the command
            boolean isLoaded = Starter.lastEvents.containsKey(player.getUniqueId()) ? ((Event) Starter.lastEvents.get(player.getUniqueId())).getEventName().equalsIgnoreCase("PlayerQuitEvent") : true;
            // The command is blocked while the player is starting or not loaded; the console is
            // told only when both conditions hold.
            if (isStarting || isLoaded) {
                if (isStarting && isLoaded) {
                    Map<String, String> placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{player}", player.getName());
                    MessageSender.sendConsoleMessage("CommandExceptionHandling", placeholders);
                }
                return true;
            }
            long joinTime = (Long) JoinQuitListener.getJoinTimes().get(player.getUniqueId());
            double cooldown = ConfigFile.CONFIG.getProtectedConfig().getDouble("Commands-Cooldown-After-Login");
            if (System.currentTimeMillis() - joinTime < cooldown * 1000 && !PermissionChecker.hasPermission(sender, PermissionCategory.OTHERS, "Login-Command-Cooldown-Bypass")) {
                // Example: a 5 second cooldown and a join 2.3 s ago gives 2300 < 5000, so the
                // command is blocked and the message shows 5 - 2.3 = 2.7; "0.#" with Locale.ROOT
                // always uses a dot, so Double.valueOf can parse the text back.
                MarketUtils.sendCommandCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(cooldown - ((System.currentTimeMillis() - joinTime) / 1000.0))));
                return true;
            }
        }
        return false;
    }
    
    private boolean checkCommandCooldown(CommandSender sender, String[] arguments) {
        // The bypass permission skips the whole check, for players and the console alike.
        if (!PermissionChecker.hasPermission(sender, PermissionCategory.OTHERS, "Command-Cooldown-Bypass")) {
            ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
            if (sender instanceof Player && config.getBoolean("Commands-Cooldown.Enabled")) {
                Player player = (Player) sender;
                // Arguments are lowercased and joined with single spaces, e.g. ["Market", "Sell"]
                // becomes "market sell", to match the lowercased config keys.
                StringBuilder command = new StringBuilder();
                for (int i = 0; i < arguments.length; i++) {
                    command.append(arguments[i].toLowerCase());
                    if (i != arguments.length - 1) command.append(" ");
                }
                Map<String, Double> list = new HashMap();
                // Each list entry is a map from command prefix to seconds; entries that aren't
                // maps and values that aren't numbers are ignored, and a repeated key overwrites
                // the earlier one.
                config.getList("Commands-Cooldown.List").stream().filter(map -> map instanceof Map).forEach(map -> {
                    Map<?, ?> entries = (Map<?, ?>) map;
                    entries.keySet().stream().filter(key -> {
                        return entries.get(key) instanceof Number;
                    }).forEach(key -> {
                        Double cooldown = list.put(key.toString().toLowerCase(), Double.valueOf(entries.get(key).toString()));
                    });
                });
                // The first configured command prefix matching the typed arguments
                String prefix = list.keySet().stream().filter(cmd -> command.toString().startsWith(cmd)).findFirst().orElse(null);
                // Matching is plain startsWith, so "market" also matches "marketplace"; since list
                // is a HashMap, when several prefixes match, the chosen one follows hash order,
                // not config order.
                if (prefix != null) {
                    if (!cooldownTimes.containsKey(player.getUniqueId())) cooldownTimes.put(player.getUniqueId(), new HashMap());
                    Map<String, Long> times = cooldownTimes.get(player.getUniqueId());
                    // Example: prefix "market sell" set to 3 s and last used 1.2 s ago gives 1200
                    // < 3000, so the command is blocked and 1.8 is shown; an allowed use resets
                    // the stamp, while a blocked one leaves it unchanged.
                    if (times.containsKey(prefix) && System.currentTimeMillis() - times.get(prefix) < 1000 * list.get(prefix)) {
                        MarketUtils.sendCommandCooldownMessage(player, Double.valueOf(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(((double) list.get(prefix)) - ((System.currentTimeMillis() - times.get(prefix)) / 1000.0))));
                        return true;
                    } else {
                        times.put(prefix, System.currentTimeMillis());
                    }
                }
            }
        }
        return false;
    }
    
    private boolean checkCommandDelay(CommandSender sender, String[] arguments) {
        if (PermissionChecker.hasPermission(sender, PermissionCategory.OTHERS, "Command-Delay-Bypass")) return false;
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        if (sender instanceof Player && config.getBoolean("Commands-Delay.Enabled")) {
            Player player = (Player) sender;
            // Each player can have only one delayed command at a time; further attempts get a
            // message while it is pending.
            if (delayedPlayers.contains(player.getUniqueId())) {
                MessageManager.sendConfigMessage(sender, ConfigFile.MESSAGES.getProtectedConfig(), "Command-Delay-In-Process");
                return true;
            }
            StringBuilder command = new StringBuilder();
            for (int i = 0; i < arguments.length; i++) {
                command.append(arguments[i].toLowerCase());
                if (i != arguments.length - 1) command.append(" ");
            }
            Map<String, Integer> list = new HashMap();
            // Parsed like the cooldown list, except only Integer values count, so a delay written
            // as 2.5 is ignored.
            config.getList("Commands-Delay.List").stream().filter(map -> map instanceof Map).forEach(map -> {
                Map<?, ?> entries = (Map<?, ?>) map;
                entries.keySet().stream().filter(key -> {
                    return entries.get(key) instanceof Integer;
                }).forEach(key -> {
                    Integer cooldown = list.put(key.toString().toLowerCase(), Integer.valueOf(entries.get(key).toString()));
                });
            });
            String prefix = list.keySet().stream().filter(cmd -> command.toString().startsWith(cmd)).findFirst().orElse(null);
            if (prefix != null) {
                delayedPlayers.add(player.getUniqueId());
                // Runs the sub command once the configured delay has passed
                Scheduler.runLater(() -> {
                    delayedPlayers.remove(player.getUniqueId());
                    // The player leaves the pending list first; dispatch then happens only if the
                    // player is still online and not starting, without repeating the cooldown,
                    // backup or rollback checks.
                    if (player.isOnline() && !Starter.isStarting(player)) dispatchSubCommand(sender, arguments);
                }, list.get(prefix));
                return true;
            }
        }
        return false;
    }
    
}
