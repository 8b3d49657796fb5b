/*
 * Supplies tab completions for the pvp and pvpprotection commands, and registers itself on both
 * commands when it is constructed. The first argument is completed from its first letter and then
 * narrowed by a few more letters. Later arguments depend on the subcommand and on permission nodes
 * read from the config. Region names come from the regions file. Any case that is not matched, or
 * a missing permission, gives an empty list.
 */
package studio.torlenex.bukkit.pvpprotection.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.pvpprotection.Main;

public class MainTabCompleter implements TabCompleter {
    
    public MainTabCompleter() {
        // getCommand returns null for a command not declared by the plugin, so both commands must
        // be declared and Main's instance must already be set.
        Main.getInstance().getCommand("pvp").setTabCompleter(this);
        Main.getInstance().getCommand("pvpprotection").setTabCompleter(this);
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // The same completer serves both commands, so the name is checked before any argument is
        // handled.
        if (cmd.getName().equalsIgnoreCase("pvp") || cmd.getName().equalsIgnoreCase("pvpprotection")) {
            if (args.length == 1) {
                // Only the first letter is tested here, so "hx" still offers "help".
                if (args[0].toLowerCase().startsWith("h")) {
                    return Arrays.asList("help");
                }else if (args[0].toLowerCase().startsWith("t")) {
                    // "tog" and "too" narrow the choice; shorter or unmatched input such as "ta"
                    // offers both toggle and tool.
                    if (args[0].toLowerCase().startsWith("tog")) {
                        return Arrays.asList("toggle");
                    }
                    if (args[0].toLowerCase().startsWith("too")) {
                        return Arrays.asList("tool");
                    }
                    return Arrays.asList("toggle", "tool");
                }else if (args[0].toLowerCase().startsWith("s")) {
                    // "sel" and "set" narrow the choice; "s" or "sa" offers both.
                    if (args[0].toLowerCase().startsWith("sel")) {
                        return Arrays.asList("select");
                    }
                    if (args[0].toLowerCase().startsWith("set")) {
                        return Arrays.asList("set");
                    }
                    return Arrays.asList("set", "select");
                }else if (args[0].toLowerCase().startsWith("r")) {
                    // "rel" picks reload and "reg" picks region; any other "r" input offers both.
                    if (args[0].toLowerCase().startsWith("rel")) {
                        return Arrays.asList("reload");
                    }
                    if (args[0].toLowerCase().startsWith("reg")) {
                        return Arrays.asList("region");
                    }
                    return Arrays.asList("region", "reload");
                }else if (args[0].toLowerCase().startsWith("o")) {
                    // Only "of" narrows; "on" itself still offers both on and off.
                    if (args[0].toLowerCase().startsWith("of")) {
                        return Arrays.asList("off");
                    }
                    return Arrays.asList("on", "off");
                }
                // Any other first letter, including an empty argument, offers every subcommand.
                return Arrays.asList("help", "on", "off", "toggle", "set", "reload", "tool", "select", "region");
            }else if (args.length >= 2) {
                if (args[0].equalsIgnoreCase("select")) {
                    // Without the permission this branch falls through to the empty list; "1" and
                    // "2" are offered unfiltered at any later position.
                    if (sender.hasPermission(Main.config.getString("Permissions.Commands.Select"))) {
                        return Arrays.asList("1", "2");
                    }
                }else if (args[0].equalsIgnoreCase("set")) {
                    if (sender.hasPermission(Main.config.getString("Permissions.Commands.Set"))) {
                        // Online player names are filtered by a case-insensitive prefix of the
                        // typed text; an empty argument matches every player.
                        if (args.length == 2) {
                            List<String> players = new ArrayList<>();
                            for (Player ps : Bukkit.getOnlinePlayers()) {
                                if (ps.getName().toLowerCase().startsWith(args[1].toLowerCase())) {
                                    players.add(ps.getName());
                                }
                            }
                            return players;
                        }else if (args.length == 3) {
                            // The third argument takes a boolean, narrowed by its first letter.
                            if (args[2].toLowerCase().startsWith("t")) {
                                return Arrays.asList("true");
                            }
                            if (args[2].toLowerCase().startsWith("f")) {
                                return Arrays.asList("false");
                            }
                            return Arrays.asList("true", "false");
                        }
                    }
                }else if (args[0].equalsIgnoreCase("region")) {
                    if (args.length == 2) {
                        // Each region action is picked by its first letter alone; no letter is
                        // shared, so one letter is enough.
                        if (args[1].toLowerCase().startsWith("h")) {
                            return Arrays.asList("help");
                        }else if (args[1].toLowerCase().startsWith("c")) {
                            return Arrays.asList("create");
                        }else if (args[1].toLowerCase().startsWith("d")) {
                            return Arrays.asList("delete");
                        }else if (args[1].toLowerCase().startsWith("i")) {
                            return Arrays.asList("info");
                        }else if (args[1].toLowerCase().startsWith("l")) {
                            return Arrays.asList("list");
                        }else if (args[1].toLowerCase().startsWith("t")) {
                            return Arrays.asList("tp");
                        }
                        return Arrays.asList("help", "create", "delete", "info", "list", "tp");
                    }else if (args.length >= 3) {
                        if (args[1].equalsIgnoreCase("info")) {
                            if (sender.hasPermission(Main.config.getString("Permissions.Commands.Region.Info"))) {
                                ArrayList<String> regionnames = new ArrayList<>();
                                // A regions file with no Regions section yields an empty list
                                // instead of failing on a null section.
                                if (Main.regions.get("Regions") != null) {
                                    for (String s : Main.regions.getConfigurationSection("Regions").getKeys(false)) {
                                        if (s.toLowerCase().startsWith(args[2].toLowerCase())) {
                                            regionnames.add(s);
                                        }
                                    }
                                }
                                return regionnames;
                            }
                        }else if (args[1].equalsIgnoreCase("delete")) {
                            if (sender.hasPermission(Main.config.getString("Permissions.Commands.Region.Delete"))) {
                                ArrayList<String> regionnames = new ArrayList<>();
                                if (Main.regions.get("Regions") != null) {
                                    for (String s : Main.regions.getConfigurationSection("Regions").getKeys(false)) {
                                        if (s.toLowerCase().startsWith(args[2].toLowerCase())) {
                                            regionnames.add(s);
                                        }
                                    }
                                }
                                return regionnames;
                            }
                        }else if (args[1].equalsIgnoreCase("tp")) {
                            if (sender.hasPermission(Main.config.getString("Permissions.Commands.Region.Teleport"))) {
                                ArrayList<String> regionnames = new ArrayList<>();
                                if (Main.regions.get("Regions") != null) {
                                    for (String s : Main.regions.getConfigurationSection("Regions").getKeys(false)) {
                                        if (s.toLowerCase().startsWith(args[2].toLowerCase())) {
                                            regionnames.add(s);
                                        }
                                    }
                                }
                                return regionnames;
                            }
                        }
                    }
                    
                }
            }
        }
        // Reached for other commands, unknown subcommands, argument positions that take no
        // completion, or a missing permission.
        return new ArrayList<>();
    }
}
