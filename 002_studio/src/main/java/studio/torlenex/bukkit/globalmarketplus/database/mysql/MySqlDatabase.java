/*
 * Connects to a MySQL server over JDBC and keeps one static connection that every instance of this
 * class shares. connect loads a driver, opens the connection, reports success and then calls
 * initialize, which creates the databases, tables and any missing indexes. The update, batch and
 * query methods each call ensureConnected first and bind every argument as a string. SQL failures
 * go through handleError, which sends a message and can reconnect. In multi-storage mode the
 * schema setup runs once per StorageType; otherwise it runs once for the database named for a null
 * storage type.
 */
package studio.torlenex.bukkit.globalmarketplus.database.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database.Database;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.IndexType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

@SuppressWarnings("NestedAssignment")
public class MySqlDatabase implements Database {

    /**
     * Only setInstance assigns this; the constructor does not.
     */
    private static MySqlDatabase instance = null;

    private final int port;
    private final String host;
    private final String username;
    private final String password;
    /**
     * Keys and values are cast to String when the URL is built, so a non-string entry throws
     * ClassCastException there.
     */
    private final Map properties;

    /**
     * Static, so getConnection and getActiveConnection return this same object no matter which
     * instance is used.
     */
    private static Connection connection = null;

    public MySqlDatabase(String host, int port, String username, String password, Map properties) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.properties = properties;
    }

    @Override
    public void connect() {
        try {
            // A live connection is closed first and then replaced below; driver classes are only
            // loaded when there is no live connection.
            if (connection != null && !connection.isClosed()) {
                disconnect();
            } else {
                try {
                    // The newer driver class is tried first and the older name only if it is
                    // absent.
                    Class.forName("com.mysql.cj.jdbc.Driver");
                } catch (ClassNotFoundException ex) {
                    try {
                        Class.forName("com.mysql.jdbc.Driver");
                    } catch (ClassNotFoundException ex1) {
                        handleError(ex1, "NoDriverFound", true);
                        // Even after turning MySQL storage off here, the method goes on to the
                        // connection attempt below.
                        ConfigFile.CONFIG.getProtectedConfig().set("MySQL-Storage.Enabled", false);
                    }
                }

            }
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + getQueryParameters(), username, password);
            Map map = MessageManager.getPlaceholders();
            map.put("{database}", "MySQL");
            MessageSender.sendMessage("SuccessfullyConnected", map);
            this.initialize();
        } catch (SQLException ex) {
            handleError(ex, "ConnectionFailed", false);
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
                Map map = MessageManager.getPlaceholders();
                map.put("{database}", "MySQL");
                MessageSender.sendMessage("Disconnected", map);
            } catch (SQLException ex) {
                handleError(ex, "ConnectionError", false);
            }
        }
    }

    @Override
    public void ensureConnected() {
        // While the plugin is disabled this does nothing, so callers carry on with whatever
        // connection is stored, possibly null.
        if (Main.getInstance().isEnabled()) {
            try {
                if (connection == null || connection.isClosed()) {
                    connect();
                }
                // connect catches its own SQLException, so the connection is checked again to turn
                // a failed attempt into an error.
                if (connection == null || connection.isClosed()) {
                    throw new SQLException("Could not connect to the MySQL database");
                }
            } catch (SQLException ex) {
                // Throws the SQLException unchecked; the catch blocks in the callers still catch
                // it because the runtime type is unchanged.
                throw sneakyThrow(ex);
            }
        }
    }

    @Override
    public int executeUpdate(String query, String... args) {
        try {
            this.ensureConnected();
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                int i = 0;
                // Arguments fill placeholders in order starting at 1, so their count must match
                // the query's placeholders.
                for (Object arg : args) {
                    ps.setString(++i, (String) arg);
                }
                return ps.executeUpdate();
            }
        } catch (SQLException ex) {
            handleError(ex, "ExecuteUpdateFailed", true);
            // On failure 0 is returned, the same value as an update that matched no rows.
            return 0;
        }
    }

    @Override
    public int[] executeBatch(String query, List<Map<Integer, String>> argsList) {
        try {
            this.ensureConnected();
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                for (Map<Integer, String> map : argsList) {
                    // Each map is one batch row, keyed by 1-based placeholder index.
                    for (int i : map.keySet()) {
                        ps.setString(i, map.get(i));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        } catch (SQLException ex) {
            handleError(ex, "ExecuteUpdateFailed", true);
            // An empty array tells callers the whole batch failed.
            return new int[0];
        }
    }

    @Override
    public QueryResult executeQuery(String query, String... args) {
        try {
            this.ensureConnected();
            // The statement is not closed here; it is handed to QueryResult with its result set so
            // both outlive this method. On failure the method returns null.
            PreparedStatement ps = connection.prepareStatement(query);
            int i = 0;
            for (Object arg : args) {
                ps.setString(++i, (String) arg);
            }
            return new QueryResult(ps.executeQuery(), ps);
        } catch (SQLException ex) {
            handleError(ex, "ExecuteQueryFailed", true);
            return null;
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void handleError(Exception ex, String messagePath, boolean doContinue) {
        Map map = MessageManager.getPlaceholders();
        map.put("{database}", "MySQL");
        // A missing exception message is shown as the text "null".
        map.put("{error}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
        MessageSender.sendMessage(messagePath, map);
        try {
            // Reconnects only when the caller asks for it and a connection exists but is closed; a
            // connection that was never created is left alone.
            if (doContinue && connection != null && connection.isClosed()) {
                connect();
            }
        } catch (SQLException ex1) {
            ex1.printStackTrace();
        }
    }

    @Override
    public void initialize() {
        if (ReloadManager.isMySQLMultiStorageEnabled()) {
            try {
                this.ensureConnected();
                Statement databaseStatement = connection.createStatement();
                for (StorageType storageType : StorageType.values()) {
                    // Every database is created in one batch before any table, since the table
                    // statements refer to them by name.
                    databaseStatement.addBatch("CREATE DATABASE IF NOT EXISTS " + DataMigrator.getDatabaseName(storageType));
                }
                databaseStatement.executeBatch();
                for (StorageType storageType : StorageType.values()) {
                    Statement tableStatement = connection.createStatement();
                    for (MySqlTable table : MySqlTable.values()) {
                        tableStatement.addBatch(table.getCreateTableSyntax(storageType));
                    }
                    tableStatement.executeBatch();
                    Statement indexQueryStatement = connection.createStatement();
                    // Index names from all tables of one storage type go into one set, which
                    // starts empty for each storage type.
                    Set<String> indexSet = new HashSet<>();
                    for (MySqlTable table : MySqlTable.values()) {
                        // Key_name is the index-name column of SHOW INDEX output.
                        ResultSet resultSet = indexQueryStatement.executeQuery("SHOW INDEX FROM " + getTableName(storageType, table));
                        while (resultSet.next()) {
                            indexSet.add(resultSet.getString("Key_name"));
                        }
                    }
                    Statement indexStatement = connection.createStatement();
                    for (IndexType index : IndexType.values()) {
                        // An index is created only if no table has a key named after the IndexType
                        // plus "_Index"; e.g. an IndexType named X is skipped when X_Index already
                        // exists.
                        if (!indexSet.contains(index.name() + "_Index")) {
                            indexStatement.addBatch(index.getCreateIndexSyntax(storageType));
                        }
                    }
                    indexStatement.executeBatch();
                }
            } catch (SQLException ex) {
                handleError(ex, "InitializationFailed", true);
            }
        } else {
            try {
                this.ensureConnected();
                Statement databaseStatement = connection.createStatement();
                // The CREATE DATABASE statement is added first so the batch makes the database
                // before the tables inside it.
                databaseStatement.addBatch("CREATE DATABASE IF NOT EXISTS " + DataMigrator.getDatabaseName(null));

                for (MySqlTable table : MySqlTable.values()) {
                    databaseStatement.addBatch(table.getCreateTableSyntax(null));
                }
                databaseStatement.executeBatch();
                Statement indexQueryStatement = connection.createStatement();
                Set<String> indexSet = new HashSet<>();
                for (MySqlTable table : MySqlTable.values()) {
                    ResultSet resultSet = indexQueryStatement.executeQuery("SHOW INDEX FROM " + getTableName(null, table));
                    while (resultSet.next()) {
                        indexSet.add(resultSet.getString("Key_name"));
                    }
                }
                Statement indexStatement = connection.createStatement();
                for (IndexType index : IndexType.values()) {
                    if (!indexSet.contains(index.name() + "_Index")) {
                        indexStatement.addBatch(index.getCreateIndexSyntax(null));
                    }
                }
                indexStatement.executeBatch();
            } catch (SQLException ex) {
                handleError(ex, "InitializationFailed", true);
            }
        }
    }

    public String getTableName(StorageType storageType, MySqlTable table) {
        // Produces "<database>.<table>", e.g. with a database name d and a display name t it
        // returns "d.t".
        return DataMigrator.getDatabaseName(storageType) + "." + table.getDisplayName();
    }

    public String getIndexSyntax(StorageType storageType, IndexType indexType, MySqlTable table) {
        // Uses the same "_Index" suffix that initialize checks for, so names built here match that
        // existence test.
        return indexType.name() + "_Index ON " + DataMigrator.getDatabaseName(storageType) + "." + table.getDisplayName();
    }

    private StringBuilder getQueryParameters() {
        StringBuilder query = new StringBuilder();
        // With no properties the URL ends at the slash with no "?".
        if (properties.isEmpty()) {
            return query;
        }
        int i = 0;
        query.append("?");
        for (Object property : properties.keySet()) {
            query.append((String) property).append("=").append((String) properties.get(property));
            // "&" goes only between pairs; e.g. properties a=1 and b=2 give "?a=1&b=2" (order
            // follows the map's iteration).
            if (++i < properties.size()) {
                query.append("&");
            }
        }
        return query;
    }

    public static MySqlDatabase getInstance() {
        return instance;
    }

    public static void setInstance(MySqlDatabase instance) {
        MySqlDatabase.instance = instance;
    }

    /**
     * Static access to the shared connection, the same object getConnection returns.
     */
    public static Connection getActiveConnection() {
        return connection;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Map getProperties() {
        return properties;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is not checked at run time, so the original exception propagates
        // undeclared; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }

}
