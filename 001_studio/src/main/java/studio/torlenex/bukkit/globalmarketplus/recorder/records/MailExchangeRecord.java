/*
 * Records one mail exchange: who acted, when, and the item mail involved, with the time stored as
 * epoch milliseconds plus calendar fields that the constructor derives from it. getJSONObject
 * flattens these into a JSON object under fixed keys. fromJson reverses this, recomputing the
 * calendar fields from EventTime. getItemStack and getExtraData read from the held mail when they
 * are called, and the extra data puts a message text in place of a missing sender or receiver
 * name.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.nms.Messages;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;

@Getter
public class MailExchangeRecord implements Record, MailRecord {
    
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
     * This tag never changes; fromJson accepts only JSON whose RecordType equals its name.
     */
    private final RecordType type = RecordType.MAIL_EXCHANGE_RECORD;
    private final ItemMail mail;
    
    public MailExchangeRecord(long timestamp, UUID uuid, String name, ItemMail mail) {
        this.time = timestamp;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        this.year = c.get(Calendar.YEAR);
        // Calendar.MONTH starts at zero, so adding one stores January as 1; every field here
        // follows the JVM's default time zone.
        this.month = c.get(Calendar.MONTH) + 1;
        this.day = c.get(Calendar.DAY_OF_MONTH);
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minute = c.get(Calendar.MINUTE);
        this.second = c.get(Calendar.SECOND);
        this.operatorUuid = uuid;
        this.operatorName = name;
        this.mail = mail;
    }
    
    
    @Override
    public ItemStack getItemStack() {
        return mail.getItem();
    }
    
    @Override
    public Map getExtraData() {
        Map<String, String> extraData = new HashMap<>();
        // A null sender or owner name is replaced by the "Nothing" message text, so the
        // placeholder shows that text instead of null.
        extraData.put("{sender}", (mail.getSenderName() != null) ? mail.getSenderName() : Messages.getMessage("Nothing"));
        extraData.put("{receiver}", (mail.getOwnerName() != null) ? mail.getOwnerName() : Messages.getMessage("Nothing"));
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
        // A null operatorUuid would throw a NullPointerException here, so the constructor must get
        // a real id.
        record.put("OperatorUUID", operatorUuid.toString());
        record.put("OperatorName", operatorName);
        // The mail is nested as its own serialized object, which fromJson hands to
        // ItemMail.deserialize.
        record.put("Mail", mail.serialize());
        return record;
    }
    
    
    public static MailExchangeRecord fromJson(JSONObject record) {
        // Any other RecordType gives null. The stored year-to-second keys are not read; the
        // constructor rebuilds them from EventTime in the loading JVM's time zone.
        if (record.getString("RecordType").equals("MAIL_EXCHANGE_RECORD")) {
            MailExchangeRecord obj = new MailExchangeRecord(
                    record.getLong("EventTime"),
                    UUID.fromString(record.getString("OperatorUUID")),
                    record.getString("OperatorName"),
                    ItemMail.deserialize(record.getJSONObject("Mail")));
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
        return time;
    }

    @Override
    public UUID getPlayerId() {
        // This is the operator passed to the constructor; it is kept apart from the mail's sender
        // and owner names used in getExtraData.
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
