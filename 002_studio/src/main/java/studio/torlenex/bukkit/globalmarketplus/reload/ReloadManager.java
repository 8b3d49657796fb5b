/*
 * Rebuilds the plugin's runtime state from its configuration: database connections, messages,
 * player-data caches, market, merchant groups, categories, GUIs, the PlaceholderAPI hook, sign
 * stores and async threads. Most sender-taking methods time their step, fill a placeholder map and
 * message the sender only when it is non-null, and several reread their own config file only in
 * that case. With null they stay silent, so reloadAll and initialize can merge every map and
 * report once. The static reloading flag starts true and is cleared near the end of initialize or
 * reloadAll. Storage predicates read the Split-Storage and MySQL-Storage keys to choose MySQL,
 * SQLite or both.
 */
package studio.torlenex.bukkit.globalmarketplus.reload;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.handler.AliasCommand;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigLoader;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.currency.PlaceholderHook;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.market.DatabaseMailbox;
import studio.torlenex.bukkit.globalmarketplus.market.DatabaseMerchant;
import studio.torlenex.bukkit.globalmarketplus.market.MerchantImpl;
import studio.torlenex.bukkit.globalmarketplus.market.PlayerMailbox;
import studio.torlenex.bukkit.globalmarketplus.gui2.CustomGUIManager;
import studio.torlenex.bukkit.globalmarketplus.gui.button.ItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.e.store.GuiLoader;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessageDefaults;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.scheduler.AsyncTaskThread;
import studio.torlenex.bukkit.globalmarketplus.sign.SignStore;
import studio.torlenex.bukkit.globalmarketplus.support.Category;

@SuppressWarnings("unchecked")
public class ReloadManager {

    // True while a reload or the initial startup is in progress
    private static boolean reloading = true;

    /**
     * Config is loaded first because every later step reads ConfigFile values, and
     * initPlaceholders runs before any later map is taken from getPlaceholders. Each step gets a
     * null sender, so only the merged map is sent, under Reload.All. Later putAll calls overwrite
     * equal keys from earlier steps. Being static synchronized, this cannot overlap initialize.
     */
    public static synchronized void reloadAll(CommandSender sender) {
        reloading = true;
        Map<String, String> all = reloadConfig(null);
        MessageManager.initPlaceholders();
        all.putAll(reloadDatabases(null));
        all.putAll(reloadMessages(null));
        all.putAll(reloadPlayerData(null));
        all.putAll(reloadMarket(null));
        all.putAll(reloadRecorder(null));
        all.putAll(reloadGroups(null));
        all.putAll(reloadCategories(null));
        all.putAll(reloadGUI(null));
        AliasCommand.registerAliases();
        // These three steps run while reloading is still true; the flag is cleared only after the
        // async threads are started.
        reloadPlaceholderAPI();
        reloadSignStores();
        reloadAsyncThreads();
        reloading = false;
        MessageManager.sendCommandMessage(sender, "Reload.All", all);
    }

    /**
     * Does nothing while the SIGN_STORE module is off. Scripts load before signs, and invalid
     * signs are pruned before counting, so the logged {signs} figure is the size after pruning.
     */
    public static void reloadSignStores() {
        if (ModuleFlag.SIGN_STORE.isEnabled()) {
            SignStore.loadSignScripts();
            SignStore.loadSigns();
            SignStore.clearInvalidSigns();
            Map<String, String> SIGN_STORE_MESSAGE = MessageManager.getPlaceholders();
            SIGN_STORE_MESSAGE.put("{scripts}", String.valueOf(SignStore.getScripts().size()));
            SIGN_STORE_MESSAGE.put("{signs}", String.valueOf(SignStore.getLocationScripts().size()));
            ErrorLogger.log("SignStoreScriptLoaded", SIGN_STORE_MESSAGE);
        }
    }

    /**
     * Copies every key under MySQL-Storage.Options into a string map for the new database, so an
     * option key k becomes the entry k mapped to its configured string. Any existing instance is
     * disconnected before it is replaced, so the old connection is not left open. The Options
     * section is expected to exist.
     */
    public static void reloadMySQL() {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        HashMap<String, String> map = new HashMap<>();
        config.getConfigurationSection("MySQL-Storage.Options").getKeys(false).stream().forEach(option -> map.put(option, config.getString("MySQL-Storage.Options." + option)));
        if (MySqlDatabase.getInstance() != null) {
            MySqlDatabase.getInstance().disconnect();
        }
        MySqlDatabase.setInstance(new MySqlDatabase(config.getString("MySQL-Storage.Hostname"), config.getInt("MySQL-Storage.Port"), config.getString("MySQL-Storage.Username"), config.getString("MySQL-Storage.Password"), map));
        MySqlDatabase.getInstance().connect();
    }

    public static void reloadSQLite() {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        // Every cached SQLite database is disconnected and the cache emptied first, so the lookups
        // below start from an empty cache.
        SQLiteDatabaseManager.getCache().values().forEach(SQLiteDatabase::disconnect);
        SQLiteDatabaseManager.getCache().clear();
        // In multi-storage mode each StorageType gets its own database and connects only when its
        // connection is null or closed. A SQLException is printed and the loop goes on with the
        // next type. Otherwise one database is built from the Database-Path and Database-File
        // keys.
        if (isSQLiteMultiStorageEnabled()) {
            for (StorageType st : StorageType.values()) {
                try {
                    SQLiteDatabase database = SQLiteDatabaseManager.getDatabase(st);
                    if (database.getConnection() == null || database.getConnection().isClosed()) {
                        SQLiteDatabaseManager.getDatabase(st).connect();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            SQLiteDatabaseManager.getOrCreateDatabase(config.getString("SQLite-Storage.Database-Path"), config.getString("SQLite-Storage.Database-File")).connect();
        }
    }

    /**
     * Logs the Unauthorized entry, then disables this plugin through Bukkit's plugin manager.
     */
    public static void disableUnauthorized() {
        ErrorLogger.log("Unauthorized");
        Bukkit.getPluginManager().disablePlugin(Main.getInstance());
    }

    /**
     * With split storage this is true if any StorageType's Database-Type equals mysql, ignoring
     * case. One type on mysql and the rest on sqlite makes both this and isSQLiteEnabled true.
     * Without split storage exactly one of the two is true, since the SQLite check negates the
     * same flag.
     */
    public static boolean isMySQLEnabled() {
        if (ReloadManager.isSplitStorageEnabled()) {
            return Arrays.stream(StorageType.values()).anyMatch(storage -> ConfigFile.CONFIG.getProtectedConfig().getString("Split-Storage.Database-Type." + storage.getDisplayName()).equalsIgnoreCase("mysql"));
        } else {
            return ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Enabled");
        }
    }

    public static boolean isSQLiteEnabled() {
        if (ReloadManager.isSplitStorageEnabled()) {
            return Arrays.stream(StorageType.values()).anyMatch(storage -> ConfigFile.CONFIG.getProtectedConfig().getString("Split-Storage.Database-Type." + storage.getDisplayName()).equalsIgnoreCase("sqlite"));
        } else {
            return !ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Enabled");
        }
    }

    /**
     * Per-type form of isMySQLEnabled; without split storage every type follows the single
     * MySQL-Storage.Enabled flag.
     */
    public static boolean isMySQLEnabledFor(StorageType storage) {
        if (ReloadManager.isSplitStorageEnabled()) {
            return ConfigFile.CONFIG.getProtectedConfig().getString("Split-Storage.Database-Type." + storage.getDisplayName()).equalsIgnoreCase("mysql");
        } else {
            return ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Enabled");
        }
    }

    public static boolean isSplitStorageEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Split-Storage.Enabled");
    }

    public static boolean isMySQLMultiStorageEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Multi-Storage.Enabled");
    }

    public static boolean isSQLiteMultiStorageEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("SQLite-Storage.Multi-Storage.Enabled");
    }

    public static boolean isMetricsEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Metrics");
    }

    public static boolean isUpdaterEnabled() {
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Updater");
    }

    /**
     * With PlaceholderAPI.Enabled on, the hook is registered only if not already registered, so
     * repeated reloads do not register it twice. Any Throwable, errors included, switches hex
     * support off and logs PlaceholderAPINotFound. When the option is off, the hex flag is left
     * untouched.
     */
    public static void reloadPlaceholderAPI() {
        try {
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("PlaceholderAPI.Enabled")) {
                if (!PlaceholderHook.getInstance().isRegistered()) {
                    PlaceholderHook.getInstance().register();
                }
                MessageManager.setHexSupported(true);
                ErrorLogger.log("FindThePlaceholderAPI", MessageManager.getPlaceholders());
            }
        } catch (Throwable ignored) {
            MessageManager.setHexSupported(false);
            ErrorLogger.log("PlaceholderAPINotFound", MessageManager.getPlaceholders());
        }
        // Runs in every case, after the hook attempt has either succeeded or failed.
        Currency.registerDriver();
    }
    
    /**
     * A failure to start the threads is logged with its localized message as {error} and not
     * rethrown, so the reload that called this still completes.
     */
    public static void reloadAsyncThreads() {
        try {
            AsyncTaskThread.startThreads();
        } catch (Exception ex) {
            Map<String, String> MESSAGE = MessageManager.getPlaceholders();
            MESSAGE.put("{error}", ex.getLocalizedMessage());
            ErrorLogger.log("ReloadAsyncThreadFailed", MESSAGE);
        }
    }

    /**
     * The placeholders are merged after the loaded map, so they win on equal keys. The time is
     * wall-clock milliseconds: a start of 1000 and an end of 1042 give "42". With a sender the
     * PlaceholderAPI hook is also refreshed, since the config may have toggled it.
     */
    public static Map<String, String> reloadConfig(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = ConfigLoader.loadConfigs();
        map.putAll(MessageManager.getPlaceholders());
        map.put("{configLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        if (sender != null) {
            reloadPlaceholderAPI();
            MessageManager.sendCommandMessage(sender, "Reload.Config", map);
        }
        return map;
    }

    /**
     * One start time covers both databases, so with both enabled the sender gets two
     * Reload.Database messages, the SQLite one carrying the cumulative time. The predicates are
     * evaluated again at the end to set the combined label. The last put replaces any earlier time
     * with the full duration.
     */
    public static Map<String, String> reloadDatabases(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        if (isMySQLEnabled()) {
            reloadMySQL();
            map.put("{databaseName}", "MySQL");
            map.put("{databaseLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
            if (sender != null) {
                MessageManager.sendCommandMessage(sender, "Reload.Database", map);
            }
        }
        if (isSQLiteEnabled()) {
            reloadSQLite();
            map.put("{databaseName}", "SQLite");
            map.put("{databaseLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
            if (sender != null) {
                MessageManager.sendCommandMessage(sender, "Reload.Database", map);
            }
        }
        if (isMySQLEnabled() && isSQLiteEnabled()) {
            map.put("{databaseName}", "MySQL & SQLite");
        }
        map.put("{databaseLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        return map;
    }

    /**
     * Only the sender path rereads the MESSAGES and ITEMS files; the null path relies on configs
     * already loaded by the caller. Both paths reinitialise placeholders and merge
     * MessageDefaults.load().
     */
    public static Map<String, String> reloadMessages(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        if (sender != null) {
            ConfigLoader.reloadConfigs(ConfigFile.MESSAGES, ConfigFile.ITEMS);
            MessageManager.initPlaceholders();
            map.putAll(MessageDefaults.load());
            map.put("{messagesLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
            MessageManager.sendCommandMessage(sender, "Reload.Messages", map);
        } else {
            MessageManager.initPlaceholders();
            map.putAll(MessageDefaults.load());
            map.put("{messagesLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        }
        return map;
    }

    /**
     * Starts from CustomGUIManager's placeholders, not MessageManager's. With a sender the twelve
     * GUI files are reread before GuiLoader.load. Each merchant cache's opening GUI and the skull
     * meta cache are cleared after loading, so stale GUIs and heads are not reused; that clearing
     * falls outside the recorded time.
     */
    public static Map<String, String> reloadGUI(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = CustomGUIManager.buildPlaceholders();
        if (sender != null) {
            ConfigLoader.reloadConfigs(ConfigFile.GLOBAL_MARKET_GUI, ConfigFile.BUY_INVENTORY_GUI, ConfigFile.SELL_INVENTORY_GUI, ConfigFile.SEARCH_GUI, ConfigFile.TRANSACTION_GUI, ConfigFile.MAILBOX_GUI, ConfigFile.CATEGORY_GUI, ConfigFile.MERCHANDISE_GUI, ConfigFile.MERCHANT_PROFILE_GUI, ConfigFile.MERCHANT_STORE_GUI, ConfigFile.MERCHANT_STORE_LIST_GUI, ConfigFile.AUCTION_GUI);
        }
        GuiLoader.load();
        map.put("{guiLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        MerchantCache.getCache().values().stream().forEach(cache -> cache.setOpeningGUI(null));
        ItemBuilder.getSkullMetaCache().clear();
        if (sender != null) {
            MessageManager.sendCommandMessage(sender, "Reload.GUI", map);
        }
        return map;
    }

    /**
     * Only empties the four merchant and mailbox caches and reads nothing, so the time covers just
     * the clearing.
     */
    public static Map<String, String> reloadPlayerData(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        DatabaseMerchant.clearCache();
        DatabaseMailbox.clearCache();
        MerchantImpl.clearCache();
        PlayerMailbox.clearCache();
        map.put("{playerDataLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        if (sender != null) {
            MessageManager.sendCommandMessage(sender, "Reload.PlayerData", map);
        }
        return map;
    }

    /**
     * With a sender, the GLOBAL_MARKET file is reread before the merchandise count is taken from
     * getGlobalMarket(true).
     */
    public static Map<String, String> reloadMarket(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        if (sender != null) {
            ConfigLoader.reloadConfig(ConfigFile.GLOBAL_MARKET);
        }
        map.put("{marketMerchandiseAmount}", String.valueOf(GlobalMarket.getGlobalMarket(true).getAmountOfMerchandises()));
        map.put("{marketLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        if (sender != null) {
            MessageManager.sendCommandMessage(sender, "Reload.Market", map);
        }
        return map;
    }

    /**
     * Times an empty step, so {recorderLoadedTime} is effectively 0; it only supplies the
     * placeholder and Reload.Recorder message.
     */
    public static Map<String, String> reloadRecorder(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        map.put("{recorderLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        if (sender != null) {
            MessageManager.sendCommandMessage(sender, "Reload.Recorder", map);
        }
        return map;
    }

    /**
     * The time is recorded before any work, so {groupLoadedTime} does not include reloading the
     * groups. The sender path rereads GROUPS first; both paths merge the map from
     * MerchantGroup.reloadMerchantGroups.
     */
    public static Map<String, String> reloadGroups(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        map.put("{groupLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        if (sender != null) {
            ConfigLoader.reloadConfig(ConfigFile.GROUPS);
            map.putAll(MerchantGroup.reloadMerchantGroups());
            MessageManager.sendCommandMessage(sender, "Reload.Group", map);
        } else {
            map.putAll(MerchantGroup.reloadMerchantGroups());
        }
        return map;
    }

    /**
     * As in reloadGroups, the time is taken before loading, and only the sender path rereads
     * CATEGORIES before Category.loadCategories.
     */
    public static Map<String, String> reloadCategories(CommandSender sender) {
        long start = System.currentTimeMillis();
        Map<String, String> map = MessageManager.getPlaceholders();
        map.put("{categoryLoadedTime}", String.valueOf(System.currentTimeMillis() - start));
        if (sender != null) {
            ConfigLoader.reloadConfig(ConfigFile.CATEGORIES);
            map.putAll(Category.loadCategories());
            MessageManager.sendCommandMessage(sender, "Reload.Category", map);
        } else {
            map.putAll(Category.loadCategories());
        }
        return map;
    }

    /**
     * Runs the same seven-step sequence twice in the same order and merges every result into the
     * caller's map, which this method mutates and the scheduled task below also reads. Configs are
     * not loaded here. Always returns true.
     */
    public static synchronized boolean initialize(Map<String, String> placeholders) {
        placeholders.putAll(reloadDatabases(null));
        placeholders.putAll(reloadMessages(null));
        placeholders.putAll(reloadGroups(null));
        placeholders.putAll(reloadCategories(null));
        placeholders.putAll(reloadMarket(null));
        placeholders.putAll(reloadRecorder(null));
        placeholders.putAll(reloadGUI(null));
        placeholders.putAll(reloadDatabases(null));
        placeholders.putAll(reloadMessages(null));
        placeholders.putAll(reloadGroups(null));
        placeholders.putAll(reloadCategories(null));
        placeholders.putAll(reloadMarket(null));
        placeholders.putAll(reloadRecorder(null));
        placeholders.putAll(reloadGUI(null));
        placeholders.put("{language}", MessageManager.getLanguageName());
        placeholders.put("{version}", Main.getInstance().getDescription().getVersion());
        // Initializer and Starter run only after both passes. The flag is then cleared before the
        // async threads start, whereas reloadAll clears it after them.
        Initializer.init();
        Starter.start();
        reloading = false;
        reloadAsyncThreads();
        // With a delay of 0, the console Initialization message, the PlaceholderAPI hook and the
        // sign stores all run through AsyncRunner after this method returns.
        AsyncRunner.runLater(() -> {
            MessageManager.sendConfigMessage(Bukkit.getConsoleSender(), ConfigFile.MESSAGES.getProtectedConfig(), "Initialization", placeholders);
            reloadPlaceholderAPI();
            reloadSignStores();
        }, 0L);
        return true;
    }

    public static boolean isReloading() {
        return reloading;
    }

    /**
     * Lets other code set the flag directly, outside the two synchronized paths that otherwise
     * manage it.
     */
    public static void setReloading(boolean b) {
        reloading = b;
    }
}
