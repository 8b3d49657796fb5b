package studio.torlenex.bukkit.globalmarketplus.core.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

/**
 * Immutable record of a finished auction. The operator is whoever caused the record. The auction
 * supplies the item, owner, currency and top bidder.
 */
public class AuctionRecord implements Record {
    
    private final int year, month, day, hour, minute, second;
    private final long time;
    
    private final UUID operatorUuid;
    private final String operatorName;
    private final RecordType recordType = RecordType.AUCTION_RECORD;
    
    private final double price;
    private final Auction auction;
    
    /**
     * Initialize a record about auction
     * 
     * @param time The time when the record of the auction occurred.
     * @param operatorUuid The UUID of the operator who caused this record.
     * @param operatorName The name of the operator who caused this record.
     * @param price The buyer's final price.
     * @param auction The {@link studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction} that was auctioned.
     */
    public AuctionRecord(long time, UUID operatorUuid, String operatorName, double price, Auction auction) {
        this.time = time;
        // Calendar.getInstance() uses the JVM's default time zone, so the split fields hold local
        // wall-clock time on the machine that builds the record, not UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; adding 1 stores 1 to 12, so January is stored as 0 + 1 =
        // 1.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        // HOUR_OF_DAY is 0 to 23, so 3 PM is stored as 15.
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.price = price;
        this.auction = auction;
    }
    
    @Override
    public ItemStack getItem() {
        return auction.getItem();
    }

    @Override
    public Map getExtraData() {
        Map<String, String> map = new HashMap<>();
        // Keys keep their braces so they can be substituted directly into message text.
        map.put("{merchant}", auction.getOwnerName());
        map.put("{currency}", MarketUtils.getCurrencyName(auction.getCurrency()));
        // {price} is the raw double text, e.g. 1500.0 gives "1500.0"; {displayPrice} is the
        // formatted form of the same value.
        map.put("{price}", String.valueOf(price));
        map.put("{displayPrice}", MarketUtils.formatDecimal(price));
        map.put("{topBidder}", auction.getTopBidderName());
        return map;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("RecordType", recordType.name());
        // EventTime is the only time field read back. Loading recomputes the split fields from it,
        // so they follow the loading JVM's time zone rather than the values written here.
        json.put("EventTime", time);
        json.put("EventYear", year);
        json.put("EventMonth", month);
        json.put("EventDay", day);
        json.put("EventHour", hour);
        json.put("EventMinute", minute);
        json.put("EventSecond", second);
        // operatorUuid must be non-null, or toString throws.
        json.put("OperatorUUID", operatorUuid.toString());
        json.put("OperatorName", operatorName);
        json.put("Price", price);
        json.put("Auction", auction.serialize());
        json.put("TopBidder", auction.getTopBidderName());
        
        return json;
    }
    
    /**
     * Deserialize relevant records in Json format
     * 
     * @param json Json object that needs deserialized
     * @return A record related to the auction
     */
    public static AuctionRecord deserialize(JSONObject json) {
        // Matches the enum name written by toJson, so renaming AUCTION_RECORD stops stored records
        // from loading. Any other type returns null rather than throwing.
        if (json.getString("RecordType").equals("AUCTION_RECORD")) {
            // The stored "Auction" object must deserialize to an Auction, or the cast throws
            // ClassCastException. UUID.fromString throws IllegalArgumentException on a malformed
            // OperatorUUID.
            return new AuctionRecord(json.getLong("EventTime"),
                                     UUID.fromString(json.getString("OperatorUUID")),
                                     json.getString("OperatorName"),
                                     json.getDouble("Price"),
                                     (Auction) Auction.deserialize(json.getJSONObject("Auction")));
        }
        return null;
    }
    
    /**
     * Get the time when the record of the auction occurred.
     * 
     * @return The time when the record of the auction occurred.
     */
    @Override
    public long getTime() {
        return time;
    }
    
    /**
     * Get the year when the record of the auction occurred.
     * 
     * @return The year when the record of the auction occurred.
     */
    @Override
    public int getYear() {
        return year;
    }
    
    /**
     * Get the month when the record of the auction occurred.
     * 
     * @return The month when the record of the auction occurred.
     */
    @Override
    public int getMonth() {
        return month;
    }
    
    /**
     * Get the day when the record of the auction occurred.
     * 
     * @return The day when the record of the auction occurred.
     */
    @Override
    public int getDay() {
        return day;
    }
    
    /**
     * Get the hour when the record of the auction occurred.
     * 
     * @return The hour when the record of the auction occurred.
     */
    @Override
    public int getHour() {
        return hour;
    }
    
    /**
     * Get the minute when the record of the auction occurred.
     * 
     * @return The minute when the record of the auction occurred.
     */
    @Override
    public int getMinute() {
        return minute;
    }
    
    /**
     * Get the second when the record of the auction occurred.
     * 
     * @return The second when the record of the auction occurred.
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
     * The final price paid by the buyer
     * 
     * @return The final price paid by the buyer
     */
    public double getPrice() {
        return price;
    }
    
    /**
     * Get the {@link studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction} that was auctioned
     * 
     * @return The {@link studio.torlenex.bukkit.globalmarketplus.merchandise.auction.Auction} that was auctioned
     */
    public Auction getAuction() {
        return auction;
    }
    
    /**
     * This is the operator's UUID, not the auction owner's or the top bidder's.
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
