/*
 * Named recorder filter parameters used as map keys in RecordFilter.parseParameters; equals is not
 * overridden, so only these shared constants match there, not new instances with the same name.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

import java.util.Arrays;
import java.util.List;

public class RecordParameter {
    
    public static final RecordParameter PLAYER = new RecordParameter("player");
    public static final RecordParameter UUID = new RecordParameter("uuid");
    public static final RecordParameter START_DATE = new RecordParameter("startDate");
    public static final RecordParameter END_DATE = new RecordParameter("endDate");
    public static final RecordParameter START_TIME = new RecordParameter("startTime");
    public static final RecordParameter END_TIME = new RecordParameter("endTime");
    public static final RecordParameter DATE = new RecordParameter("date");
    
    private final String name;
    
    public RecordParameter(String name) {
        this.name = name;
    }
    
    /**
     * Returns the seven constants in declaration order; Arrays.asList makes the list fixed-size.
     */
    public static List all() {
        return Arrays.asList(PLAYER, UUID, START_DATE, END_DATE, START_TIME, END_TIME, DATE);
    }
    
    public String getName() {
        return name;
    }
}
