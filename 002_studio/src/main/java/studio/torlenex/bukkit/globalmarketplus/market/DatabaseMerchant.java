/*
 * Keeps one in-memory merchant per player UUID that mirrors a row of the MySQL merchant table,
 * where the row holds the player name, a JSON blob with balance, profile and store, and a Keyword
 * token. Constructing a merchant loads or creates its row through reloadData and then registers it
 * in the static cache, so getOrLoadMerchant, getMerchant and findMerchant hand back the cached
 * instance when one exists. Each saveData writes the whole JSON and swaps the Keyword; when both
 * tokens are present, the old token guards the update, and a failed update triggers a reload. The
 * default currency lives in this object, while other currencies are delegated to Currency.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchantDataLoadedEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.core.records.BalanceChangeRecord;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

/*
 * The Class DatabaseMerchant stores merchant data through MySQL.
 *
 */
public final class DatabaseMerchant implements Merchant {

    /**
     * Cache of loaded merchants keyed by UUID; only the constructor adds entries, and clearCache
     * or saveSerializedData remove them. It is a raw Map, so every lookup casts values back to
     * DatabaseMerchant.
     */
    private static final Map merchantCache = new HashMap<>();
    private final UUID playerUuid;
    private MerchantProfile profile;
    private MerchantStore store;
    /**
     * Keyword token last read from or written to this merchant's row; saveData compares it with
     * the stored column before overwriting.
     */
    private String key;
    /**
     * Only changed through setExecutingTasks; nothing in this class sets it by itself.
     */
    private boolean executingTasks = false;
    /**
     * Default-currency balance; every setter in this class clamps it to zero or more.
     */
    private double balance = 0;
    /**
     * Epoch millis of the last completed load, read by getMerchant for auto-refresh; stays 0 until
     * a load gets past the parse step.
     */
    private long lastLoadTime = 0;
    /**
     * May hold the literal "{unknown}" when no name could be resolved; getPlayerName swaps that
     * for a message.
     */
    private String playerName = null;
    /**
     * Any of these characters anywhere in findMerchant's input makes it return null before
     * querying the database.
     */
    private static final Collection illegalKeywordChars = Arrays.asList("/", "\\", "'", "\"",
            "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+",
            "<", ">", "?", "~", "`", "|", ":");

    /**
     * reloadData runs before the cache put, so the instance is cached even when the modules are
     * disabled and nothing was loaded.
     */
    public DatabaseMerchant(UUID uuid) {
        this.playerUuid = uuid;
        this.reloadData();
        merchantCache.put(uuid, this);
    }

    /*
     * reload the merchant data from the MySQL
     * or create the data if the id is not found
     */
    @Override
    public void reloadData() {
        // With neither module enabled nothing is read, and all fields keep their previous values.
        if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.PROFILE.isEnabled()) {
            try {
                MySqlDatabase db = MySqlDatabase.getInstance();
                db.ensureConnected();
                // The row is looked up by UUID as a bound parameter, and only the first row is
                // read.
                try (QueryResult rs = db.executeQuery("SELECT * FROM " + db.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + " WHERE PlayerUUID = ?", playerUuid.toString())) {
                    if (rs.next()) {
                        try {
                            key = rs.getString("Keyword");
                            JSONObject obj = JSONObject.toJSONObject(rs.getString("JSONData"));
                            // With the merchant unicode-parser setting on, the parsed object
                            // passes through MarketUtils.encodeObject before its fields are read;
                            // serialize applies decodeObject on the way out.
                            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Merchant")) {
                                obj = MarketUtils.encodeObject(obj);
                            }
                            // An online player's current name wins over the stored one; a missing
                            // or "{unknown}" stored name falls back to the offline-player record,
                            // and then to "{unknown}" itself.
                            playerName = Bukkit.getPlayer(playerUuid) != null ? Bukkit.getPlayer(playerUuid).getName() : obj.getString("PlayerName");
                            if (playerName == null || playerName.equals("{unknown}")) {
                                playerName = Bukkit.getOfflinePlayer(playerUuid).getName() != null ? Bukkit.getOfflinePlayer(playerUuid).getName() : "{unknown}";
                            }
                            balance = obj.getDouble("Balance");
                            profile = MerchantProfile.deserialize(obj.getJSONObject("Profile"), this);
                            store = MerchantStore.deserialize(obj.getJSONObject("Store"), this);
                        } catch (JSONParseException ex) {
                            // A parse failure reports the UUID and message, then returns early,
                            // skipping offline tasks, the loaded event and the lastLoadTime
                            // update; the Keyword was already assigned before parsing.
                            Map placeholders = MessageManager.getPlaceholders();
                            placeholders.put("{uuid}", playerUuid.toString());
                            placeholders.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                            MessageSender.sendMessage("LoadingMerchantJSONObjectFailed", placeholders);
                            return;
                        }
                    } else {
                        // No row exists: a fresh profile and store are built, a random UUID
                        // becomes the Keyword, and the row is inserted with serialize output, so
                        // the stored JSON matches the new in-memory state.
                        profile = new MerchantProfile(playerUuid, this, true);
                        store = new MerchantStore(playerUuid, this, true);
                        profile.refreshHead();
                        playerName = Bukkit.getOfflinePlayer(playerUuid).getName() != null ? Bukkit.getOfflinePlayer(playerUuid).getName() : "{unknown}";
                        String newKey = UUID.randomUUID().toString();
                        key = newKey;
                        // The same token is written to the column and kept in key, so the first
                        // guarded saveData matches this row.
                        db.executeUpdate("INSERT INTO " + db.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + "(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", playerUuid.toString(), playerName, serialize().toJSONString(), newKey);
                        Map placeholders = MessageManager.getPlaceholders();
                        placeholders.put("{player}", getPlayerName());
                        placeholders.put("{uuid}", playerUuid.toString());
                        MessageSender.sendMessage("NewProfileCreated", placeholders);
                    }
                    // Pending offline tasks run for both the loaded and the created case, with the
                    // console as sender and not muted.
                    executeTasks(Bukkit.getConsoleSender(), false);
                    // The event is handed to Scheduler.runTaskLater with a delay of 0 instead of
                    // being called inline within this query block.
                    Scheduler.runTaskLater(() -> {
                        Bukkit.getPluginManager().callEvent(new MerchantDataLoadedEvent(this));
                    }, 0L);
                    lastLoadTime = System.currentTimeMillis();
                }
            } catch (SQLException | NullPointerException ex) {
                MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
            }
        }
    }

    /*
     * reload the data, refresh the profile head,
     * sync the group name and save it
     */
    @Override
    public void refreshData() {
        // Loading first means the head refresh and group sync act on the latest stored state; the
        // save then passes a new random token, so the update only succeeds if the row's Keyword
        // still equals the one just loaded.
        this.reloadData();
        profile.refreshHead();
        MerchantGroup group = MerchantGroup.getMerchantGroup(this);
        if (group != null) {
            profile.setGroupName(group.getGroupName());
        }
        saveData(UUID.randomUUID().toString());
    }

    /*
     * reload the data, set the default balance (never below zero)
     * and save it
     */
    @Override
    public void setDefaultBalance(double newBalance) {
        // Reloading first makes the following save write the latest stored profile and store next
        // to the new balance; for example, -5 becomes 0.
        this.reloadData();
        balance = newBalance > 0 ? newBalance : 0;
        saveData(UUID.randomUUID().toString());
    }

    /*
     * set balance of the given currency
     * the default currency is recorded here and saved only if saveData is true,
     * other currencies are handled by the currency itself
     */
    @Override
    public boolean setBalance(Currency currency, double amount, BalanceChangeType type, Merchant operator, String reason, boolean saveData) {
        switch (currency) {
            case DEFAULT:
                // The old value is kept for the record; for example, setting -12.5 over 40 stores
                // 0 and records 0 as the new balance and 40 as the old one.
                double oldBal = balance;
                balance = amount > 0 ? amount : 0;
                // A record is attempted only when the recorder and balance-change recording are
                // both enabled; if adding it fails, the failure is reported, but the balance
                // change stays and true is still returned.
                if (Recorder.isEnabled() && Recorder.isRecordEnabled(RecordType.BALANCE_CHANGE_RECORD)) {
                    Recorder recorder = Recorder.getRecorder();
                    BalanceChangeRecord record = new BalanceChangeRecord(System.currentTimeMillis(), playerUuid, playerName, currency, balance, oldBal, type, this, operator, true, reason);
                    if (!recorder.addRecord(record)) {
                        Map placeholders = MessageManager.getPlaceholders();
                        placeholders.put("{record}", record.serialize().toJSONString());
                        MessageSender.sendMessage("CreateRecordFailed", placeholders);
                    }
                }
                // With saveData false, the new balance lives only in memory until some later save.
                if (saveData) {
                    saveData(UUID.randomUUID().toString());
                }
                return true;
            // Non-default currencies get the amount unchanged; no clamping happens here.
            case PLAYERPOINTS:
                return Currency.setBalance(currency, this, amount, type, operator, reason);
            case VAULT:
                return Currency.setBalance(currency, this, amount, type, operator, reason);
        }
        // Reached only for a Currency constant not handled above.
        return false;
    }

    /*
     * execute the pending offline tasks and notices
     */
    @Override
    public void executeTasks(CommandSender sender, boolean muted) {
        // MarketUtils.processOfflineTasks is called only when there is at least one task or
        // notice.
        if (!profile.getTasks().isEmpty() || !profile.getNotices().isEmpty()) {
            MarketUtils.processOfflineTasks(this, sender, muted);
        }
    }

    @Override
    public double getDefaultBalance() {
        return balance;
    }

    @Override
    public double getBalance(Currency currency) {
        // Only DEFAULT reads the local field; the other constants ask Currency, and any unlisted
        // constant yields 0.
        switch (currency) {
            case DEFAULT:
                return balance;
            case PLAYERPOINTS:
                return Currency.getBalance(currency, this);
            case VAULT:
                return Currency.getBalance(currency, this);
        }
        return 0;
    }

    @Override
    public String getDisplayBalance(Currency currency) {
        // The raw balance of the chosen currency is formatted by MarketUtils.formatDecimal.
        return MarketUtils.formatDecimal(getBalance(currency));
    }

    /*
     * save profile data into MySQL
     * when both the given key and the current key exist,
     * the row is only updated if its stored key still matches
     */
    @Override
    public boolean saveData(String key) {
        if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.PROFILE.isEnabled()) {
            try {
                MySqlDatabase db = MySqlDatabase.getInstance();
                db.ensureConnected();
                // Fresh token written by the unguarded update and reported if the save fails.
                String randomKey = UUID.randomUUID().toString();
                // With both tokens present, the row is updated only where Keyword still equals
                // this.key, and the caller's token becomes the new Keyword; otherwise the row is
                // matched by UUID alone and randomKey is written. For example, this.key "A" and
                // caller "B" turn a row holding "A" into "B", but if the row already holds "C", no
                // row changes and r is false.
                boolean r = key != null && this.key != null ? db.executeUpdate("UPDATE " + db.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + " SET JSONData = ?, Keyword = ? WHERE PlayerUUID = ? AND Keyword = ?", serialize().toJSONString(), key, playerUuid.toString(), this.key) > 0 : db.executeUpdate("UPDATE " + db.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + " SET JSONData = ?, Keyword = ? WHERE PlayerUUID = ?", serialize().toJSONString(), randomKey, playerUuid.toString()) > 0;
                // The in-memory token follows whichever value was written, so the next guarded
                // save lines up with the row.
                if (r) this.key = key != null && this.key != null ? key : randomKey;
                // On failure, the keys and JSON are reported, then reloadData pulls the stored row
                // and token, replacing unsaved in-memory changes when it loads, and a second
                // message shows the token after the reload.
                if (!r) {
                    Map placeholders = MessageManager.getPlaceholders();
                    placeholders.put("{merchant}", playerName);
                    placeholders.put("{randomKey}", randomKey);
                    if (key != null && this.key != null) {
                        placeholders.put("{useKey}", key);
                        placeholders.put("{key}", this.key);
                    } else {
                        placeholders.put("{useKey}", randomKey);
                        placeholders.put("{key}", "null");
                    }
                    placeholders.put("{uuid}", playerUuid.toString());
                    placeholders.put("{json}", serialize().toJSONString());
                    MessageSender.sendMessage("SaveMerchantDataFailed", placeholders);
                    reloadData();
                    if (this.key != null) {
                        placeholders.put("{key}", this.key);
                    } else {
                        placeholders.put("{key}", "null");
                    }
                    MessageSender.sendMessage("MerchantKeyReport", placeholders);
                }
                return r;
            } catch (SQLException ex) {
                MySqlDatabase.getInstance().handleError(ex, "ExecuteUpdateFailed", true);
                return false;
            }
        }
        // With both modules disabled, the method returns false without touching the database.
        return false;
    }

    @Override
    public boolean download(File file) {
        try {
            YamlConfiguration yml = new YamlConfiguration();
            yml.set("Data", serialize());
            yml.save(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public UUID getPlayerUUID() {
        return playerUuid;
    }

    @Override
    public String getPlayerName() {
        // Both null and the "{unknown}" sentinel are shown as the localized Unknown message.
        return playerName != null && !playerName.equals("{unknown}") ? playerName : MessageSender.getMessage("Unknown");
    }

    @Override
    public Player getPlayer() {
        // Bukkit returns null when the player is not online.
        return Bukkit.getPlayer(playerUuid);
    }

    @Override
    public MerchantProfile getProfile() {
        return profile;
    }

    @Override
    public MerchantStore getStore() {
        return store;
    }

    @Override
    public Mailbox getMailbox() {
        // Looked up by UUID on each call; nothing is held in this object.
        return Mailbox.getMailbox(playerUuid);
    }

    @Override
    public MerchantCache getCache() {
        // Looked up by UUID on each call, like the mailbox.
        return MerchantCache.getCache(playerUuid);
    }

    @Override
    public MerchantGroup getGroup() {
        // The profile's group name is overwritten only when a group exists, the profile already
        // has a name, and the two differ; a null name is left as is, and nothing is saved here.
        MerchantGroup group = MerchantGroup.getMerchantGroup(this);
        if (group != null && profile.getGroupName() != null && !profile.getGroupName().equals(group.getGroupName())) {
            profile.setGroupName(group.getGroupName());
        }
        return group;
    }

    @Override
    public List getMerchandises() {
        return getMerchandises(MerchandiseType.ANY);
    }

    @Override
    public List getMerchandises(MerchandiseType merchandiseType) {
        // ANY keeps every merchandise of this player; any other type keeps only exact type
        // matches.
        return GlobalMarket.getGlobalMarket().getMerchandises(playerUuid).stream().filter(m -> merchandiseType.equals(MerchandiseType.ANY) ? true : m.getMerchandiseType().equals(merchandiseType)).collect(Collectors.toList());
    }

    @Override
    public JSONObject serialize() {
        JSONObject serializedData = new JSONObject();
        serializedData.put("PlayerUUID", playerUuid.toString());
        // The name written comes from the offline-player record, not from the playerName field,
        // with "{unknown}" as fallback.
        serializedData.put("PlayerName", Bukkit.getOfflinePlayer(playerUuid).getName() != null ? Bukkit.getOfflinePlayer(playerUuid).getName() : "{unknown}");
        serializedData.put("Balance", balance);
        serializedData.put("Profile", profile.serialize());
        serializedData.put("Store", store.serialize());
        // The unicode-parser setting selects decodeObject here, the counterpart of the
        // encodeObject step in reloadData.
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Merchant") ? MarketUtils.decodeObject(serializedData) : serializedData;
    }

    @Override
    public boolean isExecutingTasks() {
        return executingTasks;
    }

    @Override
    public void setExecutingTasks(boolean executingTasks) {
        this.executingTasks = executingTasks;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Afterwards every lookup builds a new instance, which reloads its row from the database.
     */
    public static void clearCache() {
        merchantCache.clear();
    }

    /**
     * Writes externally supplied merchant JSON that must carry PlayerUUID and PlayerName strings.
     * With resetAllMerchantCaches, it first tries an UPDATE by UUID with a fresh Keyword; without
     * it, or when no row matched, it tries an INSERT with a fresh Keyword. On success, the
     * matching cache entry is dropped so the next lookup reloads the row; any exception prints a
     * stack trace and returns false.
     */
    public static boolean saveSerializedData(JSONObject merchantData, boolean resetAllMerchantCaches) {
        try {
            MySqlDatabase DATABASE = MySqlDatabase.getInstance();
            int re = resetAllMerchantCaches ? DATABASE.executeUpdate("UPDATE " + DATABASE.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + " SET PlayerName = ?, JSONData = ?, Keyword = ? WHERE PlayerUUID = ?", merchantData.getString("PlayerName"), merchantData.toJSONString(), UUID.randomUUID().toString(), merchantData.getString("PlayerUUID")) : 0;
            if (re > 0) {
                // UUID keys are compared as case-insensitive strings against the JSON text, so a
                // differently cased UUID still clears its entry.
                getMerchantMap().keySet().removeIf(key -> key.toString().equalsIgnoreCase(merchantData.getString("PlayerUUID")));
                return true;
            }
            if (DATABASE.executeUpdate("INSERT INTO " + DATABASE.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + "(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", merchantData.getString("PlayerUUID"), merchantData.getString("PlayerName"), merchantData.toJSONString(), UUID.randomUUID().toString()) <= 0) {
                return false;
            }
            getMerchantMap().keySet().removeIf(key -> key.toString().equalsIgnoreCase(merchantData.getString("PlayerUUID")));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Auto-refresh: when enabled and the Merchant interval in seconds is not -1, a merchant is
     * reloaded once lastLoadTime plus interval*1000 has passed; for example, interval 30 and a
     * load at t reload on a call after t+30000 ms.
     */
    public static DatabaseMerchant getMerchant(UUID uuid) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        DatabaseMerchant r = getOrLoadMerchant(uuid, false);
        if (config.getBoolean("MySQL-Storage.Auto-Refresh.Enabled")) {
            if (r != null && config.getDouble("MySQL-Storage.Auto-Refresh.Merchant") != -1 && r.lastLoadTime + (config.getDouble("MySQL-Storage.Auto-Refresh.Merchant") * 1000) < System.currentTimeMillis()) {
                r.reloadData();
            }
        }
        return r;
    }

    public static DatabaseMerchant findMerchant(String nameOrUuid) {
        // The cache is searched first, matching the display name or the UUID string
        // case-insensitively; the first match in map order wins.
        DatabaseMerchant cachedMerchant = (DatabaseMerchant) merchantCache.values().stream().filter(m -> ((DatabaseMerchant) m).getPlayerName().equalsIgnoreCase(nameOrUuid) || ((DatabaseMerchant) m).getPlayerUUID().toString().equalsIgnoreCase(nameOrUuid)).findFirst().orElse(null);
        if (cachedMerchant != null) return cachedMerchant;
        // This check runs only after the cache search, so cached merchants are found whatever the
        // input holds.
        if (containsIllegalKeyword(nameOrUuid)) return null;
        try {
            MySqlDatabase DATABASE = MySqlDatabase.getInstance();
            DATABASE.ensureConnected();
            // Names are matched as a substring of the JSON text; for example, input Steve becomes
            // %"PlayerName":"Steve"%, and the first row returned is loaded.
            try (QueryResult rs = DATABASE.executeQuery("SELECT PlayerUUID FROM " + DATABASE.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + " WHERE JSONData LIKE ?", "%\"PlayerName\":\"" + nameOrUuid + "\"%")) {
                while (rs.next()) {
                    return getOrLoadMerchant(UUID.fromString(rs.getString("PlayerUUID")), false);
                }
            }
            // If no name matched, the input is tried as an exact PlayerUUID value.
            try (QueryResult rs = DATABASE.executeQuery("SELECT PlayerUUID FROM " + DATABASE.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT) + " WHERE PlayerUUID = ?", nameOrUuid)) {
                while (rs.next()) {
                    return getOrLoadMerchant(UUID.fromString(rs.getString("PlayerUUID")), false);
                }
            }
        } catch (SQLException ex) {
            MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return null;
    }

    /**
     * A cached merchant is returned, reloaded first if asked; otherwise the constructor loads and
     * caches a new one, so reloadData does not matter in that case.
     */
    public static DatabaseMerchant getOrLoadMerchant(UUID uuid, boolean reloadData) {
        if (merchantCache.containsKey(uuid)) {
            DatabaseMerchant merchant = (DatabaseMerchant) merchantCache.get(uuid);
            if (reloadData) {
                merchant.reloadData();
            }
            return merchant;
        }
        return new DatabaseMerchant(uuid);
    }

    /**
     * Maps UUID to the PlayerName column, not the JSON name; a row with an unparsable UUID is
     * reported without the true flag and skipped, and an SQL failure returns whatever was
     * collected so far.
     */
    public static Map loadAllPlayerNames() {
        Map result = new HashMap<>();
        try {
            MySqlDatabase DATABASE = MySqlDatabase.getInstance();
            DATABASE.ensureConnected();
            try (QueryResult rs = DATABASE.executeQuery("SELECT PlayerUUID,PlayerName FROM " + DATABASE.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT))) {
                while (rs.next()) {
                    try {
                        result.put(UUID.fromString(rs.getString("PlayerUUID")), rs.getString("PlayerName"));
                    } catch (Exception ex) {
                        MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", false);
                    }
                }
            }
        } catch (SQLException ex) {
            MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return result;
    }

    private static boolean containsIllegalKeyword(String keyword) {
        // True if the lowercased input contains any listed character as a substring.
        return illegalKeywordChars.stream().anyMatch(c -> keyword.toLowerCase().contains((String) c));
    }

    public static Map getMerchantMap() {
        // Returns the live static map, so removals through it, as in saveSerializedData, change
        // the cache directly.
        return merchantCache;
    }
}
