/*
 * Turns a map of command parameters into filter state for recorder queries, and reports the first
 * bad argument to the command sender. parseParameters walks the parameter map, checks each value
 * and stores it in the operator name, UUID and date/time fields. RecordQuery.queryRecords later
 * reads those fields, together with the session scope, to build SQL conditions. Subclasses supply
 * filterRecords for list-based filtering. Call parseParameters before querying; a null result
 * means the input was rejected and a message was already sent.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public abstract class RecordFilter {
    
    /**
     * Session this filter belongs to; RecordQuery takes its record type as the first WHERE
     * condition.
     */
    private final RecorderSession scope;
    
    /**
     * Each criterion stays null until set, and RecordQuery adds a SQL condition only for non-null
     * ones.
     */
    private String operatorName = null;
    private UUID operatorUuid = null;
    /**
     * Exact day to match, parsed from the date parameter and later split into year, month and day
     * equality conditions.
     */
    private studio.torlenex.bukkit.globalmarketplus.category.EventDateTime date = null;
    /**
     * Lower bound shared by startDate and startTime: whichever comes first creates it and the
     * other adds its part to the same object, so the two combine in any map order.
     */
    private studio.torlenex.bukkit.globalmarketplus.category.EventDateTime startTime = null;
    /**
     * Upper bound, built the same way from endDate and endTime.
     */
    private studio.torlenex.bukkit.globalmarketplus.category.EventDateTime endTime = null;
    
    /**
     * Any of these characters, found as a substring of the lowercased name, makes a player name
     * invalid.
     */
    private static final Collection<String> forbiddenCharacters = Arrays.asList("/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");
    
    public RecordFilter(RecorderSession scope) {
        this.scope = scope;
    }
    
    /**
     * Subclasses filter an already-loaded record list; the raw types leave the element types to
     * them.
     */
    public abstract List filterRecords(List list);
    
    /**
     * Casts every key to RecordParameter and its value to String; keys equal to none of the
     * constants are skipped. On the first invalid value it sends Admin.Recorder.Wrong-Parameter
     * with {parameter} and {argument} filled in and returns null, and fields set by earlier keys
     * stay in place.
     */
    public RecordFilter parseParameters(CommandSender sender, Map parameters) {
        // Placeholders for the error message; they are filled only when a value is rejected.
        Map placeholders = studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.getDefaultPlaceholders();
        Iterator it = parameters.keySet().iterator();
        while (it.hasNext()) {
            RecordParameter parameter = (RecordParameter)it.next();
            // RecordParameter does not override equals, so this is an identity check and keys must
            // be the shared constants.
            if (parameter.equals(RecordParameter.PLAYER)) {
                String name = (String)parameters.get(parameter);
                // Names of 3 to 16 characters with no forbidden character are kept: "ab" fails on
                // length, while "a_b" passes.
                if (!isInvalidName(name)) {
                    this.operatorName = name;
                }
                else {
                    placeholders.put("{parameter}", RecordParameter.PLAYER.getName());
                    placeholders.put("{argument}", name);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
            else if (parameter.equals(RecordParameter.UUID)) {
                String uuidString = (String)parameters.get(parameter);
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, and that
                    // is reported as a wrong parameter.
                    this.operatorUuid = UUID.fromString(uuidString);
                }
                catch (IllegalArgumentException e) {
                    placeholders.put("{parameter}", RecordParameter.UUID.getName());
                    placeholders.put("{argument}", uuidString);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
            else if (parameter.equals(RecordParameter.DATE)) {
                String argument = (String)parameters.get(parameter);
                // Splits on dashes and needs at least three integer segments; only the first three
                // are used, so "1-2-3-9" sets 1, 2 and 3, and "1-2" is rejected.
                String[] dateSegments = argument.split("-");
                if (dateSegments.length >= 3 && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[0]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[1]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[2])) {
                    // Created on first use; setDate fills the date part from the three segments in
                    // order.
                    if (this.date == null) {
                        this.date = new studio.torlenex.bukkit.globalmarketplus.category.EventDateTime();
                    }
                    this.date.setDate(Integer.valueOf(dateSegments[0]), Integer.valueOf(dateSegments[1]), Integer.valueOf(dateSegments[2]));
                }
                else {
                    placeholders.put("{parameter}", RecordParameter.DATE.getName());
                    placeholders.put("{argument}", argument);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
            else if (parameter.equals(RecordParameter.START_DATE)) {
                String argument = (String)parameters.get(parameter);
                String[] dateSegments = argument.split("-");
                if (dateSegments.length >= 3 && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[0]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[1]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[2])) {
                    // startTime may already exist from a startTime key handled earlier; reusing it
                    // keeps that time part alongside this date.
                    if (this.startTime == null) {
                        this.startTime = new studio.torlenex.bukkit.globalmarketplus.category.EventDateTime();
                    }
                    this.startTime.setDate(Integer.valueOf(dateSegments[0]), Integer.valueOf(dateSegments[1]), Integer.valueOf(dateSegments[2]));
                }
                else {
                    placeholders.put("{parameter}", RecordParameter.START_DATE.getName());
                    placeholders.put("{argument}", argument);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
            else if (parameter.equals(RecordParameter.END_DATE)) {
                String argument = (String)parameters.get(parameter);
                String[] dateSegments = argument.split("-");
                if (dateSegments.length >= 3 && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[0]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[1]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(dateSegments[2])) {
                    // Same sharing as the start bound: an endTime key handled earlier leaves its
                    // time part on this object.
                    if (this.endTime == null) {
                        this.endTime = new studio.torlenex.bukkit.globalmarketplus.category.EventDateTime();
                    }
                    this.endTime.setDate(Integer.valueOf(dateSegments[0]), Integer.valueOf(dateSegments[1]), Integer.valueOf(dateSegments[2]));
                }
                else {
                    placeholders.put("{parameter}", RecordParameter.END_DATE.getName());
                    placeholders.put("{argument}", argument);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
            else if (parameter.equals(RecordParameter.START_TIME)) {
                String argument = (String)parameters.get(parameter);
                // Times split on colons into at least three integer segments, so "10:30:15" passes
                // 10, 30 and 15 to setTime, and "10:30" is rejected.
                String[] timeSegments = argument.split(":");
                if (timeSegments.length >= 3 && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(timeSegments[0]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(timeSegments[1]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(timeSegments[2])) {
                    // Created here if no startDate came first, which allows a time-only bound;
                    // RecordQuery accepts a bound whose time part alone is complete.
                    if (this.startTime == null) {
                        this.startTime = new studio.torlenex.bukkit.globalmarketplus.category.EventDateTime();
                    }
                    this.startTime.setTime(Integer.valueOf(timeSegments[0]), Integer.valueOf(timeSegments[1]), Integer.valueOf(timeSegments[2]));
                }
                else {
                    placeholders.put("{parameter}", RecordParameter.START_TIME.getName());
                    placeholders.put("{argument}", argument);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
            else if (parameter.equals(RecordParameter.END_TIME)) {
                String argument = (String)parameters.get(parameter);
                String[] timeSegments = argument.split(":");
                if (timeSegments.length >= 3 && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(timeSegments[0]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(timeSegments[1]) && studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(timeSegments[2])) {
                    // Mirrors the start-time branch for the upper bound.
                    if (this.endTime == null) {
                        this.endTime = new studio.torlenex.bukkit.globalmarketplus.category.EventDateTime();
                    }
                    this.endTime.setTime(Integer.valueOf(timeSegments[0]), Integer.valueOf(timeSegments[1]), Integer.valueOf(timeSegments[2]));
                }
                else {
                    placeholders.put("{parameter}", RecordParameter.END_TIME.getName());
                    placeholders.put("{argument}", argument);
                    studio.torlenex.bukkit.globalmarketplus.message.MessageUtil.sendFormattedCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
        }
        // A non-null result tells the caller every key was accepted.
        return this;
    }
    
    /**
     * Rejects names shorter than 3 or longer than 16 characters, or containing any forbidden
     * character; the name must be non-null because length() is called on it.
     */
    protected boolean isInvalidName(String name) {
        return name.length() < 3 || name.length() > 16 || containsForbiddenCharacter(name);
    }
    
    protected boolean containsForbiddenCharacter(String name) {
        // A single match anywhere in the name is enough to make it invalid.
        return forbiddenCharacters.stream().anyMatch(character -> name.toLowerCase().contains(character));
    }
    
    public RecorderSession getScope() {
        return scope;
    }
    
    /**
     * Clearing a criterion to null through these setters drops its condition from the next query.
     */
    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public UUID getOperatorUuid() {
        return operatorUuid;
    }

    public void setOperatorUuid(UUID operatorUuid) {
        this.operatorUuid = operatorUuid;
    }

    public studio.torlenex.bukkit.globalmarketplus.category.EventDateTime getDate() {
        return date;
    }

    public void setDate(studio.torlenex.bukkit.globalmarketplus.category.EventDateTime date) {
        this.date = date;
    }

    public studio.torlenex.bukkit.globalmarketplus.category.EventDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(studio.torlenex.bukkit.globalmarketplus.category.EventDateTime startTime) {
        this.startTime = startTime;
    }

    public studio.torlenex.bukkit.globalmarketplus.category.EventDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(studio.torlenex.bukkit.globalmarketplus.category.EventDateTime endTime) {
        this.endTime = endTime;
    }
}
