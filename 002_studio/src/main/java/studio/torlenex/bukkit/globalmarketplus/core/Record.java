/*
 * Defines the shared contract for marketplace history records and a static factory that rebuilds
 * one from JSON. When a protected config flag is set, parse first runs the JSON through
 * MarketUtils.encodeObject, then reads the "RecordType" string and hands the object to the
 * matching record class's deserializer. Any exception is reported through MessageSender under the
 * "LoadingRecordJSONObjectFailed" key, with the exception text as a placeholder, and null is
 * returned.
 */
package studio.torlenex.bukkit.globalmarketplus.core;

import com.bradavan.lib.json.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.core.records.AuctionRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.BalanceChangeRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.MailExchangeRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.MailPickupRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.MerchandiseRemoveRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.MerchandiseUploadRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.PaymentRecord;
import studio.torlenex.bukkit.globalmarketplus.core.records.TransactionRecord;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

public interface Record extends Serializable {
    
    public static Record parse(JSONObject json) {
        try {
            // The flag is looked up on every call, so the encoding step applies only to parses
            // made while it is true.
            if (ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Recorder")) {
                json = MarketUtils.encodeObject(json);
            }
            // valueOf throws for a missing or unknown type name, and the catch below turns that
            // into the failure message and a null result.
            RecordType type = RecordType.valueOf(json.getString("RecordType"));
            // With no default branch, a RecordType constant not listed here skips the switch and
            // returns null without sending any message.
            switch (type) {
                case MAIL_EXCHANGE_RECORD:
                    return MailExchangeRecord.deserialize(json);
                case MAIL_PICKUP_RECORD:
                    return MailPickupRecord.deserialize(json);
                case MERCHANDISE_REMOVE_RECORD:
                    return MerchandiseRemoveRecord.deserialize(json);
                case MERCHANDISE_UPLOAD_RECORD:
                    return MerchandiseUploadRecord.deserialize(json);
                case PAYMENT_RECORD:
                    return PaymentRecord.fromJson(json);
                case TRANSACTION_RECORD:
                    return TransactionRecord.fromJson(json);
                case AUCTION_RECORD:
                    return AuctionRecord.deserialize(json);
                case BALANCE_CHANGE_RECORD:
                    return BalanceChangeRecord.deserialize(json);
            }
        } catch (Exception e) {
            Map<String, String> placeholders = MessageManager.getPlaceholders();
            // Some exceptions carry no message, so the literal "null" is put in instead to keep
            // the placeholder filled.
            placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
            MessageSender.sendMessage("LoadingRecordJSONObjectFailed", placeholders);            
        }
        // Reached on any failure or unlisted type, so callers must handle a null record.
        return null;
    }
    
    public int getYear();
    
    public int getMonth();
    
    public int getDay();
    
    public int getHour();
    
    public int getMinute();
    
    public int getSecond();
    
    public long getTimestamp();
    
    public UUID getUniqueId();
    
    public String getPlayerName();
    
    public RecordType getRecordType();
    
    public JSONObject toJson();
    
    public ItemStack getItem();
    
    public Map getExtraData();
    
}
