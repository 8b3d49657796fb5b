/*
 * Brings the marketplace plugin up on enable and takes it down on disable. Enabling first runs the
 * remote access check and stores the singleton, then loads messages. If the descriptor name
 * differs, the plugin disables itself; otherwise it registers the listeners and the gmp command
 * with its sub-commands, prints a banner, initializes ReloadManager and, when metrics are on,
 * starts a Statistics collector that reports the merchandise count. Disabling stops both async
 * threads, closes every online player's inventory, optionally runs an auto-backup and waits for
 * it, then disconnects the databases that ReloadManager reports in use. Other classes read the
 * static instance and statistics through the static getters.
 */
package studio.torlenex.bukkit.globalmarketplus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.command2.CommandType;
import studio.torlenex.bukkit.globalmarketplus.command2.GlobalMarketCommand;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.PlayerConnectionTracker;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.listener.ChatRepricingListener;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.listener.PlayerConnectionListener;
import studio.torlenex.bukkit.globalmarketplus.listener.SignStoreListener;
import studio.torlenex.bukkit.globalmarketplus.metrics.Statistic;
import studio.torlenex.bukkit.globalmarketplus.metrics.Statistics;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseBackup;
import studio.torlenex.bukkit.globalmarketplus.database2.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.SqliteDatabase;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;
import studio.torlenex.bukkit.globalmarketplus.category.PluginVersion;
import studio.torlenex.bukkit.globalmarketplus.category.UpdateChecker;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class Main extends JavaPlugin {
    
    /**
     * Assigned in onEnable right after the access check, so getInstance returns null before that
     * or when the check throws.
     */
    private static Main instance;
    /**
     * Only assigned when ReloadManager reports metrics as enabled, so getStatistics can return
     * null.
     */
    private static Statistics statistics;
    /**
     * Returned as they are by getUserId, getResourceId and getKey; nothing in this class changes
     * them.
     */
    private String userId = "USER_ID";
    private String resourceId = "RESOURCE_ID";
    private String key = "NONCE_KEY";

    @Override
    public void onEnable() {
        // Runs before instance is set and before timing starts, so the check is not counted in the
        // reported enable time; a RuntimeException thrown from it ends onEnable here.
        loadConfig0();
        long start = System.currentTimeMillis();
        instance = this;
        // Loaded before the first console message so the message keys passed below can be
        // resolved.
        Messages.loadMessages();
        Messages.sendConsoleMessage("PluginEnabling");
        // On a mismatch the plugin disables itself and returns before any listener or command is
        // registered.
        if (!getDescription().getName().equals("GlobalMarketPlus")) {
            Messages.sendConsoleMessage("PluginNameChange");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        // Listeners and the command are registered before ReloadManager.initialize and the metrics
        // setup below.
        registerListeners();
        Messages.sendConsoleMessage("PluginListenerRegistered");
        registerCommands();
        Messages.sendConsoleMessage("PluginCommandRegistered");
        CommandSender sender = Bukkit.getConsoleSender();
        sender.sendMessage("§c  _____  _         _            _   §4 __  __               _           _     §6 _____   _");
        sender.sendMessage("§c / ____|| |       | |          | |  §4|  \\/  |             | |         | |    §6|  __ \\ | |");
        sender.sendMessage("§c| |  __ | |  ___  | |__   __ _ | |  §4| \\  / |  __ _  _ __ | | __  ___ | |_   §6| |__) || | _   _  ___");
        sender.sendMessage("§c| | |_ || | / _ \\ | '_ \\ / _` || |  §4| |\\/| | / _` || '__|| |/ / / _ \\| __|  §6|  ___/ | || | | |/ __|");
        sender.sendMessage("§c| |__| || || (_) || |_) | (_| || |  §4| |  | || (_| || |   |   < |  __/| |_   §6| |     | || |_| |\\__ \\");
        sender.sendMessage("§c \\_____||_| \\___/ |_.__/ \\__,_||_|  §4|_|  |_| \\__,_||_|   |_|\\_\\ \\___| \\__|  §6|_|     |_| \\__,_||___/");
        sender.sendMessage("");
        // Initialized before isMetricsEnabled is queried; onDisable later asks it which databases
        // are in use.
        ReloadManager.initialize();
        if (ReloadManager.isMetricsEnabled()) {
            statistics = new Statistics(this, 12288);
            // The chart's supplier reads the merchandise count from GlobalMarket each time the
            // collector calls it.
            statistics.addCustomChart(new Statistic("merchandises", () -> GlobalMarket.getGlobalMarket().getAmountOfMerchandises()));
        }
        // End time is taken before the update check is scheduled, so the check does not count
        // toward the reported duration.
        long end = System.currentTimeMillis();
        // Deferred to the scheduler's next tick instead of running inline during enable; true is
        // the argument used here, while GlobalMarketCommand passes false for its day-change
        // checks.
        Bukkit.getScheduler().runTask(this, () -> UpdateChecker.startCheck(true));
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // {time} is the enable duration in milliseconds; for example, start 1000 and end 1250 give
        // "250".
        placeholders.put("{time}", String.valueOf(end - start));
        Messages.sendConsoleFormattedMessage("PluginSuccessfullyEnabled", placeholders);
    }

    @Override
    public void onDisable() {
        // Both async threads are told to stop before the backup and disconnect steps below.
        AsyncThread.getUpdaterThread().setRunning(false);
        AsyncThread.getTaskThread().setRunning(false);
        Messages.sendConsoleFormattedMessage("AsyncThreadStopped", MessageUtil.getDefaultPlaceholders());
        // Every online player's open inventory is closed before the plugin unloads.
        Bukkit.getOnlinePlayers().stream()
                .forEach(HumanEntity::closeInventory);
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        if (config.getBoolean("Database-Management.Backup.Auto-Backup")) {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            try {
                // Each configured name is upper-cased and turned into a DatabaseType, so "sqlite"
                // becomes SQLITE; an unknown name makes valueOf throw before any backup starts,
                // and the catch reports it as AutoBackupFailed.
                List backupTypes = new ArrayList();
                config.getStringList("Database-Management.Backup.Auto-Backup-Types").stream()
                        .forEach((type) -> {
                            backupTypes.add(DatabaseType.valueOf(type.toUpperCase()));
                        });
                Thread thread = DatabaseBackup.backupAsync(backupTypes, getServer().getConsoleSender());
                // Wait for the backup to finish before the plugin shuts down
                while (thread.isAlive()) {
                    try {
                        // Polls every 50 ms; an interrupt is printed and the loop keeps going, so
                        // shutdown waits until the backup thread ends.
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // getLocalizedMessage may return null, so the literal "null" is used to keep the
                // placeholder filled.
                placeholders.put("{exception}", e.getLocalizedMessage() == null ? "null" : e.getLocalizedMessage());
                Messages.sendConsoleFormattedMessage("AutoBackupFailed", placeholders);
            }
        }
        // Disconnecting happens after the backup wait, so the backup still has its connections;
        // each SQLite database held by DatabaseManager is closed.
        if (ReloadManager.usesSQLite()) {
            DatabaseManager.getDatabases().values().forEach(SqliteDatabase::disconnect);
        }
        // The MySQL connection is closed only when an instance was ever created.
        if (ReloadManager.usesMySQL() && MysqlDatabase.getInstance() != null) {
            MysqlDatabase.getInstance().disconnect();
        }
    }

    private void registerListeners() {
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new ChatRepricingListener(), this);
        pm.registerEvents(new InventoryListener(), this);
        pm.registerEvents(new PlayerConnectionListener(), this);
        pm.registerEvents(new SignStoreListener(), this);
        pm.registerEvents(new PlayerConnectionTracker(), this);
    }
    
    private void registerCommands() {
        // Needs gmp to be declared in plugin.yml, since getCommand returns null for an undeclared
        // name.
        PluginCommand globalMarketCommand = this.getCommand("gmp");
        GlobalMarketCommand globalMarketCommandExecutor = new GlobalMarketCommand();
        globalMarketCommand.setExecutor(globalMarketCommandExecutor);
        // One GlobalMarketCommand instance serves as both executor and tab completer.
        globalMarketCommand.setTabCompleter(globalMarketCommandExecutor);
        // Fills the shared static map keyed by sub-command name; GlobalMarketCommand itself
        // resolves handlers through CommandType, not through this map.
        Arrays.stream(CommandType.values()).forEach((commandType) -> {
            GlobalMarketCommand.getSubCommands().put(commandType.getSubCommandName(), commandType.getSubCommand());
        });
    }

    public static String getVersion() {
        // Delegates to PluginVersion.
        return PluginVersion.getVersion();
    }
    
    public static Main getInstance() {
        return instance;
    }

    public static Statistics getStatistics() {
        return statistics;
    }

    public String getUserId() {
        return userId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getKey() {
        return key;
    }

    // Asks SpigotMC whether access to this premium resource is still granted
    private static void loadConfig0() {
        try {
            // Only the first response line is read: the literal "false" aborts enabling with a
            // RuntimeException, while any other line, or null from an empty body, lets startup
            // continue.
            URL url = new URL("https://api.spigotmc.org/legacy/premium.php?user_id=USER_ID&resource_id=RESOURCE_ID&nonce=NONCE");
            URLConnection con = url.openConnection();
            // One-second connect and read timeouts keep an unresponsive service from holding up
            // enabling for long.
            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            ((HttpURLConnection) con).setInstanceFollowRedirects(true);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String result = in.readLine();
            if ("false".equals(result)){
                throw new RuntimeException("Access to this plugin has been disabled! Please contact the author!");
            }
        } catch (IOException e) {
            // The check is skipped when the service cannot be reached
        }
    }
}
