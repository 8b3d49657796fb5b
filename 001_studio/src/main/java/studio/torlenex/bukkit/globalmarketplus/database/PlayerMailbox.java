/*
 * Keeps each player's mail list in memory, backed by one MySQL row per owner that holds the mails
 * as JSON plus a Keyword value. The constructor loads the row through reloadMail and registers the
 * instance in a static cache; getMailbox, findMailbox and obtainMailbox return the cached instance
 * or build a new one. The add, remove and expiry methods change the list and then call saveMail
 * with a fresh random tag, and saveMail uses the stored keyword as a match condition on the
 * update. reloadMail replaces the list from the database, inserts a new row when none exists,
 * refreshes open mailbox menus when the mail UIDs change, and fires a loaded event on the main
 * thread.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import com.bradavan.lib.json.JSONArray;
import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.Main;
import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.event.MailboxDataLoadedEvent;
import studio.torlenex.bukkit.globalmarketplus.configuration.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.configuration.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.gui.button.MenuType;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryListener;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailState;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public final class PlayerMailbox implements Mailbox {

    /**
     * Static cache keyed by owner UUID. Only the constructor adds entries; clearCache empties it,
     * and updateMailboxRecord evicts single owners.
     */
    private final static Map<UUID, PlayerMailbox> mailboxes = new HashMap<>();

    private final UUID ownerUUID;
    private final List<ItemMail> mails = new ArrayList<>();
    /**
     * keyword holds the last Keyword value read from or written to this owner's row. ownerName may
     * hold the literal placeholder "{unknown}".
     */
    private String keyword, ownerName;
    /**
     * Time in milliseconds of the last successful reload. It stays 0 until one succeeds, so the
     * auto-refresh checks in getMailbox and findMailbox treat such a mailbox as overdue.
     */
    private long lastReloadTime;

    /**
     * Symbols that make findMailbox return null before the name reaches the LIKE query.
     */
    private final static Collection<String> illegalCharacters = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");

    /**
     * The cache entry is added after reloadMail even when loading failed or both modules are off.
     */
    public PlayerMailbox(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
        reloadMail();
        mailboxes.put(ownerUUID, this);
    }

    @Override
    public void reloadMail() {
        // With both module switches off nothing is loaded, and the list, keyword and name keep
        // their previous values.
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled()) {
            try {
                MysqlDatabase db = MysqlDatabase.getInstance();
                db.ensureConnected();
                ResultSet resultSet = db.executeQuery("SELECT * FROM " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + " WHERE OwnerUUID = ?", ownerUUID.toString());
                // The old UID list is captured before the clear so it can be compared with the
                // reloaded list afterwards.
                List oldMails = mails.stream().map(mail -> mail.getMailUID()).collect(Collectors.toList());
                mails.clear();
                // Only the first row for the owner is read.
                if (resultSet.next()) {
                    try {
                        keyword = resultSet.getString("Keyword");
                        JSONObject receivedData = JSONObject.toJSONObject(resultSet.getString("JSONData"));
                        // The online player's name wins over the stored one. A stored null or
                        // "{unknown}" falls back to the offline player's name, and then to the
                        // placeholder.
                        ownerName = Bukkit.getPlayer(ownerUUID) != null ? Bukkit.getPlayer(ownerUUID).getName() : receivedData.getString("OwnerName");
                        if (ownerName == null || ownerName.equals("{unknown}")) {
                            ownerName = Bukkit.getOfflinePlayer(ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(ownerUUID).getName() : "{unknown}";
                        }
                        ((List<JSONObject>) receivedData.getJSONArray("Mails")).stream().map(mail -> ItemMail.deserialize(mail)).filter(mail -> mail != null).forEach(mails::add);
                    } catch (JSONParseException ex) {
                        // On a parse failure the mail list stays empty because it was already
                        // cleared, while keyword keeps the value just read.
                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{uuid}", ownerUUID.toString());
                        placeholders.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                        Messages.sendConsoleFormattedMessage("LoadingMainBoxJSONObjectFailed", placeholders);
                    }
                } else {
                    // With no row, one is inserted using a random UUID as both the new row's
                    // Keyword and the local keyword. serialize writes an empty mail list here,
                    // since the list was cleared.
                    ownerName = Bukkit.getOfflinePlayer(ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(ownerUUID).getName() : "{unknown}";
                    String key = UUID.randomUUID().toString();
                    keyword = key;
                    db.executeUpdate("INSERT INTO " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + "(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", ownerUUID.toString(), ownerName, serialize().toJSONString(), key);
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{player}", Bukkit.getPlayer(ownerUUID) != null ? Bukkit.getPlayer(ownerUUID).getName() : Messages.getMessage("Unknown"));
                    placeholders.put("{uuid}", ownerUUID.toString());
                    Messages.sendConsoleFormattedMessage("NewMainBoxCreated", placeholders);
                }
                // Order matters as well as membership. Old [1, 2] against new [2, 1] also triggers
                // a menu refresh.
                if (!oldMails.equals(mails.stream().map(ItemMail::getMailUID).collect(Collectors.toList()))) {
                    InventoryListener.refreshByType(MenuType.MAIL_BOX);
                }
                // Scheduling the event means it is called on the server's main thread on a later
                // tick, whichever thread ran the reload.
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> Bukkit.getPluginManager().callEvent(new MailboxDataLoadedEvent(this)));
                lastReloadTime = System.currentTimeMillis();
            } catch (SQLException ex) {
                // After a SQL failure lastReloadTime is not advanced, so the next auto-refresh
                // check still finds the mailbox due.
                MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
            }
        }
    }

    @Override
    public void checkMails() {
        boolean deleteExpiredMail = ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-Expired-Mails");
        boolean updated = false;
        List<Long> deleteMails = new ArrayList<>();
        for (ItemMail mail : mails) {
            // A mail that has just expired is marked EXPIRED, its owner is notified, and it is
            // queued. A mail already marked EXPIRED but not picked up is skipped. A picked-up mail
            // is queued only when auto-delete is on.
            if (mail.isExpired() && !mail.getItemMailState().equals(ItemMailState.EXPIRED) && !mail.isPickedUp()) {
                mail.setItemMailState(ItemMailState.EXPIRED);
                MessageSender.sendMailExpiredNotice(mail.getOwnerUUID(), mail);
                updated = true;
                deleteMails.add(Long.valueOf(mail.getMailUID()));
            } else if (mail.isPickedUp() && deleteExpiredMail) {
                deleteMails.add(Long.valueOf(mail.getMailUID()));
            }
        }
        // With auto-delete on, removeMail does the saving, and only if something was actually
        // removed. Expired mails are then dropped, not stored with their new state. With
        // auto-delete off, a changed state is saved and the queued UIDs are ignored.
        if (deleteExpiredMail) {
            removeMail(deleteMails.stream().mapToLong(l -> l).toArray());
        } else if (updated) {
            saveMail(UUID.randomUUID().toString());
        }
    }

    @Override
    public void removeMail(long... mails) {
        boolean updated = false;
        for (long mailUID : mails) {
            // The break stops the iteration right after the list was modified, so each requested
            // UID removes at most one mail.
            for (ItemMail mail : this.mails) {
                if (mail.getMailUID() == mailUID) {
                    this.mails.remove(mail);
                    updated = true;
                    break;
                }
            }
        }
        // A single save covers the whole batch. Nothing is written if no UID matched.
        if (updated) {
            saveMail(UUID.randomUUID().toString());
        }
    }

    @Override
    public long makeMailUID() {
        // Reloading first makes UIDs already stored in the row count, but it also discards unsaved
        // in-memory changes.
        reloadMail();
        List uids = (List)mails.stream().map(ItemMail::getMailUID).collect(Collectors.toList());
        long id;
        // Picks the smallest positive UID not in use. For example, UIDs [1, 2, 4] give 3, and an
        // empty mailbox gives 1.
        for (id = 1; uids.contains(id); ++id);
        return id;
    }

    @Override
    public boolean saveMail(String tag) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled()) {
            try {
                // Keeps the SQLException handler below valid for the compiler
                if (false) {
                    throw (SQLException) null;
                }
                MysqlDatabase db = MysqlDatabase.getInstance();
                db.ensureConnected();
                // The stored keyword works as a version stamp: the row is only updated while it still matches.
                if (tag != null && keyword != null) {
                    // Example: local keyword "A", tag "B". The row is written only if it still
                    // holds "A", and then the local keyword becomes "B". If the row holds anything
                    // else, zero rows change, false is returned and the local keyword stays "A".
                    boolean saved = db.executeUpdate("UPDATE " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + " SET JSONData = ?, Keyword = ? WHERE OwnerUUID = ? AND Keyword = ?", serialize().toJSONString(), tag, ownerUUID.toString(), keyword) > 0;
                    if (saved) {
                        keyword = tag;
                    }
                    return saved;
                }
                // This path writes unconditionally with a random keyword and leaves the local
                // keyword as it was. A later tagged save therefore matches only after reloadMail
                // has read the new value.
                return db.executeUpdate("UPDATE " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + " SET JSONData = ?, Keyword = ? WHERE OwnerUUID = ?", serialize().toJSONString(), UUID.randomUUID().toString(), ownerUUID.toString()) > 0;
            } catch (SQLException ex) {
                MysqlDatabase.getInstance().handleError(ex, "ExecuteUpdateFailed", true);
                return false;
            }
        }
        // With both modules off, nothing is written and the result is false.
        return false;
    }

    @Override
    public boolean download(File file) {
        try {
            YamlConfiguration fileConfiguration = new YamlConfiguration();
            // The serialized JSON object is stored under the "Data" key. A write failure is
            // printed and reported as false.
            fileConfiguration.set("Data", serialize());
            fileConfiguration.save(file);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public String getOwnerName() {
        // Both null and the "{unknown}" placeholder map to the localized "Unknown" message.
        return ownerName != null && !ownerName.equals("{unknown}") ? ownerName : Messages.getMessage("Unknown");
    }

    @Override
    public List getItemMails() {
        // Returns the live list, so a caller's changes alter this mailbox and are persisted by its
        // next save.
        return mails;
    }

    @Override
    public ItemMail addMail(UUID receiverUUID, String receiverName, ItemMailType type, long expirationTime, long sendTime, ItemStack icon) {
        // makeMailUID reloads from the database before the new mail is appended and saved.
        long mailUID = makeMailUID();
        ItemMail mail = new ItemMail(mailUID, receiverUUID, receiverName, type, expirationTime, sendTime, icon);
        mails.add(mail);
        saveMail(UUID.randomUUID().toString());
        return mail;
    }

    @Override
    public ItemMail addMail(UUID receiverUUID, String receiverName, ItemMailType type, long expirationTime, long sendTime, ItemStack icon, UUID sendPlayerUUID, String sendPlayername) {
        long mailUID = makeMailUID();
        ItemMail mail = new ItemMail(mailUID, receiverUUID, receiverName, type, expirationTime, sendTime, icon);
        mail.setSenderUUID(sendPlayerUUID);
        mail.setSenderName(sendPlayername);
        mails.add(mail);
        saveMail(UUID.randomUUID().toString());
        return mail;
    }

    @Override
    public ItemMail addMail(UUID receiverUUID, String receiverName, ItemMailType type, long expirationTime, long sendTime, ItemStack icon, UUID sendPlayerUUID, String sendPlayername, int amount) {
        long mailUID = makeMailUID();
        // The amount is clamped to 1..64, so 100 becomes 64 and 0 becomes 1. The caller's
        // ItemStack is changed in place.
        if (amount > 64) {
            amount = 64;
        } else if (amount < 1) {
            amount = 1;
        }
        icon.setAmount(amount);
        ItemMail mail = new ItemMail(mailUID, receiverUUID, receiverName, type, expirationTime, sendTime, icon);
        mail.setSenderUUID(sendPlayerUUID);
        mail.setSenderName(sendPlayername);
        mails.add(mail);
        saveMail(UUID.randomUUID().toString());
        return mail;
    }

    @Override
    public ItemMail getItemMail(long mailUID) {
        // Returns the first mail with that UID, or null if there is none.
        return (ItemMail)mails.stream().filter(mail -> mail.getMailUID() == mailUID).findFirst().orElse(null);
    }

    @Override
    public JSONObject serialize() {
        JSONObject data = new JSONObject();
        data.put("OwnerUUID", ownerUUID.toString());
        data.put("OwnerName", ownerName);
        JSONArray mailList = new JSONArray();
        // Streams a copy of the list and skips null entries.
        new ArrayList<>(mails).stream().filter(mail -> mail != null).forEach(mail -> mailList.add(mail.serialize()));
        data.put("Mails", mailList);
        return data;
    }

    public static void clearCache() {
        mailboxes.clear();
    }

    /**
     * Returns false without touching the database unless cleanup is set. Otherwise it tries an
     * update, then an insert when no row matched, and on success evicts the cached mailbox so the
     * next lookup rebuilds it from the row. Any exception is printed and reported as false.
     */
    public static boolean updateMailboxRecord(JSONObject record, boolean cleanup) {
        try {
            if (!cleanup) {
                return false;
            }
            MysqlDatabase db = MysqlDatabase.getInstance();
            int result = db.executeUpdate("UPDATE " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + " SET OwnerName = ?, JSONData = ?, Keyword = ? WHERE OwnerUUID = ?", record.getString("OwnerName"), record.toJSONString(), UUID.randomUUID().toString(), record.getString("OwnerUUID"));
            if (result > 0) {
                // The UUID is compared as text, ignoring case, against the record's OwnerUUID
                // string.
                getCache().keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(record.getString("OwnerUUID")));
                return true;
            }
            if (db.executeUpdate("INSERT INTO " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + "(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", record.getString("OwnerUUID"), record.getString("OwnerName"), record.toJSONString(), UUID.randomUUID().toString()) > 0) {
                getCache().keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(record.getString("OwnerUUID")));
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Example: with an interval of 30, a mailbox last reloaded more than 30,000 ms ago is
     * reloaded. An interval of -1 or a disabled auto-refresh skips this.
     */
    public static PlayerMailbox getMailbox(UUID playerUUID) {
        ProtectedConfig main = ConfigFile.CONFIG.getProtectedConfig();
        PlayerMailbox mailbox = obtainMailbox(playerUUID, false);
        if (main.getBoolean("MySQL-Storage.Auto-Refresh.Enabled") && mailbox != null && main.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") != -1.0D && mailbox.lastReloadTime + main.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") * 1000.0D < System.currentTimeMillis()) {
            mailbox.reloadMail();
        }
        return mailbox;
    }

    public static PlayerMailbox findMailbox(String idOrName) {
        ProtectedConfig main = ConfigFile.CONFIG.getProtectedConfig();
        // Cached mailboxes are matched by display name or UUID string, ignoring case. A display
        // name here can be the localized "Unknown" text.
        PlayerMailbox mailboxInMemory = (PlayerMailbox)mailboxes.values().stream().filter(mailbox -> mailbox.getOwnerName().equalsIgnoreCase(idOrName) || mailbox.getOwnerUUID().toString().equalsIgnoreCase(idOrName)).findFirst().orElse(null);
        if (mailboxInMemory != null) {
            if (main.getBoolean("MySQL-Storage.Auto-Refresh.Enabled") && main.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") != -1.0D && mailboxInMemory.lastReloadTime + main.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") * 1000.0D < System.currentTimeMillis()) {
                mailboxInMemory.reloadMail();
            }
            return mailboxInMemory;
        }
        // The symbol check applies only to the database lookups, not to the cache search above.
        if (hasIllegalCharacter(idOrName)) {
            return null;
        }
        try {
            MysqlDatabase db = MysqlDatabase.getInstance();
            db.ensureConnected();
            // Searches the JSON text for the serialized name, e.g. "Steve" becomes
            // %"OwnerName":"Steve"%. The first matching row wins.
            ResultSet jsondataSet = db.executeQuery("SELECT OwnerUUID FROM " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + " WHERE JSONData LIKE ?", "%\"OwnerName\":\"" + idOrName + "\"%");
            if (jsondataSet.next()) {
                return getMailbox(UUID.fromString(jsondataSet.getString("OwnerUUID")));
            }
            // Falls back to treating the input as an exact OwnerUUID value.
            ResultSet idSet = db.executeQuery("SELECT OwnerUUID FROM " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX) + " WHERE OwnerUUID = ?", idOrName);
            if (idSet.next()) {
                return getMailbox(UUID.fromString(idSet.getString("OwnerUUID")));
            }
            return null;
        } catch (SQLException ex) {
            MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
            return null;
        }
    }

    /**
     * No put is needed on this path, because the constructor registers the new mailbox itself.
     */
    public static PlayerMailbox obtainMailbox(UUID playerUUID, boolean refresh) {
        if (mailboxes.containsKey(playerUUID)) {
            PlayerMailbox mailbox = (PlayerMailbox)mailboxes.get(playerUUID);
            if (refresh) {
                mailbox.reloadMail();
            }
            return mailbox;
        }
        return new PlayerMailbox(playerUUID);
    }

    /**
     * Maps each row's UUID to its OwnerName column. A row whose UUID fails to parse is reported
     * and skipped while the loop continues.
     */
    public static Map getOwnerNames() {
        Map names = new HashMap<>();
        try {
            MysqlDatabase db = MysqlDatabase.getInstance();
            db.ensureConnected();
            ResultSet rows = db.executeQuery("SELECT * FROM " + db.getQualifiedTableName(DatabaseType.MAILBOX, TableSchema.MAILBOX));
            while (rows.next()) {
                try {
                    names.put(UUID.fromString(rows.getString("OwnerUUID")), rows.getString("OwnerName"));
                } catch (Exception ex) {
                    MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", false);
                }
            }
        } catch (SQLException ex) {
            MysqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return names;
    }

    private static boolean hasIllegalCharacter(String name) {
        // Lowercasing does not affect these symbols. Any single occurrence is enough to reject the
        // name.
        return illegalCharacters.stream().anyMatch(character -> name.toLowerCase().contains(character));
    }

    /**
     * Returns the live cache, so removals through it evict mailboxes.
     */
    public static Map getCache() {
        return mailboxes;
    }

    @Override
    public String getKey() {
        // Returns the Keyword value this instance last read or wrote.
        return keyword;
    }
}
