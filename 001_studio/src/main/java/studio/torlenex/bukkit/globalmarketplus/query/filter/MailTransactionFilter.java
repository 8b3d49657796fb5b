/*
 * Selects mail transaction records by the sender and receiver of the mail each one carries, using
 * names taken from a recorder query. The caller runs parseParameters first, which checks the
 * "sender" and "receiver" values, stores them here and then gives the whole map to the parent
 * class. filterRecords then applies the stored names, and a null name matches every record.
 * tabComplete proposes "key:name" values built from the players currently online.
 */
package studio.torlenex.bukkit.globalmarketplus.query.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.mailbox.ItemMail;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordFilter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordParameter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecorderSession;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MailTransactionRecord;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class MailTransactionFilter extends RecordFilter {

    private static final RecordParameter senderKey = new RecordParameter("sender");

    private static final RecordParameter receiverKey = new RecordParameter("receiver");

    /**
     * Null leaves senders open. A mail with no sender name matches only when this is "console" in
     * any case.
     */
    private String senderName = null;

    /**
     * Checked against the mail's owner name, so it selects by the mailbox the mail belongs to.
     */
    private String receiverName = null;

    public MailTransactionFilter(RecorderSession session) {
        super(session);
    }

    @Override
    public List filterRecords(List records) {
        return (List)records.stream().filter(r -> {
            // Casts every element to MailTransactionRecord, so a list with other record types
            // fails here.
            ItemMail mail = ((MailTransactionRecord)r).getMail();
            boolean isFound = true;
            if (senderName != null) {
                if (mail.getSenderName() != null) {
                    isFound = mail.getSenderName().equalsIgnoreCase(senderName);
                } else {
                    // Mails without a sender name count as sent by the console
                    isFound = senderName.equalsIgnoreCase("console");
                }
            }
            if (receiverName != null) {
                // Uses && so a record already rejected by sender stays rejected. With sender "Ann"
                // and receiver "Bob", a record passes only when both names match, ignoring case.
                isFound = isFound && mail.getOwnerName().equalsIgnoreCase(receiverName);
            }
            return isFound;
        }).collect(Collectors.toList());
    }

    @Override
    public RecordFilter parseParameters(CommandSender sender, Map parameters) {
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // Keys come in the map's iteration order. The first invalid value sends the
        // Wrong-Parameter message and returns null, and any name already stored stays on this
        // filter. Unknown keys are left alone here.
        for (RecordParameter key : (Set<RecordParameter>)parameters.keySet()) {
            if (key.equals(senderKey)) {
                String senderName = (String)parameters.get(key);
                if (isInvalidName(senderName)) {
                    placeholders.put("{parameter}", senderKey.getName());
                    placeholders.put("{argument}", senderName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setSenderName(senderName);
                continue;
            }
            if (key.equals(receiverKey)) {
                String receiverName = (String)parameters.get(key);
                if (isInvalidName(receiverName)) {
                    placeholders.put("{parameter}", receiverKey.getName());
                    placeholders.put("{argument}", receiverName);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setReceiverName(receiverName);
            }
        }
        // Reached only when each recognised value passed; the parent's result is what the caller
        // receives.
        return super.parseParameters(sender, parameters);
    }

    public static List tabComplete(SubCommand command, String[] args) {
        if (args.length > 1) {
            // Splits at the first colon only, so "sender:Jo" yields ["sender", "Jo"], while a bare
            // "sender" still matches and prompts the full name list.
            String[] parameter = args[args.length - 1].split(":", 2);
            if (parameter[0].equalsIgnoreCase("sender")) {
                // Each online player gives one "sender:<name>" candidate; the key itself matches
                // ignoring case.
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "sender:" + p.getName()).collect(Collectors.toList()));
            }
            if (parameter[0].equalsIgnoreCase("receiver")) {
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "receiver:" + p.getName()).collect(Collectors.toList()));
            }
        }
        // Empty when at most one argument exists or the key is unknown.
        return new ArrayList();
    }

    public static RecordParameter firstParameter() {
        return senderKey;
    }

    public static RecordParameter secondParameter() {
        return receiverKey;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

}
