/*
 * Declares the operations of the market that holds merchandise and auctions, plus static helpers
 * shared by every implementation. Two helpers turn an upload or a removal into an audit record
 * when both the recorder module and that record type are enabled. When storing the record fails,
 * they report it through the CreateRecordFailed message. The two getGlobalMarket methods pick the
 * backing class on each call: GlobalMarketImpl when ReloadManager reports MySQL enabled for
 * GLOBALMARKET storage, FileGlobalMarket otherwise. A change of that setting therefore takes
 * effect on the next call.
 */
package studio.torlenex.bukkit.globalmarketplus.api;

import com.bradavan.lib.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.core.records.MerchandiseRemoveRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.MerchandiseUploadRecord;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.storage.FileGlobalMarket;
import studio.torlenex.bukkit.globalmarketplus.market.GlobalMarketImpl;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.merchant.MerchantStore;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.reload.ReloadManager;

public interface GlobalMarket {
    
    void reloadMarket();
    
    void saveMarket();
    
    void checkMerchandises();
    
    int getAmountOfMerchandises();
    
    int getAmountOfMerchandises(UUID uuid);
    
    long makeUID();
    
    boolean saveMerchandise(long UID, String targetServer);
    
    boolean removeMerchandise(long UID);
    
    boolean removeAllMerchandises();
    
    boolean download(File file, long UID);
    
    boolean upload(JSONObject serialized, boolean override);
    
    boolean addMerchandise(Merchandise merchandise);
    
    Merchandise addMerchandise(UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType type, long startTime, long expireTime, double totalPrice, Currency currency, double extraFee, boolean realizeImmediately);
    
    Auction addAuction(UUID ownerUUID, String ownerName, ItemStack item, MerchandiseType type, long startTime, long expireTime, double initialPrice, Currency currency, double fixedIncrement);
    
    String getKey(long UID);
    
    Merchandise getMerchandise(long UID);
    
    MerchantStore getMerchantStore(Merchant merchant);
    
    List getMerchantStores();
    
    List getMerchandises();
    
    List getMerchandises(UUID ownerUUID);
    
    List getMerchandises(Predicate predicate);
    
    Map getMerchandisesWithUID();
    
    
    
    /**
     * Does nothing for a null merchandise or when recording is off at either level; these checks
     * run before Recorder.getRecorder(), so no recorder is looked up while recording is disabled.
     */
    static void recordUpload(Merchandise merchandise) {
        if (merchandise == null
                || !Recorder.isRecorderEnabled()
                || !Recorder.isRecordEnabled(RecordType.MERCHANDISE_UPLOAD_RECORD)) {
            return;
        }
        Recorder recorder = Recorder.getRecorder();
        // The record's actor is the merchandise owner, stamped with the current wall-clock time in
        // milliseconds.
        MerchandiseUploadRecord record = new MerchandiseUploadRecord(System.currentTimeMillis(), merchandise.getOwnerUUID(), merchandise.getOwnerName(), merchandise);
        // A failed store is not retried; instead the record's JSON goes under the {record}
        // placeholder so the failure message can include it.
        if (!recorder.addRecord(record)) {
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{record}", record.toJson().toJSONString());
            MessageSender.sendMessage("CreateRecordFailed", placeholders);
        }
    }
    
    static void recordRemove(Merchandise merchandise, CommandSender executor) {
        if (merchandise == null
                || !Recorder.isRecorderEnabled()
                || !Recorder.isRecordEnabled(RecordType.MERCHANDISE_REMOVE_RECORD)) {
            return;
        }
        Recorder recorder = Recorder.getRecorder();
        MerchandiseRemoveRecord record;
        // The actor is chosen in three cases: a player gives its own UUID and name; any other
        // sender, such as the console, gives its name with a fresh random UUID; a null executor is
        // logged as "System" with a random UUID. Because non-player UUIDs are random, two removals
        // by the console share a name but not a UUID.
        if (executor != null) {
            if (executor instanceof Player) {
                record = new MerchandiseRemoveRecord(System.currentTimeMillis(), ((Player) executor).getUniqueId(), ((Player) executor).getName(), merchandise);
            } else {
                record = new MerchandiseRemoveRecord(System.currentTimeMillis(), UUID.randomUUID(), executor.getName(), merchandise);
            }
        } else {
            record = new MerchandiseRemoveRecord(System.currentTimeMillis(), UUID.randomUUID(), "System", merchandise);
        }
        if (!recorder.addRecord(record)) {
            Map placeholders = MessageManager.getPlaceholders();
            placeholders.put("{record}", record.toJson().toJSONString());
            MessageSender.sendMessage("CreateRecordFailed", placeholders);
        }
    }
    
    /**
     * The storage check runs on each call, so the returned implementation follows the current
     * setting.
     */
    static GlobalMarket getGlobalMarket() {
        return ReloadManager.isMySQLEnabledFor(StorageType.GLOBALMARKET) ? GlobalMarketImpl.getInstance() : FileGlobalMarket.getInstance();
    }
    
    /**
     * The reload flag goes to whichever implementation is chosen; the file-backed one uses a
     * separate getInstanceAndReload entry point.
     */
    static GlobalMarket getGlobalMarket(boolean reload) {
        return ReloadManager.isMySQLEnabledFor(StorageType.GLOBALMARKET) ? GlobalMarketImpl.getInstance(reload) : FileGlobalMarket.getInstanceAndReload(reload);
    }
}
