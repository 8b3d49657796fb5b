/*
 * Storage back end contract: connection lifecycle, updates, batches and queries with string
 * parameters, error reporting and schema setup. create picks the back end for a storage type.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public interface Database {

    void connect();

    void disconnect();

    void ensureConnected();

    int executeUpdate(String query, String... args);

    int[] executeBatch(String query, List<Map<Integer, String>> argsList);

    QueryResult executeQuery(String query, String... args);

    Connection getConnection();

    void handleError(Exception ex, String messagePath, boolean doContinue);

    void initialize();

    public static Database create(StorageType storageType) {
        // When MySQL is enabled for the type, every caller gets the one object last passed to
        // MySqlDatabase.setInstance; otherwise the SQLite manager supplies the database for that
        // type.
        return ReloadManager.isMySQLEnabledFor(storageType) ? MySqlDatabase.getInstance() : SQLiteDatabaseManager.getDatabase(storageType);
    }

}
