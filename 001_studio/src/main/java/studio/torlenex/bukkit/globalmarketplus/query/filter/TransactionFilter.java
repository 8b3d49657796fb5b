/*
 * Narrows recorded payments to those whose payer and payee match names given in a recorder query.
 * parseParameters must run first. It checks the "payer" and "payee" values, stores them on this
 * instance and then gives the whole map to the parent class. filterRecords then keeps the payments
 * that match the stored names, and a null name lets any value through. tabComplete builds "payer:"
 * and "payee:" suggestions from the players currently online.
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
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordFilter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordParameter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecorderSession;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.PaymentRecord;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class TransactionFilter extends RecordFilter {

    private static final RecordParameter payerKey = new RecordParameter("payer");

    private static final RecordParameter payeeKey = new RecordParameter("payee");

    /**
     * Null means any payer. Otherwise it is compared with the record's player name, ignoring case.
     */
    private String payerName = null;

    /**
     * Compared with the record's payee name; null leaves payees open.
     */
    private String payeeName = null;

    public TransactionFilter(RecorderSession session) {
        super(session);
    }

    @Override
    public List filterRecords(List records) {
        return (List)records.stream().filter(r -> {
            // Casts each element to PaymentRecord, so the list must hold only payment records.
            PaymentRecord transaction = (PaymentRecord)r;
            boolean isFound = true;
            if (payerName != null) {
                isFound = ((PaymentRecord)r).getPlayerName().equalsIgnoreCase(payerName);
            }
            if (payeeName != null) {
                // Both names must match when both are set. Payer "Ann" with payee "bob" keeps only
                // payments from ann to Bob, in any case.
                isFound = isFound && transaction.getPayeeName().equalsIgnoreCase(payeeName);
            }
            return isFound;
        }).collect(Collectors.toList());
    }

    @Override
    public RecordFilter parseParameters(CommandSender sender, Map parameters) {
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // Keys are read in the map's order. An invalid name sends the Wrong-Parameter message and
        // returns null, and a name stored earlier in the loop stays set. Other keys are left for
        // the parent.
        for (RecordParameter key : (Set<RecordParameter>)parameters.keySet()) {
            if (key.equals(payerKey)) {
                String payer = (String)parameters.get(key);
                if (isInvalidName(payer)) {
                    placeholders.put("{parameter}", payerKey.getName());
                    placeholders.put("{argument}", payer);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setPayerName(payer);
                continue;
            }
            if (key.equals(payeeKey)) {
                String payee = (String)parameters.get(key);
                if (isInvalidName(payee)) {
                    placeholders.put("{parameter}", payeeKey.getName());
                    placeholders.put("{argument}", payee);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setPayeeName(payee);
            }
        }
        // Reached only after every recognised name passed; the parent's result is returned as is.
        return super.parseParameters(sender, parameters);
    }

    public static List tabComplete(SubCommand command, String[] args) {
        if (args.length > 1) {
            // Splits at the first colon only, so "payee:Jo" gives ["payee", "Jo"], and a bare
            // "payee" still matches the key.
            String[] parameter = args[args.length - 1].split(":", 2);
            if (parameter[0].equalsIgnoreCase("payer")) {
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "payer:" + p.getName()).collect(Collectors.toList()));
            }
            if (parameter[0].equalsIgnoreCase("payee")) {
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "payee:" + p.getName()).collect(Collectors.toList()));
            }
        }
        // Nothing is suggested for the first argument or for keys other than payer and payee.
        return new ArrayList();
    }

    public static RecordParameter firstParameter() {
        return payerKey;
    }

    public static RecordParameter secondParameter() {
        return payeeKey;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

}
