/*
 * Stores market records in two places: each logged record becomes a row in the recorder database
 * table and is also added to an in-memory list for its record type. Clearing empties both the
 * table and the lists. One shared instance is created when the class loads and is reached through
 * getInstance.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;

public class RecordManager implements Recorder {

    private static final RecordManager INSTANCE = new RecordManager();
    /**
     * The constructor fills in an empty list for every RecordType, so the lookups in logRecord and
     * clearRecords always find a list.
     */
    private final Map<RecordType, List<Record>> recordsMap = new HashMap<>();
    
    private RecordManager() {
        for (RecordType type : RecordType.values()) {
            recordsMap.put(type, new ArrayList<>());
        }
    }
    
    @Override
    public boolean logRecord(Record record) {
        // All eleven values are bound as strings, with numbers converted by String.valueOf. The
        // method returns true only when the update reports at least one affected row.
        int result = DatabaseManager.getDatabase(DatabaseType.RECORDER).executeUpdate("INSERT INTO " + DatabaseTable.RECORDER.getDisplayName() + "(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond, RecordType, Record) "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                record.getPlayerId().toString(),
                record.getPlayerName(),
                String.valueOf(record.getTimestamp()),
                String.valueOf(record.getYear()),
                String.valueOf(record.getMonth()),
                String.valueOf(record.getDay()),
                String.valueOf(record.getHour()),
                String.valueOf(record.getMinute()),
                String.valueOf(record.getSecond()),
                record.getRecordType().name(),
                record.getJSONObject().toJSONString());
        recordsMap.get(record.getRecordType()).add(record);
        return result > 0;
    }

    @Override
    public boolean clearRecords() {
        int result = DatabaseManager.getDatabase(DatabaseType.RECORDER).executeUpdate("DELETE FROM " + DatabaseTable.RECORDER.getDisplayName());
        // Lists are cleared in place, so every type key stays present for later logRecord calls.
        // The method returns true only if the delete removed a row, so an already empty table
        // gives false.
        recordsMap.values().stream().forEach(List::clear);
        return result > 0;
    }
    
    public static RecordManager getInstance() {
        return INSTANCE;
    }
    
}
