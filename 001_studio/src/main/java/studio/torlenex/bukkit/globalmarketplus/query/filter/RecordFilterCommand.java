/*
 * Narrows a list of transaction records by trader name, merchant name, merchandise type and
 * transaction action, with each criterion read from command parameters and also offered as tab
 * completions. parseParameters matches the parameter map against the four static RecordParameter
 * keys, stores accepted values in this instance's fields, then hands the map to the parent parser.
 * filterRecords later reads those same fields, so parsing or the setters must run first for any
 * criterion to apply. A field left null imposes no condition. Parsing stops at the first invalid
 * value, sends the sender an error message and yields null.
 */
package studio.torlenex.bukkit.globalmarketplus.query.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordFilter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordParameter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecorderSession;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.TransactionRecord;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.merchandise.TransactionAction;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class RecordFilterCommand extends RecordFilter {
    
    /**
     * Shared keys that parseParameters compares against the map with equals and that the four
     * accessor methods near the end hand out. Their names also fill the {parameter} placeholder in
     * error messages.
     */
    private static final RecordParameter traderKey = new RecordParameter("trader");
    private static final RecordParameter merchantKey = new RecordParameter("merchant");
    private static final RecordParameter actionKey = new RecordParameter("action");
    private static final RecordParameter typeKey = new RecordParameter("type");
    
    /**
     * Null means the criterion is unset. Names are compared case-insensitively in filterRecords,
     * and the two enum values by equals.
     */
    private String traderName = null;
    private String merchantName = null;
    private MerchandiseType merchandiseType = null;
    private TransactionAction transactionAction = null;
    
    public RecordFilterCommand(RecorderSession session) {
        super(session);
    }
    
    /**
     * Every element must be a TransactionRecord, or the cast throws ClassCastException. The trader
     * test assigns match directly because it runs first, and each later test ANDs with the result.
     * For example, with trader "Alex" and action RETAIL set, a record by "alex" whose action is
     * ORIGINAL gives true, then false. The result is a new list in stream order.
     */
    @Override
    public List filterRecords(List recordList) {
        return (List)recordList.stream().filter(recordObj -> {
            TransactionRecord r = (TransactionRecord)recordObj;
            // A record must satisfy every criterion that has been set
            boolean match = true;
            if (traderName != null) {
                match = r.getPlayerName().equalsIgnoreCase(traderName);
            }
            if (merchantName != null) {
                match = match && r.getMerchandise().getOwnerName().equalsIgnoreCase(merchantName);
            }
            if (merchandiseType != null) {
                match = match && r.getMerchandise().getMerchandiseType().equals(merchandiseType);
            }
            if (transactionAction != null) {
                match = match && r.getAction().equals(transactionAction);
            }
            return match;
        }).collect(Collectors.toList());
    }
    
    
    @Override
    public RecordFilter parseParameters(CommandSender p, Map parameters) {
        // One placeholder map serves every branch. Each error returns at once, so only one
        // parameter and argument pair is ever filled in.
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        
        // Keys other than the four static ones fall through every branch and are left to the
        // parent parser.
        for (Object obj : parameters.keySet()) {
            RecordParameter key = (RecordParameter)obj;
            
            if (key.equals(traderKey)) {
                String name = (String)parameters.get(key);
                if (isInvalidName(name)) {
                    placeholders.put("{parameter}", traderKey.getName());
                    // The rejected text is echoed back as {argument} so the sender can see which
                    // value failed.
                    placeholders.put("{argument}", name);
                    MessageUtil.sendFormattedCommandMessage(p, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setTraderName(name);
                
            } else if (key.equals(merchantKey)) {
                String name = (String)parameters.get(key);
                if (isInvalidName(name)) {
                    placeholders.put("{parameter}", merchantKey.getName());
                    placeholders.put("{argument}", name);
                    MessageUtil.sendFormattedCommandMessage(p, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setMerchantName(name);
                
            } else if (key.equals(actionKey)) {
                String action = (String)parameters.get(key);
                // valueOf needs the exact constant name, so upper-casing lets "retail" match a
                // constant named RETAIL. Any unmatched text throws IllegalArgumentException and is
                // reported as a wrong parameter.
                try {
                    transactionAction = TransactionAction.valueOf(action.toUpperCase());
                } catch (IllegalArgumentException ex) {
                    placeholders.put("{parameter}", actionKey.getName());
                    placeholders.put("{argument}", action);
                    MessageUtil.sendFormattedCommandMessage(p, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                
            } else if (key.equals(typeKey)) {
                String type = (String)parameters.get(key);
                try {
                    // Uses the same upper-casing and error path as the action branch, this time
                    // for merchandise types.
                    merchandiseType = MerchandiseType.valueOf(type.toUpperCase());
                } catch (IllegalArgumentException ex) {
                    placeholders.put("{parameter}", typeKey.getName());
                    placeholders.put("{argument}", type);
                    MessageUtil.sendFormattedCommandMessage(p, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
        }
        
        // Reached only when every recognised key parsed. The parent parser then handles the map
        // and supplies the final return value.
        return super.parseParameters(p, parameters);
    }
    
    
    /**
     * Completes only the last argument, and only when there is more than one argument. A split
     * limit of 2 keeps everything after the first colon intact, so "merchant:Ste" gives parts[0]
     * "merchant" and each online player name is offered with a "merchant:" prefix. A word with no
     * colon leaves parts[0] as the whole word, so plain "trader" still matches. Any other prefix
     * falls through to an empty list.
     */
    public static List tabComplete(SubCommand subCommand, String args[]) {
        if (args.length > 1) {
            String[] parts = args[args.length - 1].split(":", 2);
            if (parts[0].equalsIgnoreCase("trader")) {
                List<String> players = Bukkit.getOnlinePlayers().stream().map(p -> "trader:"+p.getName()).collect(Collectors.toList());
                return subCommand.completeFrom(args, args.length, players);
            } else if (parts[0].equalsIgnoreCase("merchant")) {
                List<String> players = Bukkit.getOnlinePlayers().stream().map(p -> "merchant:"+p.getName()).collect(Collectors.toList());
                return subCommand.completeFrom(args, args.length, players);
            } else if (parts[0].equalsIgnoreCase("action")) {
                // These candidates are fixed literals, not read from the enums, so they do not
                // follow changes to those enums.
                return subCommand.completeFrom(args, args.length, Arrays.asList("action:ORIGINAL", "action:RETAIL"));
            } else if (parts[0].equalsIgnoreCase("type")) {
                return subCommand.completeFrom(args, args.length, Arrays.asList("type:SELLING", "type:PURCHASING"));
            }
        }
        
        return new ArrayList();
    }
    
    
    /**
     * Lets callers use the same RecordParameter objects that parseParameters compares with equals.
     */
    public static RecordParameter firstParameter() {
        return traderKey;
    }
    
    public static RecordParameter secondParameter() {
        return merchantKey;
    }
    
    public static RecordParameter thirdParameter() {
        return actionKey;
    }
    
    public static RecordParameter fourthParameter() {
        return typeKey;
    }
    
    
    /**
     * The setters build a filter without going through parseParameters, and passing null clears
     * that criterion.
     */
    public void setTraderName(String name) {
        this.traderName = name;
    }
    
    public void setMerchantName(String name) {
        this.merchantName = name;
    }
    
    public void setMerchandiseType(MerchandiseType type) {
        this.merchandiseType = type;
    }
    
    public void setTransactionAction(TransactionAction action) {
        this.transactionAction = action;
    }
}
