/*
 * Declares indexes on the Recorder table as named column lists and builds the CREATE INDEX
 * statement for each. The part before the column list comes from MysqlDatabase.
 */
package studio.torlenex.bukkit.globalmarketplus.storage.impl.schema;

import java.util.Arrays;
import java.util.List;

import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase;

public enum TableIndex {
    
    RECORDER(TableSchema.RECORDER, Arrays.asList("RecordType")), 
    RECORDER_NAME(TableSchema.RECORDER, Arrays.asList("OperatorName")), 
    RECORDER_DATE(TableSchema.RECORDER, Arrays.asList("EventYear", "EventMonth", "EventDay", "RecordType")), 
    RECORDER_TIME(TableSchema.RECORDER, Arrays.asList("EventHour", "EventMinute", "EventSecond", "RecordType"));
    
    private final TableSchema table;
    /**
     * Raw list of column names, which getCreateIndexSyntax casts to List<String>.
     */
    private final List elements;

    private TableIndex(TableSchema table, List elements) {
        this.table = table;
        this.elements = elements;
    }
    
    /**
     * Appends the columns separated by commas, with none after the last, by counting i against the
     * list size. For RECORDER_TIME the tail is "(EventHour,EventMinute,EventSecond,RecordType)".
     */
    public String getCreateIndexSyntax(DatabaseType type) {
        StringBuilder str = new StringBuilder();
        str.append("CREATE INDEX ").append(MysqlDatabase.getInstance().getIndexDefinition(type, this, table)).append("(");
        int i = 0;
        for (String column : (List<String>)elements) {
            i++;
            str.append(column);
            if (i < elements.size()) {
                str.append(",");
            }
        }
        str.append(")");
        return str.toString();
    }

    public TableSchema getTable() {
        return table;
    }
    
    public List getElements() {
        return elements;
    }
}
