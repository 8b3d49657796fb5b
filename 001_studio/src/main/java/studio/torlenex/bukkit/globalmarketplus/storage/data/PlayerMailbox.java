package studio.torlenex.bukkit.globalmarketplus.storage.data;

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
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailState;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.SqliteDatabase;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ModuleSwitch;

public final class PlayerMailbox implements Mailbox {

    private static final Map<UUID, PlayerMailbox> mailboxCache = new HashMap<>();

    private final UUID ownerUUID;
    private final List<ItemMail> mails = new ArrayList<>();
    private final String key = null;
    private String ownerName;

    private static final Collection<String> illegalCharacters;

    public PlayerMailbox(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
        // The mailbox is loaded before it is cached. Any existing cache entry for the same UUID is
        // replaced.
        reloadMail();
        mailboxCache.put(ownerUUID, this);
    }

    /**
     * Reload all the mail from the database for this mailbox.
     */
    @Override
    public void reloadMail() {
        // With both modules off, nothing is read, no row is created and no event fires.
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled()) {
            try {
                SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MAILBOX);
                database.ensureConnected();
                ResultSet resultSet = database.executeQuery("SELECT * FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE OwnerUUID = ?", ownerUUID.toString());
                // The list is cleared only after the query succeeds, so a failed query keeps the
                // previous mails.
                mails.clear();
                if (resultSet.next()) {
                    try {
                        JSONObject json = JSONObject.toJSONObject(resultSet.getString("JSONData"));
                        // Owner name is chosen in this order: the online player's name, then the
                        // stored name, then the offline player's name, then "{unknown}".
                        ownerName = Bukkit.getPlayer(ownerUUID) != null ? Bukkit.getPlayer(ownerUUID).getName() : json.getString("OwnerName");
                        if (ownerName == null || ownerName.equals("{unknown}")) {
                            ownerName = Bukkit.getOfflinePlayer(ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(ownerUUID).getName() : "{unknown}";
                        }
                        ((List<JSONObject>) json.getJSONArray("Mails")).stream()
                                .map(jo -> ItemMail.deserialize(jo))
                                .filter(mail -> mail != null)
                                .forEach(mails::add);
                    } catch (JSONParseException e) {
                        // On a parse error the mailbox stays empty and the owner name keeps its
                        // earlier value. The loaded event still fires.
                        Map placeholders = MessageUtil.getDefaultPlaceholders();
                        placeholders.put("{uuid}", ownerUUID.toString());
                        placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
                        Messages.sendConsoleFormattedMessage("LoadingMainBoxJSONObjectFailed", placeholders);
                    }
                } else {
                    ownerName = Bukkit.getOfflinePlayer(ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(ownerUUID).getName() : "{unknown}";
                    // A missing row is created at once with an empty mail list, so later UPDATEs
                    // in saveMail can match it.
                    database.executeUpdate("INSERT INTO " + DatabaseTable.MAILBOX.getDisplayName() + "(OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?)", ownerUUID.toString(), ownerName, serialize().toJSONString());
                    Map placeholders = MessageUtil.getDefaultPlaceholders();
                    placeholders.put("{player}", Bukkit.getPlayer(ownerUUID) != null ? Bukkit.getPlayer(ownerUUID).getName() : Messages.getMessage("Unknown"));
                    placeholders.put("{uuid}", ownerUUID.toString());
                    Messages.sendConsoleFormattedMessage("NewMainBoxCreated", placeholders);
                }
                // runTask fires the event on the main thread on a later tick, so listeners run
                // after this method has returned.
                Bukkit.getScheduler().runTask(Main.getInstance(), () -> {
                    Bukkit.getPluginManager().callEvent(new MailboxDataLoadedEvent(this));
                });
            } catch (SQLException ex) {
                DatabaseManager.getDatabase(DatabaseType.MAILBOX).handleError(ex, "ExecuteQueryFailed", true);
            }
        }
    }

    /**
     * Check itemmails for this mailbox.
     */
    @Override
    public void checkMails() {
        boolean autoDelete = ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-Expired-Mails");
        boolean changed = false;
        List list = new ArrayList<>();
        for (ItemMail mail : mails) {
            if (mail.isExpired() && !mail.getItemMailState().equals(ItemMailState.EXPIRED) && !mail.isPickedUp()) {
                mail.setItemMailState(ItemMailState.EXPIRED);
                MessageSender.sendMailExpiredNotice(mail.getOwnerUUID(), mail);
                changed = true;
                list.add(mail.getMailUID());
            } else if (mail.isPickedUp() && autoDelete) {
                list.add(mail.getMailUID());
            }
        }
        if (autoDelete) {
            // When auto-delete is on, both mails that just expired and mails already picked up are
            // removed, and removeMail saves. An empty list saves nothing. Otherwise only newly
            // expired mails cause a save.
            removeMail(list.stream().mapToLong(uid -> (long) uid).toArray());
        } else if (changed) {
            saveMail(null);
        }
    }

    /**
     * Remove item mail in the mailbox.
     *
     * @param ids mail ids
     */
    @Override
    public void removeMail(long... ids) {
        boolean changed = false;
        for (long id : ids) {
            for (ItemMail mail : (List<ItemMail>) mails) {
                if (mail.getMailUID() == id) {
                    // Breaking right after the remove stops the for-each before it goes on over
                    // the changed list, which would otherwise throw
                    // ConcurrentModificationException. Each id removes at most one mail, and ids
                    // that match nothing are ignored.
                    mails.remove(mail);
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            saveMail(null);
        }
    }

    /**
     * Generate an unique mail ID in this mailbox.
     *
     * @return unique mail ID
     */
    @Override
    public long makeMailUID() {
        // Reloading first replaces the in-memory list with the stored one, so mails added or
        // removed but not saved are dropped here.
        reloadMail();
        // Returns the smallest positive ID not in use. For example, IDs 1, 2 and 4 give 3, and an
        // empty mailbox gives 1.
        long mailUID = 1;
        List<Long> ids = (List<Long>) mails.stream().map(ItemMail::getMailUID).collect(Collectors.toList());
        while (ids.contains(mailUID)) {
            mailUID++;
        }
        return mailUID;
    }

    /**
     * Save this mailbox.
     *
     * @return true when this mailbox is saved successfully
     */
    @Override
    public boolean saveMail(String value) {
        if (ModuleSwitch.GLOBALMARKET.isEnabled() || ModuleSwitch.MAILBOX.isEnabled()) {
            try {
                // Keeps the SQLException handler below valid for the compiler
                if (false) {
                    throw (SQLException) null;
                }
                SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MAILBOX);
                database.ensureConnected();
                // Returns true only when an existing row was updated. It returns false when no row
                // matches or both modules are off.
                return database.executeUpdate("UPDATE " + DatabaseTable.MAILBOX.getDisplayName() + " SET JSONData = ? WHERE OwnerUUID = ?", serialize().toJSONString(), ownerUUID.toString()) > 0;
            } catch (SQLException ex) {
                DatabaseManager.getDatabase(DatabaseType.MAILBOX).handleError(ex, "ExecuteUpdateFailed", true);
            }
        }
        return false;
    }

    /**
     * Download this mailbox's data as a file.
     *
     * @param folder file to write the data to
     * @return true if it is downloaded successfully
     */
    @Override
    public boolean download(File folder) {
        try {
            // The given path is used as the target file itself. The serialized mailbox is stored
            // under the key "Data".
            YamlConfiguration config = new YamlConfiguration();
            config.set("Data", serialize());
            config.save(folder);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Get the mailbox's owner name.
     *
     * @return owner name
     */
    @Override
    public String getOwnerName() {
        // "{unknown}" is the stored marker for a name that could not be resolved, and it is shown
        // as the localized Unknown message.
        return ownerName != null && !ownerName.equals("{unknown}") ? ownerName : Messages.getMessage("Unknown");
    }

    /**
     * Add an item mail in this mailbox.
     *
     * @param ownerUUID owner uuid
     * @param ownerName owner name
     * @param type item mail type
     * @param additionalData additional data
     * @param sendTime send time
     * @param item mail content
     * @return added item mail
     */
    @Override
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long additionalData, long sendTime, ItemStack item) {
        long makeMailUID = makeMailUID();
        ItemMail newMail = new ItemMail(makeMailUID, ownerUUID, ownerName, type, additionalData, sendTime, item);
        mails.add(newMail);
        saveMail(null);
        return newMail;
    }

    /**
     * Add an item mail in this mailbox.
     *
     * @param ownerUUID owner uuid
     * @param ownerName owner name
     * @param type item mail type
     * @param additionalData additional data
     * @param sendTime send time
     * @param item mail content
     * @param senderUUID sender uuid
     * @param senderName sender name
     * @return added item mail
     */
    @Override
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long additionalData, long sendTime, ItemStack item, UUID senderUUID, String senderName) {
        long makeMailUID = makeMailUID();
        ItemMail newMail = new ItemMail(makeMailUID, ownerUUID, ownerName, type, additionalData, sendTime, item);
        newMail.setSenderUUID(senderUUID);
        newMail.setSenderName(senderName);
        mails.add(newMail);
        saveMail(null);
        return newMail;
    }

    /**
     * Add Item Mail in this mailbox.
     *
     * @param ownerUUID Owner UUID
     * @param ownerName Owner Name
     * @param type ItemMailType
     * @param additionalData Additional Data
     * @param sendTime Send Time
     * @param item Mailed Items
     * @param senderUUID Sender UUID
     * @param senderName Sender Name
     * @param amount amount
     * @return Added ItemMail
     */
    @Override
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long additionalData, long sendTime, ItemStack item, UUID senderUUID, String senderName, int amount) {
        long makeMailUID = makeMailUID();
        // The stack size is clamped to 1..64, so 0 becomes 1 and 100 becomes 64. The caller's
        // ItemStack is changed in place.
        if (amount > 64) {
            amount = 64;
        } else if (amount < 1) {
            amount = 1;
        }
        item.setAmount(amount);
        ItemMail newMail = new ItemMail(makeMailUID, ownerUUID, ownerName, type, additionalData, sendTime, item);
        newMail.setSenderUUID(senderUUID);
        newMail.setSenderName(senderName);
        mails.add(newMail);
        saveMail(null);
        return newMail;
    }

    /**
     * Find out an item mail in this mailbox.
     *
     * @param mailUID unique mail ID
     * @return an item mail matches the unique mail ID
     */
    @Override
    public ItemMail getItemMail(long mailUID) {
        return (ItemMail) mails.stream()
                .filter(mail -> mail.getMailUID() == mailUID)
                .findFirst().orElse(null);
    }

    /**
     * Get the data of mailbox as a JSONObject.
     *
     * @return the data of mailbox as a JSONObject
     */
    @Override
    public JSONObject serialize() {
        JSONObject jsonData = new JSONObject();
        jsonData.put("OwnerUUID", ownerUUID.toString());
        jsonData.put("OwnerName", ownerName);
        JSONArray jArray = new JSONArray();
        // The list is copied before streaming and null entries are skipped, so a mailbox with no
        // mails serializes to an empty Mails array.
        new ArrayList<>(mails).stream().filter(mail -> mail != null).forEach(mail -> jArray.add(mail.serialize()));
        jsonData.put("Mails", jArray);
        return jsonData;
    }

    public static void clearCache() {
        mailboxCache.clear();
    }

    /**
     * Writes mailbox data to the database. Only when insert is true is a missing row
     * inserted, the cached mailbox dropped and success reported.
     */
    public static boolean saveMailboxData(JSONObject mailboxData, boolean insert) {
        try {
            SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MAILBOX);
            // When insert is false, nothing is written and false is returned.
            if (insert) {
                int result = database.executeUpdate("UPDATE " + DatabaseTable.MAILBOX.getDisplayName() + " SET OwnerName = ?, JSONData = ? WHERE OwnerUUID = ?", mailboxData.getString("OwnerName"), mailboxData.toJSONString(), mailboxData.getString("OwnerUUID"));
                if (result > 0) {
                    // Dropping the cache entry makes the next getMailbox build a fresh mailbox
                    // from the row just written, instead of returning stale cached data.
                    PlayerMailbox.getMailboxCache().keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(mailboxData.getString("OwnerUUID")));
                    return true;
                } else {
                    result = database.executeUpdate("INSERT INTO " + DatabaseTable.MAILBOX.getDisplayName() + "(OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?)", mailboxData.getString("OwnerUUID"), mailboxData.getString("OwnerName"), mailboxData.toJSONString());
                    if (result > 0) {
                        PlayerMailbox.getMailboxCache().keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(mailboxData.getString("OwnerUUID")));
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static PlayerMailbox getMailbox(UUID ownerUUID) {
        return getMailbox(ownerUUID, false);
    }

    /**
     * Find a mailbox by owner name or UUID, first in the cache, then in the database.
     */
    public static PlayerMailbox findMailbox(String user) {
        // The cache is matched by owner name or UUID text, ignoring case. Owners with an unknown
        // name compare against the localized Unknown message.
        PlayerMailbox mailbox = mailboxCache.values().stream()
                .filter(cm -> cm.getOwnerName().equalsIgnoreCase(user) || cm.getOwnerUUID().toString().equalsIgnoreCase(user))
                .findFirst().orElse(null);
        if (mailbox != null) {
            return mailbox;
        } else {
            // not cached: look it up in the database
            if (containsIllegalCharacters(user)) {
                return null;
            } else {
                try {
                    SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MAILBOX);
                    database.ensureConnected();
                    ResultSet resultSet = null;
                    // The stored JSON text is searched for the owner name first. Only if that
                    // finds nothing is the input compared with the OwnerUUID column.
                    resultSet = database.executeQuery("SELECT OwnerUUID FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE JSONData LIKE ?", "%\"OwnerName\":\"" + user + "\"%");
                    if (resultSet.next()) {
                        // A stored OwnerUUID that is not valid UUID text makes UUID.fromString
                        // throw IllegalArgumentException, which the SQLException handler does not
                        // catch.
                        return getMailbox(UUID.fromString(resultSet.getString("OwnerUUID")), false);
                    } else {
                        resultSet = database.executeQuery("SELECT OwnerUUID FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE OwnerUUID = ?", user);
                        if (resultSet.next()) {
                            return getMailbox(UUID.fromString(resultSet.getString("OwnerUUID")), false);
                        }
                    }
                } catch (SQLException ex) {
                    DatabaseManager.getDatabase(DatabaseType.MAILBOX).handleError(ex, "ExecuteQueryFailed", true);
                }
            }
            return null;
        }
    }

    /**
     * Get the cached mailbox of a player, or create it.
     *
     * @param ownerUUID owner uuid
     * @param reload reload data or not
     * @return mailbox for this player
     */
    public static PlayerMailbox getMailbox(UUID ownerUUID, boolean reload) {
        // On a cache hit, the data is reloaded only when asked. On a miss, the constructor loads
        // the mailbox and adds it to the cache.
        if (mailboxCache.containsKey(ownerUUID)) {
            PlayerMailbox mailbox = (PlayerMailbox) mailboxCache.get(ownerUUID);
            if (reload) {
                mailbox.reloadMail();
            }
            return mailbox;
        } else {
            return new PlayerMailbox(ownerUUID);
        }
    }

    /**
     * Get all mailbox's owner.
     *
     * @return all mailbox's owner
     */
    public static Map getAllOwners() {
        Map map = new HashMap<>();
        try {
            SqliteDatabase database = DatabaseManager.getDatabase(DatabaseType.MAILBOX);
            database.ensureConnected();
            ResultSet resultSet = database.executeQuery("SELECT * FROM " + DatabaseTable.MAILBOX.getDisplayName());
            while (resultSet.next()) {
                try {
                    // A row with a bad UUID is logged and skipped, so one broken row does not stop
                    // the rest. A failed query returns whatever was collected so far, possibly an
                    // empty map.
                    map.put(UUID.fromString(resultSet.getString("OwnerUUID")), resultSet.getString("OwnerName"));
                } catch (Exception ex) {
                    DatabaseManager.getDatabase(DatabaseType.MAILBOX).handleError(ex, "ExecuteQueryFailed", false);
                }
            }
        } catch (SQLException ex) {
            DatabaseManager.getDatabase(DatabaseType.MAILBOX).handleError(ex, "ExecuteQueryFailed", true);
        }
        return map;
    }

    /**
     * Determine whether the username has invalid characters
     *
     * @param username to be detected
     * @return true if the username contains any of them
     */
    private static boolean containsIllegalCharacters(String username) {
        return illegalCharacters.stream().anyMatch(str -> username.toLowerCase().contains(str));
    }

    /**
     * This returns the live cache, so removals made through it, as in saveMailboxData, affect all
     * later lookups.
     */
    public static Map getMailboxCache() {
        return mailboxCache;
    }

    static {
        // Matching is by substring, so one listed symbol anywhere in the name rejects it.
        illegalCharacters = Arrays.asList(new String[]{"/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":"});
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public List getItemMails() {
        // This is the live list. Changes made through it are only persisted by a later saveMail.
        return mails;
    }

    @Override
    public String getKey() {
        return key;
    }
}
