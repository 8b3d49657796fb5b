/*
 * Holds the filters common to every recorder query (operator name, operator UUID, an exact event
 * date and a from/to event window) and fills them from parsed command parameters. A caller creates
 * a subclass with its RecorderCommand and calls parseParameters. A null result means the command
 * was rejected and the error message has already been sent. A non-null result is the same object,
 * whose non-null getters RecordQueryBuilder turns into SQL conditions and whose subclass narrows
 * loaded records in filterRecords. Subclasses read their own keys first, then pass the whole map
 * here, where unrecognised keys are ignored.
 */
package studio.torlenex.bukkit.globalmarketplus.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;

import studio.torlenex.bukkit.globalmarketplus.message.MessageManager;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;
import studio.torlenex.bukkit.globalmarketplus.support.EventDate;

public abstract class RecordQuery {
    
    private final RecorderCommand context;
    private String operatorName;
    private UUID operatorUUID;
    /**
     * Exact-day filter; when set, the builder matches year, month and day separately.
     */
    private EventDate eventDate;
    /**
     * Lower bound of the event window; the from-date and from-time parameters both write into this
     * one object, so giving both yields a single date-plus-time bound.
     */
    private EventDate eventTimeFrom;
    /**
     * Upper bound of the event window, built the same way as eventTimeFrom from the to-date and
     * to-time parameters.
     */
    private EventDate eventTimeTo;
    
    /**
     * A name containing any of these characters fails isInvalidParameter, whatever its length.
     */
    private final static Collection FORBIDDEN_CHARACTERS = Arrays.asList(
            "/", "\\", "'", "\"", "{", "}", "[", "]", "!", "@", "#", "$", "%", "^", "&", "*", "(", ")", "=", "+", "<", ">", "?", "~", "`", "|", ":");
    
    /**
     * Every filter starts null, meaning "not filtered"; the builder adds a condition only for
     * fields that are non-null.
     */
    public RecordQuery(RecorderCommand context) {
        operatorName = null;
        operatorUUID = null;
        eventDate = null;
        eventTimeFrom = null;
        eventTimeTo = null;
        
        this.context = context;
    }
    
    public RecorderCommand getContext() {
        return context;
    }
    
    public String getOperatorName() {
        return operatorName;
    }
    
    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
    
    public UUID getOperatorUUID() {
        return operatorUUID;
    }
    
    public void setOperatorUUID(UUID operatorUUID) {
        this.operatorUUID = operatorUUID;
    }
    
    public EventDate getEventDate() {
        return eventDate;
    }
    
    public void setEventDate(EventDate eventDate) {
        this.eventDate = eventDate;
    }
    
    public EventDate getEventTimeFrom() {
        return eventTimeFrom;
    }
    
    public void setEventTimeFrom(EventDate eventTime) {
        this.eventTimeFrom = eventTime;
    }
    
    public EventDate getEventTimeTo() {
        return eventTimeTo;
    }
    
    public void setEventTimeTo(EventDate eventTimeTo) {
        this.eventTimeTo = eventTimeTo;
    }
    
    /**
     * Subclasses keep only the records that match their own criteria and return them as a list,
     * casting each element to the record type they expect.
     */
    public abstract List filterRecords(List records);
    
    @SuppressWarnings("unchecked")
    public RecordQuery parseParameters(CommandSender sender, Map<ExtraParameter, String> map) {
        // The {parameter} and {argument} placeholders are filled in just before the message is
        // sent, so it names the offending key and its raw value.
        Map placeholders = MessageManager.getPlaceholders();
        for (ExtraParameter key : map.keySet()) {
            if (key.equals(ExtraParameter.OPERATOR_NAME)) {
                String value = map.get(key);
                // Names must be 3 to 16 characters long and free of forbidden characters, e.g.
                // "Steve" passes while "ab" or "Ste@ve" is rejected.
                if (isInvalidParameter(value)) {
                    placeholders.put("{parameter}", ExtraParameter.OPERATOR_NAME.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
                setOperatorName(value);
            } else if (key.equals(ExtraParameter.OPERATOR_UUID)) {
                String value = map.get(key);
                // UUID.fromString throws IllegalArgumentException on a malformed value, which is
                // turned into the same wrong-parameter message.
                try {
                    setOperatorUUID(UUID.fromString(value));
                } catch (IllegalArgumentException ex) {
                    placeholders.put("{parameter}", ExtraParameter.OPERATOR_UUID.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(ExtraParameter.EVENT_DATE)) {
                String value = map.get(key);
                // A date is three dash-separated integers, e.g. "2024-03-15" becomes setDate(2024,
                // 3, 15); parts after the third are ignored, and fewer than three parts or a
                // non-integer part rejects it.
                String[] args = value.split("-");
                if (args.length >= 3 && MarketUtils.isInteger(args[0]) && MarketUtils.isInteger(args[1]) && MarketUtils.isInteger(args[2])) {
                    // An existing EventDate is reused so an earlier call's values are overwritten
                    // in place rather than replaced by a fresh object.
                    EventDate date = eventDate;
                    if (date == null) {
                        date = new EventDate();
                    }
                    date.setDate(Integer.valueOf(args[0]), Integer.valueOf(args[1]), Integer.valueOf(args[2]));
                    setEventDate(date);
                } else {
                    placeholders.put("{parameter}", ExtraParameter.EVENT_DATE.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(ExtraParameter.EVENT_FROM_DATE)) {
                String value = map.get(key);
                String[] args = value.split("-");
                if (args.length >= 3 && MarketUtils.isInteger(args[0]) && MarketUtils.isInteger(args[1]) && MarketUtils.isInteger(args[2])) {
                    // Reusing eventTimeFrom lets a from-time parsed earlier or later in the loop
                    // land on the same object, so the two parameters combine regardless of map
                    // order.
                    EventDate date = eventTimeFrom;
                    if (date == null) {
                        date = new EventDate();
                    }
                    date.setDate(Integer.valueOf(args[0]), Integer.valueOf(args[1]), Integer.valueOf(args[2]));
                    setEventTimeFrom(date);
                } else {
                    placeholders.put("{parameter}", ExtraParameter.EVENT_FROM_DATE.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(ExtraParameter.EVENT_TO_DATE)) {
                String value = map.get(key);
                String[] args = value.split("-");
                if (args.length >= 3 && MarketUtils.isInteger(args[0]) && MarketUtils.isInteger(args[1]) && MarketUtils.isInteger(args[2])) {
                    EventDate date = eventTimeTo;
                    if (date == null) {
                        date = new EventDate();
                    }
                    date.setDate(Integer.valueOf(args[0]), Integer.valueOf(args[1]), Integer.valueOf(args[2]));
                    setEventTimeTo(date);
                } else {
                    placeholders.put("{parameter}", ExtraParameter.EVENT_TO_DATE.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(ExtraParameter.EVENT_FROM_TIME)) {
                String value = map.get(key);
                // Times use colons, e.g. "12:30:00" becomes setTime(12, 30, 0); as with dates,
                // exactly the first three parts are read.
                String[] args = value.split(":");
                if (args.length >= 3 && MarketUtils.isInteger(args[0]) && MarketUtils.isInteger(args[1]) && MarketUtils.isInteger(args[2])) {
                    EventDate date = eventTimeFrom;
                    if (date == null) {
                        date = new EventDate();
                    }
                    date.setTime(Integer.valueOf(args[0]), Integer.valueOf(args[1]), Integer.valueOf(args[2]));
                    setEventTimeFrom(date);
                } else {
                    placeholders.put("{parameter}", ExtraParameter.EVENT_FROM_TIME.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            } else if (key.equals(ExtraParameter.EVENT_TO_TIME)) {
                String value = map.get(key);
                String[] args = value.split(":");
                if (args.length >= 3 && MarketUtils.isInteger(args[0]) && MarketUtils.isInteger(args[1]) && MarketUtils.isInteger(args[2])) {
                    // Shares eventTimeTo with the to-date branch, so a to-date and a to-time
                    // combine into one upper bound.
                    EventDate date = eventTimeTo;
                    if (date == null) {
                        date = new EventDate();
                    }
                    date.setTime(Integer.valueOf(args[0]), Integer.valueOf(args[1]), Integer.valueOf(args[2]));
                    setEventTimeTo(date);
                } else {
                    placeholders.put("{parameter}", ExtraParameter.EVENT_TO_TIME.getKey());
                    placeholders.put("{argument}", value);
                    MessageManager.sendCommandMessage(sender, "Admin.Recorder.Wrong-Parameter", placeholders);
                    return null;
                }
            }
        }
        // Reached when every recognised key parsed; keys belonging to subclasses pass through this
        // loop untouched.
        return this;
    }
    
    /**
     * Length bounds are inclusive: 3 and 16 characters are accepted, 2 and 17 are not.
     */
    protected boolean isInvalidParameter(String str) {
        return str.length() < 3 || str.length() > 16 || containsForbiddenCharacter(str);
    }

    protected boolean containsForbiddenCharacter(String str) {
        // The lower-casing does not change the result for these symbol characters; any single
        // match is enough to reject the string.
        return FORBIDDEN_CHARACTERS.stream().anyMatch((t) -> { return str.toLowerCase().contains((String) t); });
    }
    
}
