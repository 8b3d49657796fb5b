/*
 * Copies rows out of the MySQL tables into the tables of a given destination connection, one
 * method per table. Each migrate method first creates its destination table, then reads every
 * source row through the MySqlDatabase singleton and queues one insert per row in a single batch.
 * getDatabaseName decides which MySQL database qualifies the source table names. Checked
 * SQLExceptions leave these methods unchecked through sneakyThrow.
 */
package studio.torlenex.bukkit.globalmarketplus.database.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public class DataMigrator {

    /**
     * With multi-storage on, each storage type reads its own key,
     * "MySQL-Storage.Multi-Storage.Databases." plus the type's display name; a null type falls
     * back to the shared "MySQL-Storage.Database" key, which is how MySqlDatabase.initialize asks
     * for the single database.
     */
    public static String getDatabaseName(StorageType storageType) {
        ProtectedConfig pc = ConfigFile.CONFIG.getProtectedConfig();
        if (ReloadManager.isMySQLMultiStorageEnabled() && storageType != null) {
            return pc.getString("MySQL-Storage.Multi-Storage.Databases." + storageType.getDisplayName());
        } else {
            return pc.getString("MySQL-Storage.Database");
        }
    }

    /**
     * The connection argument is the destination, while the source is the MySqlDatabase
     * singleton's connection, so the two can be different databases.
     */
    public static void migrateGlobalMarket(Connection connection) {
        try {
            // The destination table must exist before the insert statement is prepared; the
            // default create syntax is used here instead of the per-storage syntax.
            connection.createStatement().executeUpdate(MySqlTable.GLOBALMARKET.getDefaultCreateTableSyntax(StorageType.GLOBALMARKET));
            MySqlDatabase mysql = MySqlDatabase.getInstance();
            // This reconnects the source if its shared connection is closed, and throws unchecked
            // if it still cannot connect while the plugin is enabled.
            mysql.ensureConnected();
            // The source name is "<database>.<table display name>", so with multi-storage on it
            // reads from the GlobalMarket storage type's own database.
            try (QueryResult rs = mysql.executeQuery("SELECT * FROM " + mysql.getTableName(StorageType.GLOBALMARKET, MySqlTable.GLOBALMARKET))) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO GlobalMarket(UID, OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?, ?)")) {
                    while (rs.next()) {
                        String uid = rs.getString("UID");
                        String ownerUuid = rs.getString("OwnerUUID");
                        String ownerName = rs.getString("OwnerName");
                        String data = rs.getString("JSONData");
                        ps.setString(1, uid);
                        ps.setString(2, ownerUuid);
                        ps.setString(3, ownerName);
                        ps.setString(4, data);
                        // Keyword is not copied from the source; each migrated row gets a fresh
                        // random UUID string.
                        ps.setString(5, UUID.randomUUID().toString());
                        ps.addBatch();
                    }
                    // All rows go in one batch after the loop, so a large table is held in the
                    // batch until this call, and an empty source table sends an empty batch.
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Same flow as migrateGlobalMarket, for the table keyed by player UUID, with a fresh Keyword
     * per row.
     */
    public static void migrateMerchant(Connection connection) {
        try {
            connection.createStatement().executeUpdate(MySqlTable.MERCHANT.getDefaultCreateTableSyntax(StorageType.MERCHANT));
            MySqlDatabase mysql = MySqlDatabase.getInstance();
            mysql.ensureConnected();
            try (QueryResult rs = mysql.executeQuery("SELECT * FROM " + mysql.getTableName(StorageType.MERCHANT, MySqlTable.MERCHANT))) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO Merchant(PlayerUUID, PlayerName, JSONData, Keyword) VALUES(?, ?, ?, ?)")) {
                    while (rs.next()) {
                        String playerUuid = rs.getString("PlayerUUID");
                        String playerName = rs.getString("PlayerName");
                        String data = rs.getString("JSONData");
                        ps.setString(1, playerUuid);
                        ps.setString(2, playerName);
                        ps.setString(3, data);
                        ps.setString(4, UUID.randomUUID().toString());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The mailbox columns are OwnerUUID and OwnerName, even though the locals are named for
     * players; Keyword is again a fresh UUID.
     */
    public static void migrateMailbox(Connection connection) {
        try {
            connection.createStatement().executeUpdate(MySqlTable.MAILBOX.getDefaultCreateTableSyntax(StorageType.MAILBOX));
            MySqlDatabase mysql = MySqlDatabase.getInstance();
            mysql.ensureConnected();
            try (QueryResult rs = mysql.executeQuery("SELECT * FROM " + mysql.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX))) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO Mailbox(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)")) {
                    while (rs.next()) {
                        String playerUuid = rs.getString("OwnerUUID");
                        String playerName = rs.getString("OwnerName");
                        String data = rs.getString("JSONData");
                        ps.setString(1, playerUuid);
                        ps.setString(2, playerName);
                        ps.setString(3, data);
                        ps.setString(4, UUID.randomUUID().toString());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Unlike the other tables, Recorder has no Keyword column, and all eleven columns are copied
     * unchanged.
     */
    public static void migrateRecorder(Connection connection) {
        try {
            connection.createStatement().executeUpdate(MySqlTable.RECORDER.getDefaultCreateTableSyntax(StorageType.RECORDER));
            MySqlDatabase mysql = MySqlDatabase.getInstance();
            mysql.ensureConnected();
            try (QueryResult rs = mysql.executeQuery("SELECT * FROM " + mysql.getTableName(StorageType.RECORDER, MySqlTable.RECORDER))) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO Recorder(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond, RecordType, Record) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    while (rs.next()) {
                        String operatorUuid = rs.getString("OperatorUUID");
                        String operatorName = rs.getString("OperatorName");
                        String eventTime = rs.getString("EventTime");
                        // The JDBC getInt call gives 0 for an SQL NULL, so a missing date part is
                        // written as 0 rather than NULL.
                        int y = rs.getInt("EventYear");
                        int M = rs.getInt("EventMonth");
                        int d = rs.getInt("EventDay");
                        int h = rs.getInt("EventHour");
                        int m = rs.getInt("EventMinute");
                        int s = rs.getInt("EventSecond");
                        String recordType = rs.getString("RecordType");
                        String record = rs.getString("Record");
                        ps.setString(1, operatorUuid);
                        ps.setString(2, operatorName);
                        ps.setString(3, eventTime);
                        ps.setInt(4, y);
                        ps.setInt(5, M);
                        ps.setInt(6, d);
                        ps.setInt(7, h);
                        ps.setInt(8, m);
                        ps.setInt(9, s);
                        ps.setString(10, recordType);
                        ps.setString(11, record);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so no throws clause is needed, but the
        // cast is erased and the original checked exception propagates; the return type lets
        // callers write "throw sneakyThrow(ex)" so the compiler sees the path end.
        throw (T) thrown;
    }

}
