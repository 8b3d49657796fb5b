/*
 * Defines a per-player mailbox of ItemMail entries, plus static entry points that route every
 * lookup, import, export and cache query to one of two PlayerMailbox classes. The database package
 * class is used when ReloadManager reports MySQL for MAILBOX, and the storage.data class
 * otherwise. Each static method makes this choice anew, so instances obtained before a storage
 * switch still belong to the old backend. record logs mail exchanges through the shared Recorder,
 * with the same enable checks and console fallback as the market helpers. checkAllMails runs
 * checkMails over whatever mailboxes are currently cached.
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

import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.database.PlayerMailbox;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MailExchangeRecord;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMailType;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

/**
 * 邮箱交互的基础类。
 */
public interface Mailbox extends Serializable {
    
    public void reloadMail();
    
    public void checkMails();
    
    public void removeMail(long... id);
    
    public long makeMailUID();
    
    public boolean saveMail(String reason);
    
    public boolean download(File file);
    
    public UUID getOwnerUUID();
    
    public String getKey();
    
    public String getOwnerName();
    
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long instance, long uid, ItemStack item);
    
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long instance, long uid, ItemStack item, UUID senderUUID, String senderName);
    
    public ItemMail addMail(UUID ownerUUID, String ownerName, ItemMailType type, long instance, long uid, ItemStack item, UUID senderUUID, String senderName, int tax);
    
    public ItemMail getItemMail(long id);
    
    public List<ItemMail> getItemMails();
    
    public JSONObject serialize();
    
    /**
     * 获取GlobalMarketPlus数据记录器，并进行一次判断是否需要记录此事件。
     * 如果MAIL_EXCHANGE_RECORD类型的记录启用，则记录此次邮件交换的事件。
     * @param itemMail 邮件的基本信息
     * @param executor 进行此次操作的玩家/实体，可为null。
     */
    public static void record(ItemMail itemMail, CommandSender executor){
        // Nothing is recorded for a null mail, a disabled recorder module, or MAIL_EXCHANGE_RECORD
        // turned off in config. The checks short-circuit in that order.
        if (itemMail != null && Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.MAIL_EXCHANGE_RECORD)){
            Recorder recorder = Recorder.getRecorder();
            MailExchangeRecord record = null;
            // A null executor is stored as "System", a Player by its own UUID and name, and any
            // other sender by its name. The first and last cases get a new random UUID each time,
            // so that field only identifies players.
            if (executor == null) record = new MailExchangeRecord(System.currentTimeMillis(), UUID.randomUUID(), "System", itemMail);
            else if (executor instanceof Player) record = new MailExchangeRecord(System.currentTimeMillis(), ((Player)executor).getUniqueId(), ((Player)executor).getName(), itemMail);
            else record = new MailExchangeRecord(System.currentTimeMillis(), UUID.randomUUID(), executor.getName(), itemMail);
            
            // A failed write is not thrown to the caller. It is reported to the console as
            // CreateRecordFailed, with the record's JSON in {record}.
            if (!recorder.logRecord(record)){
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{record}", record.getJSONObject().toJSONString());
                Messages.sendConsoleFormattedMessage("CreateRecordFailed", placeholders);
            }
        }
    }
    
    /**
     * 检查缓存中的全部邮箱。
     */
    public static void checkAllMails(){
        // The cache values are copied into a new list before the loop, so any change checkMails
        // makes to the cache while running does not disturb the iteration. Mailboxes that are not
        // in the cache are not checked.
        new ArrayList<>(Mailbox.getMailboxCache().values()).stream().forEach(mailbox -> mailbox.checkMails());
    }
    
    /**
     * 下载邮箱。
     * @param name 邮箱所有者的名称
     * @param file 用于导出的文件
     * @return 成功返回true
     */
    public static boolean download(String name, File file){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            // The result of findMailbox is used directly, so the name must resolve to a mailbox in
            // the selected backend.
            return PlayerMailbox.findMailbox(name).download(file);
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.findMailbox(name).download(file);
        }
    }
    
    /**
     * 上传邮箱。
     * @param data 用于上传的邮箱数据
     * @return 成功返回true
     */
    public static boolean upload(JSONObject data, boolean autoUID){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            // The two backends name this step differently: updateMailboxRecord for MySQL and
            // saveMailboxData otherwise. Both receive the data and the autoUID flag unchanged.
            return PlayerMailbox.updateMailboxRecord(data, autoUID);
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.saveMailboxData(data, autoUID);
        }
    }
    
    /**
     * 根据玩家获取邮箱。
     * @param player 邮箱的所有者
     * @return 玩家的邮箱
     */
    public static Mailbox getMailbox(Player player){
        // Delegates by UUID, so a Player lookup goes through the same backend selection as the
        // UUID overload.
        return getMailbox(player.getUniqueId());
    }
    
    /**
     * 根据邮箱所有者的UUID获取邮箱。
     * @param uuid 邮箱所有者的UUID
     * @return 玩家的邮箱
     */
    public static Mailbox getMailbox(UUID uuid){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            return PlayerMailbox.getMailbox(uuid);
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.getMailbox(uuid);
        }
    }
    
    /**
     * 根据邮箱所有者的名称获取邮箱。
     * @param name 邮箱所有者的名称
     * @return 玩家的邮箱
     */
    public static Mailbox getMailbox(String name){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            return PlayerMailbox.findMailbox(name);
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.findMailbox(name);
        }
    }
    
    /**
     * 根据邮箱所有者的UUID获取邮箱。
     * @param uuid 邮箱所有者的UUID
     * @return 玩家的邮箱
     */
    public static Mailbox getMailbox(UUID uuid, boolean reload){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            // Forwards the reload flag to obtainMailbox on MySQL and to the two-argument
            // getMailbox otherwise.
            return PlayerMailbox.obtainMailbox(uuid, reload);
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.getMailbox(uuid, reload);
        }
    }
    
    /**
     * 获取邮箱缓存。
     * @return 包含邮箱的缓存
     */
    public static Map<UUID, Mailbox> getMailboxCache(){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            // Returns the map held by the selected backend. checkAllMails copies its values before
            // iterating.
            return PlayerMailbox.getCache();
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.getMailboxCache();
        }
    }
    
    /**
     * 获取邮箱数据。
     * @return 包含邮箱UUID、邮箱所有者的名称
     */
    public static Map<UUID, String> getAllMailboxes(){
        if (ReloadManager.isMySQLFor(DatabaseType.MAILBOX)){
            // Maps each known mailbox UUID to its owner name, taken from getOwnerNames on MySQL or
            // from getAllOwners otherwise.
            return PlayerMailbox.getOwnerNames();
        }else{
            return studio.torlenex.bukkit.globalmarketplus.storage.data.PlayerMailbox.getAllOwners();
        }
    }
}
