/*
 * Declares the shared contract for a logged record: its time fields, timestamp, player, type, JSON
 * form, item and extra data. The static parseRecord rebuilds a concrete record from JSON by
 * reading its "RecordType" key and handing the object to the matching record class's fromJson.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder;

import com.bradavan.lib.json.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;
import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.AuctionRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MailExchangeRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MailPickupRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MerchandiseRemoveRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MerchandiseUploadRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.PaymentRecord;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.TransactionRecord;

public interface Record extends Serializable {
    
    int getYear();
    
    int getMonth();
    
    int getDay();
    
    int getHour();
    
    int getMinute();
    
    int getSecond();
    
    long getTimestamp();
    
    UUID getPlayerId();
    
    String getPlayerName();
    
    RecordType getRecordType();
    
    JSONObject getJSONObject();
    
    ItemStack getItemStack();
    
    Map getExtraData();
    
    /**
     * Returns null, rather than throwing, when parsing fails or the type has no case below.
     */
    public static Record parseRecord(JSONObject recordJSONObject) {
        try {
            // valueOf needs an exact, case-sensitive constant name. An unknown name throws
            // IllegalArgumentException, which the catch below turns into a console message and a
            // null result.
            RecordType type = RecordType.valueOf(recordJSONObject.getString("RecordType"));
            switch (type) {
                case MAIL_EXCHANGE_RECORD:
                    return MailExchangeRecord.fromJson(recordJSONObject);

                case MAIL_PICKUP_RECORD:
                    return MailPickupRecord.fromJson(recordJSONObject);

                case MERCHANDISE_REMOVE_RECORD:
                    return MerchandiseRemoveRecord.fromJson(recordJSONObject);

                case MERCHANDISE_UPLOAD_RECORD:
                    return MerchandiseUploadRecord.fromJson(recordJSONObject);

                case PAYMENT_RECORD:
                    return PaymentRecord.fromJson(recordJSONObject);

                case TRANSACTION_RECORD:
                    return TransactionRecord.fromJson(recordJSONObject);

                case AUCTION_RECORD:
                    return AuctionRecord.fromJson(recordJSONObject);
                    
                // A RecordType constant not listed here gives null with no console message.
                default:
                    return null;
            }
        } catch (Exception e) {
            Map placeholders = MessageUtil.getDefaultPlaceholders();
            // A null exception message becomes the literal text "null", so the {exception}
            // placeholder always gets a value.
            placeholders.put("{exception}", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "null");
            Messages.sendConsoleFormattedMessage("LoadingRecordJSONObjectFailed", placeholders);
        }
        // Reached only after the catch, since every switch branch returns.
        return null;
    }
    
}
