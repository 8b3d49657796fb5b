/*
 * Connects the marketplace to a MySQL server over JDBC and runs parameterised SQL for the rest of
 * the plugin. The live Connection sits in a static field, so every instance and
 * getSharedConnection see the same connection, and connect closes any open one before replacing
 * it. Each execute method first calls ensureConnected, binds its arguments as strings and reports
 * any SQLException through handleError, which reconnects only when asked and when the connection
 * is found closed. After each successful connect, initializeTables creates the databases, tables
 * and any missing indexes, either in one shared database or in one database per DatabaseType.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl;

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

import lombok.SneakyThrows;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.storage.Database;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableIndex;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class MysqlDatabase implements Database {

    /**
     * Set from outside through setInstance; nothing else in this class assigns it.
     */
    private static MysqlDatabase instance = null;
    /**
     * Static, so it outlives and is shared by every MysqlDatabase; connect reassigns it, and
     * disconnect closes it without clearing the reference.
     */
    private static Connection connection = null;
    private final int port;
    private final String host, username, password;
    /**
     * Raw map of JDBC URL options; buildQueryString casts each key and each value to String, so
     * both must be strings.
     */
    private final Map properties;

    public MysqlDatabase(String host, int port, String username, String password, Map properties) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.properties = properties;
    }

    @Override
    public void connect() {
        try {
            if (connection == null || connection.isClosed()) {
                try {
                    // The newer driver class is tried first and the legacy class only if the newer
                    // one is missing; if neither loads, MySQL storage is switched off in the
                    // protected config.
                    Class.forName("com.mysql.cj.jdbc.Driver");
                } catch (ClassNotFoundException e) {
                    try {
                    	Class.forName("com.mysql.jdbc.Driver");
                    } catch (ClassNotFoundException eX) {
                        handleError(eX, "NoDriverFound", true);
                        ConfigFile.CONFIG.getProtectedConfig().set("MySQL-Storage.Enabled", false);
                    }
                }
            } else {
                // An open connection is closed before a new one is opened, so calling connect
                // again always forces a fresh connection.
                disconnect();
            }
            // No default schema in the URL; tables are always addressed as database.table
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + buildQueryString(), username, password);
            Map<String, String> params = MessageUtil.getDefaultPlaceholders();
            params.put("{database}", "MySQL");
            Messages.sendConsoleFormattedMessage("SuccessfullyConnected", params);
            // Tables are set up after every successful connect, including reconnects triggered by
            // ensureConnected and handleError.
            initializeTables();
        } catch (SQLException e) {
            handleError(e, "ConnectionFailed", false);
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                }
                Map<String, String> params = MessageUtil.getDefaultPlaceholders();
                params.put("{database}", "MySQL");
                Messages.sendConsoleFormattedMessage("Disconnected", params);
            } catch (SQLException e) {
                handleError(e, "ConnectionError", false);
            }
        }
    }

    @Override
    @SneakyThrows
    public void ensureConnected() {
        if (Main.getInstance().isEnabled()) {
            if (connection == null || connection.isClosed()) {
                connect();
            }
        }
    }

    @Override
    public int executeUpdate(String sql, String... arg) {
        try {
            ensureConnected();
            // Arguments bind to placeholders 1, 2, ... in order, all as strings:
            // executeUpdate("UPDATE t SET a = ? WHERE b = ?", "5", "x") sets placeholder 1 to "5"
            // and 2 to "x"; the statement closes when done.
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                int x = 0;
                for (String s : arg) {
                    ++x;
                    ps.setString(x, s);
                }
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            handleError(e, "ExecuteUpdateFailed", true);
        }
        // A failure returns 0, the same value as an update that matched no rows.
        return 0;
    }

    @Override
    public int[] executeBatch(String sql, List<Map<Integer, String>> arg) {
        try {
            ensureConnected();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Each map is one batch row keyed by placeholder index; a placeholder left out of
                // a row keeps the value set for the previous row, since JDBC parameters stay set
                // until cleared.
                for (Map<Integer, String> i : arg) {
                    for (int x : i.keySet()) {
                        ps.setString(x, i.get(x));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        } catch (SQLException e) {
            handleError(e, "ExecuteUpdateFailed", true);
        }
        // An empty array on failure, which is also what an empty list of rows yields.
        return new int[0];
    }

    @Override
    public ResultSet executeQuery(String sql, String... arg) {
        try {
            ensureConnected();
            // Not in try-with-resources because closing the statement would close the ResultSet
            // being returned, so the caller holds both open; null is returned on failure.
            PreparedStatement ps = connection.prepareStatement(sql);
            int x = 0;
            for (String s : arg) {
                ++x;
                ps.setString(x, s);
            }
            return ps.executeQuery();
        } catch (SQLException e) {
            handleError(e, "ExecuteQueryFailed", true);
        }
        return null;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void handleError(Exception e, String errorMessage, boolean reconnect) {
        Map<String, String> params = MessageUtil.getDefaultPlaceholders();
        params.put("{database}", "MySQL");
        // Some exceptions carry no message, so the literal text null fills {error} instead.
        params.put("{error}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
        Messages.sendConsoleFormattedMessage(errorMessage, params);
        try {
            // Reconnects only if requested and the connection exists and is closed; a connection
            // that was never opened stays null and is not retried here.
            if (reconnect && connection != null && connection.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void initializeTables() {
        if (ReloadManager.isMySQLMultiStorageEnabled()) {
            try {
                ensureConnected();
                Statement statement = connection.createStatement();
                for (DatabaseType t : DatabaseType.values()) {
                    // Databases are created first because every table statement names its
                    // database, in the database.table form that getQualifiedTableName builds.
                    statement.addBatch("CREATE DATABASE IF NOT EXISTS " + MysqlStorageUtil.getDatabaseName(t));
                }
                statement.executeBatch();
                for (DatabaseType t : DatabaseType.values()) {
                    statement = connection.createStatement();
                    for (TableSchema tableSchema : TableSchema.values()) {
                        statement.addBatch(tableSchema.getCreateTableSyntax(t));
                    }
                    statement.executeBatch();
                    Statement statementX = connection.createStatement();
                    // Index names from all tables of one database go into one set, read from the
                    // Key_name column of SHOW INDEX, and a TableIndex is skipped when NAME_Index
                    // is already present, so repeated startups do not recreate indexes.
                    Set<String> existingIndexs = new HashSet<>();
                    for (TableSchema tableSchema : TableSchema.values()) {
                        ResultSet indexs = statementX.executeQuery("SHOW INDEX FROM " + getQualifiedTableName(t, tableSchema));
                        while (indexs.next()) {
                            existingIndexs.add(indexs.getString("Key_name"));
                        }
                    }
                    // Only create indexes that are not present yet
                    statementX = connection.createStatement();
                    for (TableIndex index : TableIndex.values()) {
                        if (!existingIndexs.contains(index.name() + "_Index")) {
                            statementX.addBatch(index.getCreateIndexSyntax(t));
                        }
                    }
                    statementX.executeBatch();
                }
            } catch (SQLException e) {
                handleError(e, "InitializationFailed", true);
            }
        } else {
            try {
                ensureConnected();
                Statement statement = connection.createStatement();
                // Single-database mode passes null as the DatabaseType to MysqlStorageUtil and to
                // the schema enums, and sends the database and table statements in one batch, with
                // the database first.
                statement.addBatch("CREATE DATABASE IF NOT EXISTS " + MysqlStorageUtil.getDatabaseName(null));
                for (TableSchema tableSchema : TableSchema.values()) {
                    statement.addBatch(tableSchema.getCreateTableSyntax(null));
                }
                statement.executeBatch();
                Statement statementX = connection.createStatement();
                Set<String> existingIndexs = new HashSet<>();
                for (TableSchema tableSchema : TableSchema.values()) {
                    ResultSet indexs = statementX.executeQuery("SHOW INDEX FROM " + getQualifiedTableName(null, tableSchema));
                    while (indexs.next()) {
                        existingIndexs.add(indexs.getString("Key_name"));
                    }
                }
                // Only create indexes that are not present yet
                statementX = connection.createStatement();
                for (TableIndex index : TableIndex.values()) {
                    if (!existingIndexs.contains(index.name() + "_Index")) {
                        statementX.addBatch(index.getCreateIndexSyntax(null));
                    }
                }
                statementX.executeBatch();
            } catch (SQLException e) {
                handleError(e, "InitializationFailed", true);
            }
        }
    }

    public String getQualifiedTableName(DatabaseType database, TableSchema table) {
        return MysqlStorageUtil.getDatabaseName(database) + "." + table.getDisplayName();
    }

    public String getIndexDefinition(DatabaseType database, TableIndex index, TableSchema table) {
        // Uses the same NAME_Index naming that initializeTables checks for; an index named X gives
        // "X_Index ON <database>.<table>".
        return index.name() + "_Index ON " + MysqlStorageUtil.getDatabaseName(database) + "." + table.getDisplayName();
    }

    // Builds the "?key=value&..." part of the JDBC URL from the connection properties
    private StringBuilder buildQueryString() {

        StringBuilder builder = new StringBuilder();

        // With no properties the result is empty and the URL ends at "host:port/".
        if (properties.isEmpty()) {
            return builder;
        }

        builder.append("?");

        // The counter puts & only between pairs: {useSSL=false, serverTimezone=UTC} gives
        // "?useSSL=false&serverTimezone=UTC", in the map's iteration order.
        int i = 0;
        for (String key : (Set<String>) properties.keySet()) {
            i++;
            builder.append(key).append("=").append((String) properties.get(key));
            if (i < properties.size()) {
                builder.append("&");
            }
        }

        return builder;
    }

    public static MysqlDatabase getInstance() {
        return instance;
    }

    public static void setInstance(MysqlDatabase database) {
        instance = database;
    }

    /**
     * Static access to the same connection that getConnection returns, with no instance needed.
     */
    public static Connection getSharedConnection() {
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
}
