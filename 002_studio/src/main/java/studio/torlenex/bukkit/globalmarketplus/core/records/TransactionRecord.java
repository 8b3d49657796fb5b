/*
 * Immutable log entry for a market trade: the operator performed a TransactionAction on a
 * Merchandise at a given price. The timestamp is split into calendar fields once in the
 * constructor, while the item, owner, type and currency are all read through the held Merchandise.
 * getExtraData turns the trade into message placeholders, and toJson and fromJson round-trip it,
 * nesting the merchandise through its own serialize and deserialize.
 */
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
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionAction;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class TransactionRecord
        implements Record {

    private final int  year;
    private final int  month;
    private final int  day;
    private final int  hour;
    private final int  minute;
    private final int  second;
    private final long time;
    private final UUID operatorUuid;
    private final String operatorName;
    private final RecordType recordType = RecordType.TRANSACTION_RECORD;
    private final double price;
    private final Merchandise merchandise;
    private final TransactionAction action;

    public TransactionRecord(long time, UUID uniqueId, String playerName, double price, Merchandise merchandise, TransactionAction action) {
        this.time = time;
        // Calendar fields follow the JVM default time zone; MONTH counts from 0, so one is added,
        // turning June's 5 into 6.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        operatorUuid = uniqueId;
        operatorName = playerName;
        this.price = price;
        this.merchandise = merchandise;
        this.action = action;
    }

    @Override
    public ItemStack getItem() {
        // Delegates to the merchandise, so the merchandise must be non-null here and in
        // getExtraData and toJson.
        return merchandise.getItem();
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public int getDay() {
        return day;
    }

    @Override
    public int getHour() {
        return hour;
    }

    @Override
    public int getMinute() {
        return minute;
    }

    @Override
    public int getSecond() {
        return second;
    }

    @Override
    public long getTimestamp() {
        return time;
    }

    @Override
    public UUID getUniqueId() {
        return operatorUuid;
    }

    @Override
    public String getPlayerName() {
        return operatorName;
    }

    @Override
    public RecordType getRecordType() {
        return recordType;
    }

    public double getTransactionPrice() {
        return price;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    public TransactionAction getAction() {
        return action;
    }

    @Override
    public Map getExtraData() {
        // {merchant} is the merchandise owner and {trader} the operator who acted on it; {type},
        // {currency} and {action} become display names via MarketUtils. {price} is raw double
        // text, e.g. 250.0 gives "250.0", and {displayPrice} is the formatted form.
        Map placeholders = new HashMap();
        placeholders.put("{merchant}", merchandise.getOwnerName());
        placeholders.put("{type}", MarketUtils.getMerchandiseTypeName(merchandise.getMerchandiseType()));
        placeholders.put("{currency}", MarketUtils.getCurrencyName(merchandise.getCurrency()));
        placeholders.put("{action}", MarketUtils.getTransactionActionName(action));
        placeholders.put("{price}", String.valueOf(price));
        placeholders.put("{displayPrice}", MarketUtils.formatDecimal(price));
        placeholders.put("{trader}", operatorName);
        return placeholders;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("RecordType", recordType.name());
        json.put("EventTime", time);
        json.put("EventYear", year);
        json.put("EventMonth", month);
        json.put("EventDay", day);
        json.put("EventHour", hour);
        json.put("EventMinute", minute);
        json.put("EventSecond", second);
        json.put("OperatorUUID", operatorUuid.toString());
        json.put("OperatorName", operatorName);
        json.put("Price", price);
        // fromJson reads this back with getJSONObject and Merchandise.deserialize, so whatever
        // serialize produces must load as a JSON object that deserialize accepts.
        json.put("Merchandise", merchandise.serialize());
        // The action is stored by enum constant name, so renaming a TransactionAction constant
        // makes older records fail in TransactionAction.valueOf.
        json.put("TransactionAction", action.name());
        return json;
    }

    public static TransactionRecord fromJson(JSONObject json) {
        // Only TRANSACTION_RECORD entries are rebuilt; other types yield null. Calendar fields are
        // recomputed from EventTime rather than read from EventYear and the others, and an unknown
        // action name makes valueOf throw IllegalArgumentException.
        if (json.getString("RecordType").equals("TRANSACTION_RECORD")) {
            return new TransactionRecord(json.getLong("EventTime"), UUID.fromString(json.getString("OperatorUUID")), json.getString("OperatorName"), json.getDouble("Price"), Merchandise.deserialize(json.getJSONObject("Merchandise")), TransactionAction.valueOf(json.getString("TransactionAction")));
        }
        return null;
    }

}
