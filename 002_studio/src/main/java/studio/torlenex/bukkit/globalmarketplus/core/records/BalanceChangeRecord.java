package studio.torlenex.bukkit.globalmarketplus.core.records;

import com.bradavan.lib.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import studio.torlenex.bukkit.globalmarketplus.api.Merchant;
import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

/**
 * Immutable record of one balance change for a merchant in one currency. It is kept whether or not
 * the transaction succeeded. Only the UUIDs of the merchant and trader are persisted.
 */
public class BalanceChangeRecord implements Record {
    
    private final int year, month, day, hour, minute, second;
    private final long time;
    
    private final RecordType recordType = RecordType.BALANCE_CHANGE_RECORD;
    
    /**
     * A balance change carries no item, so getItem always returns null. Code that renders records
     * must handle that.
     */
    private final ItemStack item = null;
    private final double balance;
    private final double originBalance;
    private final Currency currency;
    private final BalanceChangeType balanceChangeType;
    private final Merchant merchant;
    /**
     * Null when there is no other party. toJson then omits "Trader", and {trader} shows the none
     * text.
     */
    private final Merchant trader;
    private final boolean succeed;
    /**
     * Optional and may be null. toJson then omits "Additional", and {additional} shows the none
     * text.
     */
    private final String additional;
    private final UUID operatorUuid;
    private final String operatorName;
    
    /**
     * Initialize a record about balance change
     * 
     * @param time The time of balance change occurred.
     * @param operatorUuid The Unique ID of the operator who caused the balance change.
     * @param operatorName The name of the operator who caused the balance change.
     * @param currency The currency to be modified.
     * @param balance The balance after transaction occurred.
     * @param originBalance The balance before transaction occurred.
     * @param balanceChangeType The reason for this change of balance.
     * @param merchant The {@link studio.torlenex.bukkit.globalmarketplus.api.Merchant} who needs to change his balance.
     * @param trader The {@link studio.torlenex.bukkit.globalmarketplus.api.Merchant} on the other side of this trade.
     * @param succeed Whether the transaction is successful.
     * @param additional The additional information for the balance change (optional)
     */
    public BalanceChangeRecord(long time, UUID operatorUuid, String operatorName, Currency currency, double balance, double originBalance, BalanceChangeType balanceChangeType, Merchant merchant,  Merchant trader, boolean succeed, String additional) {
        this.time = time;
        // Calendar.getInstance() uses the JVM's default time zone, so the split fields hold local
        // wall-clock time, not UTC.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based; adding 1 stores 1 to 12, so December is stored as 11 + 1 =
        // 12.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        second = c.get(Calendar.SECOND);
        this.currency = currency;
        this.operatorUuid = operatorUuid;
        this.operatorName = operatorName;
        this.balance = balance;
        this.originBalance = originBalance;
        this.balanceChangeType = balanceChangeType;
        this.merchant = merchant;
        this.trader = trader;
        this.succeed = succeed;
        this.additional = additional;
    }

    @Override
    public Map getExtraData() {
        Map<String, String> map = new HashMap<>();
        // merchant must be non-null, because both this method and toJson dereference it.
        map.put("{merchant}", merchant.getPlayerName());
        map.put("{trader}", trader != null ? trader.getPlayerName() : MarketUtils.getNoneText());
        map.put("{currency}", MarketUtils.getCurrencyName(currency));
        // {balance} is the raw double text, e.g. 20.5 gives "20.5". {displayBalance} is the
        // formatted form. originBalance is offered only formatted.
        map.put("{balance}", String.valueOf(balance));
        map.put("{displayBalance}", MarketUtils.formatDecimal(balance));
        map.put("{originBalance}", MarketUtils.formatDecimal(originBalance));
        map.put("{type}", balanceChangeType.getDisplayName());
        map.put("{succeed}", succeed ? MarketUtils.getYesText() : MarketUtils.getNoText());
        map.put("{additional}", additional != null ? additional : MarketUtils.getNoneText());
        return map;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("RecordType", recordType.name());
        // EventTime is the only time field read back. Loading recomputes the split fields from it
        // in the loading JVM's time zone.
        json.put("EventTime", time);
        json.put("EventYear", year);
        json.put("EventMonth", month);
        json.put("EventDay", day);
        json.put("EventHour", hour);
        json.put("EventMinute", minute);
        json.put("EventSecond", second);
        json.put("OperatorUUID", operatorUuid.toString());
        json.put("OperatorName", operatorName);
        // Currency and BalanceChangeType are stored by name and restored with valueOf. Renaming
        // either constant stops old records from loading.
        json.put("Currency", currency.name());
        json.put("Balance", balance);
        json.put("OriginBalance", originBalance);
        json.put("BalanceChangeType", balanceChangeType.name());
        // Only the merchant's UUID is saved. deserialize resolves it again through
        // Merchant.getMerchant.
        json.put("Merchant", merchant.getPlayerUUID().toString());
        json.put("Succeed", succeed);
        if (trader != null) {
            json.put("Trader", trader.getPlayerUUID().toString());
        }
        if (additional != null) {
            json.put("Additional", additional);
        }
        return json;
    }
    
    /**
     * Deserialize relevant records in Json format
     * 
     * @param json Json object that needs deserialized
     * @return A record related to the balance change
     */
    public static BalanceChangeRecord deserialize(JSONObject json) {
        // Matches the enum name written by toJson. Any other type returns null.
        if (json.getString("RecordType").equals("BALANCE_CHANGE_RECORD")) {
            return new BalanceChangeRecord(json.getLong("EventTime"),
                                           UUID.fromString(json.getString("OperatorUUID")),
                                           json.getString("OperatorName"),
                                           Currency.valueOf(json.getString("Currency")),
                                           json.getDouble("Balance"),
                                           json.getDouble("OriginBalance"),
                                           BalanceChangeType.valueOf(json.getString("BalanceChangeType")),
                                           Merchant.getMerchant(UUID.fromString(json.getString("Merchant"))),
                                           json.containsKey("Trader") ? Merchant.getMerchant(UUID.fromString(json.getString("Trader"))) : null,
                                           json.getBoolean("Succeed"),
                                           json.containsKey("Additional") ? json.getString("Additional") : null);
        }
        return null;
    }
    
    @Override
    public ItemStack getItem() {
        return item;
    }
    
    /**
     * The balance after transaction occurred.
     * 
     * @return The balance after transaction occurred.
     */
    public double getBalance() {
        return balance;
    }
    
    /**
     * The balance before transaction occurred.
     * 
     * @return The balance before transaction occurred.
     */
    public double getOriginBalance() {
        return originBalance;
    }
    
    /**
     * The currency to be modified.
     * 
     * @return The currency to be modified.
     */
    public Currency getCurrency() {
        return currency;
    }
    
    /**
     * The reason for this change of balance.
     * 
     * @return The {@link studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType} for the balance change.
     */
    public BalanceChangeType getBalanceChangeType() {
        return balanceChangeType;
    }
    
    /**
     * The {@link studio.torlenex.bukkit.globalmarketplus.api.Merchant} who needs to change his balance.
     * 
     * @return The {@link studio.torlenex.bukkit.globalmarketplus.api.Merchant} who needs to change his balance.
     */
    public Merchant getMerchant() {
        return merchant;
    }
    
    /**
     * The {@link studio.torlenex.bukkit.globalmarketplus.api.Merchant} on the other side of this trade.
     * 
     * @return The {@link studio.torlenex.bukkit.globalmarketplus.api.Merchant} on the other side of this trade.
     */
    public Merchant getTrader() {
        return trader;
    }
    
    /**
     * Whether the transaction is successful.
     * 
     * @return Whether the transaction is successful.
     */
    public boolean isSucceed() {
        return succeed;
    }
    
    /**
     * The additional information for the balance change (optional)
     * 
     * @return The additional information for the balance change (optional)
     */
    public String getAdditional() {
        return additional;
    }
    
    /**
     * Get the time of the transaction occurrence.
     * 
     * @return Time of the transaction occurrence.
     */
    @Override
    public long getTime() {
        return time;
    }
    
    /**
     * Get the year of the transaction occurrence.
     * 
     * @return The year of the transaction occurrence.
     */
    @Override
    public int getYear() {
        return year;
    }
    
    /**
     * Get the month of the transaction occurrence.
     * 
     * @return The month of the transaction occurrence.
     */
    @Override
    public int getMonth() {
        return month;
    }
    
    /**
     * Get the day of the transaction occurrence.
     * 
     * @return The day of the transaction occurrence.
     */
    @Override
    public int getDay() {
        return day;
    }
    
    /**
     * Get the hour of the transaction occurrence.
     * 
     * @return The hour of the transaction occurrence.
     */
    @Override
    public int getHour() {
        return hour;
    }
    
    /**
     * Get the minute of the transaction occurrence.
     * 
     * @return The minute of the transaction occurrence.
     */
    @Override
    public int getMinute() {
        return minute;
    }
    
    /**
     * Get the second of the transaction occurrence.
     * 
     * @return The second of the transaction occurrence.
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
     * This is the operator's UUID, which need not be the merchant's whose balance changed.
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
