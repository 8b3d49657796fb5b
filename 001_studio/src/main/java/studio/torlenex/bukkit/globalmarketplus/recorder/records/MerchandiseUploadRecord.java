/*
 * Records the upload of a merchandise listing: who uploaded it, when, and the merchandise itself.
 * The constructor breaks the timestamp into calendar fields once. getJSONObject stores those
 * fields with the serialized merchandise under fixed keys. fromJson accepts only a matching type
 * tag and rebuilds the record from EventTime, the operator and the merchandise. getItemStack and
 * getExtraData read from the held merchandise whenever they are called, so they reflect its
 * current state.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;

@Getter
public class MerchandiseUploadRecord implements Record, MerchandiseTypeRecord {
    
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
     * This is a constant tag; its name is the RecordType value that fromJson requires.
     */
    private final RecordType type = RecordType.MERCHANDISE_UPLOAD_RECORD;
    private final Merchandise merchandise;
    
    public MerchandiseUploadRecord(long timestamp, UUID uuid, String name, Merchandise merchandise) {
        this.time = timestamp;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        this.year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so December (11) is stored as 12; all the fields use
        // the JVM's default time zone.
        this.month = c.get(Calendar.MONTH) + 1;
        this.day = c.get(Calendar.DAY_OF_MONTH);
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minute = c.get(Calendar.MINUTE);
        this.second = c.get(Calendar.SECOND);
        this.operatorUuid = uuid;
        this.operatorName = name;
        this.merchandise = merchandise;
    }
    
    
    @Override
    public ItemStack getItemStack() {
        return merchandise.getItem();
    }
    
    @Override
    public Map getExtraData() {
        Map<String, String> extraData = new HashMap<>();
        // The brace-wrapped keys are placeholders; {merchant} comes from the merchandise owner and
        // {operator} from the record's own operator name.
        extraData.put("{merchant}", merchandise.getOwnerName());
        extraData.put("{type}", MessageSender.getMerchandiseTypeName(merchandise.getMerchandiseType()));
        extraData.put("{currency}", MessageSender.getCurrencyDisplayName(merchandise.getCurrency()));
        extraData.put("{operator}", operatorName);
        // The price comes from the merchandise when this is called; String.valueOf renders 20 as
        // "20.0".
        extraData.put("{price}", String.valueOf(merchandise.getPrice()));
        return extraData;
    }
    
    @Override
    public JSONObject getJSONObject() {
        JSONObject record = new JSONObject();
        record.put("RecordType", type.name());
        record.put("EventTime", time);
        record.put("EventYear", year);
        record.put("EventMonth", month);
        record.put("EventDay", day);
        record.put("EventHour", hour);
        record.put("EventMinute", minute);
        record.put("EventSecond", second);
        // operatorUuid must not be null, or toString throws a NullPointerException.
        record.put("OperatorUUID", operatorUuid.toString());
        record.put("OperatorName", operatorName);
        record.put("Merchandise", merchandise.serialize());
        return record;
    }
    
    
    public static MerchandiseUploadRecord fromJson(JSONObject record) {
        // A different RecordType returns null. The calendar keys are ignored and rebuilt from
        // EventTime, so they follow the loading JVM's time zone.
        if (record.getString("RecordType").equals("MERCHANDISE_UPLOAD_RECORD")) {
            MerchandiseUploadRecord obj = new MerchandiseUploadRecord(
                    record.getLong("EventTime"),
                    UUID.fromString(record.getString("OperatorUUID")),
                    record.getString("OperatorName"),
                    Merchandise.deserialize(record.getJSONObject("Merchandise")));
            return obj;
        }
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
        // Epoch milliseconds, the only time value that fromJson reads back.
        return time;
    }

    @Override
    public UUID getPlayerId() {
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
}
