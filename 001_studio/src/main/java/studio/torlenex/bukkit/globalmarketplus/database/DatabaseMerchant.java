/*
 * Represents one player's marketplace account backed by a row in the merchant SQLite table, whose
 * JSONData column holds UUID, name, balance, profile and store. Instances are cached in a static
 * map keyed by UUID; the constructor loads or creates the row and then registers itself, and the
 * static lookups consult that map before touching the database. reloadData and saveData do nothing
 * unless the global market or profile module is switched on. Mutators such as setBalance and
 * refreshData persist at once through saveData, which rewrites the whole JSON document.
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
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.SqliteDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantGroup;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantProfile;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public final class DatabaseMerchant implements Merchant {
    
    /**
     * Shared cache of live instances by player UUID, filled by the constructor and emptied by
     * clearCache or pruned by saveJsonData, so lookups return the same object for a UUID until
     * then.
     */
    private final static Map<UUID, DatabaseMerchant> merchants = new HashMap<>();
    private final UUID playerUUID;
    /**
     * Always null, so getKey returns null.
     */
    private final String key = null;
    private MerchantProfile profile;
    private MerchantStore store;
    /**
     * Stays zero until reloadData reads the stored value.
     */
    private double balance = 0.00d;
    /**
     * Holds the "{unknown}" sentinel when no name could be resolved; getPlayerName turns that into
     * localized text.
     */
    private String playerName = null;
    
    /**
     * Symbols that make findMerchant stop before its LIKE query; a name containing any of them can
     * only match an already cached merchant.
     */
    private final static Collection<String> forbiddenCharacters = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");
    
    /**
     * fetchMerchant calls this only on a cache miss, so each UUID gets one instance until the
     * cache is cleared or the entry is evicted.
     */
    public DatabaseMerchant(UUID playerUUID) {
        this.playerUUID = playerUUID;
        this.reloadData();
        merchants.put(playerUUID, this);
    }
    
    @Override
    public void reloadData() {
        // When neither module is enabled nothing is read, so profile and store remain null.
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
            try {
                SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MERCHANT);
                database.ensureConnected();
                // A hit deserializes JSONData; a miss builds a fresh record and inserts it.
                ResultSet queryResult = database.executeQuery("SELECT * FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE PlayerUUID = ?", playerUUID.toString());
                if (queryResult.next()) {
                    try {
                        JSONObject jsonObject = JSONObject.toJSONObject(queryResult.getString("JSONData"));
                        // Name resolution order: the online player's current name, then the stored
                        // PlayerName, then the server's offline-player record, ending at the
                        // "{unknown}" sentinel. Example: an offline player whose row says
                        // "{unknown}" but whom the server knows as "Alex" ends up as "Alex".
                        playerName = Bukkit.getPlayer(playerUUID) != null ? Bukkit.getPlayer(playerUUID).getName() : jsonObject.getString("PlayerName");
                        if (playerName == null || playerName.equals("{unknown}")) {
                            playerName = Bukkit.getOfflinePlayer(playerUUID).getName() != null ? Bukkit.getOfflinePlayer(playerUUID).getName() : "{unknown}";
                        }
                        balance = jsonObject.getDouble("Balance");
                        // Profile and store receive this instance so they can refer back to their
                        // owner.
                        profile = MerchantProfile.deserialize(jsonObject.getJSONObject("Profile"), this);
                        store = MerchantStore.deserialize(jsonObject.getJSONObject("Store"), this);
                    } catch (JSONParseException e) {
                        Map<String, String> info = MessageUtil.getDefaultPlaceholders();
                        info.put("{uuid}", playerUUID.toString());
                        info.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                        Messages.sendConsoleFormattedMessage("LoadingMerchantJSONObjectFailed", info);
                    }
                } else {
                    // No row yet: build default profile and store, then insert a row whose
                    // JSONData comes from serialize, so later saveData UPDATEs have a row to hit.
                    profile = new MerchantProfile(playerUUID, this, true);
                    store = new MerchantStore(playerUUID, this, true);
                    profile.refreshHead();
                    playerName = Bukkit.getOfflinePlayer(playerUUID).getName() != null ? Bukkit.getOfflinePlayer(playerUUID).getName() : "{unknown}";
                    database.executeUpdate("INSERT INTO " + DatabaseTable.MERCHANT.getDisplayName() + "(PlayerUUID, PlayerName, JSONData) VALUES(?, ?, ?)", playerUUID.toString(), playerName, serialize().toJSONString());
                    Map<String, String> info = MessageUtil.getDefaultPlaceholders();
                    info.put("{player}", getPlayerName());
                    info.put("{uuid}", playerUUID.toString());
                    Messages.sendConsoleFormattedMessage("NewProfileCreated", info);
                }
                // Runs queued tasks and notices and removes them afterwards, for both loaded and
                // newly created merchants.
                executeTasks(true);
                // Scheduled through the Bukkit scheduler so listeners receive the event on the
                // server's main thread on a later tick, not inside this call.
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                    Bukkit.getPluginManager().callEvent(new MerchantDataLoadedEvent(this));
                });
            } catch (SQLException e) {
                DatabaseManager.getDatabase(DatabaseType.MERCHANT).handleError(e, "ExecuteQueryFailed", true);
            }
        }
    }
    
    @Override
    public void refreshData() {
        // Re-fetches the head and syncs the group name when the player belongs to a group, then
        // persists.
        profile.refreshHead();
        final MerchantGroup group = MerchantGroup.getMerchantGroup(this);
        if (group != null) {
            profile.setGroupName(group.getGroupName());
        }
        saveData(null);
    }
    
    @Override
    public void setBalance(double amount) {
        // Negative amounts clamp to zero: setBalance(-5) stores 0.0, and NaN also stores 0.0
        // because NaN > 0 is false.
        balance = amount > 0.00d ? amount : 0.00d;
        saveData(null);
    }
    
    @Override
    public boolean setBalance(Currency type, double amount) {
        // Only DEFAULT touches the stored balance; VAULT and PLAYERPOINTS delegate to Currency and
        // return its result. A null type throws NullPointerException from the switch.
        switch (type) {
            case DEFAULT -> {
                balance = amount > 0.00d ? amount : 0.00d;
                saveData(null);
                return true;
            }
            case VAULT -> {
                return Currency.setBalance(type, this, amount);
            }
            case PLAYERPOINTS -> {
                return Currency.setBalance(type, this, amount);
            }
        }
        // Reached for currency constants not listed above.
        return false;
    }
    
    @Override
    public void executeTasks(boolean isToRemoveTaskAfterExecution) {
        // Skips the profile call when nothing is queued.
        if (!profile.getTasks().isEmpty() || !profile.getNotices().isEmpty()) {
            profile.executeTasks(isToRemoveTaskAfterExecution);
        }
    }
    
    @Override
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    @Override
    public double getBalance() {
        return balance;
    }
    
    @Override
    public double getBalance(Currency type) {
        // Mirrors setBalance(Currency): DEFAULT reads the field, the external currencies go
        // through Currency, and anything else yields 0.
        switch (type) {
            case DEFAULT -> {
                return balance;
            }
            case VAULT -> {
                return Currency.getBalance(type, this);
            }
            case PLAYERPOINTS -> {
                return Currency.getBalance(type, this);
            }
        }
        return 0.00d;
    }
    
    @Override
    public String getKey() {
        return key;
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
    public boolean saveData(String unused) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.PROFILE.isEnabled()) {
            try {
                // Keeps the SQLException handler below valid for the compiler
                if (false) {
                    throw (SQLException) null;
                }
                SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MERCHANT);
                database.ensureConnected();
                return database.executeUpdate("UPDATE " + DatabaseTable.MERCHANT.getDisplayName() + " SET JSONData = ? WHERE PlayerUUID = ?", serialize().toJSONString(), playerUUID.toString()) > 0;
            } catch (SQLException e) {
                DatabaseManager.getDatabase(DatabaseType.MERCHANT).handleError(e, "ExecuteUpdateFailed", true);
            }
        }
        return false;
    }

    @Override
    public boolean download(File file) {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("Data", serialize());
            yaml.save(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public String getPlayerName() {
        // Maps null or the "{unknown}" sentinel to the localized "Unknown" message, so callers
        // never see the sentinel.
        return playerName != null && !playerName.equals("{unknown}") ? playerName : Messages.getMessage("Unknown");
    }
    
    @Override
    public Player getPlayer() {
        return Bukkit.getPlayer(playerUUID);
    }
    
    @Override
    public Mailbox getMailbox() {
        return Mailbox.getMailbox(playerUUID);
    }
    
    @Override
    public MerchantCache getCache() {
        return MerchantCache.getCache(playerUUID);
    }
    
    @Override
    public MerchantGroup getGroup() {
        // Same group lookup as refreshData, but updates the profile only in memory without saving.
        final MerchantGroup group = MerchantGroup.getMerchantGroup(this);
        if (group != null) {
            profile.setGroupName(group.getGroupName());
        }
        return group;
    }
    
    @Override
    public List<Merchandise> getMerchandises() {
        return getMerchandises(MerchandiseType.ANY);
    }
    
    @Override
    public List<Merchandise> getMerchandises(MerchandiseType type) {
        // MerchandiseType.ANY keeps every merchandise owned by this UUID; any other type keeps
        // exact matches only.
        return GlobalMarket.getGlobalMarket().getMerchandises(playerUUID).stream().filter(merchandise -> {
            return type.equals(MerchandiseType.ANY) ? true : merchandise.getMerchandiseType().equals(type);
        }).collect(Collectors.toList());
    }
    
    @Override
    public JSONObject serialize() {
        JSONObject data = new JSONObject();
        data.put("PlayerUUID", playerUUID.toString());
        // Taken from the offline-player record rather than the playerName field; an unresolved
        // name is stored as "{unknown}", which reloadData re-resolves on the next load.
        data.put("PlayerName", Bukkit.getOfflinePlayer(playerUUID).getName() != null ? Bukkit.getOfflinePlayer(playerUUID).getName() : "{unknown}");
        data.put("Balance", balance);
        data.put("Profile", profile.serialize());
        data.put("Store", store.serialize());
        return data;
    }
    
    /**
     * Existing references keep working, but the next lookup builds a new instance from the
     * database.
     */
    public static void clearCache() {
        merchants.clear();
    }
    
    /**
     * Returns false without writing when isToInsert is false; otherwise UPDATEs the row by
     * PlayerUUID and falls back to INSERT when no row matched. Either success evicts the cached
     * instance so the next lookup reloads the new data. Any exception is printed and yields false.
     */
    public static boolean saveJsonData(JSONObject jsonData, boolean isToInsert) {
        try {
            if (!isToInsert) {
                return false;
            }
            SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MERCHANT);
            int result = database.executeUpdate("UPDATE " + DatabaseTable.MERCHANT.getDisplayName() + " SET "
                    + "PlayerName = ?, "
                    + "JSONData = ? "
                    + "WHERE PlayerUUID = ?",
                    jsonData.getString("PlayerName"),
                    jsonData.toJSONString(),
                    jsonData.getString("PlayerUUID"));
            if (result > 0) {
                // Compared case-insensitively because the JSON value may differ in case from
                // UUID.toString, which is lowercase.
                getInstances().keySet().removeIf(item -> item.toString().equalsIgnoreCase(jsonData.getString("PlayerUUID")));
                return true;
            } else if (database.executeUpdate("INSERT INTO " + DatabaseTable.MERCHANT.getDisplayName() + "("
                    + "PlayerUUID, "
                    + "PlayerName, "
                    + "JSONData"
                    + ") VALUES(?, ?, ?)",
                    jsonData.getString("PlayerUUID"),
                    jsonData.getString("PlayerName"),
                    jsonData.toJSONString()) > 0) {
                getInstances().keySet().removeIf(item -> item.toString().equalsIgnoreCase(jsonData.getString("PlayerUUID")));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * A cache hit returns the existing instance without reloading; a miss loads the row or creates
     * it.
     */
    public static DatabaseMerchant getMerchant(UUID playerUUID) {
        return fetchMerchant(playerUUID, false);
    }
    
    /**
     * Resolution order: a cached merchant by name or UUID string, then a LIKE match on the JSON
     * text, then an exact PlayerUUID match. Example: "Steve" becomes the pattern
     * %"PlayerName":"Steve"%, which matches only when the stored JSON has no space after the
     * colon.
     */
    public static DatabaseMerchant findMerchant(String playerName) {
        final DatabaseMerchant merchant = merchants.values().stream().filter(value -> {
            return value.getPlayerName().equalsIgnoreCase(playerName) || value.getPlayerUUID().toString().equalsIgnoreCase(playerName);
        }).findFirst().orElse(null);
        if (merchant != null) {
            return merchant;
        } else if (containsForbiddenCharacter(playerName)) {
            return null;
        }
        try {
            SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MERCHANT);
            database.ensureConnected();
            ResultSet queryResult = database.executeQuery("SELECT PlayerUUID FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE JSONData LIKE ?", "%\"PlayerName\":\"" + playerName + "\"%");
            if (queryResult.next()) {
                return fetchMerchant(UUID.fromString(queryResult.getString("PlayerUUID")), false);
            } else {
                // Covers input that is the UUID string of an uncached merchant.
                queryResult = database.executeQuery("SELECT PlayerUUID FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE PlayerUUID = ?", playerName);
                if (queryResult.next()) {
                    return  fetchMerchant(UUID.fromString(queryResult.getString("PlayerUUID")), false);
                }
            }
        } catch (SQLException e) {
            DatabaseManager.getDatabase(DatabaseType.MERCHANT).handleError(e, "ExecuteQueryFailed", true);
        }
        return null;
    }
    
    /**
     * With reloadData true, a cached instance re-reads its row, runs tasks again and fires the
     * loaded event again; a miss always builds a new instance whatever the flag.
     */
    public static DatabaseMerchant fetchMerchant(UUID playerUUID, boolean reloadData) {
        if (merchants.containsKey(playerUUID)) {
            final DatabaseMerchant merchant = merchants.get(playerUUID);
            if (reloadData) {
                merchant.reloadData();
            }
            return merchant;
        }
        return new DatabaseMerchant(playerUUID);
    }
    
    /**
     * Reads the PlayerName column, which is set on insert and by saveJsonData but not by saveData,
     * so it can lag behind the JSON. A row with a malformed UUID is reported and skipped without
     * ending the loop.
     */
    public static Map<UUID, String> getPlayerNames() {
        Map<UUID, String> valueMap = new HashMap<>();
        try {
            SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MERCHANT);
            database.ensureConnected();
            ResultSet queryResult = database.executeQuery("SELECT PlayerUUID,PlayerName FROM " + DatabaseTable.MERCHANT.getDisplayName());
            while (queryResult.next()) {
                try {
                    UUID playerUUID = UUID.fromString(queryResult.getString("PlayerUUID"));
                    valueMap.put(playerUUID, queryResult.getString("PlayerName"));
                } catch (Exception e) {
                    DatabaseManager.getDatabase(DatabaseType.MERCHANT).handleError(e, "ExecuteQueryFailed", false);
                }
            }
        } catch (SQLException e) {
            DatabaseManager.getDatabase(DatabaseType.MERCHANT).handleError(e, "ExecuteQueryFailed", true);
        }
        return valueMap;
    }
    
    private static boolean containsForbiddenCharacter(String string) {
        // Substring test, so "a#b" matches on "#".
        return forbiddenCharacters.stream().anyMatch((character) -> ( string.toLowerCase().contains(character) ));
    }
    
    /**
     * Returns the live cache map itself, so changes made through it affect lookups; saveJsonData
     * uses it to evict entries.
     */
    public static Map getInstances() {
        return merchants;
    }

}
