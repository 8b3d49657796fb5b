/*
 * Records one marketplace action by an operator on a piece of merchandise at a given price. It
 * holds the instant, its local calendar breakdown, the Merchandise object and the
 * TransactionAction. getExtraData turns the merchandise owner, type, currency and the action into
 * display names through MessageSender for placeholder substitution. getJSONObject nests the
 * serialized merchandise, and fromJson reverses this with Merchandise.deserialize, returning null
 * when RecordType is not TRANSACTION_RECORD. The operator is the trader and is reported as the
 * record's player, while {merchant} comes from the merchandise owner.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionAction;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.nms.MessageSender;

public class TransactionRecord implements Record {
    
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
     * Fixed for this class; written to JSON by name and matched in fromJson.
     */
    private final RecordType type = RecordType.TRANSACTION_RECORD;
    private final double price;
    private final Merchandise merchandise;
    private final TransactionAction action;

    public TransactionRecord(long time, UUID operatorUuid, String operatorName, double price, Merchandise merchandise, TransactionAction action) {
        this.time = time;
        // The default time zone applies, so the split fields depend on the server's zone, not only
        // on time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so a December instant gives 11 and is stored as 12.
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.price = price;
        // getItemStack, getExtraData and getJSONObject all dereference merchandise, so it must be
        // non-null for those calls to succeed.
        this.merchandise = merchandise;
        this.action = action;
    }

    @Override
    public ItemStack getItemStack() {
        // The item is fetched from the merchandise on each call, not captured when the record was
        // built.
        return merchandise.getItem();
    }

    @Override
    public Map getExtraData() {
        // {trader} is this record's operator, while {merchant} is the merchandise owner. The type,
        // currency and action values go through MessageSender for display names. A price of 9.5
        // renders as "9.5".
        Map placeholders = new HashMap<>();
        placeholders.put("{merchant}", merchandise.getOwnerName());
        placeholders.put("{type}", MessageSender.getMerchandiseTypeName(merchandise.getMerchandiseType()));
        placeholders.put("{currency}", MessageSender.getCurrencyDisplayName(merchandise.getCurrency()));
        placeholders.put("{action}", MessageSender.getTransactionTypeName(action));
        placeholders.put("{price}", String.valueOf(price));
        placeholders.put("{trader}", operatorName);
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
        object.put("OperatorUUID", operatorUuid.toString());
        object.put("OperatorName", operatorName);
        object.put("Price", price);
        // fromJson reads this key back with getJSONObject and Merchandise.deserialize, so
        // serialize and deserialize must use matching formats.
        object.put("Merchandise", merchandise.serialize());
        object.put("TransactionAction", action.name());
        return object;
    }
    
    public static TransactionRecord fromJson(JSONObject object) {
        // Only EventTime is read back, and the calendar fields are recomputed locally. An action
        // name that is not a TransactionAction constant makes valueOf throw
        // IllegalArgumentException, and a malformed UUID string makes UUID.fromString throw as
        // well.
        if (object.getString("RecordType").equals("TRANSACTION_RECORD")) {
            return new TransactionRecord(
                    object.getLong("EventTime"),
                    UUID.fromString(object.getString("OperatorUUID")),
                    object.getString("OperatorName"),
                    object.getDouble("Price"),
                    Merchandise.deserialize(object.getJSONObject("Merchandise")),
                    TransactionAction.valueOf(object.getString("TransactionAction"))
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
        // The player is the trader who acted, not the merchandise owner.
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
     * Returns the price exactly as recorded, without rounding.
     */
    public double getPrice3() {
        return price;
    }

    public Merchandise getMerchandise() {
        return merchandise;
    }

    /**
     * The action is the one given at construction or restored by name in fromJson.
     */
    public TransactionAction getAction() {
        return action;
    }
}
