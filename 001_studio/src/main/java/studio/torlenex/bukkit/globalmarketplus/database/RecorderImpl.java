/*
 * Persists market event records to the recorder table through the shared MySQL database and
 * mirrors each logged record in an in-memory list per record type, all held by one eagerly created
 * instance. Logging inserts a single row with the player's identity, the timestamp split into
 * calendar fields, the type name and the record's JSON text; clearing deletes every row and
 * empties every list.
 */
package studio.torlenex.bukkit.globalmarketplus.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.recorder.Record;
import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;

public class RecorderImpl implements Recorder {

    private static final RecorderImpl INSTANCE = new RecorderImpl();
    
    private final Map<RecordType, List<Record>> recordsByType;
    
    /**
     * Pre-fills one empty list per RecordType so logRecord can add to any type without a null
     * check.
     */
    private RecorderImpl() {
        recordsByType = new HashMap();
        for (RecordType type : RecordType.values()) {
            recordsByType.put(type, new ArrayList());
        }
    }
    
    @Override
    public boolean logRecord(Record record) {
        int code = MysqlDatabase.getInstance().executeUpdate("INSERT INTO "+ MysqlDatabase.getInstance().getQualifiedTableName(DatabaseType.RECORDER, TableSchema.RECORDER) +"(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond, RecordType, Record) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", record.getPlayerId().toString(), record.getPlayerName(), String.valueOf(record.getTimestamp()), String.valueOf(record.getYear()), String.valueOf(record.getMonth()), String.valueOf(record.getDay()), String.valueOf(record.getHour()), String.valueOf(record.getMinute()), String.valueOf(record.getSecond()), record.getRecordType().name(), record.getJSONObject().toJSONString());
        // The record joins the in-memory list whatever the insert reported; only the return value
        // reflects the database result.
        recordsByType.get(record.getRecordType()).add(record);
        return code > 0;
    }

    @Override
    public boolean clearRecords() {
        int code = MysqlDatabase.getInstance().executeUpdate("DELETE FROM "+ MysqlDatabase.getInstance().getQualifiedTableName(DatabaseType.RECORDER, TableSchema.RECORDER));
        recordsByType.values().forEach(List::clear);
        // True only when executeUpdate reports a positive count; the lists are emptied either way.
        return code > 0;
    }
    
    public static RecorderImpl getInstance() {
        return INSTANCE;
    }

}
