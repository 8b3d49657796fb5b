/*
 * Restores market data from a SQLite backup file in the configured backup folder, on a separate
 * thread. startRollBack stores the senders and runs the task from createRollBackTask, which first
 * closes merchant GUIs on the server thread, then calls restoreFromFile and finally schedules a
 * full reload and the success message. restoreFromFile treats each table in the backup as a
 * database type and can first back up current data. For each type it copies the rows into the live
 * MySQL or SQLite table, replacing that table's contents inside its own transaction.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.HumanEntity;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlStorageUtil;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.SqliteDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.CrazyAuctionsColumn;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.GlobalMarketColumn;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class DatabaseRollBack {

    /**
     * Set only after the GUIs have closed, and cleared when the task ends, including on failure;
     * read through isRunning.
     */
    private static boolean running = false;
    /**
     * Receivers of messages, replaced by each startRollBack call; restoreFromFile also passes them
     * to the optional pre-restore backup.
     */
    private static CommandSender[] senders = new CommandSender[0];

    public static Runnable createRollBackTask(String fileName) {
        Runnable runnable = () -> {
            // The runAsync call hands its work to an executor that schedules it on the server
            // thread, and join blocks this worker until every open merchant inventory of an online
            // player is closed.
            Map<String, Object> placeholders = MessageUtil.getDefaultPlaceholders();
            // Close open merchant GUIs before the data is replaced
            CompletableFuture.runAsync(() -> MerchantCache.getCache().values().stream().filter((element) -> element.getOpeningGUI() != null 
                    && element.getOpeningGUI().isOpened() 
                    && Bukkit.getPlayer(element.getUuid()) != null).map((element) -> Bukkit.getPlayer(element.getUuid())).forEach(HumanEntity::closeInventory),
                    task -> Bukkit.getScheduler().runTask(Main.getInstance(), task)).join();
            placeholders.put("{file}", fileName);
            try {
                running = true;
                
                // The backup folder is created when missing, so an empty setup reports
                // Unknown-File instead of failing on the folder.
                String filePath = ConfigFile.CONFIG.getProtectedConfig().getString("Database-Management.RollBack.Backup-Folder-Path");
                File folder = new File(filePath);
                if (!folder.exists())
                    folder.mkdirs();
                File databaseFile = new File(folder, fileName);
                if (!databaseFile.exists()) {
                    for (CommandSender sender : senders) {
                        if (sender != null) {
                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.RollBack.Unknown-File", placeholders);
                        }
                    }
                } else {
                    for (CommandSender sender : senders) {
                        if (sender != null) {
                            MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.RollBack.Started", placeholders);
                        }
                    }
                    // Runs on this worker thread; any exception skips the reload below and is
                    // reported as Failed.
                    restoreFromFile(databaseFile.getPath());
                    // Reload and the success message are scheduled on the server thread only after
                    // every table has been written.
                    Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                        ReloadManager.reloadAll(null);
                        for (CommandSender sender : senders) {
                            if (sender != null) {
                                MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.RollBack.Successfully", placeholders);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                placeholders.put("{reason}", e.getLocalizedMessage() == null ? "null" : e.getLocalizedMessage());
                for (CommandSender sender : senders) {
                    if (sender != null) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.RollBack.Failed", placeholders);
                    }
                }
                e.printStackTrace();
            }
            running = false;
        };
        return runnable;
    }

    public static Thread startRollBack(String fileName, CommandSender... senders) {
        DatabaseRollBack.senders = senders;
        Thread thread = new Thread(createRollBackTask(fileName), "GlobalMarketPlus-RollBack");
        thread.start();
        return thread;
    }
    
    /**
     * Opens the backup as SQLite and writes to the live databases synchronously on the calling
     * thread.
     */
    public static void restoreFromFile(String filePath) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + filePath)) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT Name FROM SQLite_Master WHERE TYPE = 'table'");
            ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
            List<String> tableNames = new ArrayList<>();
            while (resultSet.next()) {
                tableNames.add(resultSet.getString("Name"));
            }
            // Each table name, upper-cased, must match a DatabaseType constant; any other table
            // makes valueOf throw, which aborts the restore before any data is written.
            List<DatabaseType> backedTypes = tableNames.stream().map((element) -> DatabaseType.valueOf(element.toUpperCase())).collect(Collectors.toList());
            // With Rollback-With-Backup on, the current data of the same types is backed up first,
            // notifying the same senders.
            if (config.getBoolean("Database-Management.RollBack.Rollback-With-Backup")) {
                DatabaseBackup.backup(backedTypes, getSenders());
            }
            for (DatabaseType type : backedTypes) {
                // The local type is converted by constant name to the storage DatabaseType, which
                // decides between MySQL and SQLite and supplies the display name used to find the
                // table.
                studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType crazyType = studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.valueOf(type.name());
                if (ReloadManager.isMySQLFor(crazyType)) {
                    MysqlDatabase mysql = MysqlDatabase.getInstance();
                    // Picks the first schema whose name matches the display name, ignoring case;
                    // if none matches, get throws NoSuchElementException.
                    TableSchema table = Arrays.stream(TableSchema.values()).filter((element) -> { 
                        return element.getName().equalsIgnoreCase(crazyType.getDisplayName()); 
                    }).findFirst().get();
                    ResultSet set = connection.createStatement().executeQuery("SELECT * FROM " + table.getName());
                    if (set != null) {
                        // The column list and placeholders follow the same element order the loop
                        // below binds, so parameter 1 is the first schema column.
                        PreparedStatement statement = mysql.getConnection().prepareStatement("INSERT INTO " + mysql.getQualifiedTableName(crazyType, table) + buildCrazyAuctionsInsertSuffix(table));
                        while (set.next()) {
                            int valueIndex = 0;
                            // JDBC parameters are 1-based, hence the increment before setObject;
                            // each value is read from the backup row by column name.
                            for (CrazyAuctionsColumn column : table.getElements()) {
                                valueIndex++;
                                statement.setObject(valueIndex, set.getObject(column.getName()));
                            }
                            statement.addBatch();
                        }
                        // The target database is created if absent before its table is cleared and
                        // refilled.
                        mysql.executeUpdate("CREATE DATABASE IF NOT EXISTS " + MysqlStorageUtil.getDatabaseName(crazyType));
                        replaceTableRows(statement, mysql.getQualifiedTableName(crazyType, table));
                    }
                } else {
                    DatabaseTable table = Arrays.stream(DatabaseTable.values()).filter((element) -> { 
                        return element.getName().equalsIgnoreCase(crazyType.getDisplayName()); 
                    }).findFirst().get();
                    ResultSet set = connection.createStatement().executeQuery("SELECT * FROM " + table.getName());
                    // The SQLite database is chosen by the table's own database type; rows are
                    // read by the table's name and inserted under its display name.
                    SqliteDatabase sqlite = DatabaseManager.getDatabase(table.getDatabaseType());
                    if (set != null) {
                        PreparedStatement statement = sqlite.getConnection().prepareStatement("INSERT INTO " + table.getDisplayName() + buildInsertSuffix(table));
                        while (set.next()) {
                            int valueIndex = 0;
                            for (GlobalMarketColumn column : table.getElements()) {
                                valueIndex++;
                                statement.setObject(valueIndex, set.getObject(column.getName()));
                            }
                            statement.addBatch();
                        }
                        replaceTableRows(statement, table.getDisplayName());
                    }
                }
            }
        }
    }
    
    /**
     * Deletes every row of the table and runs the batched inserts as one transaction, so on
     * SQLException both are rolled back and the error is rethrown. The connection's earlier
     * auto-commit setting is restored in every case. Each table gets its own transaction, so
     * tables replaced before a failing one stay replaced.
     */
    private static void replaceTableRows(PreparedStatement statement, String tableName) throws SQLException {
        Connection connection = statement.getConnection();
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            connection.createStatement().executeUpdate("DELETE FROM " + tableName);
            statement.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }
    
    /**
     * Builds the column list and matching placeholders for an insert: for example, columns A, B
     * and C give (A,B,C) VALUES(?,?,?), with a comma after every name but the last.
     */
    private static String buildInsertSuffix(DatabaseTable table) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        int index = 0;
        for (GlobalMarketColumn column : table.getElements()) {
            index++;
            builder.append(column.getName());
            if (index < table.getElements().size()) {
                builder.append(",");
            }
        }
        builder.append(") VALUES(");
        for (int x=0;x<index;x++) {
            builder.append("?");
            if (x < index - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }
    
    /**
     * Same layout as buildInsertSuffix, built over the MySQL schema's columns.
     */
    private static String buildCrazyAuctionsInsertSuffix(TableSchema table) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        int index = 0;
        for (CrazyAuctionsColumn column : table.getElements()) {
            index++;
            builder.append(column.getName());
            if (index < table.getElements().size()) {
                builder.append(",");
            }
        }
        builder.append(") VALUES(");
        for (int x=0;x<index;x++) {
            builder.append("?");
            if (x < index - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }
    
    public static boolean isRunning() {
        return running;
    }
    
    public static CommandSender[] getSenders() {
        return senders;
    }
}
