/*
 * Wraps one SQLite file as a Database. connect opens a JDBC connection to directory/fileName,
 * announces it through MessageSender, and runs initialize to create every DatabaseTable table and
 * IndexName index. The update, batch and query methods each call ensureConnected first, so callers
 * need not connect beforehand while the plugin is enabled. SQL failures in those methods go to
 * handleError, which fills the {database} and {error} placeholders and can reconnect a closed
 * connection. The single connection field is shared by every method and replaced on each connect.
 */
package studio.torlenex.bukkit.globalmarketplus.database.mysql;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database.Database;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.IndexName;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

/**
 * The class to process SQLite.
 */
public class SQLiteDatabase implements Database {

    /**
     * Null until the first connect and reassigned on every connect. A reference taken earlier from
     * getConnection is not updated when it is replaced.
     */
    private Connection connection = null;
    /**
     * Joined with "/" to build the JDBC URL. For example, directory "plugins/GM" and fileName
     * "market.db" give jdbc:sqlite:plugins/GM/market.db.
     */
    private final String directory, fileName;

    public SQLiteDatabase(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public void connect() {
        try {
            // An open connection is closed first and then replaced below. The driver class is
            // loaded only when there is no open connection.
            if (connection != null && !connection.isClosed()) {
                disconnect();
            } else {
                try {
                    // Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite
                    // URL.
                    Class.forName("org.sqlite.JDBC");
                } catch (ClassNotFoundException ex) {
                    handleError(ex, "NoDriverFound", true);
                    // SQLite storage is switched off in the protected config, yet execution still
                    // goes on to the getConnection call below.
                    ConfigFile.CONFIG.getProtectedConfig().set("SQLite-Storage.Enabled", false);
                }
            }
            File filePath = new File(directory);
            if (!filePath.exists() || !filePath.isDirectory()) {
                // Creates any missing parent directories so the database file can be placed there.
                filePath.mkdirs();
            }
            File file = new File(filePath, fileName);
            if (file.exists()) {
                file.createNewFile();
            }
            connection = DriverManager.getConnection("jdbc:sqlite:" + directory + "/" + fileName);
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            // In multi-storage mode the file name is shown, because the manager may hold several
            // SQLiteDatabase instances at once.
            if (ReloadManager.isSQLiteMultiStorageEnabled()) {
                placeholders.put("{database}", "SQLite:" + fileName);
            } else {
                placeholders.put("{database}", "SQLite");
            }
            MessageSender.send("SuccessfullyConnected", placeholders);
            // The schema is created on every successful connect, so its statements must be safe to
            // run again.
            initialize();
        } catch (IOException | SQLException ex) {
            // After a failed connect the field keeps its null or earlier value, and
            // ensureConnected tries again on the next call.
            handleError(ex, "ConnectionFailed", false);
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            try {
                connection.close();
                Map<String, String> placeholders = MessageManager.getPlaceholders();
                if (ReloadManager.isSQLiteMultiStorageEnabled()) {
                    placeholders.put("{database}", "SQLite:" + fileName);
                } else {
                    placeholders.put("{database}", "SQLite");
                }
                MessageSender.send("Disconnected", placeholders);
            } catch (SQLException ex) {
                handleError(ex, "ConnectionError", false);
            }
        }
    }

    @Override
    @SneakyThrows
    public void ensureConnected() {
        // No reconnect is tried while the plugin is disabled. @SneakyThrows rethrows an
        // SQLException from isClosed unchecked.
        if (Main.getPlugin().isEnabled()) {
            if (connection == null || connection.isClosed()) {
                connect();
            }
        }
    }

    @Override
    public int executeUpdate(String command, String... parameters) {
        try {
            ensureConnected();
            try (PreparedStatement prepStmt = connection.prepareStatement(command)) {
                // JDBC parameter indexes start at 1, so the pre-increment binds the first string
                // to index 1.
                int i = 0;
                for (String parameter : parameters) {
                    prepStmt.setString(++i, parameter);
                }
                return prepStmt.executeUpdate();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            handleError(ex, "ExecuteUpdateFailed", true);
            // A failure returns 0, the same value as an update that matched no rows.
            return 0;
        }
    }

    @Override
    public int[] executeBatch(String command, List<Map<Integer, String>> parameters) {
        try {
            ensureConnected();
            try (PreparedStatement prepStmt = connection.prepareStatement(command)) {
                for (Map<Integer, String> parameter : parameters) {
                    // Each map is keyed by 1-based parameter index. For example, {1:"a", 2:"b"}
                    // fills two placeholders for one batch row.
                    for (int id : parameter.keySet()) {
                        prepStmt.setString(id, parameter.get(id));
                    }
                    prepStmt.addBatch();
                }
                return prepStmt.executeBatch();
            }
        } catch (SQLException ex) {
            handleError(ex, "ExecuteUpdateFailed", true);
            // A failure yields an empty array, so no per-row counts come back.
            return new int[0];
        }
    }

    @Override
    public QueryResult executeQuery(String command, String... parameters) {
        try {
            ensureConnected();
            // The statement is not closed here. It goes into the QueryResult with its ResultSet,
            // so the caller must close the returned QueryResult.
            PreparedStatement prepStmt = connection.prepareStatement(command);
            int i = 0;
            for (String parameter : parameters) {
                prepStmt.setString(++i, parameter);
            }
            return new QueryResult(prepStmt.executeQuery(), prepStmt);
        } catch (SQLException ex) {
            handleError(ex, "ExecuteQueryFailed", true);
            // Returns null on failure, so callers must check the result before use.
            return null;
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void handleError(Exception ex, String messageKey, boolean disconnect) {
        Map<String, String> placeholders = MessageManager.getPlaceholders();
        if (ReloadManager.isSQLiteMultiStorageEnabled()) {
            placeholders.put("{database}", "SQLite:" + fileName);
        } else {
            placeholders.put("{database}", "SQLite");
        }
        // getLocalizedMessage may return null, so the literal "null" keeps the placeholder filled.
        placeholders.put("{error}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
        MessageSender.send(messageKey, placeholders);
        try {
            // Reconnects only when the caller asked for it and the connection exists but is
            // closed. A null connection is left for ensureConnected.
            if (disconnect && connection != null && connection.isClosed()) {
                connect();
            }
        } catch (SQLException ex2) {
            ex2.printStackTrace();
        }
    }

    @Override
    public void initialize() {
        try {
            ensureConnected();
            // All tables are created in one batch before the index batch runs, so every CREATE
            // INDEX executes after all CREATE TABLE statements.
            Statement statement = connection.createStatement();
            for (DatabaseTable databaseTable : DatabaseTable.values()) {
                statement.addBatch(databaseTable.getCreateTableSyntax());
            }
            statement.executeBatch();
            statement = connection.createStatement();
            for (IndexName indexName : IndexName.values()) {
                statement.addBatch(indexName.getCreateIndexSyntax());
            }
            statement.executeBatch();
        } catch (SQLException ex) {
            handleError(ex, "InitializationFailed", true);
        }
    }

    /**
     * Returns the same field as getConnection.
     */
    public Connection getSQLiteConnection() {
        return connection;
    }

    /**
     * Get the directory of the database file.
     *
     * @return Directory of the database file.
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Get the name of the database file.
     *
     * @return Name of the database file.
     */
    public String getFileName() {
        return fileName;
    }
}
