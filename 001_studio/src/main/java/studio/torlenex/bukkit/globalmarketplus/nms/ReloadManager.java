/*
 * Loads and reloads the plugin's configuration, storage connections, messages, merchant groups,
 * categories, market data and GUIs. Each reload method returns a map of placeholder replacements,
 * such as "{guiLoadedTime}", that callers merge into one report. Given a non-null sender, a step
 * re-reads its own config files and reports to that sender. Given null, it skips both and relies
 * on reloadConfig having loaded every file first. initialize and reloadAll chain these steps
 * starting with reloadConfig, then finish with aliases, the PlaceholderAPI hook, the sign store
 * and async threads; the storage-mode queries read CONFIG afresh on every call.
 */
package studio.torlenex.bukkit.globalmarketplus.nms;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.HumanEntity;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.category.Category;
import studio.torlenex.bukkit.globalmarketplus.command2.AliasCommand;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigHelper;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.CustomGUIManager;
import studio.torlenex.bukkit.globalmarketplus.merchant.button.ConfigItemBuilder;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.message.MessagePlaceholders;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.placeholder.GlobalMarketPlaceholders;
import studio.torlenex.bukkit.globalmarketplus.signstore.SignStoreManager;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.database.DatabaseMerchant;
import studio.torlenex.bukkit.globalmarketplus.database.PlayerMailbox;
import studio.torlenex.bukkit.globalmarketplus.database.SqlMerchant;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.SqliteDatabase;
import studio.torlenex.bukkit.globalmarketplus.thread.AsyncThread;

public class ReloadManager {

    // True while the plugin runs its first initialization
    private static boolean reloading = false;

    /**
     * Config is loaded first because every later step reads settings through ConfigFile. Default
     * placeholders are loaded before any step that copies them through getDefaultPlaceholders.
     */
    public static void initialize() {
        reloading = true;

        // Raw Map merged step by step with putAll, so a key returned by a later step overwrites
        // the same key from an earlier one, for instance the default placeholders each step copies
        // in.
        Map replacements = reloadConfig(null);
        MessageUtil.loadDefaultPlaceholders();
        replacements.putAll(reloadDatabase(null));
        replacements.putAll(reloadMessages(null));
        replacements.putAll(reloadGroups(null));
        replacements.putAll(reloadCategories(null));
        replacements.putAll(reloadMarket(null));
        replacements.putAll(reloadRecorder(null));
        replacements.putAll(reloadGUI(null));
        // These two keys are added only here, for the console Initialization message.
        replacements.put("{language}", MessageUtil.getLanguageName());
        replacements.put("{version}", Main.getInstance().getDescription().getVersion());
        AliasCommand.registerAliases();

        // A failure to set up the server-version classes is printed but does not stop
        // initialization.
        try {
            NmsVersion.initialize();
            PlayerConnectionTracker.loadCraftPlayerClass();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        // The flag is cleared before the console report, the PlaceholderAPI hook, the sign store
        // and the threads, so those run with isReloading() false.
        reloading = false;

        MessageUtil.sendConfigMessageFormatted(Bukkit.getConsoleSender(), ConfigFile.MESSAGES.getProtectedConfig(), "Initialization", replacements);
        setupPlaceholderAPI();
        reloadSignStore();
        reloadTasks();
    }

    /**
     * Unlike initialize, this also clears player data caches, reloads market and recorder before
     * groups and categories, skips server-version setup and leaves the reloading flag untouched.
     * Each step gets a null sender, so only the single "Reload.All" summary reaches the sender.
     */
    public static void reloadAll(CommandSender sender) {
        Map replacements = reloadConfig(null);
        MessageUtil.loadDefaultPlaceholders();
        replacements.putAll(reloadDatabase(null));
        replacements.putAll(reloadMessages(null));
        replacements.putAll(reloadPlayerData(null));
        replacements.putAll(reloadMarket(null));
        replacements.putAll(reloadRecorder(null));
        replacements.putAll(reloadGroups(null));
        replacements.putAll(reloadCategories(null));
        replacements.putAll(reloadGUI(null));
        AliasCommand.registerAliases();
        setupPlaceholderAPI();
        reloadSignStore();
        reloadTasks();
        MessageUtil.sendFormattedCommandMessage(sender, "Reload.All", replacements);
    }

    /**
     * Scripts are loaded before sign locations so signs can be matched to them, then invalid signs
     * are dropped; the console message counts scripts and sign locations after that cleanup.
     */
    public static void reloadSignStore() {
        if (ModuleSwitch.SIGN_STORE.isEnabled()) {
            SignStoreManager.loadScripts();
            SignStoreManager.load();
            SignStoreManager.removeInvalidSigns();
            Map replacements = MessageUtil.getDefaultPlaceholders();
            replacements.put("{scripts}", String.valueOf(SignStoreManager.getScripts().size()));
            replacements.put("{signs}", String.valueOf(SignStoreManager.getLocationScripts().size()));
            Messages.sendConsoleFormattedMessage("SignStoreScriptLoaded", replacements);
        }
    }

    /**
     * Each key directly under MySQL-Storage.Options becomes a connection option, read as a string.
     * Any existing instance is disconnected before a new one replaces it, and connect is called
     * only after setInstance.
     */
    public static void reloadMySQL() {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        HashMap<String, String> options = new HashMap<>();
        config.getConfigurationSection("MySQL-Storage.Options").getKeys(false).stream().forEach(option -> {
            options.put(option, config.getString("MySQL-Storage.Options." + option));
        });
        
        if (MysqlDatabase.getInstance() != null) {
            MysqlDatabase.getInstance().disconnect();
        }
        
        MysqlDatabase.setInstance(new MysqlDatabase(config.getString("MySQL-Storage.Hostname"), config.getInt("MySQL-Storage.Port"), config.getString("MySQL-Storage.Username"), config.getString("MySQL-Storage.Password"), options));
        MysqlDatabase.getInstance().connect();
    }

    /**
     * Every registered SQLite database is disconnected and the registry cleared first, so no stale
     * connection survives a reload.
     */
    public static void reloadSQLite() {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        DatabaseManager.getDatabases().values().forEach(SqliteDatabase::disconnect);
        DatabaseManager.getDatabases().clear();
        // Multi-storage uses one database per DatabaseType and connects it only when it has no
        // connection or a closed one. An SQLException on one type is printed and the remaining
        // types are still tried.
        if (isSQLiteMultiStorageEnabled()) {
            for (DatabaseType databaseType : DatabaseType.values()) {
                try {
                    SqliteDatabase database = DatabaseManager.getDatabase(databaseType);
                    if (database.getConnection() == null || database.getConnection().isClosed()) {
                        DatabaseManager.getDatabase(databaseType).connect();
                    }
                } catch (SQLException exc) {
                    exc.printStackTrace();
                }
            }
        } else {
            // Single-file mode opens one database from the configured path and file name.
            DatabaseManager.getOrCreateDatabase(config.getString("SQLite-Storage.Database-Path"), config.getString("SQLite-Storage.Database-File")).connect();
        }
    }

    /**
     * The plugin is disabled before the Unauthorized message is sent to the console.
     */
    public static void disableUnauthorized() {
        Bukkit.getPluginManager().disablePlugin(Main.getInstance());
        MessageUtil.sendMessage2(Bukkit.getConsoleSender(), Messages.getMessage("Unauthorized"));
    }

    /**
     * With split storage this is true if any DatabaseType is set to "mysql", compared
     * case-insensitively. Without it, the MySQL-Storage.Enabled flag decides.
     */
    public static boolean usesMySQL() {
        if (isSplitStorageEnabled()) {
            return Arrays.stream(DatabaseType.values()).anyMatch(type -> {
                return ConfigFile.CONFIG.getProtectedConfig().getString("Split-Storage.Database-Type." + type.getDisplayName()).equalsIgnoreCase("mysql");
            });
        }
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Enabled");
    }

    /**
     * Under split storage this and usesMySQL can both be true; without split storage exactly one
     * of them is true, since this returns the negated flag.
     */
    public static boolean usesSQLite() {
        if (isSplitStorageEnabled()) {
            return Arrays.stream(DatabaseType.values()).anyMatch(type -> {
                return ConfigFile.CONFIG.getProtectedConfig().getString("Split-Storage.Database-Type." + type.getDisplayName()).equalsIgnoreCase("sqlite");
            });
        }
        return !ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Enabled");
    }

    /**
     * Same rule as usesMySQL, but checks only the Split-Storage entry for the given type.
     */
    public static boolean isMySQLFor(DatabaseType type) {
        if (isSplitStorageEnabled()) {
            return ConfigFile.CONFIG.getProtectedConfig().getString("Split-Storage.Database-Type." + type.getDisplayName()).equalsIgnoreCase("mysql");
        }
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("MySQL-Storage.Enabled");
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
     * The expansion is registered only when not already registered, so repeated reloads do not
     * register it twice. Catching Throwable rather than Exception also covers linkage errors,
     * which turn the PlaceholderAPI flag off. When the config option is false, that flag is left
     * as it was.
     */
    public static void setupPlaceholderAPI() {
        try {
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("PlaceholderAPI.Enabled")) {
                if (!GlobalMarketPlaceholders.getInstance().isRegistered()) {
                    GlobalMarketPlaceholders.getInstance().register();
                }
                MessageUtil.setPlaceholderApiEnabled(true);
                Messages.sendConsoleFormattedMessage("FindThePlaceholderAPI", MessageUtil.getDefaultPlaceholders());
            }
        } catch (Throwable throwable) {
            MessageUtil.setPlaceholderApiEnabled(false);
            Messages.sendConsoleFormattedMessage("PlaceholderAPINotFound", MessageUtil.getDefaultPlaceholders());
        }
        // Runs whether PlaceholderAPI is enabled, disabled or failed.
        Currency.registerDriver();
    }

    public static void reloadTasks() {
        AsyncThread.startThreads();
    }

    /**
     * The elapsed time covers loading every config file. Online players' inventories are closed so
     * no open GUI keeps using the old settings. Only with a sender does this hook PlaceholderAPI
     * and report, because initialize and reloadAll do the hook themselves later.
     */
    public static Map reloadConfig(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = ConfigHelper.loadAll();
        Bukkit.getOnlinePlayers().stream().forEach(HumanEntity::closeInventory);
        replacements.putAll(MessageUtil.getDefaultPlaceholders());
        // Elapsed milliseconds: a start of 1000 and an end of 1035 give "35".
        replacements.put("{configLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        if (sender != null) {
            setupPlaceholderAPI();
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.Config", replacements);
        }
        return replacements;
    }

    /**
     * Under split storage both branches run, so a sender gets two "Reload.Database" messages,
     * first MySQL and then SQLite. The returned map then says "MySQL & SQLite", and its time spans
     * both connections.
     */
    public static Map reloadDatabase(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        Bukkit.getOnlinePlayers().stream().forEach(HumanEntity::closeInventory);

        if (usesMySQL()) {
            reloadMySQL();
            replacements.put("{databaseName}", "MySQL");
            replacements.put("{databaseLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
            if (sender != null) {
                MessageUtil.sendFormattedCommandMessage(sender, "Reload.Database", replacements);
            }
        }

        if (usesSQLite()) {
            reloadSQLite();
            replacements.put("{databaseName}", "SQLite");
            replacements.put("{databaseLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
            if (sender != null) {
                MessageUtil.sendFormattedCommandMessage(sender, "Reload.Database", replacements);
            }
        }

        // These checks read the config again rather than reusing the earlier results.
        if (usesMySQL() && usesSQLite()) {
            replacements.put("{databaseName}", "MySQL & SQLite");
        }

        // Overwrites the per-branch time so the returned value covers the whole method.
        replacements.put("{databaseLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));

        return replacements;
    }

    /**
     * With a sender, the messages and items files are re-read from disk before placeholders are
     * rebuilt. Without one, the files already loaded by reloadConfig are used. In both paths
     * replacements is copied from the defaults before loadDefaultPlaceholders runs again.
     */
    public static Map reloadMessages(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        if (sender != null) {
            ConfigHelper.reloadConfigs(ConfigFile.MESSAGES, ConfigFile.ITEMS);
            MessageUtil.loadDefaultPlaceholders();
            replacements.putAll(MessagePlaceholders.load());
            replacements.put("{messagesLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.Messages", replacements);
            return replacements;
        }
        MessageUtil.loadDefaultPlaceholders();
        replacements.putAll(MessagePlaceholders.load());
        replacements.put("{messagesLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));

        return replacements;
    }

    /**
     * With a sender, all twelve built-in GUI files are re-read before custom GUIs are loaded. The
     * returned map comes from CustomGUIManager, and the time is taken before inventories are
     * closed.
     */
    public static Map reloadGUI(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        if (sender != null) {
            ConfigHelper.reloadConfigs(ConfigFile.GLOBAL_MARKET_GUI, ConfigFile.BUY_INVENTORY_GUI, ConfigFile.SELL_INVENTORY_GUI, ConfigFile.SEARCH_GUI, ConfigFile.TRANSACTION_GUI, ConfigFile.MAILBOX_GUI, ConfigFile.CATEGORY_GUI, ConfigFile.MERCHANDISE_GUI, ConfigFile.MERCHANT_PROFILE_GUI, ConfigFile.MERCHANT_STORE_GUI, ConfigFile.MERCHANT_STORE_LIST_GUI, ConfigFile.AUCTION_GUI);
        }
        Map replacements = CustomGUIManager.loadCustomGUIs();
        replacements.put("{guiLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        Bukkit.getOnlinePlayers().stream().forEach(HumanEntity::closeInventory);
        // Clears the opening GUI held by each cached merchant, since those inventories were just
        // closed.
        MerchantCache.getCache().values().stream().forEach(cache -> cache.setOpeningGUI(null));
        // Cached skull metadata is dropped so head items are rebuilt from the new GUI settings.
        ConfigItemBuilder.getSkullMetaCache().clear();
        if (sender != null) {
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.GUI", replacements);
        }
        return replacements;
    }

    /**
     * Only clears caches and reloads nothing here. Two different PlayerMailbox classes are
     * cleared, and the second is written fully qualified because its simple name clashes with the
     * import.
     */
    public static Map reloadPlayerData(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        SqlMerchant.clearCache();
        PlayerMailbox.clearCache();
        DatabaseMerchant.clearCache();
        studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.clearCache();
        replacements.put("{playerDataLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        if (sender != null) {
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.PlayerData", replacements);
        }
        return replacements;
    }

    /**
     * With a sender the market file is re-read first. The reported merchandise count comes from
     * GlobalMarket.getGlobalMarket(true).
     */
    public static Map reloadMarket(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        if (sender != null) {
            ConfigHelper.reloadConfig(ConfigFile.GLOBAL_MARKET);
        }
        replacements.put("{marketMerchandiseAmount}", String.valueOf(GlobalMarket.getGlobalMarket(true).getAmountOfMerchandises()));
        replacements.put("{marketLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        if (sender != null) {
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.Market", replacements);
        }
        return replacements;
    }

    /**
     * Does no loading; it only reports an elapsed time taken between two consecutive reads, which
     * is near zero.
     */
    public static Map reloadRecorder(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        replacements.put("{recorderLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        if (sender != null) {
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.Recorder", replacements);
        }
        return replacements;
    }

    /**
     * The time placeholder is set before the groups are reloaded, so it does not include that
     * work. Keys returned by reloadMerchantGroups overwrite any matching defaults.
     */
    public static Map reloadGroups(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        replacements.put("{groupLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        if (sender != null) {
            ConfigHelper.reloadConfig(ConfigFile.GROUPS);
            replacements.putAll(MerchantGroup.reloadMerchantGroups());
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.Group", replacements);
        } else {
            replacements.putAll(MerchantGroup.reloadMerchantGroups());
        }
        return replacements;
    }

    /**
     * Same pattern as reloadGroups: the time is recorded before Category.load runs, and the
     * categories file is re-read only when a sender is given.
     */
    public static Map reloadCategories(CommandSender sender) {
        long startTime = System.currentTimeMillis();
        Map replacements = MessageUtil.getDefaultPlaceholders();
        replacements.put("{categoryLoadedTime}", String.valueOf(System.currentTimeMillis() - startTime));
        if (sender != null) {
            ConfigHelper.reloadConfig(ConfigFile.CATEGORIES);
            replacements.putAll(Category.load());
            MessageUtil.sendFormattedCommandMessage(sender, "Reload.Category", replacements);
        } else {
            replacements.putAll(Category.load());
        }
        return replacements;
    }

    /**
     * Read by other code to tell whether initialize is still running.
     */
    public static boolean isReloading() {
        return reloading;
    }

    /**
     * Lets callers outside this class raise or clear the same static flag that initialize uses.
     */
    public static void setReloading(boolean reloading) {
        ReloadManager.reloading = reloading;
    }

}
