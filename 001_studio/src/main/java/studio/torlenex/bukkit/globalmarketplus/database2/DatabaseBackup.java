/*
 * Copies plugin data into one SQLite file as a backup, one store at a time. Callers choose backup,
 * which runs on their own thread, or backupAsync, which starts a new thread. Both store the
 * senders in a static field and run the task from createBackupTask. The task has the main server
 * thread close any open merchant GUIs, then rebuilds the backup file and calls backupDatabase for
 * each requested type. Progress and failure messages go to every non-null sender, and isBackingUp
 * reports true while the file work runs.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantCache;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlStorageUtil;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

/**
 * 数据库备份工具
 * 借助数据库迁移，将数据写入 SQLite 备份文件
 * 备份范围: {@link DatabaseType DatabaseType}
 */
public class DatabaseBackup {
    
    /**
     * Set to true when the file work starts and back to false after it, whether it succeeds or a
     * caught exception ends it; isBackingUp exposes it.
     */
    private static boolean backingUp = false;
    /**
     * Recipients of progress messages. Each backup or backupAsync call replaces them, and the task
     * reads them when it runs. The empty default means no messages are sent, and null entries are
     * skipped.
     */
    private static CommandSender[] senders = {};
    
    public static Runnable createBackupTask(List<DatabaseType> types) {
        return () -> {
            final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            // Closes the inventory of each online player whose merchant cache has an opened GUI;
            // offline players and caches without a GUI are filtered out before Bukkit.getPlayer is
            // used.
            final Runnable closeInventories = () -> MerchantCache.getCache().values().stream()
                    .filter(merchantCache -> merchantCache.getOpeningGUI() != null && merchantCache.getOpeningGUI().isOpened() && Bukkit.getPlayer(merchantCache.getUuid()) != null)
                    .map(merchantCache -> Bukkit.getPlayer(merchantCache.getUuid())).forEach(HumanEntity::closeInventory);
            // On shutdown the main thread has closed them itself and waits for this backup
            if (Main.getInstance().isEnabled()) {
                try {
                    // The executor hands the task to the Bukkit scheduler, so it runs on the main
                    // thread on a later tick, and get() blocks this thread until it has run. While
                    // the plugin is enabled, the task must therefore not run on the main thread,
                    // since it would wait on itself.
                    CompletableFuture.runAsync(closeInventories, task -> Bukkit.getScheduler().runTask(Main.getInstance(), task)).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 执行数据库备份工作
            try {
                backingUp = true;
                final ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
                String fileName = config.getString("Database-Management.Backup.Backup-File") +  ".backup"; // 备份文件名
                // 应用变量
                placeholders.put("{time}", new SimpleDateFormat(config.getString("Database-Management.Backup.Time-Format")).format(new Date()));
                // List.toString gives a bracketed, comma-separated form, for example
                // [GLOBALMARKET, MAILBOX] for those two types.
                placeholders.put("{types}", types.stream().map(Enum::name).collect(Collectors.toList()).toString());
                // Substitution happens after {time} and {types} are set, so the configured name
                // can use both; {type} and {file} are not set yet at this point.
                fileName = MessageUtil.applyPlaceholders(fileName, placeholders);
                // 检查文件夹和文件是否存在，不存在自动创建
                String path = config.getString("Database-Management.Backup.Backup-Folder-Path");
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File backupFile = new File(folder, fileName);
                // An existing file with the same name is deleted and recreated, so each run starts
                // from an empty SQLite file instead of one that still holds an earlier run's
                // tables.
                if (!backupFile.exists()) {
                    backupFile.createNewFile();
                } else {
                    backupFile.delete();
                    backupFile.createNewFile();
                }
                // Every type writes into the same file, and {type} is updated on each pass.
                // Senders get a Started message before each type and a Successfully message after
                // it. An exception from any type skips the remaining types and goes to the failure
                // message.
                for (DatabaseType type : types) {
                    placeholders.put("{type}", type.name());
                    for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Backup.Started", placeholders);
                    backupDatabase(type, backupFile.getPath());
                    placeholders.put("{file}", fileName);
                    for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Backup.Successfully", placeholders);
                }
            } catch (Exception e) {
                // An exception with no message is reported as the text null, so the placeholder is
                // always filled.
                placeholders.put("{reason}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Backup.Failed", placeholders);
                e.printStackTrace();
            }
            backingUp = false;
        };
    }
    
    /**
     * 异步备份数据库
     * @param types 需要备份的数据库列表
     * @param senders 指令来源列表(可选)
     * @return 备份线程
     */
    public static Thread backupAsync(List<DatabaseType> types, CommandSender... senders) {
        DatabaseBackup.senders = senders;
        // The thread is returned already started, so a caller can join it to wait for the backup
        // to finish.
        Thread thread = new Thread(createBackupTask(types), "GlobalMarketPlus-Backup");
        thread.start();
        return thread;
    }
    
    /**
     * 备份数据库
     * @param types 需要备份的数据库列表
     * @param senders 指令来源列表(可选)
     */
    public static void backup(List<DatabaseType> types, CommandSender... senders) {
        DatabaseBackup.senders = senders;
        // Runs on the caller's thread and returns only after the file work and all messages are
        // done.
        createBackupTask(types).run();
    }
    
    /**
     * 将指定类型的数据迁移到 SQLite 备份文件中
     * @param type 需要备份的数据库
     * @param fileName 备份文件路径
     */
    public static void backupDatabase(DatabaseType type, String fileName) throws SQLException {
        // The sqlite JDBC URL opens the file at this path. Try-with-resources closes the
        // connection after the migration, and each call opens its own connection.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + fileName)) {
            // Each case asks ReloadManager whether that store uses MySQL, passing the storage
            // package's enum rather than this one, and picks the MySQL or local migration. ALL
            // runs the four stores in the order global market, mailbox, merchant, recorder.
            switch (type) {
                case GLOBALMARKET: {
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.GLOBALMARKET)) {
                        MysqlStorageUtil.migrateGlobalMarket(connection);
                    } else {
                        DatabaseManager.migrateGlobalMarket(connection);
                    }
                    break;
                }
                case MAILBOX: {
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.MAILBOX)) {
                        MysqlStorageUtil.migrateMailbox(connection);
                    } else {
                        DatabaseManager.migrateMailbox(connection);
                    }
                    break;
                }
                case MERCHANT: {
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.MERCHANT)) {
                        MysqlStorageUtil.migrateMerchant(connection);
                    } else {
                        DatabaseManager.migrateMerchant(connection);
                    }
                    break;
                }
                case RECORDER: {
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.RECORDER)) {
                        MysqlStorageUtil.migrateRecorder(connection);
                    } else {
                        DatabaseManager.migrateRecorder(connection);
                    }
                    break;
                }
                case ALL: {
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.GLOBALMARKET)) {
                        MysqlStorageUtil.migrateGlobalMarket(connection);
                    } else {
                        DatabaseManager.migrateGlobalMarket(connection);
                    }
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.MAILBOX)) {
                        MysqlStorageUtil.migrateMailbox(connection);
                    } else {
                        DatabaseManager.migrateMailbox(connection);
                    }
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.MERCHANT)) {
                        MysqlStorageUtil.migrateMerchant(connection);
                    } else {
                        DatabaseManager.migrateMerchant(connection);
                    }
                    if (ReloadManager.isMySQLFor(studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType.RECORDER)) {
                        MysqlStorageUtil.migrateRecorder(connection);
                    } else {
                        DatabaseManager.migrateRecorder(connection);
                    }
                    break;
                }
            }
        }
    }
    
    public static boolean isBackingUp() {
        return backingUp;
    }

    public static CommandSender[] getSenders() {
        return senders;
    }
}
