package studio.torlenex.bukkit.globalmarketplus.core.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.reload.MessageSender;

/**
 * Record of picking up item mail
 */
public class MailPickupRecord implements Record {
    
    private final int year, month, day, hour, minute, second;
    private final long time;
    
    private final RecordType recordType = RecordType.MAIL_PICKUP_RECORD;

    /**
     * The mail supplies the item and the sender and receiver names. It must be non-null for
     * getItem, getExtraData and toJson.
     */
    private final ItemMail mail;
    private final UUID operatorUuid;
    private final String operatorName;
    
    /**
     * Create a new {@link MailPickupRecord}
     * 
     * @param time The time when the pickup occurred.
     * @param operatorUuid The UUID of the operator who picked up the item mail.
     * @param operatorName The Current User Name of the operator who picked up the item mail.
     * @param mail The {@link studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail} that was picked-up.
     */
    public MailPickupRecord(long time, UUID operatorUuid, String operatorName, ItemMail mail) {
        this.time = time;
        // Calendar.getInstance() uses the JVM's default time zone, so the split fields hold local
        // wall-clock time, not UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; adding 1 stores 1 to 12, so March is stored as 2 + 1 = 3.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.mail = mail;
    }

    @Override
    public ItemStack getItem() {
        return mail.getItem();
    }

    @Override
    public Map getExtraData() {
        Map<String, String> map = new HashMap<>();
        // Sender and receiver names may be null. Each falls back to the "Nothing" message so
        // neither placeholder is null.
        map.put("{sender}", mail.getSenderName() != null ? mail.getSenderName() : MessageSender.getMessage("Nothing"));
        map.put("{receiver}", mail.getOwnerName() != null ? mail.getOwnerName() : MessageSender.getMessage("Nothing"));
        return map;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("RecordType", recordType.name());
        // EventTime is the only time field read back. The split fields are recomputed on load.
        json.put("EventTime", time);
        json.put("EventYear", year);
        json.put("EventMonth", month);
        json.put("EventDay", day);
        json.put("EventHour", hour);
        json.put("EventMinute", minute);
        json.put("EventSecond", second);
        json.put("OperatorUUID", operatorUuid.toString());
        json.put("OperatorName", operatorName);
        // The whole mail is embedded, so a reloaded record carries the item and names exactly as
        // serialized here.
        json.put("Mail", mail.serialize());
        return json;
    }
    
    /**
     * Deserialize relevant records in Json format
     * 
     * @param json Json object that needs deserialized
     * @return A record related to the item mail picked up
     */
    public static MailPickupRecord deserialize(JSONObject json) {
        // Exchange records use the same JSON layout, so this type check is what tells the two
        // apart. Any other type returns null.
        if (json.getString("RecordType").equals("MAIL_PICKUP_RECORD")) {
            return new MailPickupRecord(json.getLong("EventTime"),
                                         UUID.fromString(json.getString("OperatorUUID")),
                                         json.getString("OperatorName"),
                                         ItemMail.deserialize(json.getJSONObject("Mail")));
        }
        return null;
    }
    
    /**
     * The item mail that was picked-up
     * 
     * @return The item mail that was picked-up
     */
    public ItemMail getMail() {
        return mail;
    }

    /**
     * Get the time when the pickup occurred.
     * 
     * @return The time when the pickup occurred.
     */
    @Override
    public long getTime() {
        return time;
    }
    
    /**
     * Get the year when the pickup occurred.
     * 
     * @return The year when the pickup occurred.
     */
    @Override
    public int getYear() {
        return year;
    }
    
    /**
     * Get the month when the pickup occurred.
     * 
     * @return The month when the pickup occurred.
     */
    @Override
    public int getMonth() {
        return month;
    }
    
    /**
     * Get the day when the pickup occurred.
     * 
     * @return The day when the pickup occurred.
     */
    @Override
    public int getDay() {
        return day;
    }
    
    /**
     * Get the hour when the pickup occurred.
     * 
     * @return The hour when the pickup occurred.
     */
    @Override
    public int getHour() {
        return hour;
    }
    
    /**
     * Get the minute when the pickup occurred.
     * 
     * @return The minute when the pickup occurred.
     */
    @Override
    public int getMinute() {
        return minute;
    }
    
    /**
     * Get the second when the pickup occurred.
     * 
     * @return The second when the pickup occurred.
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
     * This is the UUID of the operator who picked up the mail.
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
