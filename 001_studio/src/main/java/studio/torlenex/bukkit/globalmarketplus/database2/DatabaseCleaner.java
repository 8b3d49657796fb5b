/*
 * Deletes stored data for one global market entry, merchant or mailbox, or empties one of those
 * tables, then updates the in-memory copy and messages each non-null sender. For each table it
 * asks ReloadManager whether MySQL is in use and sends the delete through MysqlDatabase or the
 * local DatabaseManager database. The single-entry methods run on the caller's thread and may
 * first call DatabaseDownloader for that entry. The clear-all methods start a thread named
 * GlobalMarketPlus-CleaningAll and may first run a synchronous backup of the table on it.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

import java.util.Arrays;
import java.util.Map;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class DatabaseCleaner {
    
    /**
     * Removes the market row with this UID, and the count from executeUpdate decides the outcome.
     * A count above zero reloads the market and reports Cleared; a count of zero reports
     * Not-Exist. For example, a UID with no row gives 0 and only the Not-Exist message.
     */
    public static void clearGlobalMarketEntry(long UID, CommandSender... senders) {
        final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{uid}", String.valueOf(UID));
        // The download is requested before the delete, and only when Backup-Before-Cleaning is on.
        // Unlike the merchant and mailbox paths, it is requested even if no row with this UID
        // exists.
        if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Database-Management.Clear.Backup-Before-Cleaning")) {
            DatabaseDownloader.downloadGlobalMarket(UID, senders);
        }
        int count;
        if (ReloadManager.isMySQLFor(DatabaseType.GLOBALMARKET)) {
            MysqlDatabase db = MysqlDatabase.getInstance();
            count = db.executeUpdate("DELETE FROM " + db.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET) 
                    + " WHERE UID = " + UID);
        } else {
            count = DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET).executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName()
                    + " WHERE UID = " + UID);
        }
        if (count > 0) {
            // The market is reloaded only after a row was actually removed, so the in-memory
            // listing drops the deleted entry.
            GlobalMarket.getGlobalMarket().reloadMarket();
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.GlobalMarket.Cleared", placeholders);
        } else {
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.GlobalMarket.Not-Exist", placeholders);
        }
    }
    
    public static void clearAllGlobalMarket(CommandSender... senders) {
        // Runs on its own thread, so the caller returns at once while the backup and delete
        // continue.
        new Thread(() -> {
            final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Database-Management.Clear.Backup-Before-Cleaning-All")) {
                // Uses backup rather than backupAsync, so the backup finishes on this thread
                // before the delete starts. The fully qualified name selects this package's
                // DatabaseType, not the imported storage one. The backup task catches and reports
                // its own exceptions, so the delete below still runs after a failed backup.
                DatabaseBackup.backup(Arrays.asList(studio.torlenex.bukkit.globalmarketplus.database2.DatabaseType.GLOBALMARKET), senders);
            }
            if (ReloadManager.isMySQLFor(DatabaseType.GLOBALMARKET)) {
                MysqlDatabase db = MysqlDatabase.getInstance();
                // There is no WHERE clause, so every row is removed. The affected count is
                // ignored, and Cleared-All is sent even when the table was already empty.
                db.executeUpdate("DELETE FROM " + db.getQualifiedTableName(DatabaseType.GLOBALMARKET, TableSchema.GLOBALMARKET));
            } else {
                DatabaseManager.getDatabase(DatabaseType.GLOBALMARKET).executeUpdate("DELETE FROM " + DatabaseTable.GLOBALMARKET.getDisplayName());
            }
            GlobalMarket.getGlobalMarket().reloadMarket();
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.GlobalMarket.Cleared-All", placeholders);
        }, "GlobalMarketPlus-CleaningAll").start();
    }
    
    /**
     * Resolves the merchant from the given identifier first. If none is found, it reports
     * Not-Exist and returns before any download or delete. Otherwise it deletes the row by the
     * merchant's UUID, which is bound as a parameter.
     */
    public static void clearMerchant(String player, CommandSender... senders) {
        final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{identifier}", player);
        final Merchant merchant = Merchant.getMerchant(player);
        if (merchant == null) {
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Merchant.Not-Exist", placeholders);
            return;
        }
        if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Database-Management.Clear.Backup-Before-Cleaning")) {
            DatabaseDownloader.downloadMerchant(player, senders);
        }
        // {identifier} keeps the text as given, while {player} and {uuid} come from the resolved
        // merchant.
        placeholders.put("{player}", merchant.getPlayerName());
        placeholders.put("{uuid}", merchant.getPlayerUUID().toString());
        int count;
        if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)) {
            MysqlDatabase db = MysqlDatabase.getInstance();
            count = db.executeUpdate("DELETE FROM " + db.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT) 
                    + " WHERE PlayerUUID = ?", merchant.getPlayerUUID().toString());
        } else {
            count = DatabaseManager.getDatabase(DatabaseType.MERCHANT)
                    .executeUpdate("DELETE FROM " + DatabaseTable.MERCHANT.getDisplayName() + " WHERE PlayerUUID = ?", merchant.getPlayerUUID().toString());
        }
        if (count > 0) {
            // The cache entry is keyed by UUID and removed only after the delete matched a row. If
            // no row matched, Not-Exist is reported even though the merchant lookup succeeded.
            Merchant.getMerchantCache().remove(merchant.getPlayerUUID());
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Merchant.Cleared", placeholders);
        } else {
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Merchant.Not-Exist", placeholders);
        }
    }
    
    public static void clearAllMerchants(CommandSender... senders) {
        new Thread(() -> {
            final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Database-Management.Clear.Backup-Before-Cleaning-All")) {
                DatabaseBackup.backup(Arrays.asList(studio.torlenex.bukkit.globalmarketplus.database2.DatabaseType.MERCHANT), senders);
            }
            if (ReloadManager.isMySQLFor(DatabaseType.MERCHANT)) {
                MysqlDatabase db = MysqlDatabase.getInstance();
                db.executeUpdate("DELETE FROM " + db.getQualifiedTableName(DatabaseType.MERCHANT, TableSchema.MERCHANT));
            } else {
                DatabaseManager.getDatabase(DatabaseType.MERCHANT).executeUpdate("DELETE FROM " + DatabaseTable.MERCHANT.getDisplayName());
            }
            // The whole merchant cache is dropped after the table is emptied, so no entries for
            // deleted rows stay in memory.
            Merchant.getMerchantCache().clear();
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Merchant.Cleared-All", placeholders);
        }, "GlobalMarketPlus-CleaningAll").start();
    }
    
    /**
     * Follows the same flow as clearMerchant for mailboxes: look up the mailbox, optionally
     * download it, delete by owner UUID, then drop the cache entry when a row was removed.
     */
    public static void clearMailbox(String player, CommandSender... senders) {
        final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        placeholders.put("{identifier}", player);
        final Mailbox mailbox = Mailbox.getMailbox(player);
        if (mailbox == null) {
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Mailbox.Not-Exist", placeholders);
            return;
        }
        if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Database-Management.Clear.Backup-Before-Cleaning")) {
            DatabaseDownloader.downloadMailbox(player, senders);
        }
        placeholders.put("{player}", mailbox.getOwnerName());
        placeholders.put("{uuid}", mailbox.getOwnerUUID().toString());
        int count;
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)) {
            MysqlDatabase db = MysqlDatabase.getInstance();
            count = db.executeUpdate("DELETE FROM " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) 
                    + " WHERE OwnerUUID = ?", mailbox.getOwnerUUID().toString());
        } else {
            count = DatabaseManager.getDatabase(DatabaseType.MAILBOX)
                    .executeUpdate("DELETE FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE OwnerUUID = ?", mailbox.getOwnerUUID().toString());
        }
        if (count > 0) {
            Mailbox.getMailboxCache().remove(mailbox.getOwnerUUID());
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Mailbox.Cleared", placeholders);
        } else {
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Mailbox.Not-Exist", placeholders);
        }
    }
    
    public static void clearAllMailboxes(CommandSender... senders) {
        new Thread(() -> {
            final Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Database-Management.Clear.Backup-Before-Cleaning-All")) {
                DatabaseBackup.backup(Arrays.asList(studio.torlenex.bukkit.globalmarketplus.database2.DatabaseType.MAILBOX), senders);
            }
            if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)) {
                MysqlDatabase db = MysqlDatabase.getInstance();
                db.executeUpdate("DELETE FROM " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX));
            } else {
                DatabaseManager.getDatabase(DatabaseType.MAILBOX).executeUpdate("DELETE FROM " + DatabaseTable.MAILBOX.getDisplayName());
            }
            // Clears every cached mailbox to match the emptied table.
            Mailbox.getMailboxCache().clear();
            for (CommandSender sender : senders) if (sender != null) MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Clear.Mailbox.Cleared-All", placeholders);
        }, "GlobalMarketPlus-CleaningAll").start();
    }
}
