/*
 * Captures one money transfer from an operator (the payer) to a payee as an immutable record. The
 * constructor fixes the event instant and splits it into local calendar fields. getExtraData
 * supplies display strings for brace-delimited placeholders, and getJSONObject writes every field
 * under fixed keys. fromJson rebuilds a record from such an object and returns null when its
 * RecordType is not PAYMENT_RECORD. The Record accessors report the payer as the record's player.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;

public class PaymentRecord implements Record {
    
    /**
     * Each of these six values is derived once from time in the constructor and is never read back
     * from JSON.
     */
    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final long time;
    private final UUID operatorUuid;
    private final String operatorName;
    /**
     * Fixed for this class; getJSONObject writes its name and fromJson compares against it.
     */
    private final RecordType type = RecordType.PAYMENT_RECORD;
    private final double amount;
    private final UUID payeeUuid;
    private final String payeeName;

    public PaymentRecord(long time, UUID operatorUuid, String operatorName, double amount, UUID payeeUuid, String payeeName) {
        this.time = time;
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance uses the JVM's default time zone, so the same time can yield
        // different year through second values on servers set to different zones.
        cal.setTimeInMillis(time);
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so an instant in March gives 2 and is stored as 3.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.amount = amount;
        this.payeeUuid = payeeUuid;
        this.payeeName = payeeName;
    }

    @Override
    public ItemStack getItemStack() {
        // A payment carries no item, so callers receive null from this record.
        return null;
    }

    @Override
    public Map getExtraData() {
        // Keys are the literal tokens including braces; String.valueOf renders an amount of 100 as
        // "100.0".
        Map placeholders = new HashMap<>();
        placeholders.put("{payer}", operatorName);
        placeholders.put("{payee}", payeeName);
        placeholders.put("{money}", String.valueOf(amount));
        return placeholders;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        object.put("RecordType", type.name());
        object.put("EventTime", time);
        object.put("EventYear", year);
        object.put("EventMonth", month);
        object.put("EventDay", day);
        object.put("EventHour", hour);
        object.put("EventMinute", minute);
        object.put("EventSecond", second);
        // Both UUIDs must be non-null here because toString is called on them.
        object.put("OperatorUUID", operatorUuid.toString());
        object.put("OperatorName", operatorName);
        object.put("PaymentAmount", amount);
        object.put("PayeeUUID", payeeUuid.toString());
        object.put("PayeeName", payeeName);
        return object;
    }
    
    public static PaymentRecord fromJson(JSONObject object) {
        // Only EventTime is read back; the stored date fields are ignored and recomputed in the
        // reading server's zone. A malformed UUID string makes UUID.fromString throw
        // IllegalArgumentException.
        if (object.getString("RecordType").equals("PAYMENT_RECORD")) {
            return new PaymentRecord(
                    object.getLong("EventTime"),
                    UUID.fromString(object.getString("OperatorUUID")),
                    object.getString("OperatorName"),
                    object.getDouble("PaymentAmount"),
                    UUID.fromString(object.getString("PayeeUUID")),
                    object.getString("PayeeName")
            );
        } else {
            return null;
        }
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
    public UUID getPlayerId() {
        // The player of a payment record is the payer, not the payee.
        return operatorUuid;
    }

    @Override
    public String getPlayerName() {
        return operatorName;
    }

    @Override
    public RecordType getRecordType() {
        return type;
    }

    /**
     * Returns the amount exactly as stored, with no rounding or formatting.
     */
    public double getAmount3() {
        return amount;
    }

    public UUID getPayeeUuid() {
        return payeeUuid;
    }

    public String getPayeeName() {
        return payeeName;
    }
}
