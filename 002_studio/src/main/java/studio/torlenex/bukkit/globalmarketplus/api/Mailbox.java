/*
 * Declares a per-player mailbox of item mails, plus static entry points that hide which storage
 * holds it. Each static lookup, upload, download and cache accessor asks ReloadManager whether
 * MySQL is enabled for MAILBOX storage. It routes to DatabaseMailbox when it is and to
 * PlayerMailbox otherwise. The record helper turns a mail exchange into an audit record when
 * recording is enabled. checkAllMails runs the per-mailbox check over whatever mailboxes the
 * active cache holds at that moment.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import com.bradavan.lib.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.core.records.MailExchangeRecord;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.market.DatabaseMailbox;
import studio.torlenex.bukkit.globalmarketplus.market.PlayerMailbox;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public interface Mailbox extends Serializable {
    
    void reloadMail();
    
    void checkMails();
    
    void removeMail(boolean returnUnclaimedItem, long... UIDs);
    
    long makeMailUID();
    
    boolean saveMail(String targetServer);
    
    boolean download(File file);
    
    boolean verifyItemMail(ItemMail mail);
    
    UUID getOwnerUUID();
    
    String getKey();
    
    String getOwnerName();
    
    ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long sendTime, long pickupTime, ItemStack pickupItem, UUID senderUUID, String senderName, int autoPickupAmount);
    
    ItemMail getItemMail(final long UniqueID);
    
    List getItemMails();
    
    JSONObject serialize();
    
    
    
    /**
     * Exits early for a null mail, a disabled recorder module or a disabled MAIL_EXCHANGE_RECORD
     * type, before any recorder is fetched.
     */
    static void record(ItemMail mail, CommandSender executor) {
        if (mail == null
                || !Recorder.isRecorderEnabled()
                || !Recorder.isRecordEnabled(RecordType.MAIL_EXCHANGE_RECORD)) {
            return;
        }
        Recorder recorder = Recorder.getRecorder();
        MailExchangeRecord record;
        // Actor identity has three cases: a player gives its UUID and name, another sender its
        // name with a random UUID, and a null executor the name "System" with a random UUID.
        if (executor != null) {
            if (executor instanceof Player) {
                record = new MailExchangeRecord(System.currentTimeMillis(), ((Player) executor).getUniqueId(), ((Player) executor).getName(), mail);
            } else {
                record = new MailExchangeRecord(System.currentTimeMillis(), UUID.randomUUID(), executor.getName(), mail);
            }
        } else {
            record = new MailExchangeRecord(System.currentTimeMillis(), UUID.randomUUID(), "System", mail);
        }
        // On a failed store, the record is serialized to JSON into the {record} placeholder and
        // CreateRecordFailed is sent; nothing is retried.
        if (!recorder.addRecord(record)) {
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{record}", record.toJson().toJSONString());
            MessageSender.sendMessage("CreateRecordFailed", placeholders);
        }
    }
    
    static void checkAllMails() {
        // Copies the cache values into a new list first, so the loop walks a snapshot and the
        // cache map itself is not iterated while each checkMails runs; null entries are skipped.
        new ArrayList<Mailbox>(Mailbox.getMailboxCache().values()).stream().filter(mailbox -> mailbox != null).forEach(mailbox -> mailbox.checkMails());
    }
    
    /**
     * Resolves the mailbox by player name in the active backend, then lets that mailbox write its
     * data to the given file.
     */
    static boolean download(String playerName, File file) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.findMailbox(playerName).download(file);
        }
        return PlayerMailbox.findMailbox(playerName).download(file);
    }
    
    /**
     * Hands the serialized JSON and override flag to the active backend and returns its boolean
     * result unchanged.
     */
    static boolean upload(JSONObject serialized, boolean override) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.saveMailbox(serialized, override);
        }
        return PlayerMailbox.saveToDatabase(serialized, override);
    }
    
    /**
     * Delegates to the UUID lookup, so a player and its UUID resolve the same way.
     */
    static Mailbox getMailbox(Player player) {
        return getMailbox(player.getUniqueId());
    }
    
    static Mailbox getMailbox(UUID playerUUID) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.getMailbox(playerUUID);
        }
        return PlayerMailbox.getMailbox(playerUUID);
    }
    
    static Mailbox getMailbox(String playerName) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.findMailbox(playerName);
        }
        return PlayerMailbox.findMailbox(playerName);
    }
    
    /**
     * The loadIfNotCached flag is forwarded: the MySQL path goes through getOrCreateMailbox, while
     * the file path uses an overload of PlayerMailbox.getMailbox.
     */
    static Mailbox getMailbox(UUID playerUUID, boolean loadIfNotCached) {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.getOrCreateMailbox(playerUUID, loadIfNotCached);
        }
        return PlayerMailbox.getMailbox(playerUUID, loadIfNotCached);
    }
    
    /**
     * Returns the active backend's cache map; checkAllMails relies on its values being Mailbox
     * instances.
     */
    static Map getMailboxCache() {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.getCache();
        }
        return PlayerMailbox.getCache();
    }
    
    /**
     * Unlike getMailboxCache, this asks the backend to load owner data through loadOwnerNames or
     * loadAllOwners rather than returning the cache.
     */
    static Map getAllMailboxes() {
        if (ReloadManager.isMySQLEnabledFor(StorageType.MAILBOX)) {
            return DatabaseMailbox.loadOwnerNames();
        }
        return PlayerMailbox.loadAllOwners();
    }
}
