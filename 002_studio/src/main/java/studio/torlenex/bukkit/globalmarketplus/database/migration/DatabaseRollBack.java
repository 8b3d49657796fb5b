/*
 * Restores database tables from a SQLite backup file in the configured backup folder, writing each
 * table into MySQL or local SQLite depending on its storage setting. rollBack stores the
 * recipients statically and runs the task from createTask on a new named thread. The task closes
 * open merchant GUIs, checks that the file exists, then calls restoreDatabase and asks for a
 * reload. restoreDatabase maps each backup table to a storage type and replaces the target table's
 * rows through replaceTableRows. Any exception reaches the task's catch, which sends Failed with
 * the reason.
 */
package studio.torlenex.bukkit.globalmarketplus.database.migration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.DataMigrator;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.local.SqliteColumn;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.local.SqliteTable;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.remote.MySqlColumn;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.remote.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

/**
 * This class is used to restore data in database from backup file.
 *
 */
public class DatabaseRollBack {

    /**
     * Set true once the task is inside its try block and reset after the success, missing-file or
     * failure path.
     */
    private static boolean rollingBack = false;
    private static CommandSender[] senders = new CommandSender[0];

    /**
     * This method is used to entry rollback task.
     *
     * @param fileName the backup file name
     */
    public static Runnable createTask(String fileName) {
        return () -> {
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            // Merchant GUIs are closed before any data is touched.
            MarketUtils.closeOpenedMerchantGUIs();
            placeholders.put("{file}", fileName);
            try {
                rollingBack = true;
                String folder = ConfigFile.CONFIG.getProtectedConfig().getString("Database-Management.RollBack.Backup-Folder-Path");
                File file = new File(folder);
                // The folder is created if absent; the file check below still decides whether
                // anything is restored.
                if (!file.exists()) {
                    file.mkdirs();
                }
                // A missing backup sends Unknown-File only; no restore and no reload happen.
                if (!new File(file, fileName).exists()) {
                    for (CommandSender sender : senders) {
                        if (sender != null) {
                            MessageManager.sendCommandMessage(sender, "Admin.Database.RollBack.Unknown-File", placeholders);
                        }
                    }
                } else {
                    for (CommandSender sender : senders) {
                        if (sender != null) {
                            MessageManager.sendCommandMessage(sender, "Admin.Database.RollBack.Started", placeholders);
                        }
                    }
                    restoreDatabase(new File(file, fileName).getPath());
                    // Runs only after restoreDatabase returns without throwing; the reload and the
                    // Successfully message go through Scheduler.runLater with a delay of 0.
                    Scheduler.runLater(() -> {
                        ReloadManager.reloadAll(null);
                        for (CommandSender sender : senders) {
                            if (sender != null) {
                                MessageManager.sendCommandMessage(sender, "Admin.Database.RollBack.Successfully", placeholders);
                            }
                        }
                    }, 0);
                }
            } catch (Exception ex) {
                // The literal "null" is used when the exception has no message.
                placeholders.put("{reason}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                for (CommandSender sender : senders) {
                    if (sender != null) {
                        MessageManager.sendCommandMessage(sender, "Admin.Database.RollBack.Failed", placeholders);
                    }
                }
                ex.printStackTrace();
            }
            rollingBack = false;
        };
    }

    /**
     * This method is used to start a thread to execute rollback task.
     *
     * @param fileName the backup file name
     * @param senders the command senders
     * @return the thread to execute rollback task
     */
    public static Thread rollBack(String fileName, CommandSender... senders) {
        // The task reads this static field when it reports, so the array stored at that moment
        // gets the messages.
        DatabaseRollBack.senders = senders;
        Thread thread = new Thread(createTask(fileName), "GlobalMarketPlus-RollBack");
        thread.start();
        return thread;
    }

    /**
     * This method is used to restore data in database from backup file.
     *
     * @param path the backup file path
     */
    public static void restoreDatabase(String path) {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            // Lists every table in the backup file; each name has to match a DatabaseTable
            // constant after upper-casing.
            ResultSet result = connection.createStatement().executeQuery("SELECT Name FROM SQLite_Master WHERE TYPE = 'table'");
            ProtectedConfig data = ConfigFile.CONFIG.getProtectedConfig();
            List<String> tableNames = new ArrayList<>();
            while (result.next())
                tableNames.add(result.getString("Name"));
            // An unmatched name makes valueOf throw IllegalArgumentException, which stops the
            // restore before any backup or write happens.
            List<DatabaseTable> tables = tableNames.stream().map((table) -> DatabaseTable.valueOf(table.toUpperCase())).collect(Collectors.toList());

            // When enabled, the current contents of the same tables are backed up first, with
            // progress going to the stored senders.
            if (data.getBoolean("Database-Management.RollBack.Rollback-With-Backup")) {
                IntegrityChecker.backupTables(tables, getSenders());
            }

            // Tables are restored one at a time, each in its own transaction, so if a later table
            // fails, earlier ones stay replaced.
            for (DatabaseTable table : tables) {
                StorageType type = StorageType.valueOf(table.name());
                if (ReloadManager.isMySQLEnabledFor(type)) {
                    MySqlDatabase database = MySqlDatabase.getInstance();
                    // The enum constant is found by matching its name to the type's display name;
                    // get() throws NoSuchElementException if none matches.
                    MySqlTable oldTable = Arrays.stream(MySqlTable.values()).filter((element) -> element.getName().equalsIgnoreCase(type.getDisplayName())).findFirst().get();
                    ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + oldTable.getName());
                    try (ResultSet oldDataSet = resultSet) {
                        if (oldDataSet != null) {
                            PreparedStatement statement = database.getConnection().prepareStatement("INSERT INTO " + database.getTableName(type, oldTable) + buildInsertSuffix(oldTable));
                            while (oldDataSet.next()) {
                                int index = 0;
                                for (MySqlColumn cl : oldTable.getElements())
                                    statement.setObject(++index, oldDataSet.getObject(cl.getName()));
                                statement.addBatch();
                            }
                            // The target database is created if absent before the delete and batch
                            // insert run.
                            database.executeUpdate("CREATE DATABASE IF NOT EXISTS " + DataMigrator.getDatabaseName(type));
                            replaceTableRows(statement, database.getTableName(type, oldTable));
                        }
                    }
                } else {
                    SQLiteDatabase database;
                    SqliteTable oldTable = Arrays.stream(SqliteTable.values()).filter((element) -> element.getName().equalsIgnoreCase(type.getDisplayName())).findFirst().get();
                    ResultSet resultSet = connection.createStatement().executeQuery("SELECT * FROM " + oldTable.getName());
                    try (ResultSet oldDataSet = resultSet) {
                        // Opens or creates the local database file that belongs to this table's
                        // database type.
                        database = SQLiteDatabaseManager.getOrCreateDatabase(SQLiteDatabaseManager.getDatabasePath(oldTable.getDatabaseType()), SQLiteDatabaseManager.getDatabaseFile(oldTable.getDatabaseType()));
                        if (oldDataSet != null) {
                            PreparedStatement statement = database.getConnection().prepareStatement("INSERT INTO " + oldTable.getDisplayName() + buildInsertSuffix(oldTable));
                            while (oldDataSet.next()) {
                                int index = 0;
                                for (SqliteColumn cl : oldTable.getElements())
                                    statement.setObject(++index, oldDataSet.getObject(cl.getName()));
                                statement.addBatch();
                            }
                            replaceTableRows(statement, oldTable.getDisplayName());
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }

    private static void replaceTableRows(PreparedStatement statement, String tableName) throws SQLException {
        // Taking the connection from the statement makes the delete and the batch insert share one
        // connection and one transaction.
        Connection target = statement.getConnection();
        boolean autoCommit = target.getAutoCommit();
        target.setAutoCommit(false);
        try (Statement delete = target.createStatement()) {
            // All existing rows are removed first, so the table ends up holding exactly the backup
            // rows.
            delete.executeUpdate("DELETE FROM " + tableName);
            statement.executeBatch();
            target.commit();
        } catch (SQLException ex) {
            // On failure the delete is undone too, so the table keeps its old rows, and the error
            // is rethrown to the caller.
            target.rollback();
            throw ex;
        } finally {
            // Restores whatever auto-commit mode the shared connection had before.
            target.setAutoCommit(autoCommit);
        }
    }

    /**
     * Builds the column list and matching placeholders, for example columns a, b, c give "(a,b,c)
     * VALUES(?,?,?)"; a table with no columns gives "() VALUES()".
     */
    private static String buildInsertSuffix(SqliteTable table) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        int index = 0;
        for (SqliteColumn cl : table.getElements()) {
            builder.append(cl.getName());
            index++;
            if (index < table.getElements().size()) {
                builder.append(",");
            }
        }
        builder.append(") VALUES(");
        // index now equals the column count, so there is one placeholder per column.
        for (int i = 0; i < index; i++) {
            builder.append("?");
            if (i < index - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Same construction as the SQLite overload, using MySQL column definitions.
     */
    private static String buildInsertSuffix(MySqlTable table) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        int index = 0;
        for (MySqlColumn cl : table.getElements()) {
            builder.append(cl.getName());
            index++;
            if (index < table.getElements().size()) {
                builder.append(",");
            }
        }
        builder.append(") VALUES(");
        for (int i = 0; i < index; i++) {
            builder.append("?");
            if (i < index - 1) {
                builder.append(",");
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Check is plugin in the data restore process.
     *
     * @return true if in the restore process, otherwise false.
     */
    public static boolean isRollingBack() {
        return rollingBack;
    }

    /**
     * Returns the stored array itself; restoreDatabase passes it to the pre-restore backup.
     */
    public static CommandSender[] getSenders() {
        return senders;
    }

    /**
     * Rethrows a checked exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no checked-exception declaration
        // is needed; the erased cast rethrows the original SQLException unchanged, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }
}
