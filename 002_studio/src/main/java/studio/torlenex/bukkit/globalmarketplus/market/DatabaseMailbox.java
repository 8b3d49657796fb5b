/*
 * Keeps one player's item mails in memory, backed by one MySQL row per owner that holds the mails
 * as JSON plus a Keyword column. A static cache maps each owner UUID to its instance, and the
 * constructor adds the instance once its first load is done. reloadMail reads the row, or inserts
 * an empty one if none exists, rebuilds the list, refreshes mailbox GUIs when the set of UIDs
 * changed, and defers a loaded event. saveMail writes only if the stored Keyword still equals the
 * last one this instance saw, then adopts a new random keyword, so a write based on stale data
 * returns false. Every method that reads or changes the list locks on the list itself, and
 * getItemMails hands out copies.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import com.bradavan.lib.json.JSONArray;
import com.bradavan.lib.json.JSONObject;
import com.bradavan.lib.json.parser.JSONParseException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Mailbox;
import studio.torlenex.bukkit.globalmarketplus.api.event.MailboxDataLoadedEvent;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.config.ProtectedConfig;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.gui.model.GUIType;
import studio.torlenex.bukkit.globalmarketplus.listener.InventoryGuiListener;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailState;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;
import studio.torlenex.bukkit.globalmarketplus.reload.Scheduler;

public final class DatabaseMailbox
implements Mailbox {
    /**
     * One instance per owner UUID. The constructor adds entries, clearCache empties the map, and
     * saveMailbox evicts the entry for the owner it wrote. A plain HashMap with no locking of its
     * own.
     */
    private static final Map<UUID, DatabaseMailbox> mailboxCache = new HashMap<>();
    private final UUID ownerUUID;
    private final List<ItemMail> mails;
    /**
     * The Keyword column value last read or written by this instance. saveMail's conditional
     * UPDATE matches on it.
     */
    private String keyword;
    /**
     * Set at the end of a successful reloadMail. getMailbox and findMailbox compare it with the
     * auto-refresh interval to decide when to reload.
     */
    private long lastRefreshTime;
    /**
     * May hold the literal "{unknown}" when no name could be found. getOwnerName turns that value,
     * or null, into the localized Unknown message.
     */
    private String ownerName;
    // Characters that may not appear in a name used for a database lookup
    private static final Collection forbiddenNameCharacters = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");

    /**
     * The list is loaded, and a database row inserted if none exists, before the instance goes
     * into the cache, so cached instances have already attempted a load.
     */
    public DatabaseMailbox(UUID ownerUUID) {
        this.mails = new ArrayList<ItemMail>();
        this.ownerUUID = ownerUUID;
        this.reloadMail();
        mailboxCache.put(ownerUUID, this);
    }

    @Override
    public void reloadMail() {
        // Holds the mail UIDs from before the reload, compared afterwards to decide whether open
        // mailbox GUIs need a refresh.
        List cancelUIDs;
        List list = this.mails;
        // Locks the same monitor as removeMail, addMail, verifyItemMail and getItemMails, so no
        // reader sees the list half cleared and refilled.
        synchronized (list) {
            // With both modules disabled nothing is read: the list keeps its contents and
            // lastRefreshTime is not updated.
            if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.MAILBOX.isEnabled()) {
                try {
                    MySqlDatabase conn = MySqlDatabase.getInstance();
                    conn.ensureConnected();
                    QueryResult result = conn.executeQuery("SELECT * FROM " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + " WHERE OwnerUUID = ?", this.ownerUUID.toString());
                    Throwable throwable = null;
                    try {
                        // Snapshot taken before clear(); it is the only record of the previous
                        // contents.
                        cancelUIDs = this.mails.stream().map(mail -> mail.getMailUID()).collect(Collectors.toList());
                        this.mails.clear();
                        if (result.next()) {
                            try {
                                this.keyword = result.getString("Keyword");
                                JSONObject object = JSONObject.toJSONObject(result.getString("JSONData"));
                                // A live player's name is used first, then the OwnerName stored in
                                // the JSON, then the server's offline-player name, and finally the
                                // "{unknown}" marker.
                                this.ownerName = Bukkit.getPlayer(this.ownerUUID) != null ? Bukkit.getPlayer(this.ownerUUID).getName() : object.getString("OwnerName");
                                if (this.ownerName == null || this.ownerName.equals("{unknown}")) {
                                    this.ownerName = Bukkit.getOfflinePlayer(this.ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(this.ownerUUID).getName() : "{unknown}";
                                }
                                // Each JSON entry is deserialized on its own; entries that yield
                                // null are dropped rather than failing the whole load.
                                object.getJSONArray("Mails").stream().map(m -> ItemMail.deserialize(m)).filter(m -> m != null).forEach(this.mails::add);
                            }
                            catch (JSONParseException ex) {
                                // On a JSON parse failure the list stays empty from the clear
                                // above, but the keyword read just before is kept, and the GUI
                                // check and loaded event below still run.
                                Map<String, Object> placeholders = MessageManager.getPlaceholders();
                                placeholders.put("{uuid}", this.ownerUUID.toString());
                                placeholders.put("{exception}", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
                                MessageSender.sendMessage("LoadingMainBoxJSONObjectFailed", placeholders);
                            }
                        } else {
                            // No row for this owner yet. A new row is inserted with a fresh random
                            // keyword and the serialized empty list, e.g.
                            // {"OwnerUUID":"…","OwnerName":"Steve","Mails":[]}.
                            this.ownerName = Bukkit.getOfflinePlayer(this.ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(this.ownerUUID).getName() : "{unknown}";
                            String uniqueKeyword = UUID.randomUUID().toString();
                            this.keyword = uniqueKeyword;
                            conn.executeUpdate("INSERT INTO " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + "(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", new Object[]{this.ownerUUID.toString(), this.ownerName, this.serialize().toJSONString(), uniqueKeyword});
                            Map<String, Object> placeholders = MessageManager.getPlaceholders();
                            placeholders.put("{player}", Bukkit.getPlayer(this.ownerUUID) != null ? Bukkit.getPlayer(this.ownerUUID).getName() : MessageSender.getMessage("Unknown"));
                            placeholders.put("{uuid}", this.ownerUUID.toString());
                            MessageSender.sendMessage("NewMainBoxCreated", placeholders);
                        }
                        // List.equals compares order too. For example, before [1, 2] and after [1,
                        // 2, 3] differ, so MAIL_BOX GUIs are refreshed; an identical reload
                        // triggers none.
                        if (!cancelUIDs.equals(this.mails.stream().map(mail -> mail.getMailUID()).collect(Collectors.toList()))) {
                            InventoryGuiListener.refreshGuis(GUIType.MAIL_BOX);
                        }
                        // The event is handed to the Scheduler with zero delay instead of being
                        // called inline, so listeners are not run from inside this method's lock.
                        Scheduler.runLater(() -> Bukkit.getPluginManager().callEvent(new MailboxDataLoadedEvent(this)), 0L);
                        this.lastRefreshTime = System.currentTimeMillis();
                    }
                    catch (Throwable t) {
                        throwable = t;
                        throw t;
                    }
                    finally {
                        if (result != null) {
                            if (throwable != null) {
                                try {
                                    result.close();
                                }
                                catch (Throwable t) {
                                    throwable.addSuppressed(t);
                                }
                            } else {
                                result.close();
                            }
                        }
                    }
                }
                catch (SQLException | NullPointerException ex) {
                    // SQLException and NullPointerException are both passed to handleError and not
                    // rethrown; lastRefreshTime then keeps its old value.
                    MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
                }
            }
        }
    }

    @Override
    public void checkMails() {
        // When enabled, picked-up mails and newly expired mails are deleted; otherwise newly
        // expired mails are only marked EXPIRED.
        boolean deleteImmediately = ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-Expired-Mails");
        boolean ifExpired = false;
        ArrayList<Long> cancelUIDs = new ArrayList<Long>();
        for (ItemMail mail : this.getItemMails()) {
            // Only mails expiring for the first time and not yet picked up are handled here: each
            // is marked, its owner notified, and its UID queued.
            if (mail.isExpired() && !mail.getItemMailState().equals(ItemMailState.EXPIRED) && !mail.isPickedUp()) {
                mail.setItemMailState(ItemMailState.EXPIRED);
                MarketUtils.notifyMailExpired(mail.getOwnerUUID(), mail);
                ifExpired = true;
                cancelUIDs.add(mail.getMailUID());
                continue;
            }
            // A picked-up mail is queued for deletion only when auto-delete is on.
            if (!mail.isPickedUp() || !deleteImmediately) continue;
            cancelUIDs.add(mail.getMailUID());
        }
        // Example: mail 1 newly expired, mail 2 picked up, mail 3 active. With auto-delete on, 1
        // and 2 are removed and saved. With it off, only 1 changes state and the list is saved
        // because something expired.
        if (deleteImmediately) {
            this.removeMail(true, cancelUIDs.stream().mapToLong(l -> l).toArray());
        } else if (ifExpired) {
            this.saveMail(UUID.randomUUID().toString());
        }
    }

    @Override
    public void removeMail(boolean autoSave, long ... mailUIDs) {
        List list = this.mails;
        synchronized (list) {
            boolean removed = false;
            for (long mailUID : mailUIDs) {
                Iterator iterator = this.mails.iterator();
                while (iterator.hasNext()) {
                    ItemMail mail = (ItemMail)iterator.next();
                    if (mail.getMailUID() != mailUID) continue;
                    // The mail is removed from the list directly, and the break right after it
                    // stops the iterator from being advanced again.
                    this.mails.remove(mail);
                    removed = true;
                    break;
                }
            }
            // Saves only when at least one mail was actually removed, so a call with no matching
            // UIDs writes nothing.
            if (removed && autoSave) {
                this.saveMail(UUID.randomUUID().toString());
            }
        }
    }

    @Override
    public long makeMailUID() {
        // Reloads first so that UIDs of mails added through the database since the last load are
        // also avoided.
        this.reloadMail();
        List uids = this.getItemMails().stream().map(ItemMail::getMailUID).collect(Collectors.toList());
        // Picks the smallest positive UID not in use. For example, [1, 2, 4] gives 3, and an empty
        // mailbox gives 1.
        long baseUID = 1L;
        while (uids.contains(baseUID)) {
            ++baseUID;
        }
        return baseUID;
    }

    @Override
    public boolean saveMail(String identificationKeyword) {
        if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.MAILBOX.isEnabled()) {
            try {
                MySqlDatabase conn = MySqlDatabase.getInstance();
                conn.ensureConnected();
                // With either keyword null the row is overwritten unconditionally with a random
                // Keyword, and the in-memory keyword is left unchanged.
                if (identificationKeyword == null || this.keyword == null) {
                    return conn.executeUpdate("UPDATE " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + " SET JSONData = ?, Keyword = ? WHERE OwnerUUID = ?", this.serialize().toJSONString(), UUID.randomUUID().toString(), this.ownerUUID.toString()) > 0;
                }
                // If another writer changed the Keyword since this instance last read or saved, no
                // row matches and the result is false.
                boolean keywordUpdated = conn.executeUpdate("UPDATE " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + " SET JSONData = ?, Keyword = ? WHERE OwnerUUID = ? AND Keyword = ?", this.serialize().toJSONString(), identificationKeyword, this.ownerUUID.toString(), this.keyword) > 0;
                if (keywordUpdated) {
                    this.keyword = identificationKeyword;
                }
                return keywordUpdated;
            }
            catch (SQLException ex) {
                MySqlDatabase.getInstance().handleError(ex, "ExecuteUpdateFailed", true);
            }
        }
        return false;
    }

    @Override
    public boolean download(File file) {
        // Writes the same JSON that saveMail stores under the YAML key "Data". An IOException
        // prints a stack trace and returns false.
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("Data", this.serialize());
            yaml.save(file);
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean verifyItemMail(ItemMail mail) {
        boolean bl;
        List list = this.mails;
        synchronized (list) {
            long uid = mail.getMailUID();
            ItemMail verifyMail = this.mails.stream().filter(m -> m.getMailUID() == uid).findFirst().orElse(null);
            bl = verifyMail != null ? verifyMail.equals(mail) : false;
        }
        return bl;
    }

    @Override
    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    @Override
    public String getOwnerName() {
        return this.ownerName == null || this.ownerName.equals("{unknown}") ? MessageSender.getMessage("Unknown") : this.ownerName;
    }

    @Override
    public String getKey() {
        return this.keyword;
    }

    /**
     * Returns null for operators without touching the list. Otherwise it may evict one mail to
     * make room, clamps the quantity, appends the new mail and saves. The mail is returned whether
     * or not the save succeeds.
     */
    @Override
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType itemMailType, long createTime, long expiryTime, ItemStack itemStack, UUID senderUUID, String senderName, int quantity) {
        List list = this.mails;
        synchronized (list) {
            ItemMail mail;
            if (MarketUtils.isOperator(ownerUUID)) {
                return null;
            }
            // Taken before any eviction, so the UID of a mail dropped below is not reused by this
            // call. makeMailUID reloads the list; that works under this lock because Java monitors
            // are reentrant.
            long mailUID = this.makeMailUID();
            if (MarketUtils.isMailboxFull(this)) {
                // Make room by dropping a picked-up or expired mail, or else the last one
                mail = this.mails.stream().filter(m -> m.isPickedUp() || m.isExpired()).findFirst().orElse(null);
                long uid;
                // With no picked-up or expired mail, the last mail in list order is dropped
                // instead.
                if (mail == null) {
                    mail = this.mails.get(this.mails.size() - 1);
                    uid = mail.getMailUID();
                } else {
                    uid = mail.getMailUID();
                }
                this.mails.removeIf(m -> m.getMailUID() == uid);
                MarketUtils.notifyMailAutoDeleted(ownerUUID, mail);
            }
            // Clamps the amount to 1 through the item's maximum stack size. For example, 100 with
            // max 64 becomes 64, and 0 becomes 1. setAmount changes the ItemStack passed in.
            if (quantity > itemStack.getMaxStackSize()) {
                quantity = itemStack.getMaxStackSize();
            } else if (quantity < 1) {
                quantity = 1;
            }
            itemStack.setAmount(quantity);
            mail = new ItemMail(mailUID, ownerUUID, ownerName, itemMailType, createTime, expiryTime, itemStack);
            mail.setSenderUUID(senderUUID);
            mail.setSenderName(senderName);
            this.mails.add(mail);
            this.saveMail(UUID.randomUUID().toString());
            return mail;
        }
    }

    @Override
    public ItemMail getItemMail(long mailUID) {
        return this.getItemMails().stream().filter(mail -> mail.getMailUID() == mailUID).findFirst().orElse(null);
    }

    @Override
    public List<ItemMail> getItemMails() {
        ArrayList<ItemMail> mails;
        List list = this.mails;
        synchronized (list) {
            mails = new ArrayList<ItemMail>(this.mails);
        }
        return mails;
    }

    @Override
    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        object.put("OwnerUUID", this.ownerUUID.toString());
        object.put("OwnerName", Bukkit.getOfflinePlayer(this.ownerUUID).getName() != null ? Bukkit.getOfflinePlayer(this.ownerUUID).getName() : this.ownerName);
        JSONArray mails = new JSONArray();
        new ArrayList<>(this.mails).stream().filter(mail -> mail != null).forEach(mail -> mails.add(mail.serialize()));
        object.put("Mails", mails);
        return object;
    }

    /**
     * The next getOrCreateMailbox for any owner then builds a new instance and loads it from the
     * database.
     */
    public static void clearCache() {
        mailboxCache.clear();
    }

    /**
     * With createIfNonexistent true an UPDATE of the owner's row is tried first. With false, or
     * when no row was updated, a new row is inserted. Either success evicts the cached instance,
     * compared as UUID strings ignoring case, so the next lookup reloads. Any exception prints a
     * stack trace and returns false.
     */
    public static boolean saveMailbox(JSONObject object, boolean createIfNonexistent) {
        try {
            MySqlDatabase conn = MySqlDatabase.getInstance();
            int updatedRows = createIfNonexistent ? conn.executeUpdate("UPDATE " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + " SET OwnerName = ?, JSONData = ?, Keyword = ? WHERE OwnerUUID = ?", object.getString("OwnerName"), object.toJSONString(), UUID.randomUUID().toString(), object.getString("OwnerUUID")) : 0;
            if (updatedRows > 0) {
                mailboxCache.keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(object.getString("OwnerUUID")));
                return true;
            }
            if (conn.executeUpdate("INSERT INTO " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + "(OwnerUUID, OwnerName, JSONData, Keyword) VALUES(?, ?, ?, ?)", object.getString("OwnerUUID"), object.getString("OwnerName"), object.toJSONString(), UUID.randomUUID().toString()) > 0) {
                mailboxCache.keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(object.getString("OwnerUUID")));
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static DatabaseMailbox getMailbox(UUID uuid) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        DatabaseMailbox mailbox = DatabaseMailbox.getOrCreateMailbox(uuid, false);
        // An interval of -1 turns refreshing off. Example: with 30 seconds the limit is 30000 ms,
        // so lastRefreshTime 1000 and now 32000 give 31000 < 32000 and a reload.
        if (config.getBoolean("MySQL-Storage.Auto-Refresh.Enabled") && mailbox != null && config.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") != -1.0 && mailbox.lastRefreshTime + config.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") * 1000.0 < System.currentTimeMillis()) {
            mailbox.reloadMail();
        }
        return mailbox;
    }

    /**
     * Checks cached instances first by owner name or UUID string, ignoring case, and applies the
     * same auto-refresh rule as getMailbox. Names containing any listed character return null
     * before any query runs. Matches found in the database go through getMailbox, so they are
     * cached. Returns null when nothing matches or on SQL error.
     */
    public static DatabaseMailbox findMailbox(String name) {
        ProtectedConfig config = ConfigFile.CONFIG.getProtectedConfig();
        // getOwnerName can return the localized Unknown message, so a mailbox with no known name
        // matches a search for that text.
        DatabaseMailbox cachedMailbox = (DatabaseMailbox)mailboxCache.values().stream().filter(mailbox -> mailbox.getOwnerName().equalsIgnoreCase(name) || mailbox.getOwnerUUID().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (cachedMailbox != null) {
            if (config.getBoolean("MySQL-Storage.Auto-Refresh.Enabled") && config.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") != -1.0 && cachedMailbox.lastRefreshTime + config.getDouble("MySQL-Storage.Auto-Refresh.Mailbox") * 1000.0 < System.currentTimeMillis()) {
                cachedMailbox.reloadMail();
            }
            return cachedMailbox;
        }
        if (DatabaseMailbox.containsForbiddenCharacter(name)) {
            return null;
        }
        try {
            MySqlDatabase conn = MySqlDatabase.getInstance();
            conn.ensureConnected();
            // Look the owner up by the name stored in the mailbox JSON first, then by UUID
            QueryResult result = conn.executeQuery("SELECT OwnerUUID FROM " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + " WHERE JSONData LIKE ?", "%\"OwnerName\":\"" + name + "\"%");
            Throwable throwable = null;
            try {
                if (result.next()) {
                    UUID uuid = UUID.fromString(result.getString("OwnerUUID"));
                    DatabaseMailbox databaseMailbox = DatabaseMailbox.getMailbox(uuid);
                    return databaseMailbox;
                }
                // Second lookup: the name is compared as-is with the OwnerUUID column, for a
                // caller passing a UUID string.
                QueryResult result2 = conn.executeQuery("SELECT OwnerUUID FROM " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX) + " WHERE OwnerUUID = ?", name);
                Throwable throwable2 = null;
                try {
                    if (result2.next()) {
                        DatabaseMailbox databaseMailbox = DatabaseMailbox.getMailbox(UUID.fromString(result2.getString("OwnerUUID")));
                        return databaseMailbox;
                    }
                }
                catch (Throwable throwable3) {
                    throwable2 = throwable3;
                    throw throwable3;
                }
                finally {
                    if (result2 != null) {
                        if (throwable2 != null) {
                            try {
                                result2.close();
                            }
                            catch (Throwable throwable4) {
                                throwable2.addSuppressed(throwable4);
                            }
                        } else {
                            result2.close();
                        }
                    }
                }
            }
            catch (Throwable throwable5) {
                throwable = throwable5;
                throw throwable5;
            }
            finally {
                if (result != null) {
                    if (throwable != null) {
                        try {
                            result.close();
                        }
                        catch (Throwable throwable6) {
                            throwable.addSuppressed(throwable6);
                        }
                    } else {
                        result.close();
                    }
                }
            }
        }
        catch (SQLException ex) {
            MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return null;
    }

    /**
     * The reload flag only matters for a cached instance; a new instance loads in its constructor
     * either way.
     */
    public static DatabaseMailbox getOrCreateMailbox(UUID uuid, boolean reload) {
        if (mailboxCache.containsKey(uuid)) {
            DatabaseMailbox mailbox = (DatabaseMailbox)mailboxCache.get(uuid);
            if (reload) {
                mailbox.reloadMail();
            }
            return mailbox;
        }
        return new DatabaseMailbox(uuid);
    }

    /**
     * Returns every owner UUID mapped to the OwnerName column. A row whose UUID fails to parse is
     * reported with handleError and skipped. The map is empty if the query itself fails.
     */
    public static Map loadOwnerNames() {
        HashMap names = new HashMap();
        try {
            MySqlDatabase conn = MySqlDatabase.getInstance();
            conn.ensureConnected();
            QueryResult result = conn.executeQuery("SELECT * FROM " + conn.getTableName(StorageType.MAILBOX, MySqlTable.MAILBOX));
            Throwable throwable = null;
            try {
                while (result.next()) {
                    try {
                        names.put(UUID.fromString(result.getString("OwnerUUID")), result.getString("OwnerName"));
                    }
                    catch (Exception ex) {
                        MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", false);
                    }
                }
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                if (result != null) {
                    if (throwable != null) {
                        try {
                            result.close();
                        }
                        catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    } else {
                        result.close();
                    }
                }
            }
        }
        catch (SQLException ex) {
            MySqlDatabase.getInstance().handleError(ex, "ExecuteQueryFailed", true);
        }
        return names;
    }

    /**
     * True if the name contains any listed character. For example, "a'b" is true and "Steve_1" is
     * false.
     */
    private static boolean containsForbiddenCharacter(String name) {
        return forbiddenNameCharacters.stream().anyMatch(c -> name.toLowerCase().contains((CharSequence)c));
    }

    /**
     * Returns the cache map itself, not a copy, so changes made by callers change the cache.
     */
    public static Map getCache() {
        return mailboxCache;
    }
}
