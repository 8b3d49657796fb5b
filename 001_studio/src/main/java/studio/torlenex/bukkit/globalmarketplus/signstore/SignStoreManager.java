/*
 * Manages signs that run configured command scripts when used. loadScripts reads named scripts,
 * with their sign text and commands, from the sign-store configuration into a static list. load
 * then reads the per-sign database file and, for each stored sign, matches its script by name and
 * fills a static map from location. load depends on that list, so loadScripts must run first.
 * addSign and removeSign edit the same YAML object, then save it and reload the map.
 * removeInvalidSigns drops entries whose block is no longer a sign.
 */
package studio.torlenex.bukkit.globalmarketplus.signstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.category.action.CommandParser;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class SignStoreManager {
    
    /**
     * Filled only by loadScripts and read by load when matching a sign's script name, so it must
     * be populated before load runs.
     */
    private static final List<SignScript> scripts = new ArrayList<>();
    /**
     * Keyed by block location and rebuilt from scratch on every load, which addSign and removeSign
     * trigger after each change.
     */
    private static final Map locationScripts = new HashMap<>();
    /**
     * One shared in-memory copy of SignStoreData.yml. Every method edits this object and then
     * writes the whole object back through save.
     */
    private static final YamlConfiguration config = new YamlConfiguration();
    
    public static void load() {
        // Only the location map is cleared here, while config is loaded over its existing contents
        // and scripts stays as it is.
        locationScripts.clear();
        File dir = new File("plugins/GlobalMarketPlus/Database/");
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        
        File file = new File(dir, "SignStoreData.yml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            // The file is decoded with the charset named by the Charset message, so the file must
            // be saved in that encoding to read correctly.
            try (Reader reader = new InputStreamReader(new FileInputStream(file), MessageUtil.getMessage("Charset"))) {
                config.load(reader);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (config.get("Database") == null) {
            return;
        }
        // Each child of Database is one sign, keyed by the numeric id that addSign picks.
        config.getConfigurationSection("Database").getKeys(false).stream()
                .forEach(database -> {
                    try {
                        // If the stored world is not loaded, Bukkit.getWorld gives null and the
                        // location is built without a world. Coordinates come back as doubles from
                        // the whole block numbers that addSign wrote.
                        Location loc = new Location(
                                Bukkit.getWorld(config.getString("Database." + database + ".Location.World")),
                                config.getDouble("Database." + database + ".Location.X"),
                                config.getDouble("Database." + database + ".Location.Y"),
                                config.getDouble("Database." + database + ".Location.Z")
                        );
                        // Script names match case-insensitively, and the first script in list
                        // order wins. When no script matches, the sign is skipped but stays in the
                        // file.
                        SignScript script = (SignScript) scripts.stream()
                                .filter(s -> s.getName().equalsIgnoreCase(
                                                config.getString("Database." + database + ".Script")))
                                .findFirst().orElse(null);
                        if (script != null) {
                            // The stored command strings were already formatted for the placing
                            // player, so here they are only parsed and handed to the script to
                            // build what the map holds for this location.
                            locationScripts.put(loc, script.createCommands((List) config.getStringList("Database." + database + ".Commands").stream()
                                    .map(command -> CommandParser.parse(command))
                                    .collect(Collectors.toList())));
                        }
                    } catch (Exception ex) {
                        // An entry that fails to load is deleted from the file and saved at once,
                        // so a single bad entry is lost rather than retried on the next load.
                        ex.printStackTrace();
                        config.set("Database." + database, null);
                        save();
                    }
                });
    }
    
    public static void loadScripts() {
        scripts.clear();
        // This local ProtectedConfig shadows the static YAML field, so script definitions are read
        // from the sign-store config file, not from the sign database.
        ProtectedConfig config = ConfigFile.SIGN_STORE.getProtectedConfig();
        config.getSection("Sign-Scripts")
                .getKeys(false)
                .stream()
                .forEach(script -> {
                    try {
                        SignText text = SignText.builder()
                                .setLine1(config.getString("Sign-Scripts." + script + ".Sign-Text.Line-1"))
                                .setLine2(config.getString("Sign-Scripts." + script + ".Sign-Text.Line-2"))
                                .setLine3(config.getString("Sign-Scripts." + script + ".Sign-Text.Line-3"))
                                .setLine4(config.getString("Sign-Scripts." + script + ".Sign-Text.Line-4"));
                        // A script without a Commands key gets an empty list instead of failing.
                        // Each command is parsed with the default placeholders, while per-player
                        // placeholders are applied later, in addSign.
                        List cmds = config.get("Sign-Scripts." + script + ".Commands") != null
                                ? (List) config.getStringList("Sign-Scripts." + script + ".Commands")
                                        .stream()
                                        .map(command -> CommandParser.parse(command, 
                                                MessageUtil.getDefaultPlaceholders()))
                                        .collect(Collectors.toList())
                                : new ArrayList<>();
                        scripts.add(new SignScript(script, text, cmds));
                    } catch (Exception ex) {
                        // A script that fails to build is only reported to the console with its
                        // name. The other scripts still load.
                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{signs}", script);
                        Messages.sendConsoleFormattedMessage("SignStoreScriptLoadFailed", placeholders);
                    }
                });
    }
    
    /**
     * Recreates the folder and file when they are missing, then writes the whole config. Failures
     * are printed and not passed to the caller.
     */
    public static void save() {
        try {
            File dir = new File("plugins/GlobalMarketPlus/Database/");
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }

            File file = new File(dir, "SignStoreData.yml");
            if (!file.exists()) {
                file.createNewFile();
            }
            config.save(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static void addSign(Block block, SignScript script, Player player) {
        // Store the sign under the first unused database id
        for (long dbId = 1; ; dbId++) {
            // Ids are tried from 1 upward, so gaps are reused: with ids 1, 2 and 4 present, the
            // new sign takes 3.
            if (config.get("Database." + dbId) == null) {
                Location loc = block.getLocation();
                config.set("Database." + dbId + ".Location.World", loc.getWorld().getName());
                // Only whole block coordinates are stored, which is what removeSign compares
                // against.
                config.set("Database." + dbId + ".Location.X", loc.getBlockX());
                config.set("Database." + dbId + ".Location.Y", loc.getBlockY());
                config.set("Database." + dbId + ".Location.Z", loc.getBlockZ());
                config.set("Database." + dbId + ".Script", script.getName());
                // Merchant placeholders for the placing player are resolved once here and baked
                // into the stored commands and the sign text, so later changes to that player's
                // data do not reach this sign.
                Map placeholders = MessageSender.getMerchantPlaceholders(player.getUniqueId());
                config.set("Database." + dbId + ".Commands", script.getCommands()
                        .stream()
                        .map(command -> MessageUtil.formatMessage(player, command.getCommand(), placeholders))
                        .collect(Collectors.toList()));
                // Saving and then reloading rebuilds the location map, so the new sign becomes
                // active straight away.
                save();
                load();
                // The sign text is written one tick later, after the current tick's processing.
                // The block must still hold a sign by then, or the cast to Sign fails.
                Bukkit.getScheduler().runTaskLater(Main.getInstance(), () -> {
                    Sign sign = (Sign) block.getState();
                    sign.setLine(0, MessageUtil.formatMessage(player, script.getSignText().getLine1(), placeholders));
                    sign.setLine(1, MessageUtil.formatMessage(player, script.getSignText().getLine2(), placeholders));
                    sign.setLine(2, MessageUtil.formatMessage(player, script.getSignText().getLine3(), placeholders));
                    sign.setLine(3, MessageUtil.formatMessage(player, script.getSignText().getLine4(), placeholders));
                    sign.update();
                }, 1L);
                break;
            }
        }
    }
    
    public static boolean removeSign(Location location) {
        if (config.get("Database") == null) {
            return false;
        }
        for (String database : config.getConfigurationSection("Database").getKeys(false)) {
            // World names compare case-insensitively and coordinates as block integers, so any
            // location inside the same block matches.
            if (location.getWorld().getName().equalsIgnoreCase(config.getString("Database." + database + ".Location.World"))
                    && location.getBlockX() == config.getInt("Database." + database + ".Location.X")
                    && location.getBlockY() == config.getInt("Database." + database + ".Location.Y")
                    && location.getBlockZ() == config.getInt("Database." + database + ".Location.Z")) {
                // Only the first matching entry is removed, and saving plus reloading keeps the
                // file and the map in step.
                config.set("Database." + database, null);
                save();
                load();
                return true;
            }
        }
        return false;
    }
    
    public static void removeInvalidSigns() {
        // The keys are copied first because removeSign calls load, which clears and refills
        // locationScripts during this stream. Only signs in loaded worlds whose block no longer
        // holds a sign are removed, and count is how many removeSign calls succeeded.
        int count = new ArrayList<Location>(locationScripts.keySet()).stream()
                .filter(loc -> {
                            return loc.isWorldLoaded() 
                                    && (loc.getBlock() == null 
                                    || !(loc.getBlock().getState() instanceof Sign));
                        }
                )
                .filter(loc -> removeSign(loc))
                .map(i -> 1)
                .reduce(0, Integer::sum);
        // The console message is sent only when at least one sign was removed.
        if (count > 0) {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            placeholders.put("{signs}", String.valueOf(count));
            Messages.sendConsoleFormattedMessage("SignScriptCleared", placeholders);
        }
    }
    
    public static void runScripts(Player player, SignScript script) {
        // Commands run in their list order, each run for the given player.
        script.getCommands().stream().forEach(command -> {
            command.execute(player);
        });
    }
    
    public static List<SignScript> getScripts() {
        // Returns the live list, so changes made by callers affect later matching in load.
        return scripts;
    }
    
    public static Map<Location, SignScript> getLocationScripts() {
        // Returns the live map, which the next load call clears and refills.
        return locationScripts;
    }
    
    public static YamlConfiguration getConfig() {
        return config;
    }
}
