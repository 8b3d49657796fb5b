/*
 * Keeps one merchant's market data as a row in the merchant table: balance, profile, store and a
 * save keyword. A static map keyed by UUID caches every loaded instance. Constructing an instance
 * loads or creates its row at once and registers it, and loadMerchant, getMerchant and
 * findMerchant consult that cache before the database. Saves overwrite the row's JSON and rotate
 * its Keyword column, and a keyed save only succeeds while the stored keyword still equals the one
 * this instance last read or wrote. Loading and saving instance data run only when the
 * GLOBALMARKET or PROFILE module is enabled.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.api.event.MerchantDataLoadedEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public final class SqlMerchant implements Merchant {
    
    /**
     * Live instances by player UUID; entries are added by the constructor and removed by
     * clearCache or after saveSerialized writes a row for that UUID.
     */
    private static final Map<UUID, SqlMerchant> merchants = new HashMap();
    
    private final UUID playerUuid;
    private MerchantProfile profile;
    private MerchantStore store;
    /**
     * Last Keyword value this instance read or wrote for its row; a keyed save fails once the
     * stored column holds anything else.
     */
    private String keyword;
    private double balance = 0;
    /**
     * Milliseconds timestamp of the last completed reload, read by the auto-refresh check in
     * getMerchant.
     */
    private long lastRefreshTime = 0;
    private String playerName = null;
    
    public SqlMerchant(final UUID uuid) {
        playerUuid = uuid;
        // Loading runs before registration, so a cached instance has always been through
        // reloadData at least once.
        reloadData();
        merchants.put(uuid, this);
    }
    
    @Override
    public void reloadData() {
        // With both modules disabled nothing is loaded, and profile, store and keyword stay null.
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
            try {
                MysqlDatabase database = MysqlDatabase.getInstance();
                database.ensureConnected();
                ResultSet resultSet = database.executeQuery("SELECT * FROM "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +" WHERE PlayerUUID = ?", playerUuid.toString());
                if (resultSet.next()) {
                    try {
                        keyword = resultSet.getString("Keyword");
                        JSONObject serialized = JSONObject.toJSONObject(resultSet.getString("JSONData"));
                        // Name sources in order: online player, then the stored PlayerName, then
                        // the offline player record, then the {unknown} sentinel.
                        playerName = Bukkit.getPlayer(playerUuid) != null ? Bukkit.getPlayer(playerUuid).getName() : serialized.getString("PlayerName");
                        if (playerName == null || playerName.equals("{unknown}")) {
                            playerName = Bukkit.getOfflinePlayer(playerUuid).getName() != null ? Bukkit.getOfflinePlayer(playerUuid).getName() : "{unknown}";
                        }
                        balance = serialized.getDouble("Balance");
                        profile = MerchantProfile.deserialize(serialized.getJSONObject("Profile"), this);
                        store = MerchantStore.deserialize(serialized.getJSONObject("Store"), this);
                    }
                    catch (JSONParseException ex) {
                        Map map = MessageUtil.getDefaultPlaceholders();
                        map.put("{uuid}", playerUuid.toString());
                        map.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        Messages.sendConsoleFormattedMessage("LoadingMerchantJSONObjectFailed", map);
                    }
                }
                else {
                    // No row yet, so a fresh profile and store are built and a row is inserted
                    // with a random keyword, giving the first keyed save a value to match.
                    profile = new MerchantProfile(playerUuid, this, true);
                    store = new MerchantStore(playerUuid, this, true);
                    getProfile().refreshHead();
                    playerName = Bukkit.getOfflinePlayer(playerUuid).getName() != null ? Bukkit.getOfflinePlayer(playerUuid).getName() : "{unknown}";
                    String keyword = UUID.randomUUID().toString();
                    this.keyword = keyword;
                    database.executeUpdate("INSERT INTO "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +"(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", playerUuid.toString(), playerName, serialize().toJSONString(), keyword);
                    Map map = MessageUtil.getDefaultPlaceholders();
                    map.put("{player}", getPlayerName());
                    map.put("{uuid}", playerUuid.toString());
                    Messages.sendConsoleFormattedMessage("NewProfileCreated", map);
                }
                executeTasks(true);
                // Queued with the Bukkit scheduler, so the event fires on the server's main thread
                // on a later tick rather than inside this call.
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                    Bukkit.getPluginManager().callEvent(new MerchantDataLoadedEvent(this));
                });
                // Skipped when an SQLException escapes, so a failed query leaves the auto-refresh
                // timer where it was.
                lastRefreshTime = System.currentTimeMillis();
            }
            catch (SQLException ex) {
                MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
            }
        }
    }
    
    @Override
    public void refreshData() {
        // Reloading first picks up the stored keyword, so the keyed save below only overwrites the
        // row if nobody rewrote it after this reload.
        reloadData();
        getProfile().refreshHead();
        MerchantGroup group = MerchantGroup.getMerchantGroup(this);
        if (group != null) {
            getProfile().setGroupName(group.getGroupName());
        }
        saveData(UUID.randomUUID().toString());
    }
    
    @Override
    public void setBalance(double balance) {
        // Reloads before writing so the keyed save matches the current row; negative input clamps
        // to 0, e.g. -5 stores 0 while 12.5 stays 12.5.
        reloadData();
        this.balance = balance > 0 ? balance : 0;
        saveData(UUID.randomUUID().toString());
    }
    
    @Override
    public boolean setBalance(Currency currency, double balance) {
        // VAULT and PLAYERPOINTS delegate to Currency; DEFAULT clamps and saves without the reload
        // setBalance(double) does, so its keyed save fails if the row changed after the last load.
        switch (currency) {
            case VAULT:
            case PLAYERPOINTS:
                return Currency.setBalance(currency, this, balance);
            case DEFAULT:
                this.balance = balance > 0 ? balance : 0;
                saveData(UUID.randomUUID().toString());
                return true;
            default: return false;
        }
    }
    
    @Override
    public void executeTasks(final boolean onLoading) {
        // The profile call is skipped when there are neither tasks nor notices.
        if (!profile.getTasks().isEmpty() || !profile.getNotices().isEmpty()) {
            profile.executeTasks(onLoading);
        }
    }
    
    @Override
    public double getBalance() {
        return balance;
    }
    
    @Override
    public double getBalance(Currency currency) {
        // Only DEFAULT reads the internal field; the two external currencies are asked through
        // Currency, and any other value yields 0.0.
        switch (currency) {
            case VAULT: 
            case PLAYERPOINTS:
                return Currency.getBalance(currency, this);
            case DEFAULT:
                return balance;
            default: return 0.0;
        }
    }
    
    @Override
    public boolean saveData(final String keyword) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
            try {
                // Keeps the SQLException handler below valid for the compiler
                if (false) {
                    throw (SQLException) null;
                }
                MysqlDatabase database = MysqlDatabase.getInstance();
                database.ensureConnected();
                // With a keyword, the row is only overwritten while its stored keyword still matches ours
                String newKeyword = keyword != null ? keyword : UUID.randomUUID().toString();
                // A null argument or a null field selects the second, unconditional UPDATE.
                // Example: field "A", argument "B": the row is updated only if it still holds "A",
                // after which both row and field hold "B".
                boolean saved = keyword != null && this.keyword != null ? database.executeUpdate("UPDATE "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +" SET JSONData = ?, Keyword = ? WHERE PlayerUUID = ? AND Keyword = ?", serialize().toJSONString(), newKeyword, playerUuid.toString(), this.keyword) > 0 : database.executeUpdate("UPDATE "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +" SET JSONData = ?, Keyword = ? WHERE PlayerUUID = ?", serialize().toJSONString(), newKeyword, playerUuid.toString()) > 0;
                if (saved) {
                    // The field follows the row only on success, so after a failed keyed save
                    // later saves still target the old keyword.
                    this.keyword = newKeyword;
                }
                return saved;
            }
            catch (SQLException ex) {
                MysqlDatabase.getInstance().handleError(ex, "ExecuteUpdateFailed", true);
                return false;
            }
        }
        return false;
    }
    
    @Override
    public boolean download(File file) {
        try {
            YamlConfiguration yml = new YamlConfiguration();
            // Writes the same JSON the row stores, under the single key Data; an IOException
            // prints its trace and the method returns false.
            yml.set("Data", serialize());
            yml.save(file);
            return true;
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    @Override
    public String getPlayerName() {
        // {unknown} is a stored sentinel and is shown as the localized Unknown message instead.
        return playerName != null && !playerName.equals("{unknown}") ? playerName : Messages.getMessage("Unknown");
    }
    
    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(playerUuid);
    }
    
    @Override
    public Mailbox getMailbox() {
        return Mailbox.getMailbox(playerUuid);
    }
    
    @Override
    public MerchantCache getCache() {
        return MerchantCache.getCache(playerUuid);
    }
    
    @Override
    public MerchantGroup getGroup() {
        // Corrects the profile's group name when it differs from the resolved group, but leaves a
        // null name unset, unlike refreshData, which sets it whenever a group exists.
        MerchantGroup group = MerchantGroup.getMerchantGroup(this);
        if (group != null && getProfile().getGroupName() != null && !getProfile().getGroupName().equals(group.getGroupName())) {
            getProfile().setGroupName(group.getGroupName());
        }
        return group;
    }
    
    @Override
    public List getMerchandises() {
        return getMerchandises(MerchandiseType.ANY);
    }
    
    @Override
    public List getMerchandises(final MerchandiseType type) {
        // MerchandiseType.ANY keeps every merchandise of this player; any other type keeps only
        // exact matches.
        return GlobalMarket.getGlobalMarket().getMerchandises(playerUuid).stream().filter((merchandise) -> (type.equals(MerchandiseType.ANY) || merchandise.getMerchandiseType().equals(type))).collect(Collectors.toList());
    }
    
    @Override
    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        object.put("PlayerUUID", playerUuid.toString());
        // Taken from the offline player record, not from the playerName field, with the {unknown}
        // sentinel as fallback.
        object.put("PlayerName", Bukkit.getOfflinePlayer(playerUuid).getName() != null ? Bukkit.getOfflinePlayer(playerUuid).getName() : "{unknown}");
        object.put("Balance", balance);
        object.put("Profile", profile.serialize());
        object.put("Store", store.serialize());
        return object;
    }
    
    public static void clearCache() {
        // Drops every cached instance; later lookups construct new ones that reload from the
        // database.
        merchants.clear();
    }
    
    /**
     * Returns false at once when namePreferred is false; otherwise updates the row for the
     * serialized PlayerUUID with a new random keyword, or inserts one when no row was updated. On
     * success the cached instance for that UUID, compared case-insensitively as text, is dropped
     * so the next load reads the written data; any exception prints its trace and yields false.
     */
    public static boolean saveSerialized(final JSONObject serialized, final boolean namePreferred) {
        try {
            if (!namePreferred) return false;
            MysqlDatabase database = MysqlDatabase.getInstance();
            int result = database.executeUpdate("UPDATE "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +" SET PlayerName = ?, JSONData = ?, Keyword = ? WHERE PlayerUUID = ?", serialized.getString("PlayerName"), serialized.toJSONString(), UUID.randomUUID().toString(), serialized.getString("PlayerUUID"));
            if (result > 0) {
                getInstances().keySet().removeIf((uuid) -> uuid.toString().equalsIgnoreCase(serialized.getString("PlayerUUID")));
                return true;
            }
            if (database.executeUpdate("INSERT INTO "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +"(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", serialized.getString("PlayerUUID"), serialized.getString("PlayerName"), serialized.toJSONString(), UUID.randomUUID().toString()) > 0) {
                getInstances().keySet().removeIf((uuid) -> uuid.toString().equalsIgnoreCase(serialized.getString("PlayerUUID")));
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    public static SqlMerchant getMerchant(UUID uuid) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        SqlMerchant ins = loadMerchant(uuid, false);
        // Reloads when auto-refresh is enabled, the Merchant interval in seconds is not -1 and
        // that interval has passed. Example: interval 30, last refresh at 10,000 ms, now 45,000
        // ms: 10,000 + 30,000 < 45,000, so it reloads.
        if (config.getBoolean("MySQL-Storage.Auto-Refresh.Enabled") && ins != null && config.getDouble("MySQL-Storage.Auto-Refresh.Merchant") != -1 && ins.lastRefreshTime + config.getDouble("MySQL-Storage.Auto-Refresh.Merchant") * 1000 < System.currentTimeMillis()) {
            ins.reloadData();
        }
        return ins;
    }
    
    public static SqlMerchant findMerchant(final String nameOrUuid) {
        // Cached instances are checked first, matching display name or UUID text
        // case-insensitively.
        SqlMerchant merchant = (SqlMerchant) merchants.values().stream().filter((m) -> (m.getPlayerName().equalsIgnoreCase(nameOrUuid) || m.getPlayerUUID().toString().equalsIgnoreCase(nameOrUuid))).findFirst().orElse(null);
        if (merchant != null) {
            return merchant;
        }
        // Input containing any listed character is rejected unless it is shaped like a UUID; e.g.
        // "a-b" returns null, while a hyphenated UUID passes although it contains "-".
        if (containsInvalidChar(nameOrUuid) && !nameOrUuid.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) return null;
        try {
            MysqlDatabase database = MysqlDatabase.getInstance();
            database.ensureConnected();
            // First looks for the name inside the stored JSON text, then compares the PlayerUUID
            // column with the raw input.
            ResultSet resultSet = database.executeQuery("SELECT PlayerUUID FROM "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +" WHERE JSONData LIKE ?", "%\"PlayerName\":\"" + nameOrUuid + "\"%");
            if (resultSet.next()) {
                return loadMerchant(UUID.fromString(resultSet.getString("PlayerUUID")), false);
            }
            else {
                resultSet = database.executeQuery("SELECT PlayerUUID FROM "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) +" WHERE PlayerUUID = ?", nameOrUuid);
                if (resultSet.next()) {
                    return loadMerchant(UUID.fromString(resultSet.getString("PlayerUUID")), false);
                }
            }
        }
        catch (SQLException ex) {
            MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return null;
    }
    
    /**
     * A cache hit returns the same instance, reloaded only when force is true; a miss constructs
     * one, which loads and registers itself.
     */
    public static SqlMerchant loadMerchant(final UUID uuid, final boolean force) {
        if (merchants.containsKey(uuid)) {
            SqlMerchant merchant = (SqlMerchant) merchants.get(uuid);
            if (force) merchant.reloadData();
            return merchant;
        }
        else {
            return new SqlMerchant(uuid);
        }
    }
    
    /**
     * Maps every row's UUID to its PlayerName column; a row whose UUID text fails to parse goes to
     * handleError and is skipped, and a query failure returns whatever was collected so far.
     */
    public static Map getPlayerNames() {
        Map recorder = new HashMap();
        try {
            MysqlDatabase database = MysqlDatabase.getInstance();
            database.ensureConnected();
            ResultSet resultSet = database.executeQuery("SELECT PlayerUUID,PlayerName FROM "+ database.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT));
            while (resultSet.next()) {
                try {
                    recorder.put(UUID.fromString(resultSet.getString("PlayerUUID")), resultSet.getString("PlayerName"));
                }
                catch (Exception ex) {
                    MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", false);
                }
            }
        }
        catch (SQLException ex) {
            MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return recorder;
    }
    
    private static boolean containsInvalidChar(String input) {
        // Each listed string is tested as a substring of the lowercased input, so a single match
        // is enough to reject it.
        return INVALID_NAME_CHARS.stream().anyMatch((invalidChar) -> (input.toLowerCase().contains(invalidChar)));
    }
    
    public static Map getInstances() {
        return merchants;
    }
    
    /**
     * Strings that make findMerchant skip the database unless the input is shaped like a UUID.
     */
    private static final Collection<String> INVALID_NAME_CHARS = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "-", "=", "+", "<", ">", "?", "~", "`", "|", ":");

    @Override
    public UUID getPlayerUUID() {
        return playerUuid;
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
    public String getKey() {
        // The keyword last read or written for this row, or null if no load has set one.
        return keyword;
    }
    
}
