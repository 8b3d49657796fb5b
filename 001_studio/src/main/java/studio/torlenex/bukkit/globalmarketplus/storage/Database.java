package studio.torlenex.bukkit.globalmarketplus.storage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

/**
 * Common contract for the MySQL and SQLite backends. The string-argument helpers bind each
 * argument as a string, in order, to parameters 1..n. On failure they report through handleError
 * instead of throwing.
 */
public interface Database {
    void connect();
    void disconnect();
    void ensureConnected();
    int executeUpdate(String sql, String... arg);
    int[] executeBatch(String sql, List<Map<Integer, String>> arg);
    ResultSet executeQuery(String sql, String... arg);
    Connection getConnection();
    void handleError(Exception e, String messageKey, boolean reconnect);
    void initializeTables();

    /**
     * Get proper database for the given database type.
     * If MySQL storage is used for the given type, the shared MysqlDatabase instance will be returned.
     * Otherwise, the database provided by DatabaseManager for that type will be returned.
     *
     * @param type Database type
     * @return Database instance for given database type
     */
    static Database getDatabase(DatabaseType type) {
        // Every MySQL-backed type gets the one registered MysqlDatabase, so all of them share its
        // static connection.
        if (ReloadManager.isMySQLFor(type)) {
            return MysqlDatabase.getInstance();
        } else {
            return DatabaseManager.getDatabase(type);
        }
    }
}
