/*
 * Declares the operations on the global market's merchandise and auctions, plus static helpers
 * shared by every backend. getGlobalMarket picks GlobalMarketImpl or GlobalMarketImpl2 by asking
 * ReloadManager on each call, so callers never name a backend. recordUpload and recordRemove pass
 * events to the Recorder only after three checks: the merchandise is non-null, the recorder module
 * is switched on, and the matching record type is enabled in config. A failed write is reported on
 * the console instead of being thrown.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import com.bradavan.lib.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.database.GlobalMarketImpl2;
import studio.torlenex.bukkit.globalmarketplus.database.GlobalMarketImpl;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MerchandiseRemoveRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MerchandiseUploadRecord;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;
import studio.torlenex.bukkit.globalmarketplus.placeholder.Currency;

/**
 * 与全球市场交互的基础类。
 */
public interface GlobalMarket {
    
    public void reloadMarket();
    
    public void saveMarket();
    
    public void checkMerchandises();
    
    public int getAmountOfMerchandises();
    
    public int getAmountOfMerchandises(UUID uuid);
    
    public long makeUID();
    
    public boolean saveMerchandise(long id, String reason);
    
    public boolean removeMerchandise(long id);
    
    public boolean removeAllMerchandises();
    
    public boolean download(File file, long id);
    
    public boolean upload(JSONObject data, boolean autoUID);
    
    public boolean addMerchandise(Merchandise merchandise);
    
    public Merchandise addMerchandise(UUID uuid, String shopName, ItemStack itemStack, MerchandiseType type, long deadline, long fixedPrice, double money, Currency currency, double tax);
    
    public Auction addAuction(UUID uuid, String shopName, ItemStack itemStack, MerchandiseType type, long period, long startPrice, double priceSpace, Currency currency, double tax);
    
    public String getKey(long id);
    
    public Merchandise getMerchandise(long id);
    
    public MerchantStore getMerchantStore(Merchant merchant);

    public List<MerchantStore> getMerchantStores();
    
    public List<Merchandise> getMerchandises();
    
    public List<Merchandise> getMerchandises(UUID uuid);
    
    public Map<Long, Merchandise> getMerchandisesWithUID();
    
    /**
     * 获取GlobalMarketPlus数据记录器，并进行一次判断是否需要记录此事件。
     * 如果MERCHANDISE_UPLOAD_RECORD类型的记录启用，则记录此次商品上传到全球市场的事件。
     * @param merchandise 需要记录的商品
     */
    public static void recordUpload(Merchandise merchandise){
        // The checks short-circuit from left to right. A null merchandise returns quietly before
        // the recorder or config is consulted, and the record type is only looked up when the
        // module is on.
        if (merchandise != null && Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.MERCHANDISE_UPLOAD_RECORD)){
            Recorder recorder = Recorder.getRecorder();
            // The uploader recorded is the merchandise owner, and the timestamp is the current
            // time in milliseconds at the moment of recording.
            MerchandiseUploadRecord record = new MerchandiseUploadRecord(System.currentTimeMillis(), merchandise.getOwnerUUID(), merchandise.getOwnerName(), merchandise);
            
            // When logRecord returns false, nothing is thrown. The record is serialized to JSON
            // and put in {record} of the CreateRecordFailed console message, so the lost event can
            // still be read from the log.
            if (!recorder.logRecord(record)){
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{record}", record.getJSONObject().toJSONString());
                Messages.sendConsoleFormattedMessage("CreateRecordFailed", placeholders);
            }
        }
    }
    
    /**
     * 获取GlobalMarketPlus数据记录器，并进行一次判断是否需要记录此事件。
     * 如果MERCHANDISE_REMOVE_RECORD类型的记录启用，则记录此次商品从全球市场移除的事件。
     * @param merchandise 商品的基本信息
     * @param executor 进行此次移除操作的玩家/实体，可为null。
     */
    public static void recordRemove(Merchandise merchandise, CommandSender executor){
        if (merchandise != null && Recorder.isRecorderEnabled() && Recorder.isRecordTypeEnabled(RecordType.MERCHANDISE_REMOVE_RECORD)){
            Recorder recorder = Recorder.getRecorder();
            MerchandiseRemoveRecord record = null;
            // The executor decides who is stored. Null becomes "System" with a fresh random UUID,
            // and a Player gives its own UUID and name. Any other sender, such as the console,
            // keeps its name but also gets a random UUID, so those UUIDs differ on every call and
            // cannot link records together.
            if (executor == null) record = new MerchandiseRemoveRecord(System.currentTimeMillis(), UUID.randomUUID(), "System", merchandise);
            else if (executor instanceof Player) record = new MerchandiseRemoveRecord(System.currentTimeMillis(), ((Player)executor).getUniqueId(), ((Player)executor).getName(), merchandise);
            else record = new MerchandiseRemoveRecord(System.currentTimeMillis(), UUID.randomUUID(), executor.getName(), merchandise);
            
            if (!recorder.logRecord(record)){
                Map<String, String> placeholders = MessageUtil.getDefaultPlaceholders();
                placeholders.put("{record}", record.getJSONObject().toJSONString());
                Messages.sendConsoleFormattedMessage("CreateRecordFailed", placeholders);
            }
        }
    }
    
    /**
     * The backend is read from ReloadManager on every call rather than cached. After a reload that
     * moves GLOBALMARKET storage to or from MySQL, later calls therefore return the other
     * implementation.
     */
    public static GlobalMarket getGlobalMarket(){
        if (ReloadManager.isMySQLFor(DatabaseType.GLOBALMARKET)) return GlobalMarketImpl.getInstance();
        else return GlobalMarketImpl2.getInstance();
    }
    
    /**
     * Uses the same dispatch as the no-argument form, but forwards the reload flag to the chosen
     * implementation's getInstance.
     */
    public static GlobalMarket getGlobalMarket(boolean reload){
        if (ReloadManager.isMySQLFor(DatabaseType.GLOBALMARKET)) return GlobalMarketImpl.getInstance(reload);
        else return GlobalMarketImpl2.getInstance(reload);
    }
}
