/*
 * Adds merchant, trader, change type, currency and success filters for balance change records on
 * top of the common recorder query. parseParameters validates these keys, storing names as given
 * and mapping type and currency to their enum constants, then defers to RecordQuery for the shared
 * keys. filterRecords keeps a record only if it satisfies every filter that was set.
 * completeArguments supplies tab completions for each of the five prefixes, from online players,
 * enum values or a fixed true/false pair.
 */
package studio.torlenex.bukkit.globalmarketplus.query.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.balance.BalanceChangeType;
import studio.torlenex.bukkit.globalmarketplus.query.ExtraParameter;
import studio.torlenex.bukkit.globalmarketplus.query.RecordQuery;
import studio.torlenex.bukkit.globalmarketplus.query.RecorderCommand;
import studio.torlenex.bukkit.globalmarketplus.core.records.BalanceChangeRecord;
import studio.torlenex.bukkit.globalmarketplus.currency.Currency;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class TransactionQuery extends RecordQuery {
    
    /**
     * Map keys recognised by parseParameters; completeArguments matches the same words as plain
     * text prefixes.
     */
    private static final ExtraParameter TYPE_KEY = new ExtraParameter("type");
    private static final ExtraParameter CURRENCY_KEY = new ExtraParameter("currency");
    private static final ExtraParameter MERCHANT_KEY = new ExtraParameter("merchant");
    private static final ExtraParameter TRADER_KEY = new ExtraParameter("trader");
    private static final ExtraParameter SUCCEED_KEY = new ExtraParameter("succeed");
    
    private String merchantName;
    private String traderName;
    private Currency currency;
    private BalanceChangeType type;
    // -1: not filtered, 1: succeeded only, 0: failed only
    private int succeed;
    
    public TransactionQuery(RecorderCommand context) {
        super(context);
        merchantName = null;
        traderName = null;
        currency = null;
        type = null;
        succeed = -1;
    }
    
    @Override
    public List filterRecords(List records) {
        // Each record must be a BalanceChangeRecord; every set filter is ANDed, so one mismatch
        // drops the record and unset filters never exclude anything.
        return (List) records.stream().filter(record -> {
            BalanceChangeRecord record1 = (BalanceChangeRecord) record;
            boolean allowed = true;
            if (merchantName != null) {
                allowed = allowed && record1.getMerchant().getPlayerName().equalsIgnoreCase(merchantName);
            }
            if (traderName != null) {
                allowed = allowed && record1.getTrader().getPlayerName().equalsIgnoreCase(traderName);
            }
            if (type != null) {
                allowed = allowed && record1.getBalanceChangeType().equals(type);
                
            }
            if (succeed != -1) {
                // With succeed 1 only succeeded records pass, with 0 only failed ones; -1 skips
                // this test.
                allowed = allowed && (succeed == 1 ? record1.isSucceed() : !record1.isSucceed());
            }
            if (currency != null) {
                allowed = allowed && record1.getCurrency().equals(currency);
            }
            return allowed;
        }).collect(Collectors.toList());
    }
    
    @Override
    public RecordQuery parseParameters(CommandSender sender, Map<ExtraParameter, String> map) {
        Map placeholders = MessageManager.getPlaceholders();
        for (ExtraParameter key : map.keySet()) {
            if (key.equals(MERCHANT_KEY)) {
                String value = map.get(key);
                if (isInvalidParameter(value)) {
                    placeholders.put("{parameter}", MERCHANT_KEY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setMerchantName(value);
            } else if (key.equals(TRADER_KEY)) {
                String value = map.get(key);
                if (isInvalidParameter(value)) {
                    placeholders.put("{parameter}", TRADER_KEY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setTraderName(value);
            } else if (key.equals(TYPE_KEY)) {
                String value = map.get(key);
                try {
                    // The value is upper-cased before the enum lookup, so "type:deposit" and
                    // "type:DEPOSIT" resolve the same; a name with no matching constant throws
                    // IllegalArgumentException and is rejected.
                    setType(BalanceChangeType.valueOf(value.toUpperCase()));
                } catch (IllegalArgumentException ex) {
                    placeholders.put("{parameter}", TYPE_KEY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(CURRENCY_KEY)) {
                String value = map.get(key);
                try {
                    // Looked up like the type, so the match is case-insensitive against the
                    // Currency constant names.
                    setCurrency(Currency.valueOf(value.toUpperCase()));
                } catch (IllegalArgumentException ex) {
                    placeholders.put("{parameter}", CURRENCY_KEY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(SUCCEED_KEY)) {
                // Boolean.valueOf yields true only for "true" in any case, so "succeed:yes" or any
                // other text quietly becomes 0 (failed only) instead of an error.
                boolean value = Boolean.valueOf(map.get(key));
                setSucceed(value ? 1 : 0);
            }
        }
        // Runs after every transaction key parsed; the shared keys are then checked by
        // RecordQuery, which may still return null.
        return super.parseParameters(sender, map);
    }
    
    /**
     * Picks suggestions by the text before the first colon of the last argument; an unknown prefix
     * or a single argument gives an empty list.
     */
    public static List completeArguments(SubCommand subCommand, String[] args) {
        if (args.length > 1) {
            String[] temp = args[args.length - 1].split(":", 2);
            if (temp[0].equalsIgnoreCase("merchant")) {
                return subCommand.getMatchingSuggestions(args, args.length, (Collection) Bukkit.getOnlinePlayers().stream().map((t) -> "merchant:" + t.getName()).collect(Collectors.toList()));
            } else if (temp[0].equalsIgnoreCase("trader")) {
                return subCommand.getMatchingSuggestions(args, args.length, (Collection) Bukkit.getOnlinePlayers().stream().map((t) -> "trader:" + t.getName()).collect(Collectors.toList()));
            } else if (temp[0].equalsIgnoreCase("type")) {
                return subCommand.getMatchingSuggestions(args, args.length, Arrays.stream(BalanceChangeType.values()).map((t) -> "type:" + t.name()).collect(Collectors.toList()));
            } else if (temp[0].equalsIgnoreCase("succeed")) {
                // Success has only these two suggestions, matching the one value parseParameters
                // maps to 1 and a value it maps to 0.
                return subCommand.getMatchingSuggestions(args, args.length, Arrays.asList("succeed:true", "succeed:false"));
            } else if (temp[0].equalsIgnoreCase("currency")) {
                return subCommand.getMatchingSuggestions(args, args.length, Arrays.stream(Currency.values()).map((t) -> "currency:" + t.name()).collect(Collectors.toList()));
            }
        }
        return new ArrayList<>();
    }
    
    public static ExtraParameter getTypeKey() {
        return TYPE_KEY;
    }

    public static ExtraParameter getCurrencyKey() {
        return CURRENCY_KEY;
    }

    public static ExtraParameter getMerchantKey() {
        return MERCHANT_KEY;
    }
    
    public static ExtraParameter getTraderKey() {
        return TRADER_KEY;
    }

    public static ExtraParameter getSucceedKey() {
        return SUCCEED_KEY;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setTraderName(String traderName) {
        this.traderName = traderName;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setType(BalanceChangeType type) {
        this.type = type;
    }

    public void setSucceed(int succeed) {
        this.succeed = succeed;
    }
    
}
