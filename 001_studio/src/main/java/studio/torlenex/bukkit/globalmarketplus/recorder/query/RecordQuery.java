/*
 * Turns a parsed RecordFilter into a parameterized SELECT over the recorder table and runs it on
 * the configured backend. queryRecords maps each non-null filter criterion to a column and
 * Condition. buildWhereClause then turns these into a WHERE clause with ordered bind values. The
 * query goes either to MySQL or to the DatabaseManager database, and the ResultSet is handed back
 * to the caller.
 */
package studio.torlenex.bukkit.globalmarketplus.recorder.query;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import studio.torlenex.bukkit.globalmarketplus.recorder.RecordType;
import studio.torlenex.bukkit.globalmarketplus.storage.DatabaseType;
import studio.torlenex.bukkit.globalmarketplus.nms.ReloadManager;

public class RecordQuery {
    
    /**
     * Expects a filter that parseParameters accepted, with a non-null scope; with no criteria set,
     * the query still restricts by record type.
     */
    public static ResultSet queryRecords(RecordFilter recordFilter) {
        // Keys are fresh RecordColumn instances, so two EventTime entries for the lower and upper
        // bound can coexist and form a range.
        Map conditions = new HashMap<>();
        if (recordFilter.getOperatorName() != null) {
            conditions.put(new RecordColumn("OperatorName"), new Condition(recordFilter.getOperatorName(), ComparisonOperator.EQUAL));
        }
        if (recordFilter.getOperatorUuid() != null) {
            conditions.put(new RecordColumn("OperatorUUID"), new Condition(recordFilter.getOperatorUuid().toString(), ComparisonOperator.EQUAL));
        }
        if (recordFilter.getDate() != null) {
            studio.torlenex.bukkit.globalmarketplus.category.EventDateTime date = recordFilter.getDate();
            conditions.put(new RecordColumn("EventYear"), new Condition(String.valueOf(date.getYear()), ComparisonOperator.EQUAL));
            conditions.put(new RecordColumn("EventMonth"), new Condition(String.valueOf(date.getMonth()), ComparisonOperator.EQUAL));
            conditions.put(new RecordColumn("EventDay"), new Condition(String.valueOf(date.getDay()), ComparisonOperator.EQUAL));
        }
        if (recordFilter.getStartTime() != null) {
            studio.torlenex.bukkit.globalmarketplus.category.EventDateTime startTime = recordFilter.getStartTime();
            // The bound is used only when its date part or its time part has no field equal to -1;
            // getTimeString supplies the compared value, and MORE gives >=.
            if ((startTime.getYear() != -1 && startTime.getMonth() != -1 && startTime.getDay() != -1) || (startTime.getHour() != -1 && startTime.getMinute() != -1 && startTime.getSecond() != -1)) {
                conditions.put(new RecordColumn("EventTime"), new Condition(String.valueOf(startTime.getTimeString()), ComparisonOperator.MORE));
            }
        }
        if (recordFilter.getEndTime() != null) {
            studio.torlenex.bukkit.globalmarketplus.category.EventDateTime endTime = recordFilter.getEndTime();
            if ((endTime.getYear() != -1 && endTime.getMonth() != -1 && endTime.getDay() != -1) || (endTime.getHour() != -1 && endTime.getMinute() != -1 && endTime.getSecond() != -1)) {
                // The upper bound uses LESS, that is <=, so both ends of a range are inclusive.
                conditions.put(new RecordColumn("EventTime"), new Condition(String.valueOf(endTime.getTimeString()), ComparisonOperator.LESS));
            }
        }
        WhereClause whereClause = buildWhereClause(recordFilter.getScope().getRecordType(), conditions);
        // MySQL uses its qualified table name; otherwise the table name comes from the sqlite
        // table enum and the query runs through DatabaseManager.
        if (ReloadManager.isMySQLFor(DatabaseType.RECORDER)) {
            return studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase.getInstance().executeQuery("SELECT * FROM " + studio.torlenex.bukkit.globalmarketplus.storage.impl.MysqlDatabase.getInstance().getQualifiedTableName(DatabaseType.RECORDER, studio.torlenex.bukkit.globalmarketplus.storage.impl.schema.TableSchema.RECORDER) + whereClause.getSql(), (String[]) whereClause.getParameters().toArray(new String[0]));
        }
        return studio.torlenex.bukkit.globalmarketplus.storage.impl.DatabaseManager.getDatabase(DatabaseType.RECORDER).executeQuery("SELECT * FROM " + studio.torlenex.bukkit.globalmarketplus.storage.impl.sqlite.DatabaseTable.RECORDER.getDisplayName() + whereClause.getSql(), (String[]) whereClause.getParameters().toArray(new String[0]));
    }
    
    /**
     * Always starts with the record-type condition as the first bind value, then joins the
     * remaining conditions with AND. HashMap order decides the condition order, but each bind
     * value is added in the same pass as its ?, so they stay aligned. Example: type plus
     * OperatorName "abc" and EventYear "5" gives " WHERE RecordType = ? AND OperatorName = ? AND
     * EventYear = 5" with bind values [type name, "abc"].
     */
    private static WhereClause buildWhereClause(RecordType recordType, Map conditions) {
        StringBuilder whereClauseBuilder = new StringBuilder();
        LinkedList parameters = new LinkedList<>();
        whereClauseBuilder.append(" WHERE RecordType = ?");
        parameters.add(recordType.name());
        if (!conditions.isEmpty()) {
            whereClauseBuilder.append(" AND ");
            int i = 0;
            Iterator it = conditions.keySet().iterator();
            while (it.hasNext()) {
                // i counts the conditions handled so far, so AND goes between entries but not
                // after the last one.
                ++i;
                RecordColumn column = (RecordColumn)it.next();
                String value = ((Condition)conditions.get(column)).value;
                // Integer values are written inline, everything else is bound as a parameter
                if (studio.torlenex.bukkit.globalmarketplus.nms.MessageSender.isInteger(value)) {
                    whereClauseBuilder.append(column.columnName).append(" ").append(((Condition)conditions.get(column)).operator.character).append(" ").append(value);
                }
                else {
                    parameters.add(((Condition)conditions.get(column)).value);
                    whereClauseBuilder.append(column.columnName).append(" ").append(((Condition)conditions.get(column)).operator.character).append(" ?");
                }
                if (i < conditions.size()) {
                    whereClauseBuilder.append(" AND ");
                }
            }
        }
        return new WhereClause(whereClauseBuilder.toString(), parameters);
    }
}
