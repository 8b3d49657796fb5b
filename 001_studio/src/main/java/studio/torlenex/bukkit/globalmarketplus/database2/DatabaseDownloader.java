/*
 * Exports one global market entry, one merchant or one mailbox to a file whose folder and name
 * come from config, then reports the outcome to the given senders. All three methods follow one
 * pattern: build placeholders, fill the file name template with them, create the folder, recreate
 * the file empty, hand it to the object's download method and message each non-null sender. Each
 * runs on the calling thread, and a false download result returns without any message.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class DatabaseDownloader {

    /**
     * Writes the market entry with the given uid; the file name template can use {uid} and {time},
     * the latter formatted with the configured date pattern when the call is made.
     */
    public static void downloadGlobalMarket(long uid, CommandSender... senders) {
        Map<String,Object> placeholders = MessageUtil.getDefaultPlaceholders();
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        placeholders.put("{uid}", String.valueOf(uid));
        // An invalid date pattern in config throws here, before the try, so it propagates to the
        // caller instead of being reported as Failed.
        placeholders.put("{time}", new SimpleDateFormat(config.getString("Database-Management.Download.Time-Format")).format(new Date()));
        try {
            File folder;
            // The name template is filled before use, and the result is resolved relative to the
            // configured folder below.
            String path = MessageUtil.applyPlaceholders(config.getString("Database-Management.Download.Download-File.GlobalMarket"), placeholders);
            String dirPath = config.getString("Database-Management.Download.Download-Folder-Path.GlobalMarket");
            folder = new File(dirPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Only the configured folder is created above, so a filled name that points into a
            // missing subfolder fails at createNewFile and is reported as Failed.
            File file = new File(folder, path);
            // An existing file is deleted and recreated, so the download is given a new empty file
            // rather than an old export.
            if (!file.exists()) file.createNewFile(); else { 
                file.delete();
                file.createNewFile();
            }
            boolean result = GlobalMarket.getGlobalMarket().download(file, uid);
            // A false result ends the method quietly; neither a success nor a failure message is
            // sent.
            if (!result) return;
            placeholders.put("{filePath}", file.getPath());
            for (CommandSender sender : senders) {
                if (sender != null) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.GlobalMarket.Downloaded", placeholders);
                }
            }
        } catch (Exception e) {
            // Any exception, including from folder or file creation, is reported as Failed with
            // its message, or null when it has none, and is printed.
            placeholders.put("{reason}", e.getLocalizedMessage() == null ? "null" : e.getLocalizedMessage());
            for (CommandSender sender : senders) {
                if (sender != null) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.GlobalMarket.Failed", placeholders);
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Looks up the merchant by identifier; a null lookup reports Not-Exist and stops before any
     * file is touched.
     */
    public static void downloadMerchant(String identifier, CommandSender... senders) {
        Map<String,Object> placeholders = MessageUtil.getDefaultPlaceholders();
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        placeholders.put("{identifier}", String.valueOf(identifier));
        try {
            File folder;
            Merchant merchant = Merchant.getMerchant(identifier);
            if (merchant == null) {
                for (CommandSender sender : senders) {
                    if (sender != null) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Merchant.Not-Exist", placeholders);
                    }
                }
                return;
            }
            // {player} and {name} both carry the merchant's player name, so either can appear in
            // the file name template.
            placeholders.put("{player}", merchant.getPlayerName());
            placeholders.put("{name}", merchant.getPlayerName());
            placeholders.put("{uuid}", merchant.getPlayerUUID().toString());
            String path = MessageUtil.applyPlaceholders(config.getString("Database-Management.Download.Download-File.Merchant"), placeholders);
            String dirPath = config.getString("Database-Management.Download.Download-Folder-Path.Merchant");
            folder = new File(dirPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, path);
            if (!file.exists()) file.createNewFile(); else { 
                file.delete();
                file.createNewFile();
            }
            boolean result = merchant.download(file);
            if (!result) return;
            placeholders.put("{filePath}", file.getPath());
            for (CommandSender sender : senders) {
                if (sender != null) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Merchant.Downloaded", placeholders);
                }
            }
        } catch (Exception e) {
            placeholders.put("{reason}", e.getLocalizedMessage() == null ? "null" : e.getLocalizedMessage());
            for (CommandSender sender : senders) {
                if (sender != null) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Merchant.Failed", placeholders);
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Same steps as downloadMerchant, but for the mailbox found by identifier, using the owner's
     * name and UUID as placeholders.
     */
    public static void downloadMailbox(String identifier, CommandSender... senders) {
        Map<String,Object> placeholders = MessageUtil.getDefaultPlaceholders();
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        placeholders.put("{identifier}", String.valueOf(identifier));
        try {
            File folder;
            Mailbox mailbox = Mailbox.getMailbox(identifier);
            if (mailbox == null) {
                for (CommandSender sender : senders) {
                    if (sender != null) {
                        MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Mailbox.Not-Exist", placeholders);
                    }
                }
                return;
            }
            placeholders.put("{player}", mailbox.getOwnerName());
            placeholders.put("{name}", mailbox.getOwnerName());
            placeholders.put("{uuid}", mailbox.getOwnerUUID().toString());
            // The mailbox template key is read here, so the mailbox export can use a different
            // folder and name from merchant exports.
            String path = MessageUtil.applyPlaceholders(config.getString("Database-Management.Download.Download-File.Mailbox"), placeholders);
            String dirPath = config.getString("Database-Management.Download.Download-Folder-Path.Mailbox");
            folder = new File(dirPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(folder, path);
            if (!file.exists()) file.createNewFile(); else { 
                file.delete();
                file.createNewFile();
            }
            boolean result = mailbox.download(file);
            if (!result) return;
            placeholders.put("{filePath}", file.getPath());
            for (CommandSender sender : senders) {
                if (sender != null) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Mailbox.Downloaded", placeholders);
                }
            }
        } catch (Exception e) {
            placeholders.put("{reason}", e.getLocalizedMessage() == null ? "null" : e.getLocalizedMessage());
            for (CommandSender sender : senders) {
                if (sender != null) {
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Database.Download.Mailbox.Failed", placeholders);
                }
            }
            e.printStackTrace();
        }
    }
}
