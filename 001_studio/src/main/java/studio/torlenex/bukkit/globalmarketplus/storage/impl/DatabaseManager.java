/*
 * Finds the SQLite database for each data type from the plugin configuration and copies its rows
 * into tables reached through a caller's connection. getDatabase picks either a per-type path and
 * file or one shared pair. getOrCreateDatabase keeps one SqliteDatabase object for each path and
 * file in a static map shared by all callers. Each migrate method first creates its target table
 * on the given connection. It then connects to the source database, reads every row of the
 * matching table and sends all inserts as a single batch.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;

public class DatabaseManager {
    
    /**
     * Cache keyed by path + "/" + file. With multi-storage off, every type maps to the same key,
     * so all types share one SqliteDatabase.
     */
    private static final Map<String, SqliteDatabase> databases = new HashMap<String, SqliteDatabase>();
    
    /**
     * Reads the folder for this type's own file from the multi-storage section, keyed by the
     * type's display name. getDatabase uses it only when multi-storage is enabled.
     */
    public static String getDatabasePath(DatabaseType type) {
        return ConfigFile.CONFIG.getProtectedConfig().getString("SQLite-Storage.Multi-Storage.Database-Path." + type.getDisplayName());
    }
    
    /**
     * Companion to getDatabasePath that reads the file name for the same type under the
     * Database-File key.
     */
    public static String getDatabaseFile(DatabaseType type) {
        return ConfigFile.CONFIG.getProtectedConfig().getString("SQLite-Storage.Multi-Storage.Database-File." + type.getDisplayName());
    }
    
    public static SqliteDatabase getDatabase(DatabaseType type) {
        // With multi-storage each data type has its own SQLite file
        if (ReloadManager.isSQLiteMultiStorageEnabled()) {
            return getOrCreateDatabase(getDatabasePath(type), getDatabaseFile(type));
        } else {
            // Otherwise every type reads the same two keys, so each call returns the one shared
            // database.
            ProtectedConfig c = ConfigFile.CONFIG.getProtectedConfig();
            return getOrCreateDatabase(c.getString("SQLite-Storage.Database-Path"), c.getString("SQLite-Storage.Database-File"));
        }
    }
    
    /**
     * Returns the cached instance when the key already has one, else creates it, stores it and
     * returns it. For example, path "data" and file "market.db" give the key "data/market.db", and
     * a later call with the same pair gets the same object back.
     */
    public static SqliteDatabase getOrCreateDatabase(String path, String file) {
        if (databases.get(path + "/" + file) != null) {
            return (SqliteDatabase)databases.get(path + "/" + file);
        } else {
            SqliteDatabase database = new SqliteDatabase(path, file);
            databases.put(path + "/" + file, database);
            return database;
        }
    }
    
    public static void migrateGlobalMarket(Connection connection) throws SQLException {
        // The target table is created under the fixed schema name with no database prefix, which
        // matches the literal table name in the INSERT below. IF NOT EXISTS lets this step run
        // when the table is already there.
        connection.createStatement().executeUpdate(TableSchema.GLOBALMARKET.getDefaultCreateTableSyntax(DatabaseType.GLOBALMARKET));
        SqliteDatabase database = getDatabase(DatabaseType.GLOBALMARKET);
        database.connect();
        // The source table name comes from DatabaseTable, not from the TableSchema used to create
        // the target.
        ResultSet set = database.executeQuery("SELECT * FROM " + DatabaseTable.GLOBALMARKET.getDisplayName());
        PreparedStatement ps = connection.prepareStatement("INSERT INTO GlobalMarket(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)");
        while (set.next()) {
            String uid = set.getString("UID"), 
                    ownerUUID = set.getString("OwnerUUID"), 
                    ownerName = set.getString("OwnerName"), 
                    jsonData = set.getString("JSONData");
            ps.setString(1, uid);
            ps.setString(2, ownerUUID);
            ps.setString(3, ownerName);
            ps.setString(4, jsonData);
            // Each copied row gets a new random UUID string as its Keyword, since only the four
            // columns above are read from the source.
            ps.setString(5, UUID.randomUUID().toString());
            ps.addBatch();
        }
        // All rows go in one batch after the loop; when the source table is empty the batch holds
        // no statements.
        ps.executeBatch();
    }
    
    /**
     * Same steps as migrateGlobalMarket for the Merchant table, copying three columns and
     * generating a fresh Keyword per row.
     */
    public static void migrateMerchant(Connection connection) throws SQLException {
        connection.createStatement().executeUpdate(TableSchema.MERCHANT.getDefaultCreateTableSyntax(DatabaseType.MERCHANT));
        SqliteDatabase database = getDatabase(DatabaseType.MERCHANT);
        database.connect();
        ResultSet set = database.executeQuery("SELECT * FROM " + DatabaseTable.MERCHANT.getDisplayName());
        PreparedStatement ps = connection.prepareStatement("INSERT INTO Merchant(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)");
        while (set.next()) {
            String playerUUID = set.getString("PlayerUUID"), 
                    playerName = set.getString("PlayerName"), 
                    jsonData = set.getString("JSONData");
            ps.setString(1, playerUUID);
            ps.setString(2, playerName);
            ps.setString(3, jsonData);
            ps.setString(4, UUID.randomUUID().toString());
            ps.addBatch();
        }
        ps.executeBatch();
    }
    
    /**
     * Same steps as migrateGlobalMarket for the Mailbox table, copying three columns and
     * generating a fresh Keyword per row.
     */
    public static void migrateMailbox(Connection connection) throws SQLException {
        connection.createStatement().executeUpdate(TableSchema.MAILBOX.getDefaultCreateTableSyntax(DatabaseType.MAILBOX));
        SqliteDatabase database = getDatabase(DatabaseType.MAILBOX);
        database.connect();
        ResultSet set = database.executeQuery("SELECT * FROM " + DatabaseTable.MAILBOX.getDisplayName());
        PreparedStatement ps = connection.prepareStatement("INSERT INTO Mailbox(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)");
        while (set.next()) {
            String ownerUUID = set.getString("OwnerUUID"), 
                    ownerName = set.getString("OwnerName"), 
                    jsonData = set.getString("JSONData");
            ps.setString(1, ownerUUID);
            ps.setString(2, ownerName);
            ps.setString(3, jsonData);
            ps.setString(4, UUID.randomUUID().toString());
            ps.addBatch();
        }
        ps.executeBatch();
    }
    
    /**
     * Unlike the other migrations, this copies all eleven Recorder columns and adds no Keyword.
     * The six time parts are read with getInt, so a SQL NULL in any of them is written as 0.
     */
    public static void migrateRecorder(Connection connection) throws SQLException {
        connection.createStatement().executeUpdate(TableSchema.RECORDER.getDefaultCreateTableSyntax(DatabaseType.RECORDER));
        SqliteDatabase database = getDatabase(DatabaseType.RECORDER);
        database.connect();
        ResultSet set = database.executeQuery("SELECT * FROM " + DatabaseTable.RECORDER.getDisplayName());
        PreparedStatement ps = connection.prepareStatement("INSERT INTO Recorder(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond, RecordType, Record) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        while (set.next()) {
            String operatorUUID = set.getString("OperatorUUID"), 
                    operatorName = set.getString("OperatorName"), 
                    eventTime = set.getString("EventTime");
            int eventYear = set.getInt("EventYear"), 
                    eventMonth = set.getInt("EventMonth"), 
                    eventDay = set.getInt("EventDay"), 
                    eventHour = set.getInt("EventHour"), 
                    eventMinute = set.getInt("EventMinute"), 
                    eventSecond = set.getInt("EventSecond");
            String recordType = set.getString("RecordType"), 
                    record = set.getString("Record");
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
        ps.executeBatch();
    }

    /**
     * Returns the live cache map itself, so entries a caller adds or removes change what
     * getOrCreateDatabase finds.
     */
    public static Map<String, SqliteDatabase> getDatabases() {
        return databases;
    }
}
