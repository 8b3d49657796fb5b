/*
 * Imports exported market listings, merchant records and mailboxes from YAML files back into the
 * database when an administrator asks for it. Each of the three static methods follows the same
 * steps. It resolves a configured folder, loads the named file and takes its "Data" section as a
 * JSONObject. It then checks that section, hands it to the matching upload call with the
 * configured rewrite flag, and refreshes in-memory state. Every outcome is reported through
 * message keys to each non-null sender passed in, and an empty sender list means the work runs
 * silently.
 */
package studio.torlenex.bukkit.globalmarketplus.database2;

import com.bradavan.lib.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

import studio.torlenex.bukkit.globalmarketplus.api.GlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class DatabaseUploader {
    
    /**
     * Uploads one market listing file. The "Data" section is checked by trying to deserialize it
     * as a Merchandise. On success the whole market is reloaded. When upload returns false, no
     * message is sent and nothing is reloaded.
     */
    public static void uploadGlobalMarket(String fileName, CommandSender... whoUploads) {
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        ProtectedConfig pc = ConfigFile.CONFIG.getProtectedConfig();
        // {file} is set before the try block so that every message can name the file, including
        // the Failed one. {folder} only exists once the folder path has been read.
        placeholders.put("{file}", fileName);
        try {
            String folder = pc.getString("Database-Management.Upload.Download-Folder-Path.GlobalMarket");
            File fFolder = new File(folder);
            // A missing folder is created here, so an administrator has a place to drop files even
            // when this call ends with Not-Exist.
            if (!fFolder.exists()) {
                fFolder.mkdirs();
            }
            placeholders.put("{folder}", folder);
            File file = new File(fFolder, fileName);
            if (!file.exists()) {
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.GlobalMarket.Not-Exist", placeholders);
                    }
                }
                return;
            }
            YamlConfiguration loadData = new YamlConfiguration();
            loadData.load(file);
            // Bukkit's YamlConfiguration reads the file, its text is re-parsed by SnakeYAML into a
            // plain Map, and that Map becomes a JSONObject. Only the "Data" child object is kept,
            // so a file without that key does not get past this step.
            JSONObject data = JSONObject.toJSONObject((Map) new Yaml().load(loadData.saveToString())).getJSONObject("Data");
            Merchandise merchandise = null;
            try {
                // The deserialized object is only used for its UID placeholder. The upload itself
                // receives the raw JSON. Any exception here is reported as Invalid-Data rather
                // than Failed.
                merchandise = Merchandise.deserialize(data);
            } catch (Exception ex) {
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.GlobalMarket.Invalid-Data", placeholders);
                    }
                }
                return;
            }
            placeholders.put("{uid}", String.valueOf(merchandise.getMerchandiseUID()));
            // The rewrite flag comes from configuration, not from the caller. It is passed
            // unchanged to the upload call, which decides how an existing record is treated.
            boolean rewrite = pc.getBoolean("Database-Management.Upload.Rewrite");
            if (GlobalMarket.getGlobalMarket().upload(data, rewrite)) {
                // The market is reloaded only after a successful upload, so that the new listing
                // appears in memory.
                GlobalMarket.getGlobalMarket().reloadMarket();
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.GlobalMarket.Uploaded", placeholders);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from reading or uploading lands here. An exception with no message is
            // shown as the literal text "null".
            placeholders.put("{reason}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
            for (CommandSender user : whoUploads) {
                if (user != null) {
                    MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.GlobalMarket.Failed", placeholders);
                }
            }
            ex.printStackTrace();
        }
    }
    
    /**
     * Uploads one merchant file. Instead of deserializing, it checks that the five keys
     * PlayerUUID, PlayerName, Balance, Profile and Store are all present in "Data".
     */
    public static void uploadMerchant(String fileName, CommandSender... whoUploads) {
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        ProtectedConfig pc = ConfigFile.CONFIG.getProtectedConfig();
        placeholders.put("{file}", fileName);
        try {
            String folder = pc.getString("Database-Management.Upload.Download-Folder-Path.Merchant");
            File fFolder = new File(folder);
            if (!fFolder.exists()) {
                fFolder.mkdirs();
            }
            placeholders.put("{folder}", folder);
            File file = new File(fFolder, fileName);
            if (!file.exists()) {
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Merchant.Not-Exist", placeholders);
                    }
                }
                return;
            }
            YamlConfiguration loadData = new YamlConfiguration();
            loadData.load(file);
            JSONObject data = JSONObject.toJSONObject((Map) new Yaml().load(loadData.saveToString())).getJSONObject("Data");
            // One missing key is enough to reject the file. The values themselves are not checked
            // at this point.
            if (!data.containsKey("PlayerUUID") ||
                !data.containsKey("PlayerName") ||
                !data.containsKey("Balance") ||
                !data.containsKey("Profile") ||
                !data.containsKey("Store")) {
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Merchant.Invalid-Data", placeholders);
                    }
                }
                return;
            }
            placeholders.put("{player}", data.getString("PlayerName"));
            boolean rewrite = pc.getBoolean("Database-Management.Upload.Rewrite");
            if (Merchant.upload(data, rewrite)) {
                // After the upload succeeds, the cached merchant for that UUID is removed, because
                // the cached copy predates the uploaded data.
                Merchant.getMerchantCache().remove(UUID.fromString(data.getString("PlayerUUID")));
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Merchant.Uploaded", placeholders);
                    }
                }
            }
        } catch (Exception ex) {
            placeholders.put("{reason}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
            for (CommandSender user : whoUploads) {
                if (user != null) {
                    MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Merchant.Failed", placeholders);
                }
            }
            ex.printStackTrace();
        }
    }
    
    /**
     * Uploads one mailbox file. It requires OwnerUUID, OwnerName and Mails in "Data" and, on
     * success, removes the owner's cached mailbox.
     */
    public static void uploadMailbox(String fileName, CommandSender... whoUploads) {
        Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
        ProtectedConfig pc = ConfigFile.CONFIG.getProtectedConfig();
        placeholders.put("{file}", fileName);
        try {
            String folder = pc.getString("Database-Management.Upload.Download-Folder-Path.Mailbox");
            File fFolder = new File(folder);
            if (!fFolder.exists()) {
                fFolder.mkdirs();
            }
            placeholders.put("{folder}", folder);
            File file = new File(fFolder, fileName);
            if (!file.exists()) {
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Mailbox.Not-Exist", placeholders);
                    }
                }
                return;
            }
            YamlConfiguration loadData = new YamlConfiguration();
            loadData.load(file);
            JSONObject data = JSONObject.toJSONObject((Map) new Yaml().load(loadData.saveToString())).getJSONObject("Data");
            if (!data.containsKey("OwnerUUID") ||
                !data.containsKey("OwnerName") ||
                !data.containsKey("Mails")) {
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Mailbox.Invalid-Data", placeholders);
                    }
                }
                return;
            }
            placeholders.put("{player}", data.getString("OwnerName"));
            boolean rewrite = pc.getBoolean("Database-Management.Upload.Rewrite");
            if (Mailbox.upload(data, rewrite)) {
                // The cache is keyed by owner UUID, so the string stored under OwnerUUID must
                // parse as a UUID. Otherwise the exception goes to the outer catch and is reported
                // as Failed.
                Mailbox.getMailboxCache().remove(UUID.fromString(data.getString("OwnerUUID")));
                for (CommandSender user : whoUploads) {
                    if (user != null) {
                        MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Mailbox.Uploaded", placeholders);
                    }
                }
            }
        } catch (Exception ex) {
            placeholders.put("{reason}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
            for (CommandSender user : whoUploads) {
                if (user != null) {
                    MessageUtil.sendFormattedCommandMessage(user, "Admin.Database.Upload.Mailbox.Failed", placeholders);
                }
            }
            ex.printStackTrace();
        }
    }
}
