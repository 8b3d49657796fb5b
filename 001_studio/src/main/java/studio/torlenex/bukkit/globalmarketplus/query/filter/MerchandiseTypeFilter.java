/*
 * Filters merchandise type records by owner name and by merchandise type taken from a recorder
 * query. parseParameters comes first. It checks the "merchant" name, turns the "type" text into a
 * MerchandiseType, keeps both on this instance and then gives the full map to the parent class.
 * filterRecords then applies whichever of the two fields were set, and a null field lets every
 * record through. tabComplete offers online player names for "merchant" and two fixed type values.
 */
package studio.torlenex.bukkit.globalmarketplus.query.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.command2.SubCommand;
import studio.torlenex.bukkit.globalmarketplus.merchandise.Merchandise;
import studio.torlenex.bukkit.globalmarketplus.merchandise.MerchandiseType;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordFilter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecordParameter;
import studio.torlenex.bukkit.globalmarketplus.recorder.query.RecorderSession;
import studio.torlenex.bukkit.globalmarketplus.recorder.records.MerchandiseTypeRecord;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class MerchandiseTypeFilter extends RecordFilter {

    private static final RecordParameter merchantKey = new RecordParameter("merchant");

    private static final RecordParameter typeKey = new RecordParameter("type");

    /**
     * Null means no owner restriction. Otherwise it is compared with the merchandise owner name,
     * ignoring case.
     */
    private String ownerName = null;

    /**
     * Filled by the "type" parameter during parsing; null means any type.
     */
    private MerchandiseType merchandiseType = null;

    public MerchandiseTypeFilter(RecorderSession session) {
        super(session);
    }

    @Override
    public List filterRecords(List records) {
        return (List)records.stream().filter(r -> {
            // Each element is cast to MerchandiseTypeRecord before its merchandise is read, so
            // other record types fail here.
            Merchandise merchandise = ((MerchandiseTypeRecord)r).getMerchandise();
            boolean isFound = true;
            if (ownerName != null) {
                isFound = merchandise.getOwnerName().equalsIgnoreCase(ownerName);
            }
            if (merchandiseType != null) {
                // The && keeps an owner mismatch. For example, owner "alex" with type SELLING
                // keeps only Alex's entries of that type.
                isFound = isFound && merchandise.getMerchandiseType().equals(merchandiseType);
            }
            return isFound;
        }).collect(Collectors.toList());
    }

    @Override
    public RecordFilter parseParameters(CommandSender sender, Map parameters) {
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // Keys are visited in the map's order. The first invalid value sends the Wrong-Parameter
        // message and returns null, and settings made before it stay on this instance. Keys other
        // than these two are ignored here.
        for (RecordParameter key : (Set<RecordParameter>)parameters.keySet()) {
            if (key.equals(merchantKey)) {
                String owner = (String)parameters.get(key);
                if (isInvalidName(owner)) {
                    placeholders.put("{parameter}", merchantKey.getName());
                    placeholders.put("{argument}", owner);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setOwnerName(owner);
                continue;
            }
            if (key.equals(typeKey)) {
                String type = (String)parameters.get(key);
                try {
                    // Upper-casing lets lower-case text match constant names through valueOf. Text
                    // naming no constant throws IllegalArgumentException, which is reported as a
                    // wrong parameter. The field is set here directly, without the setter.
                    merchandiseType = MerchandiseType.valueOf(type.toUpperCase());
                }
                catch (IllegalArgumentException e) {
                    placeholders.put("{parameter}", typeKey.getName());
                    placeholders.put("{argument}", type);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
        }
        // All recognised values passed, so the parent's result is returned.
        return super.parseParameters(sender, parameters);
    }

    public static List tabComplete(SubCommand command, String[] args) {
        if (args.length > 1) {
            // Splits at the first colon only, so "merchant:Al" yields ["merchant", "Al"].
            String[] parameter = args[args.length - 1].split(":", 2);
            if (parameter[0].equalsIgnoreCase("merchant")) {
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "merchant:" + p.getName()).collect(Collectors.toList()));
            }
            if (parameter[0].equalsIgnoreCase("type")) {
                return command.completeFrom(args, args.length, Arrays.asList("type:SELLING", "type:PURCHASING"));
            }
        }
        // Empty when only one argument was typed or the key is not recognised.
        return new ArrayList();
    }

    public static RecordParameter firstParameter() {
        return merchantKey;
    }

    public static RecordParameter secondParameter() {
        return typeKey;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setMerchandiseType(MerchandiseType merchandiseType) {
        this.merchandiseType = merchandiseType;
    }

}
