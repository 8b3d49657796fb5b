/*
 * Keeps one mailbox of item mails per player UUID, loaded from and written back to a single row in
 * the mailbox table. That row holds the owner UUID, the owner name and a JSON document with the
 * mail list. getMailbox and findMailbox return instances from a shared static cache, and build a
 * new instance only on a miss. A new instance loads its row, or inserts an empty one, and then
 * registers itself in the cache. Changes to the mail list are persisted by rewriting the whole
 * JSON document through saveMail. Access to the list is guarded by locking on that list.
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
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.QueryResult;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.database.sql.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailState;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.PluginModule;

public final class PlayerMailbox implements Mailbox {

    /**
     * One instance per owner UUID. The constructor adds entries, clearCache empties the map, and
     * saveToDatabase evicts entries so the next lookup rebuilds the instance from the database.
     */
    private static final Map<UUID, PlayerMailbox> mailboxCache = new HashMap<>();
    private final UUID ownerUUID;
    /**
     * Doubles as the lock object for every read and write of the mail list. Callers get copies
     * through getItemMails, never this list itself.
     */
    private final List<ItemMail> mails = new ArrayList<>();
    private final String key = null;
    /**
     * May hold the literal "{unknown}" sentinel when no name could be resolved. getOwnerName turns
     * that into the localized "Unknown" message.
     */
    private String ownerName;
    // Characters rejected before a name is used in a database lookup
    private static final Collection<String> illegalCharacters = Arrays.asList(new String[] { "/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":" });

    /**
     * The cache entry is added only after reloadMail returns, so the instance is already loaded,
     * or its row created, when other lookups can see it.
     */
    public PlayerMailbox(UUID owner) {
        ownerUUID = owner;
        reloadMail();
        mailboxCache.put(owner, this);
    }

    @Override
    public void reloadMail() {
        synchronized (mails) {
            if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.MAILBOX.isEnabled())
            try {
                SQLiteDatabase db = SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX);
                db.checkConnection();
                try (QueryResult result = db.executeQuery("SELECT * FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE OwnerUUID = ?", ownerUUID.toString())) {
                    // The list is cleared before parsing, so a row whose JSON fails to parse
                    // leaves the mailbox empty rather than stale.
                    mails.clear();
                    if (result.next()) {
                        try {
                            JSONObject object = JSONObject.toJSONObject(result.getString("JSONData"));
                            // Name resolution order: the online player's name, then the stored
                            // OwnerName, then the offline player's name, then the "{unknown}"
                            // sentinel.
                            ownerName = (Bukkit.getPlayer(ownerUUID) != null) ? Bukkit.getPlayer(ownerUUID).getName() : object.getString("OwnerName");
                            if (ownerName == null || ownerName.equals("{unknown}"))
                                ownerName = (Bukkit.getOfflinePlayer(ownerUUID).getName() != null) ? Bukkit.getOfflinePlayer(ownerUUID).getName() : "{unknown}"; 
                            // Entries that ItemMail.deserialize turns into null are dropped
                            // silently instead of failing the whole load.
                            object.getJSONArray("Mails").stream().map(i -> ItemMail.deserialize(i)).filter(i -> (i != null)).forEach(mails::add);
                        } catch (JSONParseException e) {
                            Map map = MessageManager.getPlaceholders();
                            map.put("{uuid}", ownerUUID.toString());
                            map.put("{exception}", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "null");
                            MessageSender.sendMessage("LoadingMainBoxJSONObjectFailed", map);
                        }
                    } else {
                        // No row exists yet, so one is inserted at once, holding the serialized
                        // empty mail list. Later saveMail UPDATEs then have a row to match.
                        ownerName = (Bukkit.getOfflinePlayer(ownerUUID).getName() != null) ? Bukkit.getOfflinePlayer(ownerUUID).getName() : "{unknown}";
                        db.executeUpdate("INSERT INTO " + DatabaseTable.MAILBOX.getDisplayName() + "(OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?)", ownerUUID.toString(), ownerName, serialize().toJSONString());
                        Map map = MessageManager.getPlaceholders();
                        map.put("{player}", (Bukkit.getPlayer(ownerUUID) != null) ? Bukkit.getPlayer(ownerUUID).getName() : MessageSender.getMessage("Unknown"));
                        map.put("{uuid}", ownerUUID.toString());
                        MessageSender.sendMessage("NewMainBoxCreated", map);
                    } 
                    // The loaded event is handed to the scheduler with zero delay rather than
                    // fired inline, so it is dispatched by the scheduler outside this lock.
                    studio.torlenex.bukkit.globalmarketplus.reload.Scheduler.schedule(() -> Bukkit.getPluginManager().callEvent(new MailboxDataLoadedEvent(this)), 0L);
                } 
            } catch (SQLException|NullPointerException e) {
                // NullPointerException is caught together with SQLException, so a failure inside
                // the lookup is reported through the database error handler as well.
                SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX).handleError(e, "ExecuteQueryFailed", true);
            }
        } 
    }

    @Override
    public void checkMails() {
        boolean autoDelete = ConfigFile.MAILBOX.getProtectedConfig().getBoolean("Auto-Delete-Expired-Mails");
        boolean changed = false;
        List<Long> delete = new ArrayList<>();
        for (ItemMail i : getItemMails()) {
            // The EXPIRED state check makes each mail notify only once, and mails already picked
            // up are not treated as expired.
            if (i.isExpired() && !i.getItemMailState().equals(ItemMailState.EXPIRED) && !i.isPickedUp()) {
                i.setItemMailState(ItemMailState.EXPIRED);
                MarketUtils.notifyMailExpired(i.getOwnerUUID(), i);
                changed = true;
                delete.add(Long.valueOf(i.getMailUID()));
            } else if (i.isPickedUp() && autoDelete) {
                delete.add(Long.valueOf(i.getMailUID()));
            }
        }
        if (autoDelete) {
            removeMail(true, delete.stream().mapToLong(i -> i.longValue()).toArray());
        } else if (changed) {
            saveMail(null);
        } 
    }

    @Override
    public void removeMail(boolean save, long... mailUID) {
        synchronized (mails) {
            boolean changed = false;
            for (long ll : mailUID) {
                for (ItemMail m : mails) {
                    if (m.getMailUID() == ll) {
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is not advanced over the changed list.
                        mails.remove(m);
                        changed = true;
                        break;
                    }
                }
            }
            if (changed)
                saveMail(null);
        } 
    }

    @Override
    public long makeMailUID() {
        reloadMail();
        List<Long> mailUID = (List<Long>)getItemMails().stream().map(ItemMail::getMailUID).collect(Collectors.toList());
        long newUID = 1L;
        while (mailUID.contains(Long.valueOf(newUID)))
            newUID++; 
        return newUID;
    }

    @Override
    public boolean saveMail(String mailUID) {
        if (PluginModule.GLOBALMARKET.isEnabled() || PluginModule.MAILBOX.isEnabled())
        try {
            SQLiteDatabase db = SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX);
            db.checkConnection();
            int code = db.executeUpdate("UPDATE " + DatabaseTable.MAILBOX.getDisplayName() + " SET JSONData = ? WHERE OwnerUUID = ?", serialize().toJSONString(), ownerUUID.toString());
            return (code > 0);
        } catch (SQLException e) {
            SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX).handleError(e, "ExecuteUpdateFailed", true);
        } 
        return false;
    }

    @Override
    public boolean download(File path) {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.set("Data", serialize());
            yaml.save(path);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } 
    }

    @Override
    public boolean verifyItemMail(ItemMail item) {
        synchronized (mails) {
            long UID = item.getMailUID();
            ItemMail find = mails.stream().filter(i -> (i.getMailUID() == UID)).findFirst().orElse(null);
            return (find != null) ? find.equals(item) : false;
        } 
    }

    @Override
    public String getOwnerName() {
        return (ownerName != null && !ownerName.equals("{unknown}")) ? ownerName : MessageSender.getMessage("Unknown");
    }

    @Override
    public ItemMail addMail(UUID playerUUID, String receiver, ItemMailType type, long aliveMS, long sendTime, ItemStack item, UUID senderUUID, String senderName, int amount) {
        synchronized (mails) {
            if (MarketUtils.isOperator(playerUUID))
                return null; 
            // The UID is taken before any mail is dropped, so it is unique among the mails present
            // at that moment.
            long mailUID = makeMailUID();
            if (MarketUtils.isMailboxFull(this)) {
                // Drop a picked-up or expired mail, or else the last one, to make room
                ItemMail deleted = mails.stream().filter(i -> (i.isPickedUp() || i.isExpired())).findFirst().orElse(null);
                long deletedUID;
                if (deleted == null) {
                    deleted = mails.get(mails.size() - 1);
                    deletedUID = deleted.getMailUID();
                } else {
                    deletedUID = deleted.getMailUID();
                } 
                long fDeleted = deletedUID;
                mails.removeIf(i -> (i.getMailUID() == fDeleted));
                MarketUtils.notifyMailAutoDeleted(playerUUID, deleted);
            } 
            // Clamps the stack size to between 1 and the item's max stack. For example, 100 on an
            // item whose max is 64 becomes 64, and 0 becomes 1. The given ItemStack is modified in
            // place.
            if (amount > item.getMaxStackSize()) {
                amount = item.getMaxStackSize();
            } else if (amount < 1) {
                amount = 1;
            } 
            item.setAmount(amount);
            ItemMail newItem = new ItemMail(mailUID, playerUUID, receiver, type, aliveMS, sendTime, item);
            newItem.setSenderUUID(senderUUID);
            newItem.setSenderName(senderName);
            mails.add(newItem);
            saveMail(null);
            return newItem;
        } 
    }

    @Override
    public ItemMail getItemMail(long UID) {
        // Searches a copy of the list, so it needs no lock of its own.
        return getItemMails().stream().filter(i -> (i.getMailUID() == UID)).findFirst().orElse(null);
    }

    @Override
    public List<ItemMail> getItemMails() {
        synchronized (mails) {
            return new ArrayList<>(mails);
        } 
    }

    @Override
    @SuppressWarnings("unchecked")
    public JSONObject serialize() {
        JSONObject data = new JSONObject();
        data.put("OwnerUUID", ownerUUID.toString());
        data.put("OwnerName", (Bukkit.getOfflinePlayer(ownerUUID).getName() != null) ? Bukkit.getOfflinePlayer(ownerUUID).getName() : ownerName);
        JSONArray itemMails = new JSONArray();
        getItemMails().stream().filter(i -> (i != null)).forEach(i -> itemMails.add(i.serialize()));
        data.put("Mails", itemMails);
        return ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Mailbox") ? MarketUtils.decodeObject(data) : data;
    }

    public static void clearCache() {
        mailboxCache.clear();
    }

    // Updates the stored row when save is set, inserting it when no row was updated
    public static boolean saveToDatabase(JSONObject object, boolean save) {
        // With save false, no UPDATE is tried and code stays 0, so the row is always INSERTed.
        // After a successful write, any cached mailbox for that UUID is evicted,
        // case-insensitively, so it is rebuilt from the new data. Any exception returns false.
        try {
            SQLiteDatabase db = SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX);
            int code = save ? db.executeUpdate("UPDATE " + DatabaseTable.MAILBOX.getDisplayName() + " SET OwnerName = ?, JSONData = ? WHERE OwnerUUID = ?", object.getString("OwnerName"), object.toJSONString(), object.getString("OwnerUUID")) : 0;
            if (code > 0) {
                getCache().keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(object.getString("OwnerUUID")));
            } else {
                code = db.executeUpdate("INSERT INTO " + DatabaseTable.MAILBOX.getDisplayName() + "(OwnerUUID, OwnerName, JSONData) VALUES(?, ?, ?)", object.getString("OwnerUUID"), object.getString("OwnerName"), object.toJSONString());
                if (code <= 0) {
                    return false;
                }
                getCache().keySet().removeIf(uuid -> uuid.toString().equalsIgnoreCase(object.getString("OwnerUUID")));
            } 
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } 
    }

    public static PlayerMailbox getMailbox(UUID key) {
        return getMailbox(key, false);
    }

    public static PlayerMailbox findMailbox(String nameOrUUID) {
        // Checks cached mailboxes first, matching the owner name or the UUID string regardless of
        // case. Only on a miss is the input screened and the database searched.
        PlayerMailbox mailbox = (PlayerMailbox)mailboxCache.values().stream().filter(i -> (i.getOwnerName().equalsIgnoreCase(nameOrUUID) || i.getOwnerUUID().toString().equalsIgnoreCase(nameOrUUID))).findFirst().orElse(null);
        if (mailbox != null)
            return mailbox; 
        if (containsIllegalCharacter(nameOrUUID))
            return null; 
        try {
            SQLiteDatabase db = SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX);
            db.checkConnection();
            // Finds a row whose JSON text contains "OwnerName":"<input>". If none matches, it
            // retries treating the input as an exact OwnerUUID.
            try (QueryResult result = db.executeQuery("SELECT OwnerUUID FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE JSONData LIKE ?", "%\"OwnerName\":\"" + nameOrUUID + "\"%")) {
                if (result.next())
                    return getMailbox(UUID.fromString(result.getString("OwnerUUID")), false); 
                try (QueryResult result1 = db.executeQuery("SELECT OwnerUUID FROM " + DatabaseTable.MAILBOX.getDisplayName() + " WHERE OwnerUUID = ?", nameOrUUID)) {
                    if (result1.next())
                        return getMailbox(UUID.fromString(result1.getString("OwnerUUID")), false); 
                }
            } 
        } catch (SQLException e) {
            SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX).handleError(e, "ExecuteQueryFailed", true);
        } 
        return null;
    }

    public static PlayerMailbox getMailbox(UUID key, boolean loadData) {
        // A cache hit is returned as it is unless loadData asks for a reload. A miss builds a new
        // mailbox, which loads or creates its row and caches itself.
        if (mailboxCache.containsKey(key)) {
            PlayerMailbox mailbox = (PlayerMailbox)mailboxCache.get(key);
            if (loadData)
                mailbox.reloadMail(); 
            return mailbox;
        } 
        return new PlayerMailbox(key);
    }

    /**
     * Reads only the OwnerName column, not the JSON. A row that fails, for example one with a
     * malformed UUID, is reported with the flag false and skipped, while the remaining rows are
     * still read.
     */
    public static Map<UUID, String> loadAllOwners() {
        Map<UUID, String> map = new HashMap<>();
        SQLiteDatabase db;
        try {
            db = SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX);
            db.checkConnection();
            try (QueryResult result = db.executeQuery("SELECT * FROM " + DatabaseTable.MAILBOX.getDisplayName())) {
                while (result.next()) {
                    try {
                        map.put(UUID.fromString(result.getString("OwnerUUID")), result.getString("OwnerName"));
                    } catch (Exception e) {
                        SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX).handleError(e, "ExecuteQueryFailed", false);
                    } 
                } 
            } 
        } catch (SQLException e) {
            SQLiteDatabaseManager.getDatabase(StorageType.MAILBOX).handleError(e, "ExecuteQueryFailed", true);
        } 
        return map;
    }

    private static boolean containsIllegalCharacter(String name) {
        return illegalCharacters.stream().anyMatch(e -> name.toLowerCase().contains(e));
    }

    /**
     * Returns the live cache map, not a copy. Changes made through it affect every lookup.
     */
    public static Map<UUID, PlayerMailbox> getCache() {
        return mailboxCache;
    }

    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public String getKey() {
        return key;
    }

}
