/*
 * Hands out SQLiteDatabase instances and copies SQLite data into MySQL. getDatabase takes the path
 * and file from the protected config: per StorageType when multi-storage is on, otherwise one
 * shared pair. getOrCreateDatabase keeps one instance per path/file key in a static cache, so
 * repeated lookups reuse the same connection. Each of the four create...Table methods creates a
 * MySQL table, reads every row of the matching SQLite table, and inserts the rows in one JDBC
 * batch.
 */
package studio.torlenex.bukkit.globalmarketplus.database.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.mysqltable.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

/**
 * The manager that manages SQLite.
 */
public class SQLiteDatabaseManager {
    
    /**
     * Keyed by path + "/" + file. This class never removes entries, and the map is a plain HashMap
     * without synchronization.
     */
    private static final Map<String, SQLiteDatabase> cache = new HashMap<>();
    
    public static String getDatabasePath(StorageType type) {
        // Reads the key SQLite-Storage.Multi-Storage.Database-Path followed by the type's display
        // name.
        return ConfigFile.CONFIG.getProtectedConfig().getString("SQLite-Storage.Multi-Storage.Database-Path." + type.getDisplayName());
    }
    
    public static String getDatabaseFile(StorageType type) {
        return ConfigFile.CONFIG.getProtectedConfig().getString("SQLite-Storage.Multi-Storage.Database-File." + type.getDisplayName());
    }
    
    public static SQLiteDatabase getDatabase(StorageType type) {
        // With multi-storage off, every StorageType maps to the same path and file, and so to the
        // same cached instance.
        if (ReloadManager.isSQLiteMultiStorageEnabled()) {
            return getOrCreateDatabase(getDatabasePath(type), getDatabaseFile(type));
        } else {
            ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
            return getOrCreateDatabase(config.getString("SQLite-Storage.Database-Path"), config.getString("SQLite-Storage.Database-File"));
        }
    }
    
    public static SQLiteDatabase getOrCreateDatabase(String path, String file) {
        // Keys are plain string joins, so "data" and "./data" with file "a.db" give different keys
        // and separate instances. A new instance is created unconnected and is opened by its first
        // ensureConnected or query.
        if (cache.get(path + "/" + file) != null) {
            return cache.get(path + "/" + file);
        } else {
            SQLiteDatabase database = new SQLiteDatabase(path, file);
            cache.put(path + "/" + file, database);
            return database;
        }
    }
    
    @SneakyThrows
    public static void createGlobalMarketTable(Connection mysqlConnection) {
        // Creates the MySQL table first. It then reads from the GlobalMarket multi-storage path
        // and file whether or not multi-storage is enabled. @SneakyThrows lets an SQLException
        // from either database escape unchecked.
        mysqlConnection.createStatement().executeUpdate(MySqlTable.GLOBALMARKET.getDefaultCreateTableSyntax(StorageType.GLOBALMARKET));
        SQLiteDatabase sqliteDatabase = getOrCreateDatabase(getDatabasePath(StorageType.GLOBALMARKET), getDatabaseFile(StorageType.GLOBALMARKET));
        sqliteDatabase.ensureConnected();
        // Both the SQLite result and the MySQL insert statement are closed when the block ends,
        // even if a row fails.
        try(QueryResult qr = sqliteDatabase.executeQuery("SELECT * FROM " + DatabaseTable.GLOBALMARKET.getDisplayName());
            PreparedStatement ps = mysqlConnection.prepareStatement("INSERT INTO GlobalMarket(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)")) {
            while(qr.next()) {
                String uid = qr.getString("UID");
                String ownerUUID = qr.getString("OwnerUUID");
                String ownerName = qr.getString("OwnerName");
                String jsonData = qr.getString("JSONData");
                ps.setString(1, uid);
                ps.setString(2, ownerUUID);
                ps.setString(3, ownerName);
                ps.setString(4, jsonData);
                // Keyword gets a fresh random UUID string for each row, not a value read from
                // SQLite.
                ps.setString(5, UUID.randomUUID().toString());
                ps.addBatch();
            }
            // All copied rows reach MySQL in a single executeBatch call.
            ps.executeBatch();
        }
    }
    
    @SneakyThrows
    public static void createMerchantTable(Connection mysqlConnection) {
        // Follows the same copy flow as the GlobalMarket method, using the Merchant player
        // columns.
        mysqlConnection.createStatement().executeUpdate(MySqlTable.MERCHANT.getDefaultCreateTableSyntax(StorageType.MERCHANT));
        SQLiteDatabase sqliteDatabase = getOrCreateDatabase(getDatabasePath(StorageType.MERCHANT), getDatabaseFile(StorageType.MERCHANT));
        sqliteDatabase.ensureConnected();
        try(QueryResult qr = sqliteDatabase.executeQuery("SELECT * FROM " + DatabaseTable.MERCHANT.getDisplayName());
            PreparedStatement ps = mysqlConnection.prepareStatement("INSERT INTO Merchant(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)")) {
            while(qr.next()) {
                String playerUUID = qr.getString("PlayerUUID");
                String playerName = qr.getString("PlayerName");
                String jsonData = qr.getString("JSONData");
                ps.setString(1, playerUUID);
                ps.setString(2, playerName);
                ps.setString(3, jsonData);
                // Each copied merchant row also gets its own random Keyword.
                ps.setString(4, UUID.randomUUID().toString());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
    
    @SneakyThrows
    public static void createMailboxTable(Connection mysqlConnection) {
        // Follows the same copy flow for Mailbox rows, keyed by owner instead of player.
        mysqlConnection.createStatement().executeUpdate(MySqlTable.MAILBOX.getDefaultCreateTableSyntax(StorageType.MAILBOX));
        SQLiteDatabase sqliteDatabase = getOrCreateDatabase(getDatabasePath(StorageType.MAILBOX), getDatabaseFile(StorageType.MAILBOX));
        sqliteDatabase.ensureConnected();
        try(QueryResult qr = sqliteDatabase.executeQuery("SELECT * FROM " + DatabaseTable.MAILBOX.getDisplayName());
            PreparedStatement ps = mysqlConnection.prepareStatement("INSERT INTO Mailbox(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)")) {
            while(qr.next()) {
                String ownerUUID = qr.getString("OwnerUUID");
                String ownerName = qr.getString("OwnerName");
                String jsonData = qr.getString("JSONData");
                ps.setString(1, ownerUUID);
                ps.setString(2, ownerName);
                ps.setString(3, jsonData);
                // Each copied mailbox row also gets its own random Keyword.
                ps.setString(4, UUID.randomUUID().toString());
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
    
    @SneakyThrows
    public static void createRecorderTable(Connection mysqlConnection) {
        // Recorder rows have no generated Keyword. All eleven columns are copied as they are, with
        // the six date and time parts moved as integers and the rest as strings.
        mysqlConnection.createStatement().executeUpdate(MySqlTable.RECORDER.getDefaultCreateTableSyntax(StorageType.RECORDER));
        SQLiteDatabase sqliteDatabase = getOrCreateDatabase(getDatabasePath(StorageType.RECORDER), getDatabaseFile(StorageType.RECORDER));
        sqliteDatabase.ensureConnected();
        try(QueryResult qr = sqliteDatabase.executeQuery("SELECT * FROM " + DatabaseTable.RECORDER.getDisplayName());
            PreparedStatement ps = mysqlConnection.prepareStatement("INSERT INTO Recorder(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, "
                    + "EventSecond, RecordType, Record) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            while(qr.next()) {
                String operatorUUID = qr.getString("OperatorUUID");
                String operatorName = qr.getString("OperatorName");
                String eventTime = qr.getString("EventTime");
                int eventYear = qr.getInt("EventYear");
                int eventMonth = qr.getInt("EventMonth");
                int eventDay = qr.getInt("EventDay");
                int eventHour = qr.getInt("EventHour");
                int eventMinute = qr.getInt("EventMinute");
                int eventSecond = qr.getInt("EventSecond");
                String recordType = qr.getString("RecordType");
                String record = qr.getString("Record");
                ps.setString(1, operatorUUID);
                ps.setString(2, operatorName);
                ps.setString(3, eventTime);
                ps.setInt(4, eventYear);
                ps.setInt(5, eventMonth);
                ps.setInt(6, eventDay);
                ps.setInt(7, eventHour);
                ps.setInt(8, eventMinute);
                ps.setInt(9, eventSecond);
                ps.setString(10, recordType);
                ps.setString(11, record);
                ps.addBatch();
            }
            // The whole recorder history is sent in one batch, so a large table is held in memory
            // as one pending batch.
            ps.executeBatch();
        }
    }
    
    /**
     * Returns the live map, not a copy, so callers see and can change the cached instances.
     */
    public static Map<String, SQLiteDatabase> getCache() {
        return cache;
    }
}
