/*
 * Keeps the sign scripts defined in the sign-store config and the signs placed in the world that
 * are bound to them, using static state shared by every caller. Scripts are read by
 * loadSignScripts; placed signs live in one YAML document saved under the plugin's Database
 * folder, and loadSigns turns its entries into a Location-to-script map. loadSigns looks scripts
 * up by name, so scripts must be loaded first, or every sign is skipped. createSign and removeSign
 * edit the YAML, save it and reload the map, and clearInvalidSigns removes entries whose block is
 * no longer a sign.
 */
package studio.torlenex.bukkit.globalmarketplus.sign;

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

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;
import studio.torlenex.bukkit.globalmarketplus.reload.TaskRegion;
import studio.torlenex.bukkit.globalmarketplus.support.command.Command;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class SignStore {

    /**
     * Script templates from the config, replaced in full by each loadSignScripts call.
     */
    private static final List<SignScript>           signScripts     = new ArrayList<>();
    /**
     * Placed signs keyed by block location, rebuilt from the YAML document on each loadSigns call.
     */
    private static final Map<Location, SignScript>  locationScripts = new HashMap<>();
    /**
     * The single in-memory copy of the sign data file, which load, create, remove and save all
     * share.
     */
    private static final YamlConfiguration          config          = new YamlConfiguration();

    /**
     * Only the map is cleared here. Loading the file again replaces the YAML contents.
     */
    public static void loadSigns() {
        // Clear data
        locationScripts.clear();

        // The path is relative to the server's working directory.
        File folderDirFile = new File("plugins/GlobalMarketPlus/Database/");
        if (!folderDirFile.exists() || !folderDirFile.isDirectory()) {
            folderDirFile.mkdirs();
        }
        File file = new File(folderDirFile, "SignStoreData.yml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        try {
            // The file is decoded with the charset named by the "Charset" setting, not the
            // platform default.
            try (Reader reader = new InputStreamReader(new FileInputStream(file), MessageSender.getCharsetName("Charset"))) {
                config.load(reader);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (config.get("Database") != null) {
            config.getConfigurationSection("Database").getKeys(false).stream().forEach(key -> {
                try {
                    // Coordinates are stored as block integers and read back as doubles, so the
                    // key equals block.getLocation() for the same block. An unloaded world gives a
                    // Location with a null world.
                    Location location = new Location(
                            Bukkit.getWorld(config.getString("Database." + key + ".Location.World")),
                            config.getDouble("Database." + key + ".Location.X"),
                            config.getDouble("Database." + key + ".Location.Y"),
                            config.getDouble("Database." + key + ".Location.Z")
                    );
                    // Script names match without regard to case, and the first match in load order
                    // wins. Entries naming an unknown script are skipped, but they stay in the
                    // file.
                    SignScript signScript = signScripts.stream().filter(it -> it.getName().equalsIgnoreCase(config.getString("Database." + key + ".Script"))).findFirst().orElse(null);
                    if (signScript != null) {
                        // Each sign gets its own copy of the script carrying the commands stored
                        // for that sign, which were already formatted when the sign was created.
                        locationScripts.put(location, signScript.withCommands(config.getStringList("Database." + key + ".Commands").stream().map(it -> Command.parseCommand(it)).collect(Collectors.toList())));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    config.set("Database." + key, null);
                    save();
                }
            });
        }
    }

    /**
     * Scripts whose Commands key is absent get an empty list. Commands are parsed against the
     * global placeholders at load time.
     */
    public static void loadSignScripts() {
        signScripts.clear();
        ProtectedConfig protectedConfig = ConfigFile.SIGN_STORE.getProtectedConfig();
        protectedConfig.getSection("Sign-Scripts").getKeys(false).stream().forEach(key -> {
            try {
                String name = key;
                SignText signText = SignText.builder()
                        .line1(protectedConfig.getString("Sign-Scripts." + key + ".Sign-Text.Line-1"))
                        .line2(protectedConfig.getString("Sign-Scripts." + key + ".Sign-Text.Line-2"))
                        .line3(protectedConfig.getString("Sign-Scripts." + key + ".Sign-Text.Line-3"))
                        .line4(protectedConfig.getString("Sign-Scripts." + key + ".Sign-Text.Line-4"));
                List<Command> commands = protectedConfig.get("Sign-Scripts." + key + ".Commands") != null 
                        ? protectedConfig.getStringList("Sign-Scripts." + key + ".Commands").stream().map(it -> Command.parseCommand(it, MessageManager.getPlaceholders())).collect(Collectors.toList())
                        : new ArrayList<>();
                signScripts.add(new SignScript(name, signText, commands));
            } catch (Exception ex) {
                Map placeholders = MessageManager.getPlaceholders();
                placeholders.put("{signs}", key);
                MessageSender.sendMessage("SignStoreScriptLoadFailed", placeholders);
            }
        });
    }

    /**
     * Recreates the folder and the file if they were deleted. A failed write is only printed, so
     * the in-memory data and the file can then differ.
     */
    public static void save() {
        try {
            File folderDirFile = new File("plugins/GlobalMarketPlus/Database/");
            if (!folderDirFile.exists() || !folderDirFile.isDirectory()) {
                folderDirFile.mkdirs();
            }
            File file = new File(folderDirFile, "SignStoreData.yml");
            if (!file.exists()) {
                file.createNewFile();
            }
            config.save(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void createSign(Block block, SignScript script, Player source) {
        // Store the sign under the first unused numeric key
        for (long i = 1; true; i++) {
            if (config.get("Database." + i) == null) {
                Location location = block.getLocation();
                config.set("Database." + i + ".Location.World", location.getWorld().getName());
                config.set("Database." + i + ".Location.X", location.getBlockX());
                config.set("Database." + i + ".Location.Y", location.getBlockY());
                config.set("Database." + i + ".Location.Z", location.getBlockZ());
                config.set("Database." + i + ".Script", script.getName());
                Map placeholders = MarketUtils.getMerchantPlaceholders(source.getUniqueId());
                // Placeholders are resolved for the creating player now and stored as plain text,
                // so later changes to that player's values do not reach the sign.
                config.set("Database." + i + ".Commands", script.getCommands().stream().map(it -> MessageManager.formatMessage(source, it.getText(), placeholders)).collect(Collectors.toList()));
                save();
                // Reloading puts the new sign into locationScripts, so it takes effect at once.
                loadSigns();
                // The sign text is set one tick later on the region scheduler tied to the player,
                // with the same placeholders. The block state is cast to Sign without a check.
                Scheduler.run(TaskRegion.REGION, () -> {
                    Sign sign = (Sign) block.getState();
                    sign.setLine(0, MessageManager.formatMessage(source, script.getSignText().getLine1(), placeholders));
                    sign.setLine(1, MessageManager.formatMessage(source, script.getSignText().getLine2(), placeholders));
                    sign.setLine(2, MessageManager.formatMessage(source, script.getSignText().getLine3(), placeholders));
                    sign.setLine(3, MessageManager.formatMessage(source, script.getSignText().getLine4(), placeholders));
                    sign.update();
                }, 1L, source);
                return;
            }
        }
    }

    /**
     * Matches the world name without regard to case and compares block coordinates. Only the first
     * matching entry is removed, then the file is saved and the map rebuilt.
     */
    public static boolean removeSign(Location location) {
        if (config.get("Database") == null) {
            return false;
        }
        for (String key : config.getConfigurationSection("Database").getKeys(false)) {
            if (location.getWorld().getName().equalsIgnoreCase(config.getString("Database." + key + ".Location.World")) &&
                    location.getBlockX() == config.getInt("Database." + key + ".Location.X") &&
                    location.getBlockY() == config.getInt("Database." + key + ".Location.Y") &&
                    location.getBlockZ() == config.getInt("Database." + key + ".Location.Z")) {
                config.set("Database." + key, null);
                save();
                loadSigns();
                return true;
            }
        }
        return false;
    }

    public static void clearInvalidSigns() {
        // Iterates over a copy of the keys, because each successful removeSign calls loadSigns,
        // which clears and refills the map. Locations in unloaded worlds are kept, and each
        // removal counts as 1 toward the sum.
        int count = (new ArrayList<>(locationScripts.keySet())).stream()
                .filter(it -> it.getWorld() != null && (it.getBlock() == null || !(it.getBlock().getState() instanceof Sign)))
                .filter(SignStore::removeSign).map(it -> 1).reduce(0, Integer::sum);
        // The message is sent only when at least one sign was removed.
        if (count > 0) {
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{signs}", String.valueOf(count));
            MessageSender.sendMessage("SignScriptCleared", placeholders);
        }
    }

    /**
     * Runs the script's commands in list order for the player.
     */
    public static void executeScript(Player player, SignScript script) {
        script.getCommands().stream().forEach(it -> it.execute(player));
    }

    /**
     * Returns the live list, so changes by the caller affect every later lookup.
     */
    public static List<SignScript> getScripts() {
        return signScripts;
    }

    /**
     * Returns the live map, which the next loadSigns call clears and refills.
     */
    public static Map<Location, SignScript> getLocationScripts() {
        return locationScripts;
    }

    public static YamlConfiguration getConfig() {
        return config;
    }

}
