/*
 * Narrows recorded auction entries to those whose top bidder or owner matches names given in a
 * recorder query. parseParameters runs first: it checks the "topBidder" and "merchant" values,
 * stores them on this instance and then passes the whole map to the parent class. filterRecords
 * later reads those stored names, and a name left null puts no limit on that field. The static
 * tabComplete builds "key:name" suggestions from the players currently online.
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
import studio.torlenex.bukkit.globalmarketplus.recorder.records.AuctionRecord;
import studio.torlenex.bukkit.globalmarketplus.message.MessageUtil;

public class AuctionFilter extends RecordFilter {

    private static final RecordParameter topBidderKey = new RecordParameter("topBidder");

    private static final RecordParameter merchantKey = new RecordParameter("merchant");

    /**
     * Null until a "topBidder" value is accepted; while null, any top bidder passes.
     */
    private String topBidderName = null;

    /**
     * Filled from the "merchant" parameter and compared with the auction's owner name.
     */
    private String ownerName = null;

    public AuctionFilter(RecorderSession session) {
        super(session);
    }

    @Override
    public List filterRecords(List records) {
        // Each element is cast to AuctionRecord, so the list must hold only that type. When both
        // names are set, both must match. Names compare ignoring case, so "steve" matches "Steve".
        // The result is a new list that keeps the input order.
        return (List)records.stream().filter(r -> {
            AuctionRecord auction = (AuctionRecord)r;
            boolean isFound = true;
            if (topBidderName != null) {
                isFound = auction.getAuction().getTopBidderName().equalsIgnoreCase(topBidderName);
            }
            if (ownerName != null) {
                isFound = isFound && auction.getAuction().getOwnerName().equalsIgnoreCase(ownerName);
            }
            return isFound;
        }).collect(Collectors.toList());
    }

    @Override
    public RecordFilter parseParameters(CommandSender sender, Map parameters) {
        Map placeholders = MessageUtil.getDefaultPlaceholders();
        // Keys are visited in the map's own order. The first bad name sends the error message and
        // returns null, so a name stored for an earlier key stays set on this instance. Other keys
        // are skipped here.
        for (RecordParameter key : (Set<RecordParameter>)parameters.keySet()) {
            if (key.equals(topBidderKey)) {
                String topBidder = (String)parameters.get(key);
                if (isInvalidName(topBidder)) {
                    placeholders.put("{parameter}", topBidderKey.getName());
                    placeholders.put("{argument}", topBidder);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setTopBidderName(topBidder);
                continue;
            }
            if (key.equals(merchantKey)) {
                String owner = (String)parameters.get(key);
                if (isInvalidName(owner)) {
                    placeholders.put("{parameter}", merchantKey.getName());
                    placeholders.put("{argument}", owner);
                    MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setOwnerName(owner);
            }
        }
        // Reached once every recognised value has passed; the parent's result is returned as is.
        return super.parseParameters(sender, parameters);
    }

    public static List tabComplete(SubCommand command, String[] args) {
        if (args.length > 1) {
            // Splits the argument being typed at its first colon only, so "merchant:Al" gives
            // ["merchant", "Al"]. A bare "merchant" still matches the key.
            String[] parameter = args[args.length - 1].split(":", 2);
            if (parameter[0].equalsIgnoreCase("topBidder")) {
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "topBidder:" + p.getName()).collect(Collectors.toList()));
            }
            if (parameter[0].equalsIgnoreCase("merchant")) {
                return command.completeFrom(args, args.length, (Collection)Bukkit.getOnlinePlayers().stream().map(p -> "merchant:" + p.getName()).collect(Collectors.toList()));
            }
        }
        // Used when at most one argument was typed or the key is neither name.
        return new ArrayList();
    }

    /**
     * Lets callers reach this filter's keys without an instance.
     */
    public static RecordParameter firstParameter() {
        return topBidderKey;
    }

    public static RecordParameter secondParameter() {
        return merchantKey;
    }

    public String getTopBidderName() {
        return topBidderName;
    }

    public void setTopBidderName(String topBidderName) {
        this.topBidderName = topBidderName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

}
