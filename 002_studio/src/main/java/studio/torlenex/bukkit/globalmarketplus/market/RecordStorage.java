/*
 * Writes audit records to the recorder table of the MySQL database, reached through the
 * MySqlDatabase singleton, and mirrors them in memory in lists grouped by record type. A single
 * instance is created eagerly and shared through getInstance.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.MySqlDatabase;
import studio.torlenex.bukkit.globalmarketplus.database.sql.mysql.MySqlTable;
import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class RecordStorage implements Recorder {

    private static final RecordStorage INSTANCE = new RecordStorage();
    /**
     * Every RecordType gets an empty list in the constructor, so a lookup by any record's type
     * never returns null.
     */
    private final Map<RecordType, List<Record>> recordsByType = new HashMap<>();

    private RecordStorage() {
        for (RecordType type : RecordType.values()) {
            recordsByType.put(type, new ArrayList<>());
        }
    }

    @Override
    public boolean saveRecord(Record record) {
        MySqlDatabase db = MySqlDatabase.getInstance();
        int code = db.executeUpdate("INSERT INTO " + db.getTableName(StorageType.RECORDER, MySqlTable.RECORDER) + "(OperatorUUID, " +
                                                                                                                "OperatorName, " +
                                                                                                                "EventTime, " +
                                                                                                                "EventYear, " +
                                                                                                                "EventMonth, " +
                                                                                                                "EventDay, " +
                                                                                                                "EventHour, " +
                                                                                                                "EventMinute, " +
                                                                                                                "EventSecond, " +
                                                                                                                "RecordType, " +
                                                                                                                "Record) " +
                                                    "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", record.getUniqueId().toString(), 
                                                                                               record.getPlayerName(), 
                                                                                               String.valueOf(record.getTimestamp()), 
                                                                                               String.valueOf(record.getYear()), 
                                                                                               String.valueOf(record.getMonth()), 
                                                                                               String.valueOf(record.getDay()), 
                                                                                               String.valueOf(record.getHour()), 
                                                                                               String.valueOf(record.getMinute()), 
                                                                                               String.valueOf(record.getSecond()), 
                                                                                               record.getRecordType().name(), 
                                                                                               ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Recorder") ? MarketUtils.decodeObject(record.toJson()).toJSONString() : record.toJson().toJSONString());
        recordsByType.get(record.getRecordType()).add(record);
        return code > 0;
    }

    @Override
    public boolean clearRecords() {
        MySqlDatabase db = MySqlDatabase.getInstance();
        int code = db.executeUpdate("DELETE FROM " + db.getTableName(StorageType.RECORDER, MySqlTable.RECORDER));
        recordsByType.values().stream().forEach(List::clear);
        return code > 0;
    }

    public static RecordStorage getInstance() {
        return INSTANCE;
    }

}
