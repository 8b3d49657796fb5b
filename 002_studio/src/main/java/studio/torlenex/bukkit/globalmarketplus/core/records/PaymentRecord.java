/*
 * Immutable log entry for a money payment from one player, the operator, to another, the payee.
 * The constructor splits the millisecond timestamp into calendar fields once, so the getters only
 * return stored values. getExtraData supplies placeholder text for messages, and toJson and
 * fromJson form a round trip keyed on the RecordType string.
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
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class PaymentRecord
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
    private final RecordType recordType = RecordType.PAYMENT_RECORD;
    private final double amount;
    private final UUID payeeUuid;
    private final String payeeName;

    public PaymentRecord(long time, UUID uniqueId, String playerName, double amount, UUID payeeUuid, String payeeName) {
        this.time = time;
        // Calendar.getInstance uses the JVM default time zone, so the same timestamp can give a
        // different day or hour on servers set to different zones.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added: a timestamp in March gives 2 + 1 = 3.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        operatorUuid = uniqueId;
        operatorName = playerName;
        this.amount = amount;
        this.payeeUuid = payeeUuid;
        this.payeeName = payeeName;
    }

    @Override
    public ItemStack getItem() {
        // A payment moves money only and has no item, so callers must expect null here.
        return null;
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

    public double getAmount() {
        return amount;
    }

    public UUID getPayeeUuid() {
        return payeeUuid;
    }

    public String getPayeeName() {
        return payeeName;
    }

    @Override
    public Map getExtraData() {
        // Keys are the literal brace-wrapped tokens to replace in message text. {money} is the raw
        // double text, e.g. 1500.0 gives "1500.0", while {displayMoney} is the amount passed
        // through MarketUtils.formatDecimal.
        Map placeholders = new HashMap();
        placeholders.put("{payer}", operatorName);
        placeholders.put("{payee}", payeeName);
        placeholders.put("{money}", String.valueOf(amount));
        placeholders.put("{displayMoney}", MarketUtils.formatDecimal(amount));
        return placeholders;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // fromJson compares against this enum name, so the constant's name and the literal checked
        // there must stay equal.
        json.put("RecordType", recordType.name());
        json.put("EventTime", time);
        json.put("EventYear", year);
        json.put("EventMonth", month);
        json.put("EventDay", day);
        json.put("EventHour", hour);
        json.put("EventMinute", minute);
        json.put("EventSecond", second);
        // toString is called on both UUIDs, so operatorUuid and payeeUuid must be non-null to
        // serialize.
        json.put("OperatorUUID", operatorUuid.toString());
        json.put("OperatorName", operatorName);
        json.put("PaymentAmount", amount);
        json.put("PayeeUUID", payeeUuid.toString());
        json.put("PayeeName", payeeName);
        return json;
    }

    public static PaymentRecord fromJson(JSONObject json) {
        // Only a PAYMENT_RECORD entry is rebuilt; any other type yields null. The calendar fields
        // are recomputed from EventTime in the current default zone, so the stored EventYear
        // through EventSecond are not read. A malformed UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        if (json.getString("RecordType").equals("PAYMENT_RECORD")) {
            return new PaymentRecord(json.getLong("EventTime"), UUID.fromString(json.getString("OperatorUUID")), json.getString("OperatorName"), json.getDouble("PaymentAmount"), UUID.fromString(json.getString("PayeeUUID")), json.getString("PayeeName"));
        }
        return null;
    }

}
