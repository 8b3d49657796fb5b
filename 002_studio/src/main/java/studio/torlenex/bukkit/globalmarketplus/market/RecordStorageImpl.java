/*
 * Logs market events by writing each record as a row in the recorder database table and keeping an
 * in-memory list for each record type. One shared instance is created eagerly. Its constructor
 * fills the map with an empty list for every RecordType, so the add and clear methods can look up
 * any type without null checks. Both methods write to the database first and then update the
 * in-memory lists.
 */
package studio.torlenex.bukkit.globalmarketplus.market;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.api.Recorder;
import studio.torlenex.bukkit.globalmarketplus.config.ConfigFile;
import studio.torlenex.bukkit.globalmarketplus.core.Record;
import studio.torlenex.bukkit.globalmarketplus.core.RecordType;
import studio.torlenex.bukkit.globalmarketplus.database.StorageType;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.SQLiteDatabaseManager;
import studio.torlenex.bukkit.globalmarketplus.database.mysql.table.DatabaseTable;
import studio.torlenex.bukkit.globalmarketplus.reload.MarketUtils;

public class RecordStorageImpl implements Recorder {
	
	private final static RecordStorageImpl instance = new RecordStorageImpl();
	private final Map<RecordType, List<Record>> recordsByType = new HashMap<>();
	
	private RecordStorageImpl() {
		for (RecordType type : RecordType.values()) {
			recordsByType.put(type, new ArrayList());
		}
	}

	@Override
	public boolean addRecord(Record record) {
		// The record's JSON goes into the last column. When the protected config flag
		// Serialization-Settings.Unicode-Parser.Recorder is true, it is first passed through
		// MarketUtils.decodeObject. The numeric time fields are bound as strings.
		int result = SQLiteDatabaseManager.getDatabase(StorageType.RECORDER)
				.executeUpdate("INSERT INTO " + DatabaseTable.RECORDER.getDisplayName() 
						+ "(OperatorUUID, OperatorName, EventTime, EventYear, EventMonth, EventDay, EventHour, EventMinute, EventSecond, RecordType, Record) "
						+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
						, record.getUniqueId().toString(), record.getPlayerName(), String.valueOf(record.getTimestamp()), String.valueOf(record.getYear())
						, String.valueOf(record.getMonth()), String.valueOf(record.getDay()), String.valueOf(record.getHour()), String.valueOf(record.getMinute())
						, String.valueOf(record.getSecond()), record.getRecordType().name(), ConfigFile.CONFIG.getProtectedConfig().getBoolean("Serialization-Settings.Unicode-Parser.Recorder")
						? MarketUtils.decodeObject(record.toJson()).toJSONString() : record.toJson().toJSONString());
		// The record is cached whatever the update count. Only the returned boolean shows whether
		// the row was written.
		recordsByType.get(record.getRecordType()).add(record);
		return result > 0;
	}

	@Override
	public boolean clearRecords() {
		// Deletes every stored record and empties the in-memory lists
		int result = SQLiteDatabaseManager.getDatabase(StorageType.RECORDER)
				.executeUpdate("DELETE FROM " + DatabaseTable.RECORDER.getDisplayName());
		recordsByType.values().stream().forEach(List::clear);
		// If the table was already empty, DELETE affects zero rows and this returns false, even
		// though the lists above were still cleared.
		return result > 0;
	}
	
	public static RecordStorageImpl getInstance() {
		return instance;
	}
	
}
