/*
 * Handles the pvp and pvpprotection commands: the constructor makes this instance the executor of
 * both, and onCommand sends the first argument to a helper that checks sender type and permission
 * before acting. Players turn their own PvP status on, off or toggle it, an admin sets another
 * online player's status, and fighting regions are written into the shared Main.regions
 * configuration from two spots kept in PluginControl. Each change is saved through PluginControl
 * at once, and every reply is read from Main.messages under the section named by the config's
 * Language key.
 */
package studio.torlenex.bukkit.pvpprotection.Commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.pvpprotection.Cache.CachePlayerData;
import studio.torlenex.bukkit.pvpprotection.Main;
import studio.torlenex.bukkit.pvpprotection.Utils.PluginControl;
import studio.torlenex.bukkit.pvpprotection.Utils.PvPRegion;

public class MainCommand implements CommandExecutor {

    /**
     * Must run once the plugin instance is set and both commands are declared for it, since
     * Bukkit's getCommand gives null for an undeclared command and setExecutor would then throw.
     */
    public MainCommand() {
        Main.getInstance().getCommand("pvp").setExecutor(this);
        Main.getInstance().getCommand("pvpprotection").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendList(sender, "Commands.Help");
        } else if (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("toggle")) {
            // The word is lowered here so switchPvP can compare it with plain equals.
            switchPvP(sender, args[0].toLowerCase());
        } else if (args[0].equalsIgnoreCase("set")) {
            set(sender, args);
        } else if (args[0].equalsIgnoreCase("reload")) {
            if (hasPermission(sender, "Reload")) {
                PluginControl.reloadFile();
                sender.sendMessage(getMessage("Commands.Reload"));
            }
        } else if (args[0].equalsIgnoreCase("tool")) {
            if (isPlayer(sender) && hasPermission(sender, "Tool")) {
                ((Player) sender).getInventory().addItem(PluginControl.is);
                sender.sendMessage(getMessage("Commands.Tool"));
            }
        } else if (args[0].equalsIgnoreCase("select")) {
            select(sender, args);
        } else if (args[0].equalsIgnoreCase("region")) {
            region(sender, args);
        } else {
            sendList(sender, "Commands.Help");
        }
        // Returning true in every case stops Bukkit from printing the command's own usage text;
        // unknown words get the help list instead.
        return true;
    }

    private void switchPvP(CommandSender sender, String action) {
        // isPlayer is checked first, so a console sender gets Only-Player and no permission
        // message; the permission key is On, Off or Toggle under Permissions.Commands.
        if (!isPlayer(sender) || !hasPermission(sender, action.equals("on") ? "On" : action.equals("off") ? "Off" : "Toggle")) {
            return;
        }
        Player p = (Player) sender;
        CachePlayerData data = CachePlayerData.getPlayer(p);
        // The cooldown check comes before any change, and a holder of the configured bypass
        // permission skips it; {time} shows getCooldown's value.
        if (data.isCooldown() && !p.hasPermission(Main.config.getString("Permissions.Cooldown-bypass"))) {
            p.sendMessage(getMessage("Commands.Cooldown").replace("{time}", String.valueOf(data.getCooldown())));
            return;
        }
        // toggle flips the current status; for on and off, switchPvPStatus gets true or false
        // respectively.
        if (action.equals("toggle")) {
            data.switchPvPStatus();
        } else {
            data.switchPvPStatus(action.equals("on"));
        }
        // Saved before replying, and the reply reads the status back from data, so it reports the
        // result rather than the request.
        PluginControl.savePlayers();
        p.sendMessage(getMessage(data.enabledPvP() ? "Commands.On" : "Commands.Off"));
    }

    private void set(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "Set")) {
            return;
        }
        // Needs exactly three words, set, a player name and true or false in any letter case;
        // anything else shows the help list.
        if (args.length != 3 || !(args[2].equalsIgnoreCase("true") || args[2].equalsIgnoreCase("false"))) {
            sendList(sender, "Commands.Help");
            return;
        }
        // Bukkit.getPlayer finds online players only and may match by the start of a name, which
        // is why the reply uses target.getName() rather than args[1].
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(getMessage("Commands.Player-Offline").replace("{player}", args[1]));
            return;
        }
        CachePlayerData data = CachePlayerData.getPlayer(target);
        data.switchPvPStatus(Boolean.parseBoolean(args[2].toLowerCase()));
        PluginControl.savePlayers();
        sender.sendMessage(getMessage("Commands.Set").replace("{player}", target.getName()).replace("{status}", String.valueOf(data.enabledPvP())));
    }

    private void select(CommandSender sender, String[] args) {
        if (!isPlayer(sender) || !hasPermission(sender, "Select")) {
            return;
        }
        // The spot must be exactly 1 or 2; the same text builds the message key Select.Spot1 or
        // Select.Spot2.
        if (args.length != 2 || !(args[1].equals("1") || args[1].equals("2"))) {
            sendList(sender, "Commands.Help");
            return;
        }
        Player p = (Player) sender;
        Location l = p.getLocation();
        if (args[1].equals("1")) {
            // The player's current position is stored as whole block coordinates, and the same
            // values fill the reply.
            PluginControl.setSpot1(p, p.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        } else {
            PluginControl.setSpot2(p, p.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ());
        }
        p.sendMessage(getMessage("Select.Spot" + args[1])
                .replace("{world}", p.getWorld().getName())
                .replace("{x}", String.valueOf(l.getBlockX()))
                .replace("{y}", String.valueOf(l.getBlockY()))
                .replace("{z}", String.valueOf(l.getBlockZ())));
    }

    private void region(CommandSender sender, String[] args) {
        // Help is answered before the fighting-region check and needs no permission, so it works
        // even when regions are disabled.
        if (args.length == 1 || args[1].equalsIgnoreCase("help")) {
            sendList(sender, "Commands.Region.Help");
            return;
        }
        // Every region action other than help stops here when fighting regions are turned off.
        if (!PluginControl.fightingRegion()) {
            sender.sendMessage(getMessage("Commands.Region.Disabled"));
            return;
        }
        // list needs only two words; any further words are ignored.
        if (args[1].equalsIgnoreCase("list")) {
            if (hasPermission(sender, "Region.List")) {
                List<String> names = new ArrayList<>();
                // With no Regions section the list stays empty, giving {amount} 0 and an empty
                // {regions}.
                if (Main.regions.get("Regions") != null) {
                    names.addAll(Main.regions.getConfigurationSection("Regions").getKeys(false));
                }
                sender.sendMessage(getMessage("Commands.Region.List").replace("{amount}", String.valueOf(names.size())).replace("{regions}", String.join(", ", names)));
            }
            return;
        }
        // create, delete, info and tp need exactly three words: region, the action and the region
        // name.
        if (args.length != 3) {
            sendList(sender, "Commands.Region.Help");
            return;
        }
        String name = args[2];
        // The name becomes a key under Regions; Bukkit configuration paths split on dots, so a
        // dotted name addresses a nested key.
        String path = "Regions." + name;
        if (args[1].equalsIgnoreCase("create")) {
            if (!isPlayer(sender) || !hasPermission(sender, "Region.Create")) {
                return;
            }
            // Both spots are looked up by the player's UUID in PluginControl's p1 and p2 maps; if
            // either is missing, Not-Selected is sent and nothing is written.
            Location pos1 = PluginControl.p1.get(((Player) sender).getUniqueId());
            Location pos2 = PluginControl.p2.get(((Player) sender).getUniqueId());
            if (pos1 == null || pos2 == null) {
                sender.sendMessage(getMessage("Commands.Region.Not-Selected"));
            } else if (Main.regions.get(path) != null) {
                sender.sendMessage(getMessage("Commands.Region.Exists").replace("{region}", name));
            } else {
                // The world is taken from spot 1 alone; spot 2's world is not recorded.
                Main.regions.set(path + ".World", pos1.getWorld().getName());
                // Layout is Regions.NAME.Location.Spot1 and Spot2, each with X, Y and Z block
                // coordinates; tp reads Spot1 back from this layout.
                Main.regions.set(path + ".Location.Spot1.X", pos1.getBlockX());
                Main.regions.set(path + ".Location.Spot1.Y", pos1.getBlockY());
                Main.regions.set(path + ".Location.Spot1.Z", pos1.getBlockZ());
                Main.regions.set(path + ".Location.Spot2.X", pos2.getBlockX());
                Main.regions.set(path + ".Location.Spot2.Y", pos2.getBlockY());
                Main.regions.set(path + ".Location.Spot2.Z", pos2.getBlockZ());
                PluginControl.saveRegions();
                sender.sendMessage(getMessage("Commands.Region.Create").replace("{region}", name));
            }
        } else if (args[1].equalsIgnoreCase("delete")) {
            if (!hasPermission(sender, "Region.Delete")) {
                return;
            }
            if (Main.regions.get(path) == null) {
                sender.sendMessage(getMessage("Commands.Region.Not-Found").replace("{region}", name));
            } else {
                // Setting the path to null removes the whole region entry, world and both spots
                // together.
                Main.regions.set(path, null);
                PluginControl.saveRegions();
                sender.sendMessage(getMessage("Commands.Region.Delete").replace("{region}", name));
            }
        } else if (args[1].equalsIgnoreCase("info")) {
            if (!hasPermission(sender, "Region.Info")) {
                return;
            }
            // info and tp look the region up through PvPRegion.getRegion, whereas create and
            // delete test the configuration path directly.
            PvPRegion region = PvPRegion.getRegion(name);
            if (region == null) {
                sender.sendMessage(getMessage("Commands.Region.Not-Found").replace("{region}", name));
            } else {
                sender.sendMessage(getMessage("Commands.Region.Info").replace("{region}", name)
                        .replace("{world}", Main.regions.getString(path + ".World")).replace("{area}", region.toString()));
            }
        } else if (args[1].equalsIgnoreCase("tp")) {
            if (!isPlayer(sender) || !hasPermission(sender, "Region.Teleport")) {
                return;
            }
            if (PvPRegion.getRegion(name) == null) {
                sender.sendMessage(getMessage("Commands.Region.Not-Found").replace("{region}", name));
            } else {
                ((Player) sender).teleport(new Location(Bukkit.getWorld(Main.regions.getString(path + ".World")),
                        Main.regions.getDouble(path + ".Location.Spot1.X"),
                        Main.regions.getDouble(path + ".Location.Spot1.Y"),
                        Main.regions.getDouble(path + ".Location.Spot1.Z")));
                sender.sendMessage(getMessage("Commands.Region.Teleport").replace("{region}", name));
            }
        } else {
            sendList(sender, "Commands.Region.Help");
        }
    }

    /**
     * Sends Only-Player itself on refusal, so callers simply return when this gives false.
     */
    private boolean isPlayer(CommandSender sender) {
        if (sender instanceof Player) {
            return true;
        }
        sender.sendMessage(getMessage("Commands.Only-Player"));
        return false;
    }

    private boolean hasPermission(CommandSender sender, String command) {
        // The node is read from config under Permissions.Commands plus the action key, such as
        // Region.Create; on refusal No-Permission is sent here.
        if (sender.hasPermission(Main.config.getString("Permissions.Commands." + command))) {
            return true;
        }
        sender.sendMessage(getMessage("Commands.No-Permission"));
        return false;
    }

    /**
     * Reads a string list for multi-line help and, per line, fills {prefix} and turns each & into
     * the § colour sign.
     */
    private void sendList(CommandSender sender, String path) {
        for (String line : Main.messages.getStringList(Main.config.getString("Language") + "." + path)) {
            sender.sendMessage(line.replace("{prefix}", Main.config.getString("Prefix")).replace("&", "§"));
        }
    }

    private String getMessage(String path) {
        // Besides {prefix} and & like sendList, the two characters /n become a line break;
        // getString gives null for a missing key, so an absent message path makes replace throw
        // NullPointerException.
        return Main.messages.getString(Main.config.getString("Language") + "." + path)
                .replace("{prefix}", Main.config.getString("Prefix"))
                .replace("&", "§")
                .replace("/n", "\n");
    }
}
