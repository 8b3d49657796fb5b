package studio.torlenex.bukkit.globalmarketplus.core.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

/**
 * Immutable record of merchandise being put on sale. The operator who uploaded it and the
 * merchandise owner are kept as separate values.
 */
public class MerchandiseUploadRecord implements Record {
    
    private final int year, month, day, hour, minute, second;
    private final long time;
    
    private final RecordType recordType = RecordType.MERCHANDISE_UPLOAD_RECORD;
    
    private final Merchandise merchandise;
    private final UUID operatorUuid;
    private final String operatorName;
    
    /**
     * Initialize a record for a merchant to upload goods
     * 
     * @param time The time when the merchant put the item on sale.
     * @param operatorUuid The UUID of the operator who caused this upload.
     * @param operatorName The current name of the operator who caused this upload.
     * @param merchandise The {@link studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise} to be uploaded.
     */
    public MerchandiseUploadRecord(long time, UUID operatorUuid, String operatorName, Merchandise merchandise) {
        this.time = time;
        // Calendar.getInstance() uses the JVM's default time zone, so the split fields hold local
        // wall-clock time, not UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; adding 1 stores 1 to 12, so June is stored as 5 + 1 = 6.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.merchandise = merchandise;
    }

    @Override
    public ItemStack getItem() {
        return merchandise.getItem();
    }

    @Override
    public Map getExtraData() {
        Map<String, String> map = new HashMap<>();
        // {merchant} is the merchandise owner and {operator} is whoever caused the upload. The two
        // can differ.
        map.put("{merchant}", merchandise.getOwnerName());
        map.put("{type}", MarketUtils.getMerchandiseTypeName(merchandise.getMerchandiseType()));
        map.put("{currency}", MarketUtils.getCurrencyName(merchandise.getCurrency()));
        map.put("{operator}", operatorName);
        // {price} is the raw double text, e.g. 250.0 gives "250.0". {displayPrice} is the
        // formatted form of the same value.
        map.put("{price}", String.valueOf(merchandise.getPrice()));
        map.put("{displayPrice}", MarketUtils.formatDecimal(merchandise.getPrice()));
        return map;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("RecordType", recordType.name());
        // EventTime is the only time field read back. The split fields are recomputed on load in
        // the loading JVM's time zone.
        json.put("EventTime", time);
        json.put("EventYear", year);
        json.put("EventMonth", month);
        json.put("EventDay", day);
        json.put("EventHour", hour);
        json.put("EventMinute", minute);
        json.put("EventSecond", second);
        json.put("OperatorUUID", operatorUuid.toString());
        json.put("OperatorName", operatorName);
        // The merchandise is embedded whole, so the record keeps its item, price and owner as
        // serialized at upload.
        json.put("Merchandise", merchandise.serialize());
        
        return json;
    }
    
    /**
     * Deserialize relevant records in Json format
     * 
     * @param json Json object that needs deserialized
     * @return A record related to merchants putting goods on the shelves
     */
    public static MerchandiseUploadRecord deserialize(JSONObject json) {
        // Remove records use the same layout, so this check is what separates them. Renaming
        // MERCHANDISE_UPLOAD_RECORD stops stored records from loading. Any other type returns
        // null.
        if (json.getString("RecordType").equals("MERCHANDISE_UPLOAD_RECORD")) {
            return new MerchandiseUploadRecord(json.getLong("EventTime"),
                                                UUID.fromString(json.getString("OperatorUUID")),
                                                json.getString("OperatorName"),
                                                Merchandise.deserialize(json.getJSONObject("Merchandise")));
        }
        return null;
    }
    
    /**
     * The {@link studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise} to be uploaded.
     * 
     * @return The {@link studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise} to be uploaded.
     */
    public Merchandise getMerchandise() {
        return merchandise;
    }
    
    /**
     * Get the time when the merchant put the item on sale.
     * 
     * @return The time when the merchant put the item on sale.
     */
    @Override
    public long getTime() {
        return time;
    }
    
    /**
     * Get the year when the merchant put the item on sale.
     * 
     * @return The year when the merchant put the item on sale.
     */
    @Override
    public int getYear() {
        return year;
    }
    
    /**
     * Get the month when the merchant put the item on sale.
     * 
     * @return The month when the merchant put the item on sale.
     */
    @Override
    public int getMonth() {
        return month;
    }
    
    /**
     * Get the day when the merchant put the item on sale.
     * 
     * @return The day when the merchant put the item on sale.
     */
    @Override
    public int getDay() {
        return day;
    }
    
    /**
     * Get the hour when the merchant put the item on sale.
     * 
     * @return The hour when the merchant put the item on sale.
     */
    @Override
    public int getHour() {
        return hour;
    }
    
    /**
     * Get the minute when the merchant put the item on sale.
     * 
     * @return The minute when the merchant put the item on sale.
     */
    @Override
    public int getMinute() {
        return minute;
    }
    
    /**
     * Get the second when the merchant put the item on sale.
     * 
     * @return The second when the merchant put the item on sale.
     */
    @Override
    public int getSecond() {
        return second;
    }
    
    @Override
    public RecordType getRecordType() {
        return recordType;
    }

    /**
     * This is the operator's UUID, not the merchandise owner's.
     */
    @Override
    public UUID getUniqueId() {
        return operatorUuid;
    }

    @Override
    public String getPlayerName() {
        return operatorName;
    }
    
}
