/*
 * Adds sender and receiver name filters for mail pickup records to the common recorder query.
 * parseParameters validates the two names and then defers to RecordQuery for the shared keys.
 * filterRecords matches each record's mail against the stored names case-insensitively.
 * completeArguments offers tab completions of online player names for the sender: and receiver:
 * prefixes.
 */
package studio.torlenex.bukkit.globalmarketplus.query.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.handler.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.query.ExtraParameter;
import studio.torlenex.bukkit.globalmarketplus.query.RecordQuery;
import studio.torlenex.bukkit.globalmarketplus.query.RecorderCommand;
import studio.torlenex.bukkit.globalmarketplus.core.records.MailPickupRecord;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;

public class MailQuery extends RecordQuery {
    
    /**
     * Static keys compared with equals against the keys of the parsed parameter map; the getters
     * expose them to callers that build that map.
     */
    private static final ExtraParameter SENDER_KEY = new ExtraParameter("sender");
    private static final ExtraParameter RECEIVER_KEY = new ExtraParameter("receiver");
    
    private String senderName;
    private String receiverName;
    
    public MailQuery(RecorderCommand context) {
        super(context);
        senderName = null;
        receiverName = null;
    }
    
    @Override
    public List filterRecords(List records) {
        // Each record must be a MailPickupRecord; a null filter field means that criterion is
        // skipped, so with both null every record is kept.
        return (List) records.stream().filter(record -> {
            ItemMail itemMail = ((MailPickupRecord) record).getMail();
            boolean allowed = true;
            if (senderName != null) {
                if (itemMail.getSenderName() != null) {
                    allowed = itemMail.getSenderName().equalsIgnoreCase(senderName);
                } else {
                    allowed = senderName.equalsIgnoreCase("console");
                }
            }
            if (allowed && receiverName != null) {
                // Evaluated only if the sender check passed, comparing against the mail's owner
                // name.
                allowed = itemMail.getOwnerName().equalsIgnoreCase(receiverName);
            }
            return allowed;
        }).collect(Collectors.toList());
    }
    
    @Override
    public RecordQuery parseParameters(CommandSender sender, Map<ExtraParameter, String> map) {
        Map placeholders = MessageManager.getPlaceholders();
        for (ExtraParameter key : map.keySet()) {
            if (key.equals(SENDER_KEY)) {
                String value = map.get(key);
                if (isInvalidParameter(value)) {
                    placeholders.put("{parameter}", SENDER_KEY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setSenderName(value);
            } else if (key.equals(RECEIVER_KEY)) {
                String value = map.get(key);
                if (isInvalidParameter(value)) {
                    placeholders.put("{parameter}", RECEIVER_KEY.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setReceiverName(value);
            }
        }
        // Super walks the same map again for the shared keys, ignores sender and receiver, and
        // returns this object or null.
        return super.parseParameters(sender, map);
    }
    
    /**
     * Completes only the last argument and only after the first one; a last argument of
     * "sender:St" offers "sender:" plus each online player's name, matched through
     * getMatchingSuggestions.
     */
    public static List completeArguments(SubCommand subCommand, String[] args) {
        if (args.length > 1) {
            // The limit of 2 splits at the first colon, so the prefix is found even when the value
            // part is empty or contains more colons.
            String[] temp = args[args.length - 1].split(":", 2);
            if (temp[0].equalsIgnoreCase("sender")) {
                return subCommand.getMatchingSuggestions(args, args.length, (Collection) Bukkit.getOnlinePlayers().stream().map((t) -> "sender:" + t.getName()).collect(Collectors.toList()));
            } else if (temp[0].equalsIgnoreCase("receiver")) {
                return subCommand.getMatchingSuggestions(args, args.length, (Collection) Bukkit.getOnlinePlayers().stream().map((t) -> "receiver:" + t.getName()).collect(Collectors.toList()));
            }
        }
        return new ArrayList<>();
    }
    
    public static ExtraParameter getSenderKey() {
        return SENDER_KEY;
    }

    public static ExtraParameter getReceiverKey() {
        return RECEIVER_KEY;
    }
    
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
    
    public void setReceiverName(String name) {
        this.receiverName = name;
    }
    
}
