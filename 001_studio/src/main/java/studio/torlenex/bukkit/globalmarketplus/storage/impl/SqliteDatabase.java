package studio.torlenex.bukkit.globalmarketplus.storage.impl;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.storage.Database;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.SqliteIndexType;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class SqliteDatabase implements Database {

    /**
     * Held per instance, so several SqliteDatabase objects can keep separate files open at once;
     * disconnect closes it but leaves the reference set.
     */
    private Connection connection = null;
    private final String directory;
    private final String fileName;

    public SqliteDatabase(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public void connect() {
        try {
            if (connection == null || connection.isClosed()) {
                try {
                    // If the driver class is missing, SQLite storage is switched off in the
                    // protected config.
                    Class.forName("org.sqlite.JDBC");
                } catch (ClassNotFoundException ex) {
                    handleError(ex, "NoDriverFound", true);
                    ConfigFile.CONFIG.getProtectedConfig().set("SQLite-Storage.Enabled", false);
                }
            } else {
                // An open connection is closed first, so connect always ends with a new one.
                disconnect();
            }
            File dbFile = new File(directory);
            // mkdirs also creates any missing parent folders.
            if (!dbFile.exists() || !dbFile.isDirectory()) {
                dbFile.mkdirs();
            }
            dbFile = new File(dbFile, fileName);
            if (dbFile.exists()) {
                dbFile.createNewFile();
            }
            // The path is directory + "/" + fileName; for example, directory plugins/Market and
            // file data.db give jdbc:sqlite:plugins/Market/data.db.
            connection = DriverManager.getConnection("jdbc:sqlite:" + directory + "/" + fileName);
            Map<String, String> params = MessageUtil.getDefaultPlaceholders();
            if (ReloadManager.isSQLiteMultiStorageEnabled()) {
                params.put("{database}", "SQLite:" + fileName);
            } else {
                params.put("{database}", "SQLite");
            }
            Messages.sendConsoleFormattedMessage("SuccessfullyConnected", params);
            initializeTables();
        } catch (IOException | SQLException ex) {
            handleError(ex, "ConnectionFailed", false);
        }
    }

    @Override
    public void disconnect() {
        if (connection != null) {
            try {
                // Called even on an already closed connection, which JDBC treats as a no-op, and
                // the Disconnected message is logged either way.
                connection.close();
                Map<String, String> params = MessageUtil.getDefaultPlaceholders();
                if (ReloadManager.isSQLiteMultiStorageEnabled()) {
                    params.put("{database}", "SQLite:" + fileName);
                } else {
                    params.put("{database}", "SQLite");
                }
                Messages.sendConsoleFormattedMessage("Disconnected", params);
            } catch (SQLException ex) {
                handleError(ex, "ConnectionError", false);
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
            // Arguments bind to placeholders 1, 2, ... in order, as strings; a failure returns 0,
            // like an update that changed no rows.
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
        return 0;
    }

    @Override
    public int[] executeBatch(String sql, List<Map<Integer, String>> arg) {
        try {
            ensureConnected();
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // One map per batch row, keyed by placeholder index; indexes left unset in a row
                // keep the previous row's value.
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
        return new int[0];
    }

    @Override
    public ResultSet executeQuery(String sql, String... arg) {
        try {
            ensureConnected();
            // Left open because closing it would close the returned ResultSet, so the caller must
            // close it; null is returned on failure.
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
        if (ReloadManager.isSQLiteMultiStorageEnabled()) {
            params.put("{database}", "SQLite:" + fileName);
        } else {
            params.put("{database}", "SQLite");
        }
        params.put("{error}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
        Messages.sendConsoleFormattedMessage(errorMessage, params);
        try {
            // Only an existing, closed connection is reopened, and only when the caller asks for
            // it.
            if (reconnect && connection != null && connection.isClosed()) {
                connect();
            }
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void initializeTables() {
        try {
            ensureConnected();
            // Tables go in one batch and indexes in a later one, since an index needs its table to
            // exist; a failure in either batch is reported as InitializationFailed along with a
            // reconnect attempt.
            Statement statement = connection.createStatement();
            for (DatabaseTable table : DatabaseTable.values()) {
                statement.addBatch(table.getCreateTableSyntax());
            }
            statement.executeBatch();
            statement = connection.createStatement();
            for (SqliteIndexType index : SqliteIndexType.values()) {
                statement.addBatch(index.getCreateIndexSyntax());
            }
            statement.executeBatch();
        } catch (SQLException ex) {
            handleError(ex, "InitializationFailed", true);
        }
    }

    /**
     * Returns the same object as getConnection.
     */
    public Connection getRawConnection() {
        return connection;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }
}
