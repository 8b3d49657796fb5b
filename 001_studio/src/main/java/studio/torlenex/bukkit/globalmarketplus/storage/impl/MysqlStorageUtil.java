/*
 * Resolves MySQL database names from the protected config and copies the plugin's MySQL data into
 * another JDBC connection. Each migrate method creates the target table from its default syntax,
 * reads every row of the matching MySQL table through the shared MysqlDatabase instance, and
 * inserts the rows into the target in one batch. The caller supplies the target connection;
 * MysqlDatabase.setInstance must have run first, since the source comes from getInstance.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class MysqlStorageUtil {

    /**
     * Multi-storage with a non-null type reads the per-type key, e.g.
     * MySQL-Storage.Multi-Storage.Databases.GlobalMarket for GLOBALMARKET; a null type or single
     * storage reads MySQL-Storage.Database.
     */
    public static String getDatabaseName(DatabaseType type) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        if (ReloadManager.isMySQLMultiStorageEnabled() && type != null) {
            return config.getString("MySQL-Storage.Multi-Storage.Databases." + type.getDisplayName());
        } else {
            return config.getString("MySQL-Storage.Database");
        }
    }

    /**
     * SQLExceptions from the target side reach the caller; errors reading the source are handled
     * inside executeQuery instead.
     */
    public static void migrateGlobalMarket(Connection connectionTo) throws SQLException {
        Statement state = connectionTo.createStatement();
        // The target table is created with the default syntax for the GLOBALMARKET type before any
        // row is copied.
        state.executeUpdate(TableSchema.GLOBALMARKET.getDefaultCreateTableSyntax(DatabaseType.GLOBALMARKET));
        MysqlDatabase from = MysqlDatabase.getInstance();
        from.ensureConnected();
        String tableName = from.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET);
        // Reads the qualified source table, so the source database name follows the current
        // storage configuration.
        ResultSet resultSet = from.executeQuery("SELECT * FROM " + tableName);
        // The insert names the table without a database prefix, so it resolves against the target
        // connection's default database.
        PreparedStatement preState = connectionTo.prepareStatement("INSERT INTO GlobalMarket(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)");
        String UID, OwnerUUID, OwnerName, JSONData;
        while (resultSet.next()) {
            UID = resultSet.getString("UID");
            OwnerUUID = resultSet.getString("OwnerUUID");
            OwnerName = resultSet.getString("OwnerName");
            JSONData = resultSet.getString("JSONData");
            preState.setString(1, UID);
            preState.setString(2, OwnerUUID);
            preState.setString(3, OwnerName);
            preState.setString(4, JSONData);
            // Keyword is not read from the source; each row gets a fresh random UUID instead.
            preState.setString(5, UUID.randomUUID().toString());
            preState.addBatch();
        }
        // All rows go to the target in a single batch; an empty source table runs an empty batch.
        preState.executeBatch();
    }

    /**
     * Same steps as migrateGlobalMarket for the MERCHANT table, copying PlayerUUID, PlayerName and
     * JSONData.
     */
    public static void migrateMerchant(Connection connectionTo) throws SQLException {
        Statement state = connectionTo.createStatement();
        state.executeUpdate(TableSchema.MERCHANT.getDefaultCreateTableSyntax(DatabaseType.MERCHANT));
        MysqlDatabase from = MysqlDatabase.getInstance();
        from.ensureConnected();
        String tableName = from.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT);
        ResultSet resultSet = from.executeQuery("SELECT * FROM " + tableName);
        PreparedStatement preState = connectionTo.prepareStatement("INSERT INTO Merchant(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)");
        String PlayerUUID, PlayerName, JSONData;
        while (resultSet.next()) {
            PlayerUUID = resultSet.getString("PlayerUUID");
            PlayerName = resultSet.getString("PlayerName");
            JSONData = resultSet.getString("JSONData");
            preState.setString(1, PlayerUUID);
            preState.setString(2, PlayerName);
            preState.setString(3, JSONData);
            // Each copied merchant row also gets a new random Keyword.
            preState.setString(4, UUID.randomUUID().toString());
            preState.addBatch();
        }
        preState.executeBatch();
    }

    /**
     * Same steps for mailbox rows: OwnerUUID, OwnerName and JSONData are copied and Keyword is
     * generated anew.
     */
    public static void migrateMailbox(Connection connectionTo) throws SQLException {
        Statement state = connectionTo.createStatement();
        state.executeUpdate(TableSchema.MAILBOX.getDefaultCreateTableSyntax(DatabaseType.MAILBOX));
        MysqlDatabase from = MysqlDatabase.getInstance();
        from.ensureConnected();
        String tableName = from.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX);
        ResultSet resultSet = from.executeQuery("SELECT * FROM " + tableName);
        PreparedStatement preState = connectionTo.prepareStatement("INSERT INTO Mailbox(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)");
        String OwnerUUID, OwnerName, JSONData;
        while (resultSet.next()) {
            OwnerUUID = resultSet.getString("OwnerUUID");
            OwnerName = resultSet.getString("OwnerName");
            JSONData = resultSet.getString("JSONData");
            preState.setString(1, OwnerUUID);
            preState.setString(2, OwnerName);
            preState.setString(3, JSONData);
            preState.setString(4, UUID.randomUUID().toString());
            preState.addBatch();
        }
        preState.executeBatch();
    }

    /**
     * Recorder rows are copied column for column with no generated value; the six time parts move
     * as ints and the rest as strings.
     */
    public static void migrateRecorder(Connection connectionTo) throws SQLException {
        Statement state = connectionTo.createStatement();
        state.executeUpdate(TableSchema.RECORDER.getDefaultCreateTableSyntax(DatabaseType.RECORDER));
        MysqlDatabase from = MysqlDatabase.getInstance();
        from.ensureConnected();
        String tableName = from.getQualifiedTableName(DatabaseType.RECORDER, TableSchema.RECORDER);
        ResultSet resultSet = from.executeQuery("SELECT * FROM " + tableName);
        PreparedStatement preState = connectionTo.prepareStatement("INSERT INTO Recorder(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond, RecordType, Record) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        String OperatorUUID, OperatorName, EventTime, RecordType, Record;
        int EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond;
        while (resultSet.next()) {
            OperatorUUID = resultSet.getString("OperatorUUID");
            OperatorName = resultSet.getString("OperatorName");
            EventTime = resultSet.getString("EventTime");
            // getInt returns 0 for SQL NULL, so a null time part arrives in the target as 0.
            EventYear = resultSet.getInt("EventYear");
            EventMonth = resultSet.getInt("EventMonth");
            EventDay = resultSet.getInt("EventDay");
            EventHour = resultSet.getInt("EventHour");
            EventMinute = resultSet.getInt("EventMinute");
            EventSecond = resultSet.getInt("EventSecond");
            RecordType = resultSet.getString("RecordType");
            Record = resultSet.getString("Record");
            preState.setString(1, OperatorUUID);
            preState.setString(2, OperatorName);
            preState.setString(3, EventTime);
            preState.setInt(4, EventYear);
            preState.setInt(5, EventMonth);
            preState.setInt(6, EventDay);
            preState.setInt(7, EventHour);
            preState.setInt(8, EventMinute);
            preState.setInt(9, EventSecond);
            preState.setString(10, RecordType);
            preState.setString(11, Record);
            preState.addBatch();
        }
        // Sends every recorder row to the target in one batch.
        preState.executeBatch();
    }
}
